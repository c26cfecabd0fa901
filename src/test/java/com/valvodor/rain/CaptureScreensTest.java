/*
 * Runs the capture screens under Robolectric with two shadows that act as a device does.
 * DeviceCamera returns a real 640x480 JPEG from takePicture and throws once the camera is
 * released, and DeviceActivity keeps the result code from the first finish(). Each test stores the
 * preferences a screen reads and starts the screen by explicit Intent. take then creates the
 * preview surface, taps Take and builds the review screen from the Intent started with request
 * code 8, and returnResult answers that Intent. The asserts check the files in photo, photoOrg and
 * photoTmp, the preferences saved and the result codes each screen returns.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/** The earlier capture screens, started by an explicit Intent as the host starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureScreensTest.DeviceCamera.class, CaptureScreensTest.DeviceActivity.class})
public class CaptureScreensTest {
	/** ShadowCamera hands takePicture no bytes and ignores release; this one gives a real JPEG and fails after release, as a device does. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The Camera this shadow is attached to, handed to the JPEG callback as the camera a
		 * device would pass.
		 */
		@RealObject Camera real;

		private void inUse() {
			// Once release() has run, both shadowed calls throw, so a screen that goes on using a
			// released camera fails the test.
			if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			inUse();
			return super.getParameters();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			inUse();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank 640x480 bitmap at quality 90 gives real JPEG bytes that the screens can
			// decode, scale and save.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The shutter callback runs first, then the JPEG callback, both synchronously inside
			// takePicture; the raw callback gets nothing.
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	/** As on a device, the caller gets the result set when finish() first runs, not a later one. */
	@Implements(Activity.class)
	public static class DeviceActivity extends ShadowActivity {
		/**
		 * Null until the first finish(); later finish calls leave it unchanged.
		 */
		Integer result;

		@Implementation
		protected void finish() {
			if (result == null) result = getResultCode();
			super.finish();
		}
	}

	private static int result(Activity screen) {
		// Unboxing throws a NullPointerException if the screen never called finish().
		return ((DeviceActivity) Shadow.extract(screen)).result;
	}

	private Context app;
	private File root;
	private SharedPreferences prefs;
	// The Intent the last take started, kept so returnResult can answer it.
	private Intent review;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		root = app.getExternalFilesDir(null);
		// what sign-in (Rain) and the entry screen leave behind
		new File(root, "log").mkdirs();
		new File(root, "banner").mkdirs();
		// tmp.xml holds the customer data copied beside each saved photo; one test deletes it to
		// make that copy fail.
		FileOutputStream xml = new FileOutputStream(new File(root, "tmp.xml"));
		xml.write("<customer/>".getBytes());
		xml.close();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Registers an accelerometer with the shadow SensorManager so that a screen asking for one
		// finds it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Lets the screen's surface appear and taps Take; returns the review screen it opened with request code 8. */
	private <T extends Activity> T take(Activity screen, Class<T> cls) {
		// The screen is itself the surface callback, and it gets the fake holder of its own
		// preview view.
		SurfaceHolder.Callback callback = (SurfaceHolder.Callback) screen;
		SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(screen.findViewById(R.id.preview))).getFakeSurfaceHolder();
		// Calls the two callbacks in the order a device uses, created before changed, with a
		// 480x640 size.
		callback.surfaceCreated(holder);
		callback.surfaceChanged(holder, 0, 480, 640);
		screen.findViewById(R.id.btnTake).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// Both review screens are started for a result with request code 8; the preferences decide
		// which class is started.
		assertEquals(8, started.requestCode);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		review = started.intent;
		return Robolectric.buildActivity(cls, review).setup().get();
	}

	private <T extends Activity> T start(Class<T> cls) {
		// An explicit Intent with no extras, so the screen has only preferences and files to work
		// from.
		return Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
	}

	private void returnResult(Activity screen, int code) {
		shadowOf(screen).receiveResult(review, code, null);
	}

	@Test
	public void previewTakeThenUseFilesThePhotoAndReturnsOk() {
		// Barcodes with auto-generate off and customer B1 selects the manual customer-id path;
		// camera id 7 appears in the file name as c7.
		prefs.edit().putString("pref_scanid_prompt_me", "Barcodes").putBoolean("pref_auto_generate_mode", false)
				.putString("pref_customer_id", "B1").putBoolean("pref_copy_to_sftp_server", true)
				.putBoolean("pref_camera_id_checked", true).putString("pref_camera_id", "7").commit();
		PreviewActivity preview = start(PreviewActivity.class);
		RetakeUse retakeUse = take(preview, RetakeUse.class);
		// Take alone writes the full JPEG and three more versions of it into root before any
		// choice is made.
		for (String name : new String[] {"tmp.jpg", "tmpA.jpg", "tmp640.jpg", "tmp640WithFrame.jpg"}) {
			assertTrue(name, new File(root, name).length() > 0);
		}

		retakeUse.findViewById(R.id.btnUse).performClick();
		assertEquals(Activity.RESULT_OK, result(retakeUse));
		// The saved name is s-, the customer id and the camera id, so here it starts s-B1_c7_.
		String jpg = prefs.getString("pref_last_barcode_img_path", "");
		assertTrue(jpg, jpg.startsWith("s-B1_c7_"));
		assertTrue(new File(root, "photo/" + jpg).length() > 0);
		assertTrue(new File(root, "photo/" + jpg.replace(".jpg", ".xml")).exists());
		// The original in photoOrg has the same name without the two-character s- prefix.
		assertTrue(new File(root, "photoOrg/" + jpg.substring(2)).length() > 0);

		// OK passed back from the review screen finishes the preview screen with OK too.
		returnResult(preview, Activity.RESULT_OK);
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, result(preview));
	}

	@Test
	public void originalsGoToTheCardsDayFolderWhenSavingThemIsOn() throws IOException {
		File card = new File(System.getenv("SECONDARY_STORAGE")); // a mounted card: a readable folder that holds something
		// Making DCIM puts something in the card folder, as the comment above requires of a
		// mounted card.
		new File(card, "DCIM").mkdirs();
		try {
			prefs.edit().putString("pref_scanid_prompt_me", "Barcodes").putBoolean("pref_auto_generate_mode", false)
					.putString("pref_customer_id", "B1").putBoolean("pref_save_photo_to_ext_sd", true)
					.putBoolean("pref_save_org_photo_to_sdcard", true).commit();
			RetakeUse retakeUse = take(start(PreviewActivity.class), RetakeUse.class);
			retakeUse.findViewById(R.id.btnUse).performClick();

			// Originals go on the card into Valvodor/photoOrgSD- followed by today's date in
			// yyyy-MM-dd form.
			String[] originals = new File(card, "Valvodor/photoOrgSD-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).list();
			assertEquals(1, originals.length);
			// Exactly one original, named from customer id B1 without the s- prefix.
			assertTrue(originals[0], originals[0].startsWith("B1_"));
		} finally {
			// Reverse ordering deletes the deepest paths first, so each folder is empty by the
			// time it is removed, the card folder included.
			try (Stream<Path> files = Files.walk(card.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	public void useWithACopyThatFailsStaysOpenWithTheWarning() {
		prefs.edit().putString("pref_scanid_prompt_me", "Barcodes").putBoolean("pref_auto_generate_mode", false)
				.putString("pref_customer_id", "B1").commit();
		new File(root, "tmp.xml").delete(); // the entry screen left no customer data
		RetakeUse retakeUse = take(start(PreviewActivity.class), RetakeUse.class);
		retakeUse.findViewById(R.id.btnUse).performClick();

		// With no tmp.xml the copy fails: the screen stays open, and a dialog names RetakeUse and
		// copyFile.
		assertFalse(retakeUse.isFinishing());
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.startsWith("RetakeUse - copyFile error"));
	}

	@Test
	public void autoCreateModeFilesTheUploadCopyAndTheOriginal() {
		// Rain stores the auto-create mode as "Barcodes" with pref_auto_generate_mode (default true)
		prefs.edit().putString("pref_scanid_prompt_me", "Barcodes").putString("pref_auto_barcode_customer_id", "A1")
				.putBoolean("pref_copy_to_sftp_server", true).commit();
		RetakeUse retakeUse = take(start(PreviewActivity.class), RetakeUse.class);
		retakeUse.findViewById(R.id.btnUse).performClick();

		assertEquals(Activity.RESULT_OK, result(retakeUse));
		// In auto-create mode the name is s-, the auto customer id A1, a dash and a two-digit
		// number, 01 for this first photo.
		assertEquals("s-A1-01.jpg", prefs.getString("pref_last_auto_create_barcode_img_path", ""));
		assertTrue(new File(root, "photo/s-A1-01.jpg").length() > 0);
		// The original's name is kept in a separate preference and starts with A1_.
		String org = prefs.getString("pref_last_barcode_org_img_path", "");
		assertTrue(org, org.startsWith("A1_"));
		assertTrue(new File(root, "photoOrg/" + org).length() > 0);
	}

	@Test
	public void previewTakesAgainWhenUncoveredWithTheSamsungSettings() {
		prefs.edit().putBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, true).putBoolean(CDefPref.PREF_ISO_CHECKED, true)
				.putString(CDefPref.PREF_ISO, "400").commit();
		PreviewActivity preview = start(PreviewActivity.class);
		take(preview, RetakeUse.class);
		// The camera field is read directly so it can be compared after the second take.
		Camera first = preview.camera;
		// the review screen covers the preview; it comes back with neither OK nor retake
		preview.surfaceDestroyed(null);
		// A canceled result keeps the preview open for another take.
		returnResult(preview, Activity.RESULT_CANCELED);
		assertFalse(preview.isFinishing());

		// The second take succeeds only if the screen opened a camera again after its surface came
		// back.
		take(preview, RetakeUse.class);
		assertTrue(shadowOf(first).isReleased());
		assertNotSame(first, preview.camera);
		// The ISO preference of 400 is applied to the new camera's parameters under the key iso.
		assertEquals("400", preview.camera.getParameters().get("iso"));
	}

	@Test
	public void continueTakePhotoSavesThePhotoAndReturnsOne() {
		prefs.edit().putBoolean("pref_continue_take_photo", true).putString("pref_scanid_prompt_me", "Barcodes")
				.putString("pref_customer_id", "B2").putString("pref_image_display_time", "60000").commit();
		// registerStats takes total, free and available blocks: 90000 of 100000 is 90% free, so no
		// low-space dialog may appear.
		ShadowStatFs.registerStats(root, 100000, 90000, 90000); // 90% free
		PreviewActivity preview = start(PreviewActivity.class);
		// With continue-take-photo on, Take opens ContinueTakePhoto, which saves and queues the
		// photo with no Use tap.
		ContinueTakePhoto shown = take(preview, ContinueTakePhoto.class);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNotEquals("SD card free space low", String.valueOf(shadowOf(dialog).getTitle()));
		}
		String jpg = prefs.getString("pref_last_barcode_img_path", "");
		assertTrue(jpg, jpg.startsWith("s-B2_"));
		assertTrue(new File(root, "photo/" + jpg).length() > 0);
		assertTrue(new File(root, "photo/" + jpg.replace(".jpg", ".xml")).exists());
		assertEquals(UploadService.class.getName(), shadowOf(shown).getNextStartedService().getComponent().getClassName());

		// Back on the shown screen returns 1, the value of RESULT_FIRST_USER.
		shown.onBackPressed();
		assertEquals(1, result(shown));
		returnResult(preview, 1);
		// The preview screen passes that code on unchanged and finishes.
		assertEquals(Activity.RESULT_FIRST_USER, result(preview));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void photoFirstTakeAndUseFillPhotoTmp() {
		prefs.edit().putBoolean("pref_take_photo_first", true).commit();
		PhotoFirstPreviewActivity screen = start(PhotoFirstPreviewActivity.class);
		RetakeUse retakeUse = take(screen, RetakeUse.class);
		// Photo-first mode still writes tmpA.jpg when the photo is taken.
		assertTrue(new File(root, "tmpA.jpg").length() > 0);
		retakeUse.findViewById(R.id.btnUse).performClick();

		// Photo-first saves into photoTmp and keeps the name in its own preference.
		String jpg = prefs.getString("pref_last_photo_first_img_path", "");
		assertTrue(jpg, jpg.endsWith(".jpg"));
		assertTrue(new File(root, "photoTmp/" + jpg).length() > 0);
		returnResult(screen, Activity.RESULT_OK);
		assertEquals(Activity.RESULT_OK, result(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screenOffReleasesTheSharedCamera() {
		PhotoFirstPreviewActivity screen = start(PhotoFirstPreviewActivity.class);
		// After surfaceCreated the application object holds the camera in mCamera.
		screen.surfaceCreated(null);
		RainApplication rain = (RainApplication) app;
		Camera camera = rain.mCamera;

		// The screen-off broadcast is delivered on the main looper, hence the idle; afterwards the
		// shared camera is released and the field cleared.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(rain.mCamera);
	}
}
