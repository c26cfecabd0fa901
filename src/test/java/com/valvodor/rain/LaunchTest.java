/*
 * Launches Rain from a fresh state, with the account and location in preferences. It checks that
 * the sign-in fields are filled in from preferences, that AppNamePage is started, that the working
 * folders exist, and that the launch wrote to the application log.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Launching the app shows the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTheSignInScreen() {
		// ReflectionHelpers can set Rain's static field whatever its access, and the AppNamePage
		// start checked below depends on this value being true.
		ReflectionHelpers.setStaticField(Rain.class, "appNamePageFg", true); // a new process
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_signin_account", "demo").putString("pref_signin_locationid", "1001").commit();

		ActivityController<Rain> controller = Robolectric.buildActivity(Rain.class).setup();
		Rain rain = controller.get();

		assertEquals("demo", ((EditText) rain.findViewById(R.id.accountName)).getText().toString());
		assertEquals("1001", ((EditText) rain.findViewById(R.id.locationId)).getText().toString());
		// The first activity started at launch is AppNamePage, opened on top of the sign-in
		// screen.
		Intent started = shadowOf(rain).getNextStartedActivity();
		assertEquals(AppNamePage.class.getName(), started.getComponent().getClassName());
		File root = rain.getExternalFilesDir(null);
		for (String dir : new String[] {"banner", "log", "photo", "photoOrg", "photoTmp"}) {
			assertTrue(dir, new File(root, dir).isDirectory());
		}
		// A non-empty log shows the launch wrote an entry on its own, with no other step in the
		// test.
		assertTrue(new File(root, "log/Application.log").length() > 0);
	}
}
