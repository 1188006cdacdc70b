/*
 * Splash screen that asks the server, through ServiceClient.requestPermissions("launcher"),
 * whether the app may launch, then navigates to the default page after a delay. The request runs
 * in LaunchTask off the main thread. Its Boolean result arrives in onPostExecute, which either
 * schedules a SplashNavigator two seconds later with root-level fade parameters or turns off pay
 * and push in AppUtils.
 */
package com.veltelin.abcco40;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class MainSplashActivity extends Activity {

    Intent launchIntent;
    private boolean launcherReady;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature and fullscreen flags are set before any content is added, as
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        AppUtils.updateDevMode();

        new LaunchTask().execute();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    class LaunchTask extends AsyncTask<Void, Void, Boolean> {

        final MainSplashActivity splash = MainSplashActivity.this;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success;
            try {
                ServiceClient client = new ServiceClient(MainSplashActivity.this);
                return client.requestPermissions("launcher");
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
                ServiceClient client = new ServiceClient(getApplicationContext());
                Map<String, String> content = new HashMap<>();
                content.put("ClassPath", this.toString());
                content.put("FuncName", "doInBackground()");
                content.put("StackTrace", Log.getStackTraceString(e));
                try {
                    client.exceptionAlert(content);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On failure no navigation is scheduled, so the splash stays. Pay and push
            // are also turned off.
            launcherReady = success;

            if (launcherReady) {


                try {

                    final HashMap<String, String> params = new HashMap<>();
                    params.put("pagename", "default");
                    params.put("transition", "fade");
                    params.put("spinner", "true");
                    params.put("level", "root");

                    // The Handler is created in onPostExecute, which runs on the main thread, so
                    // the navigator runs on the main looper 2000 ms later.
                    Handler handler = new Handler();
                    // SplashNavigator receives this task and the page parameters: the default
                    // page, fade transition, spinner on, and root level.
                    Runnable navigator = new SplashNavigator(this, params);

                    handler.postDelayed(navigator, 2000);

                } catch (Exception ex) {
                }

            } else {
                AppUtils.payEnabled = false;
                AppUtils.pushEnabled = false;
            }
        }
    }
}
