/*
 * Watches GPS engine events for SmartTimeService and writes the service's GPS fields directly. A
 * start or stop clears the fix flag, and a first fix sets it. In background GPS mode with no
 * request running, a first fix also sets a wakeup alarm that restarts the service with request
 * code 4 after 10 s. Satellite status updates end a GPS request that has run over a minute without
 * a fix when fewer than four satellites have an SNR above 15.
 */
package com.gallevan.smarttimesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.SystemClock;

final class GpsStatusListener implements GpsStatus.Listener {
	final SmartTimeService service;

	GpsStatusListener(SmartTimeService service) {
		this.service = service;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		// only the started/stopped, fixed and satellite status events matter
		switch (event) {	
		case GpsStatus.GPS_EVENT_STARTED:
		case GpsStatus.GPS_EVENT_STOPPED:
			// Clearing the flag makes the satellite check below apply again until a new first fix
			// arrives.
			service.gpsFixed = false;
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			if (!service.gpsFixed) {
				service.gpsFixed = true;
			}
			// gpsRequestTime 0 means no GPS request is running, so only an idle background service
			// gets this wakeup.
			if (service.gpsBackground && service.gpsRequestTime == 0) {
				// schedule a background GPS request in 10 seconds
				Intent intent = new Intent(service, SmartTimeService.class);
				// Extras do not count when PendingIntents are matched, so this alarm shares its
				// identity with the ones scheduleAlarm sets; setting it replaces any pending alarm
				// and its RequestCode.
				PendingIntent sender = PendingIntent.getService(service, 0, intent.putExtra("RequestCode", 4),
						PendingIntent.FLAG_UPDATE_CURRENT); 
				AlarmManager am = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000L, sender);
			}
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Applies only while a request is running and has no fix yet.
			if ((service.gpsActive || service.gpsBackground) && service.gpsRequestTime > 0 && !service.gpsFixed) {
					// if in 1 minute fewer than 4 satellites deactivate
					if (System.currentTimeMillis() - service.gpsRequestTime > 60000) {
						int count = 0;
						GpsStatus status = service.locationManager.getGpsStatus(null);
						// Iterate through all the satellites
						for (GpsSatellite gpsSatellite : status.getSatellites()) {
							// Only satellites with an SNR above 15 are counted as usable.
							if (gpsSatellite.getSnr() > 15)
								count++;
						}
						if (count < 4) {
							// In active GPS mode the next attempt is planned here; background mode
							// waits for the next first fix.
							if (service.gpsActive)
								service.scheduleNextNtp();
							// This resets gpsRequestTime to 0, so the check cannot fire again for
							// the same request.
							service.setGpsUpdates(false);		
							// The wake lock was taken when the request started in onStartCommand.
							if (service.wakeLock != null) {
								service.wakeLock.release();
								service.wakeLock = null;
							}
						}
					}
			}
		}
	}
}
