package com.gallevan.smarttimesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen-on receiver that the service registers after a failed NTP run: asks it for RequestCode 8.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, SmartTimeService.class);
		i.putExtra("RequestCode", 8);
		context.startService(i);
	}
}
