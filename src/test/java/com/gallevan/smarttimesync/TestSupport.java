package com.gallevan.smarttimesync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import shadows.GpsStatusShadow;

/** What the tests share: waiting on the main looper, settings, locations, the stand-ins. */
final class TestSupport {
    static final File SU_DATE = new File(System.getenv("SU_DATE_FILE"));

    /** The app's static state carries over between tests in one sandbox: each test starts from this. */
    static void resetStatics() {
        SmartTimeActivity.rootState = CheckState.yes;
        RootShell.suPath = null;
        zonePlugin(false);
        SU_DATE.delete();
        TimeZone.setDefault(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Runs the main looper in step with the wall clock until the condition holds. */
    static void await(double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the latest dialog, as the user does. */
    static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    static GpsStatusShadow gps() {
        return (GpsStatusShadow) shadowOf(locationManager());
    }

    static Location location(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    /** A GPS fix whose time runs the given ms ahead of the device clock. */
    static void gpsFix(long aheadMs) {
        shadowOf(locationManager()).simulateLocation(
                location(LocationManager.GPS_PROVIDER, 48.58, 7.75, System.currentTimeMillis() + aheadMs));
        idle();
    }

    /** Installs the zone plugin package (stubs/) signed as the app, or leaves it out. */
    static void zonePlugin(boolean installed) {
        ZonePluginBridge.zoneClass = null;
        ZonePluginBridge.pluginContext = null;
        ZonePluginBridge.pluginLoadFailed = false;
        if (!installed) return;
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        Signature signature = new Signature("0123456789abcdef");
        pm.getInternalMutablePackageInfo(context().getPackageName()).signatures = new Signature[] {signature};
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.gallevan.smarttimesynctz";
        plugin.signatures = new Signature[] {signature};
        pm.installPackage(plugin);
    }

    /** The time in ms that the stand-in su was asked to set, waited for; never this machine's clock. */
    static long suDate() throws Exception {
        assertTrue("su stand-in first on PATH", System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath()));
        await(10, SU_DATE::exists);
        return new SimpleDateFormat("yyyyMMdd.HHmmss").parse(Files.readString(SU_DATE.toPath()).trim()).getTime();
    }

    private static final File NTP_PID = new File("/tmp/smarttimesync-chronyd.pid");

    /** Starts the stand-in NTP server of stubs/chrony.conf, serving this machine's clock on 127.0.0.1. */
    static void startNtpServer() throws Exception {
        NTP_PID.delete();
        new ProcessBuilder("/usr/sbin/chronyd", "-x", "-f", new File("stubs/chrony.conf").getAbsolutePath())
                .inheritIO().start().waitFor();
        long end = System.currentTimeMillis() + 5000;
        while (!NTP_PID.exists() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    static void stopNtpServer() throws Exception {
        new ProcessBuilder("kill", Files.readString(NTP_PID.toPath()).trim()).inheritIO().start().waitFor();
    }

    /** The next request that the app sent to the service with this code, or null. */
    static Intent startedRequest(int code) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getIntExtra("RequestCode", -1) == code) return intent;
        }
        return null;
    }

    static Intent request(int code) {
        return new Intent(context(), SmartTimeService.class).putExtra("RequestCode", code);
    }
}
