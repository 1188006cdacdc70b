/*
 * Callbacks that report a loaded URL or a host whose certificate was rejected.
 */
package com.veltelin.abcco40.system;

public interface PageListener {
    public void onUrlLoaded(String url);
    public void onHostFailed(String hostName);

}
