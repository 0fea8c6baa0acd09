/*
 * Dialog button handler that opens the system location source settings, so the user can turn
 * location providers on.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsClickListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	LocationSettingsClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        Intent locIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started for a result with request code 0, so the activity's onActivityResult receives
        // that code when the user returns.
        activity.startActivityForResult(locIntent, 0);
    }
}
