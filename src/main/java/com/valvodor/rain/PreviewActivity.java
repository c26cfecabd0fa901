/*
 * Runs a full-screen camera capture screen: it opens the first camera, fits a 4:3 preview inside a
 * portrait window, lays landscape and portrait overlay frames from the app's banner folder over
 * it, and offers flash, focus, exposure, white balance, zoom and optional ParametersEx controls
 * whose choices are saved to the default SharedPreferences. onCreate reads the preferences and
 * builds the views, surfaceCreated applies the camera parameters, and surfaceChanged starts the
 * preview. Each later setting change stops the preview, sets the parameters and restarts it, and
 * the static previewing flag tracks which state the camera is in. A capture is written to tmp.jpg,
 * then one of the resize methods turns it upright according to orientationMode and writes
 * tmpA.jpg, tmp640.jpg and sometimes tmp640WithFrame.jpg to the external files dir. The follow-up
 * activity's result decides whether this screen finishes with RESULT_OK or RESULT_FIRST_USER or
 * stays open for another shot.
 */
package com.valvodor.rain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.camerasdk.ParametersEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Deprecation warnings are suppressed because the class is built on android.hardware.Camera,
 * ProgressDialog, FILL_PARENT and SurfaceHolder.setType, all deprecated platform APIs. As the
 * preview's SurfaceHolder.Callback it receives surfaceCreated, surfaceChanged and surfaceDestroyed
 * for the preview surface.
 */
@SuppressWarnings("deprecation")
public class PreviewActivity extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * Request code used for both follow-up launches in jpegCallback (RetakeUse and
	 * ContinueTakePhoto); onActivityResult acts only on this value, so a launch with any other
	 * code would be ignored there.
	 */
	private final static int REQCODE_RETAKE_USE = 8;
	private final static String TAG = "Valvodor - PreviewActivity ";
	private Point screenResolution;
	/**
	 * Opened in onCreate and released in surfaceDestroyed unless getDeviceName matches the one
	 * hard-coded name; surfaceCreated reopens it when it is null. The camera calls in this class
	 * do not check it for null.
	 */
	public Camera camera = null;
	/**
	 * Cleared before each capture and set once the JPEG bytes have reached tmp.jpg.
	 */
	private boolean fileSaveFg = false;
	private String strImgFileName;
    /**
     * JPEG qualities are kept as strings and parsed with Integer.valueOf at each compress:
     * strSftpJpegQuality sets tmpA.jpg, strUploadJpegQuality sets tmp640.jpg and
     * tmp640WithFrame.jpg, and strSmbJpegQuality appears in log lines.
     */
    private String strSmbJpegQuality;
    private String strUploadJpegQuality;
    private String strSftpJpegQuality;
    /**
     * Path of tmp.jpg, set in jpegCallback before the raw JPEG bytes are written there and passed
     * to a resize method.
     */
    private String strTmpFilePath;
	/**
	 * Shared Camera.Parameters copy; each handler re-reads it with camera.getParameters() before
	 * changing it and calling setParameters, so changes are made on the camera's current state.
	 */
	private Camera.Parameters params;
	/**
	 * Preview and picture sizes chosen by findSupportSize; the preview size also sets the surface
	 * view's aspect ratio in onCreate.
	 */
	private Camera.Size cameraPreviewSize;
	private Camera.Size cameraPictureSize;
	Camera.AutoFocusCallback myAutoFocusCallback = null;
	private Canvas canvas;
	/**
	 * bMap is the decoded capture and bMapRotate its upright copy, both recycled and nulled at the
	 * end of each resize method. backgroundBitmap holds the red bars from drawRectToBitmap, and
	 * viewFinderBitmap is recycled with the other overlay bitmaps when the screen is left.
	 */
	private Bitmap bMap, bMapRotate, backgroundBitmap, viewFinderBitmap;
    /**
     * Landscape frame scaled to the portrait preview area and turned 90 degrees in onCreate; shown
     * by imageViewLand and recycled when the screen finishes.
     */
    private Bitmap frameMutBitmap;
    private Bitmap frameBitmap;    // for Landscape mode reference to frame
    /**
     * Intermediate scaled but not yet rotated landscape frame; recycled as soon as the rotated
     * copy exists.
     */
    private Bitmap frameMutBitmapTmp;
    /**
     * Portrait frame scaled to the preview area in onCreate; shown by imageView and recycled when
     * the screen finishes.
     */
    private Bitmap pframeMutBitmap;
    private Bitmap pframeBitmap;   // for Portrait mode ref to frame
	private File dirBanner;
	private ImageView autoFocusView;
	private ImageView imageView;      // for Portrait mode
	private ImageView imageViewLand;  // for Landscape mode
	private ImageView imageViewBackground;
	TextView textviewOrientation;
	private ImageButton btnTake;
	private Button btnCancel;
	private ImageButton btnPopupSetting;
	private Button btnExposureCompensation;
	private Button btnZoom;
	private ImageButton btnFlashMode, btnFocusMode;
	private ProgressDialog pleaseWaitDlg;
    private File frameFile;          // for Landscape mode
    private File pframeFile;         // for Portrait mode
    /**
     * decodeFile fills these with the frame images' pixel sizes. They stay null when the matching
     * file is absent; the aspect checks in onCreate and resizeImageFillFrame read outWidth and
     * outHeight from them.
     */
    private BitmapFactory.Options pframeOptions;
    private BitmapFactory.Options frameOptions;
	/**
	 * outImageWidth and outImageHeight hold the output size picked from pref_max_pixels; the frame
	 * and pframe sizes hold the overlays scaled to the portrait preview area in onCreate.
	 */
	private int outImageWidth, outImageHeight, pframeWidth, pframeHeight, frameHeight,
	frameWidth;
	/**
	 * The value "Landscape" makes findOrientation shift the display rotation by a quarter turn;
	 * any other value uses the rotation as it is.
	 */
	private String strDeviceNaturalOrientation;
    private String strWhiteBalance;
    private String strExposureCompensation;
    /**
     * Exposure compensation index bounds reported by the camera in surfaceCreated;
     * showExposureDialog maps its 0-based seek bar onto this range.
     */
    private int iMinExposure, iMaxExposure;
    /**
     * When true the wait dialog appears at the shutter callback and is dismissed after the resize
     * finishes or after a failed write.
     */
    private boolean showProgress;
    /**
     * currentZoomValue is an index into mSupportZooms, saved as pref_zoom_value; maxZoomValue is
     * the camera's highest index from getMaxZoom.
     */
    private int currentZoomValue, maxZoomValue;
    /**
     * If any of the three overlay options below is true, jpegCallback sends a capture through
     * resizeImageFillFrameWithLogo instead of resizeImage; uploadSaveWithOverlayText also decides
     * whether the ID text is drawn.
     */
    private boolean checkSftpSaveWithOverlayFrame;
    /**
     * Makes jpegCallback open ContinueTakePhoto instead of RetakeUse after a capture, and relabels
     * Cancel as Done.
     */
    private boolean continueTakePhotoFg;
    private boolean uploadSaveWithOverlayFrame;
    private boolean uploadSaveWithOverlayText;
    /**
     * Two independent switches: the first applies the capture set (strShootingMode, strAperture,
     * strShutterSpeed, strIso) just before takePicture, the second applies the Preview set once in
     * surfaceCreated.
     */
    private boolean useSamsungCameraSDKChecked;
    private boolean useSamsungCameraSDKCheckedPreview;
    //for Samsung Camera SDK
    private String strShootingMode, strAperture, strShutterSpeed, strIso;
    private String strShootingModePreview, strAperturePreview, strShutterSpeedPreview, strIsoPreview;
    private String strPrevShootingMode;
    /**
     * Each Checked flag enables applying its matching value; when a flag is false that setting is
     * left as the camera already has it.
     */
    private boolean shootingModeChecked, apertureChecked, shutterSpeedChecked, isoChecked;
    private boolean shootingModeCheckedPreview, apertureCheckedPreview, shutterSpeedCheckedPreview, isoCheckedPreview;

    /**
     * Position 0..10 of the current white balance in the popup submenu, kept in step with
     * strWhiteBalance by showPopupMenu and its click handler.
     */
    private int whiteBalanceIndex;
    /**
     * Created in surfaceCreated only when one of the two ParametersEx switches is on; otherwise it
     * stays null, and every method that uses it is reached only behind those switches.
     */
    private ParametersEx mSamsungCameraParametersEx = null;
	
	// for support Flash
	private String strCurrentFlashMode;
	/**
	 * Flash modes the camera lists, reduced to "auto", "on" and "off" by findSupportFlashMode; the
	 * flash button cycles through this list in order.
	 */
	private List<String> supportFlashMode;
	/**
	 * Copy of findSupportFlashMode's result: the number of usable flash modes, or -1 when the
	 * camera reports no flash list, which disables the flash button.
	 */
	private int supportFlashModeFg; 
    //constant for popup menu item
	private static final int itemWhiteBalance = 1;
	private static final int itemAperture = 2;
	/**
	 * Position of the chosen aperture in its submenu, from 0 for 2.8 up to 9 for 8.0, matching the
	 * f-number cases in the popup click handler.
	 */
	private int aperturePos;
	
	// for support Focus Mode
	private String strCurrentFocusMode;
	/**
	 * Zoom ratios from getZoomRatios in hundredths, indexed by zoom value; e.g. 150 is printed
	 * with "%d.%02d" as 150/100 and 150%100, giving "1.50".
	 */
	private List<Integer> mSupportZooms;
    private boolean isZoomSupportFg;
	/**
	 * Set by findSupportFocusMode when the camera lists a "manual" focus mode; the focus button
	 * switches modes only when it is true.
	 */
	private boolean manualFocusFg;
	/**
	 * Gate for startAutoFocus and stopAutoFocus; surfaceCreated sets it whenever the camera
	 * reports any focus modes, and the focus button flips it.
	 */
	private boolean useAutoFocus = false;
	/**
	 * Set on the first focus-key down event and cleared on key up or a full camera-key press, so
	 * key auto-repeat does not restart autofocus.
	 */
	private boolean keyCodeHalfPress = false;
	/**
	 * Blocks further Take taps from calling takePicture until onActivityResult or a failed write
	 * clears it, so the on-screen button starts one capture at a time.
	 */
	private boolean btnTakeFg = false;
    /**
     * True while the aperture submenu is shown, which makes a popup click also save the aperture
     * preferences.
     */
    private boolean updateApertureFg = false;
	private String strCurrentZoom;
	/**
	 * Counts captures started by the Take button or camera key; its value is written to the log.
	 */
	private int imagesTake = 0;
	/**
	 * Rotation code 0..3: 0 portrait, 1 landscape, 2 inverted portrait, 3 inverted landscape. It
	 * picks the preview display rotation and how each capture is turned before saving.
	 */
	private int orientationMode;

    /**
     * Static so other activities can request through setScreenOff that this screen close at its
     * next onResume.
     */
    public static boolean screenOff = false;
    /**
     * Static preview state shared by every instance and by other classes through getPreviewing and
     * setPreviewing; each stop and start of the preview updates it.
     */
    public static boolean previewing = false;
    /**
     * Decides which stored ID string is drawn on tmp640WithFrame.jpg; only "AutoCreateBarcode"
     * draws text.
     */
    public String strScanIdPromptMe;
    /**
     * Raw pref_max_pixels value; besides choosing outImageWidth and outImageHeight, the value
     * "ActualSize" makes the resize methods write the unscaled upright image to tmp640.jpg.
     */
    public String strMaxPixels;
    /**
     * Manufacturer and model from getDeviceName, compared with one hard-coded name for the zoom
     * keys and camera release.
     */
    private String devName;
    
	// touchfocus variable
	DrawingView drawingView;
	/**
	 * Focus square in drawing-view pixels, outlined while autofocus runs and coloured by the
	 * completion callback.
	 */
	Rect mTargetFocusRect;

	/**
	 * Updates orientationMode and turns buttons and overlay views as the device turns, although
	 * the window itself stays in portrait.
	 */
	OrientationEventListener myOrientationEventListener;
	
	SurfaceHolder surfaceHolder;
	/**
	 * Guards surfaceCreated so camera set-up runs once per surface; surfaceDestroyed clears it.
	 */
	private boolean hasSurface;
	AutoFitSurfaceView surfaceView;
	
	// control layout variable view
	View viewControlTake, viewControlUse;
	
	// layout variable
	LayoutInflater controlInflaterTake = null;
	LayoutInflater controlInflaterUse = null;
	ViewGroup.LayoutParams layoutParamsControlTake;
	ViewGroup.LayoutParams layoutParamsControlUse;
	ViewGroup.LayoutParams layoutParamsDrawing;
	/**
	 * width and height describe the 4:3 preview area on a portrait screen, with pleft and ptop its
	 * offsets; left and top are the offsets used for landscape screens.
	 */
	int width, height, left, pleft, top, ptop;
	
	/**
	 * Builds the screen in a fixed order: preferences, frame bitmaps, camera and sizes, overlay
	 * geometry, the preview surface, then control views and button listeners. The camera
	 * parameters themselves are applied later in surfaceCreated.
	 */
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
            	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        setContentView(R.layout.previewactivity);
        // The window is locked to portrait; landscape use is handled by the orientation listener
        // turning buttons and swapping overlay views instead of recreating the activity.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        writeToAppLog(" - onCreate ");
        
        // Read once here for the zoom keys and for surfaceDestroyed, which treat one device name
        // differently.
        devName = getDeviceName();
 
        final Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strCurrentFlashMode = prefs.getString(CDefPref.PREF_FLASH_MODE, getString(R.string.default_flash_mode));
        writeToAppLog(" 1. strCurrentFlashMode = " + strCurrentFlashMode);
        
        strCurrentFocusMode = prefs.getString(CDefPref.PREF_FOCUS_MODE, "auto");
        writeToAppLog( TAG + " strCurrentFocusMode = " + strCurrentFocusMode);
        
        strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "AutoCreateBarcode");
        // With the auto-generate preference on (default true), a "Barcodes" prompt setting is
        // treated as "AutoCreateBarcode", the only setting that draws the ID text onto
        // tmp640WithFrame.jpg.
        if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") && prefs.getBoolean(CDefPref.PREF_AUTO_GENERATE_MODE, true) ) strScanIdPromptMe = "AutoCreateBarcode";
        
        // select output image dimensions
        strMaxPixels = prefs.getString("pref_max_pixels", "1280");
       	// Each accepted value gives a 4:3 size with the value as width, e.g. "1280" gives
       	// 1280x960; the resize methods scale captures to this width.
       	if ( strMaxPixels.equalsIgnoreCase("640") ) {
       		outImageWidth = 640;
       		outImageHeight = 480;
      	}
       	else if ( strMaxPixels.equalsIgnoreCase("960") ) {
       		outImageWidth = 960;
       		outImageHeight = 720;
      	}
	    else if ( strMaxPixels.equalsIgnoreCase("1280") ) {
	    	outImageWidth = 1280;
	    	outImageHeight = 960;
	    }
   		else if ( strMaxPixels.equalsIgnoreCase("1920") ) {
   		 	outImageWidth = 1920;
   			outImageHeight = 1440;
   		}
   		else if ( strMaxPixels.equalsIgnoreCase("2048") ) {
   		 	outImageWidth = 2048;
   			outImageHeight = 1536;
   		} 
	    else {
	    	// Any other value, including "ActualSize", falls back to 1920x1440; for "ActualSize"
	    	// the resize methods skip scaling tmp640.jpg anyway.
	    	outImageWidth = 1920;
	    	outImageHeight = 1440;
	    }

        // set device natural orientation
        strDeviceNaturalOrientation = prefs.getString("pref_device_natural_orientation", "Portrait");
        
        // get white balance and exposure compensation
        strWhiteBalance = prefs.getString("pref_white_balance", "auto");
        // Stored as a string and parsed with Integer.valueOf where it is applied; a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        strExposureCompensation = prefs.getString("pref_exposure_compensation", "0");
        writeToAppLog( "strWhiteBalance=" + strWhiteBalance + 
    		" strExposureCompensation=" + strExposureCompensation );
        
        // get the jpeg quality value
        strSmbJpegQuality = prefs.getString("pref_smb_jpeg_quality","75");
        strUploadJpegQuality = prefs.getString("pref_upload_jpeg_quality","75");
        strSftpJpegQuality = prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY,"75");
        writeToAppLog(" strSmbJpegQuality=" + strSmbJpegQuality + 
           " strUploadJpegQuality=" + strUploadJpegQuality + 
           " strSftpJpegQuality=" + strSftpJpegQuality);
        
        showProgress = prefs.getBoolean("pref_show_progress", true);
       
        currentZoomValue = prefs.getInt("pref_zoom_value", 0);
        
        checkSftpSaveWithOverlayFrame = prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, false);
        
        continueTakePhotoFg = prefs.getBoolean("pref_continue_take_photo", false);
        
        // set samsung camera sdk setting
        useSamsungCameraSDKChecked = prefs.getBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, false);
        // The capture-time set is only loaded when the feature is on; otherwise its strings stay
        // null and its flags false, and updateTakePhotoSamsungCameraParameters is not called.
        if ( useSamsungCameraSDKChecked ) {
        	strShootingMode = prefs.getString(CDefPref.PREF_SHOOTING_MODE,"Program");
            shootingModeChecked = prefs.getBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED, false);
        	strAperture = prefs.getString(CDefPref.PREF_APERTURE,"2.8"); 
            apertureChecked = prefs.getBoolean(CDefPref.PREF_APERTURE_CHECKED, false);
            strShutterSpeed = prefs.getString(CDefPref.PREF_SHUTTER_SPEED,"auto"); 
            shutterSpeedChecked = prefs.getBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED, false);
            strIso = prefs.getString(CDefPref.PREF_ISO,"auto"); 
            isoChecked = prefs.getBoolean(CDefPref.PREF_ISO_CHECKED, false);
            writeToAppLog("strShootingMode=" + strShootingMode + 
            		" strAperture=" + strAperture + 
            		" /r/n strShutterSpeed=" + strShutterSpeed + 
            		" strIso=" + strIso);
        }

        useSamsungCameraSDKCheckedPreview = prefs.getBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED_PREVIEW, false);
        // The preview-time set is applied once from surfaceCreated through
        // updatePreviewSamsungCameraParameters.
        if ( useSamsungCameraSDKCheckedPreview ) {
        	strShootingModePreview = prefs.getString(CDefPref.PREF_SHOOTING_MODE_PREVIEW,"Program");
            shootingModeCheckedPreview = prefs.getBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED_PREVIEW, false);
        	strAperturePreview = prefs.getString(CDefPref.PREF_APERTURE_PREVIEW,"2.8"); 
            apertureCheckedPreview = prefs.getBoolean(CDefPref.PREF_APERTURE_CHECKED_PREVIEW, false);
            strShutterSpeedPreview = prefs.getString(CDefPref.PREF_SHUTTER_SPEED_PREVIEW,"auto"); 
            shutterSpeedCheckedPreview = prefs.getBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED_PREVIEW, false);
            strIsoPreview = prefs.getString(CDefPref.PREF_ISO_PREVIEW,"auto"); 
            isoCheckedPreview = prefs.getBoolean(CDefPref.PREF_ISO_CHECKED_PREVIEW, false);
            writeToAppLog("strShootingModePreview=" + strShootingModePreview + 
            		" strAperturePreview=" + strAperturePreview + 
            		" /r/n strShutterSpeedPreview=" + strShutterSpeedPreview + 
            		" strIsoPreview=" + strIsoPreview);
        }
        
        // for save to smb/upload
        uploadSaveWithOverlayFrame = prefs.getBoolean("pref_upload_save_with_overlay_frame", true);
        uploadSaveWithOverlayText  = prefs.getBoolean("pref_upload_save_with_overlay_text",  true);
        
        // frame files from the banner dir
        dirBanner = new File(getExternalFilesDir(null), "/banner");
        // An altframe.png or altpframe.png in the banner folder takes precedence over frame.png or
        // pframe.png; without the folder the plain names are still set, so the exists() checks
        // below simply fail.
        if ( dirBanner.exists() ) {
        	// use altframe if exist altframe.png on the banner dir
        	frameFile = new File(getExternalFilesDir(null), "banner/altframe.png" );
        	if ( ! frameFile.exists() ) {
        		frameFile = new File(getExternalFilesDir(null), "banner/frame.png");
        	}
        	// use altpframe if exist altpframe.png on the banner dir
        	pframeFile = new File(getExternalFilesDir(null), "banner/altpframe.png" );
        	if ( ! pframeFile.exists() ) {
        		pframeFile = new File(getExternalFilesDir(null), "banner/pframe.png");
        	}
        	writeToAppLog("frame=" + frameFile.getAbsolutePath() + "\npframe=" + pframeFile.getAbsolutePath() );
        }
        else {
        	// no banner dir, the default frames do not exist
        	frameFile = new File(getExternalFilesDir(null), "banner/frame.png");
        	pframeFile = new File(getExternalFilesDir(null), "banner/pframe.png");
        }
        
        // decodeFile fills frameOptions with the frame's size; the bitmap itself is scaled and
        // rotated below only on a portrait screen.
        if ( frameFile.exists() ) {
        	frameOptions = new BitmapFactory.Options();
        	frameBitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath(), frameOptions);
        	writeToAppLog( "frame size wxh = " + frameOptions.outWidth + "x" + frameOptions.outHeight );
        }
        
        if ( pframeFile.exists() ) {
        	pframeOptions = new BitmapFactory.Options();
        	pframeBitmap = BitmapFactory.decodeFile(pframeFile.getAbsolutePath(), pframeOptions);
        	writeToAppLog( "pframe size wxh = " + pframeOptions.outWidth + "x" + pframeOptions.outHeight );
        }
        
        // waiting dlg while the jpeg picture is saved
        pleaseWaitDlg = new ProgressDialog( this );
        pleaseWaitDlg.setMessage("");
        pleaseWaitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pleaseWaitDlg.setIndeterminate(true);

    	// Camera 0 is opened here so findSupportSize can run before the surface exists.
    	// Camera.open throws RuntimeException when the camera is unavailable or in use; the
    	// activity then ends with RESULT_CANCELED before touching the camera.
    	try {
	   	 	camera = Camera.open(0);
            writeToAppLog("mCamera==nll, open ok");
    		
    	} catch (RuntimeException exception) {
            writeToAppLog( " CameraOpen error=" + exception.toString());
            toastIt("Camera not available");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
    	}
        
    	// The sizes are written only into this params copy; camera.setParameters applies them in
    	// surfaceCreated. cameraPreviewSize is needed now for the surface view's aspect ratio
    	// below.
    	params = camera.getParameters();
        // find screenResolution
        findScreenResolution(context);
        // find orientation mode that natural resolution is landscape mode
        orientationMode = findOrientation(context);
        
	    findSupportSize(params);
	    params.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
	    params.setPictureSize(cameraPictureSize.width, cameraPictureSize.height);
        
        // Touch Focus callback
        myAutoFocusCallback = new Camera.AutoFocusCallback() {
    	// On completion, successful or not, the focus square is redrawn green at mTargetFocusRect,
    	// then 1000 ms later redrawn with an empty rectangle so it disappears.
    	public void onAutoFocus(boolean success, Camera camera) {
    		// display green square for focus area in 1000 milli second
    		drawingView.setFocuseDone(true, mTargetFocusRect, Color.GREEN);
    		drawingView.invalidate();
    		writeToAppLog(" in MyAutoFocusCallback onAutoFocus");
    		
    		// new Handler() binds to the calling thread's looper, so the clearing runnable runs on
    		// the thread that delivered the callback.
    		Handler handler = new Handler();
            handler.postDelayed(
                   new Runnable() {
                		@Override
                	 	public void run() {
                			// A zero-size Rect with color -1 (opaque white as an ARGB int) draws
                			// nothing visible, which clears the square.
                			drawingView.setFocuseDone(true, new Rect(0, 0, 0, 0), -1);
                			drawingView.invalidate();
                		}
                    }, 1000);    			
    		}
    	};
				
    	// Part of the layout (Frame)
        imageView = (ImageView) findViewById(R.id.imageViewOverlay);
        imageViewLand = (ImageView) findViewById(R.id.imageViewOverlayLand);
        imageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        textviewOrientation = (TextView) findViewById(R.id.textorientation);
        
        // The portrait overlay is visible at start; the listener swaps the two overlay views as
        // the device turns.
        imageView.setVisibility(View.VISIBLE);
        imageViewLand.setVisibility(View.INVISIBLE);
		
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
        	
        	@Override
        	public void onOrientationChanged(int orientation) {
        		// Shows the raw sensor angle in degrees, 0 to 359, or -1 when the device lies
        		// flat.
        		textviewOrientation.setText("Orientation: " + String.valueOf(orientation));

        		// Angles 270 to 300 select landscape, mode 1: buttons turn 90 degrees, the
        		// exposure, settings, zoom and focus buttons are hidden, and the landscape overlay
        		// replaces the portrait one.
        		if ( (orientation >= 270) && (orientation <= 300) ) {
        			// display landscape layout
        			orientationMode = 1;
        			btnTake.setRotation(90);
            		btnCancel.setRotation(90);
            		btnFlashMode.setRotation(90);
            		btnFocusMode.setRotation(90);
            		btnExposureCompensation.setRotation(90);
            		btnPopupSetting.setRotation(90);
            		btnZoom.setRotation(90);
            		imageViewLand.setRotation(0);
            		// hide exposureCompensation, popupSetting, Zoom and Focus buttons
            		btnExposureCompensation.setVisibility(View.INVISIBLE);
            		btnPopupSetting.setVisibility(View.INVISIBLE);
            		btnZoom.setVisibility(View.INVISIBLE);
            		btnFocusMode.setVisibility(View.INVISIBLE);
            		imageView.setVisibility(View.INVISIBLE);
            		imageViewLand.setVisibility(View.VISIBLE);
        		}
        		else if ( (orientation > 00) && (orientation < 80) ) {
        			// display default portrait layout
            		orientationMode = 0;
        			// Angles 1 to 79 select portrait, mode 0. Angles outside the three bands, such
        			// as 0, 80 to 89, 180 to 269, above 300 or -1, leave the mode and layout
        			// unchanged.
        			btnTake.setRotation(00);
            		btnCancel.setRotation(00);
            		btnFlashMode.setRotation(00);
            		btnFocusMode.setRotation(00);
            		btnExposureCompensation.setRotation(00);
            		btnPopupSetting.setRotation(00);
            		btnZoom.setRotation(00);
            		// show exposureCompensation, popupSetting and Zoom buttons
            		btnExposureCompensation.setVisibility(View.VISIBLE);
            		btnPopupSetting.setVisibility(View.VISIBLE);
            		btnZoom.setVisibility(View.VISIBLE);
            		// hide FocusButton
            		btnFocusMode.setVisibility(View.INVISIBLE);
            		imageView.setVisibility(View.VISIBLE);
            		imageViewLand.setVisibility(View.INVISIBLE);
        		}
            	else if ( (orientation >= 90) && (orientation < 180) ) {
            		// display landscape invert layout
            		orientationMode = 3;
            		// Angles 90 to 179 select inverted landscape, mode 3: buttons turn -90 degrees
            		// and the landscape overlay is flipped 180 degrees.
            		btnTake.setRotation(-90);
            		btnCancel.setRotation(-90);
            		btnFlashMode.setRotation(-90);
            		btnFocusMode.setRotation(-90);
            		btnExposureCompensation.setRotation(-90);
            		btnPopupSetting.setRotation(-90);
            		btnZoom.setRotation(-90);
            		imageViewLand.setRotation(180);
            		// show exposureCompensation, popupSetting and Zoom buttons
            		btnExposureCompensation.setVisibility(View.VISIBLE);
            		btnPopupSetting.setVisibility(View.VISIBLE);
            		btnZoom.setVisibility(View.VISIBLE);
            		// hide FocusButton
            		btnFocusMode.setVisibility(View.INVISIBLE);
            		imageView.setVisibility(View.INVISIBLE);
            		imageViewLand.setVisibility(View.VISIBLE);      		
            	}
        	}
        };
    
        // Without an orientation sensor the activity shows a toast and finishes; finish takes
        // effect after onCreate returns, so the set-up below still runs.
        if ( myOrientationEventListener.canDetectOrientation() ){
        	Toast.makeText(this, "Can DetectOrientation", Toast.LENGTH_LONG).show();
        	// can detectOrientation and enable it
        	myOrientationEventListener.enable();
        }
        else {
        	Toast.makeText(this, "Can't DetectOrientation", Toast.LENGTH_LONG).show();        		
        	finish();
        }
        
        // adjust preview area and frames for a portrait screen with 4:3 preview
        if (screenResolution.x < screenResolution.y ) {
        	// Portrait screens get a 4:3 preview area as wide as the screen and centred
        	// vertically; e.g. 1080x2280 gives width 1080, height 1440, pleft 0 and ptop 420.
        	width = screenResolution.x;
        	height = screenResolution.x * 4 / 3;
       		pleft = (screenResolution.x - width)/2;
        	ptop = (screenResolution.y - height)/2;
        	
        	// reset Portrait mode pframe
        	if ( pframeFile.exists() ) {
                // Calculate ratio to adjust pframe to the screen
       		    if ( ( (float)pframeOptions.outWidth  /
             			   (float)pframeOptions.outHeight ) <= 0.77 ) {
        			// Pframes with width/height at most 0.77 take this branch and are scaled to
        			// the preview height, wider ones to its width; e.g. a 720x1280 pframe on a
        			// 1080x1440 area becomes 810x1440.
        			pframeHeight = height;
        			pframeWidth = height * pframeOptions.outWidth / pframeOptions.outHeight;
       		    }
        		else {
        			pframeWidth = width;
        			pframeHeight = width * pframeOptions.outHeight / pframeOptions.outWidth;        			
        		}
                // The source is recycled once scaled, so pframeBitmap is null from here on for
                // portrait screens.
                pframeMutBitmap = Bitmap.createScaledBitmap(pframeBitmap, pframeWidth, pframeHeight, true);        		
        	    pframeBitmap.recycle();
        	    pframeBitmap = null;
        	}
        	
            // Landscape frames are sized so that after the 90-degree turn below they fit the
            // portrait area: a 1280x720 frame with height 1440 gets frameWidth 1440 and
            // frameHeight 810, which rotates to 810x1440.
            if ( frameFile.exists() ) {
            	// calculate rotate ratio to adjust image to the screen
            	if ( ( (float)frameOptions.outHeight  /
          			       (float)frameOptions.outWidth ) <= 0.77 ) {
            			frameWidth = height;
            			frameHeight = height * frameOptions.outHeight / frameOptions.outWidth;        			
            	}
            	else {
            		frameHeight = width;
        			frameWidth = width * frameOptions.outWidth / frameOptions.outHeight;        			
        		}
              	frameMutBitmapTmp = Bitmap.createScaledBitmap(frameBitmap, frameWidth, frameHeight, true);
               	Matrix rotateMatrix = new Matrix();
               	// createBitmap with a rotation matrix returns a new bitmap with width and height
               	// swapped; the scaled temporary is recycled right after.
               	rotateMatrix.postRotate(90.0f);
               	frameMutBitmap = Bitmap.createBitmap(frameMutBitmapTmp, 0, 0, frameWidth, frameHeight, rotateMatrix, true);
               	// frameBitmap is recycled and nulled here, which is why the frame-only branch
               	// below decodes the file again before showing it.
               	frameBitmap.recycle();
               	frameBitmap = null;
               	frameMutBitmapTmp.recycle();
               	frameMutBitmapTmp = null;
            }
        }
        
        // Cleared so the first surfaceCreated configures the camera; surfaceDestroyed clears it
        // again.
        hasSurface = false;
        surfaceView = (AutoFitSurfaceView) findViewById(R.id.preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were required for camera preview surfaces before API 11; later versions
        // ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Preview width and height are passed swapped because in portrait the camera image is
        // displayed turned 90 degrees, so a 640x480 preview fills a 480:640 area.
        surfaceView.setAspectRatio(cameraPreviewSize.height, cameraPreviewSize.width, pleft, ptop);
        // On portrait screens the surface is offset to the centred 4:3 area; landscape screens use
        // left and top, which keep their default 0 in this class.
        if ( screenResolution.x < screenResolution.y ) {
        	// for 4:3 screen and 16:9 screen in Portrait mode
           	((FrameLayout.LayoutParams) surfaceView	.getLayoutParams()).setMargins(pleft, ptop, 0, 0);
        }
        else {
        	// for any screen in Landscape mode
           	((FrameLayout.LayoutParams) surfaceView	.getLayoutParams()).setMargins(left, top, 0, 0);                   	
        }
			    
        // Both overlay views get their bitmaps now; which one shows is decided below and later by
        // the orientation listener.
        imageView.setImageBitmap(pframeMutBitmap);
        imageViewLand.setImageBitmap(frameMutBitmap);
        
        // create background to replace original background for 4:3 and 16:9 screen
        imageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        // display background with frame and pframe
       	if ( (frameFile.exists() ) && 
       		 (pframeFile.exists() ) ) {        		
       		// With both frame files present, the overlay matching the starting mode goes into
       		// imageView. Red bars from drawRectToBitmap go behind it only when the frame's
       		// short-to-long ratio lies outside 0.75 to 0.77, i.e. is not close to 4:3.
       		if ( (orientationMode == 1) || (orientationMode == 3) ) {
    			writeToAppLog( " - onCreate - screen orientation Landscape mode - frame, pframe exists" );
        		// display background with frame image in Landscape mode
            	imageView.setImageBitmap(frameMutBitmap);
                // paint background for frames not in 4:3 ratio
           		if ( ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) < 0.75 ) ||
           	  	     ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) > 0.77 ) ) {
              		// paint background with red rect
                  	backgroundBitmap = drawRectToBitmap( context, width, height, frameWidth, frameHeight);
          			imageViewBackground.setImageBitmap(backgroundBitmap);
           		}
           		imageView.setVisibility(View.VISIBLE);
           		imageViewBackground.setVisibility(View.VISIBLE);
       		}
       		else {
    			writeToAppLog( " - onCreate - screen orientation Portrait mode- frame, pframe exists" );
        		// display background with pframe image in Portrait mode
            	imageView.setImageBitmap(pframeMutBitmap);
                // paint background for pframes not in 3:4 ratio
           		if ( ( ((float)pframeOptions.outWidth/(float)pframeOptions.outHeight) < 0.75 ) ||
           	  	     ( ((float)pframeOptions.outWidth/(float)pframeOptions.outHeight) > 0.77 ) ) {
              		// paint background with red rect
                  	backgroundBitmap = drawRectToBitmap( context, width, height, pframeWidth, pframeHeight);
          			imageViewBackground.setImageBitmap(backgroundBitmap);
           		}
           		imageView.setVisibility(View.VISIBLE);
           		imageViewBackground.setVisibility(View.VISIBLE);        			
       		}
       	}
        else if (frameFile.exists()) {
        	// adjust frame based on portrait or landscape frame
        	if ( frameOptions.outWidth > frameOptions.outHeight ) {
                // paint background for frames not in 4:3 ratio
        		if ( ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) < 0.75 ) ||
        	  	     ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) > 0.77 ) ) {
            		// paint background with red rect
                	backgroundBitmap = drawRectToBitmap( context, width, height, frameWidth, frameHeight);
        			// With only the landscape frame file, the bars are painted for any frame not
        			// close to 4:3; both branches of the shape test do the same here.
        			imageViewBackground.setImageBitmap(backgroundBitmap);
        		}
        	}
        	else {
                // paint background for frames not in 4:3 ratio
        		if ( ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) < 0.75 ) ||
        	  	     ( ((float)frameOptions.outHeight/(float)frameOptions.outWidth) > 0.77 ) ) {
            		// paint background with red rect
                	backgroundBitmap = drawRectToBitmap( context, width, height, frameWidth, frameHeight);
        			imageViewBackground.setImageBitmap(backgroundBitmap);
        		}
           	}
        	
        	// On a portrait screen frameBitmap was recycled above, so the file is decoded again at
        	// its original size. The frame's own shape then decides visibility: a wide frame shows
        	// only in landscape mode, a tall one only in portrait.
        	if ( frameBitmap == null ) frameBitmap = BitmapFactory.decodeFile(frameFile.getAbsolutePath());
        	imageView.setImageBitmap(frameBitmap);
        	// for Portrait mode
    		if ( (orientationMode != 1) && (orientationMode != 3) ) {
    			writeToAppLog( " - onCreate - screen orientation Portrait mode" );
                if ( frameFile.exists() ) {
    	        	// show frame only if it is a portrait frame
    	        	if ( frameOptions.outWidth > frameOptions.outHeight ) {
  	            		imageView.setVisibility(View.INVISIBLE);
  	               		imageViewBackground.setVisibility(View.INVISIBLE);
    	        	}
    	        	else {
    	            	imageView.setVisibility(View.VISIBLE);
    	            	imageViewBackground.setVisibility(View.VISIBLE);
    	        	}
                }
    		}
    		else {
        		// for Landscape mode
    			writeToAppLog( " - onCreate - screen orientation Landscape mode" );
                if ( frameFile.exists() ) {
    	        	// show frame only if it is a landscape frame
    	        	if ( frameOptions.outWidth > frameOptions.outHeight ) {
    	            	imageView.setVisibility(View.VISIBLE);
    	            	imageViewBackground.setVisibility(View.VISIBLE);
    	        	}
    	        	else {
                		imageView.setVisibility(View.INVISIBLE);
                		imageViewBackground.setVisibility(View.INVISIBLE);
    	        	}
                }
        	}                          
        }
	
        // use layout from xml
        controlInflaterTake = LayoutInflater.from(getBaseContext());
        // The take controls are inflated from XML and stacked over the preview with full-screen
        // parameters.
        viewControlTake = controlInflaterTake.inflate(R.layout.controltake, null);
        layoutParamsControlTake = new LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
        this.addContentView(viewControlTake, layoutParamsControlTake);
        
        // control panel after take picture use or retake
        controlInflaterUse = LayoutInflater.from(getBaseContext());
        // The use/retake control layout is inflated with full-screen parameters as well; this
        // method does not add it to the content view.
        viewControlUse = controlInflaterUse.inflate(R.layout.controluse, null);
        layoutParamsControlUse = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        // set drawing view for auto focus
        mTargetFocusRect = new Rect(310, 430, 50, 50);
        // The initial focus square is mTargetFocusRect set just above; doTouchFocus replaces it
        // with a touched area. The drawing view is added after the controls, so the square is
        // drawn above them.
        drawingView = new DrawingView(this);
        layoutParamsDrawing = new LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);

	    this.addContentView(drawingView, layoutParamsDrawing);
 
	    // set all button's event listener
	    
	    // set Take Button
        btnTake = (ImageButton) findViewById(R.id.btnTake);
        // The flag makes a second tap do nothing until the result of this capture returns; the
        // ParametersEx capture settings are pushed before takePicture so they apply to this shot.
        btnTake.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				writeToAppLog(" - in btnTake ");
		         // get an image from the camera
		        if ( !btnTakeFg ) {
		        	writeToAppLog(" in !btnTakeFg, false");
		        	btnTakeFg = true;
		        	imagesTake++;
				 	fileSaveFg = false;
				 	if ( useSamsungCameraSDKChecked ) {
				 		writeToAppLog("useSamsungCameraSDK - in btnTake");
				 		updateTakePhotoSamsungCameraParameters();
				 	}
				 	camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			        writeToAppLog( "camera.takePicture greenscreen off");
		        }		        
		        else {
		        	writeToAppLog(" in !btnTakeFg, true");
		        }
			}
        });
        
        // set Cancel Button
        btnCancel = (Button) findViewById(R.id.btnCancel);
        // In continue mode the same button ends the session, so it reads Done.
        if ( continueTakePhotoFg ) {
        	btnCancel.setText("Done");
        }
        // Frees the overlay bitmaps, stops the preview and finishes with RESULT_CANCELED;
        // releasing the camera is left to surfaceDestroyed.
        btnCancel.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				writeToAppLog(" - in btnCancel ");
				setResult(Activity.RESULT_CANCELED);	
				if ( backgroundBitmap != null ) {
					backgroundBitmap.recycle();
				    backgroundBitmap = null;
				}
				
				if ( viewFinderBitmap != null ) {
					viewFinderBitmap.recycle();
				    viewFinderBitmap = null;
				}

				if ( frameMutBitmap != null ) {
					frameMutBitmap.recycle();
					frameMutBitmap = null;
				}
				
				if ( pframeMutBitmap != null ) {
					pframeMutBitmap.recycle();
					pframeMutBitmap = null;
				}
				
    			if ( previewing ) {
    				try {
    				camera.stopPreview();
    				} catch (Exception e) {
    					writeToAppLog( " btnCancel camera.stopPreview error=" + e.toString() );
    				}
    				previewing = false;
    				writeToAppLog(" btnCancel previewing off");
    			}
				finish();						
			}
        });
        
        // set Flash Mode Button
        btnFlashMode = (ImageButton) findViewById(R.id.btnFlashMode);
        // The stored flash mode picks the starting icon; anything other than "off" or "on" shows
        // the auto icon.
        if ( strCurrentFlashMode.equalsIgnoreCase( "off") ) {
        	btnFlashMode.setImageResource(R.drawable.flash_off);
        }
        else if ( strCurrentFlashMode.equalsIgnoreCase( "on") )  {
        	btnFlashMode.setImageResource(R.drawable.flash_on);
        }
        else {
        	btnFlashMode.setImageResource(R.drawable.flash_auto);
        }
		writeToAppLog(" btnFlashMode text strCurrentFlashMode = " + strCurrentFlashMode);
        
        // Acts only while the preview runs. It moves strCurrentFlashMode to the next entry of
        // supportFlashMode, wrapping at the end, updates the icon, saves the mode to prefs and
        // applies it to the camera.
        btnFlashMode.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				writeToAppLog(" - in btnFlashMode ");
				
				if ( previewing ) {
					params = camera.getParameters();
					
		      		if ( supportFlashModeFg != -1 ) {
		      			// switch to the next supported flash mode
		      			int len = supportFlashMode.size();
		      			// E.g. with [off, auto, on] and current "on" at index 2, the next mode is
		      			// index 0, "off"; if the current mode is not in the list the loop finds
		      			// nothing and nothing changes.
		      			for ( int i = 0; i < len; i++ ) {
		      				if ( strCurrentFlashMode.equalsIgnoreCase(supportFlashMode.get(i))) {
		      					String strNewFlashMode;
		      					if ( (i+1) < len )
		      						strNewFlashMode = supportFlashMode.get(i+1);
		      					else {
		      						strNewFlashMode = supportFlashMode.get(0);
		      					}
		       		    		if ( strNewFlashMode.equalsIgnoreCase("off") )
		       		    			btnFlashMode.setImageResource(R.drawable.flash_off);
		       		    		else if ( strNewFlashMode.equalsIgnoreCase("on") ) 
		       		    			btnFlashMode.setImageResource(R.drawable.flash_on);
		       		    		else
		       		    			btnFlashMode.setImageResource(R.drawable.flash_auto);
		   						params.setFlashMode(strNewFlashMode);
		       		    		strCurrentFlashMode = strNewFlashMode;
		       		    		updateFlashModePrefs(strNewFlashMode);
					 	        camera.setParameters(params);
					 	        writeToAppLog(" btnFlashMode update " + strNewFlashMode );
		      					break;
		      				}
		      			}
		      		}
		      		else {
		      			// no Flash Mode, disabled btnFlashMode
		      			btnFlashMode.setEnabled(false);
		      			// A -1 from findSupportFlashMode means the camera lists no flash modes, so
		      			// the button is disabled and removed from the layout.
		      			btnFlashMode.setVisibility(View.GONE);
		     		}
				}
			}
        });
        
        // for popup setting button 
        btnPopupSetting = (ImageButton) findViewById(R.id.btnPopupSetting);
        btnPopupSetting.setOnClickListener(new ImageButton.OnClickListener() {
        	
          @Override
          public void onClick(View v) {
        	  showPopupMenu(v);
          }
        });
        
        // for exposure compensation button
        btnExposureCompensation = (Button) findViewById(R.id.btnExposureCompensation);
        // The button label is the stored exposure index; showExposureDialog and its seek bar keep
        // it current.
        btnExposureCompensation.setText(strExposureCompensation);
        btnExposureCompensation.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View v) {
      			showExposureDialog();
                 }
            }
        );
        
        // for zoom button
        btnZoom = (Button) findViewById(R.id.btnZoom);
       	btnZoom.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View v) {
      			showZoomDialog();
                 }
            }
        );
        
        // set Focus Mode Button       
        btnFocusMode = (ImageButton) findViewById(R.id.btnFocusMode);
        // Any stored mode other than "manual" shows the autofocus icon.
        if ( strCurrentFocusMode.equalsIgnoreCase("auto") ) {
        	btnFocusMode.setImageResource(R.drawable.af_white);
        }
        else if ( strCurrentFocusMode.equalsIgnoreCase("manual") )  {
        	btnFocusMode.setImageResource(R.drawable.mf_white);
        }
        else {
        	btnFocusMode.setImageResource(R.drawable.af_white);
        }
		writeToAppLog(" btnFocusMode text strCurrentFocusMode = " + strCurrentFocusMode);
        
        btnFocusMode.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				writeToAppLog(" - in btnFocusMode ");
				
				// Switches between "auto" and "manual" only when the camera offers manual focus
				// and the preview runs; any other stored mode switches to "auto". The preview is
				// stopped around setParameters and restarted, and useAutoFocus follows the new
				// mode.
				if ( manualFocusFg &&
					 previewing ) {
					if ( previewing) {
						camera.stopPreview();
						previewing = false;
					}				
					params = camera.getParameters();

					// to switch AutoFCS and ManualFocus in ManualFocus exists
					String strNewFccusMode;
		       		if ( strCurrentFocusMode.equalsIgnoreCase("auto") ) {
		       			strNewFccusMode = "manual";
		       			btnFocusMode.setImageResource(R.drawable.mf_white);
		       			useAutoFocus = false;
		       		}
		       		else if  ( strCurrentFocusMode.equalsIgnoreCase("manual") ) {
		       			strNewFccusMode = "auto";
		       			btnFocusMode.setImageResource(R.drawable.af_white);
		       			useAutoFocus = true;
		       		}
		       		else {
		       			strNewFccusMode = "auto";
		       			btnFocusMode.setImageResource(R.drawable.af_white);
		       			useAutoFocus = true;
		       		}
			       
					params.setFocusMode(strNewFccusMode);
					strCurrentFocusMode = strNewFccusMode;
		       		updateFocusModePrefs(strNewFccusMode);
			 	    camera.setParameters(params);
			 	    writeToAppLog(" btnFocusMode update " + strNewFccusMode );
			 	    
					if ( ! previewing) {
						camera.startPreview();
						previewing = true;
					}
				}
	 		}
        });
    }
    
    /**
     * Handles hardware camera keys: a focus half-press starts autofocus, the zoom keys step the
     * zoom on one named device, and a full camera-key press takes a picture and consumes the
     * event; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	writeToAppLog(" onKeyDown keyCode=" + keyCode);
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		 // keyCodeHalfPress stays set until onKeyUp, so
    		 // auto-repeated down events do not restart focus.
    		 if (keyCode == KeyEvent.KEYCODE_FOCUS) {
    			 // shutter key half press
    			 if( !keyCodeHalfPress) {
    				keyCodeHalfPress = true;
    				shutterBtnAutoFocus(); 
    			 }	 
    		 }
    		 else if( keyCode == KeyEvent.KEYCODE_ZOOM_IN ) {
    			 // zoom in key
    			 if ( devName.equalsIgnoreCase("Samsung EK-GC200") ) {
     				// Steps the zoom index up by one to a fixed limit of 30, shows its ratio on
     				// the zoom button, saves pref_zoom_value and applies it with a stop, set and
     				// restart of the preview; e.g. an index with ratio 140 shows "1.40".
     				if ( currentZoomValue < 30 ) {
    					currentZoomValue++;
    					writeToAppLog(" key=168 currentZoom=" + currentZoomValue  );
    		       		// show zoom ratio with 2 digits base on zoomvalue and mapping ratio value
    		       		String strCurrent = String.format(Locale.US, "%d.%02d", mSupportZooms.get(currentZoomValue) / 100,
    		    			   mSupportZooms.get(currentZoomValue) % 100);
    		       		btnZoom.setText(strCurrent);
    			    	final Context context = getApplicationContext();
    			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			        SharedPreferences.Editor editor = prefs.edit();
    			        editor.putInt("pref_zoom_value", currentZoomValue);
    			        editor.commit();     				
    					if ( previewing) {
    						camera.stopPreview();
    						previewing = false;
    					}

    					params = camera.getParameters();
    					params.setZoom(currentZoomValue);
    			  		camera.setParameters(params);
    			  		camera.startPreview();
    			  		previewing = true;
     				}
     				else {
     					writeToAppLog(" key=168 hit max currentZoom=" + currentZoomValue  );
     				}
    			 }
    		 }
    		 else if( keyCode == KeyEvent.KEYCODE_ZOOM_OUT ) {
    			 // zoom out key
    			 if ( devName.equalsIgnoreCase("Samsung EK-GC200") ) {
    				// Mirrors the zoom-in key, stepping down and stopping at index 0.
    				if ( currentZoomValue > 0 ) {
    					currentZoomValue--;
     					writeToAppLog(" key=169 currentZoom=" + currentZoomValue  );
    		       		// show zoom ratio with 2 digits base on zoomvalue and mapping ratio value
    		       		String strCurrent = String.format(Locale.US, "%d.%02d", mSupportZooms.get(currentZoomValue) / 100,
    		    			   mSupportZooms.get(currentZoomValue) % 100);
    		       		btnZoom.setText(strCurrent);
    			    	final Context context = getApplicationContext();
    			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			        SharedPreferences.Editor editor = prefs.edit();
    			        editor.putInt("pref_zoom_value", currentZoomValue);
    			        editor.commit();     				
    					if ( previewing) {
    						camera.stopPreview();
    						previewing = false;
    					}
    					
    					// reset zoom value
    					params = camera.getParameters();
    					params.setZoom(currentZoomValue);
    			  		camera.setParameters(params);
     			  		camera.startPreview();
     			  		previewing = true;
    				}
    				else {
     					 writeToAppLog(" key=169 hit min currentZoom=" + currentZoomValue );
    				}
    			 }
    		}

     		// Only the first down event of a camera-key press fires (repeat count 0), so holding
     		// the key does not take a series of pictures; returning true keeps the system from
     		// handling the key as well.
     		if ( (keyCode == KeyEvent.KEYCODE_CAMERA) && 
       		  		(event.getRepeatCount() == 0) ) {
       			keyCodeHalfPress = false;
       			shutterBtnTakePicture();
       			return true;
       		}
    	}
    	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		writeToAppLog(" onKeyUp keyCode=" + keyCode);
	    // Releasing the focus key re-arms the half-press autofocus.
	    if (keyCode == KeyEvent.KEYCODE_FOCUS) {
	    	keyCodeHalfPress = false;
	    }
	        return super.onKeyUp(keyCode, event);
	}
	    
	/**
	 * Long presses and trackball events are only logged, then passed to the default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		writeToAppLog(" onKeyLongPress keyCode=" + keyCode);
	    return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		writeToAppLog(" onTrackBallEvent");
		return super.onTrackballEvent(event);
	}
	
	/**
	 * Capture path for the hardware camera key; it uses the same three callbacks as the Take
	 * button, but does not set btnTakeFg or apply the ParametersEx capture settings.
	 */
	public void shutterBtnTakePicture() {
		imagesTake++;

		fileSaveFg = false;
     	camera.takePicture(shutterCallback, rawCallback, jpegCallback);
     	writeToAppLog("camera.takePicture greenScreen off");
	}
	
	/**
	 * Focus-key half press; does nothing while useAutoFocus is false, e.g. in manual focus mode.
	 */
	public void shutterBtnAutoFocus() {
		// for Camera Key Half press
		if ( useAutoFocus ) {
			writeToAppLog(" in shutterBtnAutoFocus");
			startAutoFocus();
		}
	}
	
    //shutter
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

		// Fires at the moment of exposure, before the JPEG arrives, so the wait dialog covers the
		// whole write and resize in jpegCallback.
		public void onShutter() {
			writeToAppLog(" - on ShutterCallBack");
			if ( showProgress )
				pleaseWaitDlg.show();
		}
    };
    
    //raw
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

		// Raw data is requested but only logged; the platform passes null here when no raw image
		// is delivered.
		public void onPictureTaken(byte[] data, Camera camera) {
			writeToAppLog(" - onPictureTaken - raw");
		}
    };
    
    //jpeg
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		// Receives the compressed capture: writes it to tmp.jpg, produces the derived files,
		// dismisses the wait dialog and opens the follow-up screen. The preview is not restarted
		// on success; the follow-up result decides what happens next.
		public void onPictureTaken(byte[] data, Camera camera) {
			// navigate to the respective preview and result screen. 
	    	File fTmp = new File(PreviewActivity.this.getExternalFilesDir(null), "tmp.jpg");
	    	strTmpFilePath = fTmp.getAbsolutePath();
	    	writeToAppLog(" - on jpegCallback - strTmpFilePath = " + strTmpFilePath);
	    	
        	FileOutputStream outStream = null;
		    try {
		    	outStream = new FileOutputStream(strTmpFilePath);
		    	outStream.write(data);
		    	outStream.flush();
		    	outStream.close();
			} 
		    catch (IOException e) {
			    	// On a failed write the stream is closed, the user gets a toast, the Take
			    	// button is re-armed and the preview restarted, because the camera stops
			    	// previewing after takePicture.
			    	e.printStackTrace();
			    	writeToAppLog(" - jpegCallback write error=" + e.toString());
			    	try {
			    		if ( outStream != null ) outStream.close();
			    	} catch (IOException ce) {
			    		writeToAppLog(" - jpegCallback close error=" + ce.toString());
			    	}
			    	if ( showProgress )
			    		pleaseWaitDlg.dismiss();
			    	toastIt("Photo could not be saved");
			    	btnTakeFg = false;
			    	camera.startPreview();
			    	previewing = true;
			    	return;
			}

	    	fileSaveFg = true;

	    	writeToAppLog(" - jpegCallback - imagesTake " + Integer.toString(imagesTake));
		    
	     // resize for fill frame image if matched overlay or full size image					
            if ( ( checkSftpSaveWithOverlayFrame )    ||
       		     ( uploadSaveWithOverlayFrame ) ||
       		     ( uploadSaveWithOverlayText  ) ) {
		        // Both paths write tmpA.jpg and tmp640.jpg; only this one also writes
		        // tmp640WithFrame.jpg.
		        resizeImageFillFrameWithLogo(strTmpFilePath);
	        }
	        else {
    		    resizeImage(strTmpFilePath);
    		}
	    
			// Dismiss the progress dialog
		    writeToAppLog(" before call pleaseWaitDlg dismiss");
		    if ( showProgress )
		    	pleaseWaitDlg.dismiss();
		    
	    	// Both follow-ups use REQCODE_RETAKE_USE, so onActivityResult treats their results
	    	// alike.
	    	if ( continueTakePhotoFg ) {
	    		// for continue take photo no check image file exists
	    		Intent window = new Intent(PreviewActivity.this, ContinueTakePhoto.class);
	    		//this does the navigation
	    		startActivityForResult(window, REQCODE_RETAKE_USE);
	    	}
	    	else {
	    		Intent window = new Intent(PreviewActivity.this, RetakeUse.class);
	    		//this does the navigation
	    		startActivityForResult(window, REQCODE_RETAKE_USE);
	    	}
		}
    };
	
	/**
	 * Called after surfaceCreated and on every size or format change. It stops a running preview,
	 * sets the display rotation for orientationMode (mode 0 gives 90 degrees, 1 gives 0, 2 gives
	 * 270, 3 gives 180), binds the holder, starts the preview and, when enabled, autofocus.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.
		
    	writeToAppLog(" - in surfaceChanged");
    	// stopPreview failures are logged and ignored so the restart below still runs.
    	if ( previewing ) {
    		writeToAppLog(" in surfaceChanged previewing true");
    		try {
    		    camera.stopPreview();
    		} catch (Exception e) {
    			writeToAppLog( " camera.stopPreview error=" + e.toString() );
    		}
    		previewing = false;
    	} else {
    		writeToAppLog(" in surfaceChanged previewing false");
     	}

    	final Context context = getApplicationContext();
    	// Start or restart the preview.
    	if (camera != null) {
            writeToAppLog(" in surfaceChange camera !=null" );
            try { 
            	// set display orientation from orientation mode
            	if ( orientationMode == 0 ) {  // ROTATION_0 portrait
            		camera.setDisplayOrientation(90);
            		writeToAppLog( "ROTATION_0  Portrait" );
            	}
            	else if ( orientationMode ==  1) {  // HORIZONTAL_NORMAL ROTATION_90
            		camera.setDisplayOrientation(0);
                	writeToAppLog("ROTATION_90  Landscape" );
            	}
            	else if ( orientationMode == 2) {   // ROTATION_180      
            		camera.setDisplayOrientation(270);
                	writeToAppLog("ROTATION_180  Portrait_Invert" );                	
            	}
            	else if ( orientationMode == 3 ) {   // HORIZONTAL_REVERSE ROTATION_270
                	camera.setDisplayOrientation(180);
            		writeToAppLog("ROTATION_270  Landscape_Invert" );
                }
            	
            	// setPreviewDisplay throws IOException when the surface is unusable; startPreview
            	// is then skipped and previewing stays false.
            	camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
                writeToAppLog(" after camera.startPreview");
                if ( useAutoFocus ) {
                	startAutoFocus();
                }
            } 
            catch (IOException e) {
                writeToAppLog( " - surfaceChange() IOException e = " + e.getMessage() );
       	    }
    	}
	}

	/**
	 * Configures the camera once per surface: reopens it if surfaceDestroyed released it, builds
	 * the ParametersEx wrapper when either switch is on, then applies white balance, exposure,
	 * flash and sizes from the stored choices and updates the matching buttons. Buttons for
	 * missing flash or zoom are removed; the focus button hides unless manual focus exists.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		writeToAppLog(" - in surfaceCreated");
		if (!hasSurface) {
			final Context context = getApplicationContext();
			// The Surface has been created, acquire the camera and tell it where to draw.
        	writeToAppLog(" - surfaceCreated - !hasSurface");
        	hasSurface = true;
        	// surfaceDestroyed released the camera when this screen was covered
        	if ( camera == null ) camera = Camera.open(0);
        	// init camera parameters
        	if ( orientationMode == 0 ) {
        		camera.setDisplayOrientation(90);
        	}
        	else if ( orientationMode == 1 ) {
        		camera.setDisplayOrientation(0);
        	}
        	else if ( orientationMode == 2 ) {
        		camera.setDisplayOrientation(270);
        	}
        	else if ( orientationMode == 3 ) {
        		camera.setDisplayOrientation(180);
        	}
        	// The wrapper must exist before findSamsungSupportFunction and both update methods,
        	// which all call into mSamsungCameraParametersEx.
        	if ( useSamsungCameraSDKChecked || useSamsungCameraSDKCheckedPreview ) {
        		mSamsungCameraParametersEx = new ParametersEx(camera);
        		findSamsungSupportFunction();
        	}
        	if ( useSamsungCameraSDKCheckedPreview ) updatePreviewSamsungCameraParameters();
      	
			params = camera.getParameters();
			// The flattened parameter string goes to the log for diagnosis only.
			String strparams = params.flatten(); 
			writeToAppLog( "param str=" + strparams );
			String strColorEffect = params.getColorEffect();
			writeToAppLog( " strColorEffect=" + strColorEffect);
			int iExposure = params.getExposureCompensation();
			float fExposurStep = params.getExposureCompensationStep();
			writeToAppLog("currentExposureCom=" + iExposure +
				" getExposureCompensationStep=" + Float.toString(fExposurStep));
			iMaxExposure = params.getMaxExposureCompensation();
			iMinExposure = params.getMinExposureCompensation();
			writeToAppLog("MaxExposureCom=" + iMaxExposure +
				" MinExposureCom=" + iMinExposure);
			
		    // support Color Effect but not use now
			int colorEffectLen = findSupportColorEffect(params);
		    if ( colorEffectLen != -1 ) {
		    	writeToAppLog(" colorEffectLen=" + colorEffectLen);
		    }
		        
			writeToAppLog( "before WhiteBalance");
	       	// support White Balance
			int whiteBalanceLen = findSupportWhiteBalance(params);
			// White balance is applied only when the camera lists supported values; the stored
			// string itself is not checked against that list.
			if ( whiteBalanceLen != -1 ) {
				params.setWhiteBalance(strWhiteBalance);
				writeToAppLog("afterWhiteBalance whiteBalanceLen=" + whiteBalanceLen +
						" strWhiteBalance=" + strWhiteBalance);
			}
			
			// Integer.valueOf throws NumberFormatException on a non-numeric stored value; the
			// preference default is "0".
			params.setExposureCompensation(Integer.valueOf(strExposureCompensation));
			writeToAppLog("afterExopsureCompensation");			

		    // check Flash Mode to replace
		    if ( findSupportFlashMode(params) != -1 ) {
	        	if ( strCurrentFlashMode.equalsIgnoreCase( "off" ) )
	        		btnFlashMode.setImageResource(R.drawable.flash_off);
	        	else if ( strCurrentFlashMode.equalsIgnoreCase( "on" ) )
	        		btnFlashMode.setImageResource(R.drawable.flash_on);
	        	else
	        		btnFlashMode.setImageResource(R.drawable.flash_auto);
		    		
	        	// The stored flash mode is applied only when the camera reports a flash list; its
	        	// icon is refreshed to match.
	        	params.setFlashMode(strCurrentFlashMode);
		    }
		    else {
		    	// no Flash Mode, disabled btnFlashMode
		    	btnFlashMode.setEnabled(false);
		    	btnFlashMode.setVisibility(View.GONE);
  				writeToAppLog(" btnFlashMode.setEnabled(false)");		    	
		    }

		    // support Focus Mode
		    if ( findSupportFocusMode(params) != -1 ) {
		    	if ( ! manualFocusFg ) {
		    		// disable FocusMode button
		     		btnFocusMode.setEnabled(false);
		     		btnFocusMode.setVisibility(View.INVISIBLE);
		     	}
		    	// Autofocus is enabled whenever the camera lists any focus mode; without "manual"
		    	// in that list the focus button is also disabled and hidden above.
		    	useAutoFocus = true;		    		
		    }
	       
	        // Sizes are chosen again from this fresh params copy and applied with white balance,
	        // exposure and flash in a single setParameters call.
	        findSupportSize(params);
	     	params.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
	     	params.setPictureSize(cameraPictureSize.width, cameraPictureSize.height);
	       	camera.setParameters(params);
	       	btnExposureCompensation.setText(strExposureCompensation);
	        writeToAppLog(" - surfaceCreate previewSize = " + cameraPreviewSize.width + "x" + cameraPreviewSize.height +
	        		" pictureSize = " + cameraPictureSize.width + "x" + cameraPictureSize.height);
	        
	       	// for Zoom
	       	params = camera.getParameters();
	       	// Parameters are re-read after that commit so the zoom limits come from the applied
	       	// state. The stored index only sets the button label here; the index reaches the
	       	// camera through the zoom dialog or the zoom keys.
	       	if ( findSupportZoom(params) < 0 ) {
	       		// disable Zoom Button if not supported by device
	       		btnZoom.setEnabled(false);
	       		btnZoom.setVisibility(View.GONE);
	  			writeToAppLog(" btnZoom.setEnabled(false)");
	       	}
	       	else {
	       		// show zoom ratio with 2 digits base on zoomvalue and mapping ratio value
	       		strCurrentZoom = String.format(Locale.US, "%d.%02d", mSupportZooms.get(currentZoomValue) / 100, mSupportZooms.get(currentZoomValue) % 100);
	       		btnZoom.setText(strCurrentZoom);
	      		camera.setParameters(params);
	       	}
		 }
	}

	/**
	 * Stops the preview and, except on the one named device, releases the camera and nulls the
	 * field so the next surfaceCreated reopens it; hasSurface is cleared so that set-up runs
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		writeToAppLog( " - in surfaceDestoryed" );
		hasSurface = false;
    	if ( previewing && (camera != null) ) {
    		// Surface will be destroyed when we return, so stop the preview.
       		try {
       			camera.stopPreview();
       		} catch (Exception e) {
       			writeToAppLog( " surfaceDestoryed stopPreview error=" + e.toString() );
       		}
       		previewing = false;
		}
    		    	
		if ( ! devName.equalsIgnoreCase("Samsung EK-GC200") ) {
           	camera.release();
           	camera = null;
		}
	}
	
    /**
     * Duration 0 is Toast.LENGTH_SHORT.
     */
    void toastIt(String msg) {
 	   final Context mContext = getApplicationContext();
 	   final int duration =  0;
 	   Toast toast = Toast.makeText(mContext, msg, duration);
 	   toast.show();
 	}	

    // Find the Default screen resolution
    void findScreenResolution(Context mContext) {
    	// Stores the default display's size in screenResolution; onCreate compares x with y to
    	// tell a portrait screen from a landscape one.
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	screenResolution = new Point();
    	display.getSize(screenResolution);
       	writeToAppLog(" - findScreenResolution - screenResolution wxh (xxy) = " + 
    		screenResolution.x + "x" + screenResolution.y);
    }

    // map display rotation to orientation mode based on the device natural orientation
    public int findOrientation(Context mContext) {
        // Maps the display rotation to an orientationMode value. With natural orientation
        // "Landscape" each rotation moves by one step, so ROTATION_0 becomes 1 and ROTATION_270
        // becomes 0; otherwise the rotation is returned unchanged. Surface.ROTATION_0 to
        // ROTATION_270 are the ints 0 to 3, the same values the other methods switch on.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int rotation = disp.getRotation();
        writeToAppLog(" - findOrientation - rotation= " + Integer.toString(rotation) );
        int mapRotation;
        // device with natural landscape screen orientation
        if(strDeviceNaturalOrientation.equalsIgnoreCase("Landscape")) {
        	switch(rotation) {
        	case Surface.ROTATION_0:
        		mapRotation = Surface.ROTATION_90;
        		break;
        	case Surface.ROTATION_90:
        		mapRotation = Surface.ROTATION_180;
        		break;
        	case Surface.ROTATION_180:
        		mapRotation = Surface.ROTATION_270;
        		break;
        	case Surface.ROTATION_270:
        		mapRotation = Surface.ROTATION_0;
        		break; 
        	// The default case only covers values outside the four rotation constants.
        	default:
        		mapRotation = Surface.ROTATION_270;
        		break;
        	}
        }
    	else {
    		mapRotation = rotation;
    	}
 
        return mapRotation;
    }
	
    // find the Support size list and camera default size 
    void findSupportSize(Camera.Parameters params) {
    	// get default preview size and picture size from device
     	cameraPreviewSize = params.getPreviewSize();
        // Starts from the camera's current sizes, so they remain in use when no listed size passes
        // the filters below.
        writeToAppLog(" default preview size wxh = " + cameraPreviewSize.width + " x" + cameraPreviewSize.height );
        cameraPictureSize = params.getPictureSize();
        writeToAppLog(" default picture size wxh = " + cameraPictureSize.width + " x " + cameraPictureSize.height);
        
        // Height of the current pick; a candidate with the same ratio replaces it only if it is at
        // least this tall.
        int tmpBigHeight = 480;
        
        // init minHeigt, maxHeight and maxWidth
       	int minHeight = 1000;
        // Bounds come from pref_set_image_range: "1" gives heights between 1000 and 2000 and
        // widths under 2000, "2" 1200 to 2500 and 3000, "3" 2500 to 3000 and 4000, "4" 3000 to
        // 4000 and 6000. Any other value keeps 1000, 2000 and 2400; all three bounds are
        // exclusive.
        int maxHeight = 2000;
        int maxWidth = 2400;
        Context mContext = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String strSetImageRange = prefs.getString("pref_set_image_range", "1");
        if ( strSetImageRange.equalsIgnoreCase("1") ) {
        	minHeight = 1000;
        	maxHeight = 2000;
        	maxWidth = 2000;
        }
        else if ( strSetImageRange.equalsIgnoreCase("2") ) {
        	minHeight = 1200;
        	maxHeight = 2500;
        	maxWidth = 3000;
        }
        else if ( strSetImageRange.equalsIgnoreCase("3") ) {
        	minHeight = 2500;
        	maxHeight = 3000;
        	maxWidth = 4000;        	
        }
        else if ( strSetImageRange.equalsIgnoreCase("4") ) {
        	minHeight = 3000;
        	maxHeight = 4000;
        	maxWidth  = 6000;
        }
        writeToAppLog( "minHeight=" + minHeight +
        		       " maxHeight=" + maxHeight +
        		       " maxWidth=" +  maxWidth );

        float oldRatio;
        List<Camera.Size> supportPictureSizes = params.getSupportedPictureSizes();
        // use height and width of the first supported picture size to compare to find match ratio
        Camera.Size firstSize = supportPictureSizes.get(0);
        // The first listed size seeds oldRatio, the height/width ratio each candidate is compared
        // with; an empty list makes get(0) throw.
        oldRatio = (float)firstSize.height/firstSize.width;
        // A size is eligible when its ratio is at most 0.75 and either exactly 0.75 or not below
        // the last eligible ratio. E.g. with range "1", 1600x1200 (ratio 0.75, height 1200) is
        // picked, while 3264x2448 fails the height bound and 1280x960 fails minHeight.
        for (int i = 0; i < supportPictureSizes.size(); i++) {
         	
        	Camera.Size size = supportPictureSizes.get(i);
			float ratio = (float)size.height/size.width;
   			writeToAppLog(" picture size wxh: " + size.width + " x " + size.height +
   				 " ratio=" + ratio );
   			
   			// filter picture sizes with ratio up to 0.75 (4:3)
   			if ( ( (ratio >= oldRatio )  ||
   				   (ratio == 0.75) ) &&
   				 (ratio <= 0.75) ) {

   				// Within the bounds, a changed ratio takes the size outright, while an equal ratio
   				// takes it only if it is not shorter than the current pick.
   				if ( (size.height > minHeight) &&
   					 (size.height < maxHeight) &&
   					 (size.width < maxWidth) ) {
   					if ( ratio == oldRatio ) {                // pick the biggest size with the same ratio
   						if ( (size.height - tmpBigHeight) >= 0 ) {
   							cameraPictureSize = size;
   							tmpBigHeight = size.height;
   							writeToAppLog(" findSize ratio=oldratio - cameraPictureSize wxh: " + size.width + " x " + size.height );
   						}
   					}
   					else {
   						cameraPictureSize = size;
   					    tmpBigHeight = size.height;
		   		        writeToAppLog(" findSize - cameraPictureSize wxh: " + size.width + " x " + size.height );
   					}
      			}

   			   // oldRatio moves only for eligible sizes, so an ineligible size between two 4:3
   			   // entries does not reset the comparison.
   			   oldRatio = ratio;
   			}
       	}
        
        // The last listed size that is either exactly 640x480 or 4:3 and larger in both dimensions
        // wins; if none matches, the camera's current preview size stays. The float == test holds
        // for sizes like 1440x1080 whose ratio is exactly 0.75.
        List<Camera.Size> supportPreviewSizes = params.getSupportedPreviewSizes();
        for (int i = 0; i < supportPreviewSizes.size(); i++) {
	        Camera.Size size = supportPreviewSizes.get(i);
	        
	        writeToAppLog(" - preview size wxh: " + size.width + " x " + size.height);
	       	float ratio = (float)size.height/size.width;

	       	if ( (size.width == 640) && (size.height == 480 ) ) {
      			cameraPreviewSize = size;
	       		writeToAppLog(" findSize - cameraPreviewSize wxh: " + size.width + " x " + size.height);
	        }
	        else if ( (ratio == 0.75) && 
	        	 	(size.width > 640) &&
	        	 	(size.height > 480) ) {
	        	cameraPreviewSize = size;
	       		writeToAppLog(" findSize - cameraPreviewSize wxh: " + size.width + " x " + size.height);
	          }
        }        
   	}
    
    // check device support Flash mode and pick up all support all support flash mode
	int findSupportFlashMode(Camera.Parameters params) {
    	// Keeps only "auto", "on" and "off" from the camera's flash list, dropping modes such as
    	// torch, and returns their count, which may be 0. The camera reports a null list when it
    	// has no flash, and then -1 is returned; supportFlashModeFg mirrors the result.
    	int ret = -1;

    	// get current default flash mode
    	String strDefaultFlashMode;
    	strDefaultFlashMode = params.getFlashMode();
		writeToAppLog(" default Flash Mode = " + strDefaultFlashMode);
		
		List<String> supportFlashModeAll = params.getSupportedFlashModes();	     
		supportFlashMode = new ArrayList<String>();
	    if ( supportFlashModeAll != null) {
	    	int len = supportFlashModeAll.size(); 
	    	writeToAppLog(" supportFlashMode Size = " + len);
	    	for ( int i = 0; i < len; i++ ) {
	    		String mode = supportFlashModeAll.get(i);
	    		writeToAppLog(" supportFlashMode str=" + mode + " i=" + i );
	    		if ( mode.equalsIgnoreCase("auto") ||
	    			 mode.equalsIgnoreCase("on") ||
	    			 mode.equalsIgnoreCase("off") ) {
	    			supportFlashMode.add(mode);
	    			writeToAppLog(" support Flash Mode OK - " + mode );
	    		}
	    	}
	    	supportFlashModeFg = supportFlashMode.size();
	    	writeToAppLog(" supportFlashModeFg=" + supportFlashModeFg);
	    	ret = supportFlashModeFg;
	    }
	    else {
	    	supportFlashModeFg = -1;
	    }
	    
	    return ret;
    }

    // update current flash mode to pref common 
	private void updateFlashModePrefs(String strFlashMode){
		// commit writes synchronously, so the choice is stored even if the activity ends right
		// after.
		final Context context = getApplicationContext();
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(CDefPref.PREF_FLASH_MODE, strFlashMode);
        editor.commit();
        
		writeToAppLog(" - updateFlashModePrefs Flash Mode = " + strFlashMode);
    }

    // check devices support Focus mode and check support manual Focus mode
	int findSupportFocusMode(Camera.Parameters params) {
    	// Returns the number of focus modes the camera lists, or -1 when it reports none, and sets
    	// manualFocusFg when one of them is "manual"; the flag is reset first so each call
    	// reflects only the current list.
    	int ret = -1;
		// check support focus mode base on default focus mode 
    	String strDefaultFocusMode;
    	strDefaultFocusMode = params.getFocusMode();
		writeToAppLog( " default Focus Mode = " + strDefaultFocusMode);
		
		manualFocusFg = false;
		
		List<String> supportFocusMode = params.getSupportedFocusModes();	     
	    if ( supportFocusMode != null) {
	    	int len = supportFocusMode.size(); 
	    	for ( int i = 0; i < len; i++ ) {
	    		String mode = supportFocusMode.get(i);
		    	writeToAppLog(" support Focus Mode - " + mode);
		    	// check support manual focus
		    	if ( mode.equalsIgnoreCase( "manual" ) ) {
		    		manualFocusFg = true;
		    	}
	    	}
	    	ret = len;
	    }
	    else {
	    	writeToAppLog( " supportFocusMode return null" );
	    }
	    
	    return ret;
    }
    
    // update current focus mode to common pref
	private void updateFocusModePrefs(String strFocusMode){
		// Saves the focus mode chosen with the focus button; onCreate reads it back to pick the
		// starting icon.
		final Context context = getApplicationContext();
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(CDefPref.PREF_FOCUS_MODE, strFocusMode);
        editor.commit();
        
		writeToAppLog(" - updateFocusModePrefs Focus Mode = " + strFocusMode);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only REQCODE_RETAKE_USE is handled. The Take button is re-armed for every result;
		// RESULT_OK and RESULT_FIRST_USER free the overlay bitmaps, stop the preview and finish
		// with the same code, while any other result code leaves this screen open for another
		// shot.
		switch(requestCode) {
			case REQCODE_RETAKE_USE:
				btnTakeFg = false;
				btnTake.setEnabled(true);
				if (resultCode == Activity.RESULT_OK) {
				   	// in USE image   
					writeToAppLog(" Result_OK USED image");
					if ( backgroundBitmap != null ) {
						backgroundBitmap.recycle();
					    backgroundBitmap = null;
					}
					
					if ( viewFinderBitmap != null ) {
						viewFinderBitmap.recycle();
						viewFinderBitmap = null;
					}
					
					if ( frameMutBitmap != null ) {
						frameMutBitmap.recycle();
						frameMutBitmap = null;
					}
					
					if ( pframeMutBitmap != null ) {
						pframeMutBitmap.recycle();
						pframeMutBitmap = null;
					}

					setResult(Activity.RESULT_OK);
					if ( previewing ) {
	    				try {
	    				camera.stopPreview();
	    				} catch (Exception e) {
	    					writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
	    				}
	    				previewing = false;
	    				writeToAppLog(" onActivityResult OK previewing off");						
					}
					finish();
					
			    }
			    else if (resultCode == Activity.RESULT_FIRST_USER) {
			    	// do not use, retake
			    	writeToAppLog(" Result FIRST_USER do not use retake");
					if ( backgroundBitmap != null ) {
						backgroundBitmap.recycle();
					    backgroundBitmap = null;
					}
					
					if ( viewFinderBitmap != null ) {
						viewFinderBitmap.recycle();
						viewFinderBitmap = null;
					}

					if ( frameMutBitmap != null ) {
						frameMutBitmap.recycle();
						frameMutBitmap = null;
					}
					
					if ( pframeMutBitmap != null ) {
						pframeMutBitmap.recycle();
						pframeMutBitmap = null;
					}
					
			    	setResult(Activity.RESULT_FIRST_USER);
    				if ( previewing ) {
	    				try {
	    					camera.stopPreview();
	    				} catch (Exception e) {
	    					writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
	    				}
	    				previewing = false;
	    				writeToAppLog(" onActivityResult Retake previewing off");
    				}
			    	finish();
 			    }
				break;
				default:
				break;
		}
	}
 
	// resize image to out image size to send to pc and upload
	private void resizeImage(String fileName) {
		// Writes tmpA.jpg, the full-size capture turned upright for orientationMode at the SFTP
		// quality, and tmp640.jpg, the same image scaled so the sensor's width becomes
		// outImageWidth, at the upload quality.
		writeToAppLog(" - in resizeImage( filePath ) = " + fileName);
		float scale;
        int height;
        BitmapFactory.Options options = new BitmapFactory.Options(); 
        // A bounds-only decode reads the JPEG's size without allocating pixels; the second decode
        // then loads a mutable ARGB_8888 bitmap.
        options.inJustDecodeBounds = true;       
        BitmapFactory.decodeFile(fileName, options);

        writeToAppLog(" bmap width x height = " + Integer.toString(options.outWidth) + " x " + 
        		Integer.toString(options.outHeight)) ;
        writeToAppLog(" before bMap decodeFile filePath=" + fileName);
		options.inMutable = true;
        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;	//important
        options.inPurgeable = true;
       	bMap = BitmapFactory.decodeFile(fileName, options);
        // null if decode not success
 		if ( bMap == null ) { 
 			writeToAppLog(" after org bMap=null decodeFile");
 		}
 		else
 			writeToAppLog(" after org  bMap= OK decodeFile filepath="+ fileName);
 		
        // E.g. a 1600x1200 capture with outImageWidth 1280 gives scale 0.8 and height 960, so
        // tmp640.jpg is 960x1280 in portrait modes and 1280x960 otherwise.
        scale = (float) outImageWidth / options.outWidth; 
        height = (int) (options.outHeight * scale);

        Bitmap mutBmp;
        
        // Mode 0 turns the image 90 degrees, mode 2 turns it 270, mode 3 turns it 180, and mode 1
        // keeps the sensor orientation; the portrait modes swap width and height in the scaled
        // copy.
        if ( orientationMode == 0 ) {  // ROTATION_0 portrait
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(90);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
        }
        else if ( orientationMode == 2) {   // ROTATION_180
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(270);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
        }
        else if ( orientationMode == 3 ) {   // HORIZONTAL_REVERSE ROTATION_270
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(180);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
         	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
        }
        else {
        	// no rotate
        	bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
         }

	    // save org image to tmpA.jpg
        FileOutputStream fOutStream = null;
        // IO failures are logged and swallowed, so the next file is still attempted and the caller
        // is not told.
        try {
	        File tmpFileA = new File(PreviewActivity.this.getExternalFilesDir(null), "tmpA.jpg");
	        String strTmpFileA= tmpFileA.getAbsolutePath();
	        writeToAppLog(" - org img path = " + strTmpFileA);
	    	fOutStream = new FileOutputStream(strTmpFileA);
	    	bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strSftpJpegQuality), fOutStream);
	    	fOutStream.flush();
	    	fOutStream.close();
		} 
    	catch (FileNotFoundException e) {
                e.printStackTrace();
                writeToAppLog( " - resizeImage tmpA FileNotFoundException e = " + e.getMessage() );
    	}
        catch (IOException e) {
                e.printStackTrace();
                writeToAppLog( " - resizeImage tmpA IOException e = " + e.getMessage() );
    	} 

        if ( mutBmp != null )
 			writeToAppLog(" - mutBmp OK h= " + Integer.toString(height) + "scale " + Float.toString(scale));

 	    // save resized jpeg to tmp640.jpg for upload share folder or ftp
        FileOutputStream fOutStreamA = null;
        try {
	        File tmpFile640 = new File(PreviewActivity.this.getExternalFilesDir(null), "tmp640.jpg");
	        String strTmpFile640 = tmpFile640.getAbsolutePath();
	        writeToAppLog(" - resizeImage tmp640 img path = " + strTmpFile640);
	    	fOutStreamA = new FileOutputStream(strTmpFile640);
	    	// "ActualSize" writes the full upright image instead of the scaled copy.
	    	if(strMaxPixels.equalsIgnoreCase("ActualSize")) {
	    		// for actual size picture do not resize
	    		bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
	    	}
	    	else {
	    		mutBmp.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
	    	}
	    	fOutStreamA.flush();
	    	fOutStreamA.close();
		} 
    	catch (FileNotFoundException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640 FileNotFoundException e = " + e.getMessage() );
    	}
        catch (IOException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640 IOException e = " + e.getMessage() );
    	}

        // Both working bitmaps are fields, so they are nulled as well as recycled; mutBmp is local
        // and only recycled.
        if ( bMapRotate != null ) {
        	bMapRotate.recycle();
        	bMapRotate = null;        	
        }
        if ( mutBmp != null ) {
        	mutBmp.recycle();
        }
        
        if ( bMap != null ) {
        	bMap.recycle();
        	bMap = null;
        }
	}

	// resize image to out image size and to frame size
	private void resizeImageFillFrame(String fileName) {
		// Like resizeImage, plus tmp640WithFrame.jpg, the capture scaled so it matches the
		// landscape frame's size along one side. It reads frameOptions, so the frame must have
		// been decoded in onCreate.
		writeToAppLog(" - in resizeImageFillFrame( filePath ) = " + fileName);
		float scale;
        int height;
        BitmapFactory.Options options = new BitmapFactory.Options(); 
        options.inJustDecodeBounds = true;       
        BitmapFactory.decodeFile(fileName, options);

        writeToAppLog(" bmap width x height = " + Integer.toString(options.outWidth) + " x " + 
        		Integer.toString(options.outHeight)) ;
        writeToAppLog(" before bMap decodeFile filePath=" + fileName);
		options.inMutable = true;
        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;	//important
        options.inPurgeable = true;
       	bMap = BitmapFactory.decodeFile(fileName, options);
        // null if decode not success
 		if ( bMap == null ) { 
 			writeToAppLog(" after org bMap=null decodeFile");
 		}
 		else
 			writeToAppLog(" after org  bMap= OK decodeFile filepath="+ fileName);
 		
        scale = (float) outImageWidth / options.outWidth; 
        height = (int) (options.outHeight * scale);

        // size of the image fitted to the frame
        int widthWithFrame = 0;
        int heightWithFrame = 0;
        float scaleTmp = (float) options.outHeight / options.outWidth;
        writeToAppLog(" scaleTmp=" + scaleTmp + " options.outHeight=" + options.outHeight +
        		" options.outWidth=" + options.outWidth);
        writeToAppLog(" frameOptions.outWidth=" + frameOptions.outWidth +
        		" frameOptions.outHeight=" + frameOptions.outHeight);
        float scaleFrame;
        // Captures wider than 4:3 (height/width below 0.75) are matched on height, others on
        // width; e.g. a 1920x1080 capture with a 1280x960 frame gives scaleFrame 960/1080, about
        // 0.889, and widthWithFrame 1706.
        if ( scaleTmp < 0.75 ) {
        	scaleFrame = (float) frameOptions.outHeight / options.outHeight;
        	widthWithFrame = (int) (options.outWidth * scaleFrame);
        }
        else {
        	scaleFrame = (float) frameOptions.outWidth / options.outWidth;
        	heightWithFrame = (int) (options.outHeight * scaleFrame);
        }
        writeToAppLog(" scaleFrame=" + scaleFrame + " widthWithFrame=" + widthWithFrame +
        		" heightWithFrame=" + heightWithFrame);

        Bitmap mutBmp;
        Bitmap mutBmpWithFrame;
        
        // In the portrait modes the frame-matched size is applied with width and height swapped,
        // since the image has been turned a quarter turn.
        if ( orientationMode == 0 ) {  // ROTATION_0 portrait
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(90);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
        	if ( scaleTmp < 0.75 ) {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, frameOptions.outHeight, widthWithFrame, true);
        	}
        	else {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, heightWithFrame, frameOptions.outWidth, true);
        	}
        }
        else if ( orientationMode == 2) {   // ROTATION_180
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(270);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
        	if ( scaleTmp < 0.75 ) {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, frameOptions.outHeight, widthWithFrame, true);
        	}
        	else {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, heightWithFrame, frameOptions.outWidth, true);
        	}
        }
        else if ( orientationMode == 3 ) {   // HORIZONTAL_REVERSE ROTATION_270
        	Matrix rotateMatrix = new Matrix();
        	rotateMatrix.postRotate(180);
        	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);
         	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
        	if ( scaleTmp < 0.75 ) {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, widthWithFrame, frameOptions.outHeight, true);
        	}
        	else {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, frameOptions.outWidth, heightWithFrame, true);
        	}
        }
        else {
        	// no rotate
        	bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
        	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
        	if ( scaleTmp < 0.75 ) {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, widthWithFrame, frameOptions.outHeight, true);
        	}
        	else {
        		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, frameOptions.outWidth, heightWithFrame, true);
        	}
         }

	    // save org image to tmpA.jpg
        FileOutputStream fOutStream = null;
        try {
	        File tmpFileA = new File(PreviewActivity.this.getExternalFilesDir(null), "tmpA.jpg");
	        String strTmpFileA= tmpFileA.getAbsolutePath();
	        writeToAppLog(" - org img path=" + strTmpFileA);
	    	fOutStream = new FileOutputStream(strTmpFileA);
	    	writeToAppLog("strSmbJpegQuality=" + strSmbJpegQuality +
	    			" strSftpJpegQuality=" + strSftpJpegQuality);
	    	bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strSftpJpegQuality), fOutStream);
	    	fOutStream.flush();
	    	fOutStream.close();
		} 
    	catch (FileNotFoundException e) {
                e.printStackTrace();
                writeToAppLog( " - resizeImage tmpA FileNotFoundException e = " + e.getMessage() );
    	}
        catch (IOException e) {
                e.printStackTrace();
                writeToAppLog( " - resizeImage tmpA IOException e = " + e.getMessage() );
    	} 

        if ( mutBmp != null )
 			writeToAppLog(" - mutBmp OK h= " + Integer.toString(height) + "scale " + Float.toString(scale));

 	    // save resized jpeg to tmp640.jpg
        FileOutputStream fOutStreamA = null;
        try {
	        File tmpFile640 = new File(PreviewActivity.this.getExternalFilesDir(null), "tmp640.jpg");
	        String strTmpFile640 = tmpFile640.getAbsolutePath();
	        writeToAppLog(" - resizeImage tmp640 img fileName = " + strImgFileName + " - path = " + strTmpFile640);
	    	fOutStreamA = new FileOutputStream(strTmpFile640);
	    	if(strMaxPixels.equalsIgnoreCase("ActualSize")) {
	    		// for actual size picture do not resize
	    		bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
	    	}
	    	else {
	    		mutBmp.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
	    	}
	    	fOutStreamA.flush();
	    	fOutStreamA.close();
		} 
    	catch (FileNotFoundException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640 FileNotFoundException e = " + e.getMessage() );
    	}
        catch (IOException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640 IOException e = " + e.getMessage() );
    	}

        if ( mutBmpWithFrame != null )
        	writeToAppLog(" - mutBmpWithFrame OK h= " + Integer.toString(heightWithFrame) + " w=" +
        			Integer.toString(widthWithFrame) + "scale " + Float.toString(scaleFrame));

        // save frame sized jpeg to tmp640WithFrame.jpg
        FileOutputStream fOutStreamWithFrame = null;
        try {
        	String strOutFileWithFrame = new File(PreviewActivity.this.getExternalFilesDir(null), "tmp640WithFrame.jpg")
        	                                 .getAbsolutePath();
        	writeToAppLog(" - resizeImage tmp640WithFrame img path=" + strOutFileWithFrame);
        	fOutStreamWithFrame = new FileOutputStream(strOutFileWithFrame);
        	mutBmpWithFrame.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamWithFrame);
        	fOutStreamWithFrame.flush();
        	fOutStreamWithFrame.close();
        }
        catch (FileNotFoundException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640WithFrame FileNotFoundException e = " + e.getMessage() );
        }
        catch (IOException e) {
                e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640WidthFrame IOException e = " + e.getMessage() );
        }

        if ( bMapRotate != null ) {
        	bMapRotate.recycle();
        	bMapRotate = null;        	
        }
        if ( mutBmp != null ) {
        	mutBmp.recycle();
        }

        if ( mutBmpWithFrame != null ) {
        	mutBmpWithFrame.recycle();
        }
        
        if ( bMap != null ) {
        	bMap.recycle();
        	bMap = null;
        }
	}
	
	// replace background by red screen for frames not matching the screen
    public Bitmap drawRectToBitmap( Context cxt, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // Returns a srcWidth x srcHeight bitmap, fully transparent except for semi-opaque red bars
        // over the parts a dstWidth x dstHeight frame leaves uncovered once it is fitted by aspect
        // ratio, so only the bars show over the preview.
        Config conf = Config.ARGB_8888; // see other conf types
    	float ratio;
      	Bitmap bitmap  = Bitmap.createBitmap(srcWidth, srcHeight, conf);
   	 
        canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
		// Alpha 204 of 255 is about 80 percent opacity.
		paint.setAlpha(204); // for 0xCC opacity
        paint.setStyle(Style.FILL);
 	    
        // calculate the screen ratio
        if ( srcWidth < srcHeight ) {
        	// ratio is the area's short side over its long side, e.g. 0.75 for a 1080x1440 area.
        	ratio = (float)srcWidth / (float) srcHeight;   // portrait
        }
        else {
        	ratio = (float)srcHeight / (float) srcWidth;   // landscape
        }
        int left, top, right, bottom;
        // calculate the areas outside the frame painted in red color	
        // for landscape frame
        if ( dstWidth > dstHeight) {
	 	    // A landscape frame no taller, relative to its width, than the area fits the width
	 	    // with bars above and below; e.g. a 1280x720 frame on 1080x1440 gives bottom 607 and
	 	    // top 416, so bars cover 0 to 416 and 1024 to 1440.
	 	    if ( ( ( (float)dstHeight / (float)dstWidth ) <= ratio ) ) {
	            // frame fits the screen width
	    		right  = srcWidth;
	    		bottom = srcWidth * dstHeight / dstWidth;
	    		// up side 
	    		left = 0;
		        top  = (srcHeight - bottom) / 2;
		        canvas.drawRect(left, 0, right, top, paint); // up side
		        // bottom side
		        canvas.drawRect(left, (srcHeight - top), srcWidth, srcHeight, paint); 
		        writeToAppLog("1 ratio<0.75 screen wxh = " + srcWidth + " x " + srcHeight);
		        writeToAppLog("1 ratio<0.75 frame wxh = " + dstWidth + " x " + dstHeight);
		        writeToAppLog("1 ratio<0.75 drawRect wxh = " + right + " x " + bottom);
		        writeToAppLog("1 ratio<0.75 rect wxh = " + right + " x " + top);
	       }
	       else {
	    	    // frame fits the screen height
	    		top =  0;
	    		// A relatively taller landscape frame fits the height with bars left and right;
	    		// e.g. a 1200x1000 frame on 1440x1080 gives right 1296 and left 72, so bars cover
	    		// 0 to 72 and 1368 to 1440.
	    		bottom = srcHeight;
	    		right = srcHeight * dstWidth / dstHeight;
	    		left = (srcWidth - right)/2;
		        // left side
		        canvas.drawRect(0, 0, left, bottom, paint);
		        // right side
		        canvas.drawRect(srcWidth - left, 0, srcWidth, bottom, paint);
		        writeToAppLog("2 ratio>0.75 screen wxh = " + srcWidth + " x " + srcHeight);
		        writeToAppLog("2 ratio>0.75 frame wxh = " + dstWidth + " x " + dstHeight);
		        writeToAppLog("2 ratio>0.75 drawRect wxh = " + right + " x "+ bottom);
		        writeToAppLog("2 ratio>0.75 rect wxh = " + left + " x "+ bottom);
	        }
 	    }
        else {
        	// calculate replace rect for portrait frame
   		    if ( ( ( (float)dstWidth / (float)dstHeight ) <= ratio ) ) {
   	            // frame fits the screen height
	    		top =  srcHeight;
	    		// A portrait frame no wider, relative to its height, than the area fits the height
	    		// with bars left and right; e.g. a 720x1280 frame on 1080x1440 gives right 810 and
	    		// left 135, so bars cover 0 to 135 and 945 to 1080.
	    		right = srcHeight * dstWidth / dstHeight;
	    		bottom = srcHeight;
	    		left = (srcWidth - right)/2;
		        // left side
		        canvas.drawRect(0, 0, left, bottom, paint);
		        // right side
		        canvas.drawRect(srcWidth - left, 0, srcWidth, bottom, paint);
	   		     writeToAppLog("3 ratio<0.75 screen wxh = " + srcWidth + " x " + srcHeight);
			     writeToAppLog("3 ratio<0.75 frame wxh = " + dstWidth + " x " + dstHeight);
			     writeToAppLog("3 ratio<0.75 drawRect wxh = " + right + " x " + bottom);
			     writeToAppLog("3 ratio<0.75 rect wxh = " + left + " x " + top);
 		   }
		   else {
	    		// frame fits the screen width
	    		right  = srcWidth;
	    		// A relatively wider portrait frame fits the width with bars above and below; e.g.
	    		// a 900x1000 frame on 1080x1440 gives bottom 1200 and top 120, so bars cover 0 to
	    		// 120 and 1320 to 1440.
	    		bottom = srcWidth * dstHeight / dstWidth;
	    		// up side 
	    		left = 0;
		        top  = ( srcHeight - bottom) / 2;
		        canvas.drawRect(left, 0, right, top, paint);
		        // bottom side
		        canvas.drawRect(left, (srcHeight - top), srcWidth, srcHeight, paint);
		        writeToAppLog("4 ratio>0.75 screen wxh = " + srcWidth + " x " + srcHeight);
		        writeToAppLog("4 ratio>0.75 frame wxh = " + dstWidth + " x " + dstHeight);
		        writeToAppLog("4 ratio>0.75 drawRect wxh = " + right + " x " + bottom);
		        writeToAppLog("4 ratio>0.75 rect wxh = " + right + " x " + top);
		   }			    	
        }
 		
        return bitmap;
    }
    
 	// do startAutoFocus
    void startAutoFocus() {
   	 	// Cancels any focus run in progress before starting a new one, draws the white target
   	 	// square, and leaves it to myAutoFocusCallback to turn it green; a RuntimeException from
   	 	// the camera is logged instead of ending the activity.
   	 	if ( useAutoFocus ) {
   	 	   stopAutoFocus();
   	 	   // white square for focus area
   	 	   drawingView.setFocuseDone(true, mTargetFocusRect, -1);
   	 	   drawingView.invalidate();
   	 	
    	   try {
	    	   camera.autoFocus(myAutoFocusCallback);
	    	   writeToAppLog(" start autoFocus");
		   } catch(RuntimeException re) {
			 writeToAppLog(" Unexpected expection while focusing re = " + re);
		   }
   	 	}
    }
    
   // do stopAutoFocus
    void stopAutoFocus() {
   	   // Cancels a pending autofocus run; does nothing while useAutoFocus is false.
   	   if ( useAutoFocus ) {
     	   try {
	   	 	    camera.cancelAutoFocus();
	   	 	    writeToAppLog(" stop autoFocus");
   	 	    } catch(RuntimeException re) {
   	 	    	writeToAppLog(" Unexpected expection while canceling focusing re = " + re);
   		    }   	
   	   }
    }
    
	@Override
	protected void onDestroy() {
		// Turns off the orientation listener; Runtime.gc only suggests a collection to the
		// runtime.
		super.onDestroy();		
		Runtime.getRuntime().gc();
		if ( myOrientationEventListener != null ) myOrientationEventListener.disable();
	}

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close this screen; it is left through
        // Cancel or Done or through the follow-up result.
        writeToAppLog(" in onBackPressed");
    } 

	@Override
	protected void onPause() {
		// The listener is off while the screen is hidden and switched back on in onResume.
		super.onPause();
		writeToAppLog(" on Pause");
	 	myOrientationEventListener.disable();
	}

	@Override
	protected void onResume() {
		// Re-enables the listener; if setScreenOff was called meanwhile, the flag is cleared and
		// the screen finishes with RESULT_FIRST_USER, the same code as a retake.
		super.onResume();
	   	writeToAppLog(" on Resume");
	   	myOrientationEventListener.enable();
	   	if ( screenOff == true ) {
   			screenOff = false;
	    	setResult(Activity.RESULT_FIRST_USER);
	    	finish();
	    }
    }
	
	/**
	 * Being static, these accessors read and change the state shared by every instance of this
	 * activity.
	 */
	public static boolean getPreviewing() {
		return previewing;
	}
	public static void setPreviewing( boolean preview) {
		previewing = preview;
	}
	
	// update setting from other activity
	public static void setScreenOff(boolean value ) {
		// Read and cleared at the next onResume.
		screenOff = value;
	}
	
	// touch focus view
    private class DrawingView extends View{

    	/**
    	 * Transparent full-screen overlay that outlines touchArea with a 2 px stroke; either flag
    	 * makes onDraw draw it in mColor. Both setters replace the same touchArea and colour, so
    	 * the last call wins.
    	 */
    	Paint drawingPaint = new Paint();
        boolean haveTouch, focuseDone;
        Rect touchArea;
    	int mColor;
 
    	public DrawingView(Context context){
            super(context);
            drawingPaint.setColor(Color.GREEN);
            drawingPaint.setStyle(Paint.Style.STROKE);
            drawingPaint.setStrokeWidth(2);
            haveTouch = false;
            focuseDone = false;
        }
    	
        /**
         * Flag for a touched area; doTouchFocus sets it with color -1, which draws opaque white.
         */
        public void setHaveTouch(boolean t, Rect tArea, int color){
        	haveTouch = t;
        	touchArea = tArea;
        	mColor = color;
        	}
        
        public void setFocuseDone(boolean done, Rect tArea, int color ){
        	focuseDone = done;
        	touchArea = tArea;
        	mColor = color;
        	}
     
        @Override
        protected void onDraw(Canvas canvas) {
            // Both flags start false; a setter must supply touchArea before a flag is set, since
            // drawRect reads its fields.
            if(haveTouch){
            	drawingPaint.setColor(mColor);
            	canvas.drawRect(
                		touchArea.left,
            			touchArea.top, 
            			touchArea.right,
            			touchArea.bottom,
            			drawingPaint);
                }
            if(focuseDone){
            	// draw focus rect
            	drawingPaint.setColor(mColor);
            	canvas.drawRect(
                touchArea.left,
                touchArea.top, 
                touchArea.right,
                touchArea.bottom,
                drawingPaint);
            }
        }
    }
	
    // log supported Color Effects
	int findSupportColorEffect(Camera.Parameters params) {
    	// Logs the current and supported colour effects and returns how many are supported, or -1
    	// when the list is null; surfaceCreated uses the result only for logging.
    	int ret = -1;
    	
    	String strCurrentColorEffect = params.getColorEffect();
    	writeToAppLog( " currentColorEffect=" + strCurrentColorEffect);

    	List<String> supportColorEffect = params.getSupportedColorEffects();
		
      	if ( supportColorEffect !=  null ) {
         	int len = supportColorEffect.size();
         	for ( int i = 0 ; i < len; i++ ) {
         		String str = supportColorEffect.get(i);
         		writeToAppLog( " support Color Effect - " + str );
         	}
         	ret = len;
      	}
         else {
         	writeToAppLog( " supportColorEffect return null" );
         }

        return ret;
	}
    
	// log supported White Balance
	int findSupportWhiteBalance(Camera.Parameters params) {
     	// Returns the count of supported white-balance values or -1; surfaceCreated applies the
     	// stored value only for a non-negative result. The local strWhiteBalance shadows the
     	// field, which keeps its stored value.
     	int ret = -1;
	    	
     	String strWhiteBalance = params.getWhiteBalance();
	    writeToAppLog( " currentWhiteBalance=" + strWhiteBalance);
	    	
	    List<String> supportWhiteBalance = params.getSupportedWhiteBalance();
			
	    if ( supportWhiteBalance !=  null ) {
	          int len = supportWhiteBalance.size();
	          for ( int i = 0 ; i < len; i++ ) {
	            String str = supportWhiteBalance.get(i);
	            writeToAppLog( " support WhiteBalance - " + str );
	          }
              ret = len;
	     }
	     else {
	         writeToAppLog( " supportWhiteBalance return null" );
	      }
	        
        return ret;
    }
	
    // for popup menu setting
    @SuppressLint("RestrictedApi")
	private void showPopupMenu(View v) {
      // Builds the settings popup from R.menu.popupmenu, ticks the stored white balance and, when
      // it applies, the stored aperture, then handles a selection.
      PopupMenu popupMenu = new PopupMenu(PreviewActivity.this, v);
      MenuInflater inflater = popupMenu.getMenuInflater();
      inflater.inflate(R.menu.popupmenu, popupMenu.getMenu());

      // set default for whiteBalance from pref
      final Context context = getApplicationContext();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  // Re-read so the tick matches the value last saved.
	  strWhiteBalance = prefs.getString("pref_white_balance", "auto");
	  writeToAppLog( " showPopupMenu - strWhiteBalance=" + strWhiteBalance);
	      
	  // Maps the stored string to its submenu position 0..10; unknown strings fall back to 0, the
	  // "auto" entry. The order must match both the menu resource and the click handler below.
	  if ( strWhiteBalance.equalsIgnoreCase( "auto" ) ) {
		  whiteBalanceIndex = 0;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "daylight" ) ) {
		  whiteBalanceIndex = 1;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "cloudy-daylight" ) ) {
		  whiteBalanceIndex = 2;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-h" ) ) {
		  whiteBalanceIndex = 3;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-l" ) ) {
		  whiteBalanceIndex = 4;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-d" ) ) {
		  whiteBalanceIndex = 5;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "fluorescent" ) ) {
		  whiteBalanceIndex = 6;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "incandescent" ) ) {
		  whiteBalanceIndex = 7;
	  }
	  else if ( strWhiteBalance.equalsIgnoreCase( "wb-flash" ) ) {
		  whiteBalanceIndex = 8;
	   }
	   else if ( strWhiteBalance.equalsIgnoreCase( "custom" ) ) {
		   whiteBalanceIndex = 9;
	   }
	   else if ( strWhiteBalance.equalsIgnoreCase( "temperature" ) ) {
		   whiteBalanceIndex = 10;
	   }
	   else {
		   whiteBalanceIndex = 0;
	   } 
 		  
	   writeToAppLog( " whiteBalanceIndex=" + whiteBalanceIndex + " strWhiteBalance=" + strWhiteBalance); 

      // check white Balance selected
      popupMenu.getMenu().getItem(itemWhiteBalance).getSubMenu().getItem(whiteBalanceIndex).setCheckable(true);
      // Ticks position whiteBalanceIndex in the submenu at menu position itemWhiteBalance.
      popupMenu.getMenu().getItem(itemWhiteBalance).getSubMenu().getItem(whiteBalanceIndex).setChecked(true);
      
      // Records whether the aperture submenu is shown, which decides later whether a click also
      // saves the aperture.
      updateApertureFg = false;
      if ( useSamsungCameraSDKChecked ) {
    	  if ( shootingModeChecked ) {
    		  // The aperture submenu appears only in Aperture Priority or Manual shooting mode
    		  // with the ParametersEx capture feature and its shooting-mode switch on; aperturePos
    		  // from prefs picks the ticked entry.
    		  if ( (strShootingMode.equalsIgnoreCase("Aperture Priority Mode")) ||
    			   (strShootingMode.equalsIgnoreCase("Manual Mode")) ) {
    			  // add aperture popup menu
   			      strAperture = prefs.getString( CDefPref.PREF_APERTURE, "2.8"); 
  			      aperturePos = prefs.getInt(CDefPref.PREF_APERTURE_POS, 0);
    		      writeToAppLog( " aperturePos=" + aperturePos + " str=" + strAperture);
    		      updateApertureFg = true;
    		      popupMenu.getMenu().getItem(itemAperture).setVisible(true);
                  popupMenu.getMenu().getItem(itemAperture).getSubMenu().getItem(aperturePos).setCheckable(true);
                  popupMenu.getMenu().getItem(itemAperture).getSubMenu().getItem(aperturePos).setChecked(true);
    		  }
    		  else {
       		      popupMenu.getMenu().getItem(itemAperture).setVisible(false);            	    			  
    		  }
    	  }
    	  else {
    		  popupMenu.getMenu().getItem(itemAperture).setVisible(false);  
    	  }
      }
      else {
    	  // hide aperture popup menu
    	  popupMenu.getMenu().getItem(itemAperture).setVisible(false);    	  
      }

      // White-balance entries set index and string, f-number entries set strAperture and
      // aperturePos, and the exposure entry opens the exposure dialog.
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                case R.id.exposureCompensation:
                    showExposureDialog();
                    break;
                case R.id.wbAuto:
                	writeToAppLog("wbAuto selected");
                	whiteBalanceIndex = 0;
                	strWhiteBalance = "auto";
                	break;
                case R.id.wbDaylight:
                	writeToAppLog("wbDaylight selected");
                	whiteBalanceIndex = 1;
                	strWhiteBalance = "daylight";
                	break;  
                case R.id.wbCloudyDaylight:
                	writeToAppLog("wbCloudyDaylight selected");
                	whiteBalanceIndex = 2;
                	strWhiteBalance = "cloudy-daylight";
                	break;                	
                case R.id.wbFluorescentH:
                	writeToAppLog("wbFluorescentH selected");
                	whiteBalanceIndex = 3;
                	strWhiteBalance = "fluorescent-h";
                	break;                	
                case R.id.wbFluorescentL:
                	writeToAppLog("wbFluorescentL selected");
                	whiteBalanceIndex = 4;
                	strWhiteBalance = "fluorescent-l";
                	break;                	
                case R.id.wbFluorescentD:
                	writeToAppLog("wbFluorescentD selected");
                	whiteBalanceIndex = 5;
                	strWhiteBalance = "fluorescent-d";
                	break;
                case R.id.wbFluorescent:
                	writeToAppLog("wbFluorescent selected");
                	whiteBalanceIndex = 6;
                	strWhiteBalance = "fluorescent";
                	break;                	
                case R.id.wbIncandescent:
                	writeToAppLog("wbIncandescent selected");
                	whiteBalanceIndex = 7;
                	strWhiteBalance = "incandescent";
                	break;                	
                case R.id.wbWDFlash:
                	writeToAppLog("wbWDFlash selected");
                	whiteBalanceIndex = 8;
                	strWhiteBalance = "wb-flash";                	
                	break;
                case R.id.wbCustom:
                	writeToAppLog("wbCustom selected");
                	whiteBalanceIndex = 9;
                	strWhiteBalance = "custom";                	
                	break;                	
                case R.id.wbTemperature:
                	writeToAppLog("wbTemperature selected");
                	whiteBalanceIndex = 10;
                	strWhiteBalance = "temperature";                	
                	break;                	                	
                case R.id.f28:
                	writeToAppLog("F2.8 selected");
                	strAperture = "2.8";  aperturePos = 0;
                	break;  
                case R.id.f32:
                	writeToAppLog("F3.2 selected");
                	strAperture = "3.2";  aperturePos = 1;
                	break;  
                case R.id.f35:
                	writeToAppLog("F3.5 selected");
                	strAperture = "3.5";  aperturePos = 2;
                	break;                	
                case R.id.f40:
                	writeToAppLog("F4.0 selected");
                	strAperture = "4.0";  aperturePos = 3;
                	break;                	
                case R.id.f45:
                	writeToAppLog("F4.5 selected");
                	strAperture = "4.5";  aperturePos = 4;
                	break;                	
                case R.id.f50:
                	writeToAppLog("F5.0 selected");
                	strAperture = "5.0";  aperturePos = 5;
                	break;                	
                case R.id.f56:
                	writeToAppLog("F5.6 selected");
                	strAperture = "5.6";  aperturePos = 6;
                	break;                	
                case R.id.f63:
                	writeToAppLog("F6.3 selected");
                	strAperture = "6.3";  aperturePos = 7;
                	break;                
                case R.id.f71:
                	writeToAppLog("F7.1 selected");
                	strAperture = "7.1";  aperturePos = 8;
                	break;                	
                case R.id.f80:
                	writeToAppLog("F8.0 selected");
                	strAperture = "8.0";  aperturePos = 9;
                	break;                	
                }
                // Any click except exposure saves white balance (and the aperture when its submenu
                // was shown) and reapplies white balance with a preview restart; the aperture
                // reaches the camera only at the next capture through
                // updateTakePhotoSamsungCameraParameters.
                if ( item.getItemId() != R.id.exposureCompensation ) {
	              	final Context context = getApplicationContext();
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                SharedPreferences.Editor editor = prefs.edit();
	                
	                editor.putString("pref_white_balance", strWhiteBalance);
	                // update aperture in true case
	                if ( updateApertureFg ) {
		                editor.putString(CDefPref.PREF_APERTURE, strAperture);
		                editor.putInt(CDefPref.PREF_APERTURE_POS, aperturePos);
		        	    writeToAppLog("  updateApertureFg true, aperturePos=" + aperturePos + " strAperture=" + strAperture);          	
	                }
	                
	                editor.commit();	                
		       		writeToAppLog(" - popupMenu whiteBalance = " + strWhiteBalance );
                	
		    		if ( previewing) {
			    		camera.stopPreview();
			    		previewing = false;
			    	}			
			    	//prepare param for resume camera
			    	params = camera.getParameters();
			    	params.setWhiteBalance(strWhiteBalance);		    	
		            // setParameters failures are logged, and the preview is restarted either way.
		            try {
		            	camera.setParameters(params);
		            } catch (RuntimeException re) {
		            	writeToAppLog(" popupMenu setParameters error=" + re.toString());
		            }
		            camera.startPreview();
		            previewing = true;
                }
                return true;
            }
      });
      popupMenu.show();
   }
    
    // show exposure compensation dialog
	public void showExposureDialog() {
		// The SeekBar starts at 0, so its maximum is max minus min and its position is value minus
		// min; e.g. bounds -2..2 give maximum 4, and a stored 0 sits at position 2.
		int exposureRange = iMaxExposure - iMinExposure;
		
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
    	SeekBar seek = new SeekBar(this);
    	seek.setMax(exposureRange);
    	
       	final Context context = getApplicationContext();
    	// get current exposure value from prefs
    	strExposureCompensation = 
    		PreferenceManager.getDefaultSharedPreferences(context).getString(
    			"pref_exposure_compensation","0");
    	writeToAppLog( " in ShowExposureDlg exposure=" + strExposureCompensation );
    	// The listener is attached after setProgress, so placing the thumb here does not save
    	// anything.
    	seek.setProgress(Integer.valueOf(strExposureCompensation) - iMinExposure);
		
    	popDialog.setTitle("ExposureCompensation");
    	String msg = "Value " + Integer.toString(iMinExposure) + " ~ " + Integer.toString(iMaxExposure);
    	popDialog.setMessage(msg);
    	popDialog.setView(seek);
    	
    	// seek progress sets the exposure compensation value
        seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 

            @Override 
            public void onStopTrackingTouch(SeekBar seekBar) { 
           	 	// The camera is updated only when the finger lifts, with one stop, set and restart
           	 	// of the preview; each intermediate step only updates the label and the
           	 	// preference.
           	 	if ( previewing) {
           	 		camera.stopPreview();
           	 		previewing = false;
           	 	}
           	 	
           	 	// reset exposure compensation to camera
           	 	params = camera.getParameters();
           	 	params.setExposureCompensation(Integer.valueOf(strExposureCompensation));
       		    camera.setParameters(params);
       		    camera.startPreview();
       		    previewing = true;
            } 

            @Override 
            public void onStartTrackingTouch(SeekBar seekBar) { 
            } 

            @Override 
            public void onProgressChanged(SeekBar seekBar, int progress, 
               boolean fromUser) { 
                // Position back to an index: position 1 with min -2 gives "-1", which is saved to
                // prefs with commit.
                writeToAppLog("Value of:" + (iMinExposure + progress));
                strExposureCompensation = Integer.toString(iMinExposure + progress);
                btnExposureCompensation.setText(strExposureCompensation);
           	    
       	       	final Context context = getApplicationContext();
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                
                editor.putString("pref_exposure_compensation", strExposureCompensation);
                editor.commit();
          		writeToAppLog(" - ShowExposureDlg onProgress strExposureCompensation = " + strExposureCompensation);
            } 
        }); 
   	 
    	AlertDialog alertDialog = popDialog.create();
    	// Shown at the bottom of the screen and closed by a touch outside it.
    	alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    	alertDialog.setCanceledOnTouchOutside(true);
    	
       	alertDialog.show();
	}
    
	// check device support Zoom
	int findSupportZoom(Camera.Parameters params) {
		// Returns the number of zoom ratios, -1 when zoom is supported but no ratios are listed,
		// or -2 when zoom is unsupported; surfaceCreated removes the zoom button for either
		// negative value. It also stores maxZoomValue and mSupportZooms for the dialog and the
		// zoom keys.
		int ret = 1;
		boolean isZoomSupported = params.isZoomSupported();
		if ( isZoomSupported ) {
	  		isZoomSupportFg = true;
	  		int currentZoom = params.getZoom();
			writeToAppLog(" currentZoom=" + currentZoom);
			maxZoomValue = params.getMaxZoom();
			writeToAppLog(" maxZoom=" + maxZoomValue);
			boolean isSmoothZoomSupported = params.isSmoothZoomSupported();
			if ( isSmoothZoomSupported )
				writeToAppLog(" isSmoothZoomSupported true");
			else
				writeToAppLog(" isSmoothZoomSupported false");
			 
			mSupportZooms = params.getZoomRatios();
		    if ( mSupportZooms !=  null ) {
		    	devName = getDeviceName();
				int len = mSupportZooms.size();
				writeToAppLog(" supportZoomSize len=" + len);
				for ( int i = 0 ; i < len; i++ ) {
					int iZoom = mSupportZooms.get(i);
		      		writeToAppLog( " support Zoom - " + iZoom);
	        	 }
				ret = len;
		    }
		    else {
		    	isZoomSupportFg = false;
		    	ret = -1;
		    	writeToAppLog( " getZoomRatios return null" );
		    }
		}
		else {
			isZoomSupportFg = false;
			ret = -2;
			writeToAppLog( " isZoomSupported return false");
		}
		return ret;
	}
	
    public void showZoomDialog() {
		// Seek bar positions are zoom indices 0..maxZoomValue; relies on mSupportZooms and
		// maxZoomValue from findSupportZoom.
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
    	SeekBar seek = new SeekBar(this);
    	seek.setMax(maxZoomValue);
    	
       	final Context context = getApplicationContext();
    	// get current zoom value from prefs
    	currentZoomValue = 
    		PreferenceManager.getDefaultSharedPreferences(context).getInt(
    			"pref_zoom_value",0);
    	writeToAppLog( " in ShowZoomDlg zoom=" + currentZoomValue );
    	seek.setProgress(currentZoomValue);
    	// The platform lists getMaxZoom()+1 ratios, so index maxZoomValue is the last; e.g. ratios
    	// 100 and 400 read "1.00 ~ 4.00".
    	String strMin = String.format(Locale.US, "%d.%02d", mSupportZooms.get(0) / 100, mSupportZooms.get(0) % 100);
    	String strMax = String.format(Locale.US, "%d.%02d", mSupportZooms.get(maxZoomValue) / 100, mSupportZooms.get(maxZoomValue) % 100);

    	popDialog.setTitle("");
    	String msg = "Zoom Value " + strMin + " ~ " + strMax;
    	popDialog.setMessage(msg);
    	popDialog.setView(seek);
    	
    	// seek progress sets the zoom value
        seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() { 

            @Override 
            public void onStopTrackingTouch(SeekBar seekBar) { 
           	 	// Same pattern as the exposure dialog: the zoom reaches the camera only when the
           	 	// finger lifts, while each step updates the label and pref_zoom_value.
           	 	if ( previewing) {
           	 		camera.stopPreview();
           	 		previewing = false;
           	 	}
           	 	
           	 	// reset zoom value to camera
           	 	params = camera.getParameters();
           	 	params.setZoom(currentZoomValue);
       		    camera.setParameters(params);
       		    camera.startPreview();
       		    previewing = true;
            } 

            @Override 
            public void onStartTrackingTouch(SeekBar seekBar) { 
            } 

            @Override 
            public void onProgressChanged(SeekBar seekBar, int progress, 
               boolean fromUser) { 
                writeToAppLog("Value of:" + progress);
                currentZoomValue = progress;
         		String strCurrent = String.format(Locale.US, "%d.%02d", mSupportZooms.get(currentZoomValue) / 100,
         		    			mSupportZooms.get(currentZoomValue) % 100);
          		btnZoom.setText(strCurrent);
          		
       	       	final Context context = getApplicationContext();
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                
                editor.putInt("pref_zoom_value", currentZoomValue);
                editor.commit();
          		writeToAppLog(" - ShowZoomDlg onProgress currentZoomValue = " + currentZoomValue);
            } 
        }); 
   	 
    	AlertDialog alertDialog = popDialog.create();
    	alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    	alertDialog.setCanceledOnTouchOutside(true);
    	
       	alertDialog.show();
	}
    
	private String getDeviceName() {
		  // Avoids repeating the maker: manufacturer "Maker" with model "Maker 10" gives "Maker
		  // 10", with model "10" gives "Maker 10". startsWith is case-sensitive.
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return model;
		  } else {
		    return manufacturer + " " + model;
		  }
	}
	
	private void resetCameraParams() {
		// Replaces the parameter set with a flattened key=value;key=value string from the string
		// resources and reapplies it with a preview restart.
		String strParams = getString(R.string.params_default);
		params.unflatten(strParams);
		if (previewing) {
			try {
    				camera.stopPreview();
			} catch(Exception e) {
    				writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
			}
	    		previewing = false;
    			writeToAppLog(" onActivityResult Retake previewing off");
	    	}  
        camera.setParameters(params);	
        camera.startPreview();
		previewing = true;
	}
	
	private void findSamsungSupportFunction(){
		// Logs the ParametersEx current settings and each supported list and range; null lists are
		// logged as such. It also reloads strShootingMode and shootingModeChecked from prefs,
		// which showPopupMenu uses to decide whether to show the aperture submenu.
		writeToAppLog(" start findSamsungSupportFunction ");
		findCurrentSamsungSetting();
		// find support shootingmode, aperture and ISO
	        
    	final Context context = getApplicationContext();
     	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

       	strShootingMode = prefs.getString(CDefPref.PREF_SHOOTING_MODE,"Program");
        shootingModeChecked = prefs.getBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED, false);
        
        List<Integer> supportApertureValues = mSamsungCameraParametersEx.getSupportedApertures();
        if ( supportApertureValues != null ) {
        	int len = supportApertureValues.size();
        	for ( int i = 0; i < len; i++ ) {
        		String str = supportApertureValues.get(i).toString();
        		writeToAppLog( " support Aperture - " + str );
        	}
        }
        else {
    		writeToAppLog( " support Aperture return null" );
        }
        
        List<String> supportedColorEffectList = mSamsungCameraParametersEx.getSupportedColorEffects();
        if ( supportedColorEffectList != null ) {
        	int len = supportedColorEffectList.size();
        	for ( int i = 0; i < len; i++ ) {
            	String str = supportedColorEffectList.get(i);
            	writeToAppLog( " supportedColorEffectList - " + str );        		
        	}
        }
        else {
    		writeToAppLog( " supportedColorEffectList return null" );
        }
		       
        List<String> supportedFlashModeList = mSamsungCameraParametersEx.getSupportedFlashModes();
        if ( supportedFlashModeList != null ) {
        	int len = supportedFlashModeList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedFlashModeList.get(i);
	         	writeToAppLog( " supportedFlashModeList - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportedFlashModeList return null" );
        }
        
 	    List<String> supportedFocusModeList = mSamsungCameraParametersEx.getSupportedFocusModes();
        if ( supportedFocusModeList != null ) {
        	int len = supportedFocusModeList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedFocusModeList.get(i);
	         	writeToAppLog( " supportedFocusModeList - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportedFocusModeList return null" );
        }
 	    
        List<Integer> supportISOValues = mSamsungCameraParametersEx.getSupportedIso();
        if ( supportISOValues != null ) {
        	int len = supportISOValues.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportISOValues.get(i).toString();
	         	writeToAppLog( " supportISOValues - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportISOValues return null" );
        }
        
        List<String> supportedMeteringModeList = mSamsungCameraParametersEx.getSupportedMeteringModes();
        if ( supportedMeteringModeList != null ) {
        	int len = supportedMeteringModeList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedMeteringModeList.get(i);
	         	writeToAppLog( " supportedMeteringModeList - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportedMeteringModeList return null" );
        }
        
        List<String> supportedSceneModeList = mSamsungCameraParametersEx.getSupportedSceneModes();
        if ( supportedSceneModeList != null ) {
        	int len = supportedSceneModeList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedSceneModeList.get(i);
	         	writeToAppLog( " supportedSceneModeList - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportedSceneModeList return null" );
        }
  
        List<String> supportedShottingModeList = mSamsungCameraParametersEx.getSupportedShootingModes();
        if ( supportedShottingModeList != null ) {
        	int len = supportedShottingModeList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedShottingModeList.get(i);
	         	writeToAppLog( " supportedShottingModeList - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportedShottingModeList return null" );
        }

        List<Integer> supportShutterSpeedValues = mSamsungCameraParametersEx.getSupportedShutterSpeeds();
        if ( supportShutterSpeedValues != null ) {
        	int len = supportShutterSpeedValues.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportShutterSpeedValues.get(i).toString();
	         	writeToAppLog( " supportShutterSpeedValues - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportShutterSpeedValues return null" );
        }
		       
        List<String> supportedWhitBalanceList = mSamsungCameraParametersEx.getSupportedWhiteBalance();
        if ( supportedWhitBalanceList != null ) {
        	int len = supportedWhitBalanceList.size();
        	for ( int i = 0; i < len; i++ ) {
	        	String str = supportedWhitBalanceList.get(i);
	         	writeToAppLog( " support WhiteBalance - " + str );       		
        	}
        }
        else {
    		writeToAppLog( " supportWhiteBalance return null" );
        }
        
        int maxContrast = mSamsungCameraParametersEx.getMaxContrast();
    	writeToAppLog( " maxContrast=" + maxContrast );
    	 	
        int minContrast = mSamsungCameraParametersEx.getMinContrast();
    	writeToAppLog( " minContrast=" + minContrast );
    	
        int maxExposureCompensation = mSamsungCameraParametersEx.getMaxExposureCompensation();
    	writeToAppLog( " maxExposureCompensation=" + maxExposureCompensation );
    	
        int minExposureCompensation = mSamsungCameraParametersEx.getMinExposureCompensation();
    	writeToAppLog( " minExposureCompensation=" + minExposureCompensation );
    	
        int maxFlashCompensation = mSamsungCameraParametersEx.getMaxFlashCompensation();
    	writeToAppLog( " maxFlashCompensation=" + maxFlashCompensation );
    	
    	int minFlashCompensation = mSamsungCameraParametersEx.getMinFlashCompensation();
    	writeToAppLog( " minFlashCompensation=" + minFlashCompensation );
    	
    	int maxSaturation = mSamsungCameraParametersEx.getMaxSaturation();
    	writeToAppLog( " maxSaturation=" + maxSaturation );
    	
    	int minSaturation = mSamsungCameraParametersEx.getMinSaturation();
    	writeToAppLog( " minSaturation=" + minSaturation );
    	
    	int maxSharpness = mSamsungCameraParametersEx.getMaxSharpness();
    	writeToAppLog( " maxSharpness=" + maxSharpness );
    	
    	int minSharpness = mSamsungCameraParametersEx.getMinSharpness();
    	writeToAppLog( " minSharpness=" + minSharpness );
    	
    	int maxZoom = mSamsungCameraParametersEx.getMaxZoom();
    	writeToAppLog( " maxZoom=" + maxZoom );
    	     	
		writeToAppLog(" end find Samsung Support function");
	}
	
	private void findCurrentSamsungSetting() {
		// Reads each current ParametersEx value into a local and logs it; nothing is stored or
		// changed.
		writeToAppLog(" start findCurrentSamsungSetting");
		
		int aperture = mSamsungCameraParametersEx.getAperture();
		writeToAppLog( " aperture=" + aperture);
		
		boolean autoContrast = mSamsungCameraParametersEx.getAutoContrast();
		writeToAppLog( " autoContrast " + autoContrast);
		
		int changeStatusFgs = mSamsungCameraParametersEx.getChangedStatusFlags();
		writeToAppLog( " changeStatusFgs=" + changeStatusFgs);
		
		int contrast = mSamsungCameraParametersEx.getContrast();
		writeToAppLog( " contrast=" + contrast);
		
		int currentAperture = mSamsungCameraParametersEx.getCurrentAperture();
		writeToAppLog( " currentAperture=" + currentAperture);
		
		int currentExposureValue = mSamsungCameraParametersEx.getCurrentExposureValue();
		writeToAppLog( " currentExposureValue=" + currentExposureValue);
		
		int currentIso = mSamsungCameraParametersEx.getCurrentIso();
		writeToAppLog( " currentIso=" + currentIso);
		
		int currentShutterSpeed = mSamsungCameraParametersEx.getCurrentShutterSpeed();
		writeToAppLog( " currentShutterSpeed=" + currentShutterSpeed);
		
		int exposureCompensation = mSamsungCameraParametersEx.getExposureCompensation();
		writeToAppLog( " exposureCompensation=" + exposureCompensation);
		
		float exposureCompensationStep = mSamsungCameraParametersEx.getExposureCompensationStep();
		writeToAppLog( " exposureCompensationStep=" + exposureCompensationStep);
		
		int flashCompensation = mSamsungCameraParametersEx.getFlashCompensationValue();
		writeToAppLog( " flashCompensation=" + flashCompensation);
		
		float flashCompensationStep = mSamsungCameraParametersEx.getFlashCompensationStep();
		writeToAppLog( " flashCompensationStep=" + flashCompensationStep);
		
		String flashMode = mSamsungCameraParametersEx.getFlashMode();
		writeToAppLog( " flashMode=" + flashMode);
		
		String flashStatus = mSamsungCameraParametersEx.getFlashStatus();
		writeToAppLog( " flashStatus=" + flashStatus);
		
		float focalLength = mSamsungCameraParametersEx.getFocalLength();
		writeToAppLog( " focalLength=" + focalLength);
		
		boolean focusAssistLamp = mSamsungCameraParametersEx.getFocusAssistLamp();
		writeToAppLog( " focusAssistLamp=" + focusAssistLamp);
		
		String focusMode = mSamsungCameraParametersEx.getFocusMode();
		writeToAppLog( " focusMode=" + focusMode);
		
		int iso = mSamsungCameraParametersEx.getIso();
		writeToAppLog( " iso=" + iso);
		
		boolean ois = mSamsungCameraParametersEx.getOis();
		writeToAppLog( " ois=" + ois);
		
		String opticalZoomStatus = mSamsungCameraParametersEx.getOpticalZoomStatus();
		writeToAppLog( " opticalZoomStatus=" + opticalZoomStatus);
		
		int saturation = mSamsungCameraParametersEx.getSaturation();
		writeToAppLog( " saturation=" + saturation);
		
		int sharpness = mSamsungCameraParametersEx.getSharpness();
		writeToAppLog( TAG + " sharpness=" + sharpness);
		
		int shutterSpeed = mSamsungCameraParametersEx.getShutterSpeed();
		writeToAppLog( " shutterSpeed=" + shutterSpeed);
		
		int zoom = mSamsungCameraParametersEx.getZoom();
		writeToAppLog( " zoom=" + zoom);
		
		String shootingMode = mSamsungCameraParametersEx.getShootingMode();
		writeToAppLog( " shootingMode=" + shootingMode);
		
		String sceneMode = mSamsungCameraParametersEx.getSceneMode();
		writeToAppLog( " sceneMode=" + sceneMode);
		
		writeToAppLog(" end findCurrentSamsungSetting");
	}
	
	private void updatePreviewSamsungCameraParameters() {
		// Applies the preview-time settings: each checked item is compared with the camera's
		// current value and written, followed at once by updateParameters, only when it differs.
		writeToAppLog(" start updatePreviewSamsungCameraParameters");
		
		if ( shootingModeCheckedPreview ) {
			// Display names map to mode codes: "Program" to "program", "Aperture Priority Mode" to
			// "a", "Shutter Priority Mode" to "s", "Manual Mode" to "m"; any other name falls back
			// to "program". The current mode is compared without regard to case.
			String currentShootingMode = mSamsungCameraParametersEx.getShootingMode();
			// need to check parameters of PROGRAM mode
			if ( strShootingModePreview.equalsIgnoreCase("Program") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("program") ) {
					mSamsungCameraParametersEx.setShootingMode("program");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set preview ShootingMode to Program");
				}
				else {
					writeToAppLog(" preview ShootingMode no change - Program");
				}
			}
			else if ( strShootingModePreview.equalsIgnoreCase("Aperture Priority Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("a") ) {
					mSamsungCameraParametersEx.setShootingMode("a");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set preview ShootingMode to Aperture Priority");
				}
				else {
					writeToAppLog(" preview ShootingMode no change - Aperture Priority");							
				}
			}
			else if ( strShootingModePreview.equalsIgnoreCase("Shutter Priority Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("s") ) {
					mSamsungCameraParametersEx.setShootingMode("s");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set preview ShootingMode to Shutter Priority Mode");
				}
				else {
					writeToAppLog(" preview ShootingMode no change - Shutter Priority");							
				}
			}
			else if ( strShootingModePreview.equalsIgnoreCase("Manual Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("m") ) {
					mSamsungCameraParametersEx.setShootingMode("m");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set preview ShootingMode to Manual Mode");
				}
				else {
					writeToAppLog(" preview ShootingMode no change - Manual Mode");							
				}
			}
			else {
				if ( ! currentShootingMode.equalsIgnoreCase("program") ) {
					mSamsungCameraParametersEx.setShootingMode("program");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set preview ShootingMode to Program");
				}
				else 
					writeToAppLog(" preview ShootingMode no change - Program");
			}
		}
	
		if ( apertureCheckedPreview ) {
			// aperture value in tenths
			int aperture = (int) (10.0f * Float.valueOf(strAperturePreview));			
			// E.g. "2.8" becomes 28; it is written only when it differs from getCurrentAperture,
			// while getAperture is read for the log.
			int currentAperture = mSamsungCameraParametersEx.getCurrentAperture();
			int aperture1 = mSamsungCameraParametersEx.getAperture();

			if ( aperture != currentAperture ) {
				mSamsungCameraParametersEx.setAperture(aperture);
				mSamsungCameraParametersEx.updateParameters();
				writeToAppLog(" set preview Aperture to " + aperture);
			}
			else {
				writeToAppLog(" preview aperture no change - currentAperture=" 
						+ currentAperture + " get Aperture= " + aperture1);
			}
		}
		
		// A shutter speed of "auto" is skipped; other values are parsed as integers, and a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		if ( shutterSpeedCheckedPreview && ! strShutterSpeedPreview.equalsIgnoreCase("auto") ) {
			int shutterSpeed = Integer.valueOf(strShutterSpeedPreview);			
			int currentShutterSpeed = mSamsungCameraParametersEx.getShutterSpeed();
			
			if ( shutterSpeed != currentShutterSpeed ) {
				mSamsungCameraParametersEx.setShutterSpeed(shutterSpeed);
				mSamsungCameraParametersEx.updateParameters();
				writeToAppLog(" set preview ShutterSpeed to " + shutterSpeed);
			}
			else {
				writeToAppLog(" preview ShuuerSpeed no change - shutter=" + currentShutterSpeed );
			}
		}
		
		// ISO "auto" is written as 0; other values are parsed as integers and written only when
		// they differ from getIso.
		if ( isoCheckedPreview ) {
			int currentIso = mSamsungCameraParametersEx.getIso();
			// 0 - auto
			if ( strIsoPreview.equalsIgnoreCase("auto") ) {
				if ( currentIso != 0 ) {
					mSamsungCameraParametersEx.setIso(0);
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set Preview ISO to 0 - auto");					
				}
				else {
					writeToAppLog(" Preview ISO no change - ISO auto");
				}
			}
			else {
			    int iso = Integer.valueOf(strIsoPreview);
				if ( iso != currentIso ) {
					mSamsungCameraParametersEx.setIso(iso);
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set Preview ISO to " + iso);
				}
				else {
					writeToAppLog(" Preview ISO no change iso=" + iso);
				}
			}
		}
		
		writeToAppLog(" end updatePreviewSamsungCameraParameters");
	}
		
	private void updateTakePhotoSamsungCameraParameters() {
		// Capture-time counterpart, called from the Take button just before takePicture. Shooting
		// mode and ISO auto are committed at once, while aperture, shutter speed and a numeric ISO
		// are only staged; the single updateParameters at the end commits them for this shot.
		writeToAppLog(" start updateTakePhotoSamsungCameraParameters");
		
		// Uses the same name-to-code mapping as the preview method, with "program" for unknown
		// names.
		if ( shootingModeChecked ) {
			String currentShootingMode = mSamsungCameraParametersEx.getShootingMode();
			// need to check parameters of PROGRAM mode
			if ( strShootingMode.equalsIgnoreCase("Program") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("program") ) {
					mSamsungCameraParametersEx.setShootingMode("program");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ShootingMode to Program");
				}
				else {
					writeToAppLog(" ShootingMode no change - Program");
				}
			}
			else if ( strShootingMode.equalsIgnoreCase("Aperture Priority Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("a") ) {
					mSamsungCameraParametersEx.setShootingMode("a");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ShootingMode to Aperture Priority");
				}
				else {
					writeToAppLog(" ShootingMode no change - Aperture Priority");							
				}
			}
			else if ( strShootingMode.equalsIgnoreCase("Shutter Priority Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("s") ) {
					mSamsungCameraParametersEx.setShootingMode("s");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ShootingMode to Shutter Priority Mode");
				}
				else {
					writeToAppLog(" ShootingMode no change - Shutter Priority");							
				}
			}
			else if ( strShootingMode.equalsIgnoreCase("Manual Mode") ) {
				if ( ! currentShootingMode.equalsIgnoreCase("m") ) {
					mSamsungCameraParametersEx.setShootingMode("m");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ShootingMode to Manual Mode");
				}
				else {
					writeToAppLog(" ShootingMode no change - Manual Mode");							
				}
			}
			else {
				if ( ! currentShootingMode.equalsIgnoreCase("program") ) {
					mSamsungCameraParametersEx.setShootingMode("program");
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ShootingMode to Program");
				}
				else 
					writeToAppLog(" ShootingMode no change - Program");
			}
		}
	
		if ( apertureChecked ) {
			// aperture value in tenths
			int aperture = (int) (10.0f * Float.valueOf(strAperture));
			int currentAperture = mSamsungCameraParametersEx.getCurrentAperture();
			int aperture1 = mSamsungCameraParametersEx.getAperture();

			// Staged only; the final updateParameters below applies it.
			if ( aperture != currentAperture ) {
				mSamsungCameraParametersEx.setAperture(aperture);
				writeToAppLog(" set Aperture to " + aperture);
			}
			else {
				writeToAppLog(" aperture no change - currentAperture=" 
						+ currentAperture + " get Aperture= " + aperture1);
			}
		}
		
		if ( shutterSpeedChecked && ! strShutterSpeed.equalsIgnoreCase("auto") ) {
			int shutterSpeed = Integer.valueOf(strShutterSpeed);			
			int currentShutterSpeed = mSamsungCameraParametersEx.getShutterSpeed();
			
			if ( shutterSpeed != currentShutterSpeed ) {
				mSamsungCameraParametersEx.setShutterSpeed(shutterSpeed);
				writeToAppLog(" set ShutterSpeed to " + shutterSpeed);
			}
			else {
				writeToAppLog(" ShuuerSpeed no change - shutter=" + currentShutterSpeed );
			}
		}
		
		// As in the preview method, ISO "auto" is written as 0 and committed at once.
		if ( isoChecked ) {
			int currentIso = mSamsungCameraParametersEx.getIso();
			// 0 - auto
			if ( strIso.equalsIgnoreCase("auto") ) {
				if ( currentIso != 0 ) {
					mSamsungCameraParametersEx.setIso(0);
					mSamsungCameraParametersEx.updateParameters();
					writeToAppLog(" set ISO to 0 - auto");					
				}
				else {
					writeToAppLog(" ISO no change - ISO auto");
				}
			}
			else {
			    int iso = Integer.valueOf(strIso);
				if ( iso != currentIso ) {
					mSamsungCameraParametersEx.setIso(iso);
					writeToAppLog(" set ISO to " + iso);
				}
				else {
					writeToAppLog(" ISO no change iso=" + iso);
				}
			}
		}
		
		// must update para
		mSamsungCameraParametersEx.updateParameters();
		
		writeToAppLog(" end updateTakePhotoSamsungCameraParameters");
	}
	
// resize image, fill it into the frame banner and draw overlay text
private void resizeImageFillFrameWithLogo(String fileName) {

	// Turns a capture into tmpA.jpg at full size, tmp640.jpg scaled to the overlay or output size,
	// and tmp640WithFrame.jpg: the scaled image centre-cropped to the overlay's size with the
	// overlay PNG and optional ID text drawn on top. The landscape overlay serves modes 1 and 3,
	// the portrait one modes 0 and 2; without one the image is only reshaped to the configured 4:3
	// or 3:4 size.
	writeToAppLog(" - in resizeImageFillFrameWithLogo( filePath ) = " + fileName);

	float scale;
    int height;
	float pscale;
    
    Bitmap bmIn = null;
    Bitmap pbmIn = null;
    Bitmap mutBmpWithFrame = null;
    int imageWidth = 0;	
	int imageHeight = 0;
	int pimageWidth = 0;
	int pimageHeight = 0;
	
    // Same lookup as onCreate: alt files first, frame.png and pframe.png otherwise; overlayLand
    // and overlayLandP end up naming whichever file was chosen.
    File overlayLand = new File(PreviewActivity.this.getExternalFilesDir(null), "banner/altframe.png");          // for landscape
    File overlayLandP = new File(PreviewActivity.this.getExternalFilesDir(null), "banner/altpframe.png");          // for portrait
    File overlayfile = overlayLand; 
    if ( overlayfile.exists() == false ) {
    	// use default frame
    	overlayfile = new File(PreviewActivity.this.getExternalFilesDir(null), "banner/frame.png");
    	overlayLand = overlayfile;
    }
    File poverlayfile = overlayLandP;
    if( poverlayfile.exists() == false ) {
    	poverlayfile = new File(PreviewActivity.this.getExternalFilesDir(null), "banner/pframe.png");
    	overlayLandP = poverlayfile;
    }
	
	int overlayImageHeight = 0;
	int overlayImageWidth = 0;
	int poverlayImageHeight = 0;
	int poverlayImageWidth = 0;

	Bitmap mutOverlayBmp = null;
	Bitmap pmutOverlayBmp = null;
	
	// The bounds pass records the overlay's pixel size, which becomes the size of the final
	// picture; the PNG is decoded in ARGB_8888, which keeps its transparency so the photo shows
	// through where drawBitmap lays it on top.
	if ( overlayLand.exists() ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(overlayLand.getAbsolutePath(), options);
        overlayImageWidth = options.outWidth;
        overlayImageHeight = options.outHeight;
	    options.inMutable = true;
        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;	//important
        options.inPurgeable = true;
		bmIn = BitmapFactory.decodeFile(overlayLand.getAbsolutePath(), options);
		mutOverlayBmp = Bitmap.createScaledBitmap(bmIn, overlayImageWidth, overlayImageHeight, true);
		if ( bmIn != null )
			writeToAppLog("overlayBmp not null  wxh=" + overlayImageHeight + "x" + overlayImageWidth);
		else
			writeToAppLog("overlayBmp null");			
	}		

	// Same decoding for the portrait overlay.
	if ( overlayLandP.exists() ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(overlayLandP.getAbsolutePath(), options);
        poverlayImageWidth = options.outWidth;
        poverlayImageHeight = options.outHeight;
	    options.inMutable = true;
        options.inJustDecodeBounds = false;

        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;	//important
        options.inPurgeable = true;
		pbmIn = BitmapFactory.decodeFile(overlayLandP.getAbsolutePath(), options);
		pmutOverlayBmp = Bitmap.createScaledBitmap(pbmIn, poverlayImageWidth, poverlayImageHeight, true);
		if ( pbmIn != null )
			writeToAppLog("poverlayBmp not null  wxh=" + poverlayImageWidth + "x" + poverlayImageHeight);
		else
			writeToAppLog("poverlayBmp null");			
	}		
	
	writeToAppLog( " overlayImage width x height =" + overlayImageWidth + "x" + overlayImageHeight );
	writeToAppLog( " poverlayImage width x height =" + poverlayImageWidth + "x" + poverlayImageHeight );
	
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;       
    BitmapFactory.decodeFile(fileName, options);
    writeToAppLog(" bmap width x height = " + Integer.toString(options.outWidth) + " x " + 
    		Integer.toString(options.outHeight)) ;
    writeToAppLog(" before bMap decodeFile filePath=" + fileName);
    options.inMutable = true;
    options.inJustDecodeBounds = false;

    options.inDither = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;	//important
    options.inPurgeable = true;
	bMap = BitmapFactory.decodeFile(fileName, options);
    // null if decode not success
	if ( bMap == null ) { 
		writeToAppLog(" after org bMap=null decodeFile");
	}
	else
		writeToAppLog(" after org  bMap= OK decodeFile filepath="+ fileName);
 
	// default setting
    scale = (float) 1.0;
    imageWidth = 0;
    imageHeight = 0;
    pscale = (float) 1.0;
    pimageWidth = 0;
    pimageHeight = 0;

	// calculate scale, imageWidth and imageHeight
    writeToAppLog("resizeimageFillFrameWidthLogo options.outwidth=" + options.outWidth +
    			  " options.outHeight=" + options.outHeight);

	// The larger of the two scales makes the image cover the overlay completely; e.g. a 1600x1200
	// capture with a 1280x720 overlay gives scaleW 0.8 and scaleH 0.6, so the image becomes
	// 1280x960 and is cropped later.
	if ( overlayLand.exists() ) {
		writeToAppLog("resizeimagewithFillFrame - overlayfile exists");
		// scale landscape image to fill the frame
		float scaleW = (float) overlayImageWidth / options.outWidth;
		float scaleH = (float) overlayImageHeight / options.outHeight;
		if ( scaleW >  scaleH) {
			scale = scaleW;
			imageWidth =  overlayImageWidth;
			imageHeight = (int) (options.outHeight * scaleW);
			writeToAppLog("scaleW > scaleH scaleW=" + scaleW + " scaleH=" + scaleH );
			writeToAppLog("overlayFileExist imageWidth=" + imageWidth + " imageHeight=" + imageHeight);
		}
		else {
			scale = scaleH;
			imageWidth = (int) (options.outWidth * scaleH);
			imageHeight =  overlayImageHeight;
			writeToAppLog("elsse (scaleW > scaleH) scaleW=" + scaleW + " scaleH=" + scaleH);
			writeToAppLog("overlayFileExist imageWidth=" + imageWidth + " imageHeight=" + imageHeight);
		}
		writeToAppLog("overlayFileExist imageWidth=" + imageWidth + " imageHeight=" + imageHeight);
	}

	// The capture's height is compared with the overlay's width because the image is turned a
	// quarter turn; e.g. 1600x1200 with a 720x1280 pframe gives 0.6 and 0.8, so the image becomes
	// 960x1280.
	if ( overlayLandP.exists() ) {
		writeToAppLog("resizeimagewithFillFrame - poverlayfile exists");
		// scale portrait image to fill the pframe
		float pscaleW = (float) poverlayImageWidth / options.outHeight;
		float pscaleH = (float) poverlayImageHeight / options.outWidth;
		if ( pscaleW >  pscaleH) {
			pscale = pscaleW;
			pimageWidth =  poverlayImageWidth;
			pimageHeight = (int) (options.outWidth * pscaleW);
			writeToAppLog("pscaleW > pscaleH pscaleW=" + pscaleW + " pscaleH=" + pscaleH );
			writeToAppLog("poverlayFileExist pimageWidth=" + pimageWidth + " pimageHeight=" + pimageHeight);
		}
		else {
			pscale = pscaleH;
			pimageWidth = (int) (options.outHeight * pscaleH);
			pimageHeight = poverlayImageHeight;
			writeToAppLog("else (pscaleW > pscaleH) pscaleW=" + pscaleW + " pscaleH=" + pscaleH);
			writeToAppLog("poverlayFileExist pimageWidth=" + pimageWidth + " pimageHeight=" + pimageHeight);
		}
		writeToAppLog("poverlayFileExist pimageWidth=" + pimageWidth + " pimageHeight=" + pimageHeight);
	}

	// frame not exists
	if ( ( ( (orientationMode == 0) || (orientationMode == 2) ) && (poverlayfile.exists() == false) ) ||
	     ( (orientationMode != 0) && (orientationMode != 2) && (overlayLand.exists() == false) ) ) {
		// Without a frame file for the current orientation the photo is only reshaped to the configured output
		// size. The overlay sizes are set equal to the image sizes, so the later crop takes the
		// whole image.
		writeToAppLog("resizeimagewithFillFrame - no overlay");
		if ( (orientationMode == 0) ||       // ROTATION_0 portrait
			 (orientationMode == 2) ) {      // ROTATION_180 portrait
			// convert image to 3:4 for portrait mode without logo
			writeToAppLog("no overlay portrait mode");
			float scaleW;
			float scaleH;
			// With pref "1280" (1280x960) this sets outImageWidth to 720, and a 1600x1200 capture
			// gives scaleW and scaleH both 0.6, so the else branch yields 720x960. The field keeps
			// the new width for later captures in this activity.
			outImageWidth = (int) (outImageHeight * 0.75);
			scaleW = (float) outImageWidth / options.outHeight;
			scaleH = (float) outImageHeight / options.outWidth;
			if ( scaleW > scaleH) {
				pscale = scaleW;
				pimageWidth =  outImageWidth;
				pimageHeight = (int) (options.outWidth * scaleW);
			}
			else {
				pscale = scaleH;
				pimageWidth = (int) (options.outHeight * scaleH);
				pimageHeight = outImageHeight;
			}
			overlayImageWidth = imageWidth;
			overlayImageHeight= imageHeight;
			poverlayImageWidth = pimageWidth;
			poverlayImageHeight = pimageHeight;
			writeToAppLog("overlay not exist Portrait mode overlayImageWidth=" + overlayImageWidth + " overlayImageHeight=" + overlayImageHeight);
			writeToAppLog("poverlay not exist Portrait mode poverlayImageWidth=" + poverlayImageWidth + " poverlayImageHeight=" + poverlayImageHeight);
		}
		else {
			// convert image to 4:3 for landscape mode without logo
			writeToAppLog("no overlay landscape mode");
			float scaleW;
			float scaleH;
			// E.g. outImageWidth 1280 sets outImageHeight 960, and a 1600x1200 capture scales by
			// 0.8 to exactly 1280x960; the field keeps the new height.
			outImageHeight = (int) (outImageWidth * 0.75);
			scaleW = (float) outImageWidth / options.outWidth;
			scaleH = (float) outImageHeight / options.outHeight;
			if ( scaleW > scaleH) {
				scale = scaleW;
				imageWidth =  outImageWidth;
				imageHeight = (int) (options.outHeight * scaleW);
			}
			else {
				scale = scaleH;
				imageWidth = (int) (options.outWidth * scaleH);
				imageHeight = outImageHeight;
			}
			overlayImageWidth = imageWidth;
			overlayImageHeight= imageHeight;
			poverlayImageWidth = pimageWidth;
			poverlayImageHeight = pimageHeight;
			writeToAppLog("overlay not exist Landscape mode overlayImageWidth=" + overlayImageWidth + " overlayImageHeight=" + overlayImageHeight);
			writeToAppLog("poverlay not exist Landscape mode poverlayImageWidth=" + poverlayImageWidth + " poverlayImageHeight=" + poverlayImageHeight);
		}
	}
    
    float scaleTmp = (float) outImageWidth / options.outWidth;
    height = (int) (options.outHeight * scaleTmp);

    Bitmap mutBmp;
    
    // mutBmp and mutBmpWithFrame get the same scaled size: the first becomes tmp640.jpg uncropped,
    // the second is cropped and decorated for tmp640WithFrame.jpg. The portrait modes use the p
    // sizes since the image has been turned a quarter turn.
    if ( orientationMode == 0 ) {  // ROTATION_0 portrait
    	Matrix rotateMatrix = new Matrix();
    	rotateMatrix.postRotate(90);
    	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);

    	mutBmp = Bitmap.createScaledBitmap(bMapRotate, pimageWidth, pimageHeight, true);

   		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, pimageWidth, pimageHeight, true);    		
		writeToAppLog(" - in resizeImageFillFrameWithLogo - ROTATION_0 pscale=" + pscale );
    }
    else if ( orientationMode == 2) {   // ROTATION_180
    	Matrix rotateMatrix = new Matrix();
    	rotateMatrix.postRotate(270);
    	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);

    	mutBmp = Bitmap.createScaledBitmap(bMapRotate, pimageWidth, pimageHeight, true);
   		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, pimageWidth, pimageHeight, true);
   		writeToAppLog(" - in resizeImageFillFrameWithLogo - ROTATION_180 pscale=" + pscale );
    }
    else if ( orientationMode == 3 ) {   // HORIZONTAL_REVERSE ROTATION_270
    	Matrix rotateMatrix = new Matrix();
    	rotateMatrix.postRotate(180);
    	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, rotateMatrix, true);

    	// landscape screen rotation
    	mutBmp = Bitmap.createScaledBitmap(bMapRotate, imageWidth, imageHeight, true);
   		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, imageWidth, imageHeight, true);
   		writeToAppLog(" - in resizeImageFillFrameWithLogo - ROTATION_270 scale=" + scale );
    }
    else {
    	// landscape no rotation
    	bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);

    	mutBmp = Bitmap.createScaledBitmap(bMapRotate, imageWidth, imageHeight, true);
   		mutBmpWithFrame = Bitmap.createScaledBitmap(bMapRotate, imageWidth, imageHeight, true);
   		writeToAppLog(" - in resizeImageFillFrameWithLogo - other-90 scale=" + scale );
    }

    // save org image to tmpA.jpg
    FileOutputStream fOutStream = null;
    // tmpA.jpg holds the upright full-size image, independent of any overlay.
    try {
	    File tmpFileA = new File(PreviewActivity.this.getExternalFilesDir(null), "tmpA.jpg");
	    String strTmpFileA= tmpFileA.getAbsolutePath();
	    writeToAppLog(" - org img path=" + strTmpFileA);
	 	fOutStream = new FileOutputStream(strTmpFileA);
		writeToAppLog("Valvodor - PreviewActivity strSmbJpegQuality=" + strSmbJpegQuality +
			" strSftpJpegQuality=" + strSftpJpegQuality);

		bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strSftpJpegQuality), fOutStream);
		fOutStream.flush();
		fOutStream.close();
	} 
	catch (FileNotFoundException e) {
	        e.printStackTrace();
	        writeToAppLog( " - resizeImage tmpA FileNotFoundException e = " + e.getMessage() );
		}
	catch (IOException e) {
	        e.printStackTrace();
	        writeToAppLog( " - resizeImage tmpA IOException e = " + e.getMessage() );
		} 
  
	if ( mutBmp != null )
		writeToAppLog(" - mutBmp OK h= " + Integer.toString(imageHeight) + "scale " + Float.toString(scale));

    // save resized image to tmp640.jpg
    FileOutputStream fOutStreamA = null;
    try {
    	File tmpFile640 = new File(PreviewActivity.this.getExternalFilesDir(null), "tmp640.jpg");
	    String strTmpFile640 = tmpFile640.getAbsolutePath();
	    writeToAppLog(" - resizeImage tmp640 img fileName = " + strImgFileName + " - path = " + strTmpFile640);

    	fOutStreamA = new FileOutputStream(strTmpFile640);
   	
    	// "ActualSize" writes the full upright image instead of the scaled copy.
    	if (strMaxPixels.equalsIgnoreCase("ActualSize")) {
    		// for actual size picture do not resize
    		bMapRotate.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
    	}
    	else {
    		mutBmp.compress(Bitmap.CompressFormat.JPEG,Integer.valueOf(strUploadJpegQuality), fOutStreamA);
    	}
    	fOutStreamA.flush();
    	fOutStreamA.close();
	} 
	catch (FileNotFoundException e) {
            e.printStackTrace();
			writeToAppLog( " - resizeImage tmp640 FileNotFoundException e = " + e.getMessage() );
	}
    catch (IOException e) {
            e.printStackTrace();
			writeToAppLog( " - resizeImage tmp640 IOException e = " + e.getMessage() );
	}

    if ( mutBmpWithFrame != null )
    	writeToAppLog(" - mutBmpWithFrame OK ");
    else
    	writeToAppLog(" - mutBmpWithFrame NULL ");
    
	// save image with frame and overlay text to tmp640WithFrame.jpg
    FileOutputStream fOutStreamWithFrame = null;
    try {
    	String strWithFrame = "tmp640WithFrame.jpg";
    	String strOutFileWithFrame = new File(PreviewActivity.this.getExternalFilesDir(null), strWithFrame)
    	                                 .getAbsolutePath();
	    writeToAppLog(" - resizeImage tmp640WithFrame img path=" + strOutFileWithFrame);
		
    	// The stored ID depends on the prompt setting; any other setting leaves it empty.
    	String strBarcodeAll = "";
	    Context context = getApplicationContext();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
	    if ( strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") ) {
	       strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID,"");
	    }
	    else if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") ) {
	       strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID,"");
	    }

       // The text is the optional group field name, then the optional camera ID, then the stored
       // ID, joined with no separator; e.g. "G", "C1" and "123" give "GC1123".
       boolean cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
    	String strCameraID = prefs.getString("pref_camera_id", "");
       boolean groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
    	String strGroupFieldName = prefs.getString("pref_group_field_name", "");
    	
    	String strGroupNameCameraId = "";
    	if ( groupEntryChecked ) {
    		strGroupNameCameraId +=  strGroupFieldName;
    	}
    	if ( cameraIDChecked ) {
    		strGroupNameCameraId += strCameraID;
    	}

    	// for Landscape mode
    	int overlayBottomLs = Integer.valueOf(prefs.getString("pref_overlay_bottom_ls", "90"));
    	// Text positions are pixel offsets from the left edge and from the bottom of the final
    	// picture, stored as strings and parsed with Integer.valueOf.
    	int overlayLeftLs = Integer.valueOf(prefs.getString("pref_overlay_left_ls","200"));
    	// for Portrait mode
    	int overlayBottomPt = Integer.valueOf(prefs.getString("pref_overlay_bottom_pt", "100"));
    	int overlayLeftPt = Integer.valueOf(prefs.getString("pref_overlay_left_pt","200"));
  
    	// for overlay text property
    	Paint textPaint = new Paint();
    	// White bold 36 px text; drawText places its baseline at the y value passed below.
    	textPaint.setColor(Color.WHITE);
    	textPaint.setStrokeWidth(12);
	    textPaint.setTextSize(36);
	    textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    	
        Bitmap finalBmp;
    	Canvas comboImage;
    	fOutStreamWithFrame = new FileOutputStream(strOutFileWithFrame);
    	writeToAppLog("tmp640WithFrame imageWidth=" + imageWidth + " imageHeight=" + imageHeight);
    	writeToAppLog("tmp640WithFrame pimageWidth=" + pimageWidth + " pimageHeight=" + pimageHeight);
    	writeToAppLog("tmp640WithFrame poverlayImageWidth=" + poverlayImageWidth + " poverlayImageHeight=" + poverlayImageHeight);
    	writeToAppLog("tmp640WithFrame overlayImageWidth=" + overlayImageWidth + " overlayImageHeight=" + overlayImageHeight);	
    	// check overlay exists   	
    	if ( ( orientationMode != 0 ) &&
    		 ( orientationMode != 2 ) ) {
    		// landscape mode
        	if (  overlayLand.exists() ) {
        		// overlay exists
    			writeToAppLog("before landscape finalBmp overlayImageWidth=" + overlayImageWidth);
    			// The crop starts at half the overshoot on each axis; e.g. a 1280x960 image and a
    			// 1280x720 overlay give x 0 and y 120, and the text baseline sits at 720 - 90 =
    			// 630 with the default offset.
    			finalBmp = Bitmap.createBitmap(mutBmpWithFrame,
    											(imageWidth - overlayImageWidth) / 2,
    			                                (imageHeight - overlayImageHeight) / 2,
    			                                overlayImageWidth, 
    			                                overlayImageHeight);

        		writeToAppLog("resizeImage tmp640WithFrame Landscape before comboImage");    
                comboImage = new Canvas(finalBmp);
                // draw overlay picture
                if ( mutOverlayBmp != null ) {
                		comboImage.drawBitmap(mutOverlayBmp, 0, 0, null);
                		writeToAppLog("resizeImage tmp640WithFrame Landscape after comboImage.drawBitmap");    
                        }
                else {
                 		writeToAppLog("mutOverlay = null");
                }
                // check Scan ID prompt
                if ( ( strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") ) &&
                	   ( uploadSaveWithOverlayText ) ) {
        		    // Text is drawn only for "AutoCreateBarcode" with the overlay-text option on.
        		    comboImage.drawText(strGroupNameCameraId + strBarcodeAll, overlayLeftLs,
        		    		     (overlayImageHeight - overlayBottomLs), textPaint);    
                }
        		writeToAppLog("resizeImage tmp640WithFrame Landscape after comboImage.drawText");    
        	}
    		else {
    			// overlay not exist
    			writeToAppLog("tmp640WithFrame - overlayFile not exist");
    			// Without an overlay the whole scaled image is decorated in place;
    			// overlayImageHeight equals imageHeight here, so the baseline sits overlayBottomLs
    			// pixels above the bottom.
    			finalBmp = mutBmpWithFrame;
        		comboImage = new Canvas(finalBmp);
        		writeToAppLog("no overlay before comboImage.drawText" );
                if ( ( strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") ) &&
                	   ( uploadSaveWithOverlayText ) ) {
        		    comboImage.drawText(strGroupNameCameraId + strBarcodeAll,
        		    			overlayLeftLs, overlayImageHeight - overlayBottomLs, textPaint);    		
                }
                
        		writeToAppLog("no overlay resizeImage tmp640WithFrame Landscape after comboImage.drawText");    

           	}
        }
    	else {
    		// Portrait mode 
        	if ( poverlayfile.exists() ) {
        		// poverlay exists
        		writeToAppLog("tmp640WithFrame - poverlayFile exist");    			
    			// E.g. a 960x1280 image and a 720x1280 pframe crop from x 120, y 0.
    			finalBmp = Bitmap.createBitmap(mutBmpWithFrame,
    										   (pimageWidth - poverlayImageWidth) / 2, 
    										   (pimageHeight - poverlayImageHeight) / 2, 
    										   poverlayImageWidth,
    										   poverlayImageHeight);
                writeToAppLog("Portrait combine x=" + ((pimageWidth - poverlayImageWidth) / 2));
                writeToAppLog("Portrait combine y=" + ((pimageHeight - poverlayImageHeight) / 2));
        		writeToAppLog("resizeImage tmp640WithFrame Portrait - after finalBmp");    

                comboImage = new Canvas(finalBmp);
                // draw overlay picture
                if ( pmutOverlayBmp != null ) {
            		writeToAppLog("Rotation0, 180 - pmutOverlayBmp != null");
                	comboImage.drawBitmap(pmutOverlayBmp, 0, 0, null);	
                }
                else {
                 		writeToAppLog("pmutOverlay = null");
                }
                writeToAppLog("before comboImage.drawText");
                // check Scan ID prompt
                if ( ( strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") ) &&
                	   ( uploadSaveWithOverlayText ) ) {
        		    comboImage.drawText(strGroupNameCameraId + strBarcodeAll,
        		    		overlayLeftPt, poverlayImageHeight - overlayBottomPt, textPaint);    		
                }
                writeToAppLog("after comboImage.drawText");
        	}
        	else {
    			// overlay not exist
        		writeToAppLog("tmp640WithFrame - poverlayFile not exist");

        		// poverlayImageHeight equals pimageHeight here, so the baseline sits
        		// overlayBottomPt pixels above the bottom of the uncropped image.
        		finalBmp = mutBmpWithFrame;
        		comboImage = new Canvas(finalBmp);
        		writeToAppLog("no overlay before comboImage.drawText" );
                if ( ( strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") ) &&
                	   ( uploadSaveWithOverlayText) ) {
        		    comboImage.drawText(strGroupNameCameraId + strBarcodeAll,
        		    			overlayLeftPt, poverlayImageHeight - overlayBottomPt, textPaint);    		
                }
                writeToAppLog("no overlay after comboImage.drawText");
        	}    	    			    			
    	  }
   		
   		 // write finalBmp picture to fOutStreamWithFrame
   		 finalBmp.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strUploadJpegQuality), fOutStreamWithFrame);
    	fOutStreamWithFrame.flush();
    	fOutStreamWithFrame.close();
	} 
   	catch (FileNotFoundException e) {
            e.printStackTrace();
			writeToAppLog( " - resizeImage tmp640WithFrame FileNotFoundException e = " +
					e.getMessage() );
	}
    catch (IOException e) {
	            e.printStackTrace();
				writeToAppLog( " - resizeImage tmp640WidthFrame IOException e = " +
						e.getMessage() );
	}
	
    // The working bitmaps are recycled once the files are written; bMap and bMapRotate are fields,
    // so they are also nulled.
    if ( bMapRotate != null ) {
    	bMapRotate.recycle();
    	bMapRotate = null;        	
    }
    if ( mutBmp != null ) {
    	mutBmp.recycle();
    }
    
    if ( mutBmpWithFrame != null ) {
    	mutBmpWithFrame.recycle();
    }

    if ( bMap != null ) {
    	bMap.recycle();
    	bMap = null;
    }
    if ( bmIn != null ){
    	bmIn.recycle();
    }
    
    if ( mutOverlayBmp != null) {
    	mutOverlayBmp.recycle();
    }
    
    if ( pbmIn != null ){
    	pbmIn.recycle();
    }
    
    if ( pmutOverlayBmp != null) {
    	pmutOverlayBmp.recycle();
    }
}

    // touch focus on the given view area
	public void doTouchFocus(final Rect tfocusRect)
	{
		// Maps a rectangle in drawing-view pixels to the camera's focus coordinates, which run
		// from -1000 to 1000 on both axes, sets it as the single focus and metering area with
		// weight 1000, restarts the preview and runs autofocus. Multiplying before dividing keeps
		// integer precision.
		writeToAppLog("TouchFocus");
	  
	    // convert view coordinates to camera focus area coordinates (-1000 ~ 1000)
	    final Rect targetFocusRect = new Rect(
	        tfocusRect.left * 2000/drawingView.getWidth() - 1000,
	        tfocusRect.top * 2000/drawingView.getHeight() - 1000,
	        tfocusRect.right * 2000/drawingView.getWidth() - 1000,
	        tfocusRect.bottom * 2000/drawingView.getHeight() - 1000);
	  
	    try
	    {
	        // E.g. in a 1080-wide view, x 540 maps to 540*2000/1080 - 1000 = 0, the centre; any
	        // exception on the way is logged and the touch square is not drawn.
	        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
	        Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
	        focusList.add(focusArea);
	    
	        if (previewing) {
	        	camera.stopPreview();
	        	previewing = false;
	        }
	        Camera.Parameters para = camera.getParameters();
	        para.setFocusAreas(focusList);
	        para.setMeteringAreas(focusList);
	        camera.setParameters(para);

	        if (!previewing) {
	        	camera.startPreview();
	        	previewing = true;
	        }
	        // startAutoFocus here
	        startAutoFocus();
	        // startAutoFocus has drawn the previous target; the touched area replaces it now, so
	        // the completion callback colours the new area while setHaveTouch outlines it in
	        // white.
	        mTargetFocusRect = tfocusRect;
	        // draw for touch focus
	     	drawingView.setHaveTouch(true, tfocusRect, -1);
     		drawingView.invalidate();
       }
	   catch (Exception e)
	   {
	       e.printStackTrace();
	       writeToAppLog("Unable to autofocus");
	   }
	}
	
	// for debug save to Application.log
	private void writeToAppLog( String msg ) {
		// add date time to start phrase
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// Appends one timestamped line per call to log/Application.log in the app's external files
		// dir, opening and closing the file each time; a FileNotFoundException, e.g. when the log
		// folder is missing, prints a stack trace and the message is lost.
		String dateTime = dateFormat.format(new Date());

    	File logfile = new File(PreviewActivity.this.getExternalFilesDir(null), "log/Application.log");

    	FileOutputStream fos;
    	try {
			fos = new FileOutputStream(logfile, true);  // for append
			PrintWriter pw = new PrintWriter(fos);

			// Each entry ends with "\r\n" plus println's own line separator, so entries are
			// separated by an empty line.
			pw.println(dateTime + ": Valvodor - PreviewActivity " + msg + "\r\n");
			pw.flush();
			pw.close();
      	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}
	}
 }
