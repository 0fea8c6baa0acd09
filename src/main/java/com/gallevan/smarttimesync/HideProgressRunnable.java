/*
 * Hides the TZ_progress bar. GpsStatusListener2 posts it to the UI thread on the first GPS fix,
 * because views must be changed there.
 */
package com.gallevan.smarttimesync;

import android.view.View;
import android.widget.ProgressBar;

final class HideProgressRunnable implements Runnable {
	final GpsStatusListener2 gpsListener;
	HideProgressRunnable(GpsStatusListener2 gpsListener) {
		this.gpsListener = gpsListener;
	}
	public final void run() {
		// hide the progress bar
		ProgressBar progressBar=(ProgressBar) gpsListener.activity.findViewById(R.id.TZ_progress);
		progressBar.setVisibility(View.GONE);
	}
}
