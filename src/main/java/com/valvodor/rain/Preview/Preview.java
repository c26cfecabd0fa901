/*
 * Runs the live camera view on the old android.hardware.Camera API and walks it from opening to
 * photo review. openCamera checks the permissions, opens camera 0 and attaches the surface.
 * setupCamera then applies the stored preferences, sizes the SurfaceView, sets the display
 * orientation and starts the preview. takePicturePressed hands the JPEG and its rotation to the
 * image saver and switches the buttons to review, until startCameraPreview goes back to live view.
 * camera_controller is null whenever no camera is open, and is_preview_started decides whether a
 * picture may be taken.
 */
package com.valvodor.rain.Preview;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valvodor.rain.CDefPref;
import com.valvodor.rain.CameraController.CameraController;
import com.valvodor.rain.MyApplicationInterface;
import com.valvodor.rain.PreviewMainActivity;
import com.valvodor.rain.R;
import com.valvodor.rain.ToastBoxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The live camera view inside R.id.preview, on the android.hardware.Camera API. The camera is
 * opened in onResume and released in onPause. After a picture is taken the preview stays frozen
 * on the photo and Use/Retake show, until startCameraPreview.
 */
public class Preview implements SurfaceHolder.Callback {
	/** title, camera parameter, preference key, prefix of the stored value. */
	public static final String[][] CAMERA_OPTIONS = {
		{ "Flash", "flash-mode", CDefPref.getFlashPreferenceKey(0), "flash_" },
		{ "Focus", "focus-mode", CDefPref.getFocusPreferenceKey(0, false), "focus_mode_" },
		{ "ISO", "iso-speed", CDefPref.ISOPreferenceKey, "" },
		{ "White balance", "whitebalance", CDefPref.WhiteBalancePreferenceKey, "" },
		{ "Scene mode", "scene-mode", CDefPref.SceneModePreferenceKey, "" },
		{ "Color effect", "effect", CDefPref.ColorEffectPreferenceKey, "" } };

	/**
	 * Fixed at 0. Camera.open, both getCameraInfo calls and the resolution preference key all use
	 * this same id.
	 */
	private final int cameraId = 0;
	private final MyApplicationInterface applicationInterface;
	private final PreviewMainActivity main;
	private final SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set only by openCamera and cleared by closeCamera. It stays null when a permission is
	 * missing or opening throws.
	 */
	private CameraController camera_controller;
	/**
	 * True only between startCameraPreview and the next pausePreview, closeCamera or
	 * takePicturePressed.
	 */
	private boolean is_preview_started;

	public Preview(MyApplicationInterface applicationInterface, ViewGroup parent) {
		this.applicationInterface = applicationInterface;
		this.main = applicationInterface.getMainActivity();
		surfaceView = new SurfaceView(main);
		surfaceView.getHolder().addCallback(this);
		// Fills the parent until setupCamera replaces these layout params with the camera's aspect
		// ratio.
		parent.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface and the camera can become ready in either order. setPreviewDisplay is called
		// from here and from openCamera, so whichever comes second attaches the surface.
		surfaceHolder = holder;
		setPreviewDisplay();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		// Passing the now-null holder detaches the surface from the camera before the surface goes
		// away.
		setPreviewDisplay();
	}
	private void setPreviewDisplay() {
		// Without a camera the holder is only kept; openCamera attaches it later.
		if( camera_controller == null )
			return;
		try {
			camera_controller.getCamera().setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			applicationInterface.writeToAppLog("setPreviewDisplay failed " + e);
		}
	}

	public void onResume() {
		openCamera();
	}
	public void onPause() {
		closeCamera();
	}
	public void onDestroy() {
		closeCamera();
	}
	public void onSaveInstanceState(Bundle state) {
		// nothing to keep: the back camera is always used and its settings live in the preferences
	}

	/** The camera opens only with the CAMERA and storage permissions; without them they are asked for. */
	private void openCamera() {
		if( ContextCompat.checkSelfPermission(main, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
			// Returns with camera_controller still null, so retryOpenCamera can open the camera
			// once the permission is granted.
			applicationInterface.requestCameraPermission();
			return;
		}
		if( ContextCompat.checkSelfPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			applicationInterface.requestStoragePermission();
			return;
		}
		try {
			// CameraController throws RuntimeException when the camera cannot be opened; the
			// failure is logged and toasted and the controller stays null.
			camera_controller = new CameraController(cameraId);
		} catch (RuntimeException e) {
			applicationInterface.writeToAppLog("failed to open camera " + e);
			showToast(null, "Failed to open camera");
			return;
		}
		// The display is attached before setupCamera, which starts the preview.
		setPreviewDisplay();
		setupCamera(false);
	}
	private void closeCamera() {
		if( camera_controller != null ) {
			// Stops the preview before release, and clearing is_preview_started makes
			// takePicturePressed ignore presses until the camera is open again.
			camera_controller.getCamera().stopPreview();
			camera_controller.release();
			camera_controller = null;
			is_preview_started = false;
		}
	}
	public void reopenCamera() {
		closeCamera();
		// Opening again re-runs setupCamera, so changed preferences take effect.
		openCamera();
	}
	public void retryOpenCamera() {
		if( camera_controller == null )
			openCamera();
	}

	/** Applies the stored camera settings, starts the preview and lets the activity set up its controls. */
	public void setupCamera(boolean take_photo) {
		if( camera_controller == null )
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		Camera.Parameters parameters = camera_controller.getParameters();
		for( String[] option : CAMERA_OPTIONS ) {
			String value = prefs.getString(option[2], "");
			List<String> values = camera_controller.getSupportedValues(option[1]);
			// Each stored value is stripped of its prefix and set only if the camera lists it. For
			// example, "flash_auto" sets flash-mode to "auto" when "flash-mode-values" contains
			// "auto". An unlisted or unprefixed value leaves the camera's own setting.
			if( value.startsWith(option[3]) && values != null && values.contains(value.substring(option[3].length())) )
				parameters.set(option[1], value.substring(option[3].length()));
		}
		// stored as "width height" by CameraPrefActivity
		String [] resolution = prefs.getString(CDefPref.getResolutionPreferenceKey(cameraId), "").split(" ");
		for( Camera.Size size : parameters.getSupportedPictureSizes() ) {
			// Only an exact two-token match such as "4000 3000" against a supported size changes
			// the picture size; otherwise it stays as the camera had it.
			if( resolution.length == 2 && resolution[0].equals("" + size.width) && resolution[1].equals("" + size.height) )
				parameters.setPictureSize(size.width, size.height);
		}
		// the largest preview size of the picture's shape
		Camera.Size picture = parameters.getPictureSize();
		Camera.Size best = null;
		for( Camera.Size size : parameters.getSupportedPreviewSizes() ) {
			// Cross-multiplying compares the aspect ratios without division, and the widest match
			// wins. With a 4000x3000 picture, a 1440x1080 preview matches because 1440*3000 =
			// 1080*4000 = 4,320,000. If no size matches, the preview size is left unchanged.
			if( size.width * picture.height == size.height * picture.width && (best == null || size.width > best.width) )
				best = size;
		}
		if( best != null )
			parameters.setPreviewSize(best.width, best.height);
		try {
			// The stored compensation is trimmed and applied only inside the camera's min..max
			// range. Text that is not a number is logged and skipped.
			int exposure = Integer.parseInt(prefs.getString(CDefPref.ExposurePreferenceKey, "0").trim());
			if( exposure >= parameters.getMinExposureCompensation() && exposure <= parameters.getMaxExposureCompensation() )
				parameters.setExposureCompensation(exposure);
		} catch (NumberFormatException e) {
			applicationInterface.writeToAppLog("preference_exposure is no number");
		}
		if( parameters.isAutoExposureLockSupported() )
			parameters.setAutoExposureLock(prefs.getBoolean(CDefPref.ExposureLockPreferenceKey, false));
		// All settings above go to the camera in this one setParameters call.
		camera_controller.setParameters(parameters);

		// the portrait screen shows the preview turned, so its height is width * long side / short side
		Camera.Size previewSize = camera_controller.getParameters().getPreviewSize();
		int width = main.getResources().getDisplayMetrics().widthPixels;
		// For example, a 1080 px wide screen with a 1440x1080 preview gives a height of
		// 1080*1440/1080 = 1440.
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, width * previewSize.width / previewSize.height, Gravity.CENTER));
		setCameraDisplayOrientation();
		startCameraPreview();
		applicationInterface.cameraSetup();
	}

	public void setCameraDisplayOrientation() {
		if( camera_controller == null )
			return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = main.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		// For a back camera mounted at 90 on a display at ROTATION_0, (90 - 0 + 360) % 360 = 90.
		// For a front camera at 270, (360 - 270) % 360 = 90, which also undoes the mirror.
		int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
		camera_controller.getCamera().setDisplayOrientation(result);
	}

	/** The turn that makes the picture upright for the way the device is held. */
	private int getImageRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int orientation = main.getMainUI().getCurrentOrientation();
		// For a back camera at 90 with the device held at orientation 0, the result is 90.
		// ImageSaver rotates the bitmap by this amount.
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation - orientation + 360) % 360 : (info.orientation + orientation) % 360;
	}

	public void pausePreview(boolean stop) {
		// Only a running preview is stopped; the flag keeps takePicturePressed from firing while
		// paused.
		if( camera_controller != null && is_preview_started ) {
			camera_controller.getCamera().stopPreview();
			is_preview_started = false;
		}
	}

	/** Live preview with the take button; Use, Retake, Share and Trash hide. */
	public void startCameraPreview() {
		if( camera_controller == null )
			return;
		camera_controller.getCamera().startPreview();
		is_preview_started = true;
		showReviewButtons(false);
	}

	private void showReviewButtons(boolean review) {
		// The take button and the four review buttons are shown in turn, never together.
		main.findViewById(R.id.take_photo).setVisibility(review ? View.INVISIBLE : View.VISIBLE);
		for( int id : new int[] { R.id.btnUse, R.id.btnRetake, R.id.share, R.id.trash } )
			main.findViewById(id).setVisibility(review ? View.VISIBLE : View.INVISIBLE);
	}

	/** The camera's JPEG goes to the image saver; the preview stays on the photo and Use/Retake show. */
	public void takePicturePressed(boolean photo_snapshot) {
		if( camera_controller == null || !is_preview_started )
			return;
		// Cleared before takePicture, so a second press before the callback is ignored. Camera
		// stops its preview after taking a picture, which leaves the photo frozen on screen.
		is_preview_started = false;
		// Computed at press time and captured by the callback, so turning the device afterwards
		// does not change the saved photo.
		final int rotation = getImageRotation();
		applicationInterface.writeToAppLog("takePicture rotation=" + rotation);
		camera_controller.getCamera().takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// saveImage queues the write on its own thread, so the review buttons show without
				// waiting for the files.
				applicationInterface.getImageSaver().saveImage(data, rotation);
				showReviewButtons(true);
			}
		});
	}

	public CameraController getCameraController() {
		return camera_controller;
	}

	public void showToast(ToastBoxer toastBoxer, int message_id) {
		showToast(toastBoxer, main.getResources().getString(message_id));
	}
	public void showToast(ToastBoxer toastBoxer, String message) {
		Toast toast = Toast.makeText(main, message, Toast.LENGTH_SHORT);
		if( toastBoxer != null ) {
			// Cancelling the previous toast of the same boxer keeps rapid messages from piling up.
			if( toastBoxer.toast != null )
				toastBoxer.toast.cancel();
			toastBoxer.toast = toast;
		}
		toast.show();
	}

	public boolean supportsExposureLock() {
		return camera_controller != null && camera_controller.getParameters().isAutoExposureLockSupported();
	}
	public boolean isExposureLocked() {
		return supportsExposureLock() && camera_controller.getParameters().getAutoExposureLock();
	}
	public void toggleExposureLock() {
		if( supportsExposureLock() ) {
			Camera.Parameters parameters = camera_controller.getParameters();
			// Reads the current lock from the camera and flips it. Unlike setExposure, the
			// preference is not changed, so setupCamera restores the stored lock.
			parameters.setAutoExposureLock(!parameters.getAutoExposureLock());
			camera_controller.setParameters(parameters);
		}
	}

	public boolean supportsZoom() {
		return camera_controller != null && camera_controller.getParameters().isZoomSupported();
	}
	public int getMaxZoom() {
		return supportsZoom() ? camera_controller.getParameters().getMaxZoom() : 0;
	}
	public void zoomTo(int zoom) {
		// A zoom outside 0..getMaxZoom() is ignored.
		if( supportsZoom() && zoom >= 0 && zoom <= getMaxZoom() ) {
			Camera.Parameters parameters = camera_controller.getParameters();
			parameters.setZoom(zoom);
			camera_controller.setParameters(parameters);
		}
	}

	/** Focus values are the camera's focus modes with "focus_mode_" in front, as stored in the preferences. */
	public List<String> getSupportedFocusValues() {
		List<String> modes = camera_controller == null ? null : camera_controller.getSupportedValues("focus-mode");
		if( modes != null ) {
			modes = new ArrayList<String>(modes);
			// For example, "auto" becomes "focus_mode_auto", matching how focus values are stored
			// in the preferences.
			for( int i = 0; i < modes.size(); i++ )
				modes.set(i, "focus_mode_" + modes.get(i));
		}
		return modes;
	}
	public boolean supportsFocus() {
		return getSupportedFocusValues() != null;
	}
	public String getCurrentFocusValue() {
		String mode = camera_controller == null ? null : camera_controller.getValue("focus-mode");
		return mode == null ? null : "focus_mode_" + mode;
	}
	public String findFocusEntryForValue(String focus_value) {
		// Expects the "focus_mode_" prefix; "focus_mode_continuous-picture" becomes "continuous
		// picture".
		return focus_value.substring("focus_mode_".length()).replace('-', ' ');
	}
	public float getMinimumFocusDistance() {
		return 0.0f; // the old camera API has no manual focus distance
	}
	public void setFocusDistance(float focus_distance) {
		// never called: the focus bar shows only for focus_mode_manual2, which this API lacks
	}

	public boolean supportsISORange() {
		return false; // the old camera API only has the listed ISO values
	}
	public int getMinimumISO() {
		return 0;
	}
	public int getMaximumISO() {
		return 0;
	}
	public void setISO(int iso) {
		if( camera_controller != null )
			camera_controller.setValue("iso-speed", "" + iso);
	}

	public boolean supportsExposureTime() {
		return false;
	}
	public long getMinimumExposureTime() {
		return 0;
	}
	public long getMaximumExposureTime() {
		return 0;
	}
	public void setExposureTime(long exposure_time) {
		// never called: supportsExposureTime() is false on this API
	}
	public String getExposureTimeString(long exposure_time) {
		// For example, 2,000,000,000 ns gives "2.0s", and 33,333,333 ns gives "1/30s".
		return exposure_time >= 1000000000L ? (exposure_time / 1000000000.0) + "s" : "1/" + Math.round(1000000000.0 / exposure_time) + "s";
	}

	public boolean supportsExposures() {
		// The camera reports min and max as equal, usually both 0, when it has no exposure
		// compensation.
		return camera_controller != null && getMinimumExposure() != getMaximumExposure();
	}
	public int getMinimumExposure() {
		return camera_controller.getParameters().getMinExposureCompensation();
	}
	public int getMaximumExposure() {
		return camera_controller.getParameters().getMaxExposureCompensation();
	}
	public int getCurrentExposure() {
		return camera_controller.getExposureCompensation();
	}
	/** Kept in preference_exposure, so the value stays when the camera is set up again. */
	public void setExposure(int exposure) {
		Camera.Parameters parameters = camera_controller.getParameters();
		parameters.setExposureCompensation(exposure);
		camera_controller.setParameters(parameters);
		// Written asynchronously with apply; setupCamera reads it back on the next setup.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(CDefPref.ExposurePreferenceKey, "" + exposure).apply();
	}
	public String getExposureCompensationString(int exposure) {
		// The index is multiplied by the camera's float step; with a step of 0.5, exposure -2
		// gives "-1.0 EV".
		return String.format(Locale.US, "%+.1f EV", exposure * camera_controller.getParameters().getExposureCompensationStep());
	}

	public List<String> getSupportedWhiteBalances() {
		return camera_controller == null ? null : camera_controller.getSupportedValues("whitebalance");
	}
	public boolean supportsWhiteBalanceTemperature() {
		return false;
	}
	public int getMinimumWhiteBalanceTemperature() {
		return 0;
	}
	public int getMaximumWhiteBalanceTemperature() {
		return 0;
	}
	public void setWhiteBalanceTemperature(int temperature) {
		// never called: supportsWhiteBalanceTemperature() is false on this API
	}

	public boolean isVideo() {
		return false;
	}
	public CameraController.Size getCurrentPictureSize() {
		// This is the size now set on the camera, which setupCamera may have changed from the
		// resolution preference.
		Camera.Size size = camera_controller.getParameters().getPictureSize();
		return new CameraController.Size(size.width, size.height);
	}
}
