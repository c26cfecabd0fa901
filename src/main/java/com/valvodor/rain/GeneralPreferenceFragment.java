package com.valvodor.rain;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The general settings section of SetPreferenceActivity: shows R.xml.preferences.
 */
public class GeneralPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
