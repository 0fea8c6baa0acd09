/*
 * Background service that measures how far the device clock is off, using NTP through
 * NtpClientThread or GPS fix times. It averages ten samples per batch, then either sets the clock
 * or posts a notification, and it can switch the time zone from the location through
 * ZonePluginBridge. Work arrives as intents carrying a RequestCode, mostly from AlarmManager
 * alarms that scheduleAlarm sets with code 2. Preferences decide which sources run and how often.
 * GpsStatusListener and the callbacks share its fields: gpsRequestTime > 0 marks a running GPS
 * request, a live syncThread marks a running NTP request, and a partial wake lock is held from the
 * start of a request until it finishes or gives up.
 */
package com.gallevan.smarttimesync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.TimeZone;

public class SmartTimeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener, ResultCallback, SyncCallback {
	/**
	 * Offset for the time signal, taken from request code 0.
	 */
	long offsetMs = 0;
	Handler handler = null;
	private MyBroadcastReceiver screenReceiver;
	boolean giveTimeNow;
	boolean gpsActive;
	boolean timeSignalOn = false;
	NtpClientThread syncThread = null;
	/**
	 * User corrections added to the averaged NTP and GPS measurements before notifyAccuracy.
	 */
	long ntpOffset;
	long gpsOffset;
	/**
	 * Stays 0 until applyPreferences reads a non-negative interval.
	 */
	long ntpIntervalMs = 0;
	int retryCount = 0;
	boolean syncClock = false;
	boolean notifyOnly = true;
	boolean gpsBackground = false;
	boolean ntpBackground = false;
	boolean gpsFixed = false;
	boolean showMs;
	MovingAverage ntpSamples = null;
	MovingAverage gpsSamples = null;
	LocationManager locationManager = null;
	NotificationManager notificationManager;
	PowerManager.WakeLock wakeLock = null;
	long installTime = 0;
	/**
	 * Wall-clock time when GPS updates were requested; 0 means no GPS request is running.
	 */
	long gpsRequestTime = 0;
	private boolean adjusting = false;
	LastZoneStore lastZone = null;
	/**
	 * -1 until read from the NTP_lastTry preference.
	 */
	long lastNtpTry = -1;
	boolean setTimeZone = false;
	
	/**
	 * A single instance, so that adding and removing refer to the same listener.
	 */
	GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		handler = new Handler();
		ntpSamples = new MovingAverage(10);
		gpsSamples = new MovingAverage(10);
		// get preferences and settings
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		installTime = pref.getLong("installTime", 0);
		// On first run, stores the install time that the trial checks measure from.
		if (installTime == 0) {
			installTime = System.currentTimeMillis();
			SharedPreferences.Editor prefs = pref.edit();
			prefs.putLong("installTime", installTime);
			prefs.commit();
		}
		ntpOffset = TimeUtils.parseOffset(pref.getString("NTP_offset", "0"), null);
		gpsOffset = TimeUtils.parseOffset(pref.getString("GPS_offset", "0"), null);
		lastZone = new LastZoneStore(this, pref);
		setTimeZone = pref.getBoolean("setTZ", false);
		if (pref.getBoolean("foregroundService", false))
			setForegroundMode(true);
		// Schedules the first alarm from NTP_background, GPS_active and NTP_interval.
		applyPreferences(pref);
		pref.registerOnSharedPreferenceChangeListener(this);
		syncClock = pref.getBoolean("syncClock", false);
		notifyOnly = pref.getBoolean("notifyOnly", true);
		showMs = pref.getBoolean("showMs", false);
		// Must be set before setGpsStatusListener below; gpsActive was already read by
		// applyPreferences.
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		gpsBackground = pref.getBoolean("GPS_background", false);
		if (gpsBackground || gpsActive)
			setGpsStatusListener(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		setGpsStatusListener(false);
		locationManager.removeUpdates(this);
		// Unregisters the screen receiver only if one was registered.
		setScreenReceiver(false);
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			switch (status) {
			case LocationProvider.AVAILABLE:
				break;
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				// if gps is inactive, stop updates and schedule next try in 10min
				if (gpsActive && gpsRequestTime > 0) {
					scheduleAlarm(600000);
					setGpsUpdates(false);		
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Network fixes serve only the time zone, so updates stop after the first one.
		if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			// stop updates and adjust time zone if needed 
			setNetworkUpdates(false);
			if (!ZonePluginBridge.pluginLoadFailed)
				adjustTimeZone(location);
		} else {
			// GPS time is taken as correct, so collect the offset of the device clock
			gpsSamples.add(location.getTime() - System.currentTimeMillis());
			// index wraps to 0 on the tenth sample, so this block runs once per ten fixes.
			if (gpsSamples.index == 0) {
				// on time available, stop updates
				setGpsUpdates(false);
				saveLastNtpTry();
				// adjust the time zone from user location if plugin is available
				if (ZonePluginBridge.isPluginAvailable(this))
					adjustTimeZone(location);
				// The GPS correction is added to the average before the clock is set or the result
				// is reported.
				notifyAccuracy(gpsSamples.average() + gpsOffset);
				TimeUtils.saveLastSync(this, false);
				// The next run is scheduled only in the periodic modes.
				if (gpsActive || ntpBackground)
					scheduleAlarm(ntpIntervalMs);
 			}
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			// a running GPS request ends here, so it lets go of its wake lock
			if (gpsRequestTime > 0 && wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			setGpsUpdates(false);
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, which is
		// ignored.
		if (intent == null) return Service.START_NOT_STICKY;
		int request = intent.getIntExtra("RequestCode", -1); 
		switch (request) {
		case 0: // start or stop giving the time
			if (!timeSignalOn) {
				offsetMs = intent.getIntExtra("Offset", 0);
				giveTimeNow = false;
				// Gives the time at once in the last 7 seconds of a minute: (now+offset) % 60000 =
				// 55000 is over 53000.
				if (intent.getBooleanExtra("GiveTime", false) && ((System.currentTimeMillis() + offsetMs) % 60000 > 53000))
					giveTimeNow = true;
				setTimeSignal(true);
			} else {
				setTimeSignal(false);
			}
			return Service.START_STICKY;
		// Code 1 falls to the stop check after the switch.
		case 1: // stop the service if it is no longer needed
			break;
		// Code 8 drops the screen-on receiver, then continues as a normal sync request when a
		// periodic mode is on.
		case 8: 
			setScreenReceiver(false);
			if (!ntpBackground && !gpsActive)
				return Service.START_NOT_STICKY;
			// fall through
		case 2:
			// skip if a request is already running
			if (gpsRequestTime > 0 || (syncThread != null && syncThread.isAlive()))
				return Service.START_NOT_STICKY;
			// trial check
			if (System.currentTimeMillis() - installTime > 604800000) {
				// 604800000 ms is 7 days since installTime.
				notifyTrialOver();
				return Service.START_NOT_STICKY;
			}
			// get the best coordinates for time zone adjustment
			if (setTimeZone && ZonePluginBridge.isPluginAvailable(this)) {
				Location loc = TimeUtils.getBestLocation(locationManager);
				// Without a known location, background NTP asks for one network fix, and
				// onLocationChanged then adjusts the zone.
				if (loc == null || lastZone == null) {
					if (ntpBackground)
						setNetworkUpdates(true);
				} else {
					adjustTimeZone(loc);
				}
			}
			// if NTP is active
			if (ntpBackground) {
				// prevent starting multiple threads
				if (syncThread == null || !syncThread.isAlive()) {
					// Each new NTP run starts a fresh retry count; onSyncResult gives up after 5
					// failures.
					retryCount = 0;
					syncThread = new NtpClientThread(null, this);
					syncThread.start();
				}
			} else if (gpsActive) {
				// GPS runs first only when NTP is off; otherwise it is the fallback after NTP
				// fails.
				setGpsUpdates(true);
			}
			if (gpsActive || ntpBackground) {
				// The lock is taken once per request and released where a request finishes or
				// gives up.
				if (wakeLock == null) {
					// initialize wake lock
					PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "" );
					if (wakeLock != null)
						wakeLock.acquire();
				}
			}
			return Service.START_STICKY;
		case 3: // process NTP result
			// An NTP result delivered as an intent goes through the same path as the direct
			// callback.
			boolean status = intent.getBooleanExtra("isFixed", false);
			long offset = intent.getLongExtra("Offset", 0);
			onSyncResult(status ? SyncState.fixed : SyncState.error, offset);
			return Service.START_STICKY;
		case 4: // process GPS start and request location if still active
			// Code 4 comes from the alarm set in GpsStatusListener and repeats the 7-day trial
			// check.
			if (System.currentTimeMillis() - installTime > 604800000) {
				notifyTrialOver();
				return Service.START_NOT_STICKY;
			}
			if (gpsBackground) {
				setGpsUpdates(true);
			} else {
				// check whether the service is still needed
				Intent i = new Intent(this, SmartTimeService.class);
				// A fresh code 1 request runs the stop check at the end of this method.
				i.putExtra("RequestCode", 1);
				startService(i);
				// release wake lock early
				if (wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
				}
			}
			return Service.START_STICKY;
		case 6: // disable service
			// Cancels the pending sync alarm before stopping.
			scheduleAlarm(-1);
			stopSelf();
			return Service.START_NOT_STICKY;
		case 7: // schedule a synchronization shortly
			// With no periodic mode, this falls through to the stop check.
			if (!gpsActive && !ntpBackground)
				break;
			scheduleAlarm(10000);
			return Service.START_NOT_STICKY;
		default:
			// Unknown codes get the default Service behaviour.
			return super.onStartCommand(intent, flags, startId);
		}	
		// stop service if not in background mode
		if (!gpsBackground && gpsRequestTime == 0 && (syncThread == null || !syncThread.isAlive())) {
			// Stops when no background GPS, no GPS request and no live NTP thread keeps the
			// service running.
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		return Service.START_STICKY;
	}

	@Override
	public final void onResult(boolean ok) {
	}
	
	@Override
	public final void onSyncResult(SyncState state, long offset) {
		switch (state) {
		case fixed: 
			// After the tenth sample, index returns to 0 and the batch completes below.
			ntpSamples.add(offset);			
			// if all samples collected
  			if (ntpSamples.index == 0) {
				setNetworkUpdates(false);
				if (syncThread != null) {
					if (syncThread.isAlive())
						syncThread.cancel();
					syncThread = null;
				}
				saveLastNtpTry();
				// notify user or adjust device time
				notifyAccuracy(ntpSamples.average() + ntpOffset);
				scheduleAlarm(ntpIntervalMs);
				// Clears the samples so the next batch averages only its own results.
				ntpSamples.reset();
				TimeUtils.saveLastSync(this, true);
				// stopSelf does not end this call, so the wake lock is still released below.
				if (!gpsBackground)
					stopSelf();
				if (wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
				}
			}
			break;
		case error:
			// Gives up on the sixth failure, or at once when the offset is -1.
			if (++retryCount > 5 || offset == -1) {
				setNetworkUpdates(false);
				if (syncThread != null) {
					if (syncThread.isAlive())
						syncThread.cancel();
					syncThread = null;
				}
				if (!gpsBackground && !gpsActive)
					stopSelf();
				// The GPS fallback keeps the wake lock for its own request.
				if (gpsActive)
					setGpsUpdates(true);
				else {
					// if device run less than 3 minutes adjust next attempt
					if (SystemClock.elapsedRealtime() > 180000)
						scheduleNextNtp();
					else
						scheduleAlarm(20000);
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
				}
			}
		}
	}

	/**
	 * A negative interval cancels. Both branches build a request-code-0 PendingIntent for this
	 * class, so the cancel matches the set alarm, and each set replaces the previous alarm.
	 */
	private void scheduleAlarm(long interval) {
		if (interval >= 0) {
			// shorten the interval to the time left until the stored DST change
			Intent intent = new Intent(this, getClass());
			intent.putExtra("RequestCode", 2);
			if (lastZone != null && lastZone.dstChangeTime > 0) {
				// Wall-clock time left until the stored DST change, used as an elapsed-time delay.
				long stored = lastZone.dstChangeTime - System.currentTimeMillis();
				// Only an upcoming DST change shortens the wait. E.g. interval 3 h with the change
				// in 1 h fires in 1 h.
				if (stored > 0 && stored < interval) {
					interval = stored;
				}
			}
			PendingIntent sender = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			// Elapsed real time is counted from boot, so the alarm is not moved when the service
			// changes the wall clock; WAKEUP wakes the device.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, sender);
		} else {
			Intent intent = new Intent(this, getClass());
			PendingIntent sender = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.cancel(sender);
		}
	}
	
	@Override	
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		boolean trialNotice = false;
		// 604800000 ms is 7 days.
		if (System.currentTimeMillis() - installTime > 604800000) {
			trialNotice = true;
		} 
		// These keys change whether and when the sync alarm fires, so the schedule is rebuilt.
		if (key.equals("NTP_background") || key.equals("NTP_interval") || key.equals("GPS_active")) {
			applyPreferences(pref);
			if ((gpsActive || ntpBackground) && trialNotice)
				Toast.makeText(this, R.string.text_trial_over, Toast.LENGTH_LONG).show();
			// Turning off active GPS stops any running GPS request.
			if (!gpsActive)
				setGpsUpdates(false);
		} else if (key.equals("syncClock")) {
			syncClock = pref.getBoolean("syncClock", false);
		} else if (key.equals("notifyOnly")) {
			notifyOnly = pref.getBoolean("notifyOnly", true);
		} else if (key.equals("NTP_offset")) {
			ntpOffset = TimeUtils.parseOffset(pref.getString("NTP_offset", "0"), this);
		} else if (key.equals("GPS_offset")) {
			gpsOffset = TimeUtils.parseOffset(pref.getString("GPS_offset", "0"), this);
		} else if (key.equals("GPS_background")) {
			gpsBackground = pref.getBoolean("GPS_background", false);
			if (gpsBackground && trialNotice) {
				Toast.makeText(this, R.string.text_trial_over, Toast.LENGTH_LONG).show();
			}
			// The status listener stays while either GPS mode is on.
			setGpsStatusListener(gpsBackground || gpsActive);
			// Asks for a code 1 check so the service stops if nothing else keeps it running.
			if (!gpsBackground && (syncThread == null || !syncThread.isAlive())) {
				Intent intent = new Intent(this, SmartTimeService.class);
				intent.putExtra("RequestCode", 1);
				startService(intent);
			}
			setForegroundMode(pref.getBoolean("foregroundService", false));
		} else if (key.equals("showMs")) {
			showMs = pref.getBoolean("showMs", false);
		} else if (key.equals("setTZ")) {
			setTimeZone = pref.getBoolean("setTZ", false);
		} else if (key.equals("foregroundService")) {
			// Foreground mode is applied here only while background GPS is on.
			if (pref.getBoolean("GPS_background", false))
				setForegroundMode(pref.getBoolean("foregroundService", false));
		}
	}

	private void setForegroundMode(boolean enable) {
		if (enable) {
			CharSequence text = getString(R.string.text_is_running);
			Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, SmartTimeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getString(R.string.app_name), text, pendingIntent);
			// Notification id 3 is used only for the running notice.
			startForeground(3, notification);
		} else {
			stopForeground(true);
		}
	}

	private void applyPreferences(SharedPreferences pref) {
		ntpBackground = pref.getBoolean("NTP_background", false);
		gpsActive = pref.getBoolean("GPS_active", false);
		if (ntpBackground || gpsActive) {
			// Interval in hours, stored as a string; "1.5" gives 5400000 ms. The "-1" default
			// returns early without scheduling.
			float intervalHours = Float.parseFloat(pref.getString("NTP_interval", "-1"));
			if (intervalHours < 0) return;
			ntpIntervalMs = Math.round((intervalHours * 3600.0f * 1000.0f));
			lastNtpTry =  pref.getLong("NTP_lastTry", -1);
			long untilAlarm;
			// Next alarm at lastTry + interval: with a 3 h interval and a try 2 h ago, it fires in
			// 1 h. If the try is overdue or never happened, it fires in 10 s.
			if (lastNtpTry > 0 && (untilAlarm = (lastNtpTry + ntpIntervalMs - System.currentTimeMillis())) >= 0)
				scheduleAlarm(untilAlarm);
			else
				scheduleAlarm(10000);
		} else {
			// With both modes off, any pending sync alarm is cancelled.
			scheduleAlarm(-1);
		}
	}

	private void adjustTimeZone(Location location) {
		if (!setTimeZone || ZonePluginBridge.pluginLoadFailed) return;
		// if user has moved away for more than 70m request an update
		if (lastZone != null) {
			boolean withinDistance = false;
			if (location != null) {
				Location lastLoc = new Location(LocationManager.GPS_PROVIDER);
				lastLoc.setLatitude(lastZone.latitude);
				lastLoc.setLongitude(lastZone.longitude);
				withinDistance = lastLoc.distanceTo(location) < 70;
			}
			if (withinDistance) 
				return;
		}
		String zone = ZonePluginBridge.lookupZoneName(this, location);
		// if zone lookup failed than do nothing
		if (zone == null || zone.equals("ocean"))
			return;
		String currentZone = TimeZone.getDefault().getID();
		// Nothing changes when checkZone reports true for the looked-up zone and the current
		// default zone.
		if (ZonePluginBridge.checkZone(this, zone, currentZone))
			return;
		String newZone = ZonePluginBridge.matchZone(this, zone);
		if (newZone == null)
			return;
		// From the casts, data[0] is an Integer offset in ms and data[1] a Long DST change time.
		Object data[] = ZonePluginBridge.getZoneData(this, zone);
		if (data != null) {
			long now = System.currentTimeMillis();
			long dstChange = (Long)data[1];
			// A change time equal to now is stored as 0, which scheduleAlarm ignores.
			if (now == dstChange)
				dstChange = 0;
			// the zone information has been loaded successfully so store current location for future checks
			if (lastZone != null) {
				lastZone.latitude = (float)location.getLatitude();
				lastZone.longitude = (float)location.getLongitude();
				lastZone.dstChangeTime = dstChange;
				lastZone.save();
			} else {
				lastZone = new LastZoneStore(this, (float) location.getLatitude(), (float) location.getLongitude(), dstChange);
				lastZone.save();
			}
			// use system alarm manager to adjust and notify user
			AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarm.setTimeZone(newZone);
			// data[0] is in ms, e.g. 19800000 ms gives 330 min and "+5:30", -12600000 ms "-3:30".
			int minutes = (Integer) data[0] / 1000 / 60;
			String s = TimeUtils.formatZone(zone, minutes);
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			s = String.format(getString(R.string.text_new_TZ), s);   
			Notification notification = new Notification(R.drawable.ic_launcher, s, when);
			notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), s,
					PendingIntent.getActivity(this, 0, new Intent(this, SmartTimeActivity.class), 0));
			// Id 2 is also used by the accuracy and trial notices, so each replaces the previous
			// one.
			nm.notify(2, notification);
		}
	}
	
	final void scheduleNextNtp() {
		// If the last try is less than 30 min overdue, it retries in 10 min. Example: a 6 h
		// interval with the last try 6 h 20 min ago is 20 min overdue. Otherwise it waits for the
		// screen to turn on or 3 h. A lastNtpTry of -1 always takes the 3 h branch.
		if (System.currentTimeMillis() - lastNtpTry -  ntpIntervalMs < 30 * 60 * 1000) 
			scheduleAlarm(10 * 60 * 1000);
		else {
			setScreenReceiver(true);
			scheduleAlarm(3 * 3600 * 1000);
		}
	}

	private void notifyTrialOver() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefs = pref.edit();
		// Committing these three keys notifies the registered preference listener, which reruns
		// applyPreferences and cancels the alarm.
		prefs.putBoolean("GPS_background", false);
		prefs.putBoolean("GPS_active", false);
		prefs.putBoolean("NTP_background", false);
		prefs.commit();
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		String s = getString(R.string.text_trial_over);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_launcher, s, when);
		notification.defaults |= 0; 
		notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), s,
				PendingIntent.getActivity(this, 0, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.gallevan.smarttimesyncpro")), 0));
		nm.notify(2, notification);
	}
	
	private void notifyAccuracy(long offset) {
		// Sets the clock only if syncClock is on and either notifyOnly is off or the offset is
		// within 1 h (3600000 ms). With notifyOnly on, a 2 h offset is only reported.
		if (syncClock && (!notifyOnly || Math.abs(offset) <= 3600000)) {
			// don't harass timer if it's already in sync 
			if (Math.abs(offset) > 200) {
				// Tries RootShell first. Once adjusting is set it is never cleared in this class,
				// so later corrections go straight to TimeSetThread.
				if (adjusting || !RootShell.setTimeViaAlarm(offset, this)) {
					adjusting = true;
					TimeSetThread timeSetter = new TimeSetThread(offset, this);
					timeSetter.start();			
				}
			}
		} else {
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			String s = String.format(getString(R.string.text_accuracy_notify), TimeUtils.formatOffset(offset, showMs));
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.ic_launcher, s, when);
			notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), s,
					PendingIntent.getActivity(this, 0, new Intent(this, SmartTimeActivity.class), 0));
			nm.notify(2, notification);
		}
	}

	final void setGpsUpdates(boolean enable) {
		if (enable) {
			// Zero time and distance limits deliver every fix, so ten samples arrive quickly.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			// Start time for the one-minute satellite check in GpsStatusListener.
			gpsRequestTime = System.currentTimeMillis();
			setGpsStatusListener(true);
		} else {
			gpsFixed = false;
			gpsRequestTime = 0;
			// removeUpdates drops every request for this listener, network updates included.
			locationManager.removeUpdates(this);
		}
	}
	
	/**
	 * Asks the service for RequestCode 7, which schedules a synchronization shortly.
	 */
	static void resyncClock(SmartTimeService service) {
		Intent intent = new Intent(service, SmartTimeService.class);
		intent.putExtra("RequestCode", 7);
		service.startService(intent);
	}

	final void setTimeSignal(boolean enable) {
		if (enable) {
			timeSignalOn = true;
			TickNotifier ticker = new TickNotifier(this);
			// Turning the signal off only clears timeSignalOn.
			ticker.start();
		} else
			timeSignalOn = false;
	}
	
	private void setScreenReceiver(boolean enable) {
		if (enable) {
			IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			if (screenReceiver == null)
				screenReceiver = new MyBroadcastReceiver();
			registerReceiver(screenReceiver, onFilter);
		} else {
			if (screenReceiver != null)
				unregisterReceiver(screenReceiver);
			// Cleared so the next enable creates a new receiver.
			screenReceiver = null;
		}
	}
	
	private void setGpsStatusListener(boolean enable) {
		if (enable) {
    		locationManager.addGpsStatusListener(gpsStatusListener);
    	} else {
    		locationManager.removeGpsStatusListener(gpsStatusListener);
    	}
	}
	
	private void setNetworkUpdates(boolean enable) {
		if (enable) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		} else {
			// Skipped during a GPS request, because removeUpdates would also stop GPS.
			if (gpsRequestTime == 0)
			locationManager.removeUpdates(this);
		}
	}
	
	private void saveLastNtpTry() {
		// set last try 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefs = settings.edit();
		// Only the preference changes here; the lastNtpTry field used by scheduleNextNtp is
		// reloaded in applyPreferences.
		prefs.putLong("NTP_lastTry", System.currentTimeMillis());
		prefs.commit();
	}
}
