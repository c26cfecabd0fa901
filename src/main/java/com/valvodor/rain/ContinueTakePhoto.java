/*
 * Shows a just-captured photo full screen for a configured time, then copies that capture's
 * temporary files into the upload, SFTP and daily SD-card folders. It records the newest file
 * names in shared preferences and starts the upload and SFTP services. onCreate reads the
 * preferences, picks the storage root (external SD card or the app's external files dir), creates
 * the folders and checks free space. It then scales the preview into a 4:3 area and schedules an
 * automatic finish. Last, it calls saveUploadSFTPImage, which writes the names to preferences, and
 * then sendUploadSFTPImage, which reads them back and starts the services. The Camera button, the
 * back key and the timer each set RESULT_FIRST_USER and finish.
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
import android.content.SharedPreferences.Editor;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ContinueTakePhoto extends Activity {
	private static final String TAG =   "Valvodor - ContinueTakePhoto ";
    /**
     * Folder names relative to the chosen storage root; PHOTO_ORG_SD_DIR gets the yyyy-MM-dd text
     * from the date field appended, which gives one folder per day.
     */
    private static String PHOTO_UPLOAD_DIR   = "/photo";
    private static String PHOTO_UPLOAD_DIR_TMP   = "/photoTmp";
    private static String PHOTO_ORG_DIR   = "/photoOrg";
    private static String PHOTO_ORG_SD_DIR   = "/photoOrgSD-";
	/**
	 * Capture mode read from preferences; "Barcodes" switches every save and send step to
	 * per-barcode file names, and "TakePhotoFirst" adds the temporary folder when the app files
	 * dir is used.
	 */
	private String strScanIdPromptMe;
	/**
	 * Timestamp shared by every file name of one capture; createTimeForImgFileName must set it
	 * before any save method builds a name.
	 */
	private String strFileCreateTime;
	private String strImgFileName;
	private String strXmlFileName;
	private String strOrgImgFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;
	private String strBarcodeOrgImgFileName;
	private String strOrigiSDImgFileName;
	private String strBarcodeOrigiSDImgFileName;
	private String strBarcodePoseOrigiSDImgFileName;
	
	/**
	 * Root under which all copies are written: the SD card app path when bSaveToExtSD is on,
	 * otherwise getExternalFilesDir(null).
	 */
	private String strSDPath;
	/**
	 * Assigned only in Barcodes mode, by splitting the preference on commas; an empty preference
	 * splits into one empty entry, so the save loops still run once.
	 */
	private String[] strArrayBarcodes;
	private ImageView imageViewPreview;

	LayoutInflater      controlInflaterUse = null;
    View                viewControlUse;
    ViewGroup.LayoutParams    layoutParamsControlUse;
	private boolean bSaveToExtSD;
	private String strExtSDPath;
	private String strExtSDValvodorPath;
	private long availableFreeSpace=0;
	private boolean checkCopyToSftpServer;
	private boolean bSaveOrgPhotoToSDCard;
	private Button btnUse;
	private Button btnRetack;
	private String       strCameraID;
	private String       strGroupID;
	private boolean cameraIDChecked;
	private boolean groupEntryChecked;
	/**
	 * Optional prefix inserted into every file name, for example group "7" and camera "3" give
	 * "g7_c3_", and neither flag gives "".
	 */
	private String strGroupIdCameraId;
	/**
	 * Set once in onCreate, so all daily SD copies of this activity use the folder for the day it
	 * was created.
	 */
	private String date;
	private boolean checkSmbSaveWithOverlayFrame;
	private boolean uploadPhotosFg;
    private boolean takePhotoFirstFg;
    private boolean continueTakePhotoFg;
    private long lImageDisplayTime;
    private File previewFile;
    private Bitmap previewBitmap;
    private Bitmap previewMutBitmap;
    private int newWidth;
    private int newHeight;
    private Point screenResolution;
	private String strImageDisplayTime;
	private String strBarcodeAll;
	/**
	 * Filled by decodeFile with the preview's pixel size, which the scaling code in onCreate reads
	 * as outWidth and outHeight.
	 */
	BitmapFactory.Options previewOptions;


	/**
	 * One-thread scheduler that finishes the activity after lImageDisplayTime; the Camera button
	 * and back key cancel the future so the finish does not run a second time.
	 */
	private ScheduledExecutorService displayPictureScheduledExecutorService;      
	private ScheduledFuture displayPictureScheduledFuture;     
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.retakeuse);
		
    	writeToAppLog(" - onCreate ");
		int sdkInt = Build.VERSION.SDK_INT;
		
   	 	Context context = getApplicationContext();
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		bSaveOrgPhotoToSDCard = prefs.getBoolean(CDefPref.PREF_SAVE_ORG_PHOTO_TO_SDCARD, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		checkSmbSaveWithOverlayFrame = prefs.getBoolean("pref_smb_save_with_overlay_frame", false);
    	takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
    	continueTakePhotoFg = prefs.getBoolean("pref_continue_take_photo", false);
    	strImageDisplayTime = prefs.getString("pref_image_display_time", "1000");
    	// Parsed as milliseconds; a non-numeric preference makes Long.valueOf throw
    	// NumberFormatException and stops onCreate.
    	lImageDisplayTime = Long.valueOf(strImageDisplayTime);
		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
			strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
			strArrayBarcodes = strBarcodeAll.split(",");
		}
		
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);

        cameraIDChecked      = prefs.getBoolean("pref_camera_id_checked", false);
        strCameraID     = prefs.getString("pref_camera_id", "");
        groupEntryChecked      = prefs.getBoolean("pref_group_entry_checked", false);
        strGroupID     = prefs.getString("pref_group_id", "");
        strGroupIdCameraId="";
        // The group part comes before the camera part, and each ends in an underscore, so the
        // prefix joins directly to the timestamp or the barcode in the file names.
        if (groupEntryChecked) {
            strGroupIdCameraId=strGroupIdCameraId + "g" + strGroupID+"_" ;
        }
        if (cameraIDChecked) {
            strGroupIdCameraId=strGroupIdCameraId + "c" + strCameraID+"_";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		date=dateFormat.format(new Date());	
		
		// Folder setup depends on the storage choice; each folder is created only when the feature
		// that writes to it is enabled.
		if (bSaveToExtSD) {
			// Returns "" when no readable, non-empty secondary storage directory is found, which
			// leads to the error dialog below.
			strExtSDPath 		 =	findExtSDcard();
		     if (!strExtSDPath.equalsIgnoreCase( "")) {
			        writeToAppLog(" saveToExtSD on, in strExtSDPathNotBlank="+strExtSDPath);
		 	 	    strExtSDValvodorPath=findExtSDcardValvodorDir(strExtSDPath);
				    // mkdir creates only the last level, so strExtSDValvodorPath must already
				    // exist.
				    File dir =new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
				    if(!dir.exists()) {
				       if (!dir.mkdir()) {
				            writeToSdErrorMsgAlert("Problem to create "+dir.getAbsolutePath()+"\nPlease contact Admin.");
				       } 		    
				    }
				    // The originals folder is needed only when copies for the SFTP server are
				    // made.
				    if (checkCopyToSftpServer) {
				        File dir1 =new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
				        if(!dir1.exists()) {
				           if (!dir1.mkdir()) {
					            writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");   
				           }
				        }	    
			        }
				    // Take-photo-first captures go to the temporary folder instead of the upload
				    // folder.
				    if (takePhotoFirstFg) {
				        File dir1 =new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR_TMP);
				        if(!dir1.exists()) {
				           if (!dir1.mkdir()) {
					            writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");   
				           }
				        }	    
			        }
				    // bSaveToExtSD is already true in this branch, so only the original-photo
				    // preference decides here.
				    if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
				        File dir1 =new File(strExtSDValvodorPath, PHOTO_ORG_SD_DIR+date);
				        if(!dir1.exists()) {
				           if (!dir1.mkdir()) {
					        writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");   
				           }
				        }	    
			        }
		     } else {
			  	    writeToAppLog(" ext SD card not exist equal nothing ");
			        // The dialog does not block; onCreate keeps running, and the user's choice
			        // applies only through the dialog's buttons.
			        errorMsgAlert("ExtSD not exist. Insert SD card or Use Ext file dir");
			 }
		} else {
			writeToAppLog(" saveToExtSD off");
			// Without the SD card, all folders live under the app's external files dir.
			File dir =new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR);
			if(!dir.exists()) {
				if (!dir.mkdir()) {
		            writeToSdErrorMsgAlert("Problem to create "+dir.getAbsolutePath()+"\nPlease contact Admin.");
				}
	        }	    
			// This and the takePhotoFirstFg check below can both ask for the same temporary
			// folder; the exists test makes the second request do nothing.
			if (strScanIdPromptMe.equalsIgnoreCase("TakePhotoFirst")) {
				File dir1 =new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
				if(!dir1.exists()) {
				   if (!dir1.mkdir()) {
			            writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");   
				   }
				}	    
			}
			if (takePhotoFirstFg) {
				File dir1 =new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
				if(!dir1.exists()) {
				   if (!dir1.mkdir()) {
			            writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");   
				   }
				}	    
			}
			if (checkCopyToSftpServer) {
			    File dir1 =new File(getExternalFilesDir(null), PHOTO_ORG_DIR);	    
			    if(!dir1.exists()) {
			        if (!dir1.mkdir()) {
				        writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");
			        }
			    }
			}
			if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
			    File dir1 =new File(getExternalFilesDir(null), PHOTO_ORG_SD_DIR+date);
			    if(!dir1.exists()) {
			        if (!dir1.mkdir()) {
				        writeToSdErrorMsgAlert("Problem to create "+dir1.getAbsolutePath()+"\nPlease contact Admin.");
			        }
			    }
			}
		}
		
		// strSDPath is fixed only after the folder setup, because the SD card branch resolves
		// strExtSDValvodorPath there.
		if (bSaveToExtSD) {
			strSDPath=strExtSDValvodorPath;
		} else {
		    File sdFile = getExternalFilesDir(null);
		    strSDPath = sdFile.getAbsolutePath();
		}
		// sdCardFreeSpace reads the storage choice and path from preferences again, not from the
		// fields set above.
		sdCardFreeSpace();
		
        imageViewPreview = (ImageView)findViewById(R.id.imageViewPreview);
        // The scaled capture is expected under this fixed name in the app files dir; every upload
        // copy is also taken from this file.
        previewFile = new File(getExternalFilesDir(null), "tmp640.jpg");
        if (previewFile.exists()) {
     	    writeToAppLog(" tmp640.jpg exists");
        	previewOptions = new BitmapFactory.Options();
        	// decodeFile both returns the bitmap and writes outWidth and outHeight into
        	// previewOptions, which the size math below uses.
        	previewBitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath(),previewOptions);
    		writeToAppLog("preview size wxh = " + previewOptions.outWidth + "x" + previewOptions.outHeight);
        }
        findScreenResolution(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageViewPreview.getLayoutParams());
        // Fit a 4:3 preview area into the screen and scale the preview bitmap to it
        if (screenResolution.x < screenResolution.y) {
            lp.width = screenResolution.x;
            lp.height = screenResolution.x * 4/3;
            int left  = (screenResolution.x - lp.width)/2;
            int top   = (screenResolution.y - lp.height)/2;
            lp.setMargins(left, top, left, top);
    		writeToAppLog(" imageViewpreview lp left="+left+" top="+top +" widthxheight="+lp.width+"x"+lp.height);
        	if (previewOptions.outWidth < previewOptions.outHeight) {
        	    newHeight=lp.height;
        	    newWidth = lp.height*previewOptions.outWidth/previewOptions.outHeight;
       	    } else {
       	    	newWidth=lp.width;
        	    newHeight = lp.width*previewOptions.outHeight/previewOptions.outWidth;
        	}
            previewMutBitmap = Bitmap.createScaledBitmap(previewBitmap, newWidth,newHeight, true);
            // Only the scaled copy is shown, so the unscaled bitmap's memory is released here.
            previewBitmap.recycle();
        } else {
            // Landscape screen: the area spans the full height with a 4:3 width. For example, on
            // 1920x1080 lp is 1440x1080 with left 240 and top 0, and a 640x480 preview scales to
            // 1440x1080.
            lp.height = screenResolution.y;
            lp.width = screenResolution.y * 4/3;
            int left  = (screenResolution.x - lp.width)/2;
            int top   = (screenResolution.y - lp.height)/2;
            lp.setMargins(left, top, left, top);
    		writeToAppLog(" imageViewpreview lp left="+left+" top="+top +" widthxheight="+lp.width+"x"+lp.height);
        	if (previewOptions.outWidth > previewOptions.outHeight) {
        	    newWidth = lp.width;
        	    newHeight = lp.width*previewOptions.outHeight/previewOptions.outWidth;
       	    } else {
       	    	newHeight = lp.height;
        	    newWidth = lp.height*previewOptions.outWidth/previewOptions.outHeight;
        	}
            previewMutBitmap = Bitmap.createScaledBitmap(previewBitmap, newWidth,newHeight, true);
            previewBitmap.recycle();
        }
        imageViewPreview.setLayoutParams(lp);
        imageViewPreview.setImageBitmap(previewMutBitmap);

        controlInflaterUse = LayoutInflater.from(getBaseContext());
        // The controluse layout is added on top of retakeuse and fills the window, so its buttons
        // float over the preview.
        viewControlUse = controlInflaterUse.inflate(R.layout.controluse, null);
        layoutParamsControlUse = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addContentView(viewControlUse, layoutParamsControlUse);
        
        btnUse = (Button)findViewById(R.id.btnUse);
        // Only the retake button, relabelled "Camera", is offered here; the Use button stays
        // hidden.
        btnUse.setVisibility(View.INVISIBLE);

        btnRetack=(Button)findViewById(R.id.btnRetake);  
        btnRetack.setText("Camera");
        btnRetack.setOnClickListener(new View.OnClickListener(){  
            @Override  
            public void onClick(View view){  
        		writeToAppLog(" - in btnRetake ");
    			// The timer is cancelled first so its own finish cannot run after this one.
    			displayPictureScheduledFuture.cancel(true);
    			setResult(RESULT_FIRST_USER);
               	finish(); 
            }  
        }); 
        
        // Close the preview automatically after the configured display time
        displayPictureScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // With the default "1000" preference the activity closes itself after one second unless a
        // button or back key ends it first.
        displayPictureScheduledFuture = displayPictureScheduledExecutorService.schedule(new Runnable() {
        	@Override 
        	public void run(){
        		writeToAppLog(" - in displayPictureSchduleExecutorService ");
    			setResult(RESULT_FIRST_USER);
               	finish(); 
        	}
        }, lImageDisplayTime, TimeUnit.MILLISECONDS);
        // shutdown accepts no new tasks but still runs the already scheduled one, after which the
        // thread ends.
        displayPictureScheduledExecutorService.shutdown();
        
        // The order matters: the save step writes the new file names into preferences, and the
        // send step reads them back before it starts the services.
        saveUploadSFTPImage();
	    sendUploadSFTPImage();
	}
	
	 /**
	  * Fills screenResolution, which the layout math in onCreate needs; it must run before that
	  * math.
	  */
	 void findScreenResolution(Context context) {
         WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         Display display = manager.getDefaultDisplay();
         screenResolution = new Point();
         display.getSize(screenResolution);
             
    	 writeToAppLog(" - findScreenResolution - screenResolution wxh = " + screenResolution.x + "x" + screenResolution.y);
     }
	 /**
	  * Returns the display's rotation constant, from 0 to 3 for 0, 90, 180 and 270 degrees, and
	  * logs it.
	  */
	 public int findOrientation(Context context) {
	        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = manager.getDefaultDisplay();
            int rotation = display.getRotation();
      	    writeToAppLog(" - findOrientation - rotation= " + Integer.toString(rotation));
            return rotation;
	 }

	private void createTimeForImgFileName() {
    	writeToAppLog(" in createTimeForImgFileName");
	    strFileCreateTime="";
		// Thirteen digits covering month, day, hour, minute, second and millisecond; the pattern
		// has no year.
		SimpleDateFormat tsf =new SimpleDateFormat("MMddHHmmssSSS"); 
		final Date date=new Date(); 
		strFileCreateTime =tsf.format(date); 
    	writeToAppLog(" tsf=" + strFileCreateTime);
	 }
	
	/**
	 * Take-photo-first path: only the JPEG is copied, into the temporary folder with no XML, and
	 * its name is stored under its own preference key.
	 */
	private void savePhotoFirstImage() {
    	writeToAppLog(" in savePhotoFirstImage");
		strImgFileName="s-"+ strGroupIdCameraId + strFileCreateTime +".jpg";
	    File fileFrom = new File(getExternalFilesDir(null), "tmp640.jpg");
	    File fileTo   = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP+"/"+strImgFileName);
	        
	    copyFile(fileFrom, fileTo);
	    savePhotoFirstImgPath();
		
	}
	
	/**
	 * The JPEG and its XML share one base name, for example "s-g7_c3_" plus the timestamp with
	 * ".jpg" or ".xml", so the upload side can pair them.
	 */
	private void saveImage() {
    	writeToAppLog(" in saveImage");
		strImgFileName="s-"+ strGroupIdCameraId + strFileCreateTime +".jpg";
		strXmlFileName="s-"+ strGroupIdCameraId + strFileCreateTime +".xml";
	    File fileFrom = new File(getExternalFilesDir(null), "tmp640.jpg");
	    File fileTo   = new File(strSDPath, PHOTO_UPLOAD_DIR+"/"+strImgFileName);
	        
	    copyFile(fileFrom, fileTo);
	    File src = new File(getExternalFilesDir(null), "tmp.xml");
	    File dst = new File(strSDPath, PHOTO_UPLOAD_DIR+ "/"+strXmlFileName);
	    copyFile(src, dst);
	    saveImgPath();
		
	}

	private void saveOrgImage() {
    	writeToAppLog(" in saveOrgImage");
		strOrgImgFileName = "p-" + strGroupIdCameraId + strFileCreateTime + ".jpg";
		File fileFrom;
	    // The overlay preference picks the framed preview; otherwise the file tmpA.jpg is sent.
	    // Either way the name gets the "p-" prefix.
	    if (checkSmbSaveWithOverlayFrame) {
		    fileFrom = new File(getExternalFilesDir(null), "tmp640WithFrame.jpg");
	    } else {
		    fileFrom = new File(getExternalFilesDir(null), "tmpA.jpg");
	    }
		File fileTo = new File(strSDPath,PHOTO_ORG_DIR+"/"+strOrgImgFileName);

		copyFile(fileFrom, fileTo);
    	writeToAppLog(" saveOrgImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
		saveOrgImgPath();
		
	}
	/**
	 * Writes one JPEG and XML pair per barcode from the same two source files. For example,
	 * barcodes "A1,B2" give s-A1_<prefix><time>.jpg and s-B2_<prefix><time>.jpg. The name fields
	 * keep only the last pair, so the preferences record the last barcode's names.
	 */
	private void saveBarcodeImage() {
    	writeToAppLog(" in saveBarcodeImage");
		File fileFrom = new File(getExternalFilesDir(null),"tmp640.jpg");
	    File src = new File(getExternalFilesDir(null), "tmp.xml");
    	writeToAppLog(" fileFrom="+fileFrom.getAbsolutePath());
    	if (strArrayBarcodes.length>0) {
    		writeToAppLog("in strArrayBarcodes.length>0");
            for (int i=0; i < strArrayBarcodes.length; i++) {
        		writeToAppLog("in i="+i);
				strBarcodeImgFileName="s-"+ strArrayBarcodes[i] + "_" + strGroupIdCameraId + strFileCreateTime +".jpg";
				File fileTo = new File(strSDPath,PHOTO_UPLOAD_DIR+"/"+strBarcodeImgFileName);
		    	writeToAppLog(" before copyFile saveBarcodeImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
		    	writeToAppLog(" after copyFile saveBarcodeImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
				strBarcodeXmlFileName="s-"+ strArrayBarcodes[i] + "_" + strGroupIdCameraId + strFileCreateTime +".xml";
			    File dst = new File(strSDPath, PHOTO_UPLOAD_DIR+ "/"+strBarcodeXmlFileName);
			    copyFile(src, dst);
		    	writeToAppLog(" saveBarcodeImage XML src="+src.getAbsolutePath()+ "dst="+dst.getAbsolutePath());
    		}
        	} else {
        		writeToAppLog(" strArrayBarcodes.length=0");
    	}
	    writeToAppLog("Valvodor - ContinueTakePhoto before saveBarcodeImgPath");
		saveBarcodeImgPath();

	}
	/**
	 * Per-barcode originals for the SFTP folder; these names start with the barcode itself,
	 * without an "s-" or "p-" prefix, and the last one is recorded in preferences.
	 */
	private void saveBarcodeOrgImage() {
    	writeToAppLog(" in saveBarcodeOrgImage");
		File fileFrom;
	    if (checkSmbSaveWithOverlayFrame) {
		    // The framed source here is tmpWithFrame.jpg, a different file from the
		    // tmp640WithFrame.jpg used by saveOrgImage.
		    fileFrom = new File(getExternalFilesDir(null), "tmpWithFrame.jpg");
	    } else {
		    fileFrom = new File(getExternalFilesDir(null), "tmpA.jpg");
	    }
    	if (strArrayBarcodes.length>0) {
      	    for (int i=0; i < strArrayBarcodes.length; i++) {
			 	strBarcodeOrgImgFileName = strArrayBarcodes[i] + "_" + strGroupIdCameraId + strFileCreateTime + ".jpg";
				File fileTo = new File(strSDPath,PHOTO_ORG_DIR+"/"+strBarcodeOrgImgFileName);
		    	writeToAppLog(" before copyFile saveBarcodeOrgImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
		    	writeToAppLog(" saveBarcodeOrgImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
			}
		}
		saveBarcodeOrgImgPath();

	}
	/**
	 * Copies tmpA.jpg into the daily SD folder once per barcode, whatever the overlay preference;
	 * no name is recorded in preferences.
	 */
	private void saveBarcodeOrigiSDImage() {
    	writeToAppLog(" in saveBarcodeOrigiSDImage");
	    File fileFrom = new File(getExternalFilesDir(null), "tmpA.jpg");
    	if (strArrayBarcodes.length>0) {
    	    for (int i=0; i < strArrayBarcodes.length; i++) {
			 	strBarcodeOrigiSDImgFileName = strArrayBarcodes[i] + "_" + strGroupIdCameraId + strFileCreateTime + ".jpg";
				File fileTo = new File(strSDPath,PHOTO_ORG_SD_DIR+date+"/"+strBarcodeOrigiSDImgFileName);
		    	writeToAppLog(" before copyFile saveBarcodePrintSmbImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
				copyFile(fileFrom, fileTo);
		    	writeToAppLog(" saveBarcodeOrigiSDImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
			}
	    }
	}
	/**
	 * Copies tmpA.jpg into the daily SD folder with the "p-" prefix; like the barcode variant, it
	 * records nothing in preferences.
	 */
	private void saveOrigiSDImage() {
		writeToAppLog("Valvodor - ContinueTakePhoto  in saveOrigiSDImage");
		strOrigiSDImgFileName = "p-" + strGroupIdCameraId + strFileCreateTime + ".jpg";
		File fileFrom = new File(getExternalFilesDir(null), "tmpA.jpg");
		File fileTo = new File(strSDPath,PHOTO_ORG_SD_DIR+date+"/"+strOrigiSDImgFileName);
		copyFile(fileFrom, fileTo);
		writeToAppLog(" saveOrigiSDImage from="+fileFrom.getAbsolutePath()+ "fileto="+fileTo.getAbsolutePath());
	}

	/**
	 * Each of these writers stores the last names built by a save method; commit writes
	 * synchronously, so sendUploadSFTPImage reads the new values right after.
	 */
	private void savePhotoFirstImgPath() {
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("pref_last_photo_first_img_path", strImgFileName);
		editor.commit();
	}
	private void saveImgPath() {
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("pref_last_img_path", strImgFileName);
		editor.putString("pref_last_xml_path", strXmlFileName);
		editor.commit();
	}
	
	private void saveOrgImgPath() {
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("pref_last_org_img_path", strOrgImgFileName);
		editor.commit();
	}
	private void saveBarcodeImgPath() {
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("pref_last_barcode_img_path", strBarcodeImgFileName);
		editor.putString("pref_last_barcode_xml_path", strBarcodeXmlFileName);
		editor.commit();
	}
	private void saveBarcodeOrgImgPath() {
		Context context =getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("pref_last_barcode_org_img_path", strBarcodeOrgImgFileName);
		editor.commit();
	}
	/**
	 * Copies in 2048-byte chunks until read reports end of stream, and try-with-resources closes
	 * both streams. An existing destination is overwritten. Any IOException, including a missing
	 * destination folder, is logged and shown in a warning dialog but not rethrown, so callers go
	 * on and still record the file name.
	 */
	private void copyFile(File src, File dst) {
    	writeToAppLog("copyFile src="+src.getAbsolutePath()+" dst="+dst.getAbsolutePath());
	    try (FileInputStream in = new FileInputStream(src);
	        	FileOutputStream out = new FileOutputStream(dst)) {
	            byte[] buf = new byte[2048];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        	writeToAppLog("copyFile error e=" + e.toString());
	        	writeToSdErrorMsgAlert("RetakeUse - copyFile error e="+e.toString());
	        }
	}

	/**
	 * Scans the colon-separated SECONDARY_STORAGE variable and keeps the last entry that is a
	 * readable, non-empty directory, because the loop never stops early. For example, "/a:/b" with
	 * both valid gives "/b". It returns "" when the variable is unset or nothing qualifies.
	 */
	private String findExtSDcard() {
		String strExtSD="";
    	String secondExtFilePath = System.getenv("SECONDARY_STORAGE");
    	if (secondExtFilePath!=null) {
    		writeToAppLog(" in findExtSDcard extFilePath="+ secondExtFilePath);
    	    String [] strArrayAllExtFiles = secondExtFilePath.split(":");
    	    for(int i=0; i< strArrayAllExtFiles.length; i++) {
    	      File file = new File(strArrayAllExtFiles[i]);
    		  if(file.isDirectory() && file.canRead()) {
    		    if(file.listFiles().length > 0) {
    		    	strExtSD=strArrayAllExtFiles[i];
    			    writeToAppLog(" extSd="+strArrayAllExtFiles[i]);
    		    } else {
      			    writeToAppLog(" non extSd="+strArrayAllExtFiles[i]);
    	  	    }
    		  } else {
	  			    writeToAppLog(" non extSd="+strArrayAllExtFiles[i]);
    		  }
    	  }
    	} else {
    		writeToAppLog(" secondExtFilePath is null");
    	}   
      return strExtSD;	    	
	}
	/**
	 * Picks the app folder on the SD card. The stored SDK version decides the method, with a
	 * default of 18 when none is stored. Below 19 it uses <card>/Valvodor. Otherwise it takes the
	 * second entry of getExternalFilesDirs, since entry 0 is primary storage, or builds the
	 * Android/data path itself. It builds from the field strExtSDPath, which both callers set to
	 * the same value first, and stores the result for sdCardFreeSpace.
	 */
	@SuppressLint("NewApi")
	private String findExtSDcardValvodorDir(String strSD) {
		File dir;
		Context context=getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int sdkVersion = prefs.getInt("pref_sdk_version", 18);
    	writeToAppLog(" -in findExtSDcardValvodorDir sdkVersion=" + sdkVersion);
	    if(sdkVersion < 19 ) {
	    	dir =new File(strExtSDPath,"/Valvodor/");
	    	if(!dir.exists())
		       dir.mkdir();
	    } else {
            File[] files = this.getExternalFilesDirs(null);
	    	for (int i=0; i<files.length; i++) {
				writeToAppLog(" i="+i+" dir="+files[i].getAbsolutePath());
	    	}
	    	if (files.length > 1) {
	    	    dir = files[1];
	    	} else {
	    	    dir =new File(strExtSDPath,"/Android/data/com.valvodor.rain/files");
	    	}
	    }
	    String strDir = dir.getAbsolutePath();
		Editor editor = prefs.edit();
		editor.putString("pref_ext_sd_valvodor_path", strDir);
		editor.commit();
		
		return strDir;
	}
    /**
     * The negative button turns the SD card preference off and clears the stored path for later
     * runs. The positive button retries through checkSDCard, which reopens this dialog while no
     * card is found, so the user loops until a card appears or the fallback is chosen.
     */
    private void errorMsgAlert (String strMsg) {
    	writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
    	AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle("Ext SD card");
        ad.setMessage( strMsg)
               .setNegativeButton("Use Ext File Dir", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	Context context =getApplicationContext();
               		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      		            Editor editor = prefs.edit();
	        		    editor.putBoolean("pref_save_photo_to_ext_sd", false);	
                        editor.putString("pref_ext_sd_valvodor_path", "");
	        		    editor.commit();
                    	bSaveToExtSD = false;
                        strExtSDValvodorPath="";
                        writeToAppLog(" in errorMsgAlert set bSaveToExtSD to off, use ext file dir");
                        dialog.cancel();
                    }
               })
               .setPositiveButton("Insert SD card", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	checkSDCard();
                        dialog.cancel();
                    }
               });
                           
        AlertDialog alertDialog = ad.create();
        // Placed at the bottom so the preview above stays visible; the same holds for the other
        // dialogs.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.show();
    }
    /**
     * Retry path from the dialog: it finds the card again and creates only the upload and
     * originals folders, not the temporary or daily folders that onCreate may create.
     */
    private void checkSDCard() {    	
  		strExtSDPath 		    = findExtSDcard();	
  	    writeToAppLog(" in errordialogbox saveToExtSD on strExtSDPath=" + strExtSDPath);
    	Context context =getApplicationContext();
   	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  		if (!strExtSDPath.equalsIgnoreCase( "")) {
  			strExtSDValvodorPath=findExtSDcardValvodorDir(strExtSDPath);
		    File dir =new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
		    if(!dir.exists())
		       dir.mkdir(); 
	        File dir1 =new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
	        if(!dir1.exists())
	           dir1.mkdir();
  		    writeToAppLog(" in errordialogbox strExtSDPath=" + strExtSDPath);

    	} else {
  		    writeToAppLog(" in checkSDCard re display error dlg");
    		errorMsgAlert( "ExtSd not insert. Insert SD card or Use Ext file dir");
    	}
    }
	@SuppressLint("NewApi")
	private void availableSpaceSdk18( StatFs stat ) {
  		writeToAppLog(" -inavailableSpacesdk18");

	    // The Long getters avoid int overflow. The warning fires when the free share is below
	    // 0.02, meaning less than 2% of the volume is free. For example, 500,000,000 free of
	    // 50,000,000,000 gives 0.01 and a warning. A total of 0 makes the ratio NaN, and no warning
	    // shows.
	    availableFreeSpace=stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	    long sdSize=stat.getBlockCountLong() * stat.getBlockSizeLong();
	    float ratio=(float) availableFreeSpace/sdSize;
		   writeToAppLog(" 18 freeSpace="+availableFreeSpace+" sdsize="+ sdSize+" ratio"+Float.toString(ratio)
		    );
	    if (ratio <0.02) {
	    	writeToAppLog("disk space low ratio="+Float.toString(ratio));
	    	 freeSpaceErrorMsgAlert( "SD card available space less then 2%.\n"+Long.toString(availableFreeSpace)+" bytes free");
	    }
  	} 
	/**
	 * The int getters are used for older versions; casting the first operand to long makes the
	 * multiply run in long, for example 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which
	 * is past the int range. The 2% rule matches availableSpaceSdk18.
	 */
	private void availableSpace( StatFs stat ) {
    	writeToAppLog(" in availableSpace");
	    availableFreeSpace=(long) stat.getAvailableBlocks() * stat.getBlockSize();
	    long sdSize=(long) stat.getBlockCount() * stat.getBlockSize();
	    float ratio=(float) availableFreeSpace/sdSize;
		   writeToAppLog(" freeSpace="+availableFreeSpace+" sdsize="+ sdSize+" ratio"+Float.toString(ratio)
		    );
	    if (ratio <0.02) {
	    	writeToAppLog("disk space low ratio="+Float.toString(ratio));
	    	 freeSpaceErrorMsgAlert( "SD card available space less then 2%.\n"+Long.toString(availableFreeSpace)+" bytes free");
	    }
   	} 
   
	/**
	 * The local strSDPath hides the field and comes from preferences, so the SD card path here is
	 * the one findExtSDcardValvodorDir last stored. StatFs throws IllegalArgumentException for a
	 * path it cannot read, for example "" when nothing was stored; the check is then skipped and
	 * only logged.
	 */
	private void sdCardFreeSpace() {
		Context context=getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);		
		String strSDPath;
		if (bSaveToExtSD) {
			strSDPath=prefs.getString("pref_ext_sd_valvodor_path", "");
		} else {
		    File sdFile = getExternalFilesDir(null);
		    strSDPath = sdFile.getAbsolutePath();
		}
	    writeToAppLog(" strSDPath="+strSDPath);

	    StatFs stat;
	    try {
	        stat = new StatFs(strSDPath);
	    } catch (IllegalArgumentException e) {
	        writeToAppLog(" StatFs error e=" + e.toString());
	        return;
	    }
	    int sdkVersion = prefs.getInt("pref_sdk_version",18);
	    // The Long getters exist only from API 18, so older stored versions go through the
	    // int-based method.
	    if (sdkVersion < 18) {
	    	availableSpace( stat );
	    } else {
	    	availableSpaceSdk18( stat );
	    }
	}
	
    /**
     * Cannot be cancelled, so only the OK button closes it.
     */
    private void freeSpaceErrorMsgAlert (String strMsg) {
    	writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
    	AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle("SD card free space low");
        ad.setMessage( strMsg).setCancelable(false) 
        
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
               	        dialog.cancel();
                    }
               }); 
        AlertDialog alertDialog = ad.create();
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.show();
    }

	/**
	 * Back works like the Camera button: it cancels the timer and returns the same result.
	 */
	@Override
	public void onBackPressed () {
    	writeToAppLog(" -in onBackPressed");
		displayPictureScheduledFuture.cancel(true);
    	setResult(RESULT_FIRST_USER);
    	finish(); 
	}
	/**
	 * Cancelable warning used for folder and copy failures; it does not block, so the calling code
	 * keeps running after showing it.
	 */
	private void writeToSdErrorMsgAlert (String strMsg) {
	    writeToAppLog(" -writeToSdErrorMsgAlert strMsg="+strMsg);
	 	AlertDialog.Builder ad;
	    ad = new AlertDialog.Builder(this);
	    ad.setTitle("Warning");
	    ad.setMessage( strMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	     	        dialog.cancel();
	         }
	    });                            
	    AlertDialog alertDialog = ad.create();
	    alertDialog.getWindow().setGravity(Gravity.BOTTOM);
	    alertDialog.show();
	}
	/**
	 * Sets the shared timestamp first, then makes at most one upload copy: take-photo-first wins
	 * over Barcodes, which wins over the plain JPEG and XML. For originals, the daily SD copy is
	 * chosen before the SFTP copy through else-if, so one capture never produces both.
	 */
	private void saveUploadSFTPImage () {

        createTimeForImgFileName();
        if (uploadPhotosFg) {
            if(takePhotoFirstFg) {
            	writeToAppLog("takePhotoFirstFg true, before savePhotoFirstImage");
            	savePhotoFirstImage();
            } else if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
            	writeToAppLog("before saveBarcodeImage");
        	    saveBarcodeImage();
            } else {
            	writeToAppLog("before saveImage");
                saveImage();
            }
        }
        if (bSaveOrgPhotoToSDCard && bSaveToExtSD) {
            if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
            	writeToAppLog("before saveBarcodeOrigiSDImage");
                saveBarcodeOrigiSDImage();
            } else {
            	writeToAppLog("before saveOrigiSDImage");
                saveOrigiSDImage();
            }
        }  else if (checkCopyToSftpServer) {
            if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
            	 writeToAppLog("before saveBarcodeOrgImage");
                 saveBarcodeOrgImage();
            }
            else {
                 writeToAppLog("Valvodor - ContinueTakePhoto before saveOrgImage");
                 saveOrgImage();
            }
        } 
		
	}
    /**
     * These readers copy stored names back into fields and default to null for a missing key. Each
     * overwrites strImgFileName, so after both reads in sendUploadSFTPImage the field holds the
     * originals name.
     */
    private void updateImgPath() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strImgFileName = prefs.getString("pref_last_img_path", null);
        strXmlFileName = prefs.getString("pref_last_xml_path", null);
        writeToAppLog(" - updateImgPath strImgFileName = "+strImgFileName+"strXmlFieName = "+strXmlFileName);
  		
    }
    private void updateSmbImgPath() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strImgFileName = prefs.getString("pref_last_smb_img_path", null);
        writeToAppLog(" - updateSmbImgPath strImgFileName = "+strImgFileName);
    }
    private void updateOrgImgPath() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strImgFileName = prefs.getString("pref_last_org_img_path", null);
        writeToAppLog(" - updateOrgImgPath strImgFileName = "+strImgFileName);
    }
    private void updateBarcodeImgPath() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strImgFileName = prefs.getString("pref_last_barcode_img_path", null);
        writeToAppLog(" - updateBarcodeImgPath strImgFileName = "+strImgFileName);
    }
    private void updateBarcodeOrgImgPath() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strImgFileName = prefs.getString("pref_last_barcode_org_img_path", null);
        writeToAppLog(" - updateBarcodeOrgImgPath strImgFileName = "+strImgFileName);
    }
    /**
     * Scans running services by full class name so startService is called only when no instance is
     * listed; the SFTP check below works the same way.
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
     * Reads back the names the save step stored, then starts the upload service and the SFTP
     * service only for the features that are enabled.
     */
    private void sendUploadSFTPImage () {
        if (uploadPhotosFg) {
            if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) { 
                updateBarcodeImgPath();
            }  else {
                updateImgPath();
            }
        } 
        if (checkCopyToSftpServer) {
            if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) { 
                 updateBarcodeOrgImgPath();
            }  else {
                 updateOrgImgPath();
            }
        } 
        if (uploadPhotosFg) {
        	if(!isUploadServiceRunning()) {
                Intent intent = new Intent(this, UploadService.class);
                startService(intent);
    	    }
	        writeToAppLog(" - Started Uploader");
        }
        
        if (checkCopyToSftpServer) { 
        	if(!isSftpShareServiceRunning()) {
                Intent intent = new Intent(this, SftpShareService.class);
                startService(intent);
    	    }
    	    writeToAppLog(" send to SFTP for Print ");
        }
	}

	/**
	 * Appends one time-stamped entry, with zone offset, to log/Application.log. println plus the
	 * explicit "\r\n" leaves a blank line after each entry. If the log folder is missing,
	 * FileNotFoundException is caught and the message is lost. Closing the PrintWriter also closes
	 * the stream.
	 */
	private void writeToAppLog (String msg){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = dateFormat.format(new Date());
  	    File file = new File(getExternalFilesDir(null), "log/Application.log");
       try {
           FileOutputStream fos = new FileOutputStream(file, true);
           PrintWriter pw = new PrintWriter(fos);
           pw.println(dateTime + ": Valvodor - ContinueTakePhoto " + msg + "\r\n");
           pw.flush();
           pw.close(); 
       
       } catch (FileNotFoundException e) {
              e.printStackTrace(); 
       }
	}
}
