/*
 * Each pass aims at the next second of the clock corrected by service.offsetMs. It posts the
 * notification for that second, prepares the beep, sleeps until the boundary, starts playback and
 * then waits 300 ms. The thread reads timeSignalOn, offsetMs, giveTimeNow and notificationManager
 * straight from the service. It asks for a resync through SmartTimeService.resyncClock in three
 * cases: when the assets cannot be opened, when a gap appears between passes, and at each full
 * minute unless giveTimeNow was set.
 */
package com.gallevan.smarttimesync;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Date;

/**
 * Ticker thread: for each second on the synced clock it posts notification 1 and plays a beep as
 * that second starts. It runs until the service clears timeSignalOn.
 */
final class TickNotifier extends Thread {
    final SmartTimeService service;

    TickNotifier(SmartTimeService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        MediaPlayer player = new MediaPlayer();

        AssetFileDescriptor secondBeep = null;
        AssetFileDescriptor minuteBeep;
        // If either asset fails to open, the thread asks for a resync, frees what it holds and
        // ends without posting anything.
        try {
            secondBeep = this.service.getAssets().openFd("1beep.mp3");
            minuteBeep = this.service.getAssets().openFd("2beep.mp3");
        } catch (IOException e) {
            SmartTimeService.resyncClock(this.service);
            player.release();
            closeQuietly(secondBeep);
            return;
        }

        long lastTick = System.currentTimeMillis();

        while (this.service.timeSignalOn) {
            long now = System.currentTimeMillis();
            long syncedNow = now + this.service.offsetMs;
            // untilNextSecond is the time left to the next second on the synced clock. When it is
            // 100 ms or less it is raised by 1000, leaving time to prepare, so it ranges over
            // 101..1100. Example: a synced time ending in 950 gives 50, which is raised to 1050.
            long untilNextSecond = 1000L - syncedNow % 1000L;
            if (untilNextSecond <= 100L) {
                untilNextSecond += 1000L;
            }

            // The notification names the upcoming second and carries that moment as its time.
            Date date = new Date(syncedNow + untilNextSecond);
            String title = SmartTimeActivity.formatTime(date, false);
            Notification notification = new Notification(R.drawable.ic_launcher, title, syncedNow + untilNextSecond);
            String text = SmartTimeActivity.formatTime(date, true);
            Intent intent = new Intent(this.service, SmartTimeActivity.class);
            notification.setLatestEventInfo(this.service, title, text, PendingIntent.getActivity(this.service, 0, intent, 0));
            this.service.notificationManager.notify(1, notification);
            // A gap over 1.7 s between passes means the wall clock jumped or the loop stalled. The
            // service is asked to resync once, and the next gap is measured from this pass.
            if (Math.abs(now - lastTick) > 1700L) {
                SmartTimeService.resyncClock(this.service);
            }
            lastTick = now;

            // a long beep at the full minute, a short one on every other second
            try {
                // The player is reset and prepared before the wait, so the slow part is done
                // before the boundary.
                player.reset();
                AssetFileDescriptor beep;
                // The target second starts a full minute when its millisecond time modulo 60000 is
                // under 1000. A set giveTimeNow skips one minute resync and is cleared here.
                if (date.getTime() % 60000L < 1000L) {
                    if (!this.service.giveTimeNow) {
                        SmartTimeService.resyncClock(this.service);
                        beep = minuteBeep;
                    } else {
                        this.service.giveTimeNow = false;
                        beep = minuteBeep;
                    }
                } else {
                    beep = secondBeep;
                }

                player.setDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength());
                player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // remaining is the wait left after the work above; a wait of 50 ms or less is skipped.
            long remaining = untilNextSecond - (System.currentTimeMillis() - now);
            if (remaining > 50L) {
                try {
                    sleep(remaining);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The beep plays only when less than a second remained. If the raised target left 1000
            // ms or more, the pass stays silent. Example: 1050 ms to the target with 10 ms of work
            // gives 1040, so there is no beep.
            if (remaining < 1000L) {
                try {
                    player.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            try {
                // With this pause the next pass starts about 300 ms into the new second, leaving
                // roughly 700 ms to the following boundary.
                sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // release() ends any sound still playing, so a started beep gets 400 ms first. After
            // that the assets are closed and notification 1 is removed.
            sleep(400L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        player.release();
        closeQuietly(secondBeep);
        closeQuietly(minuteBeep);
        this.service.notificationManager.cancel(1);
    }

    private static void closeQuietly(AssetFileDescriptor beep) {
        try {
            if (beep != null) beep.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
