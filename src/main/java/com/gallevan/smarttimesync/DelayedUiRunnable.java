package com.gallevan.smarttimesync;

// Waits a while, then runs the follow-up call on the UI thread
final class DelayedUiRunnable implements Runnable {
	SmartTimeActivity activity;
	DelayedUiRunnable(SmartTimeActivity activity) {
		this.activity = activity;
	}
	private final long delayMillis = 1500;
	public final void run()
	{
		try {
			Thread.sleep(delayMillis);
		} catch (Exception e) {};
		activity.runOnUiThread(new DelayedUpdateRunnable(this));
	}
}
