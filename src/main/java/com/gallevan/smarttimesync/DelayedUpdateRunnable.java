/*
 * Second step of DelayedUiRunnable: once on the UI thread, it calls claimFirstCall on that task's
 * activity.
 */
package com.gallevan.smarttimesync;

final class DelayedUpdateRunnable implements Runnable {
	final DelayedUiRunnable delayedTask;
	DelayedUpdateRunnable(DelayedUiRunnable delayedTask) {
		this.delayedTask = delayedTask;
	}
	public final void run() {
		delayedTask.activity.claimFirstCall();
	}
}
