/*
 * Drives one camera session end to end under Robolectric with native graphics. CameraActivity
 * starts PreviewMainActivity for a result, and the preview's take, retake, use and cancel buttons
 * are tapped. The files and preferences that the use step writes are then checked, and the
 * preview's OK is fed back so CameraActivity shows the photo. The shadow camera below supplies the
 * JPEG bytes for every take, so the saved photo's size and rotation can be measured. A last
 * preview runs with tmp.xml removed, so the use step fails and stays on screen.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** A photo session takes, retakes and uses a photo; Cancel returns RESULT_CANCELED. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoSessionTest.ShadowJpegCamera.class)
public class PhotoSessionTest {
	/** Robolectric's camera hands the picture callback no bytes; this one hands a 640x480 JPEG. */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera {
		/**
		 * Replaces Camera.takePicture for every Camera in this class; the shutter and raw
		 * callbacks are ignored and only the jpeg callback is called, inside the takePicture call
		 * itself, so a tap on take has its picture before performClick returns.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Landscape 640x480: the later checks rely on width and height differing to see the 90
			// degree turn, and on the shown bitmap being 640 high.
			Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The Camera argument is passed as null, so the picture handler gets bytes but no
			// camera instance.
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	public void sessionTakesRetakesAndUsesAPhoto() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Granted on the application shadow before any activity is built, because setup() runs
		// onCreate and onResume at once.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Only camera id 0 is registered, facing back with sensor orientation 90; that orientation
		// is what swaps width and height in the saved photo checked below.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// what the first start and the entry screen leave: folders, tmp.xml, the customer's barcode
		File root = app.getExternalFilesDir(null);
		new File(root, "banner").mkdirs();
		new File(root, "log").mkdirs();
		// The barcode in tmp.xml matches the preference set next and appears in the saved file
		// names; deleting this file later is what makes the use step fail.
		FileWriter xml = new FileWriter(new File(root, "tmp.xml"));
		xml.write("<data><barcode>0612123456</barcode></data>");
		xml.close();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "0612123456").commit();

		// setup() runs create, start and resume, so by the time it returns CameraActivity has
		// already started the preview screen for a result.
		ActivityController<CameraActivity> session = Robolectric.buildActivity(CameraActivity.class).setup();
		ShadowActivity.IntentForResult started = shadowOf(session.get()).getNextStartedActivityForResult();
		assertEquals(PreviewMainActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 4 is the one that receiveResult answers further down.
		assertEquals(4, started.requestCode);

		// The preview is built from the exact intent CameraActivity sent, so it gets the same
		// extras.
		PreviewMainActivity preview = Robolectric.buildActivity(PreviewMainActivity.class, started.intent).setup().get();
		View take = preview.findViewById(R.id.take_photo);
		View use = preview.findViewById(R.id.btnUse);
		View retake = preview.findViewById(R.id.btnRetake);
		assertEquals(View.VISIBLE, take.getVisibility());
		assertEquals(View.INVISIBLE, use.getVisibility());
		// Take hides itself and shows Use; Retake reverses this, which the next checks trace both
		// ways.
		take.performClick();
		assertEquals(View.INVISIBLE, take.getVisibility());
		assertEquals(View.VISIBLE, use.getVisibility());
		retake.performClick();
		assertEquals(View.VISIBLE, take.getVisibility());
		assertEquals(View.INVISIBLE, retake.getVisibility());
		take.performClick();
		// A second take, then Use, produces the only photo of the session, hence the counter 01 in
		// the names below.
		use.performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(preview.isFinishing());
		assertTrue(new File(root, "tmp.jpg").exists());
		// The name is s-, then the barcode from the preference, then the two-digit counter:
		// s-0612123456-01.jpg.
		Bitmap photo = BitmapFactory.decodeFile(new File(root, "photo/s-0612123456-01.jpg").getPath());
		assertEquals(preview.getOutImageHeight(), photo.getWidth()); // turned upright by the back camera's 90 degrees
		assertEquals(preview.getOutImageWidth(), photo.getHeight());
		assertTrue(new File(root, "photo/s-0612123456-01.xml").exists());
		// The last image path is stored as the bare file name, while the session list holds the
		// name without its .jpg extension.
		assertEquals("s-0612123456-01.jpg", prefs.getString("pref_last_auto_create_barcode_img_path", null));
		assertEquals("s-0612123456-01", prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, null));

		// The preview's OK goes back with no data intent; CameraActivity then shows the stored
		// photo, which is 640 high because the 640x480 frame was turned upright.
		shadowOf(session.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
		ImageView shown = (ImageView) session.get().findViewById(R.id.imgPreview);
		assertEquals(640, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());

		// A fresh preview from the same intent is cancelled before any take.
		PreviewMainActivity cancelled = Robolectric.buildActivity(PreviewMainActivity.class, started.intent).setup().get();
		cancelled.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());

		new File(root, "tmp.xml").delete(); // a copy that fails keeps the screen with the warning
		// With tmp.xml gone, Use shows an alert whose message starts with the copy error text, and
		// the activity does not finish.
		PreviewMainActivity failed = Robolectric.buildActivity(PreviewMainActivity.class, started.intent).setup().get();
		failed.findViewById(R.id.take_photo).performClick();
		failed.findViewById(R.id.btnUse).performClick();
		assertFalse(failed.isFinishing());
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.startsWith("MyApplicationInterface - copy error"));
	}
}
