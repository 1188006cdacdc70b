package com.dravalor.scaffolder.plugin;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class BdeFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Sends the device info map to the server. The token is saved to default shared preferences
     * under "Token" only when the call succeeds and AppUtils.resultCode is 0. Returns false on
     * any exception.
     */
    private boolean updatePushToken(Map<String, String> deviceInfo) {
        String logMessage;
        Boolean success = false;
        try {
            ServiceClient client = new ServiceClient(getApplicationContext());
            AppUtils.resultMessage = "";
            success = client.updatePushToken(deviceInfo);
            if (success && AppUtils.resultCode == 0) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Token", deviceInfo.get("Token")).apply();
                logMessage = "updatePushToken: Push token refreshed successfully.";
            } else {
                logMessage = "updatePushToken: failed to refresh Push token.";
            }
            Log.d("FCMPlugin", logMessage);

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
            // The failure is reported to the server as ClassPath, FuncName and StackTrace. If that
            // report also throws, only a stack trace is printed, so the method still returns
            // false.
            ServiceClient client = new ServiceClient(getApplicationContext());
            Map<String, String> content = new HashMap<>();
            content.put("ClassPath", toString());
            content.put("FuncName", "doInBackground()");
            content.put("StackTrace", Log.getStackTraceString(e));
            Boolean successEx = true;
            try {
                successEx = client.exceptionAlert(content);
                Log.i("successEx", String.valueOf(successEx));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return success;
    }

    /**
     * Called when the InstanceID token is updated; sends the device info with the new token to the server.
     */
    @Override
    public void onTokenRefresh() {
        updatePushToken(AppUtils.getDeviceInfo(this));
    }
}
