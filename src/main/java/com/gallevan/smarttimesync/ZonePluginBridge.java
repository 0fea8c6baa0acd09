/*
 * Calls static methods of a class in a separate package by reflection, to look up and check time
 * zones. The package is used only when its signature matches this app's. Its Utils class is loaded
 * through a package context and kept in static fields shared by all callers. Every wrapper returns
 * null or false when the plugin is unavailable or its call throws.
 */
package com.gallevan.smarttimesync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

final class ZonePluginBridge {
    static Class zoneClass = null;
    static Context pluginContext = null;
    static boolean pluginLoadFailed = false;

    static String lookupZoneName(Context context, Location location) {
        String zoneName = null;
        if (!isPluginFailed(context)) {
            try {
                zoneName = (String) zoneClass.getMethod("LookupZoneName", Context.class, Location.class).invoke(null, pluginContext, location);
            } catch (Exception e) {
            }
        }
        return zoneName;
    }

    static String matchZone(Context context, String zone) {
        String matched = null;
        if (!isPluginFailed(context)) {
            try {
                matched = (String) zoneClass.getMethod("matchTZ", String.class).invoke(null, zone);
            } catch (Exception e) {
            }
        }
        return matched;
    }

    /**
     * Returns true when loading succeeds. It loads again on every call and can clear an earlier
     * failure.
     */
    static boolean isPluginAvailable(Context context) {
        return !loadPlugin(context);
    }

    static boolean checkZone(Context context, String first, String second) {
        boolean result = false;
        if (!isPluginFailed(context)) {
            try {
                // A null result fails the Boolean unboxing; that exception is caught, so the
                // result stays false.
                result = (Boolean) zoneClass.getMethod("checkTZ", String.class, String.class).invoke(null, first, second);
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static boolean isPluginFailed(Context context) {
        // True when a load has already failed, or when no class is loaded yet and loading it now
        // fails. A recorded failure is not retried here.
        return (pluginLoadFailed) || ((zoneClass == null) && (loadPlugin(context)));
    }

    static Object[] getZoneData(Context context, String zone) {
        Object[] data = null;
        if (!isPluginFailed(context)) {
            try {
                data = (Object[]) zoneClass.getMethod("getTZData", String.class).invoke(null, zone);
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Returns true on failure. A signature that does not match, which includes an absent package,
     * fails at once.
     */
    private static boolean loadPlugin(Context context) {
        try {
            if (context.getPackageManager().checkSignatures(context.getPackageName(), "com.gallevan.smarttimesynctz") != PackageManager.SIGNATURE_MATCH) {
                pluginLoadFailed = true;
                return pluginLoadFailed;
            }
            // CONTEXT_INCLUDE_CODE with CONTEXT_IGNORE_SECURITY is needed to load the package's
            // classes.
            pluginContext = context.createPackageContext("com.gallevan.smarttimesynctz", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            zoneClass = Class.forName("com.gallevan.smarttimesynctz.Utils", true, pluginContext.getClassLoader());
            pluginLoadFailed = false;
        } catch (Exception e) {
            pluginLoadFailed = true;
        } catch (Throwable t) {
        }
        // Throwables that are not Exceptions leave pluginLoadFailed unchanged, so the returned
        // value then reflects the earlier state.
        return pluginLoadFailed;
    }
}
