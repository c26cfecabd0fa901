package com.valvodor.rain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * In-app scanner with the contract of the scanner app's SCAN intent: it decodes the camera's
 * preview frames (QR and the common 1D codes) and returns RESULT_OK with the decoded text in the
 * String extra "SCAN_RESULT". Back returns RESULT_CANCELED.
 */
public class ZxingBarcodeReader extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "ValvoDor - ZxingBarcodeReader ";
	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preview frames are landscape; so is the screen, so a 1D code lies along the frame rows.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.zxing_barcode_reader);
		holder = ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder();
		holder.addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
				BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
				BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
				BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			startPreview();
		} catch (RuntimeException e) {
			// No camera, camera in use or no permission: back to the caller, as a cancel.
			writeToAppLog(" - onResume camera: " + e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/**
	 * Started here and again once the surface exists, so frames come even before (or without)
	 * surfaceCreated.
	 */
	private void startPreview() {
		try {
			if (hasSurface) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			writeToAppLog(" - setPreviewDisplay: " + e);
		}
		camera.setOneShotPreviewCallback(this);
		camera.startPreview();
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	/**
	 * Decodes one NV21 frame (its Y plane) at the preview size the camera reports; on no code the
	 * next frame is asked for.
	 */
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			writeToAppLog(" - SCAN_RESULT=" + result.getText());
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
			finish();
		} catch (NotFoundException e) {
			cam.setOneShotPreviewCallback(this);
		} finally {
			reader.reset();
		}
	}

	private void writeToAppLog(String msg) {
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date());
		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(new File(getExternalFilesDir(null), "log/Application.log"), true));
			pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
