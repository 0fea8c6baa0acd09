package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RateGooglePlayListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	RateGooglePlayListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Open the store page of this app
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=com.gallevan.smarttimesync"));
        activity.startActivity(marketIntent);
        // the back press that showed the rate dialog closes the screen
        activity.finish();
    }
}
