/*
 * Checks the main menu after sign-in, using EntryScreensTest's signed-in setup and its helpers. It
 * covers the SFTP status when no originals folder exists, which entry screen Start opens in each
 * mode, how a long press and the spinner change the mode, and the upload-status and sign-out
 * buttons.
 */
package com.valvodor.rain;

import static com.valvodor.rain.EntryScreensTest.click;
import static com.valvodor.rain.EntryScreensTest.dialog;
import static com.valvodor.rain.EntryScreensTest.prefs;
import static com.valvodor.rain.EntryScreensTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Before
	public void signedIn() {
		// Runs the other test's setup through a new instance; this also sets EntryScreensTest's
		// static root.
		new EntryScreensTest().signedIn();
	}

	static void startsOnStart(Activity menu, Class<?> type) {
		click(menu, R.id.firstButton);
		// getNextStartedActivity takes the start out of the queue, so later checks on the same
		// menu see only newer starts.
		assertEquals(type.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sftpCopyOnBeforeAnyOriginalIsSaved() {
		// delete removes only an empty folder, and photoOrg was just made empty by signedIn, so
		// the menu starts with no originals folder at all.
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photoOrg").delete();
		prefs().edit().putBoolean("pref_copy_to_sftp_server", true).commit();
		MainMenu menu = start(MainMenu.class);
		assertEquals("0 Images to send to SFTP server", ((TextView) menu.findViewById(R.id.sendToSmbStatus)).getText().toString());
	}

	@Test
	public void startOpensTheScreenOfTheModeAndLongPressChangesIt() {
		MainMenu menu = start(MainMenu.class);
		// With the defaults, Start opens AutoBarcodeEntry.
		startsOnStart(menu, AutoBarcodeEntry.class);
		Button first = (Button) menu.findViewById(R.id.firstButton);
		Spinner spinner = (Spinner) menu.findViewById(R.id.entryMethodSpinner);
		String[] modes = {"Barcodes", "EmailEntry", "CustomEventMode"};
		Class<?>[] screens = {AutoBarcodeEntry.class, EmailEntry.class, EmailMoreEntry.class};
		// Positions 1 to 3 map to modes[i - 1] and screens[i - 1]; the order 2, 3, 1 ends back on
		// Barcodes, and position 0 is not used.
		for (int i : new int[] {2, 3, 1}) {
			assertTrue(first.performLongClick());
			assertEquals(View.VISIBLE, spinner.getVisibility());
			spinner.setSelection(i);
			// Runs the spinner's selection callback, which stores the mode and relabels the Start
			// button.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(modes[i - 1], prefs().getString("pref_scanid_prompt_me", null));
			assertEquals(spinner.getItemAtPosition(i), first.getText().toString());
			startsOnStart(menu, screens[i - 1]);
		}
		// With automatic ids turned off, a newly built menu opens BarcodeEntry.
		prefs().edit().putBoolean("pref_auto_generate_mode", false).commit();
		startsOnStart(start(MainMenu.class), BarcodeEntry.class);
		// With photo first on as well, PhotoFirstCameraActivity is opened instead.
		prefs().edit().putBoolean("pref_take_photo_first", true).commit();
		startsOnStart(start(MainMenu.class), PhotoFirstCameraActivity.class);

		// These clicks go back to the first menu, whose queue was emptied by startsOnStart.
		click(menu, R.id.checkUploadStatus);
		assertEquals(CheckUploadStatus.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		click(menu, R.id.signOut);
		assertEquals("Do You Really Want to Sign Out?", dialog());
		// Confirming the sign-out dialog finishes the menu.
		assertTrue(menu.isFinishing());
	}
}
