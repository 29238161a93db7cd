/*
 * Keeps the Application passed to init and reads the phone's last passive location through it.
 * Until init runs, or when there is no location or no permission, both coordinate getters return
 * 0.
 */
package com.calverex.smart.sdk;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

/** Holds what the SDK's parts share from its start. */
public final class ThingBaseSdk {
    /**
     * Static, so one value serves the whole process, and a later init replaces it.
     */
    private static Application application;

    private ThingBaseSdk() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static double getLatitude() {
        // Each getter asks for the location anew, so latitude and longitude may come from two
        // different fixes.
        Location location = lastLocation();
        return location == null ? 0 : location.getLatitude();
    }

    public static double getLongitude() {
        Location location = lastLocation();
        return location == null ? 0 : location.getLongitude();
    }

    /** The phone's last known location, or null without one or without the permission. */
    private static Location lastLocation() {
        try {
            LocationManager manager = application == null ? null : application.getSystemService(LocationManager.class);
            return manager == null ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
