/*
 * Dialog button handler that copies a payee email address to the clipboard, then opens the PayPal
 * site in whichever app handles https links.
 */
package com.gallevan.smarttimesync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;

final class PaypalClickListener implements DialogInterface.OnClickListener {
	SmartTimeActivity activity;
	PaypalClickListener(SmartTimeActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Put the email address on clipboard for easier reference
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The android.text ClipboardManager takes plain text here, with no clip label.
        cm.setText("donations@payee.example");

        // Open the PayPal site
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.paypal.com"));
        // The clipboard is filled before the site opens, so the address is ready to paste there.
        activity.startActivity(marketIntent);
    }
}
