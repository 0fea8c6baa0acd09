/*
 * Shows the device clock next to a reference clock taken from GPS fixes or an NTP worker thread,
 * estimates the difference and drift, and lets the user set the system clock and time zone from
 * that reference. Offset samples from location fixes or from onSyncResult go into offsetTracker; a
 * self-rescheduling tick reads its average to redraw the source time aligned to second boundaries,
 * and the sync button applies the average plus the user's per-source offset. switchMode chooses
 * the source and owns the matching resources: the NTP thread for NTP, a partial wake lock and GPS
 * updates for GPS. Location fixes also feed a zone-name lookup whose result applyZone compares
 * with the default zone to set warning icons. Worker threads report back through runOnUiThread
 * helpers, while onPause and onResume detach and reattach the tick and location listeners.
 */
package com.gallevan.smarttimesync;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartTimeActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.NmeaListener, LocationListener, View.OnClickListener, ResultCallback, SyncCallback {

	/**
	 * Used both for GPS time samples and for zone lookups; removeUpdates(this) ends both kinds of
	 * update at once.
	 */
	LocationManager locationManager;
	/**
	 * Partial wake lock, held only in GPS mode; released when switching to NTP and in onPause.
	 */
	PowerManager.WakeLock wakeLock = null;

	// State of the currently selected time source.
	SyncState sourceState = SyncState.off;

	Handler handler;
	/**
	 * Moving average of source-minus-local offsets in milliseconds; reset on each mode switch and
	 * after a successful set.
	 */
	MovingAverage offsetTracker;

	Integer satelliteCount = 0;
	long pendingSyncOffset = 0;
	/**
	 * Local clock time of the first GPS fix, written by do_after_gps_fix.
	 */
	long gpsFixTime = 0;

	/**
	 * Recomputed in the source case of updateDisplay and also used for the local clock line.
	 */
	boolean showDate = false;
	boolean showMilliseconds;
	SyncSource syncMode = SyncSource.off;
	/**
	 * Non-null only while NTP is the selected source.
	 */
	NtpClientThread syncWorker = null;
	boolean gpsTimedOut = false;
	
	// User-configured offsets, one for NTP and one for GPS
	private long ntpOffset = 0;
	private long gpsOffset = 0;
	
	private long activeOffset = 0; // will be initialized depending on the selected sync mode (GPS or NTP)

	/**
	 * Milliseconds of the last successful set; holds twice the current time when nothing was ever
	 * saved, so the elapsed time is negative and the drift shows "-".
	 */
	private long lastSyncTime;
	private boolean lastSyncViaNtp = false;

	/**
	 * Static, so a finished root check is kept for later instances in the same process;
	 * not_checked makes onCreate start a check.
	 */
	static CheckState rootState = CheckState.not_checked;
	/**
	 * Non-null while the root check progress dialog exists; onCreate uses it to avoid starting a
	 * second check.
	 */
	ProgressDialog rootProgress;

	private static final String PREF_ROOT = "Root";

	/**
	 * A null time means now; without the date the result is zero-padded local hours, minutes and
	 * seconds, for example 09:05:07, otherwise the locale's own date and time form.
	 */
	static String formatTime(Date time, boolean showDate) {
		if (time == null) {
			time = new Date();
		}

		if (!showDate) {
			return String.format("%02d:%02d:%02d", time.getHours(),
					time.getMinutes(), time.getSeconds());
		}

		return time.toLocaleString();
	}

	// Stops the existing time sync service and starts up a new one. Changes
	// mode and then changes UI.
	private void switchMode(SyncSource newSource) {
		((Button) findViewById(R.id.sync_time)).setEnabled(false);
		syncMode = newSource;
		sourceState = SyncState.off;
		updateDisplay(InfoField.status);
		offsetTracker.reset();
		if (newSource == SyncSource.NTP) {
			activeOffset = ntpOffset;
			if(!ZonePluginBridge.pluginLoadFailed) {
				locationManager.removeUpdates(this);
				((ProgressBar)findViewById(R.id.TZ_progress)).setVisibility(View.GONE);
				// Only looks up a zone name when none is known yet; otherwise the current warning
				// state stays.
				if(pendingZone == null) {
					String zoneName = TimeUtils.findZoneName(locationManager, this, true);
					if (zoneName != null) {
						applyZone(zoneName);
					} else {
						((ProgressBar)findViewById(R.id.TZ_progress)).setVisibility(View.VISIBLE);
					}
				}
			}
			if (syncWorker == null) {
				syncWorker = new NtpClientThread(this, this);
				syncWorker.start();
			}
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} else // syncSource is GPS
		{
			activeOffset = gpsOffset;
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// a second press replaces the lock that the first one holds
			if (wakeLock != null)
				wakeLock.release();
			// The previous lock was released just above, so at most one lock is held.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
			
			if(!ZonePluginBridge.pluginLoadFailed && pendingZone == null)
				((ProgressBar)findViewById(R.id.TZ_progress)).setVisibility(View.VISIBLE);
			
			Toast.makeText(this, R.string.text_takeAWhile, Toast.LENGTH_LONG).show();
			
			if (syncWorker != null) {
				syncWorker.cancel();
				syncWorker = null;
			}
			if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showDialog(DIALOG_NO_GPS);
			}
			// Minimum time and distance of zero ask for every fix; onLocationChanged turns each
			// into an offset sample.
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);						
		}
	}

	// zone ID matching the looked up zone name, null if none was found
	private String resolvedZone = null;
	/**
	 * Zone name from the last lookup; null when none was found or the name was "ocean", and while
	 * null every location fix tries the lookup again.
	 */
	String pendingZone = null;

	/**
	 * Does nothing when the zone plugin failed to load; otherwise resolves the name to a zone ID,
	 * preferring the current default zone when checkZone accepts it, and chooses which warning
	 * icon to show.
	 */
	private void applyZone(String zoneName){
		if(!ZonePluginBridge.pluginLoadFailed){
			
			resolvedZone = null;
			
			if(zoneName == null || zoneName.equals("ocean")) {
				pendingZone = null;
			}
			else {
				pendingZone = zoneName;
				if(ZonePluginBridge.checkZone(this, zoneName, TimeZone.getDefault().getID())) {
					resolvedZone = TimeZone.getDefault().getID();
				}
				else {
					resolvedZone = ZonePluginBridge.matchZone(this, zoneName);
				}									
			}
			
			if(resolvedZone != null){
				// Different rules from the default zone mean the device's zone is wrong, so the
				// red icon replaces the yellow one and the looked-up zone's offset is shown
				// instead.
				if(!TimeZone.getTimeZone(resolvedZone).hasSameRules(TimeZone.getDefault())){ // check daylight savings
					findViewById(R.id.TZ_icon_warning).setVisibility(View.GONE);
					findViewById(R.id.TZ_icon_warning_red).setVisibility(View.VISIBLE);
					String str = pendingZone;
					
					Object[] data = ZonePluginBridge.getZoneData(this, pendingZone);
					if(data != null) {
						// date dif is in milliseconds but for str we want hrs and mins
						int offset = (Integer)data[0] / 1000 / 60;
						str = TimeUtils.formatZone(pendingZone, offset);
						((TextView)findViewById(R.id.TZ)).setText(str);
					}
				}
				else{
					showZoneOffset(TimeZone.getTimeZone(resolvedZone));
					findViewById(R.id.TZ_icon_warning_red).setVisibility(View.GONE);
					// Same rules but another ID: the yellow icon shows the zone names disagree
					// while the clock offset agrees.
					if(pendingZone != null && !resolvedZone.equals(pendingZone))
						findViewById(R.id.TZ_icon_warning).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.TZ_icon_warning).setVisibility(View.GONE);						        
				}
			}
			else {
				showZoneOffset(TimeZone.getDefault());							
				findViewById(R.id.TZ_icon_warning).setVisibility(View.GONE);
				findViewById(R.id.TZ_icon_warning_red).setVisibility(View.GONE);
			}
		}
	}
	
	// formats the parameter zone offset to hrs:mins and displays it in the TZ field
	private void showZoneOffset(TimeZone zone){
		// date dif is in milliseconds but for str we want hrs and mins
		int offset = zone.getOffset(System.currentTimeMillis()) / 1000 / 60;
		
		String str = TimeUtils.formatZone(zone.getID(), offset);
		((TextView)findViewById(R.id.TZ)).setText(str);
	}

	/**
	 * Returns the stored flag, true until the dialog has been shown once; with showNow true it
	 * also clears the flag so the user is asked only once, while showNow false only reads it.
	 */
	private boolean shouldShowRateDialog(boolean showNow){		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showRateDialog = pref.getBoolean("RateMe", true);
				
		if(showRateDialog && showNow){
			// don't ask again if answered
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("RateMe", false);
			editor.commit();
		} 
		
		return showRateDialog;
	}

	// Object to control how often the clock is refreshed.
	Runnable tickTask = new ActivityRunnable(this);
	// Callback that tells us updates to GPS status so we can update UI.
	GpsStatus.Listener gpsStatusListener = new GpsStatusListener2(this);

	/**
	 * Runs on the main handler and schedules itself again, waking at the next local second and,
	 * when a source time is shown, also at the next source second. The local line is redrawn only
	 * when the tick lands within 150 ms after a local boundary, and the source line likewise for
	 * its own boundary.
	 */
	protected final void tick() {
		// Measure the remainder of the milliseconds in the current second.
		long lastMSecPart = System.currentTimeMillis() % 1000;
		if (lastMSecPart < 150) {
			this.updateDisplay(InfoField.local);
		}
		long nextMSecPart;
		if (sourceState == SyncState.fixed) {
			long predictedTime = System.currentTimeMillis()
					+ offsetTracker.average();
			nextMSecPart = predictedTime % 1000;
			if (nextMSecPart < 150) {
				updateDisplay(InfoField.source);
			}
			// Boundaries under 50 ms apart share one wake-up at the earlier one; otherwise the
			// next source boundary is taken when it comes sooner. Example: local part 200, source
			// part 700 gives a 300 ms delay, landing on the source boundary at local 500; that
			// tick then sees source part 0 against local 500 and waits 500 ms for the local
			// boundary.
			if (Math.abs(nextMSecPart - lastMSecPart) < 50) {
				nextMSecPart = Math.min(nextMSecPart, lastMSecPart);
			} else if (nextMSecPart <= lastMSecPart) {
				nextMSecPart = lastMSecPart;
			}
		} else {
			nextMSecPart = lastMSecPart;
		}
		handler.postDelayed(tickTask, 1000 - nextMSecPart);

	}

	/**
	 * Dialog IDs passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_DONATE = 1;
	private final int DIALOG_RATE_APP = 2;
	final int DIALOG_ASK_ROOT = 3;
	private final int DIALOG_CHECK_ROOT = 5;
	private final int DIALOG_ASK_SHOW_ROOT = 6;
	private final int DIALOG_INSTALL_TZDATA = 7;
	private final int DIALOG_NO_GPS = 0;

	/**
	 * Lets threads other than the UI thread ask for a field redraw.
	 */
	final void postDisplay(final InfoField field) {
		runOnUiThread(new ApplyStatusRunnable(this, field));
	}

	@Override
	public final void onSyncResult(SyncState syncState, long timeDif) {
		
		switch (syncState) {
		case fixed:
			offsetTracker.add(timeDif);
		default:
			if (sourceState != syncState) {
				runOnUiThread(new SetGpsModeRunnable(this, syncState));
			}
			break;
		case error:
			if (sourceState != syncState) {
				runOnUiThread(new UnknownHostRunnable(this, timeDif, syncState));
			}
			break;
		}
	}

	@Override
	public final void onResult(boolean success) {
		// The tracker is reset because samples taken before the clock was set describe the old
		// clock.
		if (success) {
			this.lastSyncTime = System.currentTimeMillis();
			lastSyncViaNtp = this.syncMode == SyncSource.NTP;
			TimeUtils.saveLastSync(this, lastSyncViaNtp);
			postDisplay(InfoField.last_sync);
			postDisplay(InfoField.time_drift);
			offsetTracker.reset();
			
			new Thread(new DelayedUiRunnable(this)).start();
		} else {
			runOnUiThread(new ShowDialogRunnable(this));
		}
	}
	
	/**
	 * First GPS fix: remembers when it came and shows the source time at once instead of at the
	 * next tick, in place of the NMEA estimate.
	 */
	final void do_after_gps_fix() {
		gpsFixTime = System.currentTimeMillis();
		updateDisplay(InfoField.source);
	}

	/**
	 * Called on the root check's thread once its dialog closed: the root state is settled, and the
	 * status line is redrawn with it on the UI thread.
	 */
	final void onConfigChange() {
		postDisplay(InfoField.status);
	}

	// starts an async thread to check for root and shows a progress dialog meanwhile
	protected final void checkRoot() {
		showDialog(DIALOG_CHECK_ROOT);
		new Thread(new RootCheckTask(this)).start();
	}

	/**
	 * Redraws one info line; the source case falls through into time_drift, so every source redraw
	 * also refreshes the drift, even when no fixed time is shown.
	 */
	final void updateDisplay(InfoField field) {
		TextView tv;
		String message = "";
		switch (field) {
		case status:
			int text;
			// Default colour, kept for the error state; on and fixed pick their own.
			int color = -3399648;
			switch (sourceState) {
			case on:
				text = R.string.text_on;
				color = -11501568;
				break;
			case fixed:
				text = R.string.text_fixed;
				color = -14627808;
				break;
			case error:
				text = R.string.text_error;
				break;
			case off:
			default:
				text = R.string.text_off;
				((TextView) findViewById(R.id.source_time)).setText("-");
				((TextView) findViewById(R.id.diff)).setText("-");
				break;
			}
			((TextView) findViewById(R.id.source_status)).setText(text);
			((TextView) findViewById(R.id.source_status)).setTextColor(color);
			break;
		case local:
			String currentTime = formatTime(null, showDate);
			((TextView) findViewById(R.id.local_time)).setText(currentTime);
			break;
		case source:
			if (sourceState == SyncState.fixed) {
				long diff = offsetTracker.average();
				long totalDif = diff + activeOffset;
				long dNow = System.currentTimeMillis();
				// Estimate what time it is based on the average offset.
				long timeMs = dNow + totalDif;

				// The quotient is 1 while local now lies at or after the start of the source
				// time's UTC day, so the date only appears once the source time has moved into a
				// later UTC day than the local clock.
				if (dNow / (timeMs / 86400000L * 86400000L) == 1) {
					showDate = false;
				} else {
					showDate = true;
				}
							
				String sourceTime = formatTime(new Date(timeMs), showDate);
				((TextView) findViewById(R.id.source_time)).setText(sourceTime);
				((TextView) findViewById(R.id.diff)).setText(TimeUtils.formatOffset(totalDif, showMilliseconds));
				((Button) findViewById(R.id.sync_time)).setEnabled(true);
			}
			// the drift is refreshed together with the source time
		case time_drift:
			tv = (TextView) findViewById(R.id.time_drift);
			long timeSinceMs = System.currentTimeMillis() - lastSyncTime;
			// The drift needs a fixed source and over one minute since the last set; a negative
			// elapsed time from the never-synced value also shows "-".
			if (this.sourceState != SyncState.fixed
					|| timeSinceMs <= 60 * 1000) {
				tv.setText("-");
				break;
			}
			// Drift rate equals offset (in current period) / period
			float drift_rate = (float) (offsetTracker.average() + activeOffset)
					/ timeSinceMs * (24 * 60 * 60);
			message = String.format("%.2f %s", drift_rate, getString(R.string.drift_measure));
			tv.setText(message);
			break;
		case last_sync:
			tv = (TextView) findViewById(R.id.last_sync);
			long timeSinceMS = System.currentTimeMillis() - lastSyncTime;
			// The date is added when the last set was more than 24 hours ago.
			String formattedDate = formatTime(new Date(lastSyncTime),
					timeSinceMS > 1000L * 60 * 60 * 24);
			message = String.format("%s (%s)", formattedDate, lastSyncViaNtp ? "NTP" : "GPS");
			tv.setText(message);
			break;
		}

	}

	// true after the first call
	private boolean firstCallClaimed = false;
	/**
	 * Returns true for the first call on this instance only, false for every later call.
	 */
	final boolean claimFirstCall(){
		if(!firstCallClaimed){
			firstCallClaimed = true;			
			return true;			
		}
		else
			return false;		
	}
		
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
	}	

	@Override
	public void onBackPressed(){
		// The first back press after install shows the rate dialog; later presses finish at once.
		if(shouldShowRateDialog(true))
			showDialog(DIALOG_RATE_APP);
		else{
			claimFirstCall();
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		switch (viewId) {

		case R.id.modeGPS:
			this.switchMode(SyncSource.GPS);
			break;
		case R.id.modeNTP:
			this.switchMode(SyncSource.NTP);
			break;
		case R.id.sync_time:
											
			// Guard for a click before onCreate built the tracker.
			if (offsetTracker == null) {
				// Offset tracker hasn't been set up yet so the button should
				// not do anything.
				break;
			}
			
			// Sets the system zone first, then calls applyZone so the icons reflect the new
			// default.
			if (setTimeZone && resolvedZone != null && !ZonePluginBridge.pluginLoadFailed) {
				AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
				alarm.setTimeZone(resolvedZone);
				applyZone(resolvedZone);				
			}
			
			// Average source offset plus the user's offset for the active source, in milliseconds.
			long totalDif = offsetTracker.average() + activeOffset;
			
			// Tries the root path unless root is known to be missing; if it fails, root is marked
			// missing and the non-root thread sets the time instead.
			if (rootState != CheckState.no && RootShell.setTimeViaAlarm(totalDif, this)) {
				break;
			}
			
			rootState = CheckState.no;
			
			TimeSetThread setTimeThread = new TimeSetThread(totalDif, this);
			setTimeThread.start();
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, MyPreferences.class);
			startActivity(intent);
			break;		
		case R.id.TZ_icon_warning:
			Toast.makeText(
					this, 
					String.format(getString(R.string.text_icon_warning), pendingZone), 
					Toast.LENGTH_LONG).show();
			break;
		case R.id.TZ_icon_warning_red:
			Toast.makeText(
					this, 
					String.format(getString(R.string.text_icon_warning_red), TimeZone.getDefault().getID()) , 
					Toast.LENGTH_LONG).show();
			break;
		case R.id.TZBox:
			showDialog(DIALOG_INSTALL_TZDATA);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		darkTheme = pref.getBoolean("darkTheme", false);
		
		// The theme is chosen once here; a later change makes onResume restart the activity.
		if(!darkTheme)
			setContentView(R.layout.main);
		else
			setContentView(R.layout.main_dark);

		((Button) findViewById(R.id.modeGPS)).setOnClickListener(this);
		((Button) findViewById(R.id.modeNTP)).setOnClickListener(this);
		((Button) findViewById(R.id.sync_time)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.preferences)).setOnClickListener(this);		
		
		((ImageView) findViewById(R.id.TZ_icon_warning)).setOnClickListener(this);
		((ImageView) findViewById(R.id.TZ_icon_warning_red)).setOnClickListener(this);

		handler = new Handler();
		// Averages the last five offset samples.
		offsetTracker = new MovingAverage(5);
		// this is the main window, start the timesignal service here too
		Intent signalService = new Intent(this, SmartTimeService.class);
		// Request code 1 is sent from this start; the menu entry sends 0 with the current offset.
		signalService.putExtra("RequestCode", 1);
		startService(signalService);

		// Retrieve stored preferences
		pref.registerOnSharedPreferenceChangeListener(this);
				
		String gps_off = pref.getString("GPS_offset", "0");
		gpsOffset = TimeUtils.parseOffset(gps_off, this);
		String ntp_off = pref.getString("NTP_offset", "0");
		ntpOffset = TimeUtils.parseOffset(ntp_off, this);
		
		lastSyncTime = pref.getLong("Last_sync_time", -1);
		lastSyncViaNtp = pref.getBoolean("Last_sync_ntp", false);
		showMilliseconds = pref.getBoolean("showMs", false);
		setTimeZone = pref.getBoolean("setTZ", false);

		// A stored time above zero is shown at once; otherwise the placeholder keeps the drift
		// line at "-".
		if (lastSyncTime > 0) {
			postDisplay(InfoField.last_sync);
		} else {
			lastSyncTime = System.currentTimeMillis() * 2;
		}

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(PREF_ROOT)) {
			// Restores a root result saved by onSaveInstanceState, true meaning root is present.
			this.rootState = savedInstanceState.getBoolean(PREF_ROOT) ? CheckState.yes : CheckState.no;
		}
		if (rootState == CheckState.not_checked && rootProgress == null) {
			// first start, check for root permission 
			if(shouldShowRateDialog(false))
				showDialog(DIALOG_ASK_SHOW_ROOT);
			else
				checkRoot();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;		
		AlertDialog.Builder builder	= new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_NO_GPS:
			builder.setMessage(R.string.dialog_noGPS).setCancelable(true).setPositiveButton(
							android.R.string.yes,
							new LocationSettingsClickListener(this)).setNegativeButton(
							android.R.string.no, null);
			dialog = builder.create();
			break;
		case DIALOG_DONATE:
			builder.setMessage(R.string.dialog_donate).setPositiveButton(R.string.text_goToPaypal, new PaypalClickListener(this)).
				setNeutralButton(R.string.text_buy_app, new DonateBuyListener(this)).
				setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();			
			break;
		case DIALOG_RATE_APP:
			
			builder.setMessage(R.string.dialog_rateme).setPositiveButton(R.string.text_googleplay, new RateGooglePlayListener(this)).
			setNegativeButton(R.string.text_nothanks, new FinishOnClickListener(this)).setCancelable(false);
			dialog = builder.create();
			break;
		case DIALOG_ASK_ROOT:
			builder.setMessage(R.string.text_no_root).setPositiveButton(
					android.R.string.yes, new SetTimeOnClickListener(this)).setNegativeButton(
					android.R.string.no, null);
			dialog = builder.create();
			break;
		case DIALOG_ASK_SHOW_ROOT:
			builder.setTitle(R.string.dialog_check_root_title).setMessage(R.string.dialog_check_root_text).
				setPositiveButton(android.R.string.yes, new DialogClickListener(this)).
				setNegativeButton(android.R.string.no, new EmptyDialogClickListener(this)).
				setCancelable(false);
			dialog = builder.create();
			break;
		case DIALOG_CHECK_ROOT:
			// Kept in rootProgress so onPause can dismiss it and onCreate can see a check is under
			// way.
			rootProgress = new ProgressDialog(this);
			rootProgress.setCancelable(false);
			rootProgress.setMessage(this.getString(R.string.text_check_root));
			rootProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog = this.rootProgress;
			break;
		case DIALOG_INSTALL_TZDATA:
			
			builder.setTitle(R.string.dialog_install_TZData_title).setMessage(R.string.dialog_install_TZData_text).setPositiveButton(R.string.text_googleplay, new TzDataPlayStoreListener(this)).
				setNegativeButton(R.string.dialog_install_TZData_site, new ApkDownloadClickListener(this)).setCancelable(true);
			dialog = builder.create();			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * GPS fixes in GPS mode give offset samples; any provider's fix may also resolve the zone.
	 */
	@Override
	public void onLocationChanged(Location location) {

		// Only the GPS location provider will be placed in GPS mode, otherwise
		// the network/passive location updates are only used to determine the timezone
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)
				&& this.syncMode == SyncSource.GPS) {
			long src = location.getTime();
			long dst = System.currentTimeMillis();
			
			// Positive when the GPS time is ahead; for example a fix time of 1000500 against a
			// local 1000000 adds +500.
			offsetTracker.add(src - dst);

			// The first fixed sample switches the state and draws the source time without waiting
			// for the next tick.
			if (this.sourceState != SyncState.fixed) {
				this.sourceState = SyncState.fixed;
				this.updateDisplay(InfoField.source);
			}
		}
		
		if(pendingZone == null){
			if(!ZonePluginBridge.pluginLoadFailed){
				String zoneName = ZonePluginBridge.lookupZoneName(this, location);
				if(zoneName != null)
					applyZone(zoneName);
			}			
			
			// hide the progress circle
			if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
				findViewById(R.id.TZ_progress).setVisibility(View.GONE);
				// remove network listeners
				locationManager.removeUpdates(this);
			}
		}
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmeaSentence) {
		// ZDA sentences carry the UTC time of day; only the hours, minutes and seconds are taken.
		if (nmeaSentence.contains("$GPZDA")) {
			// $GPZDA,220616.84,05,04,2011,00,00*66
			Pattern pattern = Pattern
					.compile("\\$GPZDA,(\\d\\d)(\\d\\d)(\\d\\d)");
			Matcher matcher = pattern.matcher(nmeaSentence);
			// Shown with a "~" prefix only until a real fix exists, after which the tick owns the
			// field.
			if (matcher.find() && this.sourceState != SyncState.fixed) {
				String text = String.format("~%s:%s:%s", matcher.group(1),
						matcher.group(2), matcher.group(3));
				((TextView) this.findViewById(R.id.source_time)).setText(text);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, MyPreferences.class);
			startActivity(intent);
			break;
		case R.id.menu_donate:
			showDialog(DIALOG_DONATE);
			break;
		case R.id.menu_timesignal:
			intent = new Intent(this, SmartTimeService.class);
			intent.putExtra("RequestCode", 0);
			intent.putExtra("Offset",
							Math.round(offsetTracker.average()));
			startService(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts the tick again
		handler.removeCallbacks(tickTask);
		locationManager.removeGpsStatusListener(gpsStatusListener);
		locationManager.removeUpdates(this);
		locationManager.removeNmeaListener(this);
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// The dialog is dropped so it does not outlive the window.
		if (rootProgress != null) {
			if (rootProgress.isShowing()) {
				rootProgress.dismiss();
			}
			rootProgress = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (syncWorker != null) {
			syncWorker.cancel();
			syncWorker = null;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.sourceState = SyncState.off;
			this.updateDisplay(InfoField.source);
			this.updateDisplay(InfoField.status);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.sourceState = SyncState.on;
			this.updateDisplay(InfoField.source);
		}
	}

	boolean themeChanged = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(themeChanged){
			Intent intent = new Intent(this, SmartTimeActivity.class);            
            startActivity(intent);
            finish();
		}
		else{		
			locationManager.addGpsStatusListener(gpsStatusListener);
			if (this.syncMode == SyncSource.GPS) {
				this.locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, this);
				this.locationManager.addNmeaListener(this);
			}
			// Waits until the next local second boundary before the first tick.
			handler.postDelayed(tickTask, 1000 - System.currentTimeMillis()
					% 1000);
			
			// With the zone plugin present the zone box is no longer clickable and the zone is
			// looked up again; without it, tapping the box offers to install the zone data.
			if(ZonePluginBridge.isPluginAvailable(this)){
				findViewById(R.id.TZBox).setOnClickListener(null);
				TextView tvZone = (TextView) findViewById(R.id.TZ);
				tvZone.setText("-");
				tvZone.setTextAppearance(this, R.style.normalFont);	
				
				applyZone(TimeUtils.findZoneName(locationManager, this, false));				
			}else{
				findViewById(R.id.TZBox).setOnClickListener(this);
				((TextView)findViewById(R.id.TZ)).setText(R.string.text_no_tz_data);
				((TextView)findViewById(R.id.TZ)).setTextAppearance(this, R.style.italicFont);
			}
		}		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a finished check is saved, so a restore never invents a result.
		if (this.rootState != CheckState.not_checked) {
			outState.putBoolean(PREF_ROOT, this.rootState == CheckState.yes);
		}
	}

	boolean setTimeZone;
	private boolean darkTheme;
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Offset keys are parsed again and activeOffset follows the selected source; in off mode
		// it keeps its old value.
		if (key.equals("showMs")) {
			showMilliseconds = sharedPreferences.getBoolean("showMs", false);
		} else if (key.equals("darkTheme")){
			// Next time the activity gets focus it will reload itself
			themeChanged = true;
		} else if (key.equals("setTZ")){
			setTimeZone = sharedPreferences.getBoolean("setTZ", true);
			// Asking to set the zone while the plugin failed to load offers to install the zone
			// data.
			if(setTimeZone && ZonePluginBridge.pluginLoadFailed)
				showDialog(DIALOG_INSTALL_TZDATA);
		}
		else {
			
			if(key.equals("NTP_offset")) {
				String ntp_off = sharedPreferences.getString("NTP_offset", "0");
				this.ntpOffset = TimeUtils.parseOffset(ntp_off, this);
			}
			else if (key.equals("GPS_offset")) {
				String gps_off = sharedPreferences.getString("GPS_offset", "0");
				this.gpsOffset = TimeUtils.parseOffset(gps_off, this);
			}
			
			switch(syncMode){
			case GPS:
				activeOffset = gpsOffset;
				break;
			case NTP:
				activeOffset = ntpOffset;
				break;
			}
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// A GPS provider out of service or temporarily unavailable turns the source off; the
		// status line is redrawn for every provider and status.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				this.sourceState = SyncState.off;
			}
			break;
		default:
			break;
		}
		this.updateDisplay(InfoField.status);
	}

}
