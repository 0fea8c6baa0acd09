package com.gallevan.smarttimesync;

import android.widget.RadioGroup;
import android.widget.Toast;

// Report on the result of looking up the host name
final class UnknownHostRunnable implements Runnable {
	SmartTimeActivity activity;
	UnknownHostRunnable(SmartTimeActivity activity, long offset, SyncState state) {
		this.activity = activity;
		this.offset = offset;
		this.state = state;
	}
	private final long offset;
	private final SyncState state;
	public final void run()
	{
		// An offset of -1 marks a failed lookup. The source choice is cleared, sync turns off and
		// the worker is dropped.
		if (offset == -1) {
			Toast.makeText(activity, R.string.text_unknown_host, Toast.LENGTH_LONG).show();
			RadioGroup sourceRadioGroup = (RadioGroup) activity.findViewById(R.id.sourceRadioGroup);
			sourceRadioGroup.clearCheck();
			activity.sourceState = SyncState.off;
			activity.syncMode = SyncSource.off;
			activity.syncWorker = null;
		} else {
			// Otherwise the reported state becomes the source state.
			activity.sourceState = state;
		}
		activity.postDisplay(InfoField.status);
	}
}
