/*
 * Shows a short toast with the got-root text, using the activity of the RootCheckTask that posts
 * this task to the UI thread.
 */
package com.gallevan.smarttimesync;

import android.widget.Toast;

final class GotRootToast implements Runnable {
	final RootCheckTask rootCheckTask;
	private final int messageResId;

	GotRootToast(RootCheckTask rootCheckTask) {
		this.rootCheckTask = rootCheckTask;
		this.messageResId = R.string.text_got_root;
	}
	public final void run()
	{
		Toast toast = Toast.makeText(rootCheckTask.activity, messageResId, Toast.LENGTH_SHORT);
		toast.show();
	}
}
