/*
 * Dialog button handler that builds a view intent for the paid edition's market details URI and
 * starts it from the activity it was given, leaving that activity open afterwards.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DonateBuyListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	DonateBuyListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Open the store page of the paid app
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.gallevan.smarttimesyncpro"));
        activity.startActivity(marketIntent);
    }
}
