/*
 * Robolectric tests that drive the main screen through real clicks, dialog buttons, simulated GPS
 * events and preference writes, then check the text fields, started intents, dialogs, toasts and
 * wake locks that follow. Static fields such as SmartTimeActivity.rootState and RootShell.suPath
 * live across tests in one JVM, so each test starts with resetStatics. Most tests launch a fresh
 * activity through launch, and GPS tests reach a fixed source through gpsFixed so the shown
 * difference and the set time can be checked against a known lead. Dialog checks read the latest
 * shown alert dialog, so each check must follow the action that opened it.
 */
package com.gallevan.smarttimesync;

import static com.gallevan.smarttimesync.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Before
    public void setUp() {
        resetStatics();
    }

    /**
     * setup runs create, start and resume, so the views, the handler tick and the service start
     * are in place before the test acts.
     */
    private static SmartTimeActivity launch() {
        return Robolectric.buildActivity(SmartTimeActivity.class).setup().get();
    }

    /**
     * Reads the most recent alert dialog, so it reflects whatever dialog the last action opened;
     * if no new dialog appeared it would return an older message.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Pops the next started activity intent and compares its data URI, so consecutive calls
     * consume started intents in order.
     */
    private static void assertOpened(SmartTimeActivity activity, String uri) {
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /** GPS mode with fixes 3 s ahead of the device clock. */
    private static void gpsFixed(SmartTimeActivity activity) {
        // The GPS radio button switches the source; the first-fix event is sent before the fixes
        // so the status can read fixed when they arrive.
        activity.findViewById(R.id.modeGPS).performClick();
        gps().sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
        gpsFix(3000);
        gpsFix(3000);
    }

    @Test
    public void launchShowsTickingTimeAndStartsServiceAndAsksForRoot() {
        // not_checked makes the launch raise the root question that the end of this test checks.
        SmartTimeActivity.rootState = CheckState.not_checked;
        ActivityController<SmartTimeActivity> controller = Robolectric.buildActivity(SmartTimeActivity.class).setup();
        SmartTimeActivity activity = controller.get();

        // The clock field must first show an HH:MM:SS time and then change to another, which shows
        // the tick task keeps reposting rather than drawing once.
        await(3, () -> text(activity, R.id.local_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        String first = text(activity, R.id.local_time);
        await(3, () -> !text(activity, R.id.local_time).equals(first));
        assertEquals(activity.getString(R.string.text_off), text(activity, R.id.source_status));

        // The started-service queue is read once here, so this is the launch's own service start,
        // with RequestCode 1.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SmartTimeService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("RequestCode", -1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.dialog_check_root_text), dialogMessage());

        // Pausing removes the tick task from the handler and resuming posts it again, so the
        // screen does not tick while hidden.
        controller.pause();
        assertFalse(activity.handler.hasCallbacks(activity.tickTask));
        controller.resume();
        assertTrue(activity.handler.hasCallbacks(activity.tickTask));
    }

    @Test
    public void yesToRootQuestionChecksRootThroughSu() {
        SmartTimeActivity.rootState = CheckState.not_checked;
        SmartTimeActivity activity = launch();
        // The positive answer starts the su check and shows the progress dialog straight away.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.rootProgress.isShowing());

        // The check finishes off the main thread, so the wait needs both a state other than
        // not_checked and a closed progress dialog before the outcome is asserted.
        await(10, () -> SmartTimeActivity.rootState != CheckState.not_checked && !activity.rootProgress.isShowing());
        assertEquals(CheckState.yes, SmartTimeActivity.rootState);
        assertEquals(activity.getString(R.string.text_got_root), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsModeShowsStatusNmeaTimeAndDifference() {
        // With the GPS provider disabled before launch, picking GPS mode shows the no-GPS dialog,
        // whose positive button opens the location source settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SmartTimeActivity activity = launch();
        activity.findViewById(R.id.modeGPS).performClick();
        // A wake lock is taken as soon as GPS mode is picked, before any GPS event arrives.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(activity.getString(R.string.dialog_noGPS), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        gps().sendGpsEvent(GpsStatus.GPS_EVENT_STARTED);
        assertEquals(activity.getString(R.string.text_on), text(activity, R.id.source_status));
        // The ZDA time 220616.84 is shown as ~22:06:16: the fraction is dropped and a leading
        // tilde added.
        activity.onNmeaReceived(0, "$GPZDA,220616.84,05,04,2011,00,00*66");
        assertEquals("~22:06:16", text(activity, R.id.source_time));

        gps().sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
        // One fix 3000 ms ahead of the device clock makes the difference read 3.0 s within 0.05
        // and enables the sync button.
        gpsFix(3000);
        assertEquals(activity.getString(R.string.text_fixed), text(activity, R.id.source_status));
        assertEquals(3.0, Double.parseDouble(text(activity, R.id.diff).replace(" s", "")), 0.05);
        assertTrue(activity.findViewById(R.id.sync_time).isEnabled());
        // An AVAILABLE status change from the provider leaves the status at fixed rather than
        // stepping it back to on.
        activity.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertEquals(activity.getString(R.string.text_fixed), text(activity, R.id.source_status));

        gps().sendGpsEvent(GpsStatus.GPS_EVENT_STOPPED);
        assertEquals(activity.getString(R.string.text_off), text(activity, R.id.source_status));

        // Picking GPS mode again releases the old wake lock and takes a new one, so repeated picks
        // swap the lock instead of stacking it.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        activity.findViewById(R.id.modeGPS).performClick();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void syncTimeHasSuSetTheSourceTime() throws Exception {
        SmartTimeActivity activity = launch();
        gpsFixed(activity);
        // The expected time is taken after the fixes, so the 2 s tolerance below covers the gap
        // between this line and the moment the sync reads the source.
        long expected = System.currentTimeMillis() + 3000;
        activity.findViewById(R.id.sync_time).performClick();

        long set = suDate();
        assertEquals(expected, set, 2000.0);
        // The last-sync field ends with (GPS) once the sync is stored; the stored time must then
        // be no more than 5 s behind the expected source time, and Last_sync_ntp false.
        await(5, () -> text(activity, R.id.last_sync).endsWith("(GPS)"));
        assertFalse(prefs().getBoolean("Last_sync_ntp", true));
        assertTrue(prefs().getLong("Last_sync_time", 0) > expected - 5000);
    }

    @Test
    public void failedClockSetOffersTheTimeSignal() throws Exception {
        // an su that stops reading and runs on a while, past a TERM: writing the time to it fails
        File su = File.createTempFile("stalled-su", ".sh");
        // The script ignores TERM, closes its input and sleeps 5 s before exiting 1, so writing
        // the time to it fails and the screen must fall back to the no-root dialog.
        Files.writeString(su.toPath(), "#!/bin/sh\ntrap '' TERM\nexec 0<&-\nsleep 5\nexit 1\n");
        su.setExecutable(true);
        // Pointing suPath at the script makes this test's sync run it where su would run.
        RootShell.suPath = su.getAbsolutePath();
        SmartTimeActivity activity = launch();
        gpsFixed(activity);
        activity.findViewById(R.id.sync_time).performClick();

        // The wait must outlast the failed write against the sleeping script before the no-root
        // dialog shows.
        await(8, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.text_no_root).equals(dialogMessage()));
        // Its positive button both starts the service with RequestCode 0 and opens the date
        // settings.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent request;
        // The launch's own RequestCode 1 start sits earlier in the queue, so the loop pops service
        // starts until it reaches RequestCode 0.
        do {
            request = shadowOf(activity).getNextStartedService();
        } while (request.getIntExtra("RequestCode", -1) != 0);
        // The Offset handed to the service is the source's 3000 ms lead, within 50 ms.
        assertEquals(3000, request.getIntExtra("Offset", 0), 50);
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void zoneFieldShowsLocationZoneAndSyncSetsIt() throws Exception {
        zonePlugin(true);
        // The device zone is New York while the last network location at 48.58, 7.75 lies in
        // Europe/Paris, so the zone field disagrees with the device and the red warning shows.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // With setTZ on, a sync sets the zone as well as the clock.
        prefs().edit().putBoolean("setTZ", true).commit();
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 48.58, 7.75, System.currentTimeMillis()));
        SmartTimeActivity activity = launch();

        // The expected label is the zone ID plus its current whole-hour offset, e.g. +1:00 in
        // winter and +2:00 in summer.
        int offset = TimeZone.getTimeZone("Europe/Paris").getOffset(System.currentTimeMillis()) / 3600000;
        assertEquals("Europe/Paris +" + offset + ":00", text(activity, R.id.TZ));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TZ_icon_warning_red).getVisibility());
        // Tapping the red icon shows a toast that names the device zone it differs from.
        activity.findViewById(R.id.TZ_icon_warning_red).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("America/New_York"));

        gpsFixed(activity);
        // The sync sets the device zone to the location's zone, after which the red warning is
        // hidden.
        activity.findViewById(R.id.sync_time).performClick();
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals(View.GONE, activity.findViewById(R.id.TZ_icon_warning_red).getVisibility());
        suDate();
    }

    @Test
    public void deviceZoneWithSameRulesUnderAnotherNameShowsYellowIcon() {
        zonePlugin(true);
        // Monaco shares Paris's rules under another ID, so only the yellow warning shows, and its
        // toast names the location's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Monaco"));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 48.58, 7.75, System.currentTimeMillis()));
        SmartTimeActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.TZ_icon_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.TZ_icon_warning_red).getVisibility());
        activity.findViewById(R.id.TZ_icon_warning).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Europe/Paris"));
    }

    @Test
    public void withoutZonePluginTheFieldOffersTheInstall() {
        // Without zonePlugin(true) the field shows the no-data text in italic and tapping the box
        // offers the install.
        SmartTimeActivity activity = launch();
        TextView zone = activity.findViewById(R.id.TZ);
        assertEquals(activity.getString(R.string.text_no_tz_data), zone.getText().toString());
        assertEquals(Typeface.ITALIC, zone.getTypeface().getStyle());

        activity.findViewById(R.id.TZBox).performClick();
        assertEquals(activity.getString(R.string.dialog_install_TZData_text), dialogMessage());
        // The positive button opens the plugin's store page and the negative one a direct download
        // page; each is checked through the next started activity.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertOpened(activity, "market://details?id=com.gallevan.smarttimesynctz");
        activity.findViewById(R.id.TZBox).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertOpened(activity, "https://downloads.example/files/smarttimesynctz.apk");
    }

    @Test
    public void preferencesOpenFromButtonAndMenuWithEveryKey() {
        SmartTimeActivity activity = launch();
        activity.findViewById(R.id.preferences).performClick();
        assertEquals(MyPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The menu item starts the same settings screen as the button.
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(MyPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Building the settings screen inflates the preference XML; each listed key must exist in
        // it, so a renamed key fails here.
        MyPreferences preferences = Robolectric.buildActivity(MyPreferences.class).setup().get();
        for (String key : new String[] {"NTP_server", "NTP_offset", "GPS_offset", "NTP_background", "NTP_interval",
                "GPS_active", "GPS_background", "syncClock", "notifyOnly", "showMs", "setTZ", "foregroundService", "darkTheme"}) {
            assertNotNull(key, preferences.findPreference(key));
        }
    }

    @Test
    public void darkThemeReloadsTheScreenWithDarkLayout() {
        ActivityController<SmartTimeActivity> controller = Robolectric.buildActivity(SmartTimeActivity.class).setup();
        // The preference is written after launch, so it is the pause and resume that pick it up:
        // the activity starts itself again and finishes.
        prefs().edit().putBoolean("darkTheme", true).commit();
        controller.pause().resume();
        assertEquals(SmartTimeActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        // A fresh launch uses the dark layout, where the local time is drawn in opaque white.
        SmartTimeActivity dark = launch();
        assertEquals(0xFFFFFFFF, ((TextView) dark.findViewById(R.id.local_time)).getCurrentTextColor());
    }

    @Test
    public void setTzWithoutPluginOpensInstallDialog() {
        SmartTimeActivity activity = launch();
        // Turning setTZ on while the screen is up and no plugin is present opens the install
        // dialog straight away through the activity's preference listener.
        prefs().edit().putBoolean("setTZ", true).commit();
        assertEquals(activity.getString(R.string.dialog_install_TZData_text), dialogMessage());
    }

    @Test
    public void donateCopiesAddressAndOpensSitesOrStore() {
        SmartTimeActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        // The positive button copies the payee address to the clipboard and opens the payment
        // site; the neutral button opens the paid edition's store page.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("donations@payee.example", clipboard.getText().toString());
        assertOpened(activity, "https://www.paypal.com");

        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertOpened(activity, "market://details?id=com.gallevan.smarttimesyncpro");
    }

    @Test
    public void firstBackAsksForRatingThenBackCloses() {
        SmartTimeActivity activity = launch();
        // The first back press asks for a rating; its positive button opens this app's store page
        // and finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.dialog_rateme), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertOpened(activity, "market://details?id=com.gallevan.smarttimesync");
        assertTrue(activity.isFinishing());

        // After that first ask, back closes at once; setting RateMe true brings the question back,
        // and its negative button also finishes.
        SmartTimeActivity later = launch();
        later.onBackPressed();
        assertTrue(later.isFinishing());

        prefs().edit().putBoolean("RateMe", true).commit();
        SmartTimeActivity again = launch();
        again.onBackPressed();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }
}
