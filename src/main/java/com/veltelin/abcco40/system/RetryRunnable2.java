package com.veltelin.abcco40.system;

class RetryRunnable2 implements Runnable{

    final ServiceClient holder;

    RetryRunnable2(ServiceClient serviceClient) {
        holder = serviceClient;
    }

    @Override
    public void run() {
        // Shows the SSL pinning error using the context of the held ServiceClient.
        AppUtils.SslHelper.showSslPinningError(holder.context);
    }
}
