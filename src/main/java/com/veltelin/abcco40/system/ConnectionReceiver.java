/*
 * On each broadcast it checks connectivity through AppUtils, reloading the current page when
 * connected and refreshing the disconnect overlay otherwise.
 */
package com.veltelin.abcco40.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        boolean connected = AppUtils.checkConnection(context);
        
        if (connected) {
            AppUtils.reloadCurrentPage(context);
        }
        else {
            AppUtils.refreshDisconnectOverlay(context);
        }
    }
}
