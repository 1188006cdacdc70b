/*
 * Maps the ordinal of each AppUtils enum constant to a fixed case number: NavigationMode MENU is 1
 * and TOOLBAR is 2, and ServerEnvironment runs from EMULATOR 1 to PROD 6. Any ordinal not listed
 * keeps the array default of 0.
 */
package com.veltelin.abcco40.system;

// Ordinal lookup tables for switches over the AppUtils enums
class ConfigSwitchMaps {
    /**
     * The size comes from values().length, so every ordinal of the enum is a valid index.
     */
    static final int[] NAVIGATION_MODE_CASES = new int[AppUtils.NavigationMode.values().length];
    static final int[] SERVER_ENVIRONMENT_CASES;

    static {
        // Each entry has its own try, so a NoSuchFieldError for a missing constant skips only that
        // entry and leaves its slot at 0.
        try {
            NAVIGATION_MODE_CASES[AppUtils.NavigationMode.MENU.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            NAVIGATION_MODE_CASES[AppUtils.NavigationMode.TOOLBAR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SERVER_ENVIRONMENT_CASES = new int[AppUtils.ServerEnvironment.values().length];
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.EMULATOR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.DEV.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.TEST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.PREP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.DEMO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            SERVER_ENVIRONMENT_CASES[AppUtils.ServerEnvironment.PROD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
