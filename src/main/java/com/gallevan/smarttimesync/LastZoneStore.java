/*
 * Holds the coordinates where the time zone was last set and the time of the next DST change. They
 * are persisted in the default SharedPreferences under LAST_TZ_X, LAST_TZ_Y and LAST_TZ_DST. One
 * constructor takes the values directly; the other reads them back, with 0 for any missing key.
 * save writes all three in a single commit.
 */
package com.gallevan.smarttimesync;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class LastZoneStore {
	float latitude;
	float longitude;
	long dstChangeTime;
	final SmartTimeService service;
	
	public LastZoneStore(SmartTimeService service, float lat, float lon, long dstChange) {
		this.service = service;
		latitude = lat;
		longitude = lon;
		dstChangeTime = dstChange;
	}
	
	public LastZoneStore(SmartTimeService service, SharedPreferences settings) {
		this.service = service;
		latitude = settings.getFloat("LAST_TZ_X", 0f);
		longitude = settings.getFloat("LAST_TZ_Y", 0f);
		dstChangeTime = settings.getLong("LAST_TZ_DST", 0);
	}
	
	final void save() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		SharedPreferences.Editor prefs = settings.edit();
		prefs.putFloat("LAST_TZ_X", latitude);	
		prefs.putFloat("LAST_TZ_Y", longitude);
		prefs.putLong("LAST_TZ_DST", dstChangeTime);
		prefs.commit();
	}
}
