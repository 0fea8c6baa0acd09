/*
 * Helpers that parse and format clock offsets and format time zones. They also pick the freshest
 * last known location, look up its zone name through ZonePluginBridge, and record when the last
 * sync happened.
 */
package com.gallevan.smarttimesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

public final class TimeUtils {
    /** Parses "[-]minutes[:seconds]" into milliseconds; returns 0 on bad input. */
    static long parseOffset(String text, Context context) {
        // minutes doubles as the result. It stays 0 unless the final multiplication runs, so every
        // rejected input returns 0.
        long minutes = 0L;
        try {
            String trimmed = text.trim();
            long seconds;
            long sign;
            if (trimmed.length() > 0) {
                // Both numbers are taken as absolute values, and the sign comes only from a
                // leading '-'. This lets -0:30 mean minus 30 seconds. Example: -5:30 gives 1000 *
                // -(30 + 5 * 60) = -330000 ms.
                int colon = trimmed.indexOf(':');
                long parsedMinutes;
                if (colon >= 0) {
                    parsedMinutes = Math.abs(Long.parseLong(trimmed.substring(0, colon).trim()));
                    String secondsText = trimmed.substring(colon + 1).trim();
                    if (secondsText.length() > 0) {
                        seconds = Math.abs(Long.parseLong(secondsText));
                    } else {
                        seconds = 0L;
                    }
                } else {
                    parsedMinutes = Math.abs(Long.parseLong(trimmed));
                    seconds = 0L;
                }

                // Seconds above 59 are rejected with the error toast. Text without a colon, such
                // as 90, means 90 minutes.
                if (seconds > 59L) {
                    throw new Exception();
                }

                if (trimmed.indexOf('-') == 0) {
                    sign = -1L;
                } else {
                    sign = 1L;
                }
                minutes = parsedMinutes;
            } else {
                // Empty or blank text means a zero offset and shows no toast.
                seconds = 0L;
                sign = 1L;
            }
            minutes = 1000L * ((seconds + minutes * 60L) * sign);
        } catch (Exception e) {
            // A null context only suppresses the toast. Null text fails at trim() and is caught
            // here too, returning 0.
            if (context != null) {
                Toast.makeText(context, R.string.text_error_offset, Toast.LENGTH_LONG).show();
            }
        }
        return minutes;
    }

    static Location getBestLocation(LocationManager manager) {
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Returns the more recent of the GPS and network fixes, preferring GPS on a tie. When only
        // one exists it returns that one, and when neither exists it returns null.
        return gps != null && network != null ? (gps.getTime() < network.getTime() ? network : gps) : (network != null ? network : gps);
    }

    /**
     * Under 10 s the offset is shown in ms or as signed seconds with two decimals. Under 90 s it
     * is shown as rounded signed seconds, and otherwise as rounded signed minutes. Examples: 1234
     * gives +1.23 s or 1234 ms, 45600 gives +46 s, and 150000 gives +3 min.
     */
    static String formatOffset(long offset, boolean inMillis) {
        long abs = Math.abs(offset);
        return abs < 10000L ? (!inMillis ? String.format("%+.2f s", (float) offset / 1000.0F) : String.format("%d ms", offset)) : (abs < 90000L ? String.format("%+d s", Math.round((float) offset / 1000.0F)) : String.format("%+d min", Math.round((float) offset / 60000.0F)));
    }

    /** Zone name and its offset in minutes as sign, hours and minutes; -210 gives "-3:30". */
    static String formatZone(String zone, int minutes) {
        return String.format("%s %s%d:%02d", zone, minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    static String findZoneName(LocationManager locationManager, Context context, boolean requestUpdates) {
        long now = System.currentTimeMillis();
        Location location = getBestLocation(locationManager);
        String zoneName;
        // A fix 30 minutes (1800000 ms) old or older counts as none. With requestUpdates set,
        // network updates are requested, so context must then be a LocationListener.
        if (location == null || now - location.getTime() >= 1800000L) {
            if (requestUpdates) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, (LocationListener) context);
            }
            zoneName = null;
        } else {
            // This also returns null when the zone plugin cannot be loaded or its lookup throws.
            zoneName = ZonePluginBridge.lookupZoneName(context, location);
        }
        return zoneName;
    }

    public static void saveLastSync(Context context, boolean lastNtp) {
        // Stores the wall-clock time of this sync and whether it came from NTP. commit() writes
        // synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("Last_sync_time", System.currentTimeMillis());
        editor.putBoolean("Last_sync_ntp", lastNtp);
        editor.commit();
    }
}
