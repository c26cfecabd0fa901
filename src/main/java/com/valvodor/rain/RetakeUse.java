/*
 * Shows the just-captured preview scaled into a centred 4:3 box and waits for Use or Retake.
 * onCreate reads the capture mode and naming preferences, picks a storage root (the app's external
 * files dir or a removable card found through SECONDARY_STORAGE), creates the subfolders the
 * enabled options need, and wires both buttons. A Use tap fixes one timestamp in strFileCreateTime
 * and then calls the save methods that match the mode. Each save method builds destination names
 * from that stamp, the group/camera prefix and any barcodes, copies temp files through copyFile,
 * and stores the newest names in shared preferences. A copy error sets copyFailed, which keeps the
 * screen open; Retake returns RESULT_FIRST_USER without copying.
 */
package com.valvodor.rain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
 * Shows the just-taken photo with Use and Retake buttons. On Use, it copies the temp files
 * (tmp640.jpg, tmp640WithFrame.jpg, tmpA.jpg, tmp.xml) from the app's external files dir into the
 * upload and original folders under the chosen storage root, records the new names in preferences
 * and finishes, unless a copy failed.
 */
public class RetakeUse extends Activity {
	/**
	 * Prefix that writeToAppLog puts in front of every message, so this screen's lines can be told
	 * apart in the shared log file.
	 */
	private final static String TAG = "Valvodor - RetakeUse ";	

	/**
	 * Subfolder names joined to the root in strSDPath. Each starts with a slash, so a destination
	 * is built as root plus, for example, "/photo" + "/" + "s-1234.jpg".
	 */
	private static String PHOTO_UPLOAD_DIR    = "/photo";
	private static String PHOTO_ORG_DIR       = "/photoOrg";
	/**
	 * The yyyy-MM-dd value in date is appended to this name, which gives one folder of full-size
	 * originals per day.
	 */
	private static String PHOTO_ORG_SD_DIR    = "/photoOrgSD-";
	/**
	 * The two Tmp folders are only written by the take-photo-first save methods.
	 */
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	private static String PHOTO_ORG_DIR_TMP    = "/photoOrgTmp";

	
	LayoutInflater controlInflaterTake = null;
	LayoutInflater controlInflaterUse = null;
	View viewControlTake;
	ViewGroup.LayoutParams layoutParamsControlTake;
	View viewControlUse;
	ViewGroup.LayoutParams layoutParamsControlUse;
	private ImageView imageViewPreview;
	/**
	 * decodeFile fills this object with the decoded width and height, and the preview scaling math
	 * in onCreate reads them.
	 */
	BitmapFactory.Options previewOptions;	
	BitmapFactory.Options frameOptions;	
	BitmapFactory.Options pframeOptions;	
	private Button btnUse;
	private Button btnRetack;	
	/**
	 * Usable display size in the current rotation; x < y is treated as portrait when the preview
	 * box is sized.
	 */
	private Point screenResolution;
	private File previewFile;
	private Bitmap previewMutBitmap;
	private Bitmap previewBitmap;
	/**
	 * Size of the scaled preview bitmap. One side equals the 4:3 box and the other keeps the
	 * photo's aspect ratio.
	 */
	private int newWidth;
	private int newHeight;
	/**
	 * Day stamp (yyyy-MM-dd) set once in onCreate and appended to PHOTO_ORG_SD_DIR by both the
	 * folder creation and the SD-original copies, so the two agree.
	 */
	private String date;
	private boolean bSaveToExtSD;
	/**
	 * Raw mount point returned by findExtSDcard; it is an empty string when no readable, non-empty
	 * card directory was found.
	 */
	private String strExtSDPath;
	private String strExtSDValvodorPath;
	/**
	 * Root folder under which every destination path is built; it is either the card's app folder
	 * or the app's external files dir.
	 */
	private String strSDPath;
	/**
	 * Timestamp taken once per Use tap by createTimeForImgFileName, so all files written by that
	 * tap share the same stamp.
	 */
	private String strFileCreateTime;
	private String strTmpFilePath;
	/**
	 * Set on the first Use tap and never cleared, so later taps do nothing, including after a
	 * failed copy.
	 */
	private boolean btnUsedFg = false;
	/**
	 * The name fields below keep the last destination names written, and the matching save*Path
	 * methods persist them.
	 */
	private String strImgFileName; 
	private String strOrgImgFileName;
	private String strOrigiSDImgFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;
	private String strBarcodeOrgImgFileName;
	private String strBarcodeOrigiSDImgFileName;
	private String strBarcodePoseOrigiSDImgFileName;
	private long availableFreeSpace = 0;
	private String strXmlFileName;
	private boolean bSaveOrgPhotoToSDCard;
	/**
	 * Set by copyFile on any I/O error; when it is true after the Use handler, the activity stays
	 * open instead of finishing.
	 */
	private boolean copyFailed = false;
	/**
	 * Barcodes split from a comma-separated preference. It is only assigned in the Barcodes and
	 * AutoCreateBarcode modes and stays null otherwise.
	 */
	private String[] strArrayBarcodes;
	/**
	 * Capture mode string ("Barcodes", "AutoCreateBarcode", "TakePhotoFirst" or another value). It
	 * decides which save methods run and is compared without regard to case.
	 */
	private String strScanIdPromptMe;
	private String strBarcodeAll = "";
	private boolean uploadPhotosFg;
	private boolean checkCopyToSftpServer;
	private boolean checkSftpSaveWithOverlayFrame;

	private boolean takePhotoFirstFg;
	private boolean cameraIDChecked;
	private String strCameraID; 
	private boolean groupEntryChecked;
	private String strGroupFieldName;
	/**
	 * File-name prefix built from the group id and camera id with separators, for example
	 * "g7_c3_", or empty when both options are off.
	 */
	private String strGroupIdCameraId;
	/**
	 * Group field name and camera id joined with no separator, used only in auto-create barcode
	 * names.
	 */
	private String strGroupNameCameraId;
	private String strAutoCreateBarcodeImgFileName;	
	private String strAutoCreateBarcodeXmlFileName;
	private boolean uploadSaveWithOverlayFrame;
	private boolean uploadSaveWithOverlayText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature must run before setContentView, because Android rejects window
	    // features once content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);	    
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    	WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.retakeuse);
		writeToAppLog(" - onCreate ");
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The mode defaults to AutoCreateBarcode when the preference was never set.
		strScanIdPromptMe=sharedPref.getString("pref_scanid_prompt_me", "AutoCreateBarcode");
		// Barcodes mode becomes AutoCreateBarcode whenever the auto-generate preference is on, and
		// that preference defaults to true, so plain Barcodes behaviour needs it explicitly set to
		// false.
		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes") && sharedPref.getBoolean(CDefPref.PREF_AUTO_GENERATE_MODE, true)) strScanIdPromptMe="AutoCreateBarcode";

		checkCopyToSftpServer =sharedPref.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER,false);
		uploadPhotosFg =sharedPref.getBoolean("pref_upload_photos",true);
		checkSftpSaveWithOverlayFrame =sharedPref.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME,false);

		takePhotoFirstFg =sharedPref.getBoolean("pref_take_photo_first",false);
		cameraIDChecked =sharedPref.getBoolean("pref_camera_id_checked",false);
		strCameraID = sharedPref.getString("pref_camera_id", "");
		groupEntryChecked =sharedPref.getBoolean("pref_group_entry_checked",false);
		strGroupFieldName = sharedPref.getString("pref_group_field_name", "");
		strGroupIdCameraId = "";
		strGroupNameCameraId = "";
		// Builds the auto-create name part with no separators: group field name "Lot" and camera
		// id "3" give "Lot3".
		if (groupEntryChecked) {
			strGroupNameCameraId +=strGroupFieldName;
		}
		if (cameraIDChecked) {
			strGroupNameCameraId +=strCameraID;
		}
		// The file name prefix takes the group ID and the camera ID, e.g. "g7_c3_".
		if (groupEntryChecked) {
			strGroupIdCameraId += "g" + sharedPref.getString("pref_group_id", "") + "_";
		}
		if (cameraIDChecked) {
			strGroupIdCameraId += "c" + strCameraID + "_";
		}
		uploadSaveWithOverlayFrame=sharedPref.getBoolean("pref_upload_save_with_overlay_frame",true);
		uploadSaveWithOverlayText=sharedPref.getBoolean("pref_upload_save_with_overlay_text",true);
		// split(",") turns "A1,B2" into two entries, and each entry later gets its own copy of the
		// photo. An empty preference still yields one empty entry, so the length > 0 checks in the
		// save methods pass.
		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
			strBarcodeAll=sharedPref.getString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);
			strArrayBarcodes=strBarcodeAll.split(",");
		} else
			if (strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode")) {
				strBarcodeAll=sharedPref.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, strBarcodeAll);
				strArrayBarcodes=strBarcodeAll.split(",");
				writeToAppLog("StrBarcodeAll="+strBarcodeAll);
				// split always returns at least one element, so index 0 exists here even for an
				// empty preference.
				writeToAppLog("strArrayBarcodes[0]="+strArrayBarcodes[0]);
			}
		bSaveToExtSD=sharedPref.getBoolean("pref_save_photo_to_ext_sd",false);
		bSaveOrgPhotoToSDCard=sharedPref.getBoolean(CDefPref.PREF_SAVE_ORG_PHOTO_TO_SDCARD, false);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		date = s.format(new Date());	
		
		// mkdir creates only the last path level, so each subfolder below is created only if the
		// card's app folder returned by findExtSDcardValvodorDir already exists. A failure shows a
		// warning, but onCreate carries on.
		if (bSaveToExtSD) {
			strExtSDPath=findExtSDcard();
			if (!strExtSDPath.equalsIgnoreCase("")) { //found external sd
				writeToAppLog(" saveToExtSD on, in strExtSDPathNotBlank="+strExtSDPath);			
				strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);
				File valvodorDirF = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}
				// photoOrg is needed only when originals are copied for SFTP upload.
				if (checkCopyToSftpServer) {
					valvodorDirF = new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
					if (!valvodorDirF.exists()) {
						if (!valvodorDirF.mkdir()) {
							writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
						}
					}
				}				
				// Take-photo-first shots go to the two Tmp folders instead of photo and photoOrg.
				if (takePhotoFirstFg) {
					valvodorDirF = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR_TMP);
					if (!valvodorDirF.exists()) {
						if (!valvodorDirF.mkdir()) {
							writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
						}
					}
					valvodorDirF = new File(strExtSDValvodorPath, PHOTO_ORG_DIR_TMP);
					if (!valvodorDirF.exists()) {
						if (!valvodorDirF.mkdir()) {
							writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
						}
					}					
				}
				// bSaveToExtSD is already true in this branch, so the daily originals folder
				// depends only on the save-to-SD-card preference.
				if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
						valvodorDirF = new File(strExtSDValvodorPath, PHOTO_ORG_SD_DIR+date );
						if (!valvodorDirF.exists()) {
							if (!valvodorDirF.mkdir()) {
								writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
							}
						}			
				}						
			} else { //not found external sd card
				// strExtSDValvodorPath stays null on this path; the dialog buttons in
				// errorMsgAlert later set the root one way or the other.
				writeToAppLog(" ext SD card not exist equal nothing ");
				errorMsgAlert("ExtSD not exist. Insert SD card or Use Ext file dir");
			}
		} else { //saveToExtSD off
			writeToAppLog(" saveToExtSD off");
			// With the card option off, every folder is created under the app's external files
			// dir.
			File valvodorDirF = new File(getExternalFilesDir(null),	PHOTO_UPLOAD_DIR);
			if (!valvodorDirF.exists()) {
				if (!valvodorDirF.mkdir()) {
					writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
				}
			}
			// photoTmp is also created when the mode string itself is TakePhotoFirst, independent
			// of takePhotoFirstFg. The exists() check makes a second attempt for the same folder a
			// no-op.
			if (strScanIdPromptMe.equalsIgnoreCase("TakePhotoFirst")) {
				valvodorDirF = new File(getExternalFilesDir(null),	PHOTO_UPLOAD_DIR_TMP);
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}
			}
			if (takePhotoFirstFg) {
				valvodorDirF = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}
				valvodorDirF = new File(getExternalFilesDir(null), PHOTO_ORG_DIR_TMP);
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}
			}								
			if (checkCopyToSftpServer) {
				valvodorDirF = new File(getExternalFilesDir(null), PHOTO_ORG_DIR);
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}
			}

			if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
				valvodorDirF = new File(getExternalFilesDir(null), PHOTO_ORG_SD_DIR+date );
				if (!valvodorDirF.exists()) {
					if (!valvodorDirF.mkdir()) {
						writeToSdErrorMsgAlert("Problem to create "	+ valvodorDirF.getAbsolutePath()	+ "\nPlease contact Admin.");
					}
				}			
			}
		}
		
		// Fixes the copy root. With the card option on but no card found, this assigns the
		// still-null card path, and a dialog button supplies a real root later.
		if (bSaveToExtSD) {
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = getExternalFilesDir(null);		  
			strSDPath = sdFile.getAbsolutePath();
		}
		// Reads the storage preferences again and logs the resulting path. Its local strSDPath
		// only feeds that log line, and the field set just above is left unchanged.
		sdCardFreeSpace();
		
		imageViewPreview = (ImageView) findViewById(R.id.imageViewPreview);		
		// tmp640.jpg is the reduced capture that serves both as the on-screen preview and as the
		// plain upload image.
		previewFile=new File(getExternalFilesDir(null),  "tmp640.jpg"); 		
		if (previewFile.exists())	{		
			writeToAppLog(" tmp640.jpg exists");
			previewOptions = new BitmapFactory.Options(); 
	        // Besides returning the bitmap, decodeFile writes outWidth and outHeight into
	        // previewOptions, and the scaling below relies on those values.
	        previewBitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath(), previewOptions);
	        writeToAppLog("preview size wxh = "+previewOptions.outWidth+"x"+previewOptions.outHeight);
		}
		findScreenResolution(context);
		
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageViewPreview.getLayoutParams());
		int left;
		int top;
		
		// Portrait case: the box is full width and 4:3 tall. On a 1080x1920 screen, width = 1080,
		// height = 1440, left = 0 and top = (1920 - 1440) / 2 = 240.
		if (screenResolution.x < screenResolution.y) { //portrait
			 lp.width=screenResolution.x;
			 lp.height=screenResolution.x*4/3;
			 left=(screenResolution.x - lp.width)/2;
			 top=(screenResolution.y - lp.height)/2;
			 lp.setMargins(left, top,left,top);
			 writeToAppLog(" imageViewpreview lp left="+left+" top="+top+" widthxheight="+lp.width+"x"+lp.height);
			 // A tall photo is fitted to the box height and a wide one to the box width. A 480x640
			 // photo in the 1080x1440 box gives newHeight = 1440 and newWidth = 1440 * 480 / 640 =
			 // 1080.
			 if (previewOptions.outWidth <  previewOptions.outHeight) { 
				newHeight = lp.height;
				newWidth = lp.height * previewOptions.outWidth / previewOptions.outHeight;
			 } else {
				newWidth = lp.width;
				newHeight = lp.width * previewOptions.outHeight / previewOptions.outWidth;
			 }
	         // Scaling uses filtering (true) to smooth the resized preview.
	         previewMutBitmap = Bitmap.createScaledBitmap(previewBitmap, newWidth, newHeight, true);
	         previewBitmap.recycle();
		} else { // landscape
			 lp.height=screenResolution.y;
			 lp.width=screenResolution.y*4/3;
			 left=(screenResolution.x - lp.width)/2;
			 top=(screenResolution.y - lp.height)/2;
			 lp.setMargins(left, top,left,top);
			 writeToAppLog(" imageViewpreview lp left="+left+" top="+top+" widthxheight="+lp.width+"x"+lp.height);
			 // A 640x480 photo is wider than tall, so newWidth = 1440 and newHeight = 1440 * 480 /
			 // 640 = 1080, which fills the box exactly.
			 if (previewOptions.outWidth > previewOptions.outHeight) {		 
				newWidth = lp.width;
				newHeight = lp.width * previewOptions.outHeight	/ previewOptions.outWidth;
			 } else {
				newHeight = lp.height;
				newWidth = lp.height * previewOptions.outWidth / previewOptions.outHeight;				
			 }
			 previewMutBitmap = Bitmap.createScaledBitmap(previewBitmap, newWidth, newHeight, true);
			 previewBitmap.recycle();				 
		}

        imageViewPreview.setLayoutParams(lp);
		imageViewPreview.setImageBitmap(previewMutBitmap);
		
		controlInflaterUse = LayoutInflater.from(getBaseContext());
		// The button layout is added with addContentView so it sits over the preview. Because it
		// joins the window's content, findViewById below can reach the buttons inside it.
		viewControlUse = controlInflaterUse.inflate(R.layout.controluse, null);
		layoutParamsControlUse = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.addContentView(viewControlUse, layoutParamsControlUse);
		
		btnUse = (Button) findViewById(R.id.btnUse);
		btnUse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeToAppLog(" - in btnUse ");
				// Stops a repeated tap from copying the files twice. The flag is never reset, so
				// after a failed copy only Retake closes the screen.
				if (!btnUsedFg )		{				 //prevent from first getting called twice
					btnUsedFg =true;		
					// The timestamp is taken before any save call, so the upload, original and SD
					// copies from one tap share the same stamp.
					createTimeForImgFileName();
					
					if (uploadPhotosFg) {						
						// Take-photo-first mode bypasses all barcode naming and writes bare
						// timestamp names to photoTmp.
						if (takePhotoFirstFg ) {
							writeToAppLog("takePhotoFirstFg true, before savePhotoFirstImage");
							savePhotoFirstImage();
						} else {
							if (strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode")) {
								Context context=getApplicationContext();
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);								
								int noPhotoTake=sharedPref.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
								
								// On the second and later shots, tmp.xml is copied to the XML name
								// that the previous auto-create save stored. The preference is
								// read here before saveAutoCreateBarcodeImage overwrites it, so
								// the order matters.
								if (strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode") && noPhotoTake>1) {
									strAutoCreateBarcodeXmlFileName = sharedPref.getString("pref_last_auto_create_barcode_xml_path", "");
									File xmlFileF;
									xmlFileF = new File(getExternalFilesDir(null),  "tmp.xml"); 

									File xmlFileT;					
									xmlFileT = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"+strAutoCreateBarcodeXmlFileName);
									writeToAppLog("strSDPath="+strSDPath+" photoUploadDir="+PHOTO_UPLOAD_DIR+" strAutoCreateBarcodeXmlFileName="+strAutoCreateBarcodeXmlFileName );
									copyFile(xmlFileF, xmlFileT);
									writeToAppLog(" saveAutoCreateBarcodeImage XML src="+xmlFileF.getAbsolutePath()+" dst="+xmlFileT.getAbsolutePath());
									if (uploadPhotosFg) {
										// The upload service is started only if no instance is
										// running, because a second startService would just
										// deliver another start command to the existing one.
										if (!isUploadServiceRunning()) {
											Intent intent = new Intent(RetakeUse.this, UploadService.class);
											startService(intent);
										}
										writeToAppLog(" - Started Uploader");							
									}
								}

								writeToAppLog("before saveAutoCreateBarcodeImage");
								// Auto-create saving copies only the image; the XML for this shot
								// is copied on the next Use tap, as described above.
								saveAutoCreateBarcodeImage();	
							} else if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
								writeToAppLog("before saveBarcodeImage");
								saveBarcodeImage();
							} else {
								writeToAppLog("before saveImage");
								saveImage();
							}
						}
					}
					// Originals are copied when SFTP copying is on or when card saving and the
					// SD-original option are both on. Inside this block the daily SD folder takes
					// precedence, so with both options on, photoOrg receives nothing.
					if (checkCopyToSftpServer || (bSaveOrgPhotoToSDCard && bSaveToExtSD ) ) {						
						if (takePhotoFirstFg ) {
							writeToAppLog("takePhotoFirstFg true, before savePhotoFirstOrgImage");
							savePhotoFirstOrgImage();
						} else {
							if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
								// The AutoCreateBarcode and Barcodes modes both use the
								// per-barcode SD copy; only the remaining modes use the single p-
								// name.
								if (strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode")) {
									writeToAppLog("Valvodor - RetakeUse before saveAutoCreateBarcodeSDImage");	
									saveBarcodeOrigiSDImage();
								} else
									if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
										writeToAppLog("before saveBarcodeOrigiSDImage");
										saveBarcodeOrigiSDImage();
									} else {
										writeToAppLog("before saveOrigiSDImage");
										saveOrigiSDImage();
									}
							} else {
								if (checkCopyToSftpServer) {
									if (strScanIdPromptMe.equalsIgnoreCase("AutoCreateBarcode")) {
										writeToAppLog("before saveBarcodeOrgImage");
										saveBarcodeOrgImage();
									} else
									if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
										writeToAppLog("before saveBarcodeOrgImage");
										saveBarcodeOrgImage();
									} else { 
										writeToAppLog("before saveOrgImage");
										saveOrgImage();
									}
								}
							}
						}
					} 
					// After a failed copy the warning stays up and the screen open, where Retake is left.
					if (!copyFailed) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}
		});
		
		btnRetack = (Button) findViewById(R.id.btnRetake);
		btnRetack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				writeToAppLog(" - in btnRetake ");
				// RESULT_FIRST_USER tells the calling screen to take the photo again; no temp
				// files are copied or removed here.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
		
	}
	
	/**
	 * getSize reports the usable area in the current rotation, which is why onCreate can use x < y
	 * to detect portrait.
	 */
	void findScreenResolution(Context context) {
		WindowManager show = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = show.getDefaultDisplay();
		screenResolution = new Point();
		display.getSize(screenResolution);
		writeToAppLog(" - findScreenResolution - screenResolution wxh = "+screenResolution.x+"x"+screenResolution.y);		
	}
	
	/**
	 * Returns the display's rotation constant (0, 90, 180 or 270 degrees expressed as Surface
	 * rotation codes) and logs it.
	 */
	public int findOrientation(Context context) {
		int orientation;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    orientation=display.getRotation();
	    writeToAppLog(" - findOrientation - rotation= "+Integer.toString(orientation));
	    
		return orientation;
	}
	
	/**
	 * Pattern MMddHHmmssSSS gives 13 digits: month, day, hour, minute, second and millisecond,
	 * with no year.
	 */
	private void createTimeForImgFileName() {
		writeToAppLog(" in createTimeForImgFileName");
		strFileCreateTime = "";
		SimpleDateFormat tsf = new SimpleDateFormat("MMddHHmmssSSS");
		Date date = new Date();
		strFileCreateTime = tsf.format(date);
		writeToAppLog(" tsf="+strFileCreateTime);
	}	
	
	/**
	 * The take-photo-first upload copy is named by the bare timestamp, for example "<stamp>.jpg"
	 * in photoTmp, and the name is then saved to preferences.
	 */
	private void savePhotoFirstImage() {
		writeToAppLog(" in savePhotoFirstImage");
		strImgFileName = strFileCreateTime + ".jpg";
		File fileFrom = new File(getExternalFilesDir(null),  "tmp640.jpg");
		File fileTo = new File(strSDPath,PHOTO_UPLOAD_DIR_TMP	+ "/" + strImgFileName);
		copyFile(fileFrom, fileTo);
		savePhotoFirstImgPath();	
	}
	
	/**
	 * Originals use tmp640WithFrame.jpg when the SFTP overlay option is on, and otherwise
	 * tmpA.jpg.
	 */
	private void savePhotoFirstOrgImage() {
		writeToAppLog(" in savePhotoFirstOrgImage");
		strOrgImgFileName = strFileCreateTime + ".jpg";
		File fileFrom;

		if (checkSftpSaveWithOverlayFrame )
			fileFrom = new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg");
		else
			fileFrom = new File(getExternalFilesDir(null),  "tmpA.jpg");
			
		File fileTo = new File(strSDPath,PHOTO_ORG_DIR_TMP	+ "/" + strOrgImgFileName);
		copyFile(fileFrom, fileTo);
		writeToAppLog(" savePhotoFirstOrgImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());				
		savePhotoFirstOrgImgPath();	
	}	
	
	/**
	 * Writes the upload image and its XML with the same base name, for example
	 * "s-g7_c3_<stamp>.jpg" and "s-g7_c3_<stamp>.xml", then records both names.
	 */
	private void saveImage() {
		writeToAppLog(" in saveImage");
		strImgFileName = "s-"+strGroupIdCameraId+strFileCreateTime + ".jpg";
		strXmlFileName = "s-"+strGroupIdCameraId+strFileCreateTime + ".xml";
		File fileFrom;
		// The plain tmp640.jpg is used only when both the overlay frame and overlay text options
		// are off; either option selects the framed image.
		if ((!uploadSaveWithOverlayFrame) && (!uploadSaveWithOverlayText) )
				fileFrom=new File(getExternalFilesDir(null),  "tmp640.jpg"); 
		else
			fileFrom=new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg"); 
			
		File fileTo;
			fileTo = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"	+ strImgFileName);
			copyFile(fileFrom, fileTo);
		
		File xmlFileF;
		xmlFileF = new File(getExternalFilesDir(null),  "tmp.xml"); 

		File xmlFileT;					
		xmlFileT = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"	+ strXmlFileName);
		copyFile(xmlFileF, xmlFileT);
		
		saveImgPath();
	}	
	
	/**
	 * The single original is named with a "p-" prefix, for example "p-g7_c3_<stamp>.jpg" in
	 * photoOrg.
	 */
	private void saveOrgImage() {
		writeToAppLog(" in saveOrgImage");
		strOrgImgFileName = "p-"+strGroupIdCameraId+strFileCreateTime + ".jpg";
		File fileFrom;
		if (checkSftpSaveWithOverlayFrame )
			fileFrom = new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg");
		else
			fileFrom = new File(getExternalFilesDir(null),  "tmpA.jpg");
		File fileTo = new File(strSDPath,PHOTO_ORG_DIR	+ "/" + strOrgImgFileName);
		copyFile(fileFrom, fileTo);
		writeToAppLog(" saveOrgImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());		
		saveOrgImgPath();	
	}	
	
	/**
	 * The same image and tmp.xml are copied once per barcode. For "A1,B2" the results are
	 * s-A1_<prefix><stamp>.jpg and s-B2_<prefix><stamp>.jpg, plus matching .xml files. Only the
	 * last pair of names is persisted.
	 */
	private void saveBarcodeImage() {
		writeToAppLog(" in saveBarcodeImage");
		File fileFrom;
		
		if ( (!uploadSaveWithOverlayFrame) && (!uploadSaveWithOverlayText) )
			fileFrom = new File(getExternalFilesDir(null),  "tmp640.jpg");
		else
			fileFrom = new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg");
		
		File fileTo;
		File xmlFileF;		
		xmlFileF = new File(getExternalFilesDir(null),  "tmp.xml"); 
		writeToAppLog(" fileFrom="+fileFrom.getAbsolutePath());
		File xmlFileT;	
		if (strArrayBarcodes.length>0) {
			writeToAppLog("in strArrayBarcodes.length>0");
			for (int i = 0; i < strArrayBarcodes.length; i++) {
				writeToAppLog("in i="+i);
				strBarcodeImgFileName = "s-"+strArrayBarcodes[i]+"_"+strGroupIdCameraId+strFileCreateTime + ".jpg";
				fileTo = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"+strBarcodeImgFileName);
				writeToAppLog(" before copyFile saveBarcodeImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
				writeToAppLog(" after copyFile saveBarcodeImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
				strBarcodeXmlFileName = "s-"+strArrayBarcodes[i]+"_"+strGroupIdCameraId+strFileCreateTime + ".xml";
				xmlFileT = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"+strBarcodeXmlFileName);
				copyFile(xmlFileF, xmlFileT);
				writeToAppLog(" saveBarcodeImage XML src="+xmlFileF.getAbsolutePath()+"dst="+xmlFileT.getAbsolutePath());
			}
		} else {
			writeToAppLog(" strArrayBarcodes.length=0");
		}
		
		writeToAppLog("before saveBarcodeImgPath");
		
		saveBarcodeImgPath();	
	}	
	
	/**
	 * Per-barcode originals carry no "s-" or "p-" prefix, for example "A1_g7_c3_<stamp>.jpg" in
	 * photoOrg. Only the last name is stored.
	 */
	private void saveBarcodeOrgImage() {
		writeToAppLog(" in saveBarcodeOrgImage");
		File fileFrom;
		if (checkSftpSaveWithOverlayFrame )
			fileFrom = new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg");
		else
			fileFrom = new File(getExternalFilesDir(null),  "tmpA.jpg");

		File fileTo;
		if (strArrayBarcodes.length>0) {
			for (int i = 0; i < strArrayBarcodes.length; i++) {
				strBarcodeOrgImgFileName = strArrayBarcodes[i]+"_"+strGroupIdCameraId+strFileCreateTime + ".jpg";
				fileTo = new File(strSDPath, PHOTO_ORG_DIR+"/"+strBarcodeOrgImgFileName);
				writeToAppLog(" before copyFile saveBarcodeOrgImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
				writeToAppLog(" saveBarcodeOrgImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
			}
		}
		saveBarcodeOrgImgPath();	
	}	

	/**
	 * SD originals always come from tmpA.jpg, whatever the overlay options are, and go into the
	 * dated photoOrgSD- folder. No preference records these names.
	 */
	private void saveBarcodeOrigiSDImage() {
		writeToAppLog(" in saveBarcodeOrigiSDImage");
		File fileFrom;
		fileFrom = new File(getExternalFilesDir(null),  "tmpA.jpg");
		File fileTo;
		if (strArrayBarcodes.length>0) {
			for (int i = 0; i < strArrayBarcodes.length; i++) {
				strBarcodeOrigiSDImgFileName = strArrayBarcodes[i]+"_"+strGroupIdCameraId+strFileCreateTime + ".jpg";
				fileTo = new File(strSDPath, PHOTO_ORG_SD_DIR+date+"/"+strBarcodeOrigiSDImgFileName);
				writeToAppLog(" before copyFile saveBarcodeOrigiSDImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
				writeToAppLog(" saveBarcodeOrigiSDImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
			}
		}
	}	

	/**
	 * The single SD original is named with a "p-" prefix. Like the barcode variant, it writes
	 * nothing to preferences.
	 */
	private void saveOrigiSDImage() {
		writeToAppLog(" in saveOrigiSDImage");
		strOrigiSDImgFileName = "p-"+strGroupIdCameraId+strFileCreateTime+ ".jpg";
		File fileFrom;
		fileFrom = new File(getExternalFilesDir(null),  "tmpA.jpg");
		File fileTo;
		fileTo = new File(strSDPath, PHOTO_ORG_SD_DIR+date+"/"+strOrigiSDImgFileName);
		copyFile(fileFrom, fileTo);
		writeToAppLog(" saveOrigiSDImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
	}	

	
	/**
	 * The save*Path methods use commit, which writes synchronously, so the names are stored before
	 * the Use handler calls finish. The boolean result is not checked.
	 */
	private void savePhotoFirstImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_last_photo_first_img_path", strImgFileName);
		editor.commit();
	}
	
	private void savePhotoFirstOrgImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_last_photo_first_org_img_path", strOrgImgFileName);
		editor.commit();
	}
	
	
	private void saveImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// The image and XML names are stored as a pair, so readers get the two files written by
		// the same saveImage call.
		editor.putString("pref_last_img_path", strImgFileName);
		editor.putString("pref_last_xml_path", strXmlFileName);
		editor.commit();
	}
	
	private void saveOrgImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_last_org_img_path", strOrgImgFileName);
		editor.commit();
	}
	
	private void saveBarcodeImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		// These names come from the last loop pass in saveBarcodeImage; with several barcodes,
		// only the last barcode's files are recorded.
		editor.putString("pref_last_barcode_img_path", strBarcodeImgFileName);
		editor.putString("pref_last_barcode_xml_path", strBarcodeXmlFileName);
		editor.commit();
	}
	
	private void saveBarcodeOrgImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_last_barcode_org_img_path", strBarcodeOrgImgFileName);
		editor.commit();
	}
	
	/**
	 * Shows msg briefly as a short toast on the application context.
	 */
	void toastIt(String msg) {
		Context context = getApplicationContext();
		CharSequence text = msg;
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	/**
	 * Copies src to dst in 2048-byte chunks. The destination is opened only after the source
	 * opens, so a missing source leaves dst untouched. Any IOException, including a missing file,
	 * is logged, shown in a warning and sets copyFailed. Callers keep running and try their later
	 * copies anyway.
	 */
	private void copyFile(File src, File dst) {
		writeToAppLog("copyFile src="+src.getAbsolutePath()+" dst="+dst.getAbsolutePath());

		try (InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[2048];
			int len;
			// read returns -1 at end of file, which ends the loop; a zero-length read also stops
			// it.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();		
			writeToAppLog("copyFile error e="+e.toString());
			writeToSdErrorMsgAlert("RetakeUse - copyFile error e="+e.toString());
			copyFailed = true;
		}
	}
	
	/**
	 * Scans the colon-separated SECONDARY_STORAGE paths and keeps the last one that is a readable
	 * directory with at least one entry. It returns an empty string when the variable is unset or
	 * nothing qualifies.
	 */
	private String findExtSDcard() {
		String strExtSD = "";
		String extFilePath = System.getenv("SECONDARY_STORAGE");
		if (extFilePath!=null) {
			writeToAppLog(" in findExtSDcard extFilePath="+extFilePath);
			String[] strArrayAllExtFiles=extFilePath.split(":");
			for (int i = 0; i < strArrayAllExtFiles.length; i++) {
				File file=new File(strArrayAllExtFiles[i]);
				if (file.isDirectory() && file.canRead() && (file.listFiles().length > 0))  {
					// a readable, non-empty directory counts as a mounted card
					strExtSD = strArrayAllExtFiles[i];
					writeToAppLog(" extSd=" +strArrayAllExtFiles[i]);
				} else {
					writeToAppLog(" non extSd=" +strArrayAllExtFiles[i]);
				}
			}
		} else
			writeToAppLog(" secondExtFilePath is null");
		return strExtSD;
	}
	
	@SuppressLint("NewApi")
	private String findExtSDcardValvodorDir(String strSD) {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int sdkVersion=sharedPref.getInt("pref_sdk_version", 18);

		writeToAppLog(" -in findExtSDcardValvodorDir sdkVersion="+sdkVersion);
		File dir;
		// Below level 19 a Valvodor folder is made directly under the card's mount point.
		if (sdkVersion<19)   {
			dir =	new File(strExtSDPath, "/Valvodor/");		
			if (!dir.exists()) {
						dir.mkdir();
			}
		} else {
			// getExternalFilesDirs lists all mounted external dirs; index 1 is the removable card
			File[] dirs = getExternalFilesDirs(null);
			for (int i = 0; i < dirs.length; i++) {
				writeToAppLog(" i=" + i+" dir="+dirs[i].getAbsolutePath());
			}
			// With only one external dir listed, the path is built by hand under the card's
			// Android/data folder for this package.
			if (dirs.length>1) {
				dir = dirs[1];
			} else {
				dir =	new File(strExtSDPath, "/Android/data/com.valvodor.rain/files");
			}
		}
		// The chosen path is stored so later reads of pref_ext_sd_valvodor_path (as in
		// sdCardFreeSpace) use the same folder.
		String strDir=dir.getAbsolutePath();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_ext_sd_valvodor_path", strDir);
		editor.commit();
		return strDir;
	}
	
	/**
	 * Offers two ways out when no card is found. Use Ext File Dir turns the card option off in
	 * preferences and in memory, points strSDPath at the app's external files dir and creates
	 * photo and photoOrg there. Insert SD card scans again through checkSDCard.
	 */
	private void errorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg="+strMsg);	
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Ext SD card");
		ad.setMessage(strMsg)
				.setNegativeButton("Use Ext File Dir",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Context context=getApplicationContext();
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean("pref_save_photo_to_ext_sd",false);
								// The stored card path is cleared together with the flag, so
								// sdCardFreeSpace and later screens do not keep using the old card
								// folder.
								editor.putString("pref_ext_sd_valvodor_path", "");
								editor.commit();
								bSaveToExtSD=false;
								strExtSDValvodorPath="";
								strSDPath = getExternalFilesDir(null).getAbsolutePath();
								new File(strSDPath, PHOTO_UPLOAD_DIR).mkdir();
								new File(strSDPath, PHOTO_ORG_DIR).mkdir();
								writeToAppLog(" in errorMsgAlert set bSaveToExtSD to off, use ext file dir");
								dialog.cancel();
							}
				})
				.setPositiveButton("Insert SD card",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								checkSDCard();								
								dialog.cancel();
							}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	
	/**
	 * Repeats the card search. If a card is found, it creates photo and photoOrg in its app folder
	 * and makes that folder the copy root. Otherwise it shows errorMsgAlert again, so the prompt
	 * keeps returning until a card appears or the user switches to the app's external files dir.
	 */
	private void checkSDCard() {		
		strExtSDPath=findExtSDcard();
		writeToAppLog(" in errordialogbox saveToExtSD on strExtSDPath="+strExtSDPath);
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);	
		if (!strExtSDPath.equalsIgnoreCase("")) { //found external sd
			strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);
			File valvodorDirF = new File(strExtSDValvodorPath,	PHOTO_UPLOAD_DIR);
			if (!valvodorDirF.exists()) {
				valvodorDirF.mkdir();
			}
			valvodorDirF = new File(strExtSDValvodorPath,PHOTO_ORG_DIR);
			if (!valvodorDirF.exists()) {
				valvodorDirF.mkdir();
			}
			strSDPath = strExtSDValvodorPath;
			writeToAppLog( "Valvodor - RetakeUse  in errordialogbox strExtSDPath="+ strExtSDPath);
		} else {
			writeToAppLog( "Valvodor - RetakeUse  in checkSDCard re display error dlg");
			errorMsgAlert("ExtSd not insert. Insert SD card or Use Ext file dir");
		} 
	}
		
	@SuppressLint("NewApi")
	private void availableSpaceSdk18(StatFs stat) {
		writeToAppLog(" -inavailableSpacesdk18");
		availableFreeSpace = stat.getAvailableBlocksLong()* stat.getBlockSizeLong();
		long sdSize = stat.getBlockCountLong()*stat.getBlockSizeLong();
		float ratio = (float)availableFreeSpace/(float)sdSize;
		writeToAppLog( " 18 freeSpace="+ availableFreeSpace+" sdsize="+sdSize+" ratio"+ Float.toString(ratio));
		// Warns once less than 2% of the volume is free. For example, 0.5 GB free of 32 GB gives a
		// ratio of about 0.016, which triggers the alert.
		if (ratio < 0.02) { //disk space low
			writeToAppLog("disk space low ratio="+Float.toString(ratio));			
			freeSpaceErrorMsgAlert("SD card available space less then 2%.\n"+Long.toString(availableFreeSpace)+" bytes free");
		}	    				
	}
	
	/**
	 * Same calculation through the older int-based getAvailableBlocks, getBlockCount and
	 * getBlockSize.
	 */
	private void availableSpace(StatFs stat) {
		writeToAppLog( " in availableSpace");
		availableFreeSpace = stat.getAvailableBlocks()* stat.getBlockSize();
		long sdSize = stat.getBlockCount()*stat.getBlockSize();
		float ratio = (float)availableFreeSpace/(float)sdSize;
		writeToAppLog( " freeSpace="+ availableFreeSpace+" sdsize="+sdSize+" ratio"+ Float.toString(ratio));
		// Same 2% threshold as availableSpaceSdk18, using the int-based StatFs getters.
		if (ratio < 0.02) { //external disk space low
			writeToAppLog("disk space low ratio="+Float.toString(ratio));			
			freeSpaceErrorMsgAlert("SD card available space less then 2%.\n"+Long.toString(availableFreeSpace)+" bytes free");
		}	    				
	}
	
	/**
	 * Reads the card flag and the stored card folder again, falls back to the app's external files
	 * dir, and logs the result. It does not change the strSDPath field.
	 */
	private void sdCardFreeSpace() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String strSDPath;
		bSaveToExtSD=sharedPref.getBoolean("pref_save_photo_to_ext_sd", false);
		int sdkVersion=sharedPref.getInt("pref_sdk_version", 18);
		if (bSaveToExtSD) {
			strSDPath=sharedPref.getString("pref_ext_sd_valvodor_path", "");
		} else { // saveToExtSD off, use the app's external files dir
			File sdFile = getExternalFilesDir(null);		  
			strSDPath = sdFile.getAbsolutePath();
		}
		writeToAppLog( " strSDPath="+ strSDPath );
	}	

	
	/**
	 * setCancelable(false) means the back key cannot close this warning; only the OK button
	 * dismisses it.
	 */
	private void freeSpaceErrorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("SD card free space low");
		ad.setMessage(strMsg).setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	@Override 
	public void onBackPressed() { 
		writeToAppLog(" -in onBackPressed");
	    return; 
	}
	
	/**
	 * General warning dialog used for folder creation and copy errors. It does not stop the
	 * calling code.
	 */
	private void writeToSdErrorMsgAlert(String strMsg) {
		writeToAppLog(" -writeToSdErrorMsgAlert strMsg="+strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg).setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}	
	
	/**
	 * Copies the upload image once per barcode using names that include the shot number from
	 * PREF_NO_PHOTO_TAKE. It then stores the image name, an XML name and the upload folder for
	 * later use.
	 */
	private void saveAutoCreateBarcodeImage() {
		writeToAppLog(" in saveAutoCreateBarcodeImage strBarcodAll="+strBarcodeAll);
		writeToAppLog(" in saveAutoCreateBarcodeImage strArrayBarcodes="+strArrayBarcodes[0]);
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		int noPhotoTake=sharedPref.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
		writeToAppLog(" in saveAutoCreateBarcodeImage  noPhotoTake="+noPhotoTake);

		File fileFrom;
				
		if ( (!uploadSaveWithOverlayFrame) && (!uploadSaveWithOverlayText) )
			fileFrom = new File(getExternalFilesDir(null),  "tmp640.jpg");
		else
			fileFrom = new File(getExternalFilesDir(null),  "tmp640WithFrame.jpg");		
		
		File fileTo;
		File xmlFileF;
		xmlFileF = new File(getExternalFilesDir(null),  "tmp.xml"); 
		writeToAppLog(" fileFrom="+fileFrom.getAbsolutePath());
		if (strArrayBarcodes.length>0) {
			writeToAppLog("in strArrayBarcodes.length>0 len="+strArrayBarcodes.length);
			for (int i = 0; i < strArrayBarcodes.length; i++) {
				writeToAppLog("in i="+i);
				// The shot number is zero-padded to two digits. Group name "Lot", camera "3",
				// barcode "A1" and shot 2 give "s-Lot3A1-02.jpg".
				strAutoCreateBarcodeImgFileName = "s-"+strGroupNameCameraId+strArrayBarcodes[i]+"-"+ String.format("%02d", noPhotoTake)+".jpg"; 
				fileTo = new File(strSDPath,	PHOTO_UPLOAD_DIR+"/"+strAutoCreateBarcodeImgFileName);
				writeToAppLog(" before copyFile saveAutoCreateBarcodeImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);				
				writeToAppLog(" after copyFile saveAutoCreateBarcodeImage from="+fileFrom.getAbsolutePath()+"fileto="+fileTo.getAbsolutePath());				
				// Only the XML name is computed here; the Use handler copies tmp.xml to it on the
				// next shot, when noPhotoTake is above 1.
				strAutoCreateBarcodeXmlFileName = "s-"+strGroupNameCameraId+strArrayBarcodes[i]+"-"+ String.format("%02d",noPhotoTake)+".xml"; 
			}
		} else {
			writeToAppLog(" strArrayBarcodes.length=0 len="+strArrayBarcodes.length);
		}
		writeToAppLog("before saveAutoCreateBarcodeImgPath");
		saveAutoCreateBarcodeImgPath();	
		writeToAppLog("strAutoCreateBarcodeImgFileName="+strAutoCreateBarcodeImgFileName);
		writeToAppLog("strAutoCreateBarcodeXmlFileName="+strAutoCreateBarcodeXmlFileName);

	}	
	
	private void saveAutoCreateBarcodeImgPath() {
		Context context=getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("pref_last_auto_create_barcode_img_path", strAutoCreateBarcodeImgFileName);
		editor.putString("pref_last_auto_create_barcode_xml_path", strAutoCreateBarcodeXmlFileName);
		// Stores the full upload folder path, strSDPath plus "/photo", next to the file names, so
		// readers can locate the files without rebuilding the root.
		editor.putString(CDefPref.PREF_LAST_AUTO_CREATE_BARCODE_UPLOAD_FILE_PATH, strSDPath+PHOTO_UPLOAD_DIR);
		editor.commit();
	}

	/**
	 * Lists every running service (the limit is Integer.MAX_VALUE) and compares class names with
	 * UploadService's fully qualified name.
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
	 * Appends a timestamped line (US-locale format with zone offset) to log/Application.log under
	 * the app's external files dir. The extra "\r\n" after println leaves a blank line after each
	 * entry.
	 */
	private void writeToAppLog(String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",Locale.US);
		String dateTime =sdf.format(new Date());
		File file = new File(getExternalFilesDir(null), "log/Application.log");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(dateTime + ": " + TAG+msg +"\r\n");
			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
