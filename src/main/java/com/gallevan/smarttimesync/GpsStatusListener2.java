/*
 * Turns GPS status events into activity state: the source state, the satellite count and
 * offset-tracker resets, followed by a status-field refresh. Events are acted on only while GPS is
 * the sync mode. The first fix also runs the post-fix work and hides the progress bar through a
 * task on the UI thread.
 */
package com.gallevan.smarttimesync;

import android.location.GpsSatellite;
import android.location.GpsStatus;

// Class to call when GPS status changes.
// Make sure that GPS option is still chosen before acting on the change.
final class GpsStatusListener2 implements GpsStatus.Listener {
	SmartTimeActivity activity;
	GpsStatusListener2(SmartTimeActivity activity) {
		this.activity = activity;
	}
	public final void onGpsStatusChanged(int event) {
		if (activity.syncMode != SyncSource.GPS)
			return;
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			activity.sourceState = SyncState.fixed;
			activity.do_after_gps_fix();
			activity.runOnUiThread(new HideProgressRunnable(this));
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// A satellite report never moves a fixed source back to on.
			if (activity.sourceState != SyncState.fixed)
				activity.sourceState = SyncState.on;
			int satellite_count = 0;
			// Counts by iterating, since getSatellites gives an Iterable with no size.
			for (@SuppressWarnings("unused") GpsSatellite sat : activity.locationManager.getGpsStatus(null).getSatellites()) {
				satellite_count++;
			}
			activity.satelliteCount = satellite_count;
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			activity.sourceState = SyncState.on;
			activity.offsetTracker.reset();
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			activity.sourceState = SyncState.off;
			activity.satelliteCount = 0;
			activity.offsetTracker.reset();
			break;
		}
		// Runs for every event in GPS mode, including event codes the switch ignores.
		activity.updateDisplay(InfoField.status);
	}
}
