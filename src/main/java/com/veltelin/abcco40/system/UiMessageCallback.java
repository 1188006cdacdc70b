/*
 * A PageListener that ignores loaded URLs and, on a host failure, posts an SSL error runnable to
 * the activity's UI thread.
 */
package com.veltelin.abcco40.system;

class UiMessageCallback implements PageListener {
	final BaseWebActivity activity;

	UiMessageCallback(BaseWebActivity baseWebActivity) {
		activity = baseWebActivity;
	}

	@Override
	public void onUrlLoaded(String url) {
		// nothing to do
		
	}

	@Override
	public void onHostFailed(String hostName) {
		// Any exception from posting is swallowed, so a failure shows no error.
		try {
		activity.runOnUiThread(new PageSslErrorRunnable(this));

	}catch(Exception e) {}
	}
}
