package com.gallevan.smarttimesync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ApkDownloadClickListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	ApkDownloadClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Open the download URL of the APK
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://downloads.example/files/smarttimesynctz.apk"));
        // ACTION_VIEW hands the link to whichever app handles https URLs, and that app performs the
        // download.
        activity.startActivity(marketIntent);
    }
}
