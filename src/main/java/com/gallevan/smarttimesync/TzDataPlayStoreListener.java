/*
 * Dialog button handler that builds a view intent for the zone plugin's market details URI and
 * starts it from the given activity; unlike the rating handler, it does not finish the activity.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class TzDataPlayStoreListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	TzDataPlayStoreListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Open the store page of the zone plugin
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.gallevan.smarttimesynctz"));
        activity.startActivity(marketIntent);
    }
}
