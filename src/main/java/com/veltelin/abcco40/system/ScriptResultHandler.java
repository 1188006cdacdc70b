/*
 * Receives a string result and, when it is non-empty, uses it as the activity's title alongside
 * the current page name.
 */
package com.veltelin.abcco40.system;

import android.webkit.ValueCallback;

class ScriptResultHandler implements ValueCallback<String> {
	final BaseWebActivity.VeltelinWebViewClient owner;
	ScriptResultHandler(BaseWebActivity.VeltelinWebViewClient client) {

		owner = client;
	}
	@Override
	public void onReceiveValue(String value) {
		if(null != value && !value.isEmpty()) {
			// A quoted result such as "Home" becomes Home.
			owner.activity.updateTitle(value.replace("\"",""), owner.activity.pageName);
		}
	}
}
