package com.gallevan.smarttimesync;

import static com.gallevan.smarttimesync.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Before
    public void setUp() {
        SmartTimeActivity.rootState = CheckState.not_checked;
        RootShell.suPath = null;
        zonePlugin(false);
    }

    private static String text(SmartTimeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTickingTimeAndStartsServiceAndAsksForRoot() {
        SmartTimeActivity activity = Robolectric.buildActivity(SmartTimeActivity.class).setup().get();

        await(3, () -> text(activity, R.id.local_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        String first = text(activity, R.id.local_time);
        await(3, () -> !text(activity, R.id.local_time).equals(first));
        assertEquals(activity.getString(R.string.text_off), text(activity, R.id.source_status));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SmartTimeService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("RequestCode", -1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_check_root_text), shadowOf(dialog).getMessage());
    }
}
