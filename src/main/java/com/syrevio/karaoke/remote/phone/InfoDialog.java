/*
 * Shows an information dialog. onCreate inflates the dialog_info layout, renders the info_product
 * string resource as HTML, applies a font loaded from the app's assets to both text views, and
 * wires the close button to dismiss the dialog.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class InfoDialog extends AlertDialog {
    public static final String LOG_TAG = InfoDialog.class.getSimpleName();
    private Typeface typeface;
    private Context context;

    /**
     * The context is kept because onCreate needs it later for the asset manager and for string
     * resources.
     */
    protected InfoDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info);

        // The typeface is loaded again from assets on every onCreate and is shared by both text
        // views below.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Elle Futura-Medium_0.otf");

        TextView txtInfoProduct = findViewById(R.id.tv_info_product);
        txtInfoProduct.setText(Html.fromHtml(context.getString(R.string.info_product)));
        txtInfoProduct.setTypeface(typeface);

        TextView txtClose = findViewById(R.id.tv_close);
        txtClose.setTypeface(typeface);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Tapping outside the dialog also closes it, besides the close button.
        setCanceledOnTouchOutside(true);
    }


}
