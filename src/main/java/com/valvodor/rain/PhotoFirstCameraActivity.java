/*
 * Runs a take-the-photo-first capture screen. onCreate reads preferences, picks the storage root
 * strSDPath, creates the temporary photo folders and opens PreviewMainActivity at once; when that
 * returns OK, the last saved file name is read from shared preferences and tmp.jpg is shown as the
 * preview. The Done button opens the ID entry screen chosen by pref_scanid_prompt_me, and its OK
 * result closes this activity with RESULT_OK. A second path starts an external camera app and
 * watches its DCIM folder with MyFileObserver; a CREATE followed by CLOSE_WRITE makes
 * saveDeftAppAllImages resize the picture, copy it into the temporary folders and record the names
 * in preferences. strSDPath, strDCIMPath and the JPEG quality strings are set by onCreate and
 * useDefaultCameraApp and read later by the save methods, so those two must run before any image
 * is saved.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reports to its caller through setResult: RESULT_OK once an ID entry screen has confirmed,
 * RESULT_CANCELED on Back, on the back button or when the camera screen is cancelled.
 */
public class PhotoFirstCameraActivity extends Activity {
	private static final String TAG = "PhptoTouch - PhotoFirstCameraActivity ";
	/**
	 * Folder names are appended to strSDPath when building File paths, which is why they carry a
	 * leading slash.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR = "/photoOrg";

	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	/**
	 * Temporary folders under strSDPath: the first receives the resized upload copy and the second
	 * the untouched camera original, the latter only when SFTP copying is enabled.
	 */
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";

    private Context context;
    /**
     * Starts true so that onCreate opens the camera straight away; onCreate clears it, and
     * setAppLogoFg lets it be set again from outside.
     */
    private boolean appLogoFg = true;

	private String account;
	private String locationid;
	private String strIDs;
	private boolean uploadPhotosFg;
	private String strUploadJpegQuality;
	private String strSmbJpegQuality;
	private String strSftpJpegQuality;
	private boolean checkCopyToSftpServer;
	/**
	 * Overwritten by resizeImage from pref_max_pixels before every resize, so this initial value
	 * only holds until the first resize.
	 */
	private int outImageWidth = 1920;	// define output image width;
	private int outImageHeight = 1440;	// define output image height

	/**
	 * Filled by useDefaultCameraApp when saving to external SD; strDCIMPath is the folder the file
	 * observer watches and the save methods read camera files from.
	 */
	private String strExtSDDCIMPath;
	private String strImgFileName;
	private String strOrgImgFileName;
	private String strXmlFileName;
	private String strFileCreateTime;
	private String strDCIMPath;
	private String strSDPath;
	private String dspimg;
	private boolean takePhotoFirstFg;

	private String strScanIdPromptMe;
	private String strBarcodeAll;
	private String[] strArrayBarcodes;
	private String strBarcodeOrgImgFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;

    private Uri turi;
    private Button takePictureButton;
    private Button doneButton;
    private Button backButton;

	/**
	 * strMaxPixels is read again from preferences on every resizeImage call; bSaveToExtSD chooses
	 * between the stored external SD path and the app's external files folder.
	 */
	private String strExtSDValvodorPath;
	public String strMaxPixels;
	private boolean bSaveToExtSD;
	
	// check if the File has created or not
	private int fileCreatedFg = 0;
	/**
	 * Kept in a field so the observer stays referenced while it watches; a FileObserver that is
	 * garbage collected stops delivering events.
	 */
	MyFileObserver fileObserver;
	
    //register broadcast filter
    IntentFilter filter;
    // register upload service broadcast receiver
    CheckUploadStatus.UploadReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraactivity);
		
		writeToAppLog(" - onCreate()");		
		// get preference
		context = getApplicationContext();
		// Every value falls back to a default when its key is missing; the three quality strings
		// are later parsed with Integer.valueOf, so a non-numeric stored value would throw during
		// resizeImage.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		account = prefs.getString("pref_signin_account", getString(R.string.default_account));
		locationid = prefs.getString("pref_signin_locationid", getString(R.string.default_locationid));
		strIDs = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		strSmbJpegQuality = prefs.getString("pref_smb_jpeg_quality", "75");
		strUploadJpegQuality= prefs.getString("pref_upload_jpeg_quality", "75");
		strSftpJpegQuality = prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, "75");
		writeToAppLog(" strSmbJpegQuality=" + strSmbJpegQuality + " strSftpJpegQuality=" + strSftpJpegQuality);
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		// With external SD saving the stored path is used as is; otherwise the app-specific
		// external files folder is the root for all photo folders.
		if (bSaveToExtSD) {
			strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
				
    	// make dir to store JPEG files
    	if (takePhotoFirstFg) {
	    	File dir = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP);
			if (!dir.exists()) {
				if (!dir.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create " + dir.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
			
			// The original-image folder is needed only when originals are copied for SFTP,
			// matching the condition in saveDeftAppAllImages.
			if (checkCopyToSftpServer) {
				File dir2 = new File(strSDPath, PHOTO_ORG_DIR_TMP);
				if (!dir2.exists()) {
					if (!dir2.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create " + dir2.getAbsolutePath() + "\nPlease contact Admin.");
					}
				}
			}    	
    	}
    	
    	// reset pref_last_barcode_org_img_id in barcode mode with SFTP copy
    	if (strScanIdPromptMe.equalsIgnoreCase("Barcodes") && checkCopyToSftpServer) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("pref_last_barcode_org_img_id", 0);
	    	editor.commit();
    	}


    	// set the header image
    	File imageFile = new File(getExternalFilesDir(null), "banner/header.png");
    	if (imageFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/header.png");
			ImageView myImage = (ImageView) findViewById(R.id.imageView1);
			myImage.setImageBitmap(myBitmap);
    	}


    	// initial display valvodor logo
    	ImageView myImage = (ImageView) findViewById(R.id.imgPreview);
    	myImage.setImageResource(R.drawable.phototouchlogo);
    	writeToAppLog(" display valvodor logo");

        // Opening the camera from onCreate means the user lands in the preview screen immediately;
        // its result is handled under REQCODE_CAMERA in onActivityResult.
        if (appLogoFg) {
        	appLogoFg = false;
			// start take picture
			Intent intent = new Intent(PhotoFirstCameraActivity.this, PreviewMainActivity.class);			
			startActivityForResult(intent, CDefPref.REQCODE_CAMERA);    	        	
        }
		
        takePictureButton = (Button) findViewById(R.id.TakePictureButton);        
        takePictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// start take picture
				Intent intent = new Intent(PhotoFirstCameraActivity.this, PreviewMainActivity.class);			
				startActivityForResult(intent, CDefPref.REQCODE_CAMERA);				
			}        	
        });

        doneButton= (Button) findViewById(R.id.doneButton);        
        doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done click
				if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") ) {
					Intent intent = new Intent(PhotoFirstCameraActivity.this, BarcodeEntry.class);			
					startActivityForResult(intent, CDefPref.REQCODE_PHOTO_FIRST_CAMERA);
				} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") ) {
					// start e-mail entry Activity
					Intent intent = new Intent(PhotoFirstCameraActivity.this, EmailEntry.class);			
					startActivityForResult(intent, CDefPref.REQCODE_PHOTO_FIRST_CAMERA);
				} else if (strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
					// start e-mail entry Activity
					Intent intent = new Intent(PhotoFirstCameraActivity.this, EmailMoreEntry.class);
					startActivityForResult(intent, CDefPref.REQCODE_PHOTO_FIRST_CAMERA);
				}
			}        	
        });
        
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// Leaving by this button tells the caller nothing was completed.
				setResult(RESULT_CANCELED);				
				finish();
        	}
        });
		return;
	}

	/**
	 * The key read depends on uploadPhotosFg, mirroring which save method ran: with upload on the
	 * resized copy's name, otherwise the original's name. The result is null when nothing has been
	 * saved yet, which updateDspImg checks.
	 */
	private void updatePhotoFirstImgPath() {		
		//get filename by assigned key, if the key is not used, assign default value
		
		strImgFileName = PreferenceManager.getDefaultSharedPreferences(context).getString(uploadPhotosFg ? "pref_last_photo_first_img_path" : "pref_last_photo_first_org_img_path", null);
		dspimg = strImgFileName;
		writeToAppLog(" - updateImgPath strImgFileName = " + strImgFileName);
		return;
	}
	
	/**
	 * Chooses the folder with the same rule as saveDeftAppAllImages (upload copy, else original
	 * when SFTP copying is on, else upload copy) and only checks that the file exists; the picture
	 * actually shown is tmp.jpg in the app's external files folder.
	 */
	private void updateDspImg() {		
		ImageView myImage = (ImageView) findViewById(R.id.imgPreview);

        //to check strImgFileName not null;
		writeToAppLog(" - in updateDspImg strSDPath=" + strSDPath);
        if (strImgFileName != null) {
        	writeToAppLog(" - updatDspImg strImgFileName = " + PHOTO_UPLOAD_DIR_TMP + "/" +strImgFileName );
        	File imageFile;
        	if (uploadPhotosFg) {
	        	imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP + "/" +strImgFileName);
        	} else {
        		if ( checkCopyToSftpServer) {
        			imageFile = new File(strSDPath, PHOTO_ORG_DIR_TMP + "/" +strImgFileName);
        		} else {
        			imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP + "/" +strImgFileName);
        		}
        	}
        	if (imageFile.exists()) {
        		// Setting a resource first clears the ImageView's stored URI, so the next
        		// setImageURI with the unchanged tmp.jpg path decodes the file again instead of
        		// being skipped as unchanged.
        		myImage.setImageResource(R.drawable.phototouchlogo);
        		File file = new File(getExternalFilesDir(null), "tmp.jpg");
        		turi = Uri.fromFile(file);
        		myImage.setImageURI(turi);
        		writeToAppLog(" - updatDspImg imageFile = " + imageFile.getAbsolutePath() + "filename=" + file.getAbsolutePath() );
        	}
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// REQCODE_CAMERA answers from PreviewMainActivity; REQCODE_PHOTO_FIRST_CAMERA answers from
		// whichever ID entry screen Done started.
		switch (requestCode) 
		{
			case CDefPref.REQCODE_CAMERA:
				// return from Camera
				writeToAppLog(" in OnActivityResult REQCODE_CAMERA");
				// OK means a photo was saved, so the stored file name is reloaded before the
				// preview is redrawn.
				if (resultCode == RESULT_OK) {
					writeToAppLog(" in REQCODE_CAMERA RESULT_OK");

					//get filename by assigned key, if the key is not used, assign default value
					updatePhotoFirstImgPath();
					updateDspImg();
					
				}
				else if (resultCode == RESULT_FIRST_USER) {
					// take picture again
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable()
					{
						public void run() {
							writeToAppLog(" in run before call PreviewActivity");

							Intent intent = new Intent(PhotoFirstCameraActivity.this, PreviewMainActivity.class);
							startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
							writeToAppLog(" in run after call PreviewActivity");
						}
					}, Integer.valueOf(400));
				} else if (resultCode == RESULT_CANCELED) {
					// end the activity
					writeToLog(null, null, " Canceled");
					writeToAppLog("in REQCODE_CAMERA RESULT_CANCEL");
					setResult(RESULT_CANCELED);				
					finish();
				}
				break;				
			case CDefPref.REQCODE_PHOTO_FIRST_CAMERA:
				// return from the ID entry activity
				writeToAppLog(" in OnActivityResult REQCODE_PHOTO_FIRST_CAMERA");
				// Only a confirmed ID entry ends the flow; any other result leaves this screen
				// open so the user can press Done or retake.
				if (resultCode == RESULT_OK) {
					writeToAppLog(" in REQCODE_PHOTO_FIRST_CAMERA RESULT_OK");
					setResult(RESULT_OK);				
					finish();
				} else {
					writeToLog(null, null, " Canceled");
					writeToAppLog("in REQCODE_CAMERA RESULT_CANCEL");
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Back is reported to the caller as RESULT_CANCELED, the same as the back button.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		writeToAppLog(" onBackPressed");
		setResult(RESULT_CANCELED);				
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		writeToAppLog(" onDestory");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		writeToAppLog(" onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		writeToAppLog(" onResume");
	}
	
	/**
	 * Appends one block to log/CollectedDataFile.txt: a timestamp followed by "=> [{", the image
	 * name, the XML name and "Take Photo was " plus strFg, then "}]". Null arguments are written
	 * as the text "null"; a missing log folder raises an IOException that is caught and printed.
	 */
	private void writeToLog(String strImage, String strXml, String strFg) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime= formatter.format(new Date());
		
		try {
			File file = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write((dateTime + " => [{\r\n").getBytes());
			fos.write(("imagefilename=" + strImage + "\r\n").getBytes());
			fos.write(("xmlfilename=" + strXml + "\r\n").getBytes());
			fos.write(("Take Photo was " + strFg + "\r\n").getBytes());
			fos.write("\r\n".getBytes());
			fos.write("}]\r\n".getBytes());
			fos.close();				
		} catch (IOException e) {
			e.printStackTrace();
		}

		return;
	}
    

	/**
	 * Chooses the DCIM camera folder (under the external SD found by findExtSDcard, or the public
	 * DCIM folder), launches the camera app of one fixed package if it is installed, and starts
	 * watching that folder whether or not the launch succeeded.
	 */
	private void useDefaultCameraApp() {
		writeToAppLog("in useDefaultCameraApp");
				
        String strExtSDPath;
    	strExtSDPath = findExtSDcard();
    	if (bSaveToExtSD) {
    		strExtSDDCIMPath = strExtSDPath + "/DCIM/Camera";
    		strDCIMPath = strExtSDDCIMPath;  //for start default camera App
    	} else {
    		File mDir;
    		mDir = getExternalFilesDir(null);
    		strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
    	}
    	writeToAppLog("strDCIMPath=" + strDCIMPath);


		// getLaunchIntentForPackage returns null when that package is not installed or has no
		// launcher entry, which the null check below handles.
		Intent mIntent = getPackageManager().	// get default camera package name
				getLaunchIntentForPackage("com.sec.android.app.camera");
		if (mIntent != null) {
			startActivity(mIntent);		// call default camera
			writeToAppLog("startActivity-mIntent");
		} else {
			writeToAppLog("startActivity-mIntent == null");
		}
		
		// start file observer to search for created file's
		fileObserver = new MyFileObserver(strDCIMPath);
		fileObserver.startWatching();
		
		return;
	}
		
	/**
	 * Watches one folder and turns a freshly written file into saved images. onEvent runs on the
	 * observer's own thread, not the UI thread, which is why copyFile posts its dialog with
	 * runOnUiThread.
	 */
	public class MyFileObserver extends FileObserver {

		public MyFileObserver(String pathToWatch) {
			super(pathToWatch);
			
			writeToAppLog("FileObserver - Path=" + pathToWatch);
		}

		@Override
		public void onEvent(int event, String path) {
			
		// The switch compares the whole event mask, so an event carrying extra flag bits falls
		// through to default and is only logged.
		switch (event) {
			case FileObserver.ACCESS:
				writeToAppLog("ACCESS: " + path);
				break;

			case FileObserver.MODIFY:
				writeToAppLog("MODIFY: " + path);
				break;

			case FileObserver.CLOSE_WRITE:
			
				// Only a CLOSE_WRITE that follows a CREATE saves the file; a file that is
				// rewritten without being created, or closed a second time, is logged but not
				// processed.
				if (fileCreatedFg == 1) {
					writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
					saveDeftAppAllImages(path);					
				} else if (fileCreatedFg == 2){
					writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
				} else  {
					writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
				}
				// mark the created file as handled
				fileCreatedFg = 2;

				writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
				
				// check SFTP upload
				if (checkCopyToSftpServer) {
					if (! isSftpShareServiceRunning() ) {						
						//start the intent to upload photo
						Intent intent = new Intent(PhotoFirstCameraActivity.this, SftpShareService.class);
						startService(intent);		    		
					}
	    			writeToAppLog(" send to SFTP for Print ");
				}						
				break;

			case FileObserver.OPEN:
				writeToAppLog("OPEN: " + path);
				break;

			case FileObserver.CREATE:
				// Marks that a new file appeared, so the next CLOSE_WRITE is treated as the
				// finished picture.
				fileCreatedFg = 1;
				writeToAppLog("CREATE: " + path + " FG=" + fileCreatedFg);
				break;		

			case FileObserver.DELETE:
				writeToAppLog("DELETE: " + path);
				break;			

			default:
				writeToAppLog("default: " + path);
				break;
		}
		return;
		}
	}	
	
	/**
	 * Copies tmp640.jpg, which resizeImage writes, so resizeImage must run first; the copy keeps
	 * the camera file's name inside the temporary upload folder.
	 */
	private void saveDeftAppPhotoFirstImage(String filename) {
		writeToAppLog(" in saveDeftAppPhotoFirstImage");		

		strImgFileName = filename;
		//copy tmp640.jpg to UPLOAD_DIR
		File fileFrom = new File(getExternalFilesDir(null), "tmp640.jpg");
		File fileTo = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP + "/" + strImgFileName);
		copyFile(fileFrom, fileTo);
		saveDeftAppPhotoFirstImgPath();
		return;
	}

    /**
     * commit writes synchronously, so the name is stored before onActivityResult or another screen
     * reads pref_last_photo_first_img_path.
     */
    private void saveDeftAppPhotoFirstImgPath() {	
		Context context1 = getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    	SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pref_last_photo_first_img_path", strImgFileName);    			

    	editor.commit();
		return;
	}

	/**
	 * Copies the camera file from strDCIMPath unchanged into the temporary original folder, then
	 * records its name under pref_last_photo_first_org_img_path.
	 */
	private void saveDeftAppPhotoFirstOrgImage(String filename) {
		
		writeToAppLog(" in saveDeftAppPhotoFirstOrgImage");		
		strOrgImgFileName = filename;
		//copy the original camera image to ORG_DIR
		File fileFrom = new File(strDCIMPath, filename);
		File fileTo = new File(strSDPath, PHOTO_ORG_DIR_TMP + "/" + strOrgImgFileName);
		copyFile(fileFrom, fileTo);
		
		writeToAppLog(" saveDeftAppPhotoFirstOrgImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());
		saveDeftAppPhotoFirstOrgImgPath();

		return;
	}
	
    private void saveDeftAppPhotoFirstOrgImgPath() {
	
		Context context1 = getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context1);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("pref_last_photo_first_org_img_path", strOrgImgFileName);    			

    	editor.commit();
		return;
	}

	/**
	 * Decodes the camera file, rotates it by its EXIF orientation, scales it to outImageWidth and
	 * writes tmpA.jpg (full-size rotated, SFTP quality) and tmp640.jpg (upload copy, upload
	 * quality) into the app's external files folder.
	 */
	private void resizeImage(String filePath) {
		writeToAppLog(" - in resizeImage( filePath ) = " + filePath);
			
			Bitmap mutBmp = null;
			Bitmap bMap;
			Bitmap bMapRotate;
			Matrix matrix;
			BitmapFactory.Options options;
			ExifInterface exif;
			int orientationMode = 0;
			float scale;
			int height;
			
			Context context1 = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context1);
			// Any value other than the five listed sizes, including "ActualSize", sets 1920;
			// "ActualSize" is checked again below to skip scaling of the upload copy.
			strMaxPixels = prefs.getString("pref_max_pixels", "1280");
			if (strMaxPixels.equalsIgnoreCase("640")) {
				outImageWidth = 640;
			} else if (strMaxPixels.equalsIgnoreCase("960")) {
				outImageWidth = 960;
			} else if (strMaxPixels.equalsIgnoreCase("1280")) {
				outImageWidth = 1280;
			} else if (strMaxPixels.equalsIgnoreCase("1920")) {
				outImageWidth = 1920;
			} else if (strMaxPixels.equalsIgnoreCase("2048")) {
				outImageWidth = 2048;
			} else {
				outImageWidth = 1920;
			}

			// When the EXIF data cannot be read, orientationMode stays 0, which matches no
			// rotation case and uses the default branch without rotation.
			try {
				exif = new ExifInterface(filePath);
				orientationMode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,	ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				e.printStackTrace();
			}

			options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; the
			// same options are then reused for the real decode.
			options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, options);  // get image size

            writeToAppLog(" bmap width x height = " + Integer.toString(options.outWidth) + " x " + Integer.toString(options.outHeight));
            
            writeToAppLog(" before bMap decodeFile filePath=" + filePath);
            options.inMutable = true;  // must set/define
            options.inJustDecodeBounds = false; // must set/define
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            bMap = BitmapFactory.decodeFile(filePath, options);
            
            matrix = new Matrix();
            // The scale comes from the unrotated width. For a 4000x3000 image at 1280: scale =
            // 0.32 and height = 960, giving 1280x960 for normal and 180 degrees.
            scale = (float)(outImageWidth) / (float)options.outWidth;
            height = (int)( scale * (float)options.outHeight);

	        switch (orientationMode)
	        {
	            case ExifInterface.ORIENTATION_NORMAL: 
	            	bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
	            	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270: 
	                matrix.postRotate(270);
	            	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	            	// After a 90 or 270 degree turn the bitmap is upright, so width and height
	            	// swap: the 4000x3000 example becomes 960x1280, keeping the long side at
	            	// outImageWidth.
	            	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180: 
	                matrix.postRotate(180);
	            	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	            	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90: 
	                matrix.postRotate(90);
	            	bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	            	mutBmp = Bitmap.createScaledBitmap(bMapRotate, height, outImageWidth, true);
	                break;
	            default: 
	            	bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
	            	mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, height, true);
	        }
	        
	        if (mutBmp != null) {
	        	writeToAppLog(" - mutBmp OK h= " + Integer.toString(height) + "scale " + Float.toString(scale));
	        }
 
	        // prepare output jpeg
	        try {
	        	// tmpA.jpg always gets the full-size rotated bitmap, compressed with the SFTP
	        	// quality setting.
	        	File file = new File(getExternalFilesDir(null), "tmpA.jpg");
            	String strTmpFile = file.getAbsolutePath();
	        	writeToAppLog(" - resizeImage rotate img save to tmpA.jpg");
	    		FileOutputStream outStream = new FileOutputStream(strTmpFile);
	        	bMapRotate.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strSftpJpegQuality), outStream);

	        	outStream.flush();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				writeToAppLog(" - resizeImage tmpA.jpg FileNotFoundException e = " + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				writeToAppLog(" - resizeImage tmpA.jpg IOException e = " + e.getMessage());
			}
	        

	        // prepare upload jpeg
			if (strMaxPixels.equalsIgnoreCase("ActualSize")) {
				try {
					File file = new File(getExternalFilesDir(null), "tmp640.jpg");
					String strTmpFile = file.getAbsolutePath();
					writeToAppLog(" - resizeImage rotate acture size img save to tmp640.jpg");
					FileOutputStream outStream = new FileOutputStream(strTmpFile);
					bMapRotate.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strUploadJpegQuality), outStream);

					outStream.flush();
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					writeToAppLog(" - resizeImage actural size tmp640.jpg FileNotFoundException e = " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					writeToAppLog(" - resizeImage actural size tmp640.jpg IOException e = " + e.getMessage());
				}
			} else {
				try {
					File file = new File(getExternalFilesDir(null), "tmp640.jpg");
					String strTmpFile = file.getAbsolutePath();
					writeToAppLog(" - resizeImage to tmp640.jpg size =" + Integer.toString(outImageWidth));
					FileOutputStream outStream = new FileOutputStream(strTmpFile);
					mutBmp.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strUploadJpegQuality), outStream);

					outStream.flush();
					outStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					writeToAppLog(" - resizeImage to tmp640.jpg FileNotFoundException e = " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					writeToAppLog(" - resizeImage to tmp640.jpg IOException e = " + e.getMessage());
				}
			}
			
			// free memory
			if ( bMapRotate != null) {
				bMapRotate.recycle();
			}				
			if ( mutBmp != null) {
				mutBmp.recycle();
			}				
			if ( bMap != null) {
				bMap.recycle();
			}				

		writeToAppLog(" - resizeImage end, imgfile= " + strImgFileName + "strXmlFileName = " + strXmlFileName);
		return;
	}
	
	/**
	 * Streams src into dst in 2048-byte chunks; read returns -1 at end of file, which ends the
	 * loop, and try-with-resources closes both streams even when a copy fails. An existing dst is
	 * overwritten.
	 */
	private void copyFile(File src, File dst) {

		writeToAppLog("copyFile src=" + src.getAbsolutePath() + " dst=" + dst.getAbsolutePath());
		try (InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			writeToAppLog("copyFile error e=" + e.toString());
			// The file observer copies on its own thread, and a dialog can only be shown from the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					writeToSdErrorMsgAlert("CameraActivity - copyFile error e=" + e.toString());
				}
			});
		}
		return;
	}

	public void setAppLogoFg(boolean fg) {
		appLogoFg = fg;
	}
	
	/**
	 * Shows a one-button warning at the bottom of the screen; it builds a dialog, so it has to be
	 * called on the UI thread.
	 */
	private void writeToSdErrorMsgAlert(String strMsg) {
    	
    	writeToAppLog(" -writeToSdErrorMsgAlert strMsg=" + strMsg);
    	
		AlertDialog alertDialog;
    	AlertDialog.Builder ad = new AlertDialog.Builder(PhotoFirstCameraActivity.this);
    	ad.setTitle("Warning");
    	ad.setMessage(strMsg)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
    	});
    	
    	alertDialog = ad.create();		        	    
    	alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    	alertDialog.show();
    }

	/**
	 * SECONDARY_STORAGE holds colon-separated mount paths; each readable, non-empty directory
	 * overwrites the result, so the last one in the list wins. Returns an empty string when the
	 * variable is unset or no path qualifies.
	 */
	private String findExtSDcard() {
    	writeToAppLog(" - in findExtSDCard");
    	String extFilePath = System.getenv("SECONDARY_STORAGE");
    	String strExtSD = "";
    	    	
    	if (extFilePath != null) {
    		writeToAppLog(" extFilePath=" + extFilePath);
    		String[] strArrayAllExtFiles = extFilePath.split(":");

       		for (int i = 0 ; i < strArrayAllExtFiles.length; i++) {
    			File extFile = new File (strArrayAllExtFiles[i]);
    			if (extFile.isDirectory() && extFile.canRead() && (extFile.listFiles().length > 0)) {
    				writeToAppLog(" canRead i=" + i + " extSD=" + strArrayAllExtFiles[i]);
    				strExtSD = strArrayAllExtFiles[i];
    			}
    		}    		
    	} else {
    		writeToAppLog(" secondExtFilePath is null");
    	}
     	    	
    	return strExtSD;
    }
	
	/**
	 * With upload on, or with upload off and no SFTP copy, the picture is resized and copied to
	 * the upload folder; with SFTP copy on, the original is copied as well. Upload off with SFTP
	 * on copies only the original, the same folder choice updateDspImg uses.
	 */
	private void saveDeftAppAllImages(String filename) {

		File camFile = new File(strDCIMPath, filename);
		writeToAppLog(" saveDeftAppAllImages");
		if (uploadPhotosFg) {
			resizeImage(camFile.getAbsolutePath());
			saveDeftAppPhotoFirstImage(filename);		// save image photo to upload folder
		} else {
			if (! checkCopyToSftpServer) {
				resizeImage(camFile.getAbsolutePath());
				saveDeftAppPhotoFirstImage(filename);		// save image photo to upload folder
			}
		}
		
		if (checkCopyToSftpServer) {
			writeToAppLog(" call saveDeftAppPhotoFirstOrgImage");
			saveDeftAppPhotoFirstOrgImage(filename);
		}
		
		// strImgFileName is updated only when the upload copy was made, so in original-only mode
		// the logged name is whatever an earlier save left there.
		writeToLog(strImgFileName, strXmlFileName, "Used");

		return;
	}
	
    /**
     * Matches running services by fully qualified class name, so the string must stay in step with
     * the service's package and class.
     */
    private boolean isUploadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.valvodor.rain.UploadService".equals(service.service.getClassName())) {
        		writeToAppLog(" isUploadServingRunning - true");
                return true;
            }
        }
		writeToAppLog(" isUploadServingRunning - false");
        return false;
    }
    
    private boolean isSftpShareServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.valvodor.rain.SftpShareService".equals(service.service.getClassName())) {
        		writeToAppLog(" isSftpShareServingRunning - true");
                return true;
            }
        }
		writeToAppLog(" isSftpShareServingRunning - false");
        return false;
    }
    
	/**
	 * Appends one timestamped line, prefixed with TAG, to log/Application.log. The extra "\r\n"
	 * after println leaves a blank line between entries; a missing log folder raises
	 * FileNotFoundException, which is caught and printed so logging never stops the caller.
	 */
	private void writeToAppLog(String msg) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    	String dateTime= formatter.format(new Date());
    	
    	try {
    		File file = new File(getExternalFilesDir(null), "log/Application.log");
    		FileOutputStream fos = new FileOutputStream(file, true);
    		PrintWriter pw = new PrintWriter(fos);
    		pw.println(dateTime + ": " + TAG + msg + "\r\n");
    		pw.flush();
    		pw.close();
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

    	return;
    }

}
