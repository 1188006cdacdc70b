/*
 * Full-screen tutorial pager. onCreate builds the slide list from AppUtils.pushEnabled and
 * AppUtils.payEnabled and stores the resulting slide indices and count in AppUtils. It then
 * creates one disabled radio button per slide as a position indicator and attaches
 * SlidePageChangeListener. Button listeners call back into this activity: startPushRegistration
 * runs PushRegisterTask when the user opted in, and onRequestPermissionsResult moves past the
 * camera slide once the camera request returns. viewPager, preferences and cameraPermissions are
 * package-visible so those listeners can use them.
 */
package com.veltelin.abcco40;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ServiceClient;
import com.veltelin.abcco40.widget.SlidePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public
	class TutorialSlidePagerActivity extends FragmentActivity {
	
	    ViewPager viewPager;
	
	    private PagerAdapter pagerAdapter;
	
	    SharedPreferences preferences;
	    /**
	     * Requested with code 100 by CameraPermissionClickListener.
	     */
	    String[] cameraPermissions = new String[]{android.Manifest.permission.CAMERA};
	
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // requestWindowFeature must come before setContentView, or the platform throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.activity_screen_slide);
	        // Shared with the listeners, which store UserEnabledPush here.
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	
	        ArrayList<String> slideList = new ArrayList<>();
	
	        slideList.add("Slide_1");
	        slideList.add("Slide_2");
	        slideList.add("Slide_3");
	
	        // Slides 1 to 3 and Slide_6 are always present. With pushEnabled and payEnabled
	        // both on there are 6 slides: pushSlideIndex 3, cameraSlideIndex 4, accountSlideIndex 5. With only
	        // payEnabled there are 5: cameraSlideIndex 3, accountSlideIndex 4. With neither there are 4 and
	        // accountSlideIndex is 3. A flag that is off leaves its index unchanged.
	        int slideIndex;
	        if (AppUtils.pushEnabled) {
	            slideList.add("Slide_4");
	            slideIndex = 3;
	            AppUtils.pushSlideIndex = 3;
	        } else {
	            slideIndex = 2;
	        }
	        if (AppUtils.payEnabled) {
	            slideList.add("Slide_5");
	            slideIndex++;
	            AppUtils.cameraSlideIndex = slideIndex;
	        }
	        slideList.add("Slide_6");
	        // Slide_6 always follows the last optional slide, so its index is one past slideIndex.
	        AppUtils.accountSlideIndex = slideIndex + 1;
	
	        // slideCount is the slide count. The radio buttons and SlidePageFragment's last-page
	        // check depend on it.
	        AppUtils.slideCount = slideList.size();
	
	        viewPager = (ViewPager) findViewById(R.id.pager);
	
	        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager(), slideList);
	
	        viewPager.setAdapter(pagerAdapter);
	
	        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgSlides);
	        // Ids start at 1, one above the page position, to match the position + 1 lookup in
	        // SlidePageChangeListener.
	        for (int i = 1; i <= AppUtils.slideCount; i++) {
	            RadioButton radioButton = new RadioButton(this);
	            radioButton.setId(i);
	            radioButton.setTag("slide" + i);
	            // Disabled so the dots only reflect the pager and cannot be tapped.
	            radioButton.setEnabled(false);
	            radioButton.setButtonDrawable(R.drawable.slider_drawable);
	            radioButton.setPadding(0, 0, 10, 0);
	            radioGroup.addView(radioButton);
	
	            // This runs on each pass, but setOnClickListener replaces the earlier listener, so
	            // tvMessage ends up with one TutorialSkipClickListener.
	            TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
	
	            tvMessage.setClickable(true);
	            tvMessage.setOnClickListener(new TutorialSkipClickListener(this));
	        }
	        ((RadioButton) findViewById(1)).setChecked(true);
	        viewPager.addOnPageChangeListener(new SlidePageChangeListener(this));
	    }
	
	    /**
	     * Starts PushRegisterTask only if UserEnabledPush is true. The default of false means a
	     * user who never answered the push prompt is not registered.
	     */
	    final void startPushRegistration() {
	
	        if (preferences.getBoolean("UserEnabledPush", false))
	            new PushRegisterTask().execute();
	    }
	
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	
	        // Any result for code 100, granted or denied, moves to the slide after
	        // cameraSlideIndex; other codes are ignored.
	        switch (requestCode) {
	
	            case 100: {
	
	                viewPager.setCurrentItem(AppUtils.cameraSlideIndex + 1);
	            }
	        }
	    }
	
	
	
	    /**
	     * Registers the device for push off the main thread. doInBackground returns whether
	     * ServiceClient.registerPushToken accepted the device info. onPostExecute then reads
	     * AppUtils.resultMessage as the device id and checks AppUtils.resultCode.
	     */
	    private class PushRegisterTask extends AsyncTask<Void, Void, Boolean> {
	
	        /**
	         * Outer activity, used as the Context for ServiceClient and getDeviceInfo.
	         */
	        Context context = TutorialSlidePagerActivity.this;
	
	        
	        /**
	         * Kept after doInBackground so onPostExecute can save its Token entry.
	         */
	        Map<String, String> deviceInfo;
	
	        @Override
	        protected Boolean doInBackground(Void[] params) {
	
	            Boolean registered = false;
	
	            try {
	
	                ServiceClient serviceClient = new ServiceClient(context);
	                // Cleared before registering; onPostExecute reads it back as the device id.
	                AppUtils.resultMessage = "";
	                deviceInfo = AppUtils.getDeviceInfo(context);
	                registered = serviceClient.registerPushToken(deviceInfo);
	            } catch (Exception e) {
	
	                registered = false;
	                e.printStackTrace();
	                ServiceClient serviceClient = new ServiceClient(context);
	                Map<String, String> errorInfo = new HashMap<>();
	                errorInfo.put("ClassPath", toString());
	                errorInfo.put("FuncName", "doInBackground()");
	                errorInfo.put("StackTrace", Log.getStackTraceString(e));
	                // A failing report is only printed, so doInBackground still returns false
	                // instead of throwing.
	                try {
	                    serviceClient.exceptionAlert(errorInfo);
	                } catch (Exception alertError) {
	                    alertError.printStackTrace();
	                }
	            }
	            return registered;
	
	        }
	
	        @Override
	        protected void onPostExecute(Boolean registered) {
	
	        	 
	            // On success, saving and advancing happen only while AppUtils.resultCode is 0. On
	            // failure an error dialog is shown and the pager stays.
	            if (registered) {
	
	            	String deviceId = AppUtils.resultMessage;
	            	
	                if (AppUtils.resultCode == 0) {
	                    if (registered &&  AppUtils.resultCode== 0) {
	
	                        // Each edit commits on its own; Token comes from the same deviceInfo
	                        // map that was sent for registration.
	                        preferences.edit().putString("DeviceId", deviceId).commit();
	                        preferences.edit().putString("Token", deviceInfo.get("Token")).commit();
	
	                        viewPager.setCurrentItem(AppUtils.pushSlideIndex + 1);
	                    } else
	                        preferences.edit().remove("DeviceId").commit();
	
	                }
	
	            } else AppUtils.showMessageDialog(TutorialSlidePagerActivity.this,
	                    TutorialSlidePagerActivity.this.getString(R.string.push_title),
	                    TutorialSlidePagerActivity.this.getString(R.string.push_info_error),
	                    TutorialSlidePagerActivity.this.getString(R.string.close));
	        }
	    }
	}
