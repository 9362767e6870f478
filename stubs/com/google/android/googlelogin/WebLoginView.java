// Stand-in for the web-login view (not available here): shows the domain's sign-in page in the
// given WebView and reports the completion cookie, or the kind of error, to its callback.
package com.google.android.googlelogin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebLoginView {
    /** The page the sign-in form redirects to, with the HID cookie set. */
    public static final String COMPLETION_PATH = "/setup/weblogin/done";
    private static final int MAX_REDIRECTS = 10;

    public enum Error { HttpError, TooManyRedirects, NetworkError }

    public interface Callback {
        void onWebLoginCompleted(String cookie);
        void onWebLoginError(Error error, int errorCode, String failingUrl);
    }

    private final WebView mWebView;
    private final View mProgressView;
    private final ProgressBar mProgressBar;
    private final TextView mTitleText;
    private final Callback mCallback;
    private int mRedirects;
    private boolean mDone;

    public WebLoginView(WebView webView, View progressView, ProgressBar progressBar, View backButton,
            Button cancelButton, View titleView, TextView titleText, View bottomBar,
            Callback callback) {
        mWebView = webView;
        mProgressView = progressView;
        mProgressBar = progressBar;
        mTitleText = titleText;
        mCallback = callback;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (++mRedirects > MAX_REDIRECTS) {
                    fail(Error.TooManyRedirects, 0, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mTitleText.setText(Uri.parse(url).getHost());
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mDone) {
                    return;
                }
                if (Uri.parse(url).getPath().equals(COMPLETION_PATH)) {
                    String cookie = cookieValue(CookieManager.getInstance().getCookie(url), "HID");
                    if (cookie != null) {
                        mDone = true;
                        mCallback.onWebLoginCompleted(cookie);
                        return;
                    }
                }
                mProgressView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    fail(Error.HttpError, response.getStatusCode(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                fail(Error.NetworkError, errorCode, failingUrl);
            }
        });
    }

    private static String cookieValue(String cookies, String name) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private void fail(Error error, int code, String url) {
        if (!mDone) {
            mDone = true;
            mWebView.stopLoading();
            mCallback.onWebLoginError(error, code, url);
        }
    }

    public void login(String url, String domain) {
        mRedirects = 0;
        mDone = false;
        mProgressBar.setProgress(0);
        mTitleText.setText(domain);
        mWebView.loadUrl(url);
    }

    public void stop() {
        mWebView.stopLoading();
    }
}
