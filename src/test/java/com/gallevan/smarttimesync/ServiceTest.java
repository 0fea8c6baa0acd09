/*
 * Robolectric tests of the background service, each building it with chosen preferences and
 * driving it through onStartCommand request intents, GPS events and clock advances. Results are
 * read from notifications 1 and 2, the next alarm measured from elapsed realtime, the location
 * listeners, the wake lock and the preference writes. Intents that the service starts for itself
 * are only recorded, so tests pull them with startedRequest and hand them back when the flow needs
 * them.
 */
package com.gallevan.smarttimesync;

import static com.gallevan.smarttimesync.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Before
    public void setUp() {
        resetStatics();
    }

    /**
     * Settings come as key and value pairs; Boolean values are stored as booleans and everything
     * else as strings, so numbers such as NTP_interval must be passed as text. They are committed
     * before create so the service reads them at start.
     */
    private static SmartTimeService service(Object... settings) {
        android.content.SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        editor.commit();
        return Robolectric.buildService(SmartTimeService.class).create().get();
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Milliseconds from now on the elapsed-realtime clock to the earliest scheduled alarm.
     */
    private static long nextAlarmIn() {
        return alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void timeSignalTicksCorrectedTimeAndResyncsAtTheMinute() {
        AtomicBoolean stall = new AtomicBoolean();
        // Each beep reports 100 ms of media; when stall is set, the next call parks 2 s first, so
        // one signal pass runs late.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> {
            if (stall.getAndSet(false)) LockSupport.parkNanos(2000000000L);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        SmartTimeService service = service("NTP_background", true, "NTP_interval", "1");
        // The corrected clock stands 1.5 s before a full minute.
        int offset = (int) (60000 - System.currentTimeMillis() % 60000 - 1500);
        // RequestCode 0 with an Offset starts the time signal in notification 1.
        service.onStartCommand(request(0).putExtra("Offset", offset), 0, 1);

        await(3, () -> notification(1) != null);
        String first = notification(1).tickerText.toString();
        LocalTime corrected = LocalTime.now(ZoneId.systemDefault()).plusNanos(offset * 1000000L);
        // The ticker shows the corrected time within 2 s and then changes, so it ticks.
        assertTrue(first, Math.abs(Duration.between(corrected, LocalTime.parse(first)).getSeconds()) <= 2);
        await(3, () -> !notification(1).tickerText.toString().equals(first));

        // Crossing the corrected minute makes the service start a RequestCode 7 resync.
        await(4, () -> startedRequest(7) != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        service.onStartCommand(request(7), 0, 1);
        // After 30 s of elapsed time, request 7 with background NTP on arms an alarm 10 s ahead.
        assertEquals(10000, nextAlarmIn());

        // A RequestCode 0 without an Offset ends the signal and removes notification 1.
        service.onStartCommand(request(0), 0, 1);
        await(3, () -> notification(1) == null);

        // A pass that stalls over 1.7 s, 10 s into a corrected minute, asks for one resync only.
        while (startedRequest(7) != null) { }
        stall.set(true);
        // With the corrected clock 10 s into a minute, a pass stalled by 2 s must still yield
        // exactly one RequestCode 7 within the 5 s wait.
        service.onStartCommand(request(0).putExtra("Offset", (int) (10000 - System.currentTimeMillis() % 60000)), 0, 1);
        LockSupport.parkNanos(5000000000L);
        int resyncs = 0;
        while (startedRequest(7) != null) resyncs++;
        assertEquals(1, resyncs);
        service.onStartCommand(request(0), 0, 1);
        await(3, () -> notification(1) == null);
    }

    @Test
    public void backgroundGpsSyncNotifiesTheAverageOfTenFixesAndAdjustsTheZone() {
        zonePlugin(true);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // GPS_offset 0:10 adds 10 s to the 3 s lead, so the notified average reads +13 s.
        SmartTimeService service = service("GPS_active", true, "NTP_interval", "1", "GPS_offset", "0:10", "setTZ", true);
        // RequestCode 2 takes a wake lock and listens for fixes.
        service.onStartCommand(request(2), 0, 1);
        assertTrue(service.wakeLock.isHeld());
        // Nine fixes are not enough; notification 2 comes only with the tenth, after which the
        // listener is removed and, with setTZ and the plugin, the zone moves from New York to
        // Paris.
        for (int i = 0; i < 9; i++) gpsFix(3000);
        assertNull(notification(2));

        gpsFix(3000);
        assertEquals(service.getString(R.string.text_accuracy_notify, "+13 s"), notification(2).tickerText.toString());
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(service));
        assertTrue(prefs().getLong("Last_sync_time", 0) > 0);
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
    }

    @Test
    public void serviceSetsTheClockThroughSuWithSyncClock() throws Exception {
        // With syncClock on, the averaged time goes to su instead of a notification.
        SmartTimeService service = service("GPS_active", true, "NTP_interval", "1", "syncClock", true);
        service.onStartCommand(request(2), 0, 1);
        for (int i = 0; i < 10; i++) gpsFix(3000);
        // expected is taken after the fixes, hence the 2 s tolerance below.
        long expected = System.currentTimeMillis() + 3000;

        long set = suDate();
        assertEquals(expected, set, 2000.0);
        assertNull(notification(2));
    }

    @Test
    public void gpsRequestSeeingFewSatellitesForAMinuteIsDropped() {
        SmartTimeService service = service("GPS_active", true, "NTP_interval", "1");
        service.onStartCommand(request(2), 0, 1);
        // A satellite report during a request starts gpsRequestTime.
        gps().sendSatellites(30, 30, 30, 10);
        assertTrue(service.gpsRequestTime > 0);

        // Moving the start 61 s back puts the request over a minute old, so the next such report
        // ends it: the timer is cleared, the wake lock dropped and the listener removed.
        service.gpsRequestTime -= 61000;
        gps().sendSatellites(30, 30, 30, 10);
        assertEquals(0, service.gpsRequestTime);
        assertNull(service.wakeLock);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(service));

        // GPS turned off during a request ends it, so the next request runs.
        service.onStartCommand(request(2), 0, 1);
        PowerManager.WakeLock lock = service.wakeLock;
        service.onProviderDisabled(LocationManager.GPS_PROVIDER);
        assertFalse(lock.isHeld());
        // The new request registers the listener again, so the disabled provider ended the old
        // request fully.
        service.onStartCommand(request(2), 0, 1);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().contains(service));
    }

    @Test
    public void gpsBackgroundRequestsAFixAfterTheFirstFixAndRunsInForeground() {
        // GPS_background with foregroundService runs the service in the foreground with the
        // running notice.
        SmartTimeService service = service("GPS_background", true, "foregroundService", true);
        assertEquals(service.getString(R.string.text_is_running),
                shadowOf(service).getLastForegroundNotification().tickerText.toString());

        // A first-fix event arms an alarm 10 s out whose pending intent carries RequestCode 4.
        gps().sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(10000, nextAlarmIn());
        Intent request = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(4, request.getIntExtra("RequestCode", -1));

        // Delivering that request registers the service for GPS updates.
        service.onStartCommand(request, 0, 1);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
    }

    @Test
    public void newLocationSetsTheTimeZoneAndStoresThePoint() {
        zonePlugin(true);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SmartTimeService service = service("setTZ", true);
        // A fresh network location in the Paris zone makes request 2 set the zone, store the point
        // and the zone's next transition in ms, and notify the new zone with its whole-hour
        // offset.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 48.58, 7.75, System.currentTimeMillis()));
        service.onStartCommand(request(2), 0, 1);

        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals(48.58f, prefs().getFloat("LAST_TZ_X", 0), 0.001f);
        // LAST_TZ_DST holds the epoch milliseconds of Paris's next rule change after now.
        assertEquals(ZoneId.of("Europe/Paris").getRules().nextTransition(java.time.Instant.now()).toEpochSecond() * 1000,
                prefs().getLong("LAST_TZ_DST", 0));
        int hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        assertEquals(service.getString(R.string.text_new_TZ, "Europe/Paris +" + hours + ":00"), notification(2).tickerText.toString());

        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A point 0.0003 degrees from the stored one leaves the zone at New York and posts
        // nothing.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 48.5803, 7.7503, System.currentTimeMillis()));
        service.onStartCommand(request(2), 0, 1);
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        assertNull(notification(2));
    }

    @Test
    public void trialOverTurnsBackgroundModesOff() {
        // An installTime 8 days back ends the trial, so request 2 starts no sync thread, turns all
        // three background modes off and notifies that the trial is over.
        prefs().edit().putLong("installTime", System.currentTimeMillis() - 8 * 86400000L).commit();
        SmartTimeService service = service("NTP_background", true, "GPS_active", true, "GPS_background", true, "NTP_interval", "1");
        service.onStartCommand(request(2), 0, 1);

        assertNull(service.syncThread);
        assertFalse(prefs().getBoolean("NTP_background", true));
        assertFalse(prefs().getBoolean("GPS_active", true));
        assertFalse(prefs().getBoolean("GPS_background", true));
        assertEquals(service.getString(R.string.text_trial_over), notification(2).tickerText.toString());

        ShadowToast.reset();
        // Turning a mode back on afterwards is answered with the trial-over toast through the
        // preference listener.
        prefs().edit().putBoolean("NTP_background", true).commit();
        assertEquals(service.getString(R.string.text_trial_over), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyedServiceLetsGoOfListenersReceiverAndWakeLock() {
        SmartTimeService service = service("GPS_active", true, "GPS_background", true, "NTP_interval", "1");
        service.onStartCommand(request(2), 0, 1);
        // scheduleNextNtp is called directly so the teardown has scheduled work to clear as well.
        service.scheduleNextNtp();
        PowerManager.WakeLock lock = service.wakeLock;
        // onDestroy releases the wake lock, drops the location listener and unregisters receivers;
        // after it, GPS events and preference changes no longer change the service's fields.
        service.onDestroy();

        assertFalse(lock.isHeld());
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(service));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        gps().sendGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
        assertFalse(service.gpsFixed);
        prefs().edit().putBoolean("syncClock", true).commit();
        assertFalse(service.syncClock);
    }

    @Test
    public void requestsStopScheduleAndCancel() {
        SmartTimeService idle = service();
        // An idle service arms nothing on request 7, and request 1 stops it.
        idle.onStartCommand(request(7), 0, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        idle.onStartCommand(request(1), 0, 1);
        assertTrue(shadowOf(idle).isStoppedBySelf());

        SmartTimeService background = service("NTP_background", true, "NTP_interval", "1");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        background.onStartCommand(request(7), 0, 1);
        // After 30 s of elapsed time, request 7 with background NTP arms an alarm 10 s out;
        // request 6 then clears all alarms and stops the service.
        assertEquals(10000, nextAlarmIn());
        background.onStartCommand(request(6), 0, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(background).isStoppedBySelf());
    }
}
