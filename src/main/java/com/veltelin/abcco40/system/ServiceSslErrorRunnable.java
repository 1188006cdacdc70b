/*
 * Runnable that, when run, shows the SSL pinning error using the context of the ServiceClient
 * given to its constructor.
 */
package com.veltelin.abcco40.system;

class ServiceSslErrorRunnable implements Runnable{

    final ServiceClient holder;

    ServiceSslErrorRunnable(ServiceClient serviceClient) {
        holder = serviceClient;
    }

    @Override
    public void run() {
        AppUtils.SslHelper.showSslPinningError(holder.context);
    }
}
