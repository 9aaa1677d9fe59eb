/*
 * Shows a web page in a WebView with JavaScript enabled. The address and header title arrive as
 * the "KEY_URL" and "KEY_HEADER" intent extras. A progress bar stays visible until the WebView
 * client reports that the page has finished. Back steps through the page history before closing,
 * while the header back button and the action-bar home item close the screen at once.
 */
package com.syrevio.karaoke.remote.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.util.Logger;
import com.app.util.StringUtils;
import com.syrevio.karaoke.callback.MainTabs;

public class ShowUrlActivity extends DBFragmentActivity implements View.OnClickListener, MainTabs {

  public static final String TAG = ShowUrlActivity.class.getSimpleName();
    private WebView webView;
    private String url;
    private String header;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_url);

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("KEY_URL");
            header = intent.getStringExtra("KEY_HEADER");
            Logger.error(TAG, "===========>url=" + url);
        }

        TextView headerText = findViewById(R.id.tv_header);
        headerText.setTypeface(this.typefaceHeavy);
        // When the extra is empty, the header keeps the text from the layout.
        if (!StringUtils.isEmpty(header)) {
            headerText.setText(header);
        }

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        
      progressBar = findViewById(R.id.progressBar1);
      progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hidden after the first finished page; nothing shows it again for later
                // navigations inside the WebView.
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(url);
    }
    /**
     * Destroys the WebView when the window detaches, releasing its resources once the screen is
     * leaving.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is always consumed: it goes back one page while history exists and finishes only
        // from the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // The header back button closes the screen directly, without stepping through page
        // history.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

}
