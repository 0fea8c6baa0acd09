package com.gallevan.smarttimesync;

// Set the source state and refresh the status display
final class SetGpsModeRunnable implements Runnable {
	SmartTimeActivity activity;
	SetGpsModeRunnable(SmartTimeActivity activity, SyncState state) {
		this.activity = activity;
		this.state = state;
	}
	private final SyncState state;
	public final void run()
	{
		activity.sourceState = state;
		// The status field is refreshed right after the state changes.
		activity.postDisplay(InfoField.status);
	}
}
