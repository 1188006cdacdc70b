/*
 * ValueCallback of String that ignores the value it receives and calls stopLoading on the WebView
 * given to its constructor.
 */
package com.veltelin.abcco40;

import android.webkit.ValueCallback;
import android.webkit.WebView;

class WebStopLoadingCallback implements ValueCallback<String> {

    DynamicActivity activity;
    WebView webView;

    WebStopLoadingCallback(DynamicActivity dynamicActivity, WebView webView) {
        activity = dynamicActivity;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String s) {

        webView.stopLoading();
    }
}
