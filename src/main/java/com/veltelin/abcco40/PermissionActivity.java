/*
 * Resolves a device location before opening a page named by the launching intent. onCreate reads
 * the page, folder and two parameter maps from extras, and starts checkLocationPermission only
 * when the PermissionLocation extra is 1; otherwise it does nothing more. On API 23 and up,
 * checkLocationPermission may show a rationale dialog or request location permission with code 1.
 * The page is opened by requestLocation or useDefaultLocation after they write coordinates into
 * AppUtils. locationManager and locationListener are shared by requestLocation, the listener and
 * onDestroy.
 */
package com.veltelin.abcco40;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.veltelin.abcco40.system.AppUtils;

import java.util.HashMap;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Both location permissions, requested together under code 1 by checkLocationPermission and
     * PermissionRequestClickListener.
     */
    static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by requestLocation. The listener nulls it after its first fix, and onDestroy checks it
     * before removing updates.
     */
    private LocationManager locationManager = null;
    private android.location.LocationListener locationListener = null;
    /**
     * Registered by requestLocation only so that updates can be stopped. The fix it receives is
     * not stored, because coordinates come from getLastKnownLocation.
     */
    private final class LocationUpdateListener implements android.location.LocationListener {

        //------------------------------------------------------------------------------------------
        @Override public void onLocationChanged(final Location location) {

            // removeUpdates needs a location permission, hence the check. Nulling locationManager
            // afterwards makes onDestroy skip a second removal.
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(locationListener);

                locationManager = null;
            }
        }

        //------------------------------------------------------------------------------------------
        @Override
        public void onProviderDisabled(final String provider) {

            // Stops updates when the provider is turned off, but keeps locationManager, so
            // onDestroy still calls removeUpdates.
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activityContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.removeUpdates(locationListener);
        }

        //------------------------------------------------------------------------------------------
        @Override public void onProviderEnabled(final String provider) { /* nothing to do */ }

        //------------------------------------------------------------------------------------------
        @Override public void onStatusChanged(final String provider,
                                              final int status,
                                              final Bundle extras) { /* nothing to do */ }

    }

    /**
     * Decides how to get a location. Below API 23, or when either location permission is already
     * granted, it goes straight to requestLocation. Otherwise, if rationale is due for both
     * permissions, it shows a dialog whose OK button requests them. If not, the PermissionLocation
     * preference allows one direct request, and later runs fall back to useDefaultLocation.
     */
    private void checkLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions must be denied before anything is asked; either one being granted
            // is enough for requestLocation.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Check Permissions Now
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    final AlertDialog.Builder rationaleDialogBuilder = new AlertDialog.Builder(this);
                    rationaleDialogBuilder.setTitle(R.string.permission_title);
                    // app_name is formatted into the rationale text.
                    rationaleDialogBuilder.setMessage(String.format(getString(R.string.permission_reason_location_need), getString(R.string.app_name)));
                    rationaleDialogBuilder.setPositiveButton(android.R.string.ok, new PermissionRequestClickListener(this));
                    rationaleDialogBuilder.create().show();

                } else {
                    // PermissionLocation defaults to true, so the first run requests the
                    // permissions and sets it to false. Every later run with no rationale due uses
                    // the default location without asking.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    if (sharedPreferences.getBoolean("PermissionLocation", true)) {
                        sharedPreferences.edit().putBoolean("PermissionLocation", false).commit();
                        // The result comes back in onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(this, PermissionActivity.LOCATION_PERMISSIONS, 1);

                    } else useDefaultLocation();
                }
            } else requestLocation();
        } else  requestLocation();
    }

    /**
     * Stores latitude in AppUtils.latitude and longitude in AppUtils.longitude, or 0 and 0
     * when no last fix exists, then opens the page. When getBestProvider returns null, both values
     * are left as they were.
     */
    private void requestLocation(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null){
            final Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly true picks any enabled provider, or returns null
            // when none is enabled.
            final String bestProvider = locationManager.getBestProvider(criteria, /* enabledOnly */ true);
            if(bestProvider != null) {
                // Without either permission the method returns before opening the page, so nothing
                // further happens on this path.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationListener = new PermissionActivity.LocationUpdateListener();
                    // minTime 0 and minDistance 0 ask for every fix; the listener removes itself
                    // after the first, or onDestroy removes it.
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);

                    final Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
                    if (lastKnownLocation != null) {
                        AppUtils.latitude = lastKnownLocation.getLatitude();
                        AppUtils.longitude = lastKnownLocation.getLongitude();

                    } else {
                        AppUtils.latitude = 0;
                        AppUtils.longitude = 0;
                    }
                } else return ;

            }
        } else {
            AppUtils.latitude = 0;
            AppUtils.longitude = 0;
        }
        // The four intent values and false are passed exactly as useDefaultLocation passes them.
        AppUtils.openPageWithOptions(folder, pageName, this, appParams, urlParams, false);
    }

    /**
     * Fallback used when permission is refused or was already asked for once. It opens the same
     * page with coordinates 0 and 0 and never touches locationManager.
     */
    private void useDefaultLocation(){

        AppUtils.latitude = 0;
        AppUtils.longitude = 0;

        AppUtils.openPageWithOptions(folder, pageName, this, appParams, urlParams, false);

    }

    /**
     * Held for LocationUpdateListener's permission checks; set at the start of onCreate.
     */
    private Context activityContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // Extras are read before checkLocationPermission, because every openPageWithOptions call
        // uses them. A missing extra replaces the "" default with null. folder is passed to
        // openPageWithOptions before pageName.
        pageName = getIntent().getStringExtra(AppUtils.permissionPageKey);
        folder =  getIntent().getStringExtra(AppUtils.permissionFolderKey);

        appParams = (HashMap<String, String>) getIntent().getSerializableExtra(AppUtils.permissionAppParamsKey);
        urlParams = (HashMap<String, String>) getIntent().getSerializableExtra(AppUtils.permissionUrlParamsKey);
        // hasExtra guards the read, and getIntExtra's 0 default means a missing or non-1 value
        // leaves the activity without opening any page.
        if(getIntent().hasExtra("PermissionLocation") && getIntent().getIntExtra("PermissionLocation", 0) == 1)
            checkLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either field may be null: locationManager after the listener removed itself or when
        // requestLocation never ran, and locationListener when none was registered.
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    String pageName = "", folder = "";

    /**
     * Handles only request code 1. The activity is finished first, but requestLocation or
     * useDefaultLocation still run and open the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.finish();
                    requestLocation();

                } else {

                    this.finish();
                    useDefaultLocation();
                }
            }
        }
    }

    /**
     * Passed unchanged to openPageWithOptions; each is null when the intent carries no such extra.
     */
    private HashMap<String, String> appParams;
    private HashMap<String, String> urlParams;
}
