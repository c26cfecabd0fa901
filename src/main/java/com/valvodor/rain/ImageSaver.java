package com.valvodor.rain;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves each photo on its own thread, after the photos queued before it. From the camera's JPEG it
 * writes, in the app's external files dir: tmp.jpg as taken, tmpA.jpg turned upright at full size,
 * tmp640.jpg at the output size, and tmp640WithFrame.jpg with the banner frame (and the ID text in
 * auto-create mode) when an overlay preference is on.
 */
public class ImageSaver {
	private final MyApplicationInterface applicationInterface;
	private Thread last_thread;

	ImageSaver(MyApplicationInterface applicationInterface) {
		this.applicationInterface = applicationInterface;
	}

	/** data is the JPEG the camera gave; rotation turns it upright (0, 90, 180 or 270). */
	public synchronized void saveImage(final byte[] data, final int rotation) {
		applicationInterface.setLastImage();
		final Thread previous = last_thread;
		last_thread = new Thread() {
			@Override
			public void run() {
				waitFor(previous);
				save(data, rotation);
			}
		};
		last_thread.start();
	}

	/** Blocks until every queued image is saved. */
	public void waitUntilDone() {
		Thread thread;
		synchronized( this ) {
			thread = last_thread;
		}
		waitFor(thread);
	}

	private static void waitFor(Thread thread) {
		try {
			if( thread != null )
				thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void save(byte[] data, int rotation) {
		PreviewMainActivity main = applicationInterface.getMainActivity();
		File dir = main.getExternalFilesDir(null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		try {
			FileOutputStream out = new FileOutputStream(main.getTmpFilePath());
			try {
				out.write(data);
			} finally {
				out.close();
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if( rotated != bitmap )
				bitmap.recycle();
			write(rotated, new File(dir, "tmpA.jpg"), prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, "75"));

			// the output size is 4:3 landscape; a portrait photo gets it turned
			boolean portrait = rotated.getHeight() > rotated.getWidth();
			Bitmap scaled = Bitmap.createScaledBitmap(rotated, portrait ? main.getOutImageHeight() : main.getOutImageWidth(),
					portrait ? main.getOutImageWidth() : main.getOutImageHeight(), true);
			String quality = prefs.getString("pref_upload_jpeg_quality", "75");
			write(scaled, new File(dir, "tmp640.jpg"), quality);

			boolean text = prefs.getBoolean("pref_upload_save_with_overlay_text", true);
			if( text || prefs.getBoolean("pref_upload_save_with_overlay_frame", true) || prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, false) ) {
				Bitmap framed = scaled.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(framed);
				// the activity turned the landscape frame to portrait; a landscape photo turns it back
				Bitmap frame = portrait ? main.getPframeBitmap() : main.getFrameBitmap();
				if( frame != null && !portrait ) {
					Matrix back = new Matrix();
					back.postRotate(-90);
					frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), back, true);
				}
				if( frame != null )
					canvas.drawBitmap(frame, null, new Rect(0, 0, framed.getWidth(), framed.getHeight()), null);
				if( text && prefs.getString("pref_scanid_prompt_me", "Barcodes").equalsIgnoreCase("Barcodes") && prefs.getBoolean("pref_auto_generate_mode", true) ) {
					Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					paint.setTextSize(36);
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					String side = portrait ? "pt" : "ls";
					int left = Integer.parseInt(prefs.getString("pref_overlay_left_" + side, "200"));
					int bottom = Integer.parseInt(prefs.getString("pref_overlay_bottom_" + side, portrait ? "100" : "90"));
					canvas.drawText(main.getGroupNameCameraId() + prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, ""), left, framed.getHeight() - bottom, paint);
				}
				write(framed, new File(dir, "tmp640WithFrame.jpg"), quality);
			}
			applicationInterface.writeToAppLog("saved " + main.getTmpFilePath() + " and its working copies");
		} catch (IOException e) {
			applicationInterface.writeToAppLog("saving the photo failed " + e);
		}
	}

	private static void write(Bitmap bitmap, File file, String quality) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(quality), out);
		out.close();
	}
}
