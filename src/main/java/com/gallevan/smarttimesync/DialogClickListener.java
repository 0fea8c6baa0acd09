/*
 * Dialog listener that calls the activity's checkRoot() whenever a button is clicked, whatever the
 * dialog or button index is.
 */
package com.gallevan.smarttimesync;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final SmartTimeActivity activity;

    DialogClickListener(SmartTimeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    final public void onClick(DialogInterface dialog, int which) {
        this.activity.checkRoot();
    }
}
