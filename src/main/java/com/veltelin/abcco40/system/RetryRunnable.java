package com.veltelin.abcco40.system;

/**
 * Runs on the UI thread when posted by UiMessageCallback.onHostFailed.
 */
class RetryRunnable implements Runnable {
	final UiMessageCallback source; 
	
	RetryRunnable(UiMessageCallback uiMessageCallback) {
		source = uiMessageCallback;
	}

	@Override
	public void run() {
		AppUtils.SslHelper helper = null;
		helper.showSslPinningError(source.activity);
	}
}
