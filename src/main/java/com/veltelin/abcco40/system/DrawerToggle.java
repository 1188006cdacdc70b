/*
 * Drawer toggle that ties the drawer layout and toolbar to the navigation icon while holding the
 * owning activity. Its open and close callbacks only pass through to the base class.
 */
package com.veltelin.abcco40.system;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

class DrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
    
    final BaseWebActivity activity;
    
    /**
     * drawerActivity is the one handed to the base class, so it can differ from the activity kept
     * in the field.
     */
    DrawerToggle(BaseWebActivity activity, Activity drawerActivity, DrawerLayout drawerlayout, Toolbar toolbar, int openId, int closeId) {
        super(drawerActivity, drawerlayout, toolbar, openId, closeId);
        
        this.activity = activity;
    }
    
    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
    }
    
    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }
}
