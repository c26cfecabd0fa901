package com.valvodor.rain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * The user types a phone number. Send stores it in pref_text_phone_no and opens IsNoCorrect, whose
 * Yes writes tmptext.xml: this screen then returns RESULT_OK; its No lets the user type again.
 * Cancel returns RESULT_CANCELED and Resume returns 1 (resume the session).
 */
public class EnterPhoneNoActivity extends Activity {
	private EditText phoneNoField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_phone_no);
		phoneNoField = (EditText) findViewById(R.id.phoneNoField);
	}

	public void clickedSend(View v) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(CDefPref.PREF_TEXT_PHONE_NO, phoneNoField.getText().toString().trim()).commit();
		startActivityForResult(new Intent(this, IsNoCorrect.class), CDefPref.REQCODE_IS_PHONE_NO_CORRECT);
	}

	public void clickedCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void clickedResume(View v) {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CDefPref.REQCODE_IS_PHONE_NO_CORRECT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
