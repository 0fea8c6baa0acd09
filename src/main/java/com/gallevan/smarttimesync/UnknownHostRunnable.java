package com.gallevan.smarttimesync;

import android.widget.RadioGroup;
import android.widget.Toast;

// Report on the result of looking up the host name
final class UnknownHostRunnable implements Runnable {
	SmartTimeActivity activity;
	UnknownHostRunnable(SmartTimeActivity activity, long hostId, SyncState mode) {
		this.activity = activity;
		this.hostId = hostId;
		this.mode = mode;
	}
	private final long hostId;
	private final SyncState mode;
	public final void run()
	{
		// A hostId of -1 marks a failed lookup. The source choice is cleared, sync turns off and
		// the worker is dropped.
		if (hostId == -1) {
			Toast.makeText(activity, R.string.text_unknown_host, Toast.LENGTH_LONG).show();
			RadioGroup sourceRadioGroup = (RadioGroup) activity.findViewById(R.id.sourceRadioGroup);
			sourceRadioGroup.clearCheck();
			activity.sourceState = SyncState.off;
			activity.syncMode = SyncSource.off;
			activity.syncWorker = null;
		} else {
			// Otherwise the requested mode becomes the source state.
			activity.sourceState = mode;
		}
		activity.postDisplay(InfoField.status);
	}
}
