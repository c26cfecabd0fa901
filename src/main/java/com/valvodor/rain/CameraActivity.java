/*
 * Runs one photo session for a customer or ID list, using a counter kept in shared preferences
 * under PREF_NO_PHOTO_TAKE that the static noPhotoTake mirrors. onCreate reads the preferences,
 * records the storage root and opens PreviewMainActivity at once. Each result from the preview or
 * text screen comes back through onActivityResult, which reads the last saved file names from
 * preferences and redraws the preview. The session ends through doneFunction, deleteSession or the
 * text-entry result: each copies or deletes session files, starts UploadService and/or
 * SftpShareService, clears the session preferences and finishes. A second path watches a DCIM
 * camera folder with MyFileObserver, resizes each new photo into temporary JPEGs and copies them
 * under photo/ and photoOrg/ with prefixed names. Log lines are appended to files under log/ in
 * the app's external files directory.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Most settings are read into fields once in onCreate and used from there on; the photo counter is
 * the exception and is read again from preferences each time it changes.
 */
public class CameraActivity extends Activity {

	/**
	 * Prefixed to every line that writeToAppLog writes, so this activity's entries can be told
	 * apart in the shared Application.log.
	 */
	private static final String TAG = "ValvoDor - CameraActivity ";

	private Button takePictureButton;
	/**
	 * When true, this flag wins over checkCopyToSftpServer wherever the code picks a folder or a
	 * preference key, so photo/ is used even when SFTP copying is also on.
	 */
	private boolean uploadPhotosFg;
	/**
	 * Turns on the photoOrg/ copies of the original images and the start of SftpShareService at
	 * each point where new files appear.
	 */
	private boolean checkCopyToSftpServer;
	/**
	 * Read only in the cancel branch of the camera result, where it clears the customer and
	 * session preferences without ending the activity.
	 */
	private boolean continueTakePhotoFg;

	private TextView textView;
	/**
	 * Root for the photo/ and photoOrg/ folders: either the external SD path taken from
	 * preferences or the app's own external files directory.
	 */
	private String strSDPath;
	/**
	 * Parsed with Integer.valueOf when resizeImage writes tmpOrg.jpg; the SFTP quality string
	 * below is used for tmpA.jpg, and the SMB value is only logged.
	 */
	private String strUploadJpegQuality;
	private String strSftpJpegQuality;
	private String strSmbJpegQuality;
	private Uri turi;

	/**
	 * Name (not a full path) of the image the preview shows, refreshed from preferences by the
	 * update*Path methods and resolved against strSDPath in updateDspImg.
	 */
	private String strImgFileName;
	/**
	 * Companion XML name; some update methods leave it as it was, so it can still hold the name
	 * from an earlier photo.
	 */
	private String strXmlFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;
	private String strBarcodeOrgImgFileName;
	private String strOrgImgFileName;
	private String strAutoCreateBarcodeXmlFileName;
	private String strAutoCreateBarcodeXmlFilePath;


	private SharedPreferences prefs;
	private long availableFreeSpace;


	private Button doneButton;
	private Button backButton;

	private String datafilepath;

	private String strScanIdPromptMe;
	/**
	 * Starts as "" so it serves as the getString default; "".split(",") gives one empty element,
	 * not an empty array.
	 */
	private String strBarcodeAll = "";
	private String strIDs;
	/**
	 * Set only in "Barcodes" mode; for example "A1,B2" becomes {"A1","B2"}, and each element
	 * yields its own set of copied files.
	 */
	private String strArrayBarcodes[];
	private String strExtSDValvodorPath;
	private String strExtSDDCIMPath;
	private String strDCIMPath;

	/**
	 * Built from the optional group and camera IDs; group "5" and camera "2" give "g5c2", and with
	 * neither option checked it is "".
	 */
	private String strGroupIdCameraId;
	private boolean groupEntryChecked;
	private boolean cameraIDChecked;
	private boolean bAutoGenerateMode;
	/**
	 * Set by the observer thread: 0 at start, 1 after a CREATE event, 2 after a CLOSE_WRITE has
	 * been handled.
	 */
	private int fileCreatedFg = 0;

	private boolean bSaveToExtSD;
	private String strGroupID;
	private String strCameraID;
	private String strSetImageRange;
	private String strPhotoLimit;
	private String strUserDefPhotoLimit;
	public String strMaxPixels;
	/**
	 * Static, so its value is shared across instances; the code still reloads it from
	 * PREF_NO_PHOTO_TAKE before each change and writes it back at once.
	 */
	public static int noPhotoTake;
	/**
	 * Starts at 1920, and resizeImage sets it from pref_max_pixels before each resize.
	 */
	private int outImageWidth = 1920;
	private int outImageHeight = 1440;
	private SharedPreferences.Editor editor;
	private boolean bEnableText;
	private Context context;

	private TextView tvUserID;
	/**
	 * Held in a field because a FileObserver stops sending events once it is garbage collected.
	 */
	MyFileObserver fileObserver;

	private Button cancelButton;
	private Button yesButton;
	private Button noButton;
	/**
	 * True for each new instance, so onCreate opens the camera preview exactly once per activity
	 * instance.
	 */
	private boolean appLogoFg = true;

	/**
	 * Folder for resized images and their XML files, resolved against strSDPath.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Folder for original-size images copied when SFTP copying is on.
	 */
	private static String PHOTO_ORG_DIR = "/photoOrg";
	/**
	 * Dated fallback folder prefix: the current date in yyyy-MM-dd form is appended, and
	 * updateDspImg looks there when the image is not in photo/.
	 */
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before any findViewById call below.
		setContentView(R.layout.cameraactivity);

		writeToAppLog(" - onCreate()");
		// The application context is kept for preference lookups inside the button listeners and
		// dialogs.
		context = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Mode string compared case-insensitively against "Barcodes", "EmailEntry" and
		// "CustomEventMode"; any other value follows the plain image-path branches.
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode", true);	

		// strIDs is only filled in Barcodes mode; in other modes it stays null and the label reads
		// "IDs = [null]".
		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
			if( bAutoGenerateMode ) {
				strIDs = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
			} else {
				strIDs = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");	
			}
		} 
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		strSmbJpegQuality = prefs.getString("pref_smb_jpeg_quality", "75");
		strUploadJpegQuality = prefs.getString("pref_upload_jpeg_quality", "75");
		strSftpJpegQuality = prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, "75");
		writeToAppLog(" strSmbJpegQuality=" + strSmbJpegQuality + " strSftpJpegQuality=" + strSftpJpegQuality);
		// The SD path comes straight from preferences; when it is unset the root is "" and the
		// folders resolve relative to it.
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);

		if(bSaveToExtSD) {
			strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdCard = getExternalFilesDir(null);
			strSDPath = sdCard.getAbsolutePath();
		}
		// commit writes synchronously, so the chosen root is in preferences before any other
		// screen is started.
		editor = prefs.edit();
		editor.putString(CDefPref.PREF_SD_PATH, strSDPath);
		editor.commit();
				
		// The same key choice as for strIDs: auto-generate mode uses the auto-created ID list,
		// otherwise the entered customer IDs.
		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		    if(bAutoGenerateMode) {
				strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, strBarcodeAll);
			    strArrayBarcodes = strBarcodeAll.split(",");		    	
		    } else {
				strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);
			    strArrayBarcodes = strBarcodeAll.split(",");
		    }
		} 

		continueTakePhotoFg = prefs.getBoolean("pref_continue_take_photo", false);
		// Resets the last barcode original-image counter only for manual barcode entry with SFTP
		// copying on.
		if( strScanIdPromptMe.equalsIgnoreCase("Barcodes") && !bAutoGenerateMode && checkCopyToSftpServer ) {
			editor = prefs.edit();
			editor.putInt("pref_last_barcode_org_img_id", 0);
			editor.commit();
		}
		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		strCameraID = prefs.getString("pref_camera_id", "");
		
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		strGroupID = prefs.getString("pref_group_id", "");	

		// Group first, then camera, so this tag always appears in that order inside file names.
		strGroupIdCameraId = "";
		if(groupEntryChecked) strGroupIdCameraId += "g" + strGroupID;
		if(cameraIDChecked) strGroupIdCameraId += "c" + strCameraID;

		// Read here but only logged later in updateDspImg.
		strSetImageRange = prefs.getString("pref_set_image_range", "1");

		writeToAppLog(" 1 noPhotoTake=" + noPhotoTake);
		
		bEnableText = prefs.getBoolean(CDefPref.PREF_ENABLE_TEXT, true);
		// "NoLimit" disables the limit; any other value applies strUserDefPhotoLimit, a numeric
		// string.
		strPhotoLimit = prefs.getString(CDefPref.PREF_PHOTO_LIMIT, "NoLimit");
		strUserDefPhotoLimit = prefs.getString(CDefPref.PREF_USER_DEF_PHOTO_LIMIT, "1");

		
		// The optional banner image is loaded only if it exists in banner/ under the external
		// files directory.
		File imageFile=new File(getExternalFilesDir(null), "banner/header.png");
		if(imageFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/header.png");  
			ImageView myImage = (ImageView) findViewById(R.id.imageView1);
			myImage.setImageBitmap(myBitmap); 	
		}
				
		// The logo is shown until a captured photo replaces it in updateDspImg.
		ImageView myImage = (ImageView) findViewById(R.id.imgPreview);
		myImage.setImageResource(R.drawable.phototouchlogo);
		writeToAppLog(" display valvodor logo");


			
		// The preview launched here counts as photo 1, so the counter is stored as 1 before the
		// launch; a cancel from it brings the counter back to 0.
		if(appLogoFg) {
			appLogoFg = false;
			noPhotoTake = 1;
			editor = prefs.edit();
			editor.putInt(CDefPref.PREF_NO_PHOTO_TAKE, noPhotoTake);
			editor.commit();
			Intent intent = new Intent(this, PreviewMainActivity.class);
			startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
		}
			
		tvUserID = (TextView) findViewById(R.id.userID);
		// Shows the ID list read above.
		tvUserID.setText("IDs = [" + strIDs + "]");

		
		takePictureButton = (Button) findViewById(R.id.TakePictureButton);
		// Each press reloads the counter, adds one and stores it before deciding. With the limit
		// "3": 1 becomes 2 and 3 (preview opens), then 4 > 3 opens TextYourPhoto when uploading,
		// or the SFTP alert. With neither flag the press only raises the counter.
		takePictureButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The counter is read again because other activities, and the cancel branch, may
				// have changed the stored value.
				noPhotoTake = prefs.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
				noPhotoTake++;
				writeToAppLog("noPhotoTake=" + noPhotoTake);
				editor = prefs.edit();
				editor.putInt(CDefPref.PREF_NO_PHOTO_TAKE, noPhotoTake);
				editor.commit();
				writeToAppLog(" in takePicButton noPhotoTake="+ noPhotoTake);

				if ( strPhotoLimit.equalsIgnoreCase("NoLimit") ) {
					Intent intent = new Intent(CameraActivity.this, PreviewMainActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
				} else if ( noPhotoTake  <= Integer.valueOf(strUserDefPhotoLimit) ) {
					Intent intent = new Intent(CameraActivity.this, PreviewMainActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
				} else if ( uploadPhotosFg ) {
					Intent intent = new Intent(CameraActivity.this, TextYourPhoto.class);
					startActivityForResult(intent, CDefPref.REQCODE_TEXT_YOUR_PHOTO);
				} else if(checkCopyToSftpServer) {
					// Only reached with uploading off and SFTP on; the dialog's single button ends
					// the session.
					maxPhotoSftpAlert("You've Taken the Max Allowed Limit of " + strUserDefPhotoLimit +" Photos");

				}
				
			}
		});

		// Ends the session through doneFunction; the same binding is repeated in
		// onConfigurationChanged.
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				writeToAppLog("doneButton noPhotoTake=" + noPhotoTake);
				doneFunction();
			}
		});
		
		backButton = (Button) findViewById(R.id.backButton);
		// Hidden and bound to an empty handler, so the button has no effect.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				return;
			}
		});
	}	
	
	/**
	 * Back is ignored, so the session can only be left through doneFunction, deleteSession or the
	 * text-entry result.
	 */
	@Override
	public void onBackPressed() {
		return;     
	}
	
	/**
	 * Loads the last plain image and XML names; either field becomes null if its key was never
	 * written. saveImgPath writes these keys.
	 */
	private void updateImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_img_path", null);
		strXmlFileName = prefs.getString("pref_last_xml_path", null);
		// datafilepath mirrors the XML name; it holds only a file name, not a full path.
		datafilepath = strXmlFileName;
        writeToAppLog(" - updateImgPath strImgFileName = " + strImgFileName + "strXmlFieName = " + strXmlFileName);		

	}
	
	/**
	 * Reads only the image key and leaves strXmlFileName as it was.
	 */
	private void updateSmbImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_smb_img_path", null);
        writeToAppLog(" - updateSmbImgPath strImgFileName = " + strImgFileName);		

	}
	
	/**
	 * Reads the name written by saveOrgImgPath, which is the "p-" copy in photoOrg/.
	 */
	private void updateOrgImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_org_img_path", null);
        writeToAppLog(" - updateOrgImgPath strImgFileName = " + strImgFileName);		

	}
	
	/**
	 * Pairs with saveBarcodeImgPath; only the last barcode's "s-" image name is stored there.
	 */
	private void updateBarcodeImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_barcode_img_path", null);
        writeToAppLog(" - updateBarcodeImgPath strImgFileName = " + strImgFileName);		

	}
	
	/**
	 * Pairs with saveBarcodeOrgImgPath, which stores the last barcode's photoOrg/ name.
	 */
	private void updateBarcodeOrgImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_barcode_org_img_path", null);
        writeToAppLog(" - updateBarcodeOrgImgPath strImgFileName = " + strImgFileName);		

	}
	
	/**
	 * Same key as updateImgPath but without the XML name, which keeps its earlier value.
	 */
	private void updateEmailImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_img_path", null);
        writeToAppLog(" - updateEmailImgPath strImgFileName = " + strImgFileName);		

	}
	
	/**
	 * Same key as updateOrgImgPath; used for the EmailEntry and CustomEventMode modes.
	 */
	private void updateEmailOrgImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_org_img_path", null);
        writeToAppLog(" - updateEmailOrgImgPath strImgFileName = " + strImgFileName);		

	}
	/**
	 * Resolves strImgFileName to a file with the same flag precedence used elsewhere: upload
	 * folder first, then photoOrg/ for SFTP, then the upload folder. It decodes the image and
	 * shows it scaled so its longer side is 640 pixels.
	 */
	private void updateDspImg() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		ImageView myImage = (ImageView) findViewById(R.id.imgPreview);
		
		writeToAppLog(" - in updateDspImg strSDPath=" + strSDPath);
		// With no stored name the method does nothing, and the preview keeps whatever it showed
		// before.
		if( strImgFileName != null ) {			
	        writeToAppLog(" - updatDspImg strImgFileName = " + PHOTO_UPLOAD_DIR + "/" + strImgFileName);
	        File imageFile;
	 		if(uploadPhotosFg) {
		 		imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strImgFileName);
		        writeToAppLog(" - updatDspImg uploadPhotoFg=true, strImgFileName = " + PHOTO_UPLOAD_DIR + "/" + strImgFileName);
	 			// If the file is missing from photo/, the dated folder for today (photo- plus
	 			// yyyy-MM-dd) is tried, using the device's default locale for the date.
	 			if(!imageFile.exists()) {
	 				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
	 				String date = s.format(new Date());
		 			imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + date + "/" + strImgFileName);
			        writeToAppLog(" - updatDspImg uploadPhotoFg=true, strImgFileName = " + imageFile.getAbsolutePath());		 				
	 			}
	 		} else if (checkCopyToSftpServer ) {
		 		imageFile = new File(strSDPath, PHOTO_ORG_DIR + "/" + strImgFileName);
		        writeToAppLog(" - updatDspImg uploadPhotoFg=false, strImgFileName = " + PHOTO_ORG_DIR + "/" + strImgFileName);
	 			// Same dated fallback for the original-size folder.
	 			if(!imageFile.exists()) {
	 				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
	 				String date = s.format(new Date());
		 			imageFile = new File(strSDPath, PHOTO_ORG_DIR_OLD + date + "/" + strImgFileName);
			        writeToAppLog(" - updatDspImg uploadPhotoFg=true, strImgFileName = " + imageFile.getAbsolutePath());		 				
	 			}	 			
	 		} else {
		 		// With neither flag set there is no dated fallback.
		 		imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strImgFileName);
		        writeToAppLog(" - updatDspImg uploadPhotoFg=false, no SFTP, strImgFileName = " + PHOTO_UPLOAD_DIR + "/" + strImgFileName);
	 		}
	 		if( imageFile.exists() ) {
	 			// The logo is set first and replaced below once the bitmap has been scaled.
	 			myImage.setImageResource(R.drawable.phototouchlogo);
				// Default options decode the whole image and fill outWidth and outHeight for the
				// aspect math below.
				BitmapFactory.Options options = new BitmapFactory.Options();

				Bitmap mutBmp;
				Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				// Example: 1920x1440 gives width 640 and height 1440*640/1920 = 480; portrait
				// 1440x1920 gives 480x640. Square images take the else branch.
				if(options.outWidth > options.outHeight) {
					int width = 640;
					int height = (options.outHeight * width)/options.outWidth;
					mutBmp = Bitmap.createScaledBitmap(myBitmap, width, height, true);			
				} else {
					int height = 640;
					int width = (options.outWidth * height)/options.outHeight;
					mutBmp = Bitmap.createScaledBitmap(myBitmap, width, height, true);						
				}
				myImage.setImageBitmap(mutBmp); 
				writeToAppLog(" - updatDspImg imageFile = " + imageFile.getAbsolutePath() + "strSetImageRange=" + strSetImageRange);
	 		} else {
	 			myImage.setImageResource(R.drawable.phototouchlogo);
	 			writeToAppLog("  no image data then display valvodor logo");
		        
	 		}
		}
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Dispatches on which screen returned: the camera preview or the text entry screen; other
		// request codes are ignored.
		switch (requestCode) {
			case CDefPref.REQCODE_CAMERA:
				// back from the camera preview
				writeToAppLog(" in OnActivityResult REQCODE_CAMERA");
				// Re-enables Done on every return from the preview, whatever the result.
				doneButton.setEnabled(true);
				if (resultCode == RESULT_OK) {
					writeToAppLog(" in REQCODE_CAMERA RESULT_OK strScanIdPromptMe=" + strScanIdPromptMe);

					if(uploadPhotosFg) {
						writeToAppLog("REQCODE_CAMERA uploadPhotosFg true");
						if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
							if(bAutoGenerateMode) {
								updateAutoCreateBarcodeImgPath();
							} else {
								updateBarcodeImgPath();
							}
						} else 	if(strScanIdPromptMe.equalsIgnoreCase("EmailEntry")) {
							updateEmailImgPath();	
						}
						else 	if(strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
							updateEmailImgPath();
						} else {
							updateImgPath();
						}
					} else if(checkCopyToSftpServer) {
						if(strScanIdPromptMe.equalsIgnoreCase("Barcodes") ) {
							if(bAutoGenerateMode) {
								updateAutoCreateBarcodeImgPath();
							} else {
								updateBarcodeOrgImgPath();	
							}
						} else 	if(strScanIdPromptMe.equalsIgnoreCase("EmailEntry")) {
							updateEmailOrgImgPath();	
						}
						else 	if(strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
							updateEmailOrgImgPath();
						} else {
							updateOrgImgPath();
						}
					} else if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
						if(bAutoGenerateMode) {
							updateAutoCreateBarcodeImgPath();
						} else {
							updateBarcodeImgPath();
						}
					} else 	if(strScanIdPromptMe.equalsIgnoreCase("EmailEntry")) {
						updateEmailImgPath();	
					}
					else 	if(strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
						updateEmailImgPath();
					} else {
						updateImgPath();
					}
					
					// Redraws the preview first, so the log record below uses the names just
					// loaded.
					updateDspImg();
					writeToLog(strImgFileName, strXmlFileName, "Used");

					// Starts the SFTP service only when it is not already listed as running.
					if (checkCopyToSftpServer) {
						if(!isSftpShareServiceRunning()) {
							Intent intent = new Intent(this, SftpShareService.class);
							startService(intent);
						}
						writeToAppLog(" send to SFTP for Print ");
					}
					// With text entry off and a user-defined limit of exactly "1", the session
					// ends right after the first photo without another tap.
					if( bEnableText == false )  {
						if ( ( strPhotoLimit.equalsIgnoreCase("UserDefined") ) && 
								( strUserDefPhotoLimit.equalsIgnoreCase("1") ) ) {
							doneFunction();
						}
					}
	
				} else 	if (resultCode == RESULT_FIRST_USER) {
					//Reponse from RESULT_FIRST_USER
					writeToAppLog("in REQCODE_CAMERA RESULT_FIRST_USER");
					writeToAppLog(" in run before call PreviewMainActivity");
					Intent intent = new Intent(this, PreviewMainActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
					writeToAppLog(" in run after call PreviewMainActivity");

				} else if (resultCode == RESULT_CANCELED) {
					//Reponse from RESULT_CANCELED
					writeToLog(null, null, " Canceled");
					writeToAppLog("in REQCODE_CAMERA RESULT_CANCEL");
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					noPhotoTake = prefs.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
					noPhotoTake--;
					writeToAppLog("Camera-cancel-noPhotoTake=" + noPhotoTake);
					editor = prefs.edit();
					editor.putInt(CDefPref.PREF_NO_PHOTO_TAKE, noPhotoTake);
					editor.commit();
					// The file name is refreshed only while photos remain, and only for the upload
					// case; the preview is not redrawn here.
					if (noPhotoTake > 0  ) {
						writeToAppLog("in  RESULT_CANCEL  noPhotoTake > 0");
						if(uploadPhotosFg) {
							writeToAppLog("REQCODE_CAMERA uploadPhotosFg true");
							if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
								if(bAutoGenerateMode) {
									updateAutoCreateBarcodeImgPath();
								} else {
									updateBarcodeImgPath();
								}
							} else 	if(strScanIdPromptMe.equalsIgnoreCase("EmailEntry")) {
								updateEmailImgPath();	
							}
							else 	if(strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
								updateEmailImgPath();
							} else {
								updateImgPath();
							}
						} 
					}
					// Clears the customer IDs and session list, but the activity stays open.
					if ( continueTakePhotoFg ) { 
						writeToAppLog(" - continueTakePhoto Done, save empty customer ID to pref. cleanup");
						cleanUpPref();
					}
				}				
				break;
			// Reached from doneFunction or from the photo limit; both results below end the
			// session and report RESULT_OK to the caller.
			case CDefPref.REQCODE_TEXT_YOUR_PHOTO:
				// back from the text entry screen
				writeToAppLog(" in OnActivityResult REQCODE_TEXT_YOUR_PHOTO");
				if (resultCode == RESULT_OK) {
					writeToAppLog(" in OnActivityResult REQCODE_TEXT_YOUR_PHOTO RESULT_OK");
					// A local prefs is used here and hides the field.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					if(uploadPhotosFg) {
						String sessionFileNameList[];
						String strSessionFileNameList;
						 
						// The session list holds comma-separated base names. Each gets its own XML
						// copy, for example "s-a,s-b" gives photo/s-a.xml and photo/s-b.xml. An
						// empty list splits to one empty name, which gives ".xml".
						strSessionFileNameList  = prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
				    	sessionFileNameList = strSessionFileNameList.split(",");
				    		writeToAppLog("strSessionFileNameList=" + strSessionFileNameList);
				    		writeToAppLog("sessionFileNameList[0]=" + sessionFileNameList[0]);
				    		
				    		// Accepted text uses tmptext.xml; the cancelled branch below copies
				    		// tmp.xml instead.
				    		File src = new File(getExternalFilesDir(null), "tmptext.xml");
				    		for( int i=0; i < sessionFileNameList.length; i++) {
								File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + sessionFileNameList[i] + ".xml");
								copyFile(src, dst);
								writeToAppLog(" save XML src=" + src.getAbsolutePath() + "dst=" + dst.getAbsolutePath());
				    		}
				    		if(!isUploadServiceRunning()) {
								Intent intent = new Intent(this, UploadService.class);
								startService(intent);
							}
							writeToAppLog(" - Started Uploader");
					} 
					if(checkCopyToSftpServer) {
						if(!isSftpShareServiceRunning()) {
							Intent intent = new Intent(this, SftpShareService.class);
							startService(intent);
						}
						writeToAppLog(" send to SFTP for Print ");
					}

					// Cleanup comes before finish so that the next session starts with no customer
					// IDs or file list.
					cleanUpPref();
					setResult(RESULT_OK);
					finish();
				} else if (resultCode == RESULT_CANCELED) {
					writeToAppLog(" in OnActivityResult REQCODE_TEXT_YOUR_PHOTO RESULT_CANCELED");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					if(uploadPhotosFg) {
						String sessionFileNameList[];
						String strSessionFileNameList;
						 
						strSessionFileNameList  = prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
				    	sessionFileNameList = strSessionFileNameList.split(",");
				    		writeToAppLog("strSessionFileNameList=" + strSessionFileNameList);
				    		writeToAppLog("sessionFileNameList[0]=" + sessionFileNameList[0]);
				    		
				    		File src = new File(getExternalFilesDir(null), "tmp.xml");
				    		for( int i=0; i < sessionFileNameList.length; i++) {
								File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + sessionFileNameList[i] + ".xml");
								copyFile(src, dst);
								writeToAppLog(" save XML src=" + src.getAbsolutePath() + "dst=" + dst.getAbsolutePath());
				    		}
						if(!isUploadServiceRunning()) {
							Intent intent = new Intent(this, UploadService.class);
							startService(intent);
						}
						writeToAppLog(" - Started Uploader");
					} 
					if(checkCopyToSftpServer) {
						if(!isSftpShareServiceRunning()) {
							Intent intent = new Intent(this, SftpShareService.class);
							startService(intent);
						}
						writeToAppLog(" send to SFTP for Print ");
					}
					cleanUpPref();
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}
	}

	protected void onPause() {
        super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Reloads the current image name, redraws the preview and binds the three buttons again with
	 * the same behaviour as in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		writeToAppLog(" - ConfigurationChanged()");
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	writeToAppLog(" onConfigChange  new config landscape");
	    }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    	writeToAppLog(" onConfigChange  new config portrait");
	    }
	    
		// In upload mode with manual barcodes no name is reloaded, and the current strImgFileName
		// is kept; other upload modes all use updateImgPath.
		if(uploadPhotosFg) {
			if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
				if(bAutoGenerateMode) {
					updateAutoCreateBarcodeImgPath();
				}
			} else {
				updateImgPath();
			}
		} else if(checkCopyToSftpServer) {
			if(strScanIdPromptMe.equalsIgnoreCase("Barcodes") ) {
				if(bAutoGenerateMode) {
					updateAutoCreateBarcodeImgPath();
				} else {
					updateBarcodeOrgImgPath();	
				}
			} else 	if(strScanIdPromptMe.equalsIgnoreCase("EmailEntry")) {
				updateEmailOrgImgPath();	
			}
			else 	if(strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
				updateEmailOrgImgPath();
			} else {
				updateOrgImgPath();
			}
		} else {
			updateImgPath();
		}

		updateDspImg();
		takePictureButton = (Button) findViewById(R.id.TakePictureButton);
		// Same counter and limit logic as the listener in onCreate: reload, increment, store, then
		// preview, text screen or SFTP alert.
		takePictureButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				noPhotoTake = prefs.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
				noPhotoTake++;
				writeToAppLog("noPhotoTake=" + noPhotoTake);
				editor = prefs.edit();
				editor.putInt(CDefPref.PREF_NO_PHOTO_TAKE, noPhotoTake);
				editor.commit();
				writeToAppLog(" on ConfigChange in takePicButton noPhotoTake="+ noPhotoTake);

				if ( strPhotoLimit.equalsIgnoreCase("NoLimit") ) {
					Intent intent = new Intent(CameraActivity.this, PreviewMainActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
				} else if ( noPhotoTake  <= Integer.valueOf(strUserDefPhotoLimit) ) {
					Intent intent = new Intent(CameraActivity.this, PreviewMainActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_CAMERA);
				} else if (uploadPhotosFg) {
					Intent intent = new Intent(CameraActivity.this, TextYourPhoto.class);
					startActivityForResult(intent, CDefPref.REQCODE_TEXT_YOUR_PHOTO);
				} else  if(checkCopyToSftpServer) {
					maxPhotoSftpAlert("You've Taken the Max Allowed Limit of " + strUserDefPhotoLimit +" Photos");
				}
			}
		});
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				doneFunction();
			}
		});
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				return;
			}
		});
	}

	/**
	 * Checks by class name whether UploadService appears in the running-service list;
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	private boolean isUploadServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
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
	 * The same check for SftpShareService, so callers can start it only when it is absent.
	 */
	private boolean isSftpShareServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.valvodor.rain.SftpShareService".equals(service.service.getClassName())) {
	        	writeToAppLog(" isSftpShareServingRunning - true");
	            return true;
	        }
	    }
    	writeToAppLog(" isSftpShareServingRunning - false");
	    return false;
	}

	/**
	 * Appends one bracketed record to log/CollectedDataFile.txt with the image name, the XML name
	 * and a status word; null arguments print as "null". An IOException, including a missing log
	 * folder, is printed and otherwise ignored.
	 */
	private void writeToLog(String strImage, String strXml, String strFg)
	{
		// The US locale keeps digits and the zone offset (Z) stable in the timestamp.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
		
		
	  File file = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
	  FileOutputStream fos = null;
	  try {
	    fos = new FileOutputStream(file, true);
	    fos.write((dateTime + " => [{\r\n").getBytes());
	    fos.write(("imagefilename=" + strImage + "\r\n").getBytes());
	    fos.write(("xmlfilename=" + strXml + "\r\n").getBytes());
	    fos.write(("Take Photo was " + strFg + "\r\n").getBytes());
	    fos.write("\r\n}]\r\n".getBytes());
	    fos.close();
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	}
	
	/**
	 * Chooses the camera folder to watch (DCIM/Camera on the external SD when bSaveToExtSD,
	 * otherwise the public DCIM/Camera), opens the package named below if it has a launch intent,
	 * and starts the observer on that folder.
	 */
	private void useDefaultCameraApp() {
		String strExtSDPath;
				
	    // findExtSDcard returns "" when no card is found, which makes the path "/DCIM/Camera".
	    strExtSDPath = findExtSDcard();
	    if ( bSaveToExtSD ) {
			strExtSDDCIMPath = strExtSDPath + "/DCIM/Camera";
			strDCIMPath = strExtSDDCIMPath;
	    } else {
			File sdCard = getExternalFilesDir(null); 			
			strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
	    }
	    writeToAppLog("strDCIMPath=" + strDCIMPath);
		
		Intent mIntent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
		if(mIntent != null){
		   startActivity(mIntent);
		   writeToAppLog("startActivity-mIntent");
		} else {
		   	writeToAppLog("startActivity-mIntent == null");
		}

		// watch the camera folder for new photos
		fileObserver = new MyFileObserver(strDCIMPath);
		fileObserver.startWatching();
	}
	
	/**
	 * Produces two temporary JPEGs from one photo: tmpA.jpg (full size, rotated, SFTP quality) and
	 * tmpOrg.jpg (scaled, or full size for "ActualSize", at upload quality). The save methods then
	 * copy these files.
	 */
	private void resizeImage(String filePath)
	{
		Context context;
		writeToAppLog(" - in resizeImage( filePath ) = " + filePath);
				
		context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strMaxPixels = prefs.getString("pref_max_pixels", "1280");
		// Maps the size preference to an output width; any other value, "ActualSize" included,
		// uses 1920 for the scaled bitmap.
		if ( strMaxPixels.equalsIgnoreCase("640")) {
			outImageWidth = 640;
		} else if ( strMaxPixels.equalsIgnoreCase("960")) {
			outImageWidth = 960;
		}	else if ( strMaxPixels.equalsIgnoreCase("1280")) {
			outImageWidth = 1280;
		}	else if ( strMaxPixels.equalsIgnoreCase("1920")) {
			outImageWidth = 1920;
		}	else if ( strMaxPixels.equalsIgnoreCase("2048")) {
			outImageWidth = 2048;
		} else {
			outImageWidth = 1920;
		}
				

	    // The orientation defaults to 1 (normal) when the tag is absent; if EXIF cannot be read it
	    // stays 0, which takes the default branch without rotation.
	    ExifInterface exifInterface = null;
		int orientationMode = 0;


	    	try {
				exifInterface = new ExifInterface(filePath);
				orientationMode = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

			} catch (IOException e1) {
				e1.printStackTrace();
			}


	    // A bounds-only decode returns no bitmap but fills outWidth and outHeight.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true ;
	    Bitmap bMap = BitmapFactory.decodeFile(filePath, options);
        
        writeToAppLog(" bmap width x height = " + Integer.toString(options.outWidth) + " x " +
                        Integer.toString(options.outHeight) );

	    writeToAppLog(" before bMap decodeFile filePath=" + filePath );
  	

	    // The same options object is reused for the full decode, so the sizes read above stay
	    // valid.
	    options.inMutable = true;
		options.inJustDecodeBounds = false;
		options.inDither = false;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    options.inPurgeable = true;
	    bMap = BitmapFactory.decodeFile(filePath, options);


	    Matrix matrix = new Matrix();
        Bitmap bMapRotate, mutBmp;
	    // Scale comes from the unrotated width. Example: 4000x3000 with "1280" gives scale 0.32
	    // and h 960; ROTATE_90 turns it into 3000x4000 and scales to 960x1280, keeping the aspect
	    // ratio.
	    float scale = (float) outImageWidth / (float)options.outWidth;
	    int h = (int)(options.outHeight*scale);
	    
	    switch(orientationMode) { 
	    case ExifInterface.ORIENTATION_NORMAL: 	
	        // For normal orientation bMapRotate is a same-size copy, so tmpA.jpg and the
	        // ActualSize path still have a bitmap to compress.
	        bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
	        mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, h, true);
	    	break; 
	    case ExifInterface.ORIENTATION_ROTATE_90: 
	        matrix.postRotate(90);
	        // Rotation is applied to the whole bitmap with filtering on; 90 and 270 swap width and
	        // height, so the target size swaps too.
	        bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	        mutBmp = Bitmap.createScaledBitmap(bMapRotate, h, outImageWidth, true);
	    	break; 
	    case ExifInterface.ORIENTATION_ROTATE_180: 
	        matrix.postRotate(180);
	        bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	        mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, h, true);
	    	break; 
	    case ExifInterface.ORIENTATION_ROTATE_270: 
	        matrix.postRotate(270);
	        bMapRotate = Bitmap.createBitmap(bMap, 0, 0, options.outWidth, options.outHeight, matrix, true);
	        mutBmp = Bitmap.createScaledBitmap(bMapRotate, h, outImageWidth, true);
	    	break; 
        default: 
	        bMapRotate = Bitmap.createScaledBitmap(bMap, options.outWidth, options.outHeight, true);
	        mutBmp = Bitmap.createScaledBitmap(bMapRotate, outImageWidth, h, true);
	        break; 
	    } 
	    
	    
	    if(mutBmp !=null ) {
	        writeToAppLog(" - mutBmp OK h= " + Integer.toString(h) + "scale " + Float.toString(scale) );
	    }

		
		//First time output according to sftpJpegQuality
		try {
			File file = new File(getExternalFilesDir(null), "tmpA.jpg");
			FileOutputStream destFile;
			String filepathA = file.getAbsolutePath();
			writeToAppLog(" - resizeImage rotate img save to tmpA.jpg" );

			destFile = new FileOutputStream(filepathA);
			if(destFile != null){

				bMapRotate.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strSftpJpegQuality), destFile);
				destFile.flush();
				destFile.close();
			}
		} catch(FileNotFoundException e) {
            e.printStackTrace();
            writeToAppLog(" - resizeImage tmpA.jpg FileNotFoundException e = " + e.getMessage() );
		} catch(IOException e) {
            e.printStackTrace();
            writeToAppLog(" - resizeImage tmpA.jpg IOException e = " + e.getMessage() );
		}
       
		
		// "ActualSize" keeps full resolution for tmpOrg.jpg; every other setting writes the scaled
		// bitmap.
		if(strMaxPixels.equalsIgnoreCase("ActualSize")) {
			try {
				File file = new File(getExternalFilesDir(null), "tmpOrg.jpg");
				FileOutputStream destFile;
				String filepath = file.getAbsolutePath();
				writeToAppLog(" - resizeImage rotate acture size img save to tmpOrg.jpg" );

				destFile = new FileOutputStream(filepath);
				if(destFile != null){

					bMapRotate.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strUploadJpegQuality), destFile);
					destFile.flush();
					destFile.close();
				}
			} catch(FileNotFoundException e) {
	            e.printStackTrace();
	            writeToAppLog(" - resizeImage actural size tmpOrg.jpg FileNotFoundException e = " + e.getMessage() );
			} catch(IOException e) {
	            e.printStackTrace();
	            writeToAppLog(" - resizeImage actural size tmpOrg.jpg IOException e = " + e.getMessage() );
			}
		} else {
			try {
				File file = new File(getExternalFilesDir(null), "tmpOrg.jpg");
				FileOutputStream destFile;
				String filepath = file.getAbsolutePath();
				writeToAppLog(" - resizeImage to tmpOrg.jpg size =" + Integer.toString(outImageWidth) );

				destFile = new FileOutputStream(filepath);
				if(destFile != null){

					mutBmp.compress(Bitmap.CompressFormat.JPEG, Integer.valueOf(strUploadJpegQuality), destFile);
					destFile.flush();
					destFile.close();
				}
			} catch(FileNotFoundException e) {
	            e.printStackTrace();
	            writeToAppLog(" - resizeImage to tmpOrg.jpg FileNotFoundException e = " + e.getMessage() );
			} catch(IOException e) {
	            e.printStackTrace();
	            writeToAppLog(" - resizeImage to tmpOrg.jpg IOException e = " + e.getMessage() );
			}
		}
		
				
		// All three bitmaps are recycled to free pixel memory, so none may be used after this
		// point.
		if (bMapRotate != null) 	bMapRotate.recycle();
	    if (mutBmp != null) 	mutBmp.recycle();
		if (bMap != null) 	bMap.recycle();
		

		
		writeToAppLog(" - resizeImage end, imgfile= " + strImgFileName + "strXmlFileName = " + strXmlFileName);		
	}

	/**
	 * Copies src to dst byte for byte through a 2 KB buffer and replaces any existing dst. A
	 * missing source or target folder raises an IOException, which is logged and shown in a
	 * dialog.
	 */
	private void copyFile(File src, File dst) {
		writeToAppLog("copyFile src=" + src.getAbsolutePath() + " dst=" +dst.getAbsolutePath());
	 	// try-with-resources closes both streams even when a read or write fails.
	 	try (FileInputStream in = new FileInputStream(src);
	        FileOutputStream out = new FileOutputStream(dst)) {

	        byte[] buf = new byte[2048];
	        int len;
	        // The loop ends when read returns -1 at end of file.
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
	}

	/**
	 * Shows a bottom-aligned warning with one OK button that only dismisses it; it needs the UI
	 * thread, which copyFile arranges.
	 */
	private void writeToSdErrorMsgAlert( String strMsg ) {   // ダイアログ表示	
  		writeToAppLog(" -writeToSdErrorMsgAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
						.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
		 } );
		AlertDialog alertDialog;
		alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	 
	/**
	 * Logs each installed application's package name and its launch intent, which is null for
	 * packages that cannot be launched.
	 */
	private void findInstallApp() {
		PackageManager pm = getPackageManager();  
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);  
          
		for (ApplicationInfo packageInfo : packages) {  
		  	writeToAppLog( "Installed package :" + packageInfo.packageName);  
		  	writeToAppLog( "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
        }
	}

	/**
	 * Splits the SECONDARY_STORAGE variable on ':' and keeps the last entry that is a readable,
	 * non-empty directory. With "/a:/b" both usable, it returns "/b"; if nothing qualifies or the
	 * variable is unset, it returns "".
	 */
	private String findExtSDcard() {
		writeToAppLog(" - in findExtSDCard");

		String extFilePath = System.getenv("SECONDARY_STORAGE");
		String strExtSD = "";
		if(extFilePath != null) {
			writeToAppLog(" extFilePath=" + extFilePath );
			String strArrayAllExtFiles[] = extFilePath.split(":");
			for(int i = 0; i < strArrayAllExtFiles.length; i++ ) {
				File sdCard = new File(strArrayAllExtFiles[i]);
				// check if external SD exist or not and able to read
				if (sdCard.isDirectory() && sdCard.canRead() && sdCard.listFiles().length > 0) {
					writeToAppLog(" canRead i=" + i + " extSD=" + strArrayAllExtFiles[i]);
					strExtSD = strArrayAllExtFiles[i];	
				}
			}
		} else {
			writeToAppLog(" secondExtFilePath is null" );
		}
		return strExtSD;
	}
	

	/**
	 * Stores the plain image and XML names under the keys that updateImgPath and
	 * updateEmailImgPath read back.
	 */
	private void saveImgPath() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_last_img_path", strImgFileName);		
		editor.putString("pref_last_xml_path", strXmlFileName);		
		editor.commit();	
	}
	
	/**
	 * Stores the "p-" original name for updateOrgImgPath and updateEmailOrgImgPath.
	 */
	private void saveOrgImgPath() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_last_org_img_path", strOrgImgFileName);				
		editor.commit();	
	}
	
	/**
	 * Stores the last barcode image name for updateBarcodeImgPath, along with its XML name.
	 */
	private void saveBarcodeImgPath() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_last_barcode_img_path", strBarcodeImgFileName);		
		editor.putString("pref_last_barcode_xml_path", strBarcodeXmlFileName);		
		editor.commit();	
	}	
	
	/**
	 * Stores the last barcode original name for updateBarcodeOrgImgPath.
	 */
	private void saveBarcodeOrgImgPath() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_last_barcode_org_img_path", strBarcodeOrgImgFileName);		
		editor.commit();	
	}	
	
	
	/**
	 * Needs resizeImage to have written tmpOrg.jpg first. Example: file "IMG_1.jpg" with tag
	 * "g5c2" gives photo/s-g5c2IMG_1.jpg and s-g5c2IMG_1.xml. The XML name drops the last four
	 * characters, so the name must be at least four characters long.
	 */
	private void saveDeftAppImage(String filename) {

		writeToAppLog(" in saveDeftAppImage");

		strImgFileName = "s-" + strGroupIdCameraId + filename;
		strXmlFileName = "s-" + strGroupIdCameraId + filename.substring(0, filename.length()-4) + ".xml";
		
		File fileFrom = new File(getExternalFilesDir(null), "tmpOrg.jpg");
		File fileTo = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strImgFileName);
		
		copyFile(fileFrom, fileTo);

		// The XML copied next to the image is the shared tmp.xml from the external files
		// directory.
		File src = new File(getExternalFilesDir(null), "tmp.xml");
		File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strXmlFileName);
		copyFile(src, dst);

		saveImgPath();
	}
	
	/**
	 * Copies the untouched camera file from the watched DCIM folder, not a resized temp file, into
	 * photoOrg/ with a "p-" prefix.
	 */
	private void saveDeftAppOrgImage(String filename) {

        writeToAppLog(" in saveDeftAppOrgImage");

		strOrgImgFileName = "p-" + strGroupIdCameraId + filename;
		File fileFrom = new File(strDCIMPath, filename);
		File fileTo = new File(strSDPath, PHOTO_ORG_DIR + "/" + strOrgImgFileName);
		
		copyFile(fileFrom, fileTo);
		writeToAppLog(" saveOrgImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());
		saveOrgImgPath();
			
	}	
	/**
	 * Writes one resized image and one XML file per barcode, e.g. barcodes "A1,B2" give
	 * s-A1_g5c2IMG_1.jpg and s-B2_g5c2IMG_1.jpg. Only the last pair's names remain in the fields
	 * to be saved. An empty ID list gives one empty barcode, as in "s-_g5c2IMG_1.jpg".
	 */
	private void saveDeftAppBarcodeImage(String filename) {

        writeToAppLog(" in saveDeftAppBarcodeImage");

		File fileFrom = new File(getExternalFilesDir(null), "tmpOrg.jpg");
		File src = new File(getExternalFilesDir(null), "tmp.xml");
		writeToAppLog(" fileFrom=" + fileFrom.getAbsolutePath());

		if( strArrayBarcodes.length > 0 ) {
	        writeToAppLog("in strArrayBarcodes.length>0");
			for( int i=0; i < strArrayBarcodes.length; i++ ) {
		        writeToAppLog("in i=" + i);
				strBarcodeImgFileName = "s-" + strArrayBarcodes[i] + "_" + strGroupIdCameraId + filename;
				File fileTo = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strBarcodeImgFileName);
				writeToAppLog(" before copyFile saveBarcodeImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
				writeToAppLog(" after copyFile saveBarcodeImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());
				
				strBarcodeXmlFileName = "s-" + strArrayBarcodes[i] + "_" + strGroupIdCameraId + filename.substring(0, filename.length()-4) + ".xml";
				File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strBarcodeXmlFileName);
				copyFile(src, dst);
				writeToAppLog(" saveBarcodeImage XML src=" + src.getAbsolutePath() + "dst=" + dst.getAbsolutePath());
				
			}
		} else {
		    writeToAppLog(" strArrayBarcodes.length=0");
	    }	
        
        writeToAppLog(" before saveBarcodeImgPath");
		saveBarcodeImgPath();
	}
	
	/**
	 * Per-barcode copies of the original camera file into photoOrg/; these names carry no "s-" or
	 * "p-" prefix, e.g. "A1_g5c2IMG_1.jpg".
	 */
	private void saveDeftAppBarcodeOrgImage(String filename) {

        writeToAppLog(" in saveDeftAppBarcodeOrgImage");
		File fileTo, fileFrom;
		fileFrom = new File(strDCIMPath, filename);

		if( strArrayBarcodes.length >0) {
			for( int i=0; i < strArrayBarcodes.length; i++ ) {
				strBarcodeOrgImgFileName = strArrayBarcodes[i] + "_" + strGroupIdCameraId + filename;
				fileTo = new File(strSDPath, PHOTO_ORG_DIR + "/" + strBarcodeOrgImgFileName);
				
				writeToAppLog(" before copyFile saveDeftAppBarcodeOrgImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());

				copyFile(fileFrom, fileTo);
				writeToAppLog(" saveDeftAppBarcodeOrgImage from=" + fileFrom.getAbsolutePath() + "fileto=" + fileTo.getAbsolutePath());
			}
		}
		saveBarcodeOrgImgPath();
	}
	
	/**
	 * Handles one new camera file in order: resize and copy into photo/ when uploading, or when
	 * neither flag is set; copy originals into photoOrg/ for SFTP; then reload names, log the
	 * photo and start the services. It runs on the observer's thread.
	 */
	private void saveDeftAppAllImages(String filename) {
		
		File file = new File(strDCIMPath, filename);
		
        writeToAppLog(" saveDeftAppAllImages");

		if(uploadPhotosFg) {
			resizeImage(file.getAbsolutePath());
			if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") ){
				saveDeftAppBarcodeImage(filename);
			} else {
				saveDeftAppImage(filename);
			}
		} else if( ! checkCopyToSftpServer ) {
			resizeImage(file.getAbsolutePath());
			if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") ){
				saveDeftAppBarcodeImage(filename);
			} else {
				saveDeftAppImage(filename);
			}
		} 
		
		if( checkCopyToSftpServer ) {
			if ( strScanIdPromptMe.equalsIgnoreCase("Barcodes") ){
				saveDeftAppBarcodeOrgImage(filename);
			} else {
				saveDeftAppOrgImage(filename);
			}
		}
				
		// Same precedence as elsewhere: the upload names first, the original names only for SFTP
		// without uploading.
		if(uploadPhotosFg) {
			updateImgPath();
		} else if ( checkCopyToSftpServer ) {
			updateOrgImgPath();			
		} else {
			updateImgPath();
		}
		writeToLog(strImgFileName, strXmlFileName, "Use");

		if(uploadPhotosFg) {
			if(!isUploadServiceRunning()) {
				Intent intent = new Intent(this, UploadService.class);
				startService(intent);
			}
			writeToAppLog(" - Started Uploader");
		}
			
		if ( checkCopyToSftpServer ) {
			if(!isSftpShareServiceRunning()) {
				Intent intent = new Intent(this, SftpShareService.class);
				startService(intent);
			}
			writeToAppLog(" send to SFTP for Print ");
		}		
	}	
	
	private void updateAutoCreateBarcodeImgPath() {
		// Update this Image to current view from last ResultCode_Ok custom camera
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strImgFileName = prefs.getString("pref_last_auto_create_barcode_img_path", null);
		strXmlFileName = prefs.getString("pref_last_auto_create_barcode_xml_path", null);
		writeToAppLog(" - updateAutoCreateBarcodeImgPath strImgFileName = " + strImgFileName);		

	}

	/**
	 * The only way out of this dialog is Done, which runs doneFunction before dismissing it.
	 */
	private void maxPhotoSftpAlert( String strMsg ) {   // ダイアログ表示	
		writeToAppLog(" -maxPhotoAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Done With This Customer");
		ad.setMessage(strMsg)
		.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				doneFunction();
				dialog.cancel();
			}
		});
    	AlertDialog alertDialog;
		alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	
	/**
	 * A three-way choice: Delete asks again through deleteAlert, Resume only dismisses, Done ends
	 * the session through doneFunction.
	 */
	private void maxPhotoAlert( String strMsg ) {   // ダイアログ表示	
		writeToAppLog(" -maxPhotoAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Done With This Customer");
		ad.setMessage(strMsg)
		.setNeutralButton("Delete Session", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {					
				deleteAlert( "All Photos From this session will be deleted!!!" );
				dialog.cancel();
			}
		})
		.setPositiveButton("Resume Session", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				dialog.cancel();
			}
		})
		.setNegativeButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				Context context = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				doneFunction();
				dialog.cancel();
			}
		});
    	AlertDialog alertDialog;
		alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	
	/**
	 * A second confirmation, so files are removed only after two taps; Delete runs deleteSession,
	 * which also finishes the activity.
	 */
	private void deleteAlert( String strMsg ) {   // ダイアログ表示	
		writeToAppLog(" -deleteAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("!! WARNING !! \n DELETED All Photos???");
		ad.setMessage(strMsg)
		.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				deleteSession();
				dialog.cancel();
			}
		})
		.setPositiveButton("Resume Session", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				dialog.cancel();
			}
		});
		AlertDialog alertDialog;
		alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	
	/**
	 * Clears both customer ID keys and the upload session file list in one synchronous commit; the
	 * photo counter is not reset here.
	 */
	private void cleanUpPref() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
		editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
		editor.putString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
		editor.commit();
		writeToAppLog(" - finishedButton save empty customer ID to pref. cleanup");

	}	
	
	/**
	 * With text entry on, any photo leads to TextYourPhoto, whose result finishes the session in
	 * onActivityResult; with no photos it finishes at once. With text entry off it copies tmp.xml
	 * for each session file, starts the services, cleans up and finishes in place.
	 */
	private void doneFunction() {
    	writeToAppLog("doneButton noPhotoTake=" + noPhotoTake);
    	if( bEnableText ) {
					if(noPhotoTake > 0) {
						Intent intent = new Intent(CameraActivity.this, TextYourPhoto.class);
						startActivityForResult(intent, CDefPref.REQCODE_TEXT_YOUR_PHOTO);
					} else {
						setResult(RESULT_OK);
						finish();						
					}

		} else {  // NO Text enable
			if(uploadPhotosFg) {

				String sessionFileNameList[];
				String strSessionFileNameList;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				strSessionFileNameList  = prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
		    	sessionFileNameList = strSessionFileNameList.split(",");
		    		writeToAppLog("strSessionFileNameList=" + strSessionFileNameList);
		    		writeToAppLog("sessionFileNameList[0]=" + sessionFileNameList[0]);
		    		
		    		File src = new File(getExternalFilesDir(null), "tmp.xml");
		    		for( int i=0; i < sessionFileNameList.length; i++) {
						File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + sessionFileNameList[i] + ".xml");
						copyFile(src, dst);
						writeToAppLog(" save XML src=" + src.getAbsolutePath() + "dst=" + dst.getAbsolutePath());
		    		}
			}
				
			if(uploadPhotosFg) {
				if(!isUploadServiceRunning()) {
					Intent intent = new Intent(CameraActivity.this, UploadService.class);
					startService(intent);
				}
				writeToAppLog(" - Started Uploader");
			}
			if ( checkCopyToSftpServer ) {
				if(!isSftpShareServiceRunning()) {
					Intent intent = new Intent(CameraActivity.this, SftpShareService.class);
					startService(intent);
				}
				writeToAppLog(" send to SFTP for Print ");
			}
			cleanUpPref();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Deletes each upload session name with ".jpg" and ".xml" appended from photo/, and each SFTP
	 * session name's ".jpg" from photoOrg/, so the lists must hold base names without extensions.
	 * Then it clears preferences and finishes with RESULT_OK.
	 */
	private void deleteSession() {
	    String sessionFileNameList[];
	    File sessionFileNameFile;
	    File sessionXmlFile;
	    String strSessionFileNameList;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    if(uploadPhotosFg) {
	    	strSessionFileNameList  = prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
	    	sessionFileNameList = strSessionFileNameList.split(",");
	    	writeToAppLog("strSessionFileNameList=" + strSessionFileNameList);
			writeToAppLog("sessionFileNameList[0]=" + sessionFileNameList[0]);
			for( int i=0; i < sessionFileNameList.length; i++) {
				sessionFileNameFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + sessionFileNameList[i] + ".jpg");
				sessionXmlFile= new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + sessionFileNameList[i] + ".xml");
				if(sessionFileNameFile.exists()) sessionFileNameFile.delete();
				if(sessionXmlFile.exists()) sessionXmlFile.delete();
				
				writeToAppLog(" delete Jpg=" + sessionFileNameFile.getAbsolutePath() + " xml=" + sessionXmlFile.getAbsolutePath() );
			}
		}
	    if ( checkCopyToSftpServer ) {
			strSessionFileNameList  = prefs.getString(CDefPref.PREF_CURRENT_SFTP_SESSION_FILELIST, "");
			sessionFileNameList = strSessionFileNameList.split(",");
			for( int i=0; i < sessionFileNameList.length; i++) {
				sessionFileNameFile = new File(strSDPath, PHOTO_ORG_DIR + "/" + sessionFileNameList[i] + ".jpg");
				if(sessionFileNameFile.exists()) sessionFileNameFile.delete();
				
				writeToAppLog(" delete Jpg=" + sessionFileNameFile.getAbsolutePath() );
			}
		}
	    
	    
	    cleanUpPref();	
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Inflates the three-button layout into a full-width popup anchored to the bottom of the
	 * window.
	 */
	private void add3ButtonPopupWindow( String msg ){

		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext()
		.getSystemService(CameraActivity.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		PopupWindow popupWindow = new PopupWindow(
		popupView, 
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT);  
		
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}
	    
 /**
  * Appends one timestamped line to log/Application.log; println plus the explicit "\r\n" leaves a
  * blank line after each entry. A missing log folder only prints the exception. It is called from
  * both the UI and observer threads.
  */
 private void writeToAppLog(String msg)
 {
 		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
 		File file_preference = new File(getExternalFilesDir(null), "log/Application.log" );
 		FileOutputStream fos = null;
    	try {
    		fos = new FileOutputStream(file_preference, true);
     		
     		PrintWriter pw = new PrintWriter( fos);
     	    pw.println(dateTime + ": " + TAG +msg + "\r\n");
     	    pw.flush();
     	    pw.close();

     	} catch (FileNotFoundException e) {
     		e.printStackTrace();
     	}
 }
 /**
  * Watches one directory; onEvent gets the name relative to that directory, which is why the save
  * methods rebuild full paths from strDCIMPath.
  */
 public class MyFileObserver extends FileObserver{
     public MyFileObserver(String path){
         super(path);
         writeToAppLog( "FileObserver - Path="+path);
     }

     public void onEvent( int event, String path ) {
     	// Events are compared as whole values, so an event that carries extra flag bits lands in
     	// default and is only logged.
     	switch(event) {
     	case FileObserver.ACCESS:
     		break;
     	case FileObserver.MODIFY:
     		break;
     	case FileObserver.CREATE: 
             // Marks that a new file appeared, so the next CLOSE_WRITE is treated as a finished
             // photo.
             fileCreatedFg = 1;
            writeToAppLog( "CREATE: "+path + " FG=" + fileCreatedFg );
             break;
     	case FileObserver.DELETE: 
            writeToAppLog( "DELETE: "+path);
        	break;
     	case FileObserver.OPEN: 
            writeToAppLog( "OPEN: "+path);       	
        	break;
     	case FileObserver.CLOSE_WRITE:
     		// Only the first close after a CREATE is processed. A camera that creates IMG_1.jpg
     		// and closes it gets one save; a later rewrite of an existing file (close without
     		// create) is only logged.
     		if ( fileCreatedFg == 1 ) {
     			writeToAppLog( "CLOSE_WRITE: " + path + " FG=" + fileCreatedFg );
     			saveDeftAppAllImages(path);
     		} else if ( fileCreatedFg == 2 ) {
     			writeToAppLog( "CLOSE_WRITE: " + path + " FG=" + fileCreatedFg );
     			
     		
     		} else {
        		writeToAppLog( "CLOSE_WRITE: " + path + " FG=" + fileCreatedFg );

     		}
     		
     		// Set to 2 after every close, so reprocessing needs a fresh CREATE.
     		fileCreatedFg = 2;
    		writeToAppLog( "CLOSE_WRITE: " + path + " FG=" + fileCreatedFg );
     		
             
    		// Runs on every close-write, whatever the flag, so SftpShareService is started even
    		// for files that were not processed.
    		if ( checkCopyToSftpServer ) {
    			if(!isSftpShareServiceRunning()) {
    				Intent intent = new Intent(CameraActivity.this, SftpShareService.class);
    				startService(intent);
    			}
    			writeToAppLog(" send to SFTP for Print ");
    		}		

    		break;
     	default:
    		writeToAppLog( "default: "+path );
    		break;
     	}
     }
 }


	/**
	 * Static helper that shows a short toast with the given context.
	 */
	public static void toastIt(Context context, String msg) {	
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, msg, duration);
    
		toast.show();
    }
}
