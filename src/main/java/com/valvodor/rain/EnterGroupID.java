package com.valvodor.rain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The user types the group id. OK writes pref_group_id and returns RESULT_OK (the callers then
 * re-read the group and camera prefs); Cancel returns RESULT_CANCELED.
 */
public class EnterGroupID extends Activity {
	private EditText groupIDField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_group_id);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The label set in the camera id and group settings, when there is one.
		String strGroupFieldName = prefs.getString(CDefPref.PREF_GROUP_FIELD_NAME, "");
		if (strGroupFieldName.length() > 0) {
			((TextView) findViewById(R.id.groupEntryFieldName)).setText(strGroupFieldName);
		}
		groupIDField = (EditText) findViewById(R.id.groupIDField);
		groupIDField.setText(prefs.getString(CDefPref.PREF_GROUP_ID, ""));
	}

	public void clickedOk(View v) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(CDefPref.PREF_GROUP_ID, groupIDField.getText().toString().trim()).commit();
		setResult(RESULT_OK);
		finish();
	}

	public void clickedCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
