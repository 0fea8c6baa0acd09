/*
 * Carries one InfoField so that a call to SmartTimeActivity.updateDisplay for it can be queued as
 * a Runnable.
 */
package com.gallevan.smarttimesync;

/// call update on the main thread
final class ApplyStatusRunnable implements Runnable {
	SmartTimeActivity activity;
	ApplyStatusRunnable(SmartTimeActivity activity, InfoField status) {
		this.activity = activity;
		this.status = status;
	}
	private final InfoField status;
	public final void run() {
		activity.updateDisplay(status);
	}
}
