/*
 * Robolectric tests of PermissionActivity's location flow. Each test starts the activity with the
 * intent from mapIntent, then checks one of three things: the URL that the next activity's web
 * view loads, the location listeners that are registered, or the permission request that is made.
 * setUp points the app at the local portal, clears the URL stack and going-back flag, and presets
 * both coordinates to 9.
 */
package com.veltelin.abcco40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.ApplicationURLStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The location page opens with the last known coordinates, or with 0,0 when the user refuses; the rationale's OK asks again. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Host.portal sets AppUtils.baseUrl, which every expected URL below is built from, so it
        // has to run first.
        Host.portal();
        app = RuntimeEnvironment.getApplication();
        ((ApplicationURLStack) app).urlStack.clear();
        AppUtils.NavigationState.goingBack = false;
        // Nine is neither the fix nor zero, so an expected 45.5 or 0.0 can only come from the
        // activity writing the coordinates itself.
        AppUtils.latitude = AppUtils.longitude = 9;
    }

    @Test
    public void opensThePageWithTheCoordinates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.25);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same fix, so the result doesn't depend on which provider the
        // activity reads.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, fix);
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, mapIntent()).setup().get();
        // The doubles appear as Java prints them: 45.5 and -73.25 here, and 0.0 for zero in the
        // refusal test.
        assertEquals(AppUtils.baseUrl + "Map.aspx?Latitude=45.5&Longitude=-73.25", Host.loadedUrl(Host.startNext(permission)));
    }

    /** No fix arrives before the screen goes: its location updates go with it. */
    @Test
    public void updatesEndWithTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ActivityController<PermissionActivity> permission = Robolectric.buildActivity(PermissionActivity.class, mapIntent()).setup();
        // Setup registers exactly one listener, and destroying the activity has to remove it,
        // leaving none behind.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        permission.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusedPermissionOpensThePageAtZero() throws Exception {
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, mapIntent()).setup().get();
        assertArrayEquals(PermissionActivity.LOCATION_PERMISSIONS, shadowOf(permission).getLastRequestedPermission().requestedPermissions);
        // Request code 1 with one DENIED result per requested permission plays the user's refusal;
        // the activity then finishes and opens the map at 0,0.
        permission.onRequestPermissionsResult(1, PermissionActivity.LOCATION_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(permission.isFinishing());
        assertEquals(AppUtils.baseUrl + "Map.aspx?Latitude=0.0&Longitude=0.0", Host.loadedUrl(Host.startNext(permission)));

        AppUtils.latitude = 9;
        // A second activity neither asks again nor uses the 9 set just before, and it still opens
        // the map at 0,0.
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class, mapIntent()).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(AppUtils.baseUrl + "Map.aspx?Latitude=0.0&Longitude=0.0", Host.loadedUrl(Host.startNext(again)));
    }

    @Test
    public void okOnTheRationaleRequestsLocation() {
        // Both rationale flags are set, so the activity shows its rationale dialog, whose positive
        // button is pressed next.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, mapIntent()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper before the request is read.
        Host.runFor(0);
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PermissionActivity.LOCATION_PERMISSIONS, request.requestedPermissions);
    }

    /**
     * Location flag 1, an empty folder and page "Map" give the expected URLs: baseUrl, then
     * Map.aspx with no folder in between.
     */
    private Intent mapIntent() {
        return new Intent(app, PermissionActivity.class).putExtra("PermissionLocation", 1)
                .putExtra(AppUtils.permissionFolderKey, "").putExtra(AppUtils.permissionPageKey, "Map");
    }

}
