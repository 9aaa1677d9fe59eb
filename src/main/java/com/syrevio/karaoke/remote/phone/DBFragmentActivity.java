/*
 * onCreate loads the three shared fonts from the app's assets and records the external storage
 * root, so subclasses must call super.onCreate before they use either. The wait dialog is created
 * lazily, and every show method goes through showProgressMessage, so one dialog is reused and only
 * its message changes.
 */
package com.syrevio.karaoke.remote.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.app.util.ScreenUtils;

/**
 * Base of the app's screens: the shared fonts, centred toasts and one wait dialog.
 */
public class DBFragmentActivity extends Activity {
    /**
     * Public so that adapters such as UpdateAdapter can set them on their views directly; all
     * three are null until onCreate has run.
     */
    public Typeface typefaceHeavy;
    public Typeface typefaceMedium;
    public Typeface typefaceLight;

    /**
     * Root of the external storage.
     */
    protected String storagePath;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typefaceHeavy = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Heavy_0.otf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Medium_0.otf");
        typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Elle Futura-Light_0.otf");
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public int getScreenWidth() {
        return ScreenUtils.getScreenSize(this)[0];
    }

    public void showToast(int messageId) {
        showToastMessage(getString(messageId));
    }

    public void showToastMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Sets up the wait dialog. The show methods below create it themselves when it is missing.
     */
    public void initProgressDialog() {
        // Every call builds a new dialog and replaces the reference to the old one.
        createProgressDialog();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back key cannot close it and only dismissProgressDialog removes
        // it.
        progressDialog.setCancelable(false);
    }

    public void showWaitDialog() {
        showProgressMessage(getString(R.string.info_wait));
    }

    public void showProgressDialog(int messageId) {
        showProgressMessage(getString(messageId));
    }

    public void showProgressMessage(String message) {
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.setMessage(message);
        // When the dialog is already showing, only its text is updated, so repeated calls never
        // stack dialogs.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
