/*
 * Opens the URL passed in the "url" extra in a WebView with JavaScript enabled, and keeps every
 * followed link inside that same view. A circular loader stays visible until a page finishes
 * loading or an error is reported. Pressing back also hides it before the activity closes.
 */
package com.syriza.chatr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syriza.chatr.R;
import com.syriza.chatr.layout.CircularProgressView;
import com.syriza.chatr.media.AppUtils;

public class WebViewActivity
        extends AppCompatActivity {

    private Activity activity;
    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off displays that are not marked
        // secure.
        getWindow().
                setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_web_view);
        activity = this;
        //To show a progress loader
        progressView = (CircularProgressView) findViewById(R.id.loader);
        WebView webView = (WebView) findViewById(R.id.webView);
        // The caller has to supply extras holding a "url" string.
        String url = getIntent().getExtras().getString("url");
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    //Hiding progress loader
    private void hideProgress() {
        if (AppUtils.hasText(progressView)) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        hideProgress();
        super.onBackPressed();
    }

    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps navigation here instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        /**
         * This onReceivedError overload runs only from API 23; on older devices the loader is
         * hidden by onPageFinished or by back.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            hideProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }
    }
}
