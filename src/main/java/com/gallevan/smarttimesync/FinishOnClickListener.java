/*
 * Dialog button handler that closes its activity, whichever button was pressed.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	final SmartTimeActivity activity;

	FinishOnClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
