package com.gallevan.smarttimesync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; the activity and the service apply each change through their preference
 * listeners.
 */
public class MyPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
