/*
 * Opens the preference screens through the header list of SetPreferenceActivity. It checks that
 * each section's Done writes its fields to the default shared preferences while Cancel leaves them
 * as they were, and that the general choices change what MainMenu and Rain show. section() taps a
 * header and either returns the settings activity itself, for header 0, or builds the activity
 * started from the header's intent. tapGeneral finds one preference in the general fragment's
 * list, clicks it and, for a list preference, answers its dialog by index. Each tap is followed by
 * idling the main looper, so that posted work runs before the asserts.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings sections from Rain's action bar, and the sign-in lock they set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void folders() {
		File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The folders are made under the external files root before each test.
		for (String dir : new String[] {"log", "photo", "photoOrg"}) new File(root, dir).mkdirs();
	}

	/** Taps header n of the settings list; a section screen must be started as the given Activity. */
	private static <T extends Activity> T section(int n, Class<T> screen) {
		SetPreferenceActivity settings = Robolectric.buildActivity(SetPreferenceActivity.class).setup().get();
		// Clicks header n of the list, then idles so the click's posted work, such as starting an
		// activity, takes place.
		shadowOf(settings.getListView()).performItemClick(n);
		shadowOf(Looper.getMainLooper()).idle();
		// Header 0 shows its section inside the same activity, so no started intent is looked for
		// and the settings instance itself is returned.
		if (screen == SetPreferenceActivity.class) return screen.cast(settings);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Built from the started intent so that the section screen gets its extras.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps the general setting with this key; a list setting then gets the choice at index pick. */
	private static void tapGeneral(Activity settings, String key, int pick) {
		// Assumes the first fragment is the general PreferenceFragment, whose list has the
		// standard android.R.id.list id.
		PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		ListView list = (ListView) general.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are compared with == against the Preference for the key, so only that
			// exact object is clicked; a key that is not in the list clicks nothing.
			if (adapter.getItem(i) == general.findPreference(key)) shadowOf(list).performItemClick(i);
		}
		// A pick of -1 means no dialog is expected, as for a checkbox preference that toggles on
		// the click itself.
		if (pick >= 0) {
			AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(choices).clickOnItem(pick);
			choices.dismiss(); // the click posts its dismiss on the dialog's decor view, which is never attached here
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(Activity screen, int spinnerId, int pos) {
		((Spinner) screen.findViewById(spinnerId)).setSelection(pos);
		// Idling lets the spinner's selection listener run and store the value before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void entryModeChosenInGeneralSettingsIsWhatMainMenuStarts() {
		// Choice 1 of the entry mode list is stored as EmailEntry, replacing the Barcodes default.
		tapGeneral(section(0, SetPreferenceActivity.class), "pref_scanid_prompt_me", 1);
		assertEquals("EmailEntry", prefs.getString("pref_scanid_prompt_me", "Barcodes"));

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Button start = (Button) menu.findViewById(R.id.firstButton);
		// MainMenu labels its first button after the stored mode and starts EmailEntry from it.
		assertEquals("Enter Email", start.getText().toString());
		start.performClick();
		assertEquals(EmailEntry.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInLockFromSettingsGreysRainAndThreeTapsToggleTheActionBar() {
		Rain rain = Robolectric.buildActivity(Rain.class).setup().get();
		// The settings menu item starts SetPreferenceActivity for a result; the lock is then set
		// through a separately built settings screen, and the result is handed back below.
		shadowOf(rain).clickMenuItem(R.id.menu_settings);
		ShadowActivity.IntentForResult settings = shadowOf(rain).getNextStartedActivityForResult();
		assertEquals(SetPreferenceActivity.class.getName(), settings.intent.getComponent().getClassName());
		// The sign-in lock is a checkbox, so -1 and the click alone turn it on.
		tapGeneral(section(0, SetPreferenceActivity.class), "pref_sign_in_lock", -1);
		assertTrue(prefs.getBoolean("pref_sign_in_lock", false));

		// Getting a result back, even RESULT_CANCELED, makes Rain apply the lock: the account,
		// location and QR fields are greyed while the sign-in button stays enabled.
		shadowOf(rain).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		for (int id : new int[] {R.id.accountName, R.id.clearButton, R.id.locationId, R.id.clearLocationButton, R.id.signInQRCode}) {
			assertFalse(rain.findViewById(id).isEnabled());
		}
		assertTrue(rain.findViewById(R.id.singIn).isEnabled());

		Button statusBar = (Button) rain.findViewById(R.id.btnStatusBar);
		// Three taps on the status bar button hide the action bar, and three more show it again;
		// idling applies the posted change.
		for (int i = 0; i < 3; i++) statusBar.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rain.getActionBar().isShowing());
		for (int i = 0; i < 3; i++) statusBar.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rain.getActionBar().isShowing());
	}

	@Test
	public void cameraSettingsSaveThePickedChoicesAndDoneTheExposureCancelKeepsIt() {
		Activity camera = section(1, CameraPrefActivity.class);
		Spinner sizes = (Spinner) camera.findViewById(R.id.pictureSizeSpinner);
		// The last size is picked and stored as its label with " x " replaced by a space, for
		// example "1920 x 1080" becomes "1920 1080".
		select(camera, R.id.pictureSizeSpinner, sizes.getCount() - 1);
		assertEquals(sizes.getSelectedItem().toString().replace(" x ", " "), prefs.getString(CDefPref.getResolutionPreferenceKey(0), ""));
		Spinner flash = (Spinner) camera.findViewById(R.id.flashModeSpinner);
		select(camera, R.id.flashModeSpinner, flash.getCount() - 1);
		// The flash mode is stored with a flash_ prefix before the spinner label.
		assertEquals("flash_" + flash.getSelectedItem(), prefs.getString(CDefPref.getFlashPreferenceKey(0), ""));
		type(camera, R.id.exposureCompensation, "2");
		shadowOf(camera).clickMenuItem(R.id.menu_done);
		assertTrue(camera.isFinishing());
		// Exposure is written only by Done; the Cancel run below types -1 and leaves the stored 2.
		assertEquals("2", prefs.getString("preference_exposure", "0"));

		camera = section(1, CameraPrefActivity.class);
		type(camera, R.id.exposureCompensation, "-1");
		shadowOf(camera).clickMenuItem(R.id.menu_cancel);
		assertTrue(camera.isFinishing());
		assertEquals("2", prefs.getString("preference_exposure", "0"));
	}

	@Test
	public void samsungSettingsSaveTheTickedOptionsAndTheirValues() {
		Activity samsung = section(2, SamsungCameraPrefActivity.class);
		samsung.findViewById(R.id.useSamsungCameraSDKCheckbox).performClick();
		samsung.findViewById(R.id.apertureCheckbox).performClick();
		// Aperture position 2 is stored as 3.5 and ISO position 3 as 400, values that follow from
		// the spinners' entries.
		select(samsung, R.id.apertureSpinner, 2);
		select(samsung, R.id.isoSpinner, 3);
		shadowOf(samsung).clickMenuItem(R.id.menu_done);
		assertTrue(samsung.isFinishing());
		assertTrue(prefs.getBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, false));
		assertTrue(prefs.getBoolean(CDefPref.PREF_APERTURE_CHECKED, false));
		assertEquals("3.5", prefs.getString(CDefPref.PREF_APERTURE, ""));
		assertEquals("400", prefs.getString("pref_iso", ""));
	}

	@Test
	public void sftpSettingsDoneSavesTheFieldsAndCheckboxesCancelKeepsThem() {
		Activity sftp = section(3, SftpSettingActivity.class);
		type(sftp, R.id.hostIP, "127.0.0.5");
		type(sftp, R.id.userName, "photo");
		type(sftp, R.id.passWord, "secret");
		type(sftp, R.id.workingDir, "/hot");
		type(sftp, R.id.sftpPort, "2222");
		// Position 1 of the quality spinner is stored as 95.
		select(sftp, R.id.smbJpegQualitySpinner, 1);
		sftp.findViewById(R.id.copyToSftpServerCheckbox).performClick();
		sftp.findViewById(R.id.saveWithOverlayFrameCheckbox).performClick();
		shadowOf(sftp).clickMenuItem(R.id.menu_done);
		assertTrue(sftp.isFinishing());
		// One joined string checks all six fields at once, in the order host, user, password,
		// folder, port, quality.
		assertEquals("127.0.0.5 photo secret /hot 2222 95", prefs.getString(CDefPref.PREF_SFTP_HOST_IP, "") + " "
				+ prefs.getString(CDefPref.PREF_SFTP_USERNAME, "") + " " + prefs.getString(CDefPref.PREF_SFTP_PASSWORD, "") + " "
				+ prefs.getString(CDefPref.PREF_SFTP_WORKING_DIR, "") + " " + prefs.getString(CDefPref.PREF_SFTP_PORT, "") + " "
				+ prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, ""));
		assertTrue(prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false));
		assertTrue(prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, false));

		sftp = section(3, SftpSettingActivity.class);
		// The reopened screen shows the saved values; the edits and the unticked checkbox below
		// are dropped by Cancel.
		assertEquals("127.0.0.5", ((EditText) sftp.findViewById(R.id.hostIP)).getText().toString());
		type(sftp, R.id.hostIP, "127.0.0.9");
		select(sftp, R.id.smbJpegQualitySpinner, 5);
		sftp.findViewById(R.id.copyToSftpServerCheckbox).performClick();
		shadowOf(sftp).clickMenuItem(R.id.menu_cancel);
		assertTrue(sftp.isFinishing());
		assertEquals("127.0.0.5", prefs.getString(CDefPref.PREF_SFTP_HOST_IP, ""));
		assertEquals("95", prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, ""));
		assertTrue(prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false));
	}

	@Test
	public void cameraIdNeedsAValueWhenTickedCancelKeepsTheOldValuesDoneSaves() {
		Activity entry = section(4, CameraIDAndGroupEntryPref.class);
		entry.findViewById(R.id.cbCameraID).performClick();
		// Camera ID is ticked but empty, so Done refuses with a dialog and the screen stays open.
		shadowOf(entry).clickMenuItem(R.id.menu_done);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please enter Camera ID", shadowOf(refused).getMessage().toString());
		assertFalse(entry.isFinishing());
		shadowOf(entry).clickMenuItem(R.id.menu_cancel);
		assertTrue(entry.isFinishing());
		// Cancel after the refusal stores nothing, so the flag is still false.
		assertFalse(prefs.getBoolean("pref_camera_id_checked", false));

		entry = section(4, CameraIDAndGroupEntryPref.class);
		assertFalse(((CheckBox) entry.findViewById(R.id.cbCameraID)).isChecked());
		entry.findViewById(R.id.cbCameraID).performClick();
		type(entry, R.id.txtCameraID, "A7");
		// Both the ID and the group entry are ticked with text, and Done saves all four values.
		entry.findViewById(R.id.cbAddGroupEntry).performClick();
		type(entry, R.id.txtGroupFieldName, "Team");
		shadowOf(entry).clickMenuItem(R.id.menu_done);
		assertTrue(entry.isFinishing());
		assertTrue(prefs.getBoolean("pref_camera_id_checked", false));
		assertTrue(prefs.getBoolean("pref_group_entry_checked", false));
		assertEquals("A7", prefs.getString("pref_camera_id", ""));
		assertEquals("Team", prefs.getString("pref_group_field_name", ""));
	}
}
