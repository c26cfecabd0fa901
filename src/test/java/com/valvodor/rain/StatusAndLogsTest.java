/*
 * Drives CheckUploadStatus and the screens reached from its More popup: the list of waiting
 * uploads, DeleteFolder, ShowLog, EmailPhoto and the settings export. Files are placed under the
 * app's external files folder before each screen is built. The helper more() and clickPopup()
 * press entries of the latest popup window. Robolectric only records the Activities that screens
 * start, so each test builds the next screen from the recorded intent by hand. sent() follows that
 * chain through EmailLog to the attached file URI.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainMenu's Check Upload Status and the tools of its More menu. */
@RunWith(RobolectricTestRunner.class)
public class StatusAndLogsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File root;

	@Before
	public void setUp() {
		// The screens under test read log/, photo/ and photoOrg/ below this root, so those folders
		// exist before any Activity is built.
		root = app.getExternalFilesDir(null);
		for (String dir : new String[] {"log", "photo", "photoOrg"}) {
			new File(root, dir).mkdirs();
		}
	}

	/**
	 * Creates missing parent folders and a one-byte file. It returns the file so callers can chain
	 * getParentFile() to get the folder it was put in.
	 */
	private static File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "x".getBytes());
		return file;
	}

	/** Opens CheckUploadStatus's More menu, clicks one entry and starts the screen it asks for. */
	private static <T extends Activity> T more(Activity status, int button, Class<T> next) {
		// The entry is looked up in the latest popup window's content view, not in the Activity.
		// Its click only records the next intent, which is then built and set up as type next.
		status.findViewById(R.id.btnMore).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return Robolectric.buildActivity(next, shadowOf(status).getNextStartedActivity()).setup().get();
	}

	/**
	 * The caller must open the popup first. Otherwise getLatestPopupWindow() returns an older
	 * popup or none.
	 */
	private static void clickPopup(int button) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	@Test
	public void checkUploadStatusListsTheWaitingPhotosAndSurvivesASecondResume() throws Exception {
		// Both files of one upload are written, but the list shows only the .jpg, so the expected
		// count is 1.
		write(new File(root, "photo/s-A1-IMG_1.jpg"));
		write(new File(root, "photo/s-A1-IMG_1.xml"));
		ActivityController<CheckUploadStatus> controller = Robolectric.buildActivity(CheckUploadStatus.class).setup();
		CheckUploadStatus status = controller.get();
		TextView text = (TextView) status.findViewById(R.id.uploadStatus);
		ListView list = (ListView) status.findViewById(R.id.toUploadListView);
		assertEquals(" Items to be Upload: 1", text.getText().toString());
		assertEquals(1, list.getCount());
		assertEquals("s-A1-IMG_1.jpg", list.getItemAtPosition(0));
		// Setting up the screen also starts UploadService.
		assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// After a pause and a second resume the screen must still react to NEW_UPLOAD_DETECTED.
		// The refresh to 0 below shows its receiver is still registered.
		controller.pause().resume();
		new File(root, "photo/s-A1-IMG_1.jpg").delete();
		new File(root, "photo/s-A1-IMG_1.xml").delete();
		app.sendBroadcast(new Intent(UploadService.NEW_UPLOAD_DETECTED));
		// Delivers the queued broadcast on the main looper before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" Items to be Upload: 0", text.getText().toString());
		assertEquals(0, list.getCount());
		controller.pause().stop().destroy();
	}

	@Test
	public void deleteFolderRemovesTheChosenFolderOnly() throws Exception {
		File chosen = write(new File(root, "photo-2024-05-01/s-A1-IMG_1.jpg")).getParentFile();
		File kept = write(new File(root, "photo-2024-05-02/s-A1-IMG_2.jpg")).getParentFile();
		CheckUploadStatus status = Robolectric.buildActivity(CheckUploadStatus.class).setup().get();
		DeleteFolder delete = more(status, R.id.btnDeleteFolder, DeleteFolder.class);

		ListView list = (ListView) delete.findViewById(R.id.deleteFolderListView);
		assertEquals(2, list.getCount());
		// The folder order of the list is not assumed, so the position holding the chosen name is
		// used.
		int pos = list.getItemAtPosition(0).equals(chosen.getName()) ? 0 : 1;
		list.performItemClick(list.getChildAt(pos), pos, pos);
		assertEquals("Delete " + chosen.getName() + "?", ((TextView) delete.findViewById(R.id.deleteFolderSelected)).getText().toString());
		delete.findViewById(R.id.btnDelete).performClick();

		assertFalse(chosen.exists());
		assertTrue(new File(kept, "s-A1-IMG_2.jpg").exists());
		// After the delete the list holds only the kept folder.
		assertEquals(1, list.getCount());
		assertEquals(chosen.getName() + " deleted", ((TextView) delete.findViewById(R.id.deleteFolderSelected)).getText().toString());
	}

	@Test
	public void emailLogSendsTheChosenLogAsAnAttachment() throws Exception {
		CheckUploadStatus status = Robolectric.buildActivity(CheckUploadStatus.class).setup().get();
		ShowLog showLog = more(status, R.id.btnShowLog, ShowLog.class);
		showLog.findViewById(R.id.btnSelectLog).performClick();
		// This popup chooses which log ShowLog shows; btnAppLog selects Application.log.
		clickPopup(R.id.btnAppLog);
		assertEquals("File: [Application.log]", ((TextView) showLog.findViewById(R.id.textViewFileName)).getText().toString());
		showLog.findViewById(R.id.btnEmailLog).performClick();
		// The second popup chooses which log file to e-mail, and that starts EmailLog.
		clickPopup(R.id.btnEmailApplicationLogFile);

		// EmailLog starts a chooser that wraps an ACTION_SEND intent. The log file travels as the
		// file URI in EXTRA_STREAM.
		EmailLog emailLog = Robolectric.buildActivity(EmailLog.class, shadowOf(showLog).getNextStartedActivity()).setup().get();
		Intent chooser = shadowOf(emailLog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(root, "log/Application.log")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** E-mail of an SFTP photo (photo/ empty) and of the exported settings, with the upload size. */
	@Test
	public void emailSftpPhotoAndSettingsAttachTheirFiles() throws Exception {
		// Only photoOrg/ holds the photo, and the assertion below expects exactly this original as
		// the attachment.
		File original = write(new File(root, "photoOrg/s-A1-IMG_1.jpg"));
		// commit() writes synchronously, so the value is present when the settings export runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_max_pixels", "1600").commit();
		CheckUploadStatus status = Robolectric.buildActivity(CheckUploadStatus.class).setup().get();
		EmailPhoto photos = more(status, R.id.btnEmailSmbPhoto, EmailPhoto.class);
		ListView list = (ListView) photos.findViewById(R.id.emailPhotoListView);
		// Makes the ListView create its item views, otherwise getChildAt(0) would have nothing to
		// click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		photos.findViewById(R.id.btnEmailPhoto).performClick();
		assertEquals(Uri.fromFile(original), sent(photos));

		// The settings export is another entry of the same More popup on the status screen.
		status.findViewById(R.id.btnMore).performClick();
		clickPopup(R.id.btnEmailSettingPref);
		assertEquals(Uri.fromFile(new File(root, "log/settingPref.xml")), sent(status));
		String xml = new String(Files.readAllBytes(new File(root, "log/settingPref.xml").toPath()));
		// The XML is the failure message, so a failing run shows what was exported.
		assertTrue(xml, xml.contains("<pref_max_pixels>1600</pref_max_pixels>"));
	}

	/** The one attachment of the e-mail that EmailLog, started by `from`, sends. */
	private static Uri sent(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checks that the recorded intent targets EmailLog before that screen is built from it.
		assertEquals(EmailLog.class.getName(), intent.getComponent().getClassName());
		EmailLog emailLog = Robolectric.buildActivity(EmailLog.class, intent).setup().get();
		// The chooser's EXTRA_INTENT carries the ACTION_SEND intent whose EXTRA_STREAM is the
		// single attachment.
		Intent send = shadowOf(emailLog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}
}
