package com.valvodor.rain;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the app's name and logo once over the sign-in screen (Rain starts it on its first
 * onCreate), then closes itself so Rain shows. It returns nothing.
 */
public class AppNamePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appnamepage);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 2000);
	}
}
