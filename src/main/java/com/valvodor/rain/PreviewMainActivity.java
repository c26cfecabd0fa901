/*
 * Hosts a portrait camera screen that takes one photo and ends with a result code through
 * setResult and finish. onCreate first reads preferences in retakeUsePreset, which picks the
 * output image size and storage root and creates the photo folders. It then builds MainUI,
 * MyApplicationInterface and Preview, in that order, because Preview takes the application
 * interface. createOverlayBitmap then scales the banner frame images and paints a translucent mask
 * around them. Lifecycle calls are forwarded to preview and applicationInterface, and cameraSetup
 * wires the zoom, focus, ISO, exposure and white-balance seekbars once a camera controller exists.
 * Nearly every step appends a timestamped line to log/Application.log.
 */
package com.valvodor.rain;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import com.valvodor.rain.CameraController.CameraController;
import com.valvodor.rain.CameraController.CameraControllerManager2;
import com.valvodor.rain.Preview.Preview;
import com.valvodor.rain.ui.MainUI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/** The main Activity for Rain.
 */
public class PreviewMainActivity extends Activity {
	private static final String TAG = "PreviewMainActivity ";

	/**
	 * Folder names appended to the storage root (app external files dir or SD card folder);
	 * PHOTO_ORG_SD_DIR additionally gets the yyyy-MM-dd date appended in retakeUsePreset to form
	 * one folder per day.
	 */
	private static String PHOTO_UPLOAD_DIR  = "/photo";
	private static String PHOTO_ORG_DIR     = "/photoOrg";
	private static String PHOTO_ORG_SD_DIR   = "/photoOrgSD-";
	private static String PHOTO_UPLOAD_DIR_TMP  = "/photoTmp";
	private static String PHOTO_ORG_DIR_TMP     = "/photoOrgTmp";

	/**
	 * Forwards raw device orientation degrees to MainUI; enabled in onResume and disabled in
	 * onPause so it only runs while the activity is in the foreground.
	 */
	private OrientationEventListener orientationEventListener;
	
	private MainUI mainUI;
	private MyApplicationInterface applicationInterface;
	/**
	 * Set by updateForSettings whenever a toast message is given, then read and reset by the next
	 * cameraSetup, so it suppresses exactly one startup summary toast.
	 */
	private boolean block_startup_toast = false; // used when returning from Settings/Popup - if we're displaying a toast anyway, we don't want to display the info toast too

	/**
	 * The landscape frame: frameBitmap holds the decoded file until createOverlayBitmap scales it
	 * into frameMutBitmapTmp and rotates that into frameMutBitmap; both intermediates are recycled
	 * and nulled afterwards.
	 */
	private Bitmap frameBitmap;
	private Bitmap frameMutBitmap;
	private Bitmap frameMutBitmapTmp;
    private File frameFile;
	private BitmapFactory.Options frameOptions;
	private int frameWidth;
	private int frameHeight;

	/**
	 * The portrait frame: pframeBitmap is decoded from the file, scaled once into pframeMutBitmap,
	 * then recycled and nulled.
	 */
	private Bitmap pframeBitmap;
	private Bitmap pframeMutBitmap;
    private File pframeFile;
	private BitmapFactory.Options pframeOptions;
	private int pframeWidth;
	private int pframeHeight;

	private int orientationMode;

	/**
	 * Filled by findScreenResolution; drawRectToBitmapFull reads it, so it must be set before that
	 * method runs.
	 */
	private Point screenResolution;
	/**
	 * Translucent mask returned by getBackgroundBitmap; stays null when neither frame file exists
	 * or the screen is not portrait.
	 */
	private Bitmap backgroundBitmap;
	private Canvas canvas;
	private String strPictureSizeRatio;
	private String strMaxPixels;
	/**
	 * Output size chosen in retakeUsePreset from pref_max_pixels, always a 4:3 pair.
	 */
	private int outImageWidth;
	private int outImageHeight;
	private String strScanIdPromptMe;
	private String strBarcodeAll = "";
	private boolean bAutoGenerateMode;
	private String strUploadJpegQuality;
	private String strSftpJpegQuality;
	/**
	 * Comma-split of strBarcodeAll; only assigned when the scan prompt preference is "Barcodes".
	 */
	private String[] strArrayBarcodes;
	private Bitmap bMapRotate;
	private Bitmap bMap;
	private boolean uploadSaveWithOverlayFrame;
	private boolean uploadSaveWithOverlayText;
	private boolean checkSftpSaveWithOverlayFrame;
	private boolean checkCopyToSftpServer;
	public volatile String test_last_saved_image;

	public volatile Bitmap gallery_bitmap;

	private String strImgFileName;
	private String strXmlFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;
	private String strAutoCreateBarcodeImgFileName;

	private String strAutoCreateBarcodeXmlFileName;
	private String strOrgImgFileName;
	private String strBarcodeOrgImgFileName;
	private String strBarcodeOrigiSDImgFileName;
    private String strBarcodePoseOrigiSDImgFileName;
	private String strOrigiSDImgFileName;
	private boolean bSaveToExtSD;
	private boolean bSaveOrgPhotoToSDCard;
	private String strExtSDPath;
	private String strExtSDValvodorPath;
	private String strGroupFieldName;
	private String strCameraID;
	private boolean groupEntryChecked;
	private boolean cameraIDChecked;
    /**
     * strGroupNameCameraId is rebuilt in retakeUsePreset by concatenating the group field name and
     * the camera id, each only if its checkbox preference is on.
     */
    private String strGroupIdCameraId;
    private String strGroupNameCameraId;

    /**
     * Root folder for saved photos: the SD card folder when saving to external SD, else the app's
     * external files dir.
     */
    private String strSDPath;
    private File dirBanner;
    private String strFileCreateTime;
    private ProgressBar spinner;

    private boolean uploadPhotosFg;

    private String date;

	private boolean supports_camera2;
	public boolean is_test;

	private boolean takePhotoFirstFg;
	/**
	 * Absolute path of tmp.jpg in the app's external files dir, set in onCreate and exposed by
	 * getTmpFilePath.
	 */
	public String strTmpFilePath;

	private final boolean test_panorama = false;

	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
	private final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

	private Preview preview;
	/**
	 * Cleared by setWindowFlagsForCamera and set by setWindowFlagsForSettings; showPhotoVideoToast
	 * does nothing while it is true.
	 */
	private boolean camera_in_background; // if the camera is covered by settings
	/**
	 * cameraSetup inverts the zoom seekbar (progress = max zoom minus current zoom), so zooming in
	 * moves the seekbar down by one and zooming out moves it up.
	 */
	public void zoomIn() {
		mainUI.changeSeekbar(R.id.zoom_seekbar, -1);
	}

	public void zoomOut() {
		mainUI.changeSeekbar(R.id.zoom_seekbar, 1);
	}

	/**
	 * Also updates MainUI's displayed exposure value alongside the seekbar step.
	 */
	public void changeExposure(int change) {
		mainUI.changeSeekbar(R.id.exposure_seekbar, change);
		mainUI.setExposureValue(change);
	}
	public void changeISO(int change) {
		mainUI.changeSeekbar(R.id.iso_seekbar, change);
	}
	public void changeFocusDistance(int change) {
		mainUI.changeSeekbar(R.id.focus_seekbar, change);
	}

	/**
	 * Bitmaps keyed by resource id, filled by preloadIcons and read by getPreloadedBitmap;
	 * onDestroy recycles and clears them.
	 */
	private final Map<Integer, Bitmap> preloaded_bitmap_resources = new Hashtable<Integer, Bitmap>();

	/**
	 * Passed to preview.showToast on each exposure-lock toggle.
	 */
	private final ToastBoxer exposure_lock_toast = new ToastBoxer();
	/**
	 * Progress range 0..manual_n shared by the focus, ISO and exposure-time seekbars; their
	 * listeners divide progress by it to get a fraction in [0,1].
	 */
	private final int manual_n = 1000; // resolution of the manual seekbars
	private boolean btnUsedFg = false;

	/**
	 * Order matters: the defaults and the preference_show_time override are written synchronously
	 * with commit before retakeUsePreset reads preferences, and the window flags and Preview are
	 * set up after the views exist. Camera controls start hidden, and cameraSetup later decides
	 * their visibility.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		writeToAppLog("onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_main_activity);

		// With readAgain false, default values are only written the first time.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("preference_show_time", false);
		editor.commit();

		retakeUsePreset();

		// getExternalFilesDir(null) is app-specific external storage.
		String tmp_filename = "tmp.jpg";
		File tmpfile = new File(getExternalFilesDir(null), tmp_filename);
		strTmpFilePath = tmpfile.getAbsolutePath();
		
		mainUI = new MainUI(this);
		applicationInterface = new MyApplicationInterface(this, savedInstanceState);
		initCamera2Support();
		
		setWindowFlagsForCamera();
		mainUI.clearSeekBar();

		// Preview attaches its view to the R.id.preview container and calls back through
		// applicationInterface, so both must exist first.
		preview = new Preview(applicationInterface, (ViewGroup) this.findViewById(R.id.preview));
		
		// The shutter button stays hidden until cameraSetup shows it according to
		// preference_show_take_photo.
		View takePhotoButton = findViewById(R.id.take_photo);
		takePhotoButton.setVisibility(View.INVISIBLE);

		View button = findViewById(R.id.zoom);
		button.setVisibility(View.GONE);

		button = findViewById(R.id.zoom_seekbar);
		button.setVisibility(View.INVISIBLE);

        button = findViewById(R.id.btnUse);
        button.setVisibility(View.INVISIBLE);

        button = findViewById(R.id.btnRetake);
        button.setVisibility(View.INVISIBLE);

		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				mainUI.onOrientationChanged(orientation);
			}
		};

		// Runs last because it measures the display and reads the frame files from the app's
		// external files dir.
		createOverlayBitmap();
		writeToAppLog("createOverlayBitmap");
	}
	
	/**
	 * Camera2 is enabled only on Lollipop and later, when at least one camera is reported and
	 * every camera passes allowCamera2Support; the loop condition stops at the first camera that
	 * fails.
	 */
	private void initCamera2Support() {
		writeToAppLog("initCamera2Support");
		supports_camera2 = false;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			CameraControllerManager2 manager2 = new CameraControllerManager2(this);
			supports_camera2 = true;
			if( manager2.getNumberOfCameras() == 0 ) {
				writeToAppLog("Camera2 reports 0 cameras");
				supports_camera2 = false;
			}
			for(int i=0;i<manager2.getNumberOfCameras() && supports_camera2;i++) {
				if( !manager2.allowCamera2Support(i) ) {
					supports_camera2 = false;
				}
			}
		}
	}
	
	/**
	 * Each string in the array is resolved with a null type, so the name itself must carry its
	 * resource type; the decoded bitmap is cached under the resolved id for getPreloadedBitmap.
	 */
	private void preloadIcons(int icons_id) {
		writeToAppLog("preloadIcons");
		String [] icons = getResources().getStringArray(icons_id);
		for(String icon : icons) {
			int resource = getResources().getIdentifier(icon, null, this.getApplicationContext().getPackageName());
			Bitmap bm = BitmapFactory.decodeResource(getResources(), resource);
			preloaded_bitmap_resources.put(resource, bm);
		}
	}
	
	/**
	 * Teardown runs in this order: preview, then application interface, then RenderScript contexts
	 * (Marshmallow and later), then cached bitmaps. The bitmaps are recycled before the map is
	 * cleared, so later getPreloadedBitmap calls return null.
	 */
	@Override
	protected void onDestroy() {
		writeToAppLog("onDestroy");

		preview.onDestroy();

		if( applicationInterface != null ) {
			applicationInterface.onDestroy();
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			RenderScript.releaseAllContexts();
		}
		// release the cached bitmaps
		for(Map.Entry<Integer, Bitmap> entry : preloaded_bitmap_resources.entrySet()) {
			entry.getValue().recycle();
		}
		preloaded_bitmap_resources.clear();
		super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items, so the options menu is empty.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MainUI gets the key first, and the default handling runs only if MainUI did not consume
		// it.
		boolean handled = mainUI.onKeyDown(keyCode, event); 
		return handled ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// MainUI is always notified, but the result is always the platform's.
		mainUI.onKeyUp(keyCode, event); 
	    return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		writeToAppLog("onResume");

		super.onResume();
		
		// The dark gray root background shows wherever the preview does not cover the window.
		getWindow().getDecorView().getRootView().setBackgroundColor(Color.DKGRAY);
		orientationEventListener.enable();

        mainUI.layoutUI();

		// The preview resumes only after the orientation listener and UI layout are ready.
		preview.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		writeToAppLog("onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		if( !camera_in_background && hasFocus ) {
		}
	}

	@Override
	protected void onPause() {
		writeToAppLog("onPause");
		// Blocks until the image saver finishes before the popup, orientation listener, last
		// images and preview are torn down, so queued saves complete first.
		waitUntilImageQueueEmpty();
		super.onPause();

		mainUI.destroyPopup();
		orientationEventListener.disable();
		applicationInterface.clearLastImages();
		preview.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		writeToAppLog("onConfigurationChanged()");
		// The display orientation is recomputed before the platform applies the new configuration.
		preview.setCameraDisplayOrientation();

		super.onConfigurationChanged(newConfig);
	}

	public void waitUntilImageQueueEmpty() {
		writeToAppLog("waitUntilImageQueueEmpty");
		// Blocks the calling thread; called from onPause.
		applicationInterface.getImageSaver().waitUntilDone();
	}

	public void clickedTakePhoto(View view) {
        // false selects a normal capture rather than a snapshot.
        takePicture(false);
	}
	public void clickedCancel(View view) {
		// Ends the activity with RESULT_CANCELED and no data.
		setResult(RESULT_CANCELED);
        finish();
	}
	public void clickedFlash(View view) {
		mainUI.toggleFlashUI();
	}
	public void clickedExposure(View view) {
		mainUI.toggleExposureUI();
	}

	/**
	 * Maps seekbar fraction f to (100^f - 1) / 99, which keeps 0 at 0 and 1 at 1 but gives fine
	 * control at the low end; f = 0.5 gives (10 - 1) / 99 ≈ 0.0909.
	 */
	private static double seekbarScaling(double frac) {
		// For various reasons, we want a non-linear relationship between the seekbar and resultant parameter (e.g., ISO or shutter speed)
		return (Math.pow(100.0, frac) - 1.0) / 99.0;
	}

	private static double seekbarScalingInverse(double scaling) {
		// Inverse of seekbarScaling: 0.0909 gives log(99*0.0909 + 1) / log(100) = log(10) /
		// log(100) = 0.5.
		return Math.log(99.0*scaling + 1.0) / Math.log(100.0);
	}

	/**
	 * Converts a value in [min,max] to a 0..manual_n progress through the inverse power curve. For
	 * example, with min 0, max 10 and value 1, scaling is 0.1 and frac = log(10.9)/log(100) ≈
	 * 0.5187, giving progress 519. Results outside 0..1000 are clamped.
	 */
	private void setProgressSeekbarScaled(SeekBar seekBar, double min_value, double max_value, double value) {
		seekBar.setMax(manual_n);
		double scaling = (value - min_value)/(max_value - min_value);
		double frac = seekbarScalingInverse(scaling);
		int new_value = (int)(frac*manual_n + 0.5); // add 0.5 for rounding
		if( new_value < 0 )
			new_value = 0;
		else if( new_value > manual_n )
			new_value = manual_n;
		seekBar.setProgress(new_value);
	}

	/**
	 * Computes min * (max/min)^frac, so each equal slider step multiplies the value by the same
	 * factor. For example, ISO 100..1600 at frac 0.5 gives 100 * 4 = 400. min must be positive for
	 * the logarithm.
	 */
	private static double exponentialScaling(double frac, double min, double max) {
		// maps frac in [0,1] exponentially onto [min,max]
		double s = Math.log(max / min);
		return Math.exp(s * frac) * min;
	}

	private static double exponentialScalingInverse(double value, double min, double max) {
		// Inverse: 400 in 100..1600 gives ln(4)/ln(16) = 0.5.
		double s = Math.log(max / min);
		return Math.log(value / min) / s;
	}

	/**
	 * For example, ISO 400 in 100..1600 gives frac 0.5 and progress (int)(500 + 0.5) = 500; values
	 * below min or above max clamp to 0 or 1000.
	 */
	public void setProgressSeekbarExponential(SeekBar seekBar, double min_value, double max_value, double value) {
		seekBar.setMax(manual_n);
		double frac = exponentialScalingInverse(value, min_value, max_value);
		int new_value = (int)(frac*manual_n + 0.5); // add 0.5 for rounding
		if( new_value < 0 )
			new_value = 0;
		else if( new_value > manual_n )
			new_value = manual_n;
		seekBar.setProgress(new_value);
	}

	public void clickedExposureLock(View view) {
		// The preview is toggled first, so the icon, the stored preference and the toast all
		// reflect the new lock state.
		preview.toggleExposureLock();
		ImageButton exposureLockButton = (ImageButton) findViewById(R.id.exposure_lock);
		exposureLockButton.setImageResource(preview.isExposureLocked() ? R.drawable.exposure_locked : R.drawable.exposure_unlocked);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PreviewMainActivity.this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("preference_exposure_lock", preview.isExposureLocked());
		// apply writes the preference asynchronously.
		editor.apply();

		preview.showToast(exposure_lock_toast, preview.isExposureLocked() ? R.string.exposure_locked : R.string.exposure_unlocked);
	}

	public boolean popupIsOpen() {
		return mainUI.popupIsOpen();
	}
	public View getUIButton(String key) {
		return mainUI.getUIButton(key);
	}

    public void closePopup() {
        mainUI.closePopup();
    }

	public Bitmap getPreloadedBitmap(int resource) {
		// Returns null for ids that preloadIcons never cached, and for every id after onDestroy.
		return preloaded_bitmap_resources.get(resource);
	}

    public void clickedPopupSettings(View view) {
		mainUI.togglePopupSettings();
	}

	/** Updates the camera and UI to reflect newly chosen settings. */
	public void updateForSettings() {
		updateForSettings(null, false);
	}
	public void updateForSettings(String toast_message) {
		updateForSettings(toast_message, false);
	}
	/**
	 * Closes the popup unless keep_popup is set. When the stored scene mode differs from the
	 * camera's current one, or there is no camera controller, the camera is fully reopened.
	 * Otherwise the orientation is reset, the preview paused and the camera set up again. A
	 * non-null toast_message blocks the next startup summary toast, but the message is only shown
	 * if non-empty, so an empty string suppresses that toast silently.
	 */
	public void updateForSettings(String toast_message, boolean keep_popup) {
		writeToAppLog("updateForSettings()");
		if( !keep_popup )
			mainUI.destroyPopup();
        boolean need_reopen = false;
		if( preview.getCameraController() != null ) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String scene_mode = preview.getCameraController().getSceneMode();
            String key = "preference_scene_mode";
            // The stored value falls back to the controller's default, so an unset preference
            // never forces a reopen.
            String value = sharedPreferences.getString(key, preview.getCameraController().getDefaultSceneMode());

            if( !value.equals(scene_mode) ) { // need to restart camera to enable scene mode
                need_reopen = true;
            }
            else if( applicationInterface.useCamera2() ) {
                preview.getCameraController().getUseCamera2FakeFlash();
            }
		}
        mainUI.layoutUI();

        PreferenceManager.getDefaultSharedPreferences(this);

		if( toast_message != null ) {
			block_startup_toast = true;
		}
		// Without a camera controller, the else branch runs and reopenCamera is called.
		if( !need_reopen && preview.getCameraController() != null ) {
			// first set up orientation correctly
			preview.setCameraDisplayOrientation();
			// now restart preview
			preview.pausePreview(true);
			preview.setupCamera(false);
		}
		else { // may need to re-open for new scene mode
			preview.reopenCamera();
		}
		if( toast_message != null && toast_message.length() > 0 ) {
			preview.showToast(null, toast_message);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open popup instead of leaving the activity.
		if( popupIsOpen() ) { // if popup is open, close it
			closePopup();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/** Sets the screen brightness to the maximum if force_max is true or the max brightness preference is set;
	 *  otherwise sets it to the default (-1).
	 */
	void setBrightnessForCamera(boolean force_max) {
		writeToAppLog("setBrightnessForCamera");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The attributes object is edited here but applied on the UI thread through runOnUiThread,
		// so callers on other threads are allowed. A brightness of -1 lets the system brightness
		// apply. The max-brightness preference defaults to true, so an unset preference gives full
		// brightness.
		final WindowManager.LayoutParams layout = getWindow().getAttributes();
		if( !force_max && !sharedPreferences.getBoolean(CDefPref.getMaxBrightnessPreferenceKey(), true) ) {
			layout.screenBrightness = -1.0f;
		}
		else {
			layout.screenBrightness = 1.0f;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().setAttributes(layout);
			}
		});
	}

	public void setWindowFlagsForCamera() {
		writeToAppLog("setWindowFlagsForCamera");
		// Forces portrait. Keep-screen-on and show-when-locked both default to true when unset.
		// Brightness is applied through setBrightnessForCamera, and the camera is then marked as
		// in front again.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// force to portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// keep screen active
		if( sharedPreferences.getBoolean(CDefPref.getKeepDisplayOnPreferenceKey(), true) ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if( sharedPreferences.getBoolean(CDefPref.getShowWhenLockedPreferenceKey(), true) ) {
            // needed to ensure we can show the camera when device is locked!
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
		setBrightnessForCamera(false);

		camera_in_background = false;
	}

	/** Stop forcing orientation, screen-on and brightness.
	 */
	public void setWindowFlagsForSettings() {
		// Reverses setWindowFlagsForCamera and applies the brightness directly, so this must run
		// on the UI thread; setting camera_in_background suppresses showPhotoVideoToast.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		final WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = -1.0f;
		getWindow().setAttributes(layout);
		
		camera_in_background = true;
	}

	public void showAlert(final AlertDialog alert) {
		writeToAppLog("showAlert");
		// new Handler() binds to the calling thread's looper, and the dialog is shown 20 ms later
		// on that thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					alert.show();

				}
			}, 20);
	}

	public void showPreview(boolean show) {
		writeToAppLog("showPreview");
		ViewGroup container = (ViewGroup) findViewById(R.id.hide_container);
		// The flag is inverted on purpose: showing the preview means hiding the hide_container
		// cover, and false makes the cover visible.
		container.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	public void clickedShare(View view) {
		applicationInterface.shareLastImage();
	}

	public void clickedTrash(View view) {
		applicationInterface.trashLastImage();
	}

	public void clickedUse(View view) {
		writeToAppLog("clickedUse");
		// What "use" does, including any call back to useImageResult, is decided by the
		// application interface.
		applicationInterface.useLastImage();
	}

	public void clickedRetake(View view) {
		writeToAppLog("clickedRetake");
		// Retaking only restarts the live preview; the last image is left to the application
		// interface.
		preview.startCameraPreview();
	}

	public void useImageResult(int resultCode) {
        // Ends the activity with the given result code.
        setResult(resultCode);
        finish();
    }

	public void takePicture(boolean photo_snapshot) {
		writeToAppLog("takePicture");
		takePicturePressed(photo_snapshot);
	}

	void takePicturePressed(boolean photo_snapshot) {
		writeToAppLog("takePicturePressed");
		// Any open popup is closed before the capture is requested.
		closePopup();
		preview.takePicturePressed(photo_snapshot);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		writeToAppLog("onSaveInstanceState");

		// The base state is saved first; preview and applicationInterface may still be null if
		// onCreate did not finish.
		super.onSaveInstanceState(state);

		if( preview != null ) {
			preview.onSaveInstanceState(state);
		}

		if( applicationInterface != null ) {
			applicationInterface.onSaveInstanceState(state);
		}
	}

	public boolean supportsExposureButton() {
		// Stays false without a camera controller. Otherwise the exposure button is offered when
		// exposure compensation is supported, or when the stored ISO is not "auto" and the camera
		// has an ISO range.
		boolean camera_supports_exposure = false;
		if( preview.getCameraController() != null ) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // 0 means the stored ISO is "auto", and 1 means a manual ISO is stored.
            int iso_value = sharedPreferences.getString("preference_iso", preview.getCameraController().getDefaultISO()).equals("auto") ? 0 : 1;

            camera_supports_exposure = preview.supportsExposures() || (iso_value != 0 && preview.supportsISORange());
		}
		return camera_supports_exposure;
	}

	/**
	 * Must run only after a camera controller exists, since it calls getCameraController() without
	 * a null check. Each seekbar's listener is removed before setMax/setProgress so that syncing
	 * the bar to the camera's current value does not feed a value back into the camera. The new
	 * listener is attached afterwards.
	 */
	void cameraSetup() {
		writeToAppLog("cameraSetup");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoom);
		SeekBar zoomSeekBar = (SeekBar) findViewById(R.id.zoom_seekbar);
		if( preview.supportsZoom() ) {
			if( sharedPreferences.getBoolean("preference_show_zoom_controls", false) ) {
				zoomControls.setIsZoomInEnabled(true);
				zoomControls.setIsZoomOutEnabled(true);
				zoomControls.setZoomSpeed(20);

				zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						zoomIn();
					}
				});
				zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						zoomOut();
					}
				});

				zoomControls.setVisibility(View.VISIBLE);
			}
			else
				zoomControls.setVisibility(View.GONE);

			zoomSeekBar.setOnSeekBarChangeListener(null);
			zoomSeekBar.setMax(preview.getMaxZoom());
			// Inverted mapping: with max zoom 50 and current zoom 10, progress is 40; dragging to
			// progress 50 calls zoomTo(0).
			zoomSeekBar.setProgress(preview.getMaxZoom()-preview.getCameraController().getZoom());
			zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.zoomTo(preview.getMaxZoom()-progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			if( sharedPreferences.getBoolean("preference_show_zoom_slider_controls", false) ) {
				zoomSeekBar.setVisibility(View.VISIBLE);
			}
			else
				zoomSeekBar.setVisibility(View.INVISIBLE);
		}
		else {
			zoomControls.setVisibility(View.GONE);
			zoomSeekBar.setVisibility(View.GONE);
		}

		View takePhotoButton = findViewById(R.id.take_photo);
		if( sharedPreferences.getBoolean("preference_show_take_photo", true) ) {
			takePhotoButton.setVisibility(View.VISIBLE);
		}
		else
			takePhotoButton.setVisibility(View.INVISIBLE);

		SeekBar focusSeekBar = (SeekBar) findViewById(R.id.focus_seekbar);
		focusSeekBar.setOnSeekBarChangeListener(null);
        // The focus bar spans 0..getMinimumFocusDistance on the power curve, so most of its travel
        // covers small values.
        setProgressSeekbarScaled(focusSeekBar, 0.0, preview.getMinimumFocusDistance(), preview.getCameraController().getFocusDistance());
		focusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 500 gives frac 0.5, scaling ≈ 0.0909, and with a minimum
				// focus distance of 10 a focus distance of about 0.909.
				double frac = progress/(double)manual_n;
				double scaling = seekbarScaling(frac);
				float focus_distance = (float)(scaling * preview.getMinimumFocusDistance());
                preview.setFocusDistance(focus_distance);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
        // Shown only when the current focus value is exactly "focus_mode_manual2"; any other value
        // or null hides it.
        focusSeekBar.setVisibility( ( (preview.getCurrentFocusValue() != null) && 
		                              ( getPreview().getCurrentFocusValue().equals("focus_mode_manual2") ) ) ? 
									  View.VISIBLE : View.GONE );

		if( preview.supportsISORange() ) {
			SeekBar iso_seek_bar = (SeekBar) findViewById(R.id.iso_seekbar);
			iso_seek_bar.setOnSeekBarChangeListener(null);
			setProgressSeekbarExponential(iso_seek_bar, preview.getMinimumISO(), preview.getMaximumISO(), preview.getCameraController().getISO());
			iso_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					double frac = progress/(double)manual_n;
					int min_iso = preview.getMinimumISO();
					int max_iso = preview.getMaximumISO();
					// Truncates to int: progress 500 on ISO 100..1600 gives exactly 400, and
					// progress 1000 gives 1600.
					int iso = (int)exponentialScaling(frac, min_iso, max_iso);
					preview.setISO(iso);
					mainUI.updateSelectedISOButton();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The exposure-time bar is only configured inside the ISO-range branch, so it stays
			// untouched when the camera has no ISO range.
			if( preview.supportsExposureTime() ) {
				SeekBar exposure_time_seek_bar = (SeekBar) findViewById(R.id.exposure_time_seekbar);
				exposure_time_seek_bar.setOnSeekBarChangeListener(null);
                setProgressSeekbarExponential(exposure_time_seek_bar, preview.getMinimumExposureTime(), preview.getMaximumExposureTime(), preview.getCameraController().getExposureTime());
				exposure_time_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						double frac = progress/(double)manual_n;
						long min_exposure_time = preview.getMinimumExposureTime();
						long max_exposure_time = preview.getMaximumExposureTime();
						// Uses the same exponential curve as ISO, cast to long.
						long exposure_time = (long)exponentialScaling(frac, min_exposure_time, max_exposure_time);
						preview.setExposureTime(exposure_time);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			}
		}

		setManualWBSeekbar();

		if( preview.supportsExposures() ) {
			final int min_exposure = preview.getMinimumExposure();
			SeekBar exposure_seek_bar = (SeekBar) findViewById(R.id.exposure_seekbar);
			exposure_seek_bar.setOnSeekBarChangeListener(null);
			// Linear mapping offset by the minimum: with a range of -12..12, the max is 24,
			// compensation 0 sits at progress 12, and progress 0 sets -12.
			exposure_seek_bar.setMax(preview.getMaximumExposure() - min_exposure);
			exposure_seek_bar.setProgress( preview.getCurrentExposure() - min_exposure);
			exposure_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setExposure(min_exposure + progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The +/- buttons next to the exposure bar step compensation by one through
			// changeExposure, which also moves the bar.
			ZoomControls seek_bar_zoom = (ZoomControls) findViewById(R.id.exposure_seekbar_zoom);
			seek_bar_zoom.setOnZoomInClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					changeExposure(1);
				}
			});
			seek_bar_zoom.setOnZoomOutClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					changeExposure(-1);
				}
			});
		}
		View exposureButton = findViewById(R.id.exposure);
		// Recomputed here because it depends on both camera capabilities and the stored ISO.
		exposureButton.setVisibility(supportsExposureButton() ? View.VISIBLE : View.GONE);
		ImageButton exposureLockButton = (ImageButton) findViewById(R.id.exposure_lock);
		exposureLockButton.setVisibility(preview.supportsExposureLock() ? View.VISIBLE : View.GONE);
		if( preview.supportsExposureLock() ) {
			exposureLockButton.setImageResource(preview.isExposureLocked() ? R.drawable.exposure_locked : R.drawable.exposure_unlocked);
		}
		mainUI.setPopupIcon();
		mainUI.setTakePhotoIcon();

		// The flag is reset on every call, so a toast_message from updateForSettings suppresses
		// only the next summary toast.
		if( !block_startup_toast ) {
			this.showPhotoVideoToast(false);
		}
		block_startup_toast = false;
	}

	public void setManualWBSeekbar() {
		writeToAppLog("setManualWBSeekbar");
		// Requires both a white-balance list and temperature support. The bar is linear from the
		// minimum temperature: with 2000..15000 the max is 13000, and 5000 K sits at progress
		// 3000.
		if( preview.getSupportedWhiteBalances() != null && preview.supportsWhiteBalanceTemperature() ) {
			SeekBar white_balance_seek_bar = (SeekBar) findViewById(R.id.white_balance_seekbar);
			white_balance_seek_bar.setOnSeekBarChangeListener(null);
			final int minimum_temperature = preview.getMinimumWhiteBalanceTemperature();
			int maximum_temperature = preview.getMaximumWhiteBalanceTemperature();
			white_balance_seek_bar.setMax(maximum_temperature - minimum_temperature);
			white_balance_seek_bar.setProgress( preview.getCameraController().getWhiteBalanceTemperature() - minimum_temperature );
			white_balance_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int temperature = minimum_temperature + progress;
					preview.setWhiteBalanceTemperature(temperature);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
	}

	public boolean supportsCamera2() {
		return supports_camera2;
	}

    public Preview getPreview() {
		return this.preview;
	}

	public MainUI getMainUI() {
		return this.mainUI;
	}

	public MyApplicationInterface getApplicationInterface() {
		return this.applicationInterface;
	}

	/**
	 * Builds a multi-line summary for photo mode: the picture size, then one line for each setting
	 * that differs from its default (focus, ISO, exposure, scene mode, white balance, colour
	 * effect, orientation lock). Nothing is shown without a camera controller or while the
	 * settings screen covers the camera.
	 */
	private void showPhotoVideoToast(boolean always_show) {
		writeToAppLog("showPhotoVideoToast");
		CameraController camera_controller = preview.getCameraController();
		if( camera_controller == null || this.camera_in_background ) {
			return;
		}
		String toast_string = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if( !preview.isVideo() ) {
			toast_string = getResources().getString(R.string.photo);
			CameraController.Size current_size = preview.getCurrentPictureSize();
			toast_string += " " + current_size.width + "x" + current_size.height;
			if( preview.supportsFocus() && preview.getSupportedFocusValues().size() > 1  ) {
				String focus_value = preview.getCurrentFocusValue();
				// Auto and continuous-picture focus are treated as ordinary and are not listed.
				if( focus_value != null && !focus_value.equals("focus_mode_auto") && !focus_value.equals("focus_mode_continuous_picture") ) {
					String focus_entry = preview.findFocusEntryForValue(focus_value);
					if( focus_entry != null ) {
						toast_string += "\n" + focus_entry;
					}
				}
			}
		}

		// The ISO line appears only when the stored value differs from the controller's default,
		// and the exposure time is added from preference_exposure_time when supported.
		String iso_value = sharedPreferences.getString("preference_iso", camera_controller.getDefaultISO());
		if( !iso_value.equals(camera_controller.getDefaultISO()) ) {
			toast_string += "\nISO: " + iso_value;
			if( preview.supportsExposureTime() ) {
				long exposure_time_value = sharedPreferences.getLong("preference_exposure_time", camera_controller.getDefaultExposureTime());
				toast_string += " " + preview.getExposureTimeString(exposure_time_value);
			}
		}
		int current_exposure = camera_controller.getExposureCompensation();
		if( current_exposure != 0 ) {
			toast_string += "\n" + preview.getExposureCompensationString(current_exposure);
		}
		String scene_mode = camera_controller.getSceneMode();
		if( scene_mode != null && !scene_mode.equals(camera_controller.getDefaultSceneMode()) ) {
			toast_string += "\n" + getResources().getString(R.string.scene_mode) + ": " + mainUI.getEntryForSceneMode(scene_mode);
		}
		String white_balance = camera_controller.getWhiteBalance();
		if( white_balance != null && !white_balance.equals(camera_controller.getDefaultWhiteBalance()) ) {
			toast_string += "\n" + getResources().getString(R.string.white_balance) + ": " + mainUI.getEntryForWhiteBalance(white_balance);
			if( white_balance.equals("manual") && preview.supportsWhiteBalanceTemperature() ) {
				toast_string += " " + camera_controller.getWhiteBalanceTemperature();
			}
		}
		String color_effect = camera_controller.getColorEffect();
		if( color_effect != null && !color_effect.equals(camera_controller.getDefaultColorEffect()) ) {
			toast_string += "\n" + getResources().getString(R.string.color_effect) + ": " + mainUI.getEntryForColorEffect(color_effect);
		}
		// Entry and value arrays are parallel: the stored value's index in the values array
		// selects the display entry, and a value not in the list (index -1) adds nothing.
		String lock_orientation = sharedPreferences.getString(CDefPref.getLockOrientationPreferenceKey(), "none");
		if( !lock_orientation.equals("none") ) {
			String [] entries_array = getResources().getStringArray(R.array.preference_lock_orientation_entries);
			String [] values_array = getResources().getStringArray(R.array.preference_lock_orientation_values);
			int index = Arrays.asList(values_array).indexOf(lock_orientation);
			if( index != -1 ) {
				String entry = entries_array[index];
				toast_string += "\n" + entry;
			}
		}
		if( toast_string != null ) {
			preview.showToast(null, toast_string);
		}
	}

	/**
	 * Acts only on Marshmallow and later. The permission request is issued from the dialog's
	 * dismiss listener, so it happens whether the user taps OK or dismisses the dialog another
	 * way. An unknown code shows nothing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showRequestPermissionRationale(final int permission_code) {
		writeToAppLog("showRequestPermissionRational");
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			String[] permissions = null;
			boolean ok = true;
			int message_id = 0;
			if( permission_code == MY_PERMISSIONS_REQUEST_CAMERA ) {
				permissions = new String[] { android.Manifest.permission.CAMERA };
				message_id = R.string.permission_rationale_camera;
			}
			else if( permission_code == MY_PERMISSIONS_REQUEST_STORAGE ) {
				permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				message_id = R.string.permission_rationale_storage;
			}
			else {
				// unknown
				ok = false;
			}
			if( ok ) {
				final String[] permissions_f = permissions;
				new AlertDialog.Builder(this)
					.setTitle(R.string.permission_rationale_title)
					.setMessage(message_id)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ActivityCompat.requestPermissions(PreviewMainActivity.this, permissions_f, permission_code);
						}
					}).show();
			}
		}
	}
	
	void requestCameraPermission() {
		writeToAppLog("requestCameraPermission");
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

			// The system decides whether an explanation is due, and otherwise the permission is
			// requested directly; below Marshmallow nothing is requested.
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ) {
				showRequestPermissionRationale(MY_PERMISSIONS_REQUEST_CAMERA);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
			}
		}
	}
	
	void requestStoragePermission() {
		writeToAppLog("requestStoragePermission");
		// Same flow as requestCameraPermission, for write access to external storage.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showRequestPermissionRationale(MY_PERMISSIONS_REQUEST_STORAGE);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_STORAGE);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		writeToAppLog("onRequestPermissionsResult: requestCode " + requestCode);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			// Both grants retry opening the camera. A denial, or an empty result array (a
			// cancelled request), leaves the camera closed.
			switch( requestCode ) {
			case MY_PERMISSIONS_REQUEST_CAMERA:
				{
					if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
						// we can now open the camera
						preview.retryOpenCamera();
					}
					break;
				}
			case MY_PERMISSIONS_REQUEST_STORAGE:
				{
					if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
						// we can now open the camera
						preview.retryOpenCamera();
					}
					break;
				}
			}
		}
	}

	public boolean hasThumbnailAnimation() {
		return applicationInterface.hasThumbnailAnimation();
	}

	public String getTmpFilePath() {
		return this.strTmpFilePath;
	}

	/**
	 * Picks altframe.png/altpframe.png when the banner folder exists and they are present, else
	 * frame.png/pframe.png, and decodes whichever files exist. Scaling happens only when the
	 * screen is portrait (width < height); otherwise the scaled frames stay null. The mask is then
	 * drawn for a 4:3 or full-screen preview according to the picture-size-ratio preference.
	 */
	private void createOverlayBitmap(){
		writeToAppLog(" in createOverlayBitmap");
		dirBanner = new File(getExternalFilesDir(null), "/banner");
		if(dirBanner.exists()){
            frameFile = new File(getExternalFilesDir(null),"banner/altframe.png");
            if(!frameFile.exists()){
                frameFile = new File(getExternalFilesDir(null),"banner/frame.png");
            }
            pframeFile = new File(getExternalFilesDir(null), "banner/altpframe.png");
            if(!pframeFile.exists()){
                pframeFile = new File(getExternalFilesDir(null), "banner/pframe.png");
            }
            writeToAppLog("frame="+frameFile.getAbsolutePath()+"\npframe="+pframeFile.getAbsolutePath());
		} else {
			frameFile = new File(getExternalFilesDir(null),"banner/frame.png");
			pframeFile = new File(getExternalFilesDir(null), "banner/pframe.png");
		}
		if(frameFile.exists()) {
			frameOptions = new BitmapFactory.Options();
			frameBitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath(), frameOptions);
			writeToAppLog("frame size wxh = " + frameOptions.outWidth + "x" + frameOptions.outHeight);
		}
		if(pframeFile.exists()) {
			pframeOptions = new BitmapFactory.Options();
			pframeBitmap = BitmapFactory.decodeFile(pframeFile.getAbsolutePath(), pframeOptions);
			writeToAppLog("pframe size wxh = " + pframeOptions.outWidth + "x" + pframeOptions.outHeight);
		}
		// Fallback mask size used when the screen is not portrait.
		int scaleW = 720;     // default
		int scaleH = 960;
		findScreenResolution(getApplicationContext());
		if (screenResolution.x < screenResolution.y) {
			// A 4:3 area as wide as the screen: on a 1080x1920 display this gives 1080x1440.
			scaleW = screenResolution.x;
			scaleH = screenResolution.x * 4 / 3;

            if(pframeFile.exists()) {
				// The portrait frame fits height when its width/height ratio is at most 0.77, else
				// it fits width. For example, a 600x1000 file (0.6) becomes 864x1440 on a
				// 1080-wide screen.
				float aspectRatio = (float) pframeOptions.outWidth / pframeOptions.outHeight;
				if (aspectRatio <= 0.77) {
					pframeHeight = scaleH;
					pframeWidth = pframeOptions.outWidth * pframeHeight / pframeOptions.outHeight;
				} else {
					pframeWidth = scaleW;
					pframeHeight = pframeOptions.outHeight * pframeWidth / pframeOptions.outWidth;
				}
				pframeMutBitmap = Bitmap.createScaledBitmap(pframeBitmap, pframeWidth, pframeHeight, true);
				pframeBitmap.recycle();
				pframeBitmap=null;
			}

			if(frameFile.exists()){
				// The ratio here is height/width, because this frame is landscape. For example, a
				// 1000x600 file (0.6) is scaled to 1440x864 and then rotated.
				float aspectRatio = (float) frameOptions.outHeight / frameOptions.outWidth;
				if (aspectRatio <= 0.77) {
					frameWidth = scaleH;
					frameHeight = frameOptions.outHeight * frameWidth / frameOptions.outWidth;
				}
				else {
					frameHeight = scaleW;
					frameWidth = frameOptions.outWidth * frameHeight / frameOptions.outHeight;
				}
				frameMutBitmapTmp = Bitmap.createScaledBitmap(frameBitmap, frameWidth, frameHeight, true);

				// the landscape frame is rotated to fit the portrait preview
				Matrix matrix = new Matrix();
				matrix.postRotate( 90 );
				// Rotating by 90 degrees swaps the dimensions, so 1440x864 becomes 864x1440,
				// matching the portrait preview.
				frameMutBitmap = Bitmap.createBitmap(frameMutBitmapTmp, 0, 0, frameWidth, frameHeight, matrix, true);
				frameBitmap.recycle();
				frameBitmap = null;
				frameMutBitmapTmp.recycle();
				frameMutBitmapTmp=null;

			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		strPictureSizeRatio = prefs.getString(CDefPref.PREF_PICTURE_SIZE_RATIO, "4:3");

		// The portrait frame takes precedence. The rotated landscape frame passes height and width
		// swapped, because after rotation its on-screen width is frameHeight.
		if (strPictureSizeRatio.equalsIgnoreCase("4:3")) {
		    if (pframeFile.exists()) {
                backgroundBitmap = drawRectToBitmap(getApplicationContext(), scaleW, scaleH, pframeWidth, pframeHeight);
            } else if (frameFile.exists()) {
                backgroundBitmap = drawRectToBitmap(getApplicationContext(), scaleW, scaleH, frameHeight, frameWidth);
            }
        } else {
            if (pframeFile.exists()) {
			    backgroundBitmap = drawRectToBitmapFull(getApplicationContext(), scaleW, scaleH, pframeWidth, pframeHeight);
            } else if (frameFile.exists()) {
			    backgroundBitmap = drawRectToBitmapFull(getApplicationContext(), scaleW, scaleH, frameHeight, frameWidth);}
        }
	}
	void findScreenResolution(Context context){
		// Stores the default display's size in pixels into screenResolution, replacing any earlier
		// value.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenResolution = new Point();
		display.getSize(screenResolution);
		writeToAppLog(" - findScreenResolution - screenResolution wxh (xxy) = "+screenResolution.x+"x"+screenResolution.y);
	}

	/**
	 * Paints orange letterbox bars at alpha 120 of 255, covering the part of a bmpWidth x
	 * bmpHeight area that lies outside the frame once the frame is fitted inside it. ratio is the
	 * area's short side over its long side. For a 1080x1440 area and an 864x1440 frame, 864/1440 =
	 * 0.6 ≤ 0.75, so the side bars are (1080 - 864)/2 = 108 wide at each edge.
	 */
	public Bitmap drawRectToBitmap(Context context, int bmpWidth, int bmpHeight, int frameWidth, int frameHeight) {
		int x = 0;
		int y = 0;

		Bitmap backgroundBmp =  Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(backgroundBmp);

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.orange));
		paint.setAlpha(120);
		paint.setStyle(Paint.Style.FILL);

		float ratio;

		if(bmpWidth<bmpHeight){
			ratio =(float) bmpWidth/bmpHeight;
		}else{
			ratio =(float) bmpHeight/bmpWidth;
		}

		int rectWidth;
		int rectHeight;

		if(frameWidth>frameHeight){
			// A landscape frame fits width when it is flatter than the area, leaving top and
			// bottom bars; otherwise it fits height, leaving side bars.
			if(((float) frameHeight/frameWidth)<=ratio){
				rectWidth=bmpWidth;
				rectHeight=(bmpWidth*frameHeight/frameWidth);
				rectHeight=(bmpHeight-rectHeight)/2;
				canvas.drawRect(x, y, rectWidth, rectHeight, paint);
				canvas.drawRect(x, bmpHeight-rectHeight, bmpWidth, bmpHeight, paint);
			}else{
				rectHeight=bmpHeight;
				rectWidth=(rectHeight*frameWidth/frameHeight);
				rectWidth=(bmpWidth-rectWidth)/2;
				canvas.drawRect(x, y, rectWidth, rectHeight, paint);
				canvas.drawRect(bmpWidth-rectWidth, y, bmpWidth, bmpHeight, paint);
			}
		}else{
			// A portrait frame narrower than the area fits height and gets side bars; otherwise it
			// fits width and gets top and bottom bars.
			if(((float) frameWidth/frameHeight)<=ratio){
				rectHeight=bmpHeight;
				rectWidth=(bmpHeight*frameWidth/frameHeight);
				rectWidth=(bmpWidth-rectWidth)/2;
				canvas.drawRect(x, y, rectWidth, rectHeight, paint);
				canvas.drawRect(bmpWidth-rectWidth, y, bmpWidth, bmpHeight, paint);
			}else{
				rectWidth=bmpWidth;
				rectHeight=rectWidth*frameHeight/frameWidth;
				rectHeight=(bmpHeight-rectHeight)/2;
				canvas.drawRect(x, y, rectWidth, rectHeight, paint);
				canvas.drawRect(x, bmpHeight-rectHeight, bmpWidth, bmpHeight, paint);
			}
		}
		return backgroundBmp;
	}
	/**
	 * Same bars as drawRectToBitmap, but on a full-screen canvas. The bmpWidth x bmpHeight area is
	 * centred vertically and offset by dertaY, and the bands above and below it are also filled.
	 * On a 1080x1920 screen with a 1080x1440 area, dertaY = 240, so rows 0..240 and 1680..1920 are
	 * painted too.
	 */
	public Bitmap drawRectToBitmapFull(Context context, int bmpWidth, int bmpHeight, int frameWidth, int frameHeight) {
		int x = 0;
		int y = 0;

		int dertaY = (screenResolution.y-bmpHeight)/2;

		Bitmap backgroundBmp =  Bitmap.createBitmap(screenResolution.x, screenResolution.y, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(backgroundBmp);

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.orange));
		paint.setAlpha(120);
		paint.setStyle(Paint.Style.FILL);

		float ratio;

		if(bmpWidth<bmpHeight){
			ratio =(float) bmpWidth/bmpHeight;
		}else{
			ratio =(float) bmpHeight/bmpWidth;
		}

		int rectWidth;
		int rectHeight;

		if(frameWidth>frameHeight){
			if(((float) frameHeight/frameWidth)<=ratio){
				rectWidth=bmpWidth;
				rectHeight=(bmpWidth*frameHeight/frameWidth);
				rectHeight=(bmpHeight-rectHeight)/2;
				canvas.drawRect(x, dertaY, rectWidth, rectHeight+dertaY, paint);
				canvas.drawRect(x, bmpHeight-rectHeight+dertaY, bmpWidth, bmpHeight+dertaY, paint);
				canvas.drawRect(x, y, bmpWidth, dertaY, paint);
				canvas.drawRect(x, screenResolution.y-dertaY, bmpWidth, screenResolution.y, paint);
			}else{
				rectHeight=bmpHeight;
				rectWidth=(rectHeight*frameWidth/frameHeight);
				rectWidth=(bmpWidth-rectWidth)/2;
				canvas.drawRect(x, dertaY, rectWidth, rectHeight+dertaY, paint);
				canvas.drawRect(bmpWidth-rectWidth, dertaY, bmpWidth, bmpHeight+dertaY, paint);
				canvas.drawRect(x, y, bmpWidth, dertaY, paint);
				canvas.drawRect(x, screenResolution.y-dertaY, bmpWidth, screenResolution.y, paint);
			}
		}else{
			if(((float) frameWidth/frameHeight)<=ratio){
				rectHeight=bmpHeight;
				rectWidth=(bmpHeight*frameWidth/frameHeight);
				rectWidth=(bmpWidth-rectWidth)/2;
				canvas.drawRect(x, dertaY, rectWidth, rectHeight+dertaY, paint);
				canvas.drawRect(bmpWidth-rectWidth, dertaY, bmpWidth, bmpHeight+dertaY, paint);
				canvas.drawRect(x, y, bmpWidth, dertaY, paint);
				canvas.drawRect(x, screenResolution.y-dertaY, bmpWidth, screenResolution.y, paint);
			}else{
				rectWidth=bmpWidth;
				rectHeight=rectWidth*frameHeight/frameWidth;
				rectHeight=(bmpHeight-rectHeight)/2;
				canvas.drawRect(x, dertaY, rectWidth, rectHeight+dertaY, paint);
				canvas.drawRect(x, bmpHeight-rectHeight+dertaY, bmpWidth, bmpHeight+dertaY, paint);
				canvas.drawRect(x, y, bmpWidth, dertaY, paint);
				canvas.drawRect(x, screenResolution.y-dertaY, bmpWidth, screenResolution.y, paint);
			}
		}
		return backgroundBmp;
	}

	/**
	 * Return null when the matching frame file is absent or the screen was not portrait during
	 * createOverlayBitmap.
	 */
	public Bitmap getFrameBitmap(){ return frameMutBitmap;}
	public Bitmap getPframeBitmap(){ return pframeMutBitmap;}
	public Bitmap getBackgroundBitmap(){ return backgroundBitmap;}

	/**
	 * Loads the capture and upload preferences into fields, prepares the storage folders and sets
	 * strSDPath. pref_max_pixels selects a 4:3 output size, so "1280" gives 1280x960. Any value
	 * not listed, including the default "ActualSize", gives 1920x1440. Folder failures and a
	 * missing SD card are reported through dialogs, and the method does not stop.
	 */
	private void retakeUsePreset(){
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strMaxPixels = prefs.getString("pref_max_pixels","ActualSize");
        if(strMaxPixels.equalsIgnoreCase("640")){
            outImageWidth = 640;
            outImageHeight = 480;
        }else if(strMaxPixels.equalsIgnoreCase("960")){
            outImageWidth = 960;
            outImageHeight = 720;
        }else if(strMaxPixels.equalsIgnoreCase("1280")){
            outImageWidth = 1280;
            outImageHeight = 960;
        }else if(strMaxPixels.equalsIgnoreCase("1920")){
            outImageWidth = 1920;
            outImageHeight = 1440;
        }else if(strMaxPixels.equalsIgnoreCase("2048")){
            outImageWidth = 2048;
            outImageHeight = 1536;
        }else{
            outImageWidth = 1920;
            outImageHeight = 1440;
        }
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me","Barcodes");
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode",true);
		strUploadJpegQuality = prefs.getString("pref_upload_jpeg_quality","75");
		strSftpJpegQuality = prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY,"75");
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER,false);
		bSaveOrgPhotoToSDCard = prefs.getBoolean(CDefPref.PREF_SAVE_ORG_PHOTO_TO_SDCARD,false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos",true);
		checkSftpSaveWithOverlayFrame = prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME,false);
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first",false);
		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked",false);
		strCameraID = prefs.getString("pref_camera_id","");
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked",false);
		strGroupFieldName = prefs.getString("pref_group_field_name","");
		strGroupIdCameraId = "";
		strGroupNameCameraId = "";
		// For example, with both checkboxes on, group field "A" and camera id "7" give "A7"; with
		// both off the result is empty.
		if(groupEntryChecked) strGroupNameCameraId += strGroupFieldName;
		if(cameraIDChecked) strGroupNameCameraId += strCameraID;

		uploadSaveWithOverlayFrame = prefs.getBoolean("pref_upload_save_with_overlay_frame",true);
		uploadSaveWithOverlayText = prefs.getBoolean("pref_upload_save_with_overlay_text",true);

		// The list comes from the auto-create preference or the customer-id preference. Splitting
		// "a,b" gives two entries, and an empty stored string still gives a one-element array
		// holding "".
		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
            if( bAutoGenerateMode ){
                strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID,strBarcodeAll);
                strArrayBarcodes = strBarcodeAll.split(",");
                writeToAppLog("StrBarcodeAll="+strBarcodeAll);
                writeToAppLog("strArrayBarcodes[0]="+strArrayBarcodes[0]);
            }
            else {
					strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID,strBarcodeAll);
   				    strArrayBarcodes = strBarcodeAll.split(",");
            }
		}
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd",false);

		// Uses the default locale; the result names the per-day originals folder.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		date = s.format(new Date());

		// On the SD card path, mkdir creates only one level, so the card folder must already
		// exist. Each failure shows a warning and moves on. If no card is found, strSDPath is set
		// further down from the card-folder field before any card folder has been resolved, and it
		// stays that way until a button in errorMsgAlert assigns it.
		if(bSaveToExtSD){
			strExtSDPath = findExtSDcard();
			if(!strExtSDPath.equalsIgnoreCase("")) {
				writeToAppLog(" saveToExtSD on, in strExtSDPathNotBlank=" + strExtSDPath);
				strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);


				File extSdUpload = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
				if (!extSdUpload.exists() && !extSdUpload.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + extSdUpload.getAbsolutePath() + "\nPlease contact Admin.");
				}

				if (checkCopyToSftpServer) {
					File extSdPhotoOrg = new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
					if (!extSdPhotoOrg.exists() && !extSdPhotoOrg.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + extSdPhotoOrg.getAbsolutePath() + "\nPlease contact Admin.");
					}
				}

				if (takePhotoFirstFg) {  // If Take photo first fg is true
					File extSdPhotoUploadTmp = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR_TMP);
					if (!extSdPhotoUploadTmp.exists() && !extSdPhotoUploadTmp.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + extSdPhotoUploadTmp.getAbsolutePath() + "\nPlease contact Admin.");
					}
					File extSdPhotoOrgTmp = new File(strExtSDValvodorPath, PHOTO_ORG_DIR_TMP);
					if (!extSdPhotoOrgTmp.exists() && !extSdPhotoOrgTmp.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + extSdPhotoOrgTmp.getAbsolutePath() + "\nPlease contact Admin.");
					}
				}
				if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
					File extSdDir = new File(strExtSDValvodorPath, PHOTO_ORG_SD_DIR + date);
					if (!extSdDir.exists() && !extSdDir.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + extSdDir.getAbsolutePath() + "\nPlease contact Admin.");
					}
				}
			}else{
				writeToAppLog(" ext SD card not exist equal nothing ");
				errorMsgAlert("ExtSD not exist. Insert SD card or Use Ext file dir");
			}
		}else{
			writeToAppLog(" saveToExtSD off");
			// The upload folder is always created under the app's external files dir when not
			// saving to SD.
			File sdDir = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR);
			if(!sdDir.exists()&&!sdDir.mkdir()){
				writeToSdErrorMsgAlert("Problem to create "+sdDir.getAbsolutePath()+"\nPlease contact Admin.");
			}

			// The temp folder may be requested by both the prompt mode and the take-photo-first
			// flag; the exists() check makes the second attempt a no-op.
			if(strScanIdPromptMe.equalsIgnoreCase("TakePhotoFirst")) {
				File sdPhotoTmp = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
				if (!sdPhotoTmp.exists() && !sdPhotoTmp.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + sdPhotoTmp.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
			if (takePhotoFirstFg) {  // If Take photo first fg is true
				File sdPhotoTmp = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
				if (!sdPhotoTmp.exists() && !sdPhotoTmp.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + sdPhotoTmp.getAbsolutePath() + "\nPlease contact Admin.");
				}
				File sdPhotoOrgTmp = new File(getExternalFilesDir(null), PHOTO_ORG_DIR_TMP);
				if (!sdPhotoOrgTmp.exists() && !sdPhotoOrgTmp.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + sdPhotoOrgTmp.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}

			if(checkCopyToSftpServer) {
				File sdDirOrg = new File(getExternalFilesDir(null), PHOTO_ORG_DIR);
				if (!sdDirOrg.exists() && !sdDirOrg.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + sdDirOrg.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
			if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
				File extSdDir = new File(getExternalFilesDir(null), PHOTO_ORG_SD_DIR + date);
				if (!extSdDir.exists() && !extSdDir.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + extSdDir.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
		}
		// Final storage root for photos, returned by getStrSDPath.
		if(bSaveToExtSD) {
			strSDPath = strExtSDValvodorPath;
		}else{
			File sdFile = getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
	}
	public String getStrSDPath(){ return strSDPath;}
	public String getGroupNameCameraId(){ return strGroupNameCameraId;}
	public int getOutImageWidth(){ return outImageWidth;}
	public int getOutImageHeight(){ return outImageHeight;}

	/**
	 * Reads the colon-separated SECONDARY_STORAGE environment variable and keeps the last entry
	 * that is a readable, non-empty directory. Returns "" when the variable is unset or no entry
	 * qualifies, which callers treat as no card.
	 */
	private String findExtSDcard() {
		String strExtSD = "";
		String extFilePath = System.getenv("SECONDARY_STORAGE");
		if( extFilePath != null ) {
			writeToAppLog(" in findExtSDcard extFilePath="+extFilePath);
			String[] strArrayAllExtFiles = extFilePath.split(":");
			for( int i=0; i < strArrayAllExtFiles.length; i++){
				File file = new File(strArrayAllExtFiles[i]);
				if( file.isDirectory() && file.canRead() && (file.listFiles().length > 0) ){
					strExtSD = strArrayAllExtFiles[i];
					writeToAppLog(" extSd="+strArrayAllExtFiles[i]);
				}
				writeToAppLog(" non extSd="+strArrayAllExtFiles[i]);
			}
		}else{
			writeToAppLog(" secondExtFilePath is null");
		}

		return strExtSD;
	}
	/**
	 * The stored pref_sdk_version defaults to 18. Below 19 a Valvodor folder on the card root is
	 * used. Otherwise the second getExternalFilesDirs entry is used, or a fixed app path on the
	 * card when only one entry exists. The result is persisted with commit, which writes
	 * synchronously.
	 */
	@SuppressLint("NewApi")
	private String findExtSDcardValvodorDir(String strSD) {
		Context context = this.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int sdkVersion = prefs.getInt("pref_sdk_version",18);
		writeToAppLog(" -in findExtSDcardValvodorDir sdkVersion="+sdkVersion);
		File extExterDir;
		if(sdkVersion<19) {
			extExterDir = new File(strExtSDPath, "/Valvodor/");
			if (!extExterDir.exists()) {
				extExterDir.mkdir();
			}
		}else{
            // Each app-specific external files dir is logged before one is chosen.
            File[] files = getExternalFilesDirs(null);
            for( int i=0; i < files.length; i++ ) {
                writeToAppLog(" i="+i+" dir="+files[i].getAbsolutePath());
            }
            // the second external files dir is taken to be the one on the removable SD card
            if( files.length > 1 ) {
                extExterDir = files[1];
            }
            else {
                extExterDir = new File(strExtSDPath, "/Android/data/com.valvodor.rain/files");
            }
		}
		String strDir = extExterDir.getAbsolutePath();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_ext_sd_valvodor_path",strDir);
		editor.commit();
		return strDir;
	}
	/**
	 * Shows a "Warning" dialog at the bottom of the screen whose only button dismisses it; the
	 * caller continues immediately.
	 */
	void writeToSdErrorMsgAlert( String strMsg ) {
		writeToAppLog(" -writeToSdErrorMsgAlert strMsg="+strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(PreviewMainActivity.this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	/**
	 * Offers two ways out when no SD card is found. "Use Ext File Dir" persists the switch back to
	 * internal storage, clears the stored card path and repoints strSDPath. "Insert SD card" runs
	 * checkSDCard, which shows this dialog again if the card is still missing, so the choice
	 * repeats until a card appears or the fallback is taken.
	 */
	private void errorMsgAlert( String strMsg ) {
		writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(PreviewMainActivity.this);
		ad.setTitle("Ext SD card");
		ad.setMessage(strMsg).setNegativeButton("Use Ext File Dir",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Context context	= PreviewMainActivity.this.getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("pref_save_photo_to_ext_sd",false);
						editor.putString("pref_ext_sd_valvodor_path","");
						editor.commit();
						bSaveToExtSD = false;
						strExtSDValvodorPath = "";
						strSDPath = getExternalFilesDir(null).getAbsolutePath();
						writeToAppLog(" in errorMsgAlert set bSaveToExtSD to off, use ext file dir");
						dialog.cancel();
					}
				})
				.setPositiveButton("Insert SD card",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									checkSDCard();
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = ad.create();
			alertDialog.getWindow().setGravity(Gravity.BOTTOM);
			alertDialog.show();
	}

	/**
	 * On success, makes the card folder the storage root and creates both the photo and photoOrg
	 * folders, whatever the SFTP setting. On failure, reopens errorMsgAlert.
	 */
	private void checkSDCard(){
				strExtSDPath = findExtSDcard();
				writeToAppLog(" in errordialogbox saveToExtSD on strExtSDPath=" + strExtSDPath);
				Context context = this.getApplicationContext();
				PreferenceManager.getDefaultSharedPreferences(context);
				if (!strExtSDPath.equalsIgnoreCase("")) {
					strExtSDValvodorPath = findExtSDcardValvodorDir( strExtSDPath );
					strSDPath = strExtSDValvodorPath;

					File sdDir = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
					if (!sdDir.exists()) {
						sdDir.mkdir();
					}
					File sdDirOrg = new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
					if (!sdDirOrg.exists()) {
						sdDirOrg.mkdir();
					}
					writeToAppLog("PreviewMainActivity  in errordialogbox strExtSDPath=" + strExtSDPath);
				} else {
	           		writeToAppLog("PreviewMainActivity  in checkSDCard re display error dlg");
	           		errorMsgAlert( "ExtSd not insert. Insert SD card or Use Ext file dir" );
				}
	}
	/**
	 * Returns true if any running service's class name matches com.valvodor.rain.UploadService.
	 */
	private boolean isUploadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.valvodor.rain.UploadService".equals(service.service.getClassName())) {
				writeToAppLog(" isUploadServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isUploadServingRunning - false");
		return false;
	}
	/**
	 * Opens the log in append mode, writes one timestamped line and closes the file on each call.
	 * println plus the explicit "\r\n" leaves a blank line after each entry. If the file cannot be
	 * opened, for example because the log folder does not exist, the message is dropped after
	 * printing the stack trace.
	 */
	private void writeToAppLog(String msg){
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
		File appLogFile = new File(getExternalFilesDir(null),"log/Application.log");
		try {
			FileOutputStream fosApp	= new FileOutputStream(appLogFile, true);
			PrintWriter pwApp	= new PrintWriter(fosApp);
			pwApp.println(dateTime+": PreviewMainActivity "+msg+"\r\n");
			pwApp.flush();
			pwApp.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
