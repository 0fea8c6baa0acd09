/*
 * Checks for root off the UI thread and stores the result in the shared static rootState. A rooted
 * result also shows a toast on the UI thread, and a root progress dialog that is still open gets
 * closed.
 */
package com.gallevan.smarttimesync;

final class RootCheckTask implements Runnable {
	SmartTimeActivity activity;
	RootCheckTask(SmartTimeActivity activity) {
		this.activity = activity;
	}
	public final void run()
	{
		try {
			// Short pause before the check. An interrupt only prints a stack trace, and the check
			// still runs.
			Thread.sleep(300);
		} catch (InterruptedException e) {	e.printStackTrace();}
		final boolean isRooted = RootShell.isRooted();
		if (isRooted) {
			SmartTimeActivity.rootState = CheckState.yes;
			activity.runOnUiThread(new GotRootToast(this));
		}
		else {
			SmartTimeActivity.rootState = CheckState.no;
		}
		// Close the progress dialog once the check is done
		if (activity.rootProgress != null && activity.rootProgress.isShowing()) {
			activity.rootProgress.dismiss();
			// onConfigChange runs only when the dialog was still showing.
			activity.onConfigChange();
		}
	}
}
