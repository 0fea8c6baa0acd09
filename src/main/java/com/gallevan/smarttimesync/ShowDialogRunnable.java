package com.gallevan.smarttimesync;

/**
 * Runnable wrapper for showDialog(3), for code that needs a task object.
 */
final class ShowDialogRunnable implements Runnable {
	SmartTimeActivity activity;
	ShowDialogRunnable(SmartTimeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		activity.showDialog(3);
	}
}
