// Stand-in for Apache Cordova's CordovaWebViewImpl: a CordovaWebView over an engine's real WebView.
package org.apache.cordova;

import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaWebViewImpl implements CordovaWebView {

    private final SystemWebViewEngine engine;

    public CordovaWebViewImpl(SystemWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    /** Loads a page, or runs a "javascript:" URL in the current one, in the engine's WebView. */
    @Override
    public void loadUrl(String url) {
        ((WebView) engine.getView()).loadUrl(url);
    }

    @Override
    public SystemWebViewEngine getEngine() {
        return engine;
    }
}
