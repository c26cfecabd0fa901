/*
 * Signs in on Rain against a local HTTP server whose data folder is a copy of stubs/server/sample,
 * reached through the http.proxy properties. Tests add accounts as accounts/<name>.properties
 * files, then type or scan an account and a location. They check which activity Rain starts next,
 * the preferences it stores, the dialogs it shows and the banner files it copies. AsyncTasks run
 * inline on the calling thread, and appNamePageFg is set before each test so that Rain starts
 * AppNamePage first, as start() asserts.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvodor.rain.stub.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Signing in on Rain against the vendor stand-in (stubs/server) with its sample account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private File data;
	private VendorServer server;
	/**
	 * Kept so that tests can pause and resume the same Rain instance.
	 */
	private ActivityController<Rain> controller;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("vendor");
		Path sample = new File("stubs/server/sample").toPath();
		// try-with-resources closes the directory stream that Files.walk opens.
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Each regular file is copied to the same relative path under data with its parent
				// folders created, so sample/x/y.txt becomes data/x/y.txt.
				if (!Files.isDirectory(p)) Files.copy(p, Files.createDirectories(data.toPath().resolve(sample.relativize(p)).getParent()).resolve(p.getFileName()));
			}
		}
		server = VendorServer.start(data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// AsyncTask work runs on the calling thread, so a sign-in's network step has finished
		// before the idle that follows the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ReflectionHelpers.setStaticField(Rain.class, "appNamePageFg", true); // a new process
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Rain start() {
		controller = Robolectric.buildActivity(Rain.class).setup();
		// AppNamePage is taken off the started-activity queue here, so each later next() call sees
		// what the sign-in started.
		assertEquals(AppNamePage.class.getName(), next(controller.get()));
		return controller.get();
	}

	private void account(String name, String text) throws Exception {
		// Written as key=value lines, one setting per line, which the server reads as the
		// account's data.
		Files.write(new File(data, "accounts/" + name + ".properties").toPath(), text.getBytes());
	}

	private static void signIn(Rain rain, String account, String location) {
		((EditText) rain.findViewById(R.id.accountName)).setText(account);
		((EditText) rain.findViewById(R.id.locationId)).setText(location);
		rain.findViewById(R.id.singIn).performClick();
		// Idling runs the result handling that the sign-in posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String next(Activity activity) {
		// getNextStartedActivity removes the intent from the queue and gives null when nothing was
		// started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static String status(Rain rain) {
		return ((TextView) rain.findViewById(R.id.startupStatus)).getText().toString();
	}

	private static void click(int button) {
		// Clicks the given button of the newest dialog, then idles so its handler's posted work
		// runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedSignInOpensMainMenuWithTheEventAndTheBannerFiles() throws Exception {
		Rain rain = start();
		for (int i = 0; i < 2; i++) { // the banner files are there after every sign-in
			signIn(rain, "demo", "1001");
			assertEquals(MainMenu.class.getName(), next(rain));
			assertEquals("Demo Wedding", prefs.getString("pref_event", null));
			assertEquals("demo", prefs.getString("pref_confirmed_account", null));
			assertEquals("txt", prefs.getString("pref_app_data_type", null));
			// A name without a dot gets .png, so header becomes header.png, while appdata.txt and
			// teplate1.xml keep their names.
			for (String f : new String[] {"header", "frame", "pframe", "appdata.txt", "background", "altframe", "altpframe",
					"teplate1.xml", "tepLandscapeGraphic", "tepPortraitGraphic"}) {
				String name = f.contains(".") ? f : f + ".png";
				// The server's files/demo copy and the app's banner copy must match byte for byte.
				assertArrayEquals(name, Files.readAllBytes(new File(data, "files/demo/" + name).toPath()),
						Files.readAllBytes(new File(rain.getExternalFilesDir(null), "banner/" + name).toPath()));
			}
		}
	}

	@Test
	public void rejectedAccountShowsItsMessageAndStays() {
		Rain rain = start();
		signIn(rain, "demo", "999"); // first attempt in the screen
		assertEquals("Your account information is invalid: Unknown account demo or location 999", status(rain));
		signIn(rain, "demo", "1001");
		assertEquals(MainMenu.class.getName(), next(rain));
		signIn(rain, "nobody", "1001"); // after a valid one
		assertEquals("Your account information is invalid: Unknown account nobody or location 1001", status(rain));
		// The refused sign-in starts nothing and keeps demo as the confirmed account.
		assertNull(next(rain));
		assertEquals("demo", prefs.getString("pref_confirmed_account", null));
	}

	@Test
	public void anAccountNameWithASpaceOrPlusSignsIn() throws Exception {
		account("Harbour Studio+2", "locationid=1001\nevent=Harbour Day\n");
		Rain rain = start();
		// The space and plus sign must reach the server intact, which the stored event Harbour Day
		// confirms.
		signIn(rain, "Harbour Studio+2", "1001");
		assertEquals(MainMenu.class.getName(), next(rain));
		assertEquals("Harbour Day", prefs.getString("pref_event", null));
	}

	@Test
	public void noServerOffersToContinueWithTheLastConfirmedAccount() {
		Rain rain = start();
		signIn(rain, "demo", "1001");
		next(rain);
		// With the server stopped, signing in as other gets no answer, so Rain offers the last
		// confirmed demo/1001; the positive button signs in with it and stores demo.
		server.stop();
		signIn(rain, "other", "2002");
		assertNull(next(rain));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Continue using last valid credentials:\n[demo/1001]"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainMenu.class.getName(), next(rain));
		assertEquals("demo", prefs.getString("pref_signin_account", null));
	}

	@Test
	public void qrCodeSignsInThroughTheReaderAndAnInvalidCodeShowsTheDialog() throws Exception {
		account("qr", "locationid=10012024\nevent=QR Party\n"); // no app files: no <appfiles>
		Rain rain = start();
		rain.findViewById(R.id.signInQRCode).performClick();
		Intent scan = shadowOf(rain).getNextStartedActivity();
		// The reader is built from the scan intent, and its camera field is read by reflection to
		// learn the preview size.
		ZxingBarcodeReader reader = Robolectric.buildActivity(ZxingBarcodeReader.class, scan).setup().get();
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Encodes the payload at exactly the preview size, so every pixel has a QR module value.
		BitMatrix qr = new QRCodeWriter().encode("RAIN:qr,10012024", BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds width*height luminance bytes followed by half as many chroma bytes,
		// so a 640x480 preview gives 307200 + 153600 = 460800 bytes; the chroma is filled with
		// 128.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		// i % width is the column and i / width the row, row by row; a dark module becomes
		// luminance 0 and a light one 255.
		for (int i = 0; i < size.width * size.height; i++) nv21[i] = qr.get(i % size.width, i / size.width) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(nv21);
		// The reader's result code and intent are passed back to Rain as if that activity had
		// finished.
		shadowOf(rain).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainMenu.class.getName(), next(rain));
		assertEquals("QR Party", prefs.getString("pref_event", null));
		// The location field is filled from the part of the code after the comma.
		assertEquals("10012024", ((EditText) rain.findViewById(R.id.locationId)).getText().toString());

		prefs.edit().putString("pref_barcode_reader", "3rd Party App").commit();
		// Pausing and resuming makes Rain pick up the third-party reader setting, so a scan now
		// goes out as a SCAN action intent.
		controller.pause().resume();
		for (String code : new String[] {"demo,10012024", "RAIN:", "RAIN:qr,", "RAIN:qr,77-31-99"}) {
			// Reset so that the dialog checked below cannot be the previous code's dialog.
			ShadowAlertDialog.reset();
			rain.findViewById(R.id.signInQRCode).performClick();
			scan = shadowOf(rain).getNextStartedActivity();
			assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
			// Each of the four codes returns as SCAN_RESULT and gets the same invalid-code dialog.
			shadowOf(rain).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
			assertEquals(code, "Invalid QR Code. Please try again.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void expiredSftpShowsTheExpiryDialogAndTurnOffStopsTheCopy() throws Exception {
		// smbenabled with a past smbexpires date, together with copy to SFTP on, stops the sign-in
		// at an expiry dialog.
		account("sftp", "locationid=1001\nevent=Gala\nsmbenabled=true\nsmbexpires=2001-01-31\n");
		prefs.edit().putBoolean("pref_copy_to_sftp_server", true).commit();
		Rain rain = start();
		signIn(rain, "sftp", "1001");
		assertNull(next(rain));
		assertEquals("SFTP/SMB Enable Expire", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The positive button continues to MainMenu and turns off copy to SFTP.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainMenu.class.getName(), next(rain));
		assertFalse(prefs.getBoolean("pref_copy_to_sftp_server", true));

		Files.write(new File(rain.getExternalFilesDir(null), "photoOrg/1.jpg").toPath(), new byte[] {1});
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		controller.pause().resume();
		// A file waits in photoOrg, but with the copy off, resuming Rain starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void customXmlSettingsKeepTheirTypes() throws Exception {
		Path xml = new File(data, "files/demo/customXMLSettings.xml").toPath();
		// Inserts an empty pref_camera_id element ahead of pref_use_server_setting in the
		// account's custom settings.
		Files.write(xml, new String(Files.readAllBytes(xml)).replace("  <pref_use_server_setting>",
				"  <pref_camera_id></pref_camera_id>\n  <pref_use_server_setting>").getBytes());
		prefs.edit().putBoolean("pref_use_server_setting", true).commit();
		Rain rain = start();
		signIn(rain, "demo", "1001");
		assertEquals("CustomSetting has been load from your cloud account.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainMenu.class.getName(), next(rain));
		assertEquals(Boolean.TRUE, prefs.getAll().get("pref_use_server_setting"));
		assertEquals(Boolean.FALSE, prefs.getAll().get("pref_show_reprint"));
		assertEquals("off", prefs.getAll().get("pref_flash_mode"));
		// Booleans come back as Boolean, the flash mode as a string, and the empty element as an
		// empty string.
		assertEquals("", prefs.getAll().get("pref_camera_id"));
		// The test passes only if this second Rain reads the typed values back without throwing.
		Robolectric.buildActivity(Rain.class).setup(); // reads them back with their types
	}

	@Test
	public void resumeDeletesDatedPhotoFoldersOlderThanTheKeptDays() throws Exception {
		// Uploaded photos are kept 1 day and original photos 3 days.
		prefs.edit().putString("pref_days_keep_upload_file", "1").putString("pref_days_keep_original_file", "3").commit();
		File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Kept: today's photo- folder and the photoOrg- folder from 6 days back; deleted:
		// yesterday's photo- folder and a photoOrg- folder from 7 days back with a -1 suffix.
		String[] kept = {"photo-" + day(0), "photoOrg-" + day(-6)};
		String[] old = {"photo-" + day(-1), "photoOrg-" + day(-7) + "-1"};
		// Each folder gets a file, so the deletion has to remove folders that are not empty.
		for (String dir : new String[] {kept[0], kept[1], old[0], old[1]}) Files.write(Files.createDirectories(new File(root, dir).toPath()).resolve("a.jpg"), new byte[] {1});
		start();
		for (String dir : kept) assertTrue(dir, new File(root, dir).isDirectory());
		for (String dir : old) assertFalse(dir, new File(root, dir).exists());
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// The US locale keeps the digits of the yyyy-MM-dd name ASCII, whatever the default locale
		// is.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}
}
