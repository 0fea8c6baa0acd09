/*
 * Dialog button handler that asks the service, with request code 0, to toggle the time signal,
 * passing the activity's averaged offset and the GiveTime flag. It then opens the system date and
 * time settings.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;

final class SetTimeOnClickListener implements DialogInterface.OnClickListener {
	final SmartTimeActivity activity;

	SetTimeOnClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, SmartTimeService.class);
		intent.putExtra("RequestCode", 0);
		// Math.round on a long resolves to round(float) and yields an int, which the service reads
		// with getIntExtra.
		intent.putExtra("Offset", Math.round(activity.offsetTracker.average()));
		intent.putExtra("GiveTime", true);
		// pass the current offset to the service
		activity.startService(intent);
		intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
		activity.startActivity(intent);
	}
}
