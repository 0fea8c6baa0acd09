// Stand-in for the zone plugin's class that ZonePluginBridge loads from the separate package
// com.gallevan.smarttimesynctz: its four static methods, with the zone map of
// us.dustinj.timezonemap and the zones that this JVM knows.
package com.gallevan.smarttimesynctz;

import android.content.Context;
import android.location.Location;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.Arrays;
import java.util.TimeZone;

import us.dustinj.timezonemap.TimeZoneMap;

public class Utils {
    /** Zone name of the point, or "ocean" where it lies in no land zone. */
    public static String LookupZoneName(Context context, Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        us.dustinj.timezonemap.TimeZone zone = TimeZoneMap.forRegion(lat - 0.1, lon - 0.1, lat + 0.1, lon + 0.1)
                .getOverlappingTimeZone(lat, lon);
        return zone == null || zone.getZoneId().startsWith("Etc/") ? "ocean" : zone.getZoneId();
    }

    /** The ID that this device knows for the zone name, or null. */
    public static String matchTZ(String name) {
        return Arrays.asList(TimeZone.getAvailableIDs()).contains(name) ? name : null;
    }

    /** Whether the two zones keep the same rules. */
    public static boolean checkTZ(String first, String second) {
        return TimeZone.getTimeZone(first).hasSameRules(TimeZone.getTimeZone(second));
    }

    /** {Integer offset now in ms, Long next DST change in ms, 0 when none}. */
    public static Object[] getTZData(String name) {
        long now = System.currentTimeMillis();
        ZoneOffsetTransition next = ZoneId.of(name).getRules().nextTransition(Instant.ofEpochMilli(now));
        return new Object[] { TimeZone.getTimeZone(name).getOffset(now), next == null ? 0L : next.toEpochSecond() * 1000L };
    }
}
