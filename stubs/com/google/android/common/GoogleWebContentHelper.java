// Stand-in for the policy-page helper (not available here): a WebView showing the secure URL,
// with the unsuccessful message in its place when the page fails to load.
package com.google.android.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GoogleWebContentHelper {
    private final FrameLayout mLayout;
    private final WebView mWebView;
    private final TextView mMessage;
    private String mSecureUrl;

    public GoogleWebContentHelper(Context context) {
        mLayout = new FrameLayout(context);
        mWebView = new WebView(context);
        mMessage = new TextView(context);
        mMessage.setVisibility(View.GONE);
        mLayout.addView(mWebView);
        mLayout.addView(mMessage);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                mWebView.setVisibility(View.GONE);
                mMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    public GoogleWebContentHelper setUrls(String secureUrl, String prettyUrl) {
        mSecureUrl = secureUrl;
        return this;
    }

    public GoogleWebContentHelper setUnsuccessfulMessage(String message) {
        mMessage.setText(message);
        return this;
    }

    public GoogleWebContentHelper loadUrl() {
        mWebView.loadUrl(mSecureUrl);
        return this;
    }

    public View getLayout() {
        return mLayout;
    }

    public boolean handleKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mWebView.goBack();
            }
            return true;
        }
        return false;
    }
}
