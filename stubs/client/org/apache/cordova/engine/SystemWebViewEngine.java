// Stand-in for Apache Cordova's engine.SystemWebViewEngine: the engine that holds a SystemWebView.
package org.apache.cordova.engine;

import android.view.View;

public class SystemWebViewEngine {

    protected final SystemWebView webView;

    public SystemWebViewEngine(SystemWebView webView) {
        this.webView = webView;
    }

    public View getView() {
        return webView;
    }
}
