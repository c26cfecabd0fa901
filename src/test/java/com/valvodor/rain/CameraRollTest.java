/*
 * Drives the camera-roll activities under Robolectric against JPEGs placed in the public
 * DCIM/Camera folder, and checks which files land in the app's photo and photoOrg folders, which
 * services start and how each screen ends. setUp builds the folders, a tmp.xml customer file and
 * the preferences the screens read. photo writes a small JPEG, idle runs work posted to the main
 * thread, and clickPopup presses a labelled button in the newest PopupWindow. The grid screen
 * names its copies s-A1-<name>. The recycler screen, once the phone-number screen returns OK,
 * names them A1_<name> and deletes the source.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The camera-roll screens, started as the entry screens (or the host) start them, with no extras. */
@RunWith(RobolectricTestRunner.class)
public class CameraRollTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File root, roll;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask's background work at once on the calling thread; anything it posts
		// to the main looper still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		root = app.getExternalFilesDir(null);
		// Copies go to photo and photoOrg, and log receives the log file; one test deletes photo
		// to make the copy fail.
		for (String dir : new String[] {"log", "photo", "photoOrg"}) {
			new File(root, dir).mkdirs();
		}
		// The screens list photos from the shared DCIM/Camera folder, not from the app's own
		// files.
		roll = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		roll.mkdirs();
		// The contents of tmp.xml are copied next to each queued photo as its .xml file.
		Files.write(new File(root, "tmp.xml").toPath(), "<data>tmp</data>".getBytes());
		// commit, not apply, so the values are on disk before an activity reads them: the SD path
		// points the screens at root, A1 becomes the name prefix, and the SFTP flag makes Use
		// start SftpShareService.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CDefPref.PREF_SD_PATH, root.getPath())
				.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "A1").putBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, true).commit();
	}

	private File photo(String name) throws Exception {
		File f = new File(roll, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 40x30 bitmap compressed to JPEG gives a valid file that is not empty, whose
			// bytes the copies are later compared with.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as results the background load posts
		// back to the grid.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickPopup(String label) {
		// The newest PopupWindow the app showed; its content view holds the choice buttons as
		// direct children.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup buttons = (ViewGroup) popup.getContentView();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Matches the exact label, so a change of wording in the screen makes the lookup end
			// in the AssertionError below.
			if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
				buttons.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no popup button " + label);
	}

	@Test
	public void useCopiesTheMarkedPhotosWithTheirXmlIntoTheQueues() throws Exception {
		// One upper-case extension checks that .JPG files are listed and copied with their case
		// kept.
		File jpg = photo("IMG_1.jpg");
		File upper = photo("IMG_2.JPG");
		photo("IMG_3.jpg");
		CameraRollActivity activity = Robolectric.buildActivity(CameraRollActivity.class).setup().get();
		idle();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(3, grid.getCount());
		// Position i serves for both the item and the child view; the two match because the grid
		// starts scrolled to the top.
		for (int i = 0; i < grid.getChildCount(); i++) {
			String path = (String) grid.getItemAtPosition(i);
			// Tapping the first child of a cell marks that photo; IMG_3 stays unmarked, so it must
			// not be copied.
			if (!path.endsWith("IMG_3.jpg")) {
				((ViewGroup) grid.getChildAt(i)).getChildAt(0).performClick();
			}
		}
		// The mark button shows the count: two marked photos give "2 items selected".
		assertEquals("2 items selected", ((Button) activity.findViewById(R.id.markButton)).getText().toString());

		activity.findViewById(R.id.useButton).performClick();
		// With photos marked, the popup offers to use just those, and its label carries the count.
		clickPopup("Use 2 Marked Photos");

		File photoDir = new File(root, "photo");
		// The copy in photo is byte-for-byte the same and is named s-, the customer id A1, a dash
		// and the original name.
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(photoDir, "s-A1-IMG_1.jpg").toPath()));
		// Each copy gets the contents of tmp.xml under the same base name with .xml.
		assertEquals("<data>tmp</data>", new String(Files.readAllBytes(new File(photoDir, "s-A1-IMG_1.xml").toPath())));
		assertArrayEquals(Files.readAllBytes(upper.toPath()), Files.readAllBytes(new File(photoDir, "s-A1-IMG_2.JPG").toPath()));
		assertTrue(new File(photoDir, "s-A1-IMG_2.xml").exists());
		// The unmarked photo is skipped.
		assertFalse(new File(photoDir, "s-A1-IMG_3.jpg").exists());
		// The original also goes to photoOrg under the same name.
		assertTrue(new File(root, "photoOrg/s-A1-IMG_1.jpg").exists());
		// getNextStartedService returns services in start order: SftpShareService first, then
		// UploadService.
		assertEquals(SftpShareService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A use where every copy succeeds closes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void useWithACopyThatFailsStaysOpenWithTheWarning() throws Exception {
		photo("IMG_4.jpg");
		new File(root, "photo").delete(); // no upload folder
		CameraRollActivity activity = Robolectric.buildActivity(CameraRollActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.useButton).performClick();
		// With nothing marked, the popup offers to use every listed photo.
		clickPopup("Use All These Photos");

		// The original still reaches photoOrg while the copy into the missing photo folder fails.
		assertTrue(new File(root, "photoOrg/s-A1-IMG_4.jpg").exists());
		// A failed copy keeps the screen open, and a dialog shows the message, which starts with
		// the screen's name and the failing step.
		assertFalse(activity.isFinishing());
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.startsWith("CameraRollActivity - copyFile error"));
	}

	@Test
	public void deleteAllEmptiesTheGrid() throws Exception {
		File jpg = photo("IMG_8.jpg");
		photo("IMG_9.jpg");
		CameraRollActivity activity = Robolectric.buildActivity(CameraRollActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.deleteButton).performClick();
		// Deletion posts its grid update to the main looper, so the looper is idled again before
		// the count is read.
		clickPopup("Delete All These Photos");
		idle();
		assertFalse(jpg.exists());
		assertEquals(0, ((GridView) activity.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void recyclerUseAfterThePhoneNumberQueuesEveryPhotoAndALongTapShowsIt() throws Exception {
		File jpg = photo("IMG_5.jpg");
		// This screen copies tmptext.xml, not tmp.xml, next to each photo.
		Files.write(new File(root, "tmptext.xml").toPath(), "<data>text</data>".getBytes());
		CameraRollRecyclerActivity activity = Robolectric.buildActivity(CameraRollRecyclerActivity.class).setup().get();
		idle();
		RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerview);
		// A long tap on the first item records an Intent for CameraRollImage; Robolectric does not
		// launch it, so the next line builds that screen from it.
		rv.getChildAt(0).performLongClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		CameraRollImage image = Robolectric.buildActivity(CameraRollImage.class, view).setup().get();
		// The image screen shows the full source path and loads the bitmap into its view.
		assertEquals(jpg.getPath(), ((TextView) image.findViewById(R.id.tvFileName)).getText().toString());
		assertNotNull(((ImageView) image.findViewById(R.id.imageView)).getDrawable());

		activity.findViewById(R.id.useButton).performClick();
		// Use first opens the phone-number screen; nothing is queued until that screen returns.
		Intent phone = shadowOf(activity).getNextStartedActivity();
		assertEquals(EnterPhoneNoActivity.class.getName(), phone.getComponent().getClassName());
		// Sending RESULT_OK back from the phone-number screen starts the copying.
		shadowOf(activity).receiveResult(phone, Activity.RESULT_OK, null);

		// Names here are A1_ and the original name, with no s- prefix.
		assertTrue(new File(root, "photo/A1_IMG_5.jpg").length() > 0);
		assertEquals("<data>text</data>", new String(Files.readAllBytes(new File(root, "photo/A1_IMG_5.xml").toPath())));
		assertTrue(new File(root, "photoOrg/A1_IMG_5.jpg").length() > 0);
		// Unlike the grid screen, this screen deletes the source photo after queuing it.
		assertFalse(jpg.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
