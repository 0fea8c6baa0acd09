package com.gallevan.smarttimesync;

/**
 * Runnable wrapper for showDialog(DIALOG_ASK_ROOT), for code that needs a task object.
 */
final class ShowDialogRunnable implements Runnable {
	SmartTimeActivity activity;
	ShowDialogRunnable(SmartTimeActivity activity) {
		this.activity = activity;
	}
	public final void run() {
		activity.showDialog(activity.DIALOG_ASK_ROOT);
	}
}
