/*
 * Shows the terms of service fetched off the UI thread and starts CreateAccountTask when the user
 * agrees. onCreate resolves the terms URL, and a worker thread downloads it into a Tos. The result
 * is posted back to the UI thread, where showTos puts either a WebView with the text or a failure
 * message into the container.
 */
package com.android.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the terms of service fetched from the server; "I agree" creates the account.
 */
public class TermsOfServiceActivity extends BaseActivity {

    /** The terms as HttpHelper.getTos read them: the page text and its content type. */
    static class Tos {
        final String mText;
        final String mContentType;

        Tos(String text, String contentType) {
            mText = text;
            mContentType = contentType;
        }
    }

    private FrameLayout mContainer;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addContentView(R.layout.terms_of_service_activity);
        mContainer = (FrameLayout) findViewById(R.id.webview_container);
        setDefaultButton(findViewById(R.id.next_button), true);
        setBackButton(findViewById(R.id.back_button));

        // The URL is resolved on the UI thread before the worker starts. It is held in a final
        // local so the anonymous Runnable can capture it.
        final String url = AndroidPolicy.GOOGLE_TERMS_OF_SERVICE.getSecureUrl(getContentResolver());
        new Thread(new Runnable() {
            public void run() {
                Tos tos = null;
                try {
                    tos = HttpHelper.getInstance(getContentResolver()).getTos(url);
                } catch (Exception e) {
                    Log.e("SetupWizard", "Can't fetch the terms of service from " + url, e);
                }
                final Tos result = tos;
                // Views may only be touched on the UI thread, so the result, null included, is
                // handed back there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showTos(result);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAnyKeyboard();
    }

    private void showTos(Tos tos) {
        View view;
        if (tos != null) {
            WebView webView = new WebView(this);
            webView.loadDataWithBaseURL(null, tos.mText, tos.mContentType, "utf-8", null);
            view = webView;
        } else {
            TextView message = new TextView(this);
            message.setText(R.string.url_load_unsuccessful_message);
            view = message;
        }
        mContainer.addView(view);
    }

    @Override
    protected void start() {
        startActivity(new Intent(this, CreateAccountTask.class));
    }
}
