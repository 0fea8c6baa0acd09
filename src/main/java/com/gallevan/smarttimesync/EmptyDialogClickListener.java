/*
 * Dialog button handler with no action of its own, for buttons whose only effect is what the
 * dialog does on a click.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	EmptyDialogClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        return;
    }
}
