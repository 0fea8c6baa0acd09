package com.gallevan.smarttimesync;

import static com.gallevan.smarttimesync.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RadioGroup;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** NTP against the stand-in server on 127.0.0.1 (stubs/chrony.conf). */
@RunWith(RobolectricTestRunner.class)
public class NtpTest {
    @BeforeClass
    public static void startServer() throws Exception {
        startNtpServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopNtpServer();
    }

    @Before
    public void setUp() {
        resetStatics();
        prefs().edit().putString("NTP_server", "127.0.0.1").commit();
    }

    /**
     * Drops the " s" suffix before parsing, so it only reads differences shown in whole or decimal
     * seconds, not the ms or min forms.
     */
    private static double diffSeconds(SmartTimeActivity activity) {
        return Double.parseDouble(text(activity, R.id.diff).replace(" s", ""));
    }

    @Test
    public void ntpModeShowsAveragedDifferenceWithTheOffsetSetting() {
        SmartTimeActivity activity = Robolectric.buildActivity(SmartTimeActivity.class).setup().get();
        activity.findViewById(R.id.modeNTP).performClick();

        await(15, () -> activity.getString(R.string.text_fixed).equals(text(activity, R.id.source_status))
                && !text(activity, R.id.diff).equals("-"));
        // Against the local server the averaged difference settles at 0 within 0.05 s.
        assertEquals(0, diffSeconds(activity), 0.05);
        assertTrue(text(activity, R.id.source_time).matches("\\d\\d:\\d\\d:\\d\\d"));

        // An NTP_offset of -0:30 is -30000 ms, which shifts the shown difference to -30 s.
        prefs().edit().putString("NTP_offset", "-0:30").commit();
        await(3, () -> text(activity, R.id.diff).equals("-30 s"));
        // 5:75 has seconds over 59, so it is rejected with a toast and the offset falls back to 0,
        // bringing the difference back near 0.
        prefs().edit().putString("NTP_offset", "5:75").commit();
        assertEquals(activity.getString(R.string.text_error_offset), ShadowToast.getTextOfLatestToast());
        await(3, () -> !text(activity, R.id.diff).equals("-30 s"));
        assertEquals(0, diffSeconds(activity), 0.05);
        // The sync worker is cancelled so it stops querying the server before the next test.
        activity.syncWorker.cancel();
    }

    @Test
    public void unknownHostTurnsNtpModeOff() {
        // The .invalid top-level name never resolves, so the lookup fails.
        prefs().edit().putString("NTP_server", "no-such-host.invalid").commit();
        SmartTimeActivity activity = Robolectric.buildActivity(SmartTimeActivity.class).setup().get();
        activity.findViewById(R.id.modeNTP).performClick();
        // The NTP button stays checked until the failure comes back; then the group is cleared,
        // syncMode becomes off and the status reads off.
        assertEquals(R.id.modeNTP, ((RadioGroup) activity.findViewById(R.id.sourceRadioGroup)).getCheckedRadioButtonId());

        await(10, () -> activity.getString(R.string.text_unknown_host).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.sourceRadioGroup)).getCheckedRadioButtonId());
        assertEquals(SyncSource.off, activity.syncMode);
        assertEquals(activity.getString(R.string.text_off), text(activity, R.id.source_status));
    }

    @Test
    public void backgroundNtpSyncNotifiesTheAverageAndRearmsTheAlarm() {
        // Background NTP with a 2 h interval and a +0:30 offset added to the measured difference.
        prefs().edit().putBoolean("NTP_background", true).putString("NTP_interval", "2")
                .putString("NTP_offset", "0:30").commit();
        SmartTimeService service = Robolectric.buildService(SmartTimeService.class).create().get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // RequestCode 2 starts the background run.
        service.onStartCommand(request(2), 0, 1);

        // The NTP thread's results come back as RequestCode 3, as Android hands them on.
        await(20, () -> {
            // Each pass feeds every recorded RequestCode 3 result to the service until
            // notification 2 appears.
            for (Intent result; (result = startedRequest(3)) != null; ) service.onStartCommand(result, 0, 1);
            return shadowOf(notifications).getNotification(2) != null;
        });
        // The measured difference is near 0, so the notified accuracy is the 30 s offset,
        // formatted as +30 s.
        assertEquals(service.getString(R.string.text_accuracy_notify, "+30 s"),
                shadowOf(notifications).getNotification(2).tickerText.toString());
        assertTrue(prefs().getLong("Last_sync_time", 0) > 0);
        assertTrue(prefs().getBoolean("Last_sync_ntp", false));
        assertTrue(prefs().getLong("NTP_lastTry", 0) > 0);
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // Success re-arms the alarm one interval ahead: 2 × 3600000 ms past the elapsed-realtime
        // clock, within 1 s.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 3600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void sixNtpErrorsGiveUpAndScheduleARetry() {
        prefs().edit().putBoolean("NTP_background", true).putString("NTP_interval", "2").commit();
        SmartTimeService service = Robolectric.buildService(SmartTimeService.class).create().get();
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // A RequestCode 3 with isFixed false is a failed NTP result.
        Intent error = request(3).putExtra("isFixed", false).putExtra("Offset", 0L);
        // Each of the first five failures arms a retry 10 s out and keeps the service running.
        for (int i = 0; i < 5; i++) service.onStartCommand(error, 0, 1);
        assertEquals(SystemClock.elapsedRealtime() + 10000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The sixth failure gives up: it arms a retry 20 s out and the service stops itself.
        service.onStartCommand(error, 0, 1);
        assertEquals(SystemClock.elapsedRealtime() + 20000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
