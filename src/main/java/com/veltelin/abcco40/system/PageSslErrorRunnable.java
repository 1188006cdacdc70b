/*
 * A Runnable that shows the SSL pinning error on the activity held by the given UiMessageCallback.
 */
package com.veltelin.abcco40.system;

class PageSslErrorRunnable implements Runnable {
	final UiMessageCallback source; 
	
	PageSslErrorRunnable(UiMessageCallback uiMessageCallback) {
		source = uiMessageCallback;
	}

	@Override
	public void run() {
		AppUtils.SslHelper.showSslPinningError(source.activity);
	}
}
