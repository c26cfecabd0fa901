/*
 * Runs a full-screen camera preview with an optional overlay frame. The user can change flash,
 * focus, white balance, exposure, zoom and optional Samsung camera SDK settings, then capture one
 * photo and move on to RetakeUse. onCreate reads preferences, sizes the preview surface to 4:3 and
 * builds the overlay and controls. surfaceCreated fetches the camera from RainApplication and
 * applies saved settings, and surfaceChanged sets the display rotation and starts preview. A
 * capture goes through takePicture to jpegCallback, which writes tmp.jpg, derives tmpA.jpg and
 * tmp640.jpg, and starts RetakeUse; that result decides whether this activity finishes.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.SeekBar;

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
 * Implements SurfaceHolder.Callback, so the surface lifecycle, not onCreate, decides when the
 * camera is fetched, configured, previewed and released. Every handler that changes camera
 * settings follows the same pattern: stop preview if the previewing flag says it runs, read
 * parameters, change them, set them, restart preview and raise the flag again.
 */
public class PhotoFirstPreviewActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Prefix placed after the timestamp in every line that writeToAppLog appends, so entries from
	 * this screen can be told apart in the shared application log.
	 */
	private static final String TAG = "Valvodor - PhotoFirstPreviewActivity ";
	
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;

	/**
	 * Static and exposed through getPreviewing and setPreviewing. Every handler here checks it
	 * before calling stopPreview and sets it after startPreview, so it has to mirror the camera's
	 * real preview state or a stop or restart will be skipped.
	 */
	public static boolean previewing = false;

	/**
	 * Raised through setScreenOff. onResume consumes it by clearing it and finishing with
	 * RESULT_FIRST_USER.
	 */
	public static boolean screenOff = false;
	
	private Bitmap bMap;
	private Bitmap bMapRotate;
	private Bitmap mutBmp;
	private ImageView imageView;
	private ImageView imageViewBackground;
	private Canvas canvas;

	private ImageButton btnTake;
	private ImageButton btnFocusMode;
	private Button btnCancel;
	private ImageButton btnFlashMode;
	private Button btnExposureCompensation;
	private Button btnZoom;
	private Button btnResetCameraParams;
	private ImageButton btnPopupSetting;

	/**
	 * Set by the first surfaceCreated and cleared in surfaceDestroyed, so the full camera setup
	 * runs once for each surface the window gets.
	 */
	private boolean hasSurface;
	/**
	 * A Surface.ROTATION_* value from findOrientation, already remapped for landscape-natural
	 * devices. It picks which overlay frame shows, the camera display orientation, and how
	 * resizeImage turns the captured JPEG upright.
	 */
	private int orientationMode;
	/**
	 * True only when the camera lists a focus mode named manual; it keeps the focus toggle button
	 * visible and lets its click handler run.
	 */
	private boolean manualFocusFg;
	private String strCurrentFocusMode;
	private String strDeviceNaturalOrientation;
	private File dirBanner;
	private File frameFile;
	private File pframeFile;
	/**
	 * frame.png is the landscape overlay and pframe.png the portrait one. Each is decoded into the
	 * plain field, scaled for the preview into the Mut field, and the plain decode is recycled
	 * once a scaled copy exists.
	 */
	private Bitmap frameBitmap;
	private Bitmap frameMutBitmap;
	private Bitmap pframeBitmap;
	private Bitmap pframeMutBitmap;
	BitmapFactory.Options frameOptions;
	BitmapFactory.Options pframeOptions;
	private int frameWidth;
	private int frameHeight;
	private int pframeWidth;
	private int pframeHeight;
	
	/**
	 * Quality strings are parsed with Integer.valueOf when resizeImage compresses: the SFTP
	 * quality is used for tmpA.jpg and the upload quality for tmp640.jpg, so each must hold an
	 * integer string.
	 */
	private String strSftpJpegQuality;
	private String strSmbJpegQuality;

	private String strUploadJpegQuality;
	
	private boolean showProgress;
	
	private boolean fileSaveFg;
	
	/**
	 * Selects outImageWidth in onCreate; the value ActualSize also makes resizeImage write the
	 * full-size upright bitmap to tmp640.jpg instead of the scaled one.
	 */
	public String strMaxPixels;
	
	public String strScanIdPromptMe;
	
	private boolean activeAutoFocus;
	private boolean useAutoFocus;
	private boolean keyCodeHalfPress;
	
	private Point screenResolution;
	/**
	 * Set when the on-screen take button starts a capture and cleared only when the JPEG write
	 * fails or RetakeUse returns, so further taps during a capture are ignored.
	 */
	private boolean btnTakeFg;
	private boolean isZoomSupportFg;
	private int iMinExposure;
	private int iMaxExposure;
	private String strExposureCompensation;
	private String strCurrentFlashMode;
	
	private String strWhiteBalance;
	private int whiteBalanceIndex;
	/**
	 * Supported flash modes filtered down to off, on and auto, in the order the camera lists them;
	 * the flash button cycles through this list.
	 */
	private List<String> supportFlashMode;
	private ProgressDialog pleaseWaitDlg;
	
	private boolean checkSmbSaveWithOverlayFrame;
	private String devName;
	
	/**
	 * Holds -1 when the camera reports no flash list, otherwise the size of supportFlashMode,
	 * which can be 0 when none of off, on or auto is offered.
	 */
	private int supportFlashModeFg;
	private int supportFocusModeFg;
	
	private int imagesTake;

	/**
	 * Chosen by findSupportSize from the camera's supported lists and applied in surfaceCreated.
	 */
	private Camera.Size cameraPreviewSize;
	private Camera.Size cameraPictureSize;

	/**
	 * Target width in pixels for the scaled copy that resizeImage writes to tmp640.jpg, chosen
	 * from strMaxPixels in onCreate.
	 */
	private int outImageWidth;
	private int OutImageHeight;

	/**
	 * Zoom ratios as reported by Camera.Parameters, in hundredths, one per zoom step;
	 * currentZoomValue is an index into this list and maxZoomValue is the highest step, so a ratio
	 * of 150 at the current step is shown as 1.50.
	 */
	private List<Integer> mSupportZooms;
	private int currentZoomValue;
	private int maxZoomValue;
	private String strCurrentZoom;
	
	/**
	 * The first flag pushes a set of shooting mode, aperture, shutter speed and ISO just before
	 * each on-screen capture; the Preview flag pushes its own set once when the surface is
	 * created.
	 */
	private boolean useSamsungCameraSDKChecked;
	private boolean useSamsungCameraSDKCheckedPreview;

	private String strShootingMode, strShootingModePreview;
	private String strAperture, strAperturePreview;
	private String strShutterSpeed, strShutterSpeedPreview;
	private String strIso, strIsoPreview;
	
	/**
	 * Each Checked flag gates whether its setting is sent to the camera at all; an unchecked
	 * setting is left as the camera already has it.
	 */
	private boolean shootingModeChecked;
	private boolean apertureChecked;
	private boolean shutterSpeedChecked;
	private boolean isoChecked;

	private boolean shootingModeCheckedPreview;
	private boolean apertureCheckedPreview;
	private boolean shutterSpeedCheckedPreview;
	private boolean isoCheckedPreview;
	
	/**
	 * Created in surfaceCreated only when either SDK flag is on, and null otherwise, so every
	 * Samsung helper call below runs under one of those flags.
	 */
	private ParametersEx mSamsungCameraParametersEx = null;
	private String strPrevShootingMode;
	
	/**
	 * Obtained from RainApplication in surfaceCreated and null until then; button and key handlers
	 * call it directly, so they depend on the surface having been created.
	 */
	public Camera camera = null;
	LayoutInflater controlInflaterTake = null;
	LayoutInflater controlInflaterUse = null;
	View viewControlTake;
	View viewControlUse;
	ViewGroup.LayoutParams layoutParamsControlTake;
	ViewGroup.LayoutParams layoutParamsControlUse;

	/**
	 * Positions of the white-balance and aperture entries in the popup menu's top level;
	 * showPopupMenu reaches their submenus through these indices.
	 */
	private static final int itemWhiteBalance = 1;
	private static final int itemAperture = 2;
	/**
	 * Submenu index 0 to 9 for F2.8 through F8.0, saved next to the aperture string so the popup
	 * can check the right entry next time.
	 */
	private int aperturePos;
	/**
	 * True only while the shown popup offers the aperture submenu; it decides whether a menu click
	 * also saves the aperture.
	 */
	private boolean updateApertureFg;
	
	/**
	 * Shared Camera.Parameters. Each change first re-reads it with getParameters, so edits start
	 * from the camera's current state rather than from an older copy.
	 */
	private Camera.Parameters params;
	
	/**
	 * Transparent bitmap with semi-transparent red bars from drawRectToBitmap, shown behind the
	 * frame to cover preview area that the scaled frame leaves empty.
	 */
	private Bitmap backgroundBitmap;
	
	/**
	 * Autofocus result handler; it only logs, so the outcome of a focus cycle is not used to
	 * decide anything.
	 */
	AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			writeToAppLog(" in MyAutoFocusCallback onAutoFocus");
		}
	};

	/**
	 * Fires when the shutter trips and shows the wait dialog when showProgress is on; jpegCallback
	 * dismisses it under the same setting.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {
		
		public void onShutter() 
		{
			writeToAppLog( " - on ShutterCallBack" );
			if ( showProgress )
				pleaseWaitDlg.show();
		}
	};

	/**
	 * Raw data is ignored; passing it keeps the three-callback form of takePicture used by both
	 * capture paths.
	 */
	PictureCallback rawCallback = new PictureCallback() {
		
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			writeToAppLog(" - onPictureTaken - raw");
		}
	};

	String strImgFileName;
	String strXmlFileName;
	/**
	 * Absolute path of tmp.jpg, set in jpegCallback and handed to resizeImage.
	 */
	String strTmpFilePath;
	
	/**
	 * Receives the JPEG from takePicture. The steps run in order: write the raw bytes, derive the
	 * resized copies, close the progress dialog, then open RetakeUse. A write failure is printed,
	 * the dialog is closed and preview restarts so another shot can be taken.
	 */
	PictureCallback jpegCallback = new PictureCallback() 
	{		
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			// getExternalFilesDir(null) is the app's own external files directory; every capture
			// overwrites the same tmp.jpg there.
			File file = new File( getExternalFilesDir(null), "tmp.jpg"); 
			strTmpFilePath = file.getAbsolutePath();
			
			writeToAppLog( " - on jpegCallback - strTmpFilePath = " + strTmpFilePath );
			boolean saved = false;
			try {
				// The inner finally closes the stream even when write or flush throws; saved turns
				// true only after both succeed and the close returns.
				FileOutputStream outStream = new FileOutputStream( strTmpFilePath );

				try {
					outStream.write(data);
					outStream.flush();
				} finally {
					outStream.close();
				}
				saved = true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// After takePicture the camera has stopped its preview, so this path restarts it and
			// clears btnTakeFg to let the user shoot again.
			if ( !saved )
			{
				writeToAppLog( " - jpegCallback - write tmp.jpg failed" );
				if ( showProgress )
					pleaseWaitDlg.dismiss();
				btnTakeFg = false;
				camera.startPreview( );
				previewing = true;
				return;
			}

			fileSaveFg = true;
			writeToAppLog( " - jpegCallback - imagesTake " + Integer.toString( imagesTake ) );
			// Reads tmp.jpg back from disk and writes the derived copies before the next activity
			// starts.
			resizeImage(strTmpFilePath);
			
			writeToAppLog( " before call pleaseWaitDlg dismiss" );
			if ( showProgress )
				pleaseWaitDlg.dismiss();

			Intent intent = new Intent( PhotoFirstPreviewActivity.this, RetakeUse.class );
			// The result returns to onActivityResult under REQCODE_RETAKE_USE, which either
			// finishes this screen or keeps it open for a retake.
			startActivityForResult( intent, CDefPref.REQCODE_RETAKE_USE );
		}
	};
	
	/**
	 * Reads all settings from default SharedPreferences, sizes the preview surface and the
	 * overlay, and wires the controls. The camera is not touched here; it arrives in
	 * surfaceCreated, which needs btnFlashMode, btnFocusMode, btnZoom and btnExposureCompensation
	 * already found.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		// Both window calls come before setContentView, because requestWindowFeature throws once
		// content has been set.
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		getWindow( ).setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView( R.layout.previewactivity );
		writeToAppLog( " - onCreate ");
		fileSaveFg = false;
		
		activeAutoFocus = false;
		useAutoFocus = false;
		keyCodeHalfPress = false;
		btnTakeFg = false;
		isZoomSupportFg = false;
		updateApertureFg = false;
		imagesTake = 0;

		// Default width, replaced just below from the pref_max_pixels choice.
		outImageWidth = 1920;
		OutImageHeight = 1440;

		devName = getDeviceName();
		
		Context context = this.getApplicationContext( );

		// get param setting
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		
		strCurrentFlashMode = prefs.getString( CDefPref.PREF_FLASH_MODE, getString( R.string.default_flash_mode ) );
		writeToAppLog( " 1. strCurrentFlashMode = " + strCurrentFlashMode );
		
		strCurrentFocusMode = prefs.getString( CDefPref.PREF_FOCUS_MODE, "auto" );
		writeToAppLog( " strCurrentFocusMode = " + strCurrentFocusMode );
		
		strScanIdPromptMe = prefs.getString( "pref_scanid_prompt_me", "Barcodes" );

		// Values not listed, including ActualSize, fall back to 1920 here; resizeImage checks
		// ActualSize on its own to skip scaling.
		strMaxPixels = prefs.getString( "pref_max_pixels", "1280" );
		if ( strMaxPixels.equalsIgnoreCase( "640" ) )
		{
			outImageWidth = 640;
		}
		else if ( strMaxPixels.equalsIgnoreCase( "960" ) )
		{
			outImageWidth = 960;
		}
		else if ( strMaxPixels.equalsIgnoreCase( "1280" ) )
		{
			outImageWidth = 1280;
		}
		else if ( strMaxPixels.equalsIgnoreCase( "1920" ) )
		{
			outImageWidth = 1920;
		}
		else if ( strMaxPixels.equalsIgnoreCase( "2048" ) )
		{
			outImageWidth = 2048;
		}
		else
		{
			outImageWidth = 1920;
		}

		// Read by findOrientation; Landscape shifts every reported rotation by a quarter turn.
		strDeviceNaturalOrientation = prefs.getString( "pref_device_natural_orientation", "Portrait" );

		strWhiteBalance = prefs.getString( "pref_white_balance", "auto" );

		strExposureCompensation = prefs.getString( "pref_exposure_compensation", "0" );

		strSmbJpegQuality = prefs.getString( "pref_smb_jpeg_quality", "75" );

		strSftpJpegQuality = prefs.getString( CDefPref.PREF_SFTP_JPEG_QUALITY, "75" );

		strUploadJpegQuality =  prefs.getString( "pref_upload_jpeg_quality", "75" );
		writeToAppLog( " strSmbJpegQuality=" + strSmbJpegQuality + " strUploadJpegQuality=" + strUploadJpegQuality +
				" strSftpJpegQuality=" + strSftpJpegQuality );
		
		showProgress = prefs.getBoolean( "pref_show_progress", true );
		
		// Saved zoom step, used as an index into the zoom ratio list once surfaceCreated has
		// filled it.
		currentZoomValue = prefs.getInt( "pref_zoom_value", 0 ); 
		
		checkSmbSaveWithOverlayFrame = prefs.getBoolean( "pref_smb_save_with_overlay_frame", false ); 
		
		useSamsungCameraSDKChecked = prefs.getBoolean( CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, false );
		
		// Take-photo Samsung settings are read only when the SDK option is on; otherwise these
		// fields keep their defaults and the take button never pushes them.
		if ( useSamsungCameraSDKChecked )
		{
			strShootingMode = prefs.getString( CDefPref.PREF_SHOOTING_MODE, "Program" );
			shootingModeChecked = prefs.getBoolean( CDefPref.PREF_SHOOTING_MODE_CHECKED, false );
			strAperture = prefs.getString( CDefPref.PREF_APERTURE, "2.8" );
			apertureChecked = prefs.getBoolean( CDefPref.PREF_APERTURE_CHECKED, false );
			strShutterSpeed = prefs.getString( CDefPref.PREF_SHUTTER_SPEED, "auto" );
			shutterSpeedChecked = prefs.getBoolean( CDefPref.PREF_SHUTTER_SPEED_CHECKED, false );
			strIso = prefs.getString( CDefPref.PREF_ISO, "auto" );
			isoChecked = prefs.getBoolean( CDefPref.PREF_ISO_CHECKED, false );

			writeToAppLog( "strShootingMode=" + strShootingMode + " strAperture=" + strAperture + " /r/n " + 
								"strShutterSpeed=" + strShutterSpeed + " strIso=" + strIso );
		}
		
		useSamsungCameraSDKCheckedPreview = prefs.getBoolean( CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED_PREVIEW, false );
		
		if ( useSamsungCameraSDKCheckedPreview )
		{
			strShootingModePreview = prefs.getString( CDefPref.PREF_SHOOTING_MODE_PREVIEW, "Program" );
			shootingModeCheckedPreview = prefs.getBoolean( CDefPref.PREF_SHOOTING_MODE_CHECKED_PREVIEW, false );
			strAperturePreview = prefs.getString( CDefPref.PREF_APERTURE_PREVIEW, "2.8" );
			apertureCheckedPreview = prefs.getBoolean( CDefPref.PREF_APERTURE_CHECKED_PREVIEW, false );
			strShutterSpeedPreview = prefs.getString( CDefPref.PREF_SHUTTER_SPEED_PREVIEW, "auto" );
			shutterSpeedCheckedPreview = prefs.getBoolean( CDefPref.PREF_SHUTTER_SPEED_CHECKED_PREVIEW, false );
			strIsoPreview = prefs.getString( CDefPref.PREF_ISO_PREVIEW, "auto" );
			isoCheckedPreview = prefs.getBoolean( CDefPref.PREF_ISO_CHECKED_PREVIEW, false );
			
			writeToAppLog( "strShootingModePreview=" + strShootingModePreview + 
								" strAperturePreview=" + strAperturePreview + " /r/n " + 
								"strShutterSpeedPreview=" + strShutterSpeedPreview + " strIsoPreview=" + strIsoPreview );
		}

		// banner/frame.png and banner/pframe.png under the app files directory are optional; each
		// is decoded only if present, and later code tests exists() again rather than the bitmap.
		dirBanner = new File( getExternalFilesDir(null), "/banner" );
		frameFile = new File( getExternalFilesDir( null), "banner/frame.png" );
		pframeFile = new File( getExternalFilesDir( null), "banner/pframe.png" );
		if ( dirBanner.exists() )
		{
			writeToAppLog( "frame=" + frameFile.getAbsolutePath() + "\npframe=" + pframeFile.getAbsolutePath() ); 
		}

		if ( frameFile.exists() )
		{
			frameOptions = new BitmapFactory.Options( );
			// frameOptions is created only here, so every later read of its outWidth or outHeight
			// sits behind a frameFile.exists() check; pframeOptions follows the same rule.
			frameBitmap = BitmapFactory.decodeFile( frameFile.getAbsolutePath( ), frameOptions );
			writeToAppLog( "frame size wxh = " + frameOptions.outWidth + "x" + frameOptions.outHeight );
		}
		if ( pframeFile.exists() )
		{
			pframeOptions = new BitmapFactory.Options( );
			pframeBitmap = BitmapFactory.decodeFile( pframeFile.getAbsolutePath( ), pframeOptions );
			writeToAppLog( "pframe size wxh = " + pframeOptions.outWidth + "x" + pframeOptions.outHeight );
		}
		
		// Built once and reused for every capture: shown from shutterCallback and dismissed in
		// jpegCallback.
		pleaseWaitDlg = new ProgressDialog( this );
		pleaseWaitDlg.setMessage( "Please Wait ... " );
		pleaseWaitDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		pleaseWaitDlg.setIndeterminate( true );
		
		hasSurface = false;
		surfaceView = ( SurfaceView ) findViewById( R.id.preview );
		surfaceHolder = surfaceView.getHolder( );
		surfaceHolder.addCallback( this );
		// SURFACE_TYPE_PUSH_BUFFERS is the legacy setting camera preview needs on older Android
		// releases; newer releases ignore it and set the type themselves.
		surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );

		findScreenResolution( context );

		int iLeft = 0;
		int iTop = 0;
		
		// The preview is forced to 4:3, the ratio findSupportSize favours, and centred with
		// margins. Portrait 1080x1920 gives 1080x1440 at left 0, top 240; landscape 1920x1080
		// gives 1440x1080 at left 240, top 0.
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams( );

		if ( screenResolution.x < screenResolution.y )
		{
			lp.width = screenResolution.x;
			lp.height = screenResolution.x * 4 / 3;
			iLeft = ( screenResolution.x - lp.width ) / 2;
			iTop = ( screenResolution.y - lp.height ) / 2;

			// for portrait pframe
			if ( pframeFile.exists( ) )
			{
				// A portrait frame at most 0.77 as wide as it is tall is fitted to the preview
				// height, a wider one to the width. In a 1080x1440 preview, 600x900 becomes
				// 960x1440 and 1000x1000 becomes 1080x1080.
				if ( (float) pframeOptions.outWidth / (float) pframeOptions.outHeight <= 0.77 )
				{
					pframeHeight = lp.height;
					pframeWidth = lp.height * pframeOptions.outWidth / pframeOptions.outHeight;
				}
				else
				{
					pframeWidth = lp.width;		
					pframeHeight = lp.width * pframeOptions.outHeight / pframeOptions.outWidth;
				}
				
				pframeMutBitmap = Bitmap.createScaledBitmap( pframeBitmap, pframeWidth, pframeHeight, true );
				// The full-size decode is freed once scaled, so from here only pframeMutBitmap
				// holds the portrait frame.
				pframeBitmap.recycle( );
				pframeBitmap = null;
			}
		}
		else
		{
			lp.height = screenResolution.y;
			lp.width = screenResolution.y * 4 / 3;
			iLeft = ( screenResolution.x - lp.width ) / 2;
			iTop = ( screenResolution.y - lp.height ) / 2;

			// for landscape frame
			if ( frameFile.exists( ) )
			{
				// A landscape frame whose height is at most 0.77 of its width is fitted to the
				// preview width, otherwise to its height; 1600x900 in a 1440x1080 preview becomes
				// 1440x810.
				if ( (float) frameOptions.outHeight / (float) frameOptions.outWidth <= 0.77 )
				{
					frameWidth = lp.width;
					frameHeight = lp.width * frameOptions.outHeight / frameOptions.outWidth;
				}
				else
				{
					frameHeight = lp.height;		
					frameWidth = lp.height * frameOptions.outWidth / frameOptions.outHeight;
				}
				
				frameMutBitmap = Bitmap.createScaledBitmap( frameBitmap, frameWidth, frameHeight, true );
				frameBitmap.recycle( );
				frameBitmap = null;
			}
		}
		
		// The surface keeps the computed 4:3 size, and the margins centre it inside its
		// FrameLayout parent, which the cast below relies on.
		surfaceView.setLayoutParams( lp );
		FrameLayout.LayoutParams flp = ( FrameLayout.LayoutParams ) surfaceView.getLayoutParams( );
		flp.setMargins( iLeft, iTop, 0, 0 );

		writeToAppLog( "surfaceView wxh = " + lp.width + "x" + lp.height + " leftxtop = " + iLeft + "x" + iTop );
		
		orientationMode = findOrientation( context );

		imageView = ( ImageView ) findViewById( R.id.imageViewOverlay );
		imageViewBackground = ( ImageView ) findViewById( R.id.imageViewBackground );
		
		// With both frames present, the one matching the screen orientation is shown, and red bars
		// are added unless its aspect is between 0.75 and 0.77, close to the 4:3 preview. A
		// landscape frame scaled to 1440x810 has 0.5625 and gets bars.
		if ( frameFile.exists( ) && pframeFile.exists( ) )
		{
			if ( orientationMode == Surface.ROTATION_90 || orientationMode == Surface.ROTATION_270 )
			{
				// screen mode is landscape
				writeToAppLog( " - onCreate - screen orientation Landscape mode - frame, pframe exists" );
				imageView.setImageBitmap( frameMutBitmap );
				if ( (float) frameOptions.outHeight / (float) frameOptions.outWidth < 0.75 || 
					 (float) frameOptions.outHeight / (float) frameOptions.outWidth > 0.77	)
				{
					backgroundBitmap = drawRectToBitmap( context, lp.width, lp.height, frameWidth, frameHeight );
					imageViewBackground.setImageBitmap( backgroundBitmap );
				}

				imageView.setVisibility( ImageView.VISIBLE );
				imageViewBackground.setVisibility( ImageView.VISIBLE );
			}
			else
			{
				writeToAppLog( " - onCreate - screen orientation Portrait mode- frame, pframe exists" );
				imageView.setImageBitmap( pframeMutBitmap );
				if ( (float) pframeOptions.outWidth / (float) pframeOptions.outHeight < 0.75 || 
						 (float) pframeOptions.outWidth / (float) pframeOptions.outHeight > 0.77	)
				{
					backgroundBitmap = drawRectToBitmap( context, lp.width, lp.height, pframeWidth, pframeHeight );
					imageViewBackground.setImageBitmap( backgroundBitmap );
				}
				imageView.setVisibility( ImageView.VISIBLE );
				imageViewBackground.setVisibility( ImageView.VISIBLE );
			}
		}
		else if ( frameFile.exists( ) )
		{
			if ( frameOptions.outWidth > frameOptions.outHeight )
			{
				// landscape frame
				if ( frameWidth > 0 && ( (float) frameOptions.outHeight / (float) frameOptions.outWidth < 0.75 || 
					 (float) frameOptions.outHeight / (float) frameOptions.outWidth > 0.77	) )
				{
					backgroundBitmap = drawRectToBitmap( context, lp.width, lp.height, frameWidth, frameHeight );
					imageViewBackground.setImageBitmap( backgroundBitmap );
				}
			}
			else
			{
				// portrait frame
				if ( frameWidth > 0 && ( (float) frameOptions.outHeight / (float) frameOptions.outWidth < 0.75 || 
					 (float) frameOptions.outHeight / (float) frameOptions.outWidth > 0.77	) )
				{
					backgroundBitmap = drawRectToBitmap( context, lp.width, lp.height, frameWidth, frameHeight );
					imageViewBackground.setImageBitmap( backgroundBitmap );
				}
			}

			// frameMutBitmap stays null on a portrait screen, since only the landscape branch
			// scales frame.png, so the unscaled decode is shown there.
			imageView.setImageBitmap( frameMutBitmap != null ? frameMutBitmap : frameBitmap );
			
			// The frame and its bars are visible only when the frame's own shape, wider or taller,
			// matches the screen orientation; otherwise both views are hidden.
			if ( orientationMode == Surface.ROTATION_90 || orientationMode == Surface.ROTATION_270 )
			{
				// screen mode is landscape
				writeToAppLog( " - onCreate - screen orientation Landscape mode" );
				if ( frameFile.exists( ) )
				{
					if ( frameOptions.outWidth > frameOptions.outHeight )
					{
						// frame is landscape
						imageView.setVisibility( ImageView.VISIBLE );
						imageViewBackground.setVisibility( ImageView.VISIBLE );
					}
					else
					{
						// frame is Portrait
						imageView.setVisibility( ImageView.INVISIBLE );
						imageViewBackground.setVisibility( ImageView.INVISIBLE );
					}
				}
			}
			else
			{
				writeToAppLog( " - onCreate - screen orientation Portrait mode" );
				if ( frameFile.exists( ) )
				{
					// screen mode is Portrait
					if ( frameOptions.outWidth > frameOptions.outHeight )
					{
						// frame is Landscape
						imageView.setVisibility( ImageView.INVISIBLE );
						imageViewBackground.setVisibility( ImageView.INVISIBLE );
					}
					else
					{
						imageView.setVisibility( ImageView.VISIBLE );
						imageViewBackground.setVisibility( ImageView.VISIBLE );
					}
				}
			}
		}
		
		controlInflaterTake = LayoutInflater.from( getBaseContext( ) );
		viewControlTake = controlInflaterTake.inflate( R.layout.controltake, null );
		layoutParamsControlTake = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
		// The take controls are laid over the preview, filling the window.
		addContentView( viewControlTake, layoutParamsControlTake );

		controlInflaterUse = LayoutInflater.from( getBaseContext( ) );
		viewControlUse = controlInflaterUse.inflate( R.layout.controluse, null );
		layoutParamsControlUse = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
		
		btnTake = ( ImageButton ) findViewById( R.id.btnTake );
		btnTake.setOnClickListener( new OnClickListener( ) {
			
			@Override
			public void onClick( View v ) 
			{
				writeToAppLog( " - in btnTake " );

				if ( !btnTakeFg )		// to prevent double tap the button take rapidly
				{
					writeToAppLog( " in !btnTakeFg, false" );
					// The guard stays raised until jpegCallback fails or onActivityResult runs,
					// covering the whole capture and the RetakeUse round trip.
					btnTakeFg = true;
					imagesTake++;
					fileSaveFg = false;
					if ( useSamsungCameraSDKChecked )
					{
						writeToAppLog( "useSamsungCameraSDK - in btnTake" );
						// Take-photo Samsung settings are pushed before takePicture so they apply
						// to this capture.
						updateTakePhotoSamsungCameraParameters( );
					}
	
					// The callbacks fire in order: shutter, raw, then JPEG, where the file is
					// written and RetakeUse started.
					camera.takePicture( shutterCallback, rawCallback, jpegCallback );
					writeToAppLog( "camera.takePicture greenscreen off" );
				}
				else
				{
					writeToAppLog( " in !btnTakeFg, true" );
				}
			}
		});

		btnCancel = ( Button ) findViewById( R.id.btnCancel );
		btnCancel.setOnClickListener( new OnClickListener( ) {
			
			@Override
			public void onClick( View v ) 
			{
				writeToAppLog( " - in btnCancel " );
				// Cancel frees the overlay bitmaps and stops preview before finishing; a
				// stopPreview error is only logged, so finish still runs.
				setResult( RESULT_CANCELED );

				if ( backgroundBitmap != null )
				{
					backgroundBitmap.recycle( );
					backgroundBitmap = null;
				}
				if ( frameMutBitmap != null )
				{
					frameMutBitmap.recycle( );
					frameMutBitmap = null;
				}
				if ( pframeMutBitmap != null )
				{
					pframeMutBitmap.recycle();
					pframeMutBitmap = null;
				}

				if ( previewing )
				{
					// stop capture
					try {
						camera.stopPreview( );
					} catch ( Exception e ) {
						writeToAppLog( " btnCancel camera.stopPreview error=" + e.toString() );
					}
					previewing = false;
					writeToAppLog( " btnCancel previewing off" );
				}
				finish();
			}
		});
		
		btnFlashMode = ( ImageButton ) findViewById( R.id.btnFlashMode );
		if ( strCurrentFlashMode.equalsIgnoreCase( "off" ) )
		{
			btnFlashMode.setImageResource( R.drawable.flash_off );
		}
		else
		{
			if ( strCurrentFlashMode.equalsIgnoreCase( "on" ) )
			{
				btnFlashMode.setImageResource( R.drawable.flash_on );
			}
			else
			{
				btnFlashMode.setImageResource( R.drawable.flash_auto );
			}
		}
		writeToAppLog( " btnFlashMode text strCurrentFlashMode = " + strCurrentFlashMode );
		btnFlashMode.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) 
			{
				writeToAppLog( " - in btnFlashMode " );
				// The button acts only while previewing. It moves to the next supported mode and
				// wraps around: with [off, auto, on] and current on, the next is off. If the
				// current mode is not in the list, nothing changes.
				if ( previewing )
				{
					params = camera.getParameters();
					if ( supportFlashModeFg != -1 )
					{
						int len = supportFlashMode.size();

						for ( int i = 0; i < len; i++ )
						{
							if ( strCurrentFlashMode.equalsIgnoreCase( supportFlashMode.get(i) ) )
							{
								String strNewFlashMode;

								// switch to the next supported flash mode
								if ( i + 1 < len )
								{
									strNewFlashMode = supportFlashMode.get( i + 1 );
								}
								else
								{
									strNewFlashMode = supportFlashMode.get(0);
								}
								
								if ( strNewFlashMode.equalsIgnoreCase("off") )
								{
									btnFlashMode.setImageResource( R.drawable.flash_off );
								}
								else
								{
									if ( strNewFlashMode.equalsIgnoreCase( "on" ) )
									{
										btnFlashMode.setImageResource( R.drawable.flash_on );
									}
									else
									{
										btnFlashMode.setImageResource( R.drawable.flash_auto );
									}
								}
								// The mode is applied without stopping preview, saved through
								// updateFlashModePrefs and kept in strCurrentFlashMode, which the
								// next tap searches for.
								params.setFlashMode( strNewFlashMode );
								strCurrentFlashMode = strNewFlashMode;
								updateFlashModePrefs( strNewFlashMode );
								camera.setParameters( params );
								writeToAppLog( " btnFlashMode update " + strNewFlashMode );
								break;
							}
						}
					}
					else
					{
						// not support flash mode
						btnFlashMode.setEnabled( false );
						btnFlashMode.setVisibility( View.GONE );
					}
				}
			}
		});

		btnPopupSetting = ( ImageButton ) findViewById( R.id.btnPopupSetting );
		btnPopupSetting.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showPopupMenu( v );
			}
		});
		
		btnExposureCompensation = ( Button ) findViewById( R.id.btnExposureCompensation );
		// The label starts at the saved exposure value; surfaceCreated sets it again after
		// applying that value.
		btnExposureCompensation.setText( strExposureCompensation );
		btnExposureCompensation.setOnClickListener( new OnClickListener( ) {
			
			@Override
			public void onClick( View v ) 
			{
				showExposureDialog();
			}
		});

		btnZoom = ( Button ) findViewById( R.id.btnZoom );
		btnZoom.setOnClickListener( new OnClickListener( ) {
			
			@Override
			public void onClick( View v ) 
			{
				showZoomDialog();
			}
		});

		
		// The listener is attached only when the field refers to a view; resetCameraParams needs
		// params already read in surfaceCreated.
		if ( btnResetCameraParams != null )
		{
			btnResetCameraParams.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) 
				{
					resetCameraParams();
				}
			});
		}


		btnFocusMode = ( ImageButton ) findViewById( R.id.btnFocusMode );
		// The icon shows the saved focus mode; anything other than manual shows the auto icon.
		if ( strCurrentFocusMode.equalsIgnoreCase( "auto" ) )
		{
			btnFocusMode.setImageResource( R.drawable.af_white );
		}
		else
		if ( strCurrentFocusMode.equalsIgnoreCase( "manual" ) )
		{
			btnFocusMode.setImageResource( R.drawable.mf_white );
		}
		else
		{
			btnFocusMode.setImageResource( R.drawable.af_white );
		}
		writeToAppLog( " btnFocusMode text strCurrentFocusMode = " + strCurrentFocusMode );
		btnFocusMode.setOnClickListener( new OnClickListener( ) {
			
			@Override
			public void onClick( View v ) 
			{
				writeToAppLog( " - in btnFocusMode " );
				// The toggle works only when the camera lists a manual focus mode and preview is
				// running. Preview is stopped around setParameters and restarted after; any mode
				// other than auto switches to auto.
				if ( manualFocusFg && previewing )
				{
					if ( previewing )
					{
						camera.stopPreview( );
						previewing = false;
					}
					params = camera.getParameters();
					String strNewFocusMode = "auto";
					if ( strCurrentFocusMode.equalsIgnoreCase( "auto" ) )
					{
						strNewFocusMode = "manual";
						btnFocusMode.setImageResource( R.drawable.mf_white );
						// With useAutoFocus false, the focus key and surfaceChanged no longer
						// start autofocus until the button switches back.
						useAutoFocus = false;
					}
					else
					{
						if ( strCurrentFocusMode.equalsIgnoreCase( "manual" ) )
						{
							strNewFocusMode = "auto";
							btnFocusMode.setImageResource( R.drawable.af_white );
							useAutoFocus = true;
						}
						else
						{
							// any other focus mode falls back to auto
							strNewFocusMode = "auto";						
							btnFocusMode.setImageResource( R.drawable.af_white );
							useAutoFocus = true;
						}
					}
					params.setFocusMode( strNewFocusMode );
					strCurrentFocusMode = strNewFocusMode;
					updateFocusModePrefs( strCurrentFocusMode );
					camera.setParameters( params );
					writeToAppLog( " btnFocusMode update " + strNewFocusMode );
					camera.startPreview( );
					previewing = true;
				}
			}
		});
	}	

	/**
	 * Handles the focus half-press, the zoom keys on one named device, and the camera key. Other
	 * keys, and zoom keys elsewhere, go to the default handler.
	 */
	@Override  
	public boolean onKeyDown( int keyCode, KeyEvent event   )  
	{
		writeToAppLog(" onKeyDown keyCode=" + keyCode );
      if ( event.getAction() == KeyEvent.ACTION_DOWN )  
      {  
    	  if ( keyCode == KeyEvent.KEYCODE_FOCUS )  
		  {    	
    		  // keyCodeHalfPress blocks repeated autofocus starts while the focus key is held;
    		  // onKeyUp and the camera key clear it.
    		  if ( !keyCodeHalfPress )
    		  {	  
    			  keyCodeHalfPress = true;
    			  shutterBtnAutoFocus( );
    		  }
		  }
    	  else
    		  if ( keyCode == KeyEvent.KEYCODE_ZOOM_IN )
    		  {	// zoom +
    			  // The zoom keys act only when getDeviceName returns the device name compared
    			  // here; on any other device they fall through to the default handler.
    			  if ( devName.equalsIgnoreCase( "Samsung EK-GC200" ) )
    			  {
	    			  // The step is capped at 30 and indexes mSupportZooms, so the list on that
	    			  // device needs at least 31 entries. A ratio of 250 is labelled 2.50.
	    			  if ( currentZoomValue < 30 )
	    			  {
	    				  currentZoomValue++;
	    				  writeToAppLog( " key=168 currentZoom=" + currentZoomValue );
	    				  String strCurrent = String.format( Locale.US, "%d.%02d", mSupportZooms.get( currentZoomValue ) / 100, mSupportZooms.get( currentZoomValue ) % 100 );
	    				  btnZoom.setText( strCurrent );
	    				  final Context context = this.getApplicationContext( );
	    				  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
	    				  SharedPreferences.Editor editor = prefs.edit( );
	    				  editor.putInt( "pref_zoom_value", currentZoomValue );
	    				  editor.commit( );
	    				  // The new step is saved to pref_zoom_value first, so showZoomDialog
	    				  // opens on it, then applied with preview stopped and restarted.
	    				  if ( previewing )
	    				  {
	    					  camera.stopPreview( );
	    					  previewing = false;
	    				  }
	    				  params = camera.getParameters();
	    				  params.setZoom( currentZoomValue );
	    				  camera.setParameters( params );
	    				  camera.startPreview( );
	    				  previewing = true;
	    			  }
	    			  else
	    			  {
	    				  writeToAppLog( " key=168 hit max currentZoom=" + currentZoomValue );
	    			  }
    			  }
    		  }
    		  else
    			  if ( keyCode == KeyEvent.KEYCODE_ZOOM_OUT )
    			  {	// zoom -
    				  if ( devName.equalsIgnoreCase( "Samsung EK-GC200" ) )
    				  {
	    				  // Step 0 is the lower bound; it is the first ratio in the list.
	    				  if ( currentZoomValue > 0 )
	    				  {
	    					  currentZoomValue--;
	    					  writeToAppLog( " key=169 currentZoom=" + currentZoomValue );
	    					  String strCurrent = String.format( Locale.US, "%d.%02d", mSupportZooms.get( currentZoomValue ) / 100, mSupportZooms.get( currentZoomValue ) % 100 );
	    					  btnZoom.setText( strCurrent );
	    					  final Context context = this.getApplicationContext( );
	    					  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
	    					  SharedPreferences.Editor editor = prefs.edit( );
	    					  editor.putInt( "pref_zoom_value", currentZoomValue );
	    					  editor.commit( );
	    					  if ( previewing )
	    					  {
	    						  camera.stopPreview( );
	    						  previewing = false;
	    					  }
	    					  params = camera.getParameters();
	    					  params.setZoom( currentZoomValue );
	    					  camera.setParameters( params );
	    					  camera.startPreview( );
	    					  previewing = true;
	    				  }
	    				  else
	    				  {
	    					  writeToAppLog( " key=169 hit min currentZoom=" + currentZoomValue );
	    				  }
    				  }
    			  }
    	  
	        // Checked on every key-down. getRepeatCount() of 0 ignores auto-repeat while the key
	        // is held, so one press takes one picture, and returning true consumes the key.
	        if ( keyCode == KeyEvent.KEYCODE_CAMERA && event.getRepeatCount() == 0 )  
	        {  
	        	keyCodeHalfPress = false;
	        	shutterBtnTakePicture( );
	            return true;  
	        }    	  
      }  
      return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
	      writeToAppLog( " onKeyUp keyCode=" + keyCode );
		// Releasing the focus key allows the next half-press to start autofocus again.
		if ( keyCode == KeyEvent.KEYCODE_FOCUS )
		{
			keyCodeHalfPress = false;
		}
		
		return super.onKeyUp( keyCode, event );

	}
	
	/**
	 * Capture path for the hardware camera key. It calls takePicture directly with the same three
	 * callbacks, without the btnTakeFg check or the Samsung take-photo push that the on-screen
	 * button performs.
	 */
	public void shutterBtnTakePicture( )
	{
      imagesTake++;
      fileSaveFg = false;

		camera.takePicture( shutterCallback, rawCallback, jpegCallback );

		writeToAppLog( "camera.takePicture greenScreen off" );
	}
	
	/**
	 * Runs autofocus only when the camera listed focus modes and the focus button has not switched
	 * to manual.
	 */
	public void shutterBtnAutoFocus( )
	{
		if ( useAutoFocus )
			startAutoFocus( );
	}

	/**
	 * Called after surfaceCreated and again on any size or format change; it always restarts
	 * preview, so the current display orientation and surface take effect.
	 */
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
	{
		writeToAppLog( " - in surfaceChanged" );
		if ( previewing )
		{
			writeToAppLog( " in surfaceChanged previewing true" );
			try
			{
				camera.stopPreview( );
			} 
			catch ( Exception e ) 
			{
				writeToAppLog( " camera.stopPreview error=" + e.toString() );
			}
			previewing = false;
		}
		else
		{
			writeToAppLog( " in surfaceChanged previewing false" );			
		}
		
		final Context context = this.getApplicationContext( );
		
		orientationMode = findOrientation( context );
		
		if ( camera != null )
		{
			writeToAppLog( " in surfaceChange camera !=null" );
			try
			{
				// The display orientation turns the sensor image to match the screen: ROTATION_0
				// (portrait) gets 90 degrees, ROTATION_90 gets 0, ROTATION_180 gets 270 and
				// ROTATION_270 gets 180, using the remapped values from findOrientation.
				if ( orientationMode == Surface.ROTATION_0 )
				{
					camera.setDisplayOrientation( 90 );
					writeToAppLog( "ROTATION_0  Portrait" );
				}
				else
				{
					if ( orientationMode == Surface.ROTATION_90 )
					{
						camera.setDisplayOrientation( 0 );
						writeToAppLog( "ROTATION_90  Landscape" );
					}
					else
					{
						if ( orientationMode == Surface.ROTATION_180 )
						{
							camera.setDisplayOrientation( 270 );
							writeToAppLog( "ROTATION_180  Portrait_Invert" );
						}
						else
						{
							camera.setDisplayOrientation( 180 );
							writeToAppLog( "ROTATION_270  Landscape_Invert" );
						}
					}
				}
				// setPreviewDisplay must come before startPreview; an IOException skips both and
				// leaves previewing false.
				camera.setPreviewDisplay( surfaceHolder );
				camera.startPreview( );
				previewing = true;
				writeToAppLog( " after camera.startPreview" );
				if ( useAutoFocus )
					startAutoFocus( );
			} 
			catch ( IOException e ) 
			{
				writeToAppLog( " - surfaceChange() IOException e = " + e.getMessage( ) );
			}
		}			
	}

	/**
	 * Fetches the camera and applies every saved setting before surfaceChanged starts preview. The
	 * order is: display orientation, Samsung preview values, standard parameters such as white
	 * balance, exposure, flash, focus and sizes, and finally a zoom check that sets the label.
	 */
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		writeToAppLog( " - in surfaceCreated" );
		// The application object owns the camera; getCamera here and releaseCamera in
		// surfaceDestroyed are the matching calls.
		RainApplication ra = ( RainApplication ) getApplicationContext( );

		// Setup runs only for the first surface; surfaceDestroyed clears hasSurface, so a new
		// surface repeats it with a freshly fetched camera.
		if ( !hasSurface )
		{
			// init camera setting
			Context context = this.getApplicationContext( );
			writeToAppLog( " - surfaceCreated - !hasSurface" );
			orientationMode = findOrientation( context );
			hasSurface = true;
			camera = ra.getCamera( );
			// Same rotation mapping as surfaceChanged.
			if ( orientationMode == Surface.ROTATION_0 )
			{
				camera.setDisplayOrientation( 90 );
			}
			else
			{
				if ( orientationMode == Surface.ROTATION_90 )
				{
					camera.setDisplayOrientation( 0 );
				}
				else
				{
					if ( orientationMode == Surface.ROTATION_180 )
					{
						camera.setDisplayOrientation( 270 );
					}
					else
					{
						camera.setDisplayOrientation( 180 );
					}
				}

			}

			// ParametersEx wraps the camera when either SDK option is on; the support and
			// current-setting helpers only write to the log.
			if ( useSamsungCameraSDKChecked || useSamsungCameraSDKCheckedPreview )
			{
				mSamsungCameraParametersEx = new ParametersEx( camera );
				findSamsungSupportFunction();
				findCurrentSamsungSetting( );
				writeToAppLog( "useSamsungCameraSDK" );
			}
			
			if( useSamsungCameraSDKCheckedPreview )
			{
				writeToAppLog( "useSamsungCameraSDKPreview" );
				// Preview-time Samsung values are pushed once here, before the standard parameters
				// are read below.
				updatePreviewSamsungCameraParameters( );
			}
				
			params = camera.getParameters( );
			// flatten() gives the whole parameter set as one string for the log; resetCameraParams
			// later loads a default string of the same form with unflatten.
			String strparams = params.flatten();
			writeToAppLog( "param str=" + strparams );
			int currentExposureCom = params.getExposureCompensation();
			float fExposurStep = params.getExposureCompensationStep();
			writeToAppLog( "currentExposureCom=" + currentExposureCom + 
					" getExposureCompensationStep=" + Float.toString( fExposurStep ) );
			
			// The exposure range bounds the seek bar in showExposureDialog, which maps progress 0
			// to iMinExposure.
			iMaxExposure = params.getMaxExposureCompensation();
			iMinExposure = params.getMinExposureCompensation();
			writeToAppLog( "MaxExposureCom=" + iMaxExposure + " MinExposureCom=" + iMinExposure );
			
			int whiteBalanceLen = findSupportWhiteBalance( params );
			// The saved white balance is applied only when the camera reports a white-balance
			// list.
			if ( whiteBalanceLen != -1 )
			{
				params.setWhiteBalance( strWhiteBalance );
				writeToAppLog( "afterWhiteBalance whiteBalanceLen=" + whiteBalanceLen +
						" strWhiteBalance=" + strWhiteBalance) ;
			}
			
			// The saved exposure must be an integer string; Integer.valueOf throws
			// NumberFormatException otherwise.
			params.setExposureCompensation( Integer.valueOf( strExposureCompensation ) );
			writeToAppLog( "after setExopsureCompensation");

			// findSupportFlashMode returns -1 only when the camera gives no flash list, so a list
			// without off, on or auto still counts here as supported with 0 modes.
			boolean bSupportFlashMode = ( findSupportFlashMode( params ) != -1) ? true : false;
			if ( bSupportFlashMode )
			{
				if ( strCurrentFlashMode.equalsIgnoreCase( "off" ) )
				{
					btnFlashMode.setImageResource( R.drawable.flash_off );
				}
				else
				{
					if ( strCurrentFlashMode.equalsIgnoreCase( "on" ) )
					{
						btnFlashMode.setImageResource( R.drawable.flash_on );
					}
					else
					{
						btnFlashMode.setImageResource( R.drawable.flash_auto );
					}
				}
				params.setFlashMode( strCurrentFlashMode );
			}
			else
			{
				// not support flash mode
				btnFlashMode.setEnabled( false );
				btnFlashMode.setVisibility( View.GONE );
				writeToAppLog( " btnFlashMode.setEnabled(false)");
			}
			boolean bSupportFocusMode = ( findSupportFocusMode( params ) != -1) ? true : false;
			// Any focus list turns autofocus on; the focus button stays only when manual is among
			// the modes.
			if ( bSupportFocusMode )
			{
				if ( !manualFocusFg )
				{
					btnFocusMode.setEnabled( false );
					btnFocusMode.setVisibility( View.INVISIBLE );
				}
				useAutoFocus = true;
			}

			// The preview and picture sizes are chosen from the supported lists and applied
			// together in one setParameters call.
			findSupportSize( params );
			params.setPreviewSize( cameraPreviewSize.width, cameraPreviewSize.height );
			params.setPictureSize( cameraPictureSize.width, cameraPictureSize.height );
			camera.setParameters( params );
			btnExposureCompensation.setText( strExposureCompensation );
			writeToAppLog( " - surfaceCreate previewSize = " + cameraPreviewSize.width + "x" + cameraPreviewSize.height + 
							" pictureSize = " + cameraPictureSize.width + "x" + cameraPictureSize.height );
			
			// zoom support
			params = camera.getParameters( );
			int supportZooms = findSupportZoom( params );
			if ( supportZooms < 0 )
			{
				btnZoom.setEnabled( false );
				btnZoom.setVisibility( View.GONE );
				writeToAppLog( " btnZoom.setEnabled(false)");				
			}
			else
			{
				// The label comes from the saved step; for example, a ratio of 150 at that step
				// prints 1.50. The saved step has to be within the ratio list.
				strCurrentZoom = String.format(Locale.US, "%d.%02d", mSupportZooms.get(currentZoomValue) / 100, mSupportZooms.get(currentZoomValue) % 100);
				btnZoom.setText( strCurrentZoom );
				camera.setParameters( params );
			}
			
		}
	}

	/**
	 * Stops preview and, except on one named device, gives the camera back to RainApplication.
	 * Clearing hasSurface makes the next surfaceCreated run the full setup again.
	 */
	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) 
	{
		writeToAppLog( " - in surfaceDestoryed" );

		hasSurface = false;
		if ( previewing == true && camera != null )
		{
			// stop capture
			try
			{
				camera.stopPreview( );
			} 
			catch ( Exception e ) 
			{
				writeToAppLog( " surfaceDestoryed stopPreview error=" + e.toString() );
			}
			previewing = false;
		}
		if ( !devName.equalsIgnoreCase( "Samsung EK-GC200" ) )
		{
			// the camera stays open on the Samsung EK-GC200
			RainApplication ra = ( RainApplication) getApplicationContext( );
			ra.releaseCamera();
		}
	}
	
	/**
	 * Handles the RetakeUse answer. Only RESULT_OK and RESULT_FIRST_USER close this screen, each
	 * passing its own code on; any other result keeps it open for another shot.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		switch ( requestCode )
		{
		case CDefPref.REQCODE_RETAKE_USE: 
			// Re-enables taking whatever the result, ending the guard raised by the take button.
			btnTakeFg = false;
			btnTake.setEnabled( true );
			// Both closing paths free the overlay bitmaps and stop preview before finish; a
			// stopPreview error is only logged.
			if ( resultCode == RESULT_OK )
			{
				writeToAppLog( " Result_OK USED image" );

				if ( backgroundBitmap != null )
				{
					backgroundBitmap.recycle( );
					backgroundBitmap = null;
				}
				if ( frameMutBitmap != null )
				{
					frameMutBitmap.recycle( );
					frameMutBitmap = null;
				}
				if ( pframeMutBitmap != null )
				{
					pframeMutBitmap.recycle();
					pframeMutBitmap = null;
				}

				setResult( RESULT_OK );
				if ( previewing )
				{
					// stop capture
					try
					{
						camera.stopPreview( );
					} 
					catch ( Exception e ) 
					{
						writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
					}
					previewing = false;
					writeToAppLog( " onActivityResult OK previewing off" );
				}
				finish( );
			}
			else
			{
				if ( resultCode == RESULT_FIRST_USER )
				{
					writeToAppLog( " Result FIRST_USER do not use retake" );
					if ( backgroundBitmap != null )
					{
						backgroundBitmap.recycle( );
						backgroundBitmap = null;
					}
					if ( frameMutBitmap != null )
					{
						frameMutBitmap.recycle();
						frameMutBitmap = null;
					}
					if ( pframeMutBitmap != null )
					{
						pframeMutBitmap.recycle( );
						pframeMutBitmap = null;
					}

					setResult( RESULT_FIRST_USER );
					if ( previewing )
					{
						// stop capture
						try
						{
							camera.stopPreview( );
						} 
						catch ( Exception e ) 
						{
							writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
						}
						previewing = false;
						writeToAppLog( " onActivityResult Retake previewing off" );
					}
					finish( );					
				}
			}
			break;
		}

	}
	
	/**
	 * Frees the overlay bitmaps and stops preview like the cancel button; super.onBackPressed runs
	 * first.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed( );
		writeToAppLog( " in onBackPressed" );
		setResult( RESULT_CANCELED );
		if ( backgroundBitmap != null )
		{
			backgroundBitmap.recycle( );
			backgroundBitmap = null;
		}
		if ( frameMutBitmap != null )
		{
			frameMutBitmap.recycle( );
			frameMutBitmap = null;
		}
		if ( pframeMutBitmap != null )
		{
			pframeMutBitmap.recycle();
			pframeMutBitmap = null;
		}

		if ( previewing )
		{
			// stop capture
			try
			{
				camera.stopPreview( );
			}
			catch ( Exception e ) 
			{
				writeToAppLog( " btnCancel camera.stopPreview error=" + e.toString() );
			}
			previewing = false;
			writeToAppLog( " btnCancel previewing off" );
		}
		finish( );

	}
	
	/**
	 * Requests a garbage collection once the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy( );
		Runtime.getRuntime().gc();
	}

    @Override  
    protected void onPause()  
    {  
        super.onPause();
        writeToAppLog( " on Pause" );

    } 
    
    @Override
    protected void onResume()
    {	
    	super.onResume();
        writeToAppLog( " on Resume" );

        // screenOff, raised through setScreenOff, makes the activity leave on resume with
        // RESULT_FIRST_USER, the same code the retake path returns.
        if ( screenOff )
        {
        	screenOff = false;
        	setResult( RESULT_FIRST_USER );
        	finish( );
        }
    }
    
	/**
	 * Static accessors for the shared flags. setPreviewing changes only the flag, not the camera,
	 * so callers have to keep it in step with the real preview state.
	 */
	public static boolean getPreviewing()
	{
		return previewing;
	}
	
	public static void setPreviewing ( boolean preview )
	{
		previewing = preview;
	}

	public static void setScreenOff ( boolean value )
	{
		screenOff = value;
	}

	/**
	 * Stores the display size in screenResolution; onCreate uses it to size the 4:3 preview and
	 * its margins.
	 */
	void findScreenResolution( Context context )
	{
		WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay( );

		screenResolution = new Point( );
		display.getSize( screenResolution );
		
		writeToAppLog( " - findScreenResolution - screenResolution wxh (xxy) = " + screenResolution.x + "x" + screenResolution.y );
	}

	/**
	 * Returns the display rotation, shifted a quarter turn when pref_device_natural_orientation is
	 * Landscape, so ROTATION_0 and ROTATION_180 mean portrait for all later code. A
	 * landscape-natural device held level reports ROTATION_0, which becomes ROTATION_90.
	 */
	public int findOrientation( Context context )
	{
		WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay( );
		int rotation = display.getRotation( );
		writeToAppLog( " - findOrientation - rotation= " + Integer.toString( rotation ) );
		
		if ( strDeviceNaturalOrientation.equalsIgnoreCase( "Landscape" ) )
		{
			// map the rotation of a device whose natural orientation is landscape
			switch ( rotation )
			{
			case Surface.ROTATION_0:
				rotation = Surface.ROTATION_90;
				break;
			case Surface.ROTATION_90:
				rotation = Surface.ROTATION_180;
				break;
			case Surface.ROTATION_180:
				rotation = Surface.ROTATION_270;
				break;
			case Surface.ROTATION_270:
				rotation = Surface.ROTATION_0;
				break;
			// Any value outside the four rotation constants maps to ROTATION_270.
			default:
				rotation = Surface.ROTATION_270;
			}		
		}
		
		return rotation;
	}

	/**
	 * Chooses the picture and preview sizes from the camera's supported lists, using the height
	 * range set by pref_set_image_range; the results go into cameraPictureSize and
	 * cameraPreviewSize.
	 */
	void findSupportSize( Camera.Parameters params )
	{
		/* start from the current preview and picture sizes */
		Camera.Size defSize = params.getPreviewSize();
		// Both sizes start as the camera's current ones and stay that way when no candidate below
		// matches.
		cameraPreviewSize = defSize;
		writeToAppLog(" default preview size wxh = " + defSize.width + " x" + defSize.height );

		defSize = params.getPictureSize();
		cameraPictureSize = defSize;
		writeToAppLog(" default picture size wxh = " + defSize.width + " x " + defSize.height );

		// 640 by 480 is the base preview size. The picture bounds are replaced below from
		// pref_set_image_range, and these defaults stay only for a value outside 1 to 4.
		int previewDefWidth = 640;
		int minHeight = 1000;
		int maxHeight = 2000;
		int maxWidth = 2400;                // for max image width = 2400
		
		Camera.Size size;
		float ratio, oldRatio;
		
		// image range setting from the preferences
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		String strSetImageRange = prefs.getString( "pref_set_image_range", "1" );
		/* find out the setting image range */
		if ( strSetImageRange.equalsIgnoreCase( "1" ) )
		{
			//for prevent out of memory, Range: 1 is between 1000 and 2000 pixels height.
			minHeight = 1000;
			maxHeight = 2000;
			maxWidth = 2000;
		}
		else if ( strSetImageRange.equalsIgnoreCase("2") )
		{
			//Range: 2 is between 1200 and 2500 pixels height.
			minHeight = 1200;
			maxHeight = 2500;
			maxWidth = 3000;
		}
		else if ( strSetImageRange.equalsIgnoreCase( "3" ) )
		{
			//Range: 3 is between 2500 and 3000 pixels height.
			minHeight = 2500;
			maxHeight = 3000;
			maxWidth = 4000;
		}
		else if ( strSetImageRange.equalsIgnoreCase( "4" ) )
		{
			//Range: 4 is between 3000 and 4000 pixels height.
			minHeight = 3000;
			maxHeight = 4000;
			maxWidth = 6000;
		}

		writeToAppLog( "minHeight=" + minHeight + " maxHeight=" + maxHeight + " maxWidth=" + maxWidth );

		//continue to find out picture size
		List<Camera.Size> allSupportSizes = params.getSupportedPictureSizes();
		// The ratio is height over width, so 0.75 is 4:3. The first listed size seeds oldRatio. A
		// size is considered only if its ratio is at least oldRatio or exactly 0.75, and at most
		// 0.75; each such size also becomes the new oldRatio.
		size = allSupportSizes.get( 0 );
		oldRatio = ( float) size.height / (float) size.width;
		int oldHeight = 480;

		for ( int i = 0; i < allSupportSizes.size( ); i++ )
		{
			size = allSupportSizes.get( i );
			ratio = ( float ) size.height / ( float )size.width;
			 		
			writeToAppLog( " picture size wxh: " + size.width + " x " + size.height + " ratio=" + ratio );
			if ( ( ratio >= oldRatio ) || ( ratio == 0.75 ) )
			{
				if ( ( ratio <= 0.75 ) )
				{
					// The bounds are exclusive. A taller size with the same ratio replaces the
					// choice, and a new ratio replaces it outright. With range 1 and sizes
					// 3264x2448, 2592x1944, 1920x1080, 1600x1200: too tall, too wide, ratio
					// rejected, then 1600x1200 is chosen.
					if ( ( size.height > minHeight) && ( size.height < maxHeight) 
							&& ( size.width <  maxWidth) )
					{
						if ( ratio == oldRatio )
						{
							if ( size.height >= oldHeight )
							{
								cameraPictureSize = size;
								oldHeight = size.height;
								
								writeToAppLog(" findSize ratio=oldratio - cameraPictureSize wxh: " + size.width + " x " + size.height );
							}
						}
						else
						{
							cameraPictureSize = size;
							oldHeight = size.height;
							writeToAppLog(" findSize - cameraPictureSize wxh: " + size.width + " x " + size.height );
						}
					}
					oldRatio = ratio;
				}
			}
		}

		allSupportSizes = params.getSupportedPreviewSizes();
		// Keeps the last listed size that is 640x480 or a 4:3 size larger in both dimensions; the
		// exact float comparison holds for sizes such as 1280x960.
		for ( int i = 0; i < allSupportSizes.size( ); i++ )
		{
			size = allSupportSizes.get( i );
			
			writeToAppLog( " - preview size wxh: " + size.width + " x " + size.height );
			if ( ( size.width == previewDefWidth ) && ( size.height == 480 ) )
			{
				cameraPreviewSize = size;
				writeToAppLog(" findSize - cameraPreviewSize wxh: " + size.width + " x " + size.height );				
			}
			else
				if ( ( (float) size.height / (float)size.width == 0.75 ) && 
						( size.width > previewDefWidth ) && ( size.height > 480 ) )
				{
					cameraPreviewSize = size;
					writeToAppLog(" findSize - cameraPreviewSize wxh: " + size.width + " x " + size.height );
				}
			
		}
		 
	}

	
	/**
	 * Rebuilds supportFlashMode on every call and returns its size, or -1 when the camera gives no
	 * list; supportFlashModeFg is set to the same value.
	 */
	int findSupportFlashMode( Camera.Parameters params )
	{
		String defFlashMode = params.getFlashMode();
		writeToAppLog(" default Flash Mode = " + defFlashMode);
		int supportFlashModeReturn = -1;

		List<String> supportFlashModeAll = params.getSupportedFlashModes();
		supportFlashMode =  new ArrayList<String>();

		if ( supportFlashModeAll != null )
		{
			int len = supportFlashModeAll.size();
			writeToAppLog(" supportFlashMode Size = " + len);
			
			// keep only the off, on and auto flash modes
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportFlashModeAll.get( i );
				writeToAppLog(" supportFlashMode str=" + tmpStr + " i=" + i);

				if ( tmpStr.equalsIgnoreCase( "auto" ) ||
					 tmpStr.equalsIgnoreCase( "on" ) ||
					 tmpStr.equalsIgnoreCase( "off" ) )
				{
					supportFlashMode.add( tmpStr );
					writeToAppLog(" support Flash Mode OK - " + tmpStr);
				}
			}
			supportFlashModeFg = supportFlashMode.size();
			writeToAppLog(" supportFlashModeFg=" + supportFlashModeFg);
			supportFlashModeReturn = supportFlashModeFg;
		}
		else
		{
			supportFlashModeFg = -1;            // so not support
			
		}
		return supportFlashModeReturn;
	}
	
	/**
	 * commit writes synchronously, so the saved flash mode is stored before the next camera call.
	 */
	private void updateFlashModePrefs( String strFlashMode )
	{
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit( );
		editor.putString( CDefPref.PREF_FLASH_MODE, strFlashMode );
		editor.commit( );
		writeToAppLog(" - updateFlashModePrefs Flash Mode = " + strFlashMode );
	}

	/**
	 * Returns the number of supported focus modes, or -1 when the camera gives none, and sets
	 * manualFocusFg when one is named manual. manualFocusFg is cleared first, so an earlier true
	 * does not survive.
	 */
	int findSupportFocusMode( Camera.Parameters params )
	{
		String defFocusMode = params.getFocusMode();
		int supportFocusModeFg = -1;
		writeToAppLog(" default Focus Mode = " + defFocusMode);
		manualFocusFg = false;

		List<String> supportFocusMode = params.getSupportedFocusModes();
		if ( supportFocusMode != null )
		{
			int len = supportFocusMode.size();
			for ( int i = 0; i < len; i++ )

			{
				String tmpStr = supportFocusMode.get( i );
				writeToAppLog(" support Focus Mode - " + tmpStr );
				if ( tmpStr.equalsIgnoreCase( "manual" ) )
				{
					manualFocusFg = true;
				}
			}
			supportFocusModeFg = len;
		}
		else
		{
			supportFocusModeFg = -1;            // so not support
			writeToAppLog(" supportFocusMode return null");
		}
		return supportFocusModeFg;
	}

	private void updateFocusModePrefs( String strFocusMode )
	{
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit( );
		editor.putString( CDefPref.PREF_FOCUS_MODE, strFocusMode );
		editor.commit( );
		writeToAppLog(" - updateFocusModePrefs Focus Mode = " + strFocusMode );
	}

	/**
	 * Returns a transparent bmpw x bmph bitmap with two red bars at 0xCC alpha over the area the
	 * scaled frame leaves empty: top and bottom bands when the frame is relatively wider than the
	 * preview, left and right bands otherwise.
	 */
	public Bitmap drawRectToBitmap( Context context, int bmpw, int bmph, int framew, int frameh )
	{
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap( bmpw, bmph, conf );
		
		canvas = new Canvas( bmp );
		
		Paint paint = new Paint( );
		paint.setColor( Color.RED );
		paint.setAlpha( 0xCC );
		paint.setStyle( Style.FILL );
		
		float ratio;
		
		int r2 = 0, b2 = 0, l2 = 0, t2 = 0;
		
		// ratio is the preview's short side over its long side, which is 0.75 for the 4:3 surfaces
		// onCreate passes in.
		if ( bmpw < bmph )
		{
			// portrait mode
			ratio = (float) bmpw / (float) bmph;
		}
		else
		{
			// landscape mode
			ratio = (float) bmph / (float) bmpw;
		}

		if ( framew > frameh )
		{
			// landscape frame
			if ( (float) frameh / (float) framew <= ratio )
			{
				r2 = bmpw;	
				b2 = bmpw * frameh / framew;
				l2 = r2;
				t2 = (int) ( ( float ) (bmph - b2) / 2 );
				canvas.drawRect( 0, 0, r2, t2, paint );
				canvas.drawRect( 0, bmph - t2, bmpw, bmph, paint );
				
				writeToAppLog( "1 ratio<0.75 screen wxh = " + bmpw + " x " + bmph );
				writeToAppLog( "1 ratio<0.75 frame wxh = " + framew + " x " + frameh );
				writeToAppLog( "1 ratio<0.75 drawRect wxh = " + r2 + " x " + b2 );
				writeToAppLog( "1 ratio<0.75 rect wxh = " + l2 + " x " + t2 );
			}
			else
			{
				// Otherwise the frame fills the height: r2 = bmph*framew/frameh, and l2, half the
				// spare width, sizes the left and right bars.
				b2 = bmph;
				r2 = bmph * framew / frameh;
				t2 = b2;
				l2 = (int) ( ( float ) (bmpw - r2) / 2 );
				canvas.drawRect( 0, 0, l2, t2, paint );
				canvas.drawRect( bmpw - l2, 0, bmpw, bmph, paint );
				
				writeToAppLog( "2 ratio>0.75 screen wxh = " + bmpw + " x " + bmph );
				writeToAppLog( "2 ratio>0.75 frame wxh = " + framew + " x " + frameh );
				writeToAppLog( "2 ratio>0.75 drawRect wxh = " + r2 + " x " + b2 );
				writeToAppLog( "2 ratio>0.75 rect wxh = " + l2 + " x " + t2 );
			}
		}
		else
		{
			// portrait frame
			if ( (float) framew / (float) frameh <= ratio )
			{
				b2 = bmph;	
				r2 = bmph * framew / frameh;
				t2 = b2;
				l2 = (int) ( ( float ) (bmpw - r2) / 2 );
				canvas.drawRect( 0, 0, l2, t2, paint );
				canvas.drawRect( bmpw - l2, 0, bmpw, bmph, paint );
				
				writeToAppLog( "3 ratio<0.75 screen wxh = " + bmpw + " x " + bmph );
				writeToAppLog( "3 ratio<0.75 frame wxh = " + framew + " x " + frameh );
				writeToAppLog( "3 ratio<0.75 drawRect wxh = " + r2 + " x " + b2 );
				writeToAppLog( "3 ratio<0.75 rect wxh = " + l2 + " x " + t2 );
			}
			else
			{
				// A portrait frame relatively wider than the preview fills the width and gets bars
				// above and below.
				r2 = bmpw;
				b2 = bmpw * frameh / framew;
				l2 = r2;
				t2 = (int) ( ( float ) (bmph - b2) / 2 );
				canvas.drawRect( 0, 0, r2, t2, paint );
				canvas.drawRect( 0, bmph - t2, bmpw, bmph, paint );
				
				writeToAppLog( "4 ratio>0.75 screen wxh = " + bmpw + " x " + bmph );
				writeToAppLog( "4 ratio>0.75 frame wxh = " + framew + " x " + frameh );
				writeToAppLog( "4 ratio>0.75 drawRect wxh = " + r2 + " x " + b2 );
				writeToAppLog( "4 ratio>0.75 rect wxh = " + l2 + " x " + t2 );
			}
		}
		
		return bmp;
	}

	/**
	 * Returns a transparent bmpw x bmph bitmap with a 160x160 green outlined square centred in it;
	 * for 1440x1080 the square runs from (640,460) to (800,620).
	 */
	public Bitmap drawViewFinder( Context context, int bmpw, int bmph )
	{
		int vfw = 160;
		int vfh = 160;
		writeToAppLog( " in drawViewFinder" );
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap( bmpw, bmph, conf );
		
		canvas = new Canvas( bmp );
		
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setColor( Color.GREEN );
		paint.setStrokeWidth( 3 );

		paint.setStyle( Style.STROKE );
			
		int l = ( bmpw - vfw ) / 2;
		int t = ( bmph - vfh ) / 2;		
		
		canvas.drawRect( l , t, l + vfw, t + vfh, paint );
		
		return bmp;
	}

	/**
	 * Starts an autofocus cycle whose result goes only to myAutoFocusCallback, which logs it; a
	 * RuntimeException from the camera is logged instead of propagating.
	 */
	void startAutoFocus()
	{
		if ( useAutoFocus )
		{
			activeAutoFocus = true;
			try {
				camera.autoFocus( myAutoFocusCallback );
				writeToAppLog( " start autoFocus" );
			} catch ( RuntimeException re) {//Something is wrong on this device
				writeToAppLog( " Unexpected expection while focusing re = " + re );
			}
		}
	}

	/**
	 * Cancels a running focus cycle under the same useAutoFocus condition, logging a camera
	 * RuntimeException, and clears activeAutoFocus.
	 */
	void stopAutoFocus()
	{
		if ( useAutoFocus )
		{
			try {
				camera.cancelAutoFocus();
				writeToAppLog( " stop autoFocus" );
			} catch ( RuntimeException re) {//Something is wrong on this device
				writeToAppLog( " Unexpected expection while canceling focusing re = " + re );
			}
			activeAutoFocus = false;
		}
	}
	
	/**
	 * Logs the current and supported color effects and returns their count, or -1 when the camera
	 * gives no list.
	 */
	int findSupportColorEffect( Camera.Parameters params )
	{
		String currentColorEffect = params.getColorEffect( );
		writeToAppLog( " currentColorEffect=" + currentColorEffect );

		List<String> supportColorEffect = params.getSupportedColorEffects( );
		if ( supportColorEffect != null )
		{
			int len = supportColorEffect.size( );
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportColorEffect.get( i );
				writeToAppLog( " support Color Effect - " + tmpStr );
			}
			return len;
		}
		else
		{
			writeToAppLog(" supportColorEffect return null");
			return -1;
		}
	}
	
	/**
	 * Logs the current and supported white-balance modes and returns their count, or -1 when there
	 * is no list; surfaceCreated applies the saved mode only on a count.
	 */
	int findSupportWhiteBalance( Camera.Parameters params )
	{
		String currentWhiteBalance = params.getWhiteBalance( );
		writeToAppLog( " currentWhiteBalance=" + currentWhiteBalance );
		
		List<String> supportWhiteBalance = params.getSupportedWhiteBalance( );
		if ( supportWhiteBalance != null )
		{
			int len = supportWhiteBalance.size( );
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportWhiteBalance.get( i );
				writeToAppLog( " support WhiteBalance - " + tmpStr );
			}
			return len;
		}
		else
		{
			writeToAppLog(" supportWhiteBalance return null");
			return -1;
		}
	}
	
	/**
	 * Builds the settings popup from R.menu.popupmenu on each tap, checks the saved white balance
	 * and, when allowed, the saved aperture, and applies a choice to the camera on click.
	 */
	private void showPopupMenu( View v )
	{
		PopupMenu popupMenu = new PopupMenu( this, v );
		MenuInflater inflate = popupMenu.getMenuInflater( );
		inflate.inflate( R.menu.popupmenu, popupMenu.getMenu( ) );

		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		strWhiteBalance = prefs.getString("pref_white_balance", "auto");

		writeToAppLog(" showPopupMenu - strWhiteBalance=" + strWhiteBalance );
		// Each index matches the mode's position in the white-balance submenu, the same numbering
		// the click handler assigns; an unknown saved value checks auto.
		if ( strWhiteBalance.equalsIgnoreCase( "auto" ) )
		{
			whiteBalanceIndex = 0;
		}
		else
			if ( strWhiteBalance.equalsIgnoreCase( "daylight" ) )
			{
				whiteBalanceIndex = 1;
			}
			else
				if ( strWhiteBalance.equalsIgnoreCase( "cloudy-daylight" ) )
				{
					whiteBalanceIndex = 2;
				}
				else
					if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-h" ) )
					{
						whiteBalanceIndex = 3;
					}
					else
						if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-l" ) )
						{
							whiteBalanceIndex = 4;
						}
						else
							if ( strWhiteBalance.equalsIgnoreCase( "fluorescent-d" ) )
							{
								whiteBalanceIndex = 5;
							}
							else
								if ( strWhiteBalance.equalsIgnoreCase( "fluorescent" ) )
								{
									whiteBalanceIndex = 6;
								}
								else
									if ( strWhiteBalance.equalsIgnoreCase( "incandescent" ) )
									{
										whiteBalanceIndex = 7;
									}
									else
										if ( strWhiteBalance.equalsIgnoreCase( "wb-flash" ) )
										{
											whiteBalanceIndex = 8;
										}
										else
											if ( strWhiteBalance.equalsIgnoreCase( "custom" ) )
											{
												whiteBalanceIndex = 9;
											}
											else
												if ( strWhiteBalance.equalsIgnoreCase( "temperature" ) )
												{
													whiteBalanceIndex = 10;
												}
												else
												{
													whiteBalanceIndex = 0;
												}
		writeToAppLog(" whiteBalanceIndex=" + whiteBalanceIndex + " strWhiteBalance=" + strWhiteBalance );
		// setCheckable must come before setChecked, or the check mark has no effect.
		popupMenu.getMenu( ).getItem( itemWhiteBalance ).getSubMenu( ).getItem( whiteBalanceIndex ).setCheckable( true );
		popupMenu.getMenu( ).getItem( itemWhiteBalance ).getSubMenu( ).getItem( whiteBalanceIndex ).setChecked( true );
		
		updateApertureFg = false;
		// The aperture submenu appears only with the take-photo SDK option on, shooting mode
		// checked and set to aperture priority or manual; only then does a click also save the
		// aperture.
		if ( useSamsungCameraSDKChecked )
		{		// if use SamsungCameraSdk, check the aperture menu setting.
			if ( shootingModeChecked )
			{
				if ( ( strShootingMode.equalsIgnoreCase( "Aperture Priority Mode") ) ||
					 ( strShootingMode.equalsIgnoreCase( "Manual Mode" ) ) )
				{
					strAperture = prefs.getString( CDefPref.PREF_APERTURE, "2.8" );
					aperturePos = prefs.getInt( CDefPref.PREF_APERTURE_POS, 0 );
					writeToAppLog(" aperturePos=" + aperturePos + " str=" + strAperture );					
					updateApertureFg = true;
					
					// aperture mode
					popupMenu.getMenu().getItem( itemAperture ).setVisible( true );
					popupMenu.getMenu().getItem( itemAperture ).getSubMenu( ).getItem( aperturePos ).setCheckable( true );
					popupMenu.getMenu().getItem( itemAperture ).getSubMenu( ).getItem( aperturePos ).setChecked( true );
				}
				else
				{
					popupMenu.getMenu().getItem( itemAperture ).setVisible( false );
				}
			}
			else
			{
				popupMenu.getMenu().getItem( itemAperture ).setVisible( false );
			}
		}
		else
		{
			popupMenu.getMenu().getItem( itemAperture ).setVisible( false );			
		}
		
		popupMenu.setOnMenuItemClickListener( new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick( MenuItem item ) 
			{
				// Each case only records the choice in fields; saving and applying happen after
				// the switch, except for exposure, which opens its dialog instead.
				switch ( item.getItemId() )
				{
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
					strAperture = "2.8";
					aperturePos = 0;
					break;
				case R.id.f32:
					writeToAppLog("F3.2 selected");
					strAperture = "3.2";
					aperturePos = 1;
					break;
				case R.id.f35:
					writeToAppLog("F3.5 selected");
					strAperture = "3.5";
					aperturePos = 2;
					break;
				case R.id.f40:
					writeToAppLog("F4.0 selected");
					strAperture = "4.0";
					aperturePos = 3;
					break;
				case R.id.f45:
					writeToAppLog("F4.5 selected");
					strAperture = "4.5";
					aperturePos = 4;
					break;
				case R.id.f50:
					writeToAppLog("F5.0 selected");
					strAperture = "5.0";
					aperturePos = 5;
					break;
				case R.id.f56:
					writeToAppLog("F5.6 selected");
					strAperture = "5.6";
					aperturePos = 6;
					break;
				case R.id.f63:
					writeToAppLog("F6.3 selected");
					strAperture = "6.3";
					aperturePos = 7;
					break;
				case R.id.f71:
					writeToAppLog("F7.1 selected");
					strAperture = "7.1";
					aperturePos = 8;
					break;
				case R.id.f80:
					writeToAppLog("F8.0 selected");
					strAperture = "8.0";
					aperturePos = 9;
					break;
					
					default:
						break; 
				}
				
				// Any item other than exposure saves white balance, and the aperture when its
				// submenu was offered, then applies white balance with preview stopped and
				// restarted. The aperture reaches the camera only at the next on-screen capture,
				// through updateTakePhotoSamsungCameraParameters when apertureChecked is set.
				if ( item.getItemId() != R.id.exposureCompensation )
				{
					final Context context = getApplicationContext( );
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
					SharedPreferences.Editor editor = prefs.edit( );
					editor.putString("pref_white_balance", strWhiteBalance );
					if ( updateApertureFg )
					{
						editor.putString( CDefPref.PREF_APERTURE, strAperture );
						editor.putInt( CDefPref.PREF_APERTURE_POS, aperturePos );
						writeToAppLog("  updateApertureFg true, aperturePos=" + aperturePos + " strAperture=" + strAperture );
					}
					editor.commit( );
					writeToAppLog(" - popupMenu whiteBalance = " + strWhiteBalance );

					if ( previewing )
					{
						camera.stopPreview( );
						previewing = false;
					}
					
					params = camera.getParameters();
					params.setWhiteBalance( strWhiteBalance );
					// A rejected setParameters is logged, and preview still restarts.
					try {
						camera.setParameters( params );
					} catch ( RuntimeException re ) {
						writeToAppLog( " popupMenu setParameters error=" + re.toString() );
					}
					camera.startPreview( );
					previewing = true;
				}
				
				return true;
			}
		});
		popupMenu.show( );
	}

	/**
	 * Shows a seek bar offset so progress 0 is iMinExposure. For a range of -2 to 2 the maximum is
	 * 4, a saved 0 puts progress at 2, and progress 3 means +1. Each move saves the value and the
	 * button label; the camera gets it only when the drag ends.
	 */
	public void showExposureDialog() 
	{
		int iExposureRange = iMaxExposure - iMinExposure;
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
		final SeekBar seek = new SeekBar( this );
		seek.setMax( iExposureRange );
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		strExposureCompensation = prefs.getString( "pref_exposure_compensation", "0" );		

		writeToAppLog(" in ShowExposureDlg exposure=" + strExposureCompensation );
		// seek bar position 0 stands for the minimum exposure compensation
		seek.setProgress( Integer.valueOf( strExposureCompensation ) - iMinExposure );

		popDialog.setTitle("ExposureCompensation");
		
		String msg = "Value " + Integer.toString( iMinExposure ) + " ~ " + Integer.toString( iMaxExposure ); 
		popDialog.setMessage( msg );
		popDialog.setView(seek);

		seek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				writeToAppLog("Value of:" + ( iMinExposure + progress ) );
				strExposureCompensation = Integer.toString( iMinExposure + progress );
				btnExposureCompensation.setText( strExposureCompensation );
				
				final Context context = getApplicationContext( );
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
				SharedPreferences.Editor editor = prefs.edit( );
				editor.putString( "pref_exposure_compensation", strExposureCompensation );
				editor.commit( );
				writeToAppLog( " - ShowExposureDlg onProgress strExposureCompensation = " + strExposureCompensation );
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				// Exposure is applied on release, with preview stopped and restarted around
				// setParameters.
				if ( previewing )
				{
					camera.stopPreview( );
					previewing = false;
				}
				params = camera.getParameters( );
				params.setExposureCompensation( Integer.valueOf( strExposureCompensation ) );
				camera.setParameters( params );
				camera.startPreview( );
				previewing = true;	
			}
		});

	    // The dialog is anchored to the bottom of the screen and closes when the user touches
	    // outside it.
	    AlertDialog alertDialog = popDialog.create( );
	    android.view.Window window = alertDialog.getWindow( );
	    window.setGravity( Gravity.BOTTOM );
	    alertDialog.setCanceledOnTouchOutside( true );
	    alertDialog.show( );
	   
	}

	/**
	 * Returns the number of zoom ratios, -1 when zoom is reported but the ratio list is null, or
	 * -2 when zoom is unsupported. It also fills maxZoomValue and mSupportZooms, which the zoom
	 * dialog and zoom keys index, and refreshes devName.
	 */
	int findSupportZoom( Camera.Parameters params )
	{
		int supportZoomReturn;
		boolean isSupportZoom = params.isZoomSupported( );
		if ( isSupportZoom )
		{
			isZoomSupportFg = true;
			int currentZoom = params.getZoom( );
			writeToAppLog( " currentZoom=" + currentZoom );
			maxZoomValue = params.getMaxZoom( );
			writeToAppLog( " maxZoom=" + maxZoomValue );

			if ( params.isSmoothZoomSupported() )
			{
				writeToAppLog( " isSmoothZoomSupported true" );
			}
			else
			{
				writeToAppLog( " isSmoothZoomSupported false" );
			}
			
			mSupportZooms = params.getZoomRatios( );
			if ( mSupportZooms != null )
			{
				devName = getDeviceName( );
				int supportZoomSize = mSupportZooms.size( );
				writeToAppLog( " supportZoomSize len=" + supportZoomSize );
				for ( int i=0; i < supportZoomSize; i++ )
				{
					int iZoom = mSupportZooms.get( i );
					writeToAppLog( " support Zoom - " + iZoom );
				}
				supportZoomReturn = supportZoomSize;
			}
			else
			{
				isZoomSupportFg = false;
				writeToAppLog( " getZoomRatios return null");
				supportZoomReturn = -1;
			}
		}
		else
		{
			isZoomSupportFg = false;
			writeToAppLog( " isZoomSupported return false");
			supportZoomReturn = -2;	// for not support zoom
		}
		
		return supportZoomReturn;
	}

	/**
	 * The seek bar runs over zoom steps 0 to maxZoomValue; the Android ratio list has maxZoom+1
	 * entries, so index maxZoomValue is the largest ratio. Each move updates the label and the
	 * saved step, and releasing the bar applies the zoom with preview restarted.
	 */
	public void showZoomDialog() 
	{
		AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
		final SeekBar seek = new SeekBar( this );
		seek.setMax( maxZoomValue );
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		currentZoomValue = prefs.getInt( "pref_zoom_value", 0 );

		writeToAppLog(" in ShowZoomDlg zoom=" + currentZoomValue );
		seek.setProgress( currentZoomValue );

		// Ratios are in hundredths, so 100 prints 1.00 and 400 prints 4.00.
		String strMin = String.format( Locale.US, "%d.%02d", mSupportZooms.get( 0 ) / 100, mSupportZooms.get( 0 ) % 100 );
		String strMax = String.format( Locale.US, "%d.%02d", mSupportZooms.get( maxZoomValue ) / 100, mSupportZooms.get( maxZoomValue ) % 100 );

		popDialog.setTitle("");
		
		String msg = "Zoom Value " + strMin + " ~ " + strMax;
		popDialog.setMessage( msg );
		popDialog.setView(seek);

		seek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				writeToAppLog("Value of:" + progress );
				currentZoomValue = progress;
				String strCurrent = String.format( Locale.US, "%d.%02d", mSupportZooms.get( currentZoomValue ) / 100, mSupportZooms.get( currentZoomValue ) % 100 );
				btnZoom.setText( strCurrent );
				
				final Context context = getApplicationContext( );
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
				SharedPreferences.Editor editor = prefs.edit( );
				editor.putInt( "pref_zoom_value", currentZoomValue );
				editor.commit( );
				writeToAppLog( " - ShowZoomDlg onProgress currentZoomValue = " + currentZoomValue );
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				if ( previewing )
				{
					camera.stopPreview( );
					previewing = false;
				}
				params = camera.getParameters( );
				params.setZoom( currentZoomValue );
				camera.setParameters( params );
				camera.startPreview( );
				previewing = true;	
			}
		});

	    AlertDialog alertDialog = popDialog.create( );
	    android.view.Window window = alertDialog.getWindow( );
	    window.setGravity( Gravity.BOTTOM );
	    alertDialog.setCanceledOnTouchOutside( true );
	    
	    alertDialog.show( );
	   
	}

	/**
	 * Builds the name compared by the device checks: the model alone when it already starts with
	 * the manufacturer, else both joined by a space. MAKER with model MAKER X1 gives MAKER X1;
	 * with model X1 it also gives MAKER X1. The prefix test is case-sensitive.
	 */
	private String getDeviceName()
	{
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;

		if ( model.startsWith( manufacturer ) )
		{
			return model;
		}
		else
		{
			return manufacturer + " " + model; 
		}
	}

	/**
	 * Loads the default parameter string from R.string.params_default into params with unflatten,
	 * then applies it with preview stopped and restarted; params is non-null only after
	 * surfaceCreated.
	 */
	private void resetCameraParams()
	{
		String strDef = getString( R.string.params_default );
		params.unflatten( strDef );
		if ( previewing )
		{
			// stop capture
			try
			{
				camera.stopPreview( );
			} 
			catch ( Exception e ) 
			{
				writeToAppLog( " OnActivityResult Retake camera.stopPreview error=" + e.toString() );
			}
			previewing = false;
			writeToAppLog( " onActivityResult Retake previewing off" );
		}
		camera.setParameters(params);
		camera.startPreview();
		previewing = true;
		
	}
	
	/**
	 * Decodes the capture, turns it upright for orientationMode, and writes two JPEGs beside it:
	 * tmpA.jpg from the full-size upright bitmap, and tmp640.jpg scaled so the sensor width
	 * becomes outImageWidth, or full size when strMaxPixels is ActualSize.
	 */
	private void resizeImage( String filePath )
	{
		writeToAppLog( " - in resizeImage( filePath ) = " + filePath );
		// First decode with inJustDecodeBounds = true to check dimensions		
		final BitmapFactory.Options options = new BitmapFactory.Options( );
		
		Bitmap mutBMap;
		int imgHeight;
		float ratio;
		
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the same
        // options object is then switched to a real mutable ARGB_8888 decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( filePath, options );
		writeToAppLog( " bmap width x height = " + Integer.toString( options.outWidth ) + " x " + Integer.toString( options.outHeight ) );

		writeToAppLog( " before bMap decodeFile filePath=" + filePath );
		options.inMutable = true;
		options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
		bMap = BitmapFactory.decodeFile( filePath, options );

		if ( bMap != null )
			writeToAppLog( " after org  bMap= OK decodeFile filepath=" + filePath );
		else
			writeToAppLog( " after org bMap=null decodeFile" );
		
		// With outImageWidth 1280 and a 2048x1536 capture, ratio is 0.625 and imgHeight is 960.
		ratio = (float) outImageWidth / (float) options.outWidth;
		imgHeight = (int) ( ( float ) options.outHeight * ratio );

		// ROTATION_0 and ROTATION_180 are portrait: the turned bitmap is tall, so the scaled copy
		// is imgHeight wide and outImageWidth high, 960x1280 in the example above. The landscape
		// cases keep width and height in order.
		if ( orientationMode == Surface.ROTATION_0 )
		{
			// portrait mode, must rotate 90
			Matrix matrix = new Matrix( );
			matrix.postRotate( 90 );
			bMapRotate = Bitmap.createBitmap( bMap, 0, 0, options.outWidth, options.outHeight, matrix, true );
			mutBMap = Bitmap.createScaledBitmap( bMapRotate, imgHeight, outImageWidth, true );
		}
		else
		{
			if ( orientationMode == Surface.ROTATION_180 )
			{
				// inverted portrait mode, must rotate 270
				Matrix matrix = new Matrix( );
				matrix.postRotate( 270 );
				bMapRotate = Bitmap.createBitmap( bMap, 0, 0, options.outWidth, options.outHeight, matrix, true );
				mutBMap = Bitmap.createScaledBitmap( bMapRotate, imgHeight, outImageWidth, true );
			}
			else
			{
				if ( orientationMode == Surface.ROTATION_270 )
				{
					// inverted landscape mode, must rotate 180
					Matrix matrix = new Matrix( );
					matrix.postRotate( 180 );
					bMapRotate = Bitmap.createBitmap( bMap, 0, 0, options.outWidth, options.outHeight, matrix, true );
					mutBMap = Bitmap.createScaledBitmap( bMapRotate, outImageWidth, imgHeight, true );
				}
				else
				{
					// ROTATION_90 needs no turn; a same-size copy gives bMapRotate the same role
					// as in the rotating branches.
					bMapRotate = Bitmap.createScaledBitmap( bMap, options.outWidth, options.outHeight, true );
					mutBMap = Bitmap.createScaledBitmap( bMapRotate, outImageWidth, imgHeight, true );
				}
			}
		}
				
		try {
			File file = new File( getExternalFilesDir( null ), "tmpA.jpg" );
			String strImgPath = file.getAbsolutePath( );
			writeToAppLog( " - org img path = " + strImgPath );
			FileOutputStream outputA = new FileOutputStream( strImgPath );
			// tmpA.jpg always holds the full-size upright image, at the SFTP quality.
			bMapRotate.compress( Bitmap.CompressFormat.JPEG, 
					Integer.valueOf( strSftpJpegQuality ), outputA );

			outputA.flush( );
			outputA.close( );
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			writeToAppLog( " - resizeImage tmpA FileNotFoundException e = " + e1.getMessage( ) );
		} catch (IOException e1) {
			e1.printStackTrace();
			writeToAppLog( " - resizeImage tmpA IOException e = " + e1.getMessage( ) );
		}
		
		if ( mutBMap != null )
			writeToAppLog( " - mutBmp OK h= " + Integer.toString( imgHeight ) + "scale " + Float.toString( ratio ) );

		try {
			File file = new File( getExternalFilesDir( null ), "tmp640.jpg" );
			String strImgFile = file.getAbsolutePath( );
			writeToAppLog( " - resizeImage tmp640 img path = " + strImgFile );
			FileOutputStream output = new FileOutputStream( strImgFile );
			// ActualSize writes the full-size upright bitmap instead of the scaled copy.
			if ( strMaxPixels.equalsIgnoreCase( "ActualSize" ) )
			{
				bMapRotate.compress( Bitmap.CompressFormat.JPEG, 
						Integer.valueOf( strUploadJpegQuality ), output );
			}
			else
			{
				mutBMap.compress( Bitmap.CompressFormat.JPEG, 
						Integer.valueOf( strUploadJpegQuality ), output );
			}
			
			output.flush( );
			output.close( );

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			writeToAppLog( " - resizeImage tmp640 FileNotFoundException e = " + e1.getMessage( ) );
		} catch (IOException e1) {
			e1.printStackTrace();
			writeToAppLog( " - resizeImage tmp640 IOException e = " + e1.getMessage( ) );
		}


		// All three bitmaps are recycled here, so no pixels from this capture stay allocated for
		// the next one.
		if ( bMapRotate != null )
		{
			bMapRotate.recycle( );
			bMapRotate = null;
		}
		if ( mutBMap != null )
		{
			mutBMap.recycle( );
		}
		if ( bMap != null )
		{
			bMap.recycle( );
			bMap = null;
		}
	}

	/**
	 * Logs what the Samsung SDK reports as supported, plus its minimum and maximum ranges, and
	 * reloads the take-photo shooting mode and its flag from preferences; no camera setting is
	 * changed.
	 */
	private void findSamsungSupportFunction()
	{
		writeToAppLog( " start findSamsungSupportFunction " );
		findCurrentSamsungSetting( );
		
		final Context context = this.getApplicationContext( );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		strShootingMode = prefs.getString( CDefPref.PREF_SHOOTING_MODE, "Program" );
		shootingModeChecked = prefs.getBoolean( CDefPref.PREF_SHOOTING_MODE_CHECKED, false );

		int len;
		List<Integer> supportApertureValues = mSamsungCameraParametersEx.getSupportedApertures();
		if ( supportApertureValues != null )
		{
			len = supportApertureValues.size();      
			
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = ( supportApertureValues.get(i) ).toString();
				writeToAppLog( " support Aperture - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " support Aperture return null" );
		}
		
		List<String> supportedColorEffectList = mSamsungCameraParametersEx.getSupportedColorEffects();
		if ( supportedColorEffectList != null )
		{
			len = supportedColorEffectList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedColorEffectList.get(i);
				writeToAppLog( " supportedColorEffectList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedColorEffectList return null" );
		}

		List<String> supportedFlashModeList = mSamsungCameraParametersEx.getSupportedFlashModes();
		if ( supportedFlashModeList != null )
		{
			len = supportedFlashModeList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedFlashModeList.get(i);
				writeToAppLog( " supportedFlashModeList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedFlashModeList return null" );					
		}
		
		List<String> supportedFocusModeList = mSamsungCameraParametersEx.getSupportedFocusModes();
		if ( supportedFocusModeList != null )
		{
			len = supportedFocusModeList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedFocusModeList.get(i);
				writeToAppLog( " supportedFocusModeList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedFocusModeList return null" );					
		}

		List<Integer> supportISOValues = mSamsungCameraParametersEx.getSupportedIso();
		if ( supportISOValues != null )
		{
			len = supportISOValues.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = ( supportISOValues.get( i ) ).toString();
				writeToAppLog( " supportISOValues - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportISOValues return null" );										
		}

		List<String> supportedMeteringModeList = mSamsungCameraParametersEx.getSupportedMeteringModes();
		if ( supportedMeteringModeList != null )
		{
			len = supportedMeteringModeList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedMeteringModeList.get( i );
				writeToAppLog( " supportedMeteringModeList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedMeteringModeList return null" );													
		}

		List<String> supportedSceneModeList = mSamsungCameraParametersEx.getSupportedSceneModes();
		if ( supportedSceneModeList != null )
		{
			len = supportedSceneModeList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedSceneModeList.get( i );
				writeToAppLog( " supportedSceneModeList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedSceneModeList return null" );					
		}
		
		List<String> supportedShottingModeList = mSamsungCameraParametersEx.getSupportedShootingModes();
		if ( supportedShottingModeList != null )
		{
			len = supportedShottingModeList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedShottingModeList.get( i );
				writeToAppLog( " supportedShottingModeList - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportedShottingModeList return null" );					
		}
		
		List<Integer> supportShutterSpeedValues = mSamsungCameraParametersEx.getSupportedShutterSpeeds();
		if ( supportShutterSpeedValues != null )
		{
			len = supportShutterSpeedValues.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = ( supportShutterSpeedValues.get( i ) ).toString();
				writeToAppLog( " supportShutterSpeedValues - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportShutterSpeedValues return null" );										
		}

		List<String> supportedWhitBalanceList = mSamsungCameraParametersEx.getSupportedWhiteBalance();
		if ( supportedWhitBalanceList != null )
		{
			len = supportedWhitBalanceList.size();
			for ( int i = 0; i < len; i++ )
			{
				String tmpStr = supportedWhitBalanceList.get( i );
				writeToAppLog( " support WhiteBalance - " + tmpStr );
			}
		}
		else
		{
			writeToAppLog( " supportWhiteBalance return null" );					
		}

		int int_value = mSamsungCameraParametersEx.getMaxContrast();
		writeToAppLog( " maxContrast=" + int_value );

		int_value = mSamsungCameraParametersEx.getMinContrast();
		writeToAppLog( " minContrast=" + int_value );

		int_value = mSamsungCameraParametersEx.getMaxExposureCompensation();
		writeToAppLog(" maxExposureCompensation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMinExposureCompensation();
		writeToAppLog(" minExposureCompensation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMaxFlashCompensation();
		writeToAppLog(" maxFlashCompensation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMinFlashCompensation();
		writeToAppLog(" minFlashCompensation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMaxSaturation();
		writeToAppLog(" maxSaturation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMinSaturation();
		writeToAppLog(" minSaturation=" + int_value);

		int_value = mSamsungCameraParametersEx.getMaxSharpness();
		writeToAppLog(" maxSharpness=" + int_value);

		int_value = mSamsungCameraParametersEx.getMinSharpness();
		writeToAppLog(" minSharpness=" + int_value);
		
		int_value = mSamsungCameraParametersEx.getMaxZoom();
		writeToAppLog(" maxZoom=" + int_value);

		writeToAppLog( " end find Samsung Support function" );					

	}
	
	/**
	 * Logs each current value the Samsung SDK reports; it reads only.
	 */
	private void findCurrentSamsungSetting()
	{
		writeToAppLog(" start findCurrentSamsungSetting");
		
		int intValue = mSamsungCameraParametersEx.getAperture();
		writeToAppLog(" aperture=" + intValue);

		boolean boolValue = mSamsungCameraParametersEx.getAutoContrast();
		writeToAppLog(" autoContrast " + boolValue );
		
		intValue = mSamsungCameraParametersEx.getChangedStatusFlags();
		writeToAppLog(" changeStatusFgs=" + intValue);

		intValue = mSamsungCameraParametersEx.getContrast();
		writeToAppLog(" contrast=" + intValue);

		intValue = mSamsungCameraParametersEx.getCurrentAperture();
		writeToAppLog(" currentAperture=" + intValue);

		intValue = mSamsungCameraParametersEx.getCurrentExposureValue();
		writeToAppLog(" currentExposureValue=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getCurrentIso();
		writeToAppLog(" currentIso=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getCurrentShutterSpeed();
		writeToAppLog(" currentShutterSpeed=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getExposureCompensation();
		writeToAppLog(" exposureCompensation=" + intValue);
		
		float floatValue = mSamsungCameraParametersEx.getExposureCompensationStep();
		writeToAppLog(" exposureCompensationStep=" + floatValue);

		intValue = mSamsungCameraParametersEx.getFlashCompensationValue();
		writeToAppLog(" flashCompensation=" + intValue);
		
		floatValue = mSamsungCameraParametersEx.getFlashCompensationStep();
		writeToAppLog(" flashCompensationStep=" + floatValue);
		
		String strValue = mSamsungCameraParametersEx.getFlashMode();
		writeToAppLog(" flashMode=" + strValue);
		
		strValue = mSamsungCameraParametersEx.getFlashStatus();
		writeToAppLog(" flashStatus=" + strValue);
		
		floatValue = mSamsungCameraParametersEx.getFocalLength();
		writeToAppLog(" focalLength=" + floatValue);
		
		boolValue = mSamsungCameraParametersEx.getFocusAssistLamp();
		writeToAppLog(" focusAssistLamp=" + boolValue);
		
		strValue = mSamsungCameraParametersEx.getFocusMode();
		writeToAppLog(" focusMode=" + strValue);
		
		intValue = mSamsungCameraParametersEx.getIso();
		writeToAppLog(" iso=" + intValue);
		
		boolValue = mSamsungCameraParametersEx.getOis();
		writeToAppLog(" ois=" + boolValue);
		
		strValue = mSamsungCameraParametersEx.getOpticalZoomStatus();
		writeToAppLog(" opticalZoomStatus=" + strValue);
		
		intValue = mSamsungCameraParametersEx.getSaturation();
		writeToAppLog(" saturation=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getSharpness();
		writeToAppLog(" sharpness=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getShutterSpeed();
		writeToAppLog(" shutterSpeed=" + intValue);
		
		intValue = mSamsungCameraParametersEx.getZoom();
		writeToAppLog(" zoom=" + intValue);
		
		strValue = mSamsungCameraParametersEx.getShootingMode();
		writeToAppLog(" shootingMode=" + strValue);
		
		strValue = mSamsungCameraParametersEx.getSceneMode();
		writeToAppLog(" sceneMode=" + strValue);
		
		writeToAppLog(" end findCurrentSamsungSetting");
	}
	
	/**
	 * Pushes the preview-time shooting mode, aperture, shutter speed and ISO. Each is sent only
	 * when its Checked flag is set and the camera's current value differs, and each change is
	 * followed at once by updateParameters.
	 */
	private void updatePreviewSamsungCameraParameters()
	{
		writeToAppLog( " start updatePreviewSamsungCameraParameters" );
		
		if ( shootingModeCheckedPreview )
		{
			String strTemp2 = mSamsungCameraParametersEx.getShootingMode();
			
			// Preference names map to SDK modes: Program to program, Aperture Priority Mode to a,
			// Shutter Priority Mode to s, Manual Mode to m, and anything else to program.
			if ( strShootingModePreview.equalsIgnoreCase( "Program" ) )
			{						// set shooting mode to program
				if ( !strTemp2.equalsIgnoreCase( "program" ) )
				{
					mSamsungCameraParametersEx.setShootingMode( "program" );
					// synchronize parameter to hardware
					mSamsungCameraParametersEx.updateParameters( );
					writeToAppLog(" set preview ShootingMode to Program");
				}
				else
				{
					writeToAppLog(" preview ShootingMode no change - Program");
				}
			}
			else
			{
				if ( strShootingModePreview.equalsIgnoreCase( "Aperture Priority Mode" ) )
				{				// set shooting mode to aperture
					if ( !strTemp2.equalsIgnoreCase( "a" ) )
					{
						mSamsungCameraParametersEx.setShootingMode( "a" );
						// synchronize parameter to hardware
						mSamsungCameraParametersEx.updateParameters( );
						writeToAppLog(" set preview ShootingMode to Aperture Priority");
					}
					else
					{
						writeToAppLog(" preview ShootingMode no change - Aperture Priority");
					}
				}
				else
					if ( strShootingModePreview.equalsIgnoreCase( "Shutter Priority Mode" ) )
					{				// set shooting mode to shutter speed
						if ( !strTemp2.equalsIgnoreCase( "s" ) )
						{
							mSamsungCameraParametersEx.setShootingMode( "s" );
							// synchronize parameter to hardware
							mSamsungCameraParametersEx.updateParameters( );
							writeToAppLog(" set preview ShootingMode to Shutter Priority Mode");
						}
						else
						{
							writeToAppLog(" preview ShootingMode no change - Shutter Priority");
						}
					}
					else
						if ( strShootingModePreview.equalsIgnoreCase( "Manual Mode" ) )
						{			// shooting mode is Manual Mode
							if ( !strTemp2.equalsIgnoreCase( "m" ) )
							{
								mSamsungCameraParametersEx.setShootingMode( "m" );
								// synchronize parameter to hardware
								mSamsungCameraParametersEx.updateParameters();
								writeToAppLog(" set preview ShootingMode to Manual Mode");
							}
							else
							{
								writeToAppLog(" preview ShootingMode no change - Manual Mode");
							}
						}
						else
						{
							// default is set to Program Mode
							if ( !strTemp2.equalsIgnoreCase( "program" ) )
							{
								mSamsungCameraParametersEx.setShootingMode( "program" );
								// synchronize parameter to hardware
								mSamsungCameraParametersEx.updateParameters( );
								writeToAppLog(" set preview ShootingMode to Program");
							}
							else
							{
								writeToAppLog(" preview ShootingMode no change - Program");
							}
						}
			}
		}

		if ( apertureCheckedPreview )
		{
			// The aperture is sent in tenths, so 4.5 becomes 45; it is compared with
			// getCurrentAperture, while getAperture is only logged.
			int tmpInt = ( int ) ( (Float.valueOf( strAperturePreview ) ) * 10 );
			int tmpInt2 = mSamsungCameraParametersEx.getCurrentAperture();
			
			int tmpInt1 = mSamsungCameraParametersEx.getAperture();
			if ( tmpInt != tmpInt2 )
			{
				mSamsungCameraParametersEx.setAperture( tmpInt );
				// synchronize parameter to hardware
				mSamsungCameraParametersEx.updateParameters( );
				writeToAppLog(" set preview Aperture to " + tmpInt );
			}
			else
			{
				writeToAppLog(" preview aperture no change - currentAperture=" + tmpInt2 +
						" get Aperture= " + tmpInt1 );
			}
		}

		// A shutter speed of auto is skipped entirely; any other value must be an integer string.
		if ( shutterSpeedCheckedPreview && ! strShutterSpeedPreview.equalsIgnoreCase( "auto" ) )
		{
			int tmpInt = Integer.valueOf( strShutterSpeedPreview );
			int tmpInt2 = mSamsungCameraParametersEx.getShutterSpeed();
			if ( tmpInt != tmpInt2 )
			{
				mSamsungCameraParametersEx.setShutterSpeed( tmpInt );
				// synchronize parameter to hardware
				mSamsungCameraParametersEx.updateParameters( );
				writeToAppLog(" set preview ShutterSpeed to " + tmpInt );
			}
			else
			{
				writeToAppLog(" preview ShuuerSpeed no change - shutter=" + tmpInt2 );
			}
		}

		if ( isoCheckedPreview )
		{
			int tmpInt = mSamsungCameraParametersEx.getIso();
			// ISO auto is sent as 0; any other value must be an integer string.
			if ( strIsoPreview.equalsIgnoreCase( "auto" ) )
			{
				if ( tmpInt != 0 )
				{
					mSamsungCameraParametersEx.setIso( 0 );
					// synchronize parameter to hardware
					mSamsungCameraParametersEx.updateParameters( );
					writeToAppLog(" set Preview ISO to 0 - auto" );
				}
				else
				{
					writeToAppLog(" Preview ISO no change - ISO auto" );
				}
			}
			else
			{
				int tmpInt1 = Integer.valueOf( strIsoPreview );
				if ( tmpInt1 != tmpInt )
				{
					mSamsungCameraParametersEx.setIso( tmpInt1 );
					// synchronize parameter to hardware
					mSamsungCameraParametersEx.updateParameters( );
					writeToAppLog(" set Preview ISO to " + tmpInt1 );
				}
				else
				{
					writeToAppLog(" Preview ISO no change iso=" + tmpInt1 );
				}
			}				
		}

		writeToAppLog( " end updatePreviewSamsungCameraParameters" );
		return;
	}

	/**
	 * Uses the same mapping and comparisons as the preview version, driven by the take-photo
	 * settings. Aperture, shutter speed and a fixed ISO are set without their own
	 * updateParameters, and the final updateParameters call pushes them before takePicture runs.
	 */
	private void updateTakePhotoSamsungCameraParameters( )
	{
		writeToAppLog(" start updateTakePhotoSamsungCameraParameters" );
		if ( shootingModeChecked )
		{
			String strTemp2 = mSamsungCameraParametersEx.getShootingMode();
			
			if ( strShootingMode.equalsIgnoreCase( "Program" ) )
			{						// set shooting mode to program
				if ( !strTemp2.equalsIgnoreCase( "program" ) )
				{
					mSamsungCameraParametersEx.setShootingMode( "program" );
					// synchronize parameter to hardware
					mSamsungCameraParametersEx.updateParameters( );
					writeToAppLog(" set ShootingMode to Program");
				}
				else
				{
					writeToAppLog(" ShootingMode no change - Program");
				}
			}
			else
			{
				if ( strShootingMode.equalsIgnoreCase( "Aperture Priority Mode" ) )
				{				// set shooting mode to aperture
					if ( !strTemp2.equalsIgnoreCase( "a" ) )
					{
						mSamsungCameraParametersEx.setShootingMode( "a" );
						// synchronize parameter to hardware
						mSamsungCameraParametersEx.updateParameters( );
						writeToAppLog(" set ShootingMode to Aperture Priority");
					}
					else
					{
						writeToAppLog(" ShootingMode no change - Aperture Priority");
					}
				}
				else
					if ( strShootingMode.equalsIgnoreCase( "Shutter Priority Mode" ) )
					{				// set shooting mode to shutter speed
						if ( !strTemp2.equalsIgnoreCase( "s" ) )
						{
							mSamsungCameraParametersEx.setShootingMode( "s" );
							// synchronize parameter to hardware
							mSamsungCameraParametersEx.updateParameters( );
							writeToAppLog(" set ShootingMode to Shutter Priority Mode");
						}
						else
						{
							writeToAppLog(" ShootingMode no change - Shutter Priority");
						}
					}
					else
						if ( strShootingMode.equalsIgnoreCase( "Manual Mode" ) )
						{			// shooting mode is Manual Mode
							if ( !strTemp2.equalsIgnoreCase( "m" ) )
							{
								mSamsungCameraParametersEx.setShootingMode( "m" );
								// synchronize parameter to hardware
								mSamsungCameraParametersEx.updateParameters();
								writeToAppLog(" set ShootingMode to Manual Mode");
							}
							else
							{
								writeToAppLog(" ShootingMode no change - Manual Mode");
							}
						}
						else
						{
							// default is set to Program Mode
							if ( !strTemp2.equalsIgnoreCase( "program" ) )
							{
								mSamsungCameraParametersEx.setShootingMode( "program" );
								// synchronize parameter to hardware
								mSamsungCameraParametersEx.updateParameters( );
								writeToAppLog(" set ShootingMode to Program");
							}
							else
							{
								writeToAppLog(" ShootingMode no change - Program");
							}
						}
			}
		}

		if ( apertureChecked )
		{
			int tmpInt = ( int ) ( ( Float.valueOf( strAperture ) ) * 10 );
			int tmpInt2 = mSamsungCameraParametersEx.getCurrentAperture();
			
			int tmpInt1 = mSamsungCameraParametersEx.getAperture();
			if ( tmpInt != tmpInt2 )
			{
				mSamsungCameraParametersEx.setAperture( tmpInt );
				writeToAppLog(" set Aperture to " + tmpInt );
			}
			else
			{
				writeToAppLog(" aperture no change - currentAperture=" + tmpInt2 +
						" get Aperture= " + tmpInt1 );
			}
		}

		if ( shutterSpeedChecked && ! strShutterSpeed.equalsIgnoreCase( "auto" ) )
		{
			int tmpInt = Integer.valueOf( strShutterSpeed );
			int tmpInt2 = mSamsungCameraParametersEx.getShutterSpeed();
			if ( tmpInt != tmpInt2 )
			{
				mSamsungCameraParametersEx.setShutterSpeed( tmpInt );
				writeToAppLog(" set ShutterSpeed to " + tmpInt );
			}
			else
			{
				writeToAppLog(" ShuuerSpeed no change - shutter=" + tmpInt2 );
			}
		}

		if ( isoChecked )
		{
			int tmpInt = mSamsungCameraParametersEx.getIso();
			if ( strIso.equalsIgnoreCase( "auto" ) )
			{
				if ( tmpInt != 0 )
				{
					mSamsungCameraParametersEx.setIso( 0 );
					// synchronize parameter to hardware
					mSamsungCameraParametersEx.updateParameters( );
					writeToAppLog(" set ISO to 0 - auto" );
				}
				else
				{
					writeToAppLog(" ISO no change - ISO auto" );
				}
			}
			else
			{
				int tmpInt1 = Integer.valueOf( strIso );
				if ( tmpInt1 != tmpInt )
				{
					mSamsungCameraParametersEx.setIso( tmpInt1 );
					writeToAppLog(" set ISO to " + tmpInt1 );
				}
				else
				{
					writeToAppLog(" ISO no change iso=" + tmpInt1 );
				}
			}				
		}

		// synchronize parameter to hardware
		mSamsungCameraParametersEx.updateParameters();

		writeToAppLog( " end updateTakePhotoSamsungCameraParameters" );
		return;
	}

	/**
	 * Appends one timestamped line to log/Application.log, opening and closing the file on every
	 * call. The extra carriage return and line feed after println leave a blank line between
	 * entries. If the log directory is missing, the open fails and the message is dropped after a
	 * stack trace.
	 */
	private void writeToAppLog( String strMsg )
	{
		// append a time-stamped line to the application log file
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US );
		String strLogTime = dateFormat.format( new Date() );

		File logFile = new File( getExternalFilesDir( null ), "log/Application.log" );
		
		try {
			FileOutputStream of = new FileOutputStream( logFile, true );
			PrintWriter pw = new PrintWriter( of );
			pw.println( strLogTime + ": " + TAG + strMsg + "\r\n" );
			pw.flush( );
			pw.close( );
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

	} 	
}
