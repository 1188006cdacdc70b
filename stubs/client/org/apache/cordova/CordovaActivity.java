// Stand-in for Apache Cordova's CordovaActivity: an Activity whose init() makes its CordovaWebView and views.
package org.apache.cordova;

import android.app.Activity;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaActivity extends Activity {

    protected CordovaWebView appView;

    /** Makes the web view through makeWebView() when there is none yet, then the views. */
    protected void init() {
        if (appView == null)
            appView = makeWebView();
        createViews();
    }

    /** A web view over a new SystemWebView; subclasses may take theirs from a layout. */
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(new SystemWebViewEngine(new SystemWebView(this)));
    }

    /** Shows the web view as the whole content. */
    protected void createViews() {
        setContentView(appView.getView());
        appView.getView().requestFocusFromTouch();
    }
}
