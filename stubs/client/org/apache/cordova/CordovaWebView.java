// Stand-in for Apache Cordova's CordovaWebView: the web view the activity works with.
package org.apache.cordova;

import android.view.View;

import org.apache.cordova.engine.SystemWebViewEngine;

public interface CordovaWebView {

    View getView();

    void loadUrl(String url);

    SystemWebViewEngine getEngine();
}
