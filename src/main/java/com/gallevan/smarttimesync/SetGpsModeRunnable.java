package com.gallevan.smarttimesync;

// Set the source state and refresh the status display
final class SetGpsModeRunnable implements Runnable {
	SmartTimeActivity activity;
	SetGpsModeRunnable(SmartTimeActivity activity, SyncState mode) {
		this.activity = activity;
		this.mode = mode;
	}
	private final SyncState mode;
	public final void run()
	{
		activity.sourceState = mode;
		// The status field is refreshed right after the mode changes.
		activity.postDisplay(InfoField.status);
	}
}
