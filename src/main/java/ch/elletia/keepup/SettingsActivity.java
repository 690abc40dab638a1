package ch.elletia.keepup;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Notification settings below API 26: the switches "sound", "vibration" and "lights",
// stored in the default SharedPreferences that MonitorService reads.
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
