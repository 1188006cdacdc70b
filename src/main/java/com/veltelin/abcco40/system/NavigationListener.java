/*
 * Sends navigation menu selections to the owning activity only while its start-side drawer is
 * open. Every selection is reported as handled by returning true.
 */
package com.veltelin.abcco40.system;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    
    final BaseWebActivity activity;

    NavigationListener(BaseWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        
        if (activity.drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
            activity.onDrawerItemSelected(item);
        }
        
        return true;
    }
}
