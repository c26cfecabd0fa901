/*
 * Shows the files of one device folder (DCIM/Camera, Screenshots, or a folder named in
 * preferences) as a three-column grid, lets the user mark, unmark or delete them, and passes
 * marked photos to the upload and SFTP pipelines. onCreate reads the preferences once into fields
 * that every later step reads: the prompt mode decides whether IDs come from the barcode list or
 * the email list, and those IDs prefix every output file name. A marked photo is copied through a
 * temp folder, stamped with an EXIF user comment, byte-patched by copyModifyFile into the org or
 * upload folder, and then the matching background service is started if it is not running;
 * unmarked photos are moved into a dated temp subfolder. A FileObserver on the source folder adds
 * newly written files to the top of the grid while the screen is open, and each finishing path
 * stops it before finish().
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *   CameraRollRecycler class. - it used for import camera roll to upload
 *       
 **/
public class CameraRollRecyclerActivity extends Activity{
	private static final String TAG = "PhptoTouch - CameraRollRecyclerActivity ";

	// local photo directory
	private static String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Subfolders of strSDPath: the org folder gets one copy per ID when SFTP copying is on, while
	 * the upload folder gets a single copy named with the first ID plus an XML sidecar.
	 */
	private static String PHOTO_ORG_DIR 	= "/photoOrg";
	/**
	 * Holds the short-lived per-ID copies that are stamped and patched before the final copy, and
	 * also the dated subfolders that unmarked photos are moved into.
	 */
	private static String PHOTO_CAMERAROLL_TMP	= "/photoCameraRollTmp";

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Mode string, compared without regard to case against "Barcodes", "EmailEntry" and
	 * "CustomEventMode"; with any other value both ID arrays stay null and none of the ID branches
	 * run.
	 */
	private String strScanIdPromptMe;
	private boolean bAutoGenerateMode;
	/**
	 * When true, each marked photo gets one stamped copy per ID in the org folder and
	 * SftpShareService is started.
	 */
	private boolean checkCopyToSftpServer;
	/**
	 * When true, each marked photo gets one stamped copy, named with the first ID, in the upload
	 * folder together with an XML sidecar, and UploadService is started.
	 */
	private boolean uploadPhotosFg;
	/**
	 * Root for every output folder; the temp, org and upload paths are built as children of it.
	 */
	private String strSDPath;
	private String strBarcodeAll;
    /**
     * Comma split of the customer ID preference. Element 0 names upload copies and moved files,
     * and every element gets its own org copy; an empty preference splits to one empty string, so
     * names then begin with "_".
     */
    private String[] strArrayBarcodes;
    /**
     * Chooses the source folder in onCreate: "DCIM", "Screenshots", or anything else for the
     * custom folder.
     */
    private String strCameraRollInput;
    /**
     * Appended to the external storage root with no separator, so a subfolder needs a leading
     * slash, for example "/Pictures".
     */
    private String strCameraRollInputFolder;

    /**
     * Decides whether the Use button first opens phone number entry, which leads to tmptext.xml
     * being used as the sidecar, or goes straight to useMarkedPhotos with tmp.xml.
     */
    private boolean bEnableText;
	private String strEmailAll;
	/**
	 * Comma split of the email preference; the text before the first "@" of an entry is what
	 * prefixes file names.
	 */
	private String[] strArrayEmails;
	private String strAutoCreateBarcodeImgFileName;
	private String strAutoCreateBarcodeXmlFileName;
	private String strBarcodeImgFileName;
	private String strBarcodeXmlFileName;
	private String strGroupNameCameraId;
	/**
	 * Set only in DCIM mode, where the source folder is its Camera child.
	 */
	private String strDCIMPath;
	private String strExtSDDCIMPath;
    private boolean bSaveToExtSD;

	private Button markButton;
	private Button deleteButton;
	
	private Button doneButton;
	private Button useButton;
	/**
	 * Static, so the count is shared by every instance of this activity and survives into the next
	 * one; markPhotos updates it and onCreate shows it on the mark button.
	 */
	static int 	mTotalselected;
	
	private File uploadDir;
	/**
	 * The watched source folder; recyclerViewUpdate rebuilds full paths from it, so it must stay
	 * the folder given to the observer.
	 */
	private File targetDirector;
	/**
	 * Temp root made in onCreate; the dated subfolders are created beneath it with a single-level
	 * mkdir.
	 */
	File dirCameraRollPhoto;
	/**
	 * Reassigned each time photos are moved, always to the folder for the current day's date
	 * string under the temp root.
	 */
	File dirCameraRollPhotoDate;
	
    /**
     * Shared with the adapter, which reads it directly; each Photo's checked flag is the mark that
     * every action here reads.
     */
    List<Photo> lstPhoto;
    RecyclerView myrv;
    RecyclerViewAdapter myAdapter; 
	/**
	 * Bound to the thread that builds the activity, the main thread, so observer events that
	 * arrive on another thread can change the list and adapter safely.
	 */
	final Handler mHandler = new Handler();

	/**
	 * State of the observer: 0 at start, 1 after CREATE, 2 after CLOSE_WRITE. Only a CLOSE_WRITE
	 * that follows a CREATE adds a photo.
	 */
	private int fileCreatedFg = 0;
	/**
	 * Reset before each marked photo in useMarkedPhotos and set by copyFile or copyModifyFile on
	 * an IOException; the photo's source is deleted only if it is still false.
	 */
	private boolean copyFailed = false;
	/**
	 * Kept in a field so that every finishing path can stop it; it holds the watch until
	 * stopWatching is called.
	 */
	MyFileObserver fileObserver;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camerarollrecycler_activity);
		
		// Read main preference
		context = getApplicationContext();
		// Preferences are read only here, so a later change shows only after the activity is
		// created again.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode", true);
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		strSDPath = prefs.getString(CDefPref.PREF_SD_PATH, "");
		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");
		strCameraRollInputFolder = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT_FOLDER, "DCIM");


		// Only Barcodes mode looks at auto-generate mode, which picks between the auto-created ID
		// list and the plain customer ID list; the email modes always read the plain list.
		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
			if (bAutoGenerateMode) 
				strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
			else
				strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
			// For example "A1,B2" becomes {"A1","B2"}: the upload copy is named A1_ and the org
			// folder gets both A1_ and B2_ copies.
			strArrayBarcodes = strBarcodeAll.split(",");
		}
		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
			strEmailAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
			strArrayEmails = strEmailAll.split(",");
		}
		// These four values feed only strGroupNameCameraId below.
		boolean cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		String strCameraID = prefs.getString("pref_camera_id", "");
		boolean groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		String strGroupFieldName = prefs.getString("pref_group_field_name", "");
		bEnableText = prefs.getBoolean(CDefPref.PREF_ENABLE_TEXT, true);



		// Group name first, then camera ID, joined with no separator: "G1" and "C7" give "G1C7",
		// and an empty string results when neither box is checked.
		strGroupNameCameraId = "";
		if (groupEntryChecked)
			strGroupNameCameraId += strGroupFieldName;
		if (cameraIDChecked)
			strGroupNameCameraId += strCameraID;

        // The three cases are exclusive; only DCIM mode uses the platform's public DCIM directory,
        // and the others start from the external storage root.
        if (strCameraRollInput.equalsIgnoreCase("DCIM")) {
            strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
            targetDirector = new File(strDCIMPath + "/Camera");
        }
        else if (strCameraRollInput.equalsIgnoreCase("Screenshots")) {
            String strScreenshotsFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            targetDirector = new File(strScreenshotsFilePath + "/Screenshots");
        }
        else {
            String strOtherFolderFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            targetDirector = new File(strOtherFolderFilePath + strCameraRollInputFolder);
        }
        
        // check camera roll tmp dir and Create it if not exist
		dirCameraRollPhoto = new File(strSDPath, PHOTO_CAMERAROLL_TMP);
		// mkdir makes only the last level, so strSDPath itself must already exist; a failure is
		// only logged, and later copies into the folder then fail and set copyFailed.
		if (!dirCameraRollPhoto.exists()) {
			writeToAppLog(" direct not exist dirpth=" + dirCameraRollPhoto.getAbsolutePath());
			if (dirCameraRollPhoto.mkdir()) {
				writeToAppLog(" dir create OK dir=" + dirCameraRollPhoto.getAbsolutePath());
			}
			else {
				writeToAppLog(" can not create dir dir=" + dirCameraRollPhoto.getAbsolutePath());
			}
		}

		// Filled newest-first below: listFiles order is walked backward, subfolders are skipped,
		// and every entry starts checked (true).
		lstPhoto = new ArrayList<Photo>();
        
	    // Create List<>
	    File[] files = targetDirector.listFiles();
	    // A missing or unreadable folder makes listFiles() return null, which is treated as empty.
	    int len = (files == null) ? 0 : files.length;
        // Always latest file on top
	    for (int i = len - 1; i >= 0; i--) 
	    	if (files[i].isFile())
	    		lstPhoto.add(new Photo(files[i].getName(), files[i].getAbsolutePath(), true));
	    		
        
        // The mark button is found here only so the adapter can be given it; it is looked up again
        // below, where its listener is set.
        markButton = (Button) findViewById(R.id.markButton);
	    myrv = (RecyclerView) findViewById(R.id.recyclerview);
	    myAdapter = new RecyclerViewAdapter(this, lstPhoto, markButton);
	    // Three columns; position 0, the newest photo, is the top left cell.
	    myrv.setLayoutManager(new GridLayoutManager(this,3));
	    myrv.setAdapter(myAdapter);
	    myrv.scrollToPosition(0);
	    
	    
		// Watching starts after the list and adapter exist, because events post
		// recyclerViewUpdate, which touches both.
		fileObserver = new MyFileObserver(targetDirector.getAbsolutePath());  
		// Started only now, because events post recyclerViewUpdate, which needs lstPhoto and
		// myAdapter.
		fileObserver.startWatching();
	    
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	doneFunction();
	        }
		});

		markButton = (Button) findViewById(R.id.markButton);
		// Starts hidden, and its label uses the static mTotalselected, which can still hold the
		// count from an earlier instance.
		markButton.setVisibility(View.INVISIBLE);
		markButton.setText(String.valueOf(mTotalselected) + " item selected");
		markButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	markPhotos();
		    }
		});

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setVisibility(View.INVISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	deletePhotos();;
		    }
		});

	    useButton = (Button) findViewById(R.id.useButton);
	    useButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// With text enabled, the photos are used only after EnterPhoneNoActivity returns
	        	// RESULT_OK (see onActivityResult); otherwise they are used at once with tmp.xml
	        	// as the sidecar source.
	        	if (bEnableText) {
					Intent intent = new Intent(CameraRollRecyclerActivity.this, EnterPhoneNoActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_ENTER_PHONE_NO);
	        	}
	        	else {
	        		useMarkedPhotos("tmp.xml");
				}
	        }
	    });

	}

	    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * The observer keeps watching while the activity is paused; only the finishing paths stop it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
    }
    

    
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
           super.onActivityResult(requestCode, resultCode, data);
           // Only the phone-number request is handled, and only RESULT_OK moves on; a cancel
           // leaves the grid and its marks as they were.
           switch (requestCode) {
	    	case CDefPref.REQCODE_ENTER_PHONE_NO:
	    		if (resultCode == Activity.RESULT_OK) {
	    			useMarkedPhotos("tmptext.xml");
	    			setResult(Activity.RESULT_OK);
	    			finish();
	    		}
	           break;
           }
     }
    

    /**
     * Reached on the main thread through mHandler, then posted again with a 100 ms delay before
     * the new entry is inserted into the list.
     */
    private void recyclerViewUpdate(final String fileName) {
    	// A new Handler on the calling thread's looper, which is the main one here, so the delayed
    	// run stays on the UI thread.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
            @Override
            public void run() {
	    		// Inserting at index 0 keeps the newest photo first, matching the reverse order
	    		// used in onCreate. The path is rebuilt from targetDirector, so fileName must
	    		// be a bare name inside that folder.
	    		lstPhoto.add(0, new Photo(fileName, String.valueOf(targetDirector) + "/" + fileName, true));
	    		// The inserted notification comes first so the grid animates the new cell; the
	    		// full and range refreshes that follow rebind every position after the shift.
	    		myAdapter.notifyItemInserted(0);
	    		myAdapter.notifyDataSetChanged();
	    		myAdapter.notifyItemRangeChanged(0, lstPhoto.size());
            }
    	}, 100);

    }
    
	/**
	 * Deletes only the direct children of dirPath; File.delete fails on a non-empty subfolder, so
	 * nested content stays.
	 */
	private void emptyTargetFolder(File dirPath) {
	    File[] files = dirPath.listFiles();
	    int len = files.length;
	    for (int i = 0; i < len; i++) 
	    	files[i].delete();
	}
    
	/**
	 * Counts checked entries; the other methods repeat this count inline instead of calling it.
	 */
	private int findTotalMark() {
		int i, total = 0;
		int count = lstPhoto.size();
		for (i = 0; i < count; i++) 
			if (lstPhoto.get(i).getChecked())
				total++;
		return total;
	}
	
    /**
     * Compares the fully qualified class name with every running service, so a second startService
     * call is skipped while the upload service already runs.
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
     * Same check as isUploadServiceRunning, but for SftpShareService.
     */
    private boolean isSftpShareServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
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
     * Errors are logged and set copyFailed, and a partly written destination may remain.
     */
    private void copyFile(File src, File dst)  {
		// Copies in 2048-byte chunks; FileOutputStream without append mode empties an existing
		// destination first.
		writeToAppLog("copyFile src=" + src.getAbsolutePath() + " dst=" + dst.getAbsolutePath());

        // try-with-resources closes both streams even when read or write throws.
        try (FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[2048];
			int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
			writeToAppLog("copyFile error e="+e.toString());
			copyFailed = true;
		}
    }
    
	/**
	 * Both counts are taken when the popup opens, and the delete actions use the count as it was
	 * then.
	 */
	private void deletePhotos()	{
		writeToAppLog(" - deletePhotos use 3ButtonPopupWindow");
		
		int i;
		int total = 0;
		final int count = lstPhoto.size();
		for (i = 0; i < count; i++) 
			if (lstPhoto.get(i).getChecked())
				total++;

		//initialize a pop up window type
        LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the popup's size comes from the PopupWindow constructor,
		// which sets full width and wrap height.
		View popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// pop up window button
		Button first_button = (Button) popupView.findViewById(R.id.btnFirst);
		Button second_button = (Button) popupView.findViewById(R.id.btnSecond);
		Button third_button = (Button) popupView.findViewById(R.id.btnCancel);
		TextView tv = (TextView)popupView.findViewById(R.id.textView1);
		
		first_button.setText("Delete " + String.valueOf(total) + " Marked Photos");
		second_button.setText("Delete All These Photos");
		tv.setText("Delete All or Marked Photos?\nThere are " + String.valueOf(count) + " Photos \nand\n" + String.valueOf(total) + " Marked Photos");
			
		//button OnClickListener
		first_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// Files are deleted from storage and their entries removed from lstPhoto.
		        	for (int i = count - 1; i >= 0; i--) {
		        		if (lstPhoto.get(i).getChecked()) {
		            		File file = new File(lstPhoto.get(i).getFilePath()); 
		            		file.delete();
		            		lstPhoto.remove(i);
		        		}
		        	}
					popupWindow.dismiss();
					myAdapter.notifyDataSetChanged();
		        }
		});
		second_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
	        		// Deletes the file of every entry, marked or not, then empties the list so the
	        		// grid shows nothing.
	        		for (int i = 0; i < count; i++) {
	            		File file = new File(lstPhoto.get(i).getFilePath()); 
	            		file.delete();
	        		}
	        		lstPhoto.clear();
					popupWindow.dismiss();
					myAdapter.notifyDataSetChanged();
		        }
		});
		third_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					popupWindow.dismiss();
		        }
		});
		
		// Anchored to the bottom of the screen; the window stays until one of its buttons
		// dismisses it.
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}
    
	/**
	 * Processes every list entry: marked photos go through the SFTP and upload copy steps, and
	 * unmarked ones are moved into today's dated temp folder. xmlFilename picks the sidecar source
	 * in the app's external files dir.
	 */
	private void useMarkedPhotos(String xmlFilename) {
		writeToAppLog("useMarkedPhotos ");

        int i;
		int total = 0;
	    // Default-locale "yyyy-MM-dd" string that names the dated subfolder for unmarked photos.
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
	    String date = s.format(new Date());
		int count = lstPhoto.size();
		for (i = 0; i < count; i++) 
			if (lstPhoto.get(i).getChecked())
				total++;
		// Each entry goes down one path only, chosen by its checked flag: the if branch for marked
		// entries, the else branch for unmarked ones.
		for (int k = 0; k < count; k++) {
			String filename = lstPhoto.get(k).getFileName();
			if (lstPhoto.get(k).getChecked()) {
                File src = new File(lstPhoto.get(k).getFilePath()); 
                if (src != null) {
                	// Reset per photo, so a failed copy keeps only this photo's source. EXIF
                	// errors only log, and when both SFTP and upload are off nothing is copied,
                	// yet the source is still deleted.
                	copyFailed = false;
                	// Per ID: copy to temp as ID_name, stamp the EXIF comment with the ID,
                	// patch-copy into the org folder, then remove the temp file. IDs "A1,B2" and
                	// IMG_1.jpg give org/A1_IMG_1.jpg and org/B2_IMG_1.jpg.
                	if (checkCopyToSftpServer) {
                		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
                			for (int l = 0; l < strArrayBarcodes.length; l++) {
    	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayBarcodes[l] + "_" + filename);
    	            			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayBarcodes[l] + "_" + filename);
    	            			copyFile(src, dstTmp);
    	            			addExifToImageFile(dstTmp, strArrayBarcodes[l]);
    	            			copyModifyFile(dstTmp, dst);
                    			dstTmp.delete();
                			}
                		}
	                	else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
                			for (int l = 0; l < strArrayEmails.length; l++) {
    	            			// The file name prefix is the text before the first "@"; an entry
    	            			// with no "@" is used whole.
    	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayEmails[l].split("@")[0] + "_" + filename);
    	            			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayEmails[l].split("@")[0] + "_" + filename);
    	            			copyFile(src, dstTmp);
    	            			// The EXIF comment gets the whole entry here, while the upload
    	            			// branch below stamps only the part before "@".
    	            			addExifToImageFile(dstTmp, strArrayEmails[l]);
    	            			copyModifyFile(dstTmp, dst);
                    			dstTmp.delete();
                			}
                		}
                	
	                    // Checked once per photo after all of its ID copies have been written.
	                    if (!isSftpShareServiceRunning()) {
	                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, SftpShareService.class);
	            	    		startService(intent);
	            	    		
	            	   writeToAppLog(" call SFTPShareService ");
	                    }
                	}
                
	        		// copy image file to upload folder
	                if (uploadPhotosFg) {
	                	File dst;
	                	// read from XML file + image
        				File srcXml = new File(getExternalFilesDir(null), xmlFilename);
                		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
    	            		// output to result XML file
    	            		dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayBarcodes[0] + "_" + filename);
    	        			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayBarcodes[0] + "_" + filename);
    	        			copyFile(src, dstTmp);
    	        			addExifToImageFile(dstTmp, strArrayBarcodes[0]);
    	        			copyModifyFile(dstTmp, dst);
                			dstTmp.delete();
    	        			// Sidecar path: /sd/photo/A1_IMG_1.jpg gives /sd/photo/A1_IMG_1.xml.
    	        			// Any extension is replaced, whatever its case.
    	        			String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
    	        			File dstXml = new File(strImageFileXml);
    	        			copyFile(srcXml, dstXml);
                		}
                		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
    	            		// output to result XML file
    	            		dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayEmails[0].split("@")[0]  + "_" + filename);
                			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayEmails[0].split("@")[0]  + "_" + filename);
                			copyFile(src, dstTmp);
                			addExifToImageFile(dstTmp, strArrayEmails[0].split("@")[0]);
                			copyModifyFile(dstTmp, dst);
                			dstTmp.delete();
    	        			String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
    	        			File dstXml = new File(strImageFileXml);
    	        			copyFile(srcXml, dstXml);
                		}
        	    	
	                    // Started after the photo and its sidecar are both in place, so the
	                    // service finds the pair.
	                    if (!isUploadServiceRunning()) {
	                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, UploadService.class);
	            	    		startService(intent);
	            	    		
	            	        writeToAppLog(" - Started UploaderService");
	                    }
	                }
	                // delete original image file after copied
	                if (!copyFailed)
	                	src.delete();
                }
			}
			else {  // make CameraRoll dir + date dir, and then move file to dir, and then send to others
	        	// Camera Roll folder (No Barcode and no Email)
	        	dirCameraRollPhotoDate = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + date);
				// One folder per day string; mkdir creates only this level under the temp root
				// made in onCreate.
				if (!dirCameraRollPhotoDate.exists()) {
					writeToAppLog(" direct not exist dirpth=" + dirCameraRollPhotoDate.getAbsolutePath());
					if (dirCameraRollPhotoDate.mkdir()) {
						writeToAppLog(" dir create OK dir=" + dirCameraRollPhotoDate.getAbsolutePath());
					}
					else {
						writeToAppLog(" can not create dir dir=" + dirCameraRollPhotoDate.getAbsolutePath());
					}
				}
				String dirPath = dirCameraRollPhotoDate.getAbsolutePath();
				writeToAppLog(" CameraRollTmpDateDir=" + dirPath);
                // Moved with renameTo under the first ID's prefix: IMG_2.jpg with first barcode A1
                // goes to the dated folder as A1_IMG_2.jpg; in any other mode it stays where it
                // is.
                File src = new File(lstPhoto.get(k).getFilePath()); 
        		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
            		File dst = new File(dirPath + "/" + strArrayBarcodes[0] + "_" + filename);
            		src.renameTo(dst);
        		}
        		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
            		File dst = new File(dirPath + "/" + strArrayEmails[0].split("@")[0] + "_" + filename);
            		src.renameTo(dst);
        		}
			}
		}
	    // The observer is stopped before finish so that no event can post an update into a
	    // finishing activity.
	    setResult(RESULT_OK);
	    
	    fileObserver.stopWatching();		
		finish();
    }
    
    /**
     * Popup version of the Use action. The first button runs the marked/unmarked steps like
     * useMarkedPhotos with tmp.xml but deletes each marked source unconditionally; the second
     * copies every photo unpatched and keeps all sources.
     */
    private void usePhotos() {
		writeToAppLog(" - usePhotos use 3ButtonPopupWindow");

	    int i;
		int total = 0;
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
	    // Final so the button listeners can use it; it is fixed when the popup opens, not when a
	    // button is pressed.
	    final String date = s.format(new Date());
		final int count = lstPhoto.size();
		for (i = 0; i < count; i++) 
			if (lstPhoto.get(i).getChecked())
				total++;
		
		//initialize a pop up window type
        LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// pop up window button
		Button first_button = (Button) popupView.findViewById(R.id.btnFirst);
		Button second_button = (Button) popupView.findViewById(R.id.btnSecond);
		Button third_button = (Button) popupView.findViewById(R.id.btnCancel);
		TextView tv = (TextView)popupView.findViewById(R.id.textView1);
		
		first_button.setText("Use " + String.valueOf(total) + " Marked Photos");
		second_button.setText("Use All These Photos");
		tv.setText("Use All or Marked Photos?\nThere are " + String.valueOf(count) + " Photos \nand\n" + String.valueOf(total) + " Marked Photos");
			
		//button OnClickListener
		first_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	writeToAppLog("usePhoto - firstButton");
		    		for (int k = 0; k < count; k++) {
		    			String filename = lstPhoto.get(k).getFileName();
		    			if (lstPhoto.get(k).getChecked()) {
		                    File src = new File(lstPhoto.get(k).getFilePath()); 
		                    if (src != null) {
		                    	if (checkCopyToSftpServer) {
		                        		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		                        			for (int l = 0; l < strArrayBarcodes.length; l++) {
		        	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayBarcodes[l] + "_" + filename);
		        	            			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayBarcodes[l] + "_" + filename);
		        	            			copyFile(src, dstTmp);
		        	            			addExifToImageFile(dstTmp, strArrayBarcodes[l]);
		        	            			copyModifyFile(dstTmp, dst);
		                        			dstTmp.delete();
		                           		 }
		                        		}
			                        	else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
		                        			for (int l = 0; l < strArrayEmails.length; l++) {
		        	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayEmails[l].split("@")[0] + "_" + filename);
		        	            			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayEmails[l].split("@")[0] + "_" + filename);
		        	            			copyFile(src, dstTmp);
		        	            			addExifToImageFile(dstTmp, strArrayEmails[l]);
		        	            			copyModifyFile(dstTmp, dst);
		                        			dstTmp.delete();
		                        			}
		                        		}
		                	
			                    if (!isSftpShareServiceRunning()) {
			                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, SftpShareService.class);
			            	    		startService(intent);
			            	    		
			            	   writeToAppLog(" call SFTPShareService ");
			                    }
		                    }
		                
			        		// copy image file to upload folder
			                if (uploadPhotosFg) {
			                	File dst;
			                	// read from XML file + image
		        				File srcXml = new File(getExternalFilesDir(null), "tmp.xml");
		                		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		    	            		// output to result XML file
                        			dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayBarcodes[0] + "_" + filename);
		    	        			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayBarcodes[0] + "_" + filename);
		    	        			copyFile(src, dstTmp);
		    	        			addExifToImageFile(dstTmp, strArrayBarcodes[0]);
		    	        			copyModifyFile(dstTmp, dst);
		                			dstTmp.delete();
		    	        			// replace changes every lowercase ".jpg" anywhere in the path:
		    	        			// /sd/photo/A1_IMG_1.jpg becomes /sd/photo/A1_IMG_1.xml, while
		    	        			// a path without ".jpg" keeps its name.
		    	        			String strImageFileXml = dst.getAbsolutePath().replace(".jpg", ".xml");
		    	        			File dstXml = new File(strImageFileXml);
		    	        			copyFile(srcXml, dstXml);
		                		}
		                		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
		    	            		// output to result XML file
	            					dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayEmails[0].split("@")[0]  + "_" + filename);
		                			File dstTmp = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + strArrayEmails[0].split("@")[0]  + "_" + filename);
		                			copyFile(src, dstTmp);
		                			addExifToImageFile(dstTmp, strArrayEmails[0]);
		                			copyModifyFile(dstTmp, dst);
		                			dstTmp.delete();
		    	        			String strImageFileXml = dst.getAbsolutePath().replace(".jpg", ".xml");
		    	        			File dstXml = new File(strImageFileXml);
		    	        			copyFile(srcXml, dstXml);
		                		}
		        	    	
			                    if (!isUploadServiceRunning()) {
			                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, UploadService.class);
			            	    		startService(intent);
			            	    		
			            	        writeToAppLog(" - Started UploaderService");
			                    }
			                }
		    				// delete original image file
		    				src.delete();
		                    }
		    			} else {
		    				// make CameraRoll dir + date dir, and then move file to dir, and then send to others
		    		    	dirCameraRollPhotoDate = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + date);
		    				if (!dirCameraRollPhotoDate.exists()) {
		    					writeToAppLog(" direct not exist dirpth=" + dirCameraRollPhoto.getAbsolutePath());
		    					if (dirCameraRollPhotoDate.mkdir()) {
		    						writeToAppLog(" dir create OK dir=" + dirCameraRollPhoto.getAbsolutePath());
		    					}
		    					else {
		    						writeToAppLog(" can not create dir dir=" + dirCameraRollPhoto.getAbsolutePath());
		    					}
		    				}
		    				String dirPath = dirCameraRollPhotoDate.getAbsolutePath();
		    				writeToAppLog(" CameraRollTmpDateDir=" + dirPath);
		                    File src = new File(lstPhoto.get(k).getFilePath()); 
		            		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		                		File dst = new File(dirPath + "/" + strArrayBarcodes[0] + "_" + filename);
		                		src.renameTo(dst);
		            		}
		            		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
		                		File dst = new File(dirPath + "/" + strArrayEmails[0].split("@")[0] + "_" + filename);
		                		src.renameTo(dst);
		            		}
		    			}
		    		}
			        setResult(RESULT_OK);
			        popupWindow.dismiss();
			        
				    fileObserver.stopWatching();		
					finish();
		        }
		});
		second_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	writeToAppLog("usePhoto - secondButton");
		    		for (int k = 0; k < count; k++) {
		    			String filename = lstPhoto.get(k).getFileName();
	                    File src = new File(lstPhoto.get(k).getFilePath()); 

		                // Here the plain copyFile is used, with no temp copy, no EXIF stamp and no
		                // byte patch.
		                if (checkCopyToSftpServer) {
		                		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		                			for (int l = 0; l < strArrayBarcodes.length; l++) {
		    	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayBarcodes[l] + "_" + filename);
		                    			copyFile(src, dst);
		                			}
		                		}
	                        	else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
		                			for (int l = 0; l < strArrayEmails.length; l++) {
		    	            			File dst = new File(strSDPath, PHOTO_ORG_DIR + "/" + strArrayEmails[l].split("@")[0] + "_" + filename);
		                    			copyFile(src, dst);
		                        		}
		                		}
		                	
		                    if (!isSftpShareServiceRunning()) {
		                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, SftpShareService.class);
		            	    		startService(intent);
		            	    		
		            	   writeToAppLog(" call SFTPShareService ");
		                    }
		                }
		                
		        		// copy image file to upload folder
		                if (uploadPhotosFg) {
		                	File dst;
		                	// read from XML file + image
	        				File srcXml = new File(getExternalFilesDir(null), "tmp.xml");
	        	    		
		                	// The upload copy is again named with the first ID only, plus the
		                	// shared tmp.xml sidecar.
		                	if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
		    	            		// output to result XML file
                        			dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayBarcodes[0] + "_" + filename);
		    	        			copyFile(src, dst);
		    	        			String strImageFileXml = dst.getAbsolutePath().replace(".jpg", ".xml");
		    	        			File dstXml = new File(strImageFileXml);
		    	        			copyFile(srcXml, dstXml);
		                		}
		                		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
		    	            		// output to result XML file
                        			dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strArrayEmails[0].split("@")[0]  + "_" + filename);
		    	        			copyFile(src, dst);
		    	        			String strImageFileXml = dst.getAbsolutePath().replace(".jpg", ".xml");
		    	        			File dstXml = new File(strImageFileXml);
		    	        			copyFile(srcXml, dstXml);
		                		}
		        	    	
		                    if (!isUploadServiceRunning()) {
		                    	Intent intent = new Intent(CameraRollRecyclerActivity.this, UploadService.class);
		            	    		startService(intent);
		            	    		
		            	        writeToAppLog(" - Started UploaderService");
		                    }
		                }
		    		}
			        // Sources are left in the folder; this button only copies them.
			        setResult(RESULT_OK);
			        popupWindow.dismiss();
			        
				    fileObserver.stopWatching();		
					finish();
		        }
		});
		third_button.setOnClickListener(new android.view.View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				popupWindow.dismiss();
	        }
		});
		
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

    }
    
    /**
     * Offers invert, unmark all and mark all over the current list, then updates the mark button
     * label and the static count.
     */
    private void markPhotos() {
		writeToAppLog(" - markPhotos use 3ButtonPopupWindow");
		final int count = lstPhoto.size();
		int total = 0;
		for (int i = 0; i < count; i++) 
			if (lstPhoto.get(i).getChecked())
				total++;
		
		//initialize a pop up window type
        LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_4button, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// pop up window button
		Button first_button = (Button) popupView.findViewById(R.id.btnFirst);
		Button second_button = (Button) popupView.findViewById(R.id.btnSecond);
		Button third_button = (Button) popupView.findViewById(R.id.btnThird);
		Button fourth_button = (Button) popupView.findViewById(R.id.btnCancel);
		TextView tv = (TextView)popupView.findViewById(R.id.textView1);
		
		first_button.setText("Invert Marked/Unmarked");
		second_button.setText("Unmark All");
		third_button.setText("Mark All");
		// total is joined to the text before valueOf, so the call only returns the joined string.
		tv.setText("Mark or Unmark All?\nThere are " + String.valueOf(count) + " Photos \nand\n" + String.valueOf(total + " Marked Photos"));
		
		//button OnClickListener
		first_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// Counts only entries that end up marked: with 5 photos and 2 marked,
		        	// inverting leaves 3 marked and the label reads "3 item selected".
		        	int totalSelected = 0;
		        	for (int k = 0; k < count; k++) {  // inverted Marked to unMark or unMarked to Marked
		        		if (lstPhoto.get(k).getChecked()) {
		    				lstPhoto.get(k).setChecked(false);
		    			}
		    			else {
		    				lstPhoto.get(k).setChecked(true);
		    				totalSelected++;
		        		}
		    			myAdapter.notifyDataSetChanged();
		    		}
					popupWindow.dismiss();
					markButton.setText(String.valueOf(totalSelected) + " item selected");
					// Keeps the shared count the same as the label so that a new instance shows
					// the same number.
					mTotalselected = totalSelected;
		        }
		});
		second_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					for (int k = 0; k < count; k++) {  // clear all marked
		    				lstPhoto.get(k).setChecked(false);
		    				myAdapter.notifyDataSetChanged();
		    		}
					popupWindow.dismiss();
					// Label and count are set straight to zero instead of being recounted.
					markButton.setText("0 item selected");
					mTotalselected = 0;
		        }
		});
		third_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					for (int k = 0; k < count; k++) {  // mark all (unMark to Marked)
		        		lstPhoto.get(k).setChecked(true);
		    			myAdapter.notifyDataSetChanged();
		    		}
					popupWindow.dismiss();
					markButton.setText(String.valueOf(count) + " item selected");
					// Every entry is now checked, so the count equals the list size taken when the
					// popup opened.
					mTotalselected = count;
		        }
		});
		fourth_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
					popupWindow.dismiss();
		        }
		});
		
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Three ways to finish: leave the files as they are, delete them all after a confirmation, or
     * move them all into today's dated folder.
     */
    private void doneFunction()	{
		writeToAppLog(" - doneFunction use 2ButtonPopupWindow");
		
		//initialize a pop up window type
        LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// pop up window button
		doneButton.setVisibility(View.INVISIBLE);
		Button first_button = (Button) popupView.findViewById(R.id.btnFirst);
		Button second_button = (Button) popupView.findViewById(R.id.btnSecond);
		Button third_button = (Button) popupView.findViewById(R.id.btnCancel);
		TextView tv = (TextView)popupView.findViewById(R.id.textView1);
		
		first_button.setText("Done with Session");
		second_button.setText("Done with Delete All Photos");
		second_button.setTextColor(Color.RED);
		third_button.setText("Keep All Photos");
		tv.setText("All Done\nProcessed all these image.\nWould like to delete all these Photos?");
			
		//button OnClickListener
		first_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // Finishes without touching any file, leaving the photos in the source folder.
			        setResult(RESULT_OK);
			        popupWindow.dismiss();
			        
				    fileObserver.stopWatching();		
					finish();
		        }
		});
		second_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// Opens the confirm dialog, which dismisses this popup only on "Yes"; "No"
		        	// leaves the popup open.
		        	deletePhotosAlert(popupWindow, "Would like to delete all thee Photos?");
		        }
		});
		third_button.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		    		// Moves every listed photo, marked or not, before finishing; see
		    		// moveAllPhotoToDate.
		    		moveAllPhotoToDate();
			        setResult(RESULT_OK);
			        popupWindow.dismiss();
			        
				    fileObserver.stopWatching();	
					finish();
		        }
		});
		
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}
    
	/**
	 * "Yes" deletes the file of each listed entry from storage and finishes; the list itself is
	 * not cleared because the activity is closing.
	 */
	private void deletePhotosAlert(final PopupWindow popupWindow, String strMsg) {
		writeToAppLog(" -deletephotosAlert strMsg=" + strMsg);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        ad.setTitle("Delete Photos");
        ad.setMessage(strMsg)
           .setNegativeButton("No",
              new  DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
            	      writeToAppLog(" in deletephotosAlert Cancel");
                      dialog.cancel();
                  }
              } )
          .setPositiveButton("Yes",
              new  DialogInterface.OnClickListener(){
                 public void onClick(DialogInterface dialog, int which) {
                	 dialog.cancel();
                  		// Delete All Photos
                  		int i;
                  		int count = lstPhoto.size();
                  		for (i = 0; i < count; i++) {
	                  		File file = new File(lstPhoto.get(i).getFilePath()); 
	                		file.delete();
                  		}
            			setResult(RESULT_OK);
            			popupWindow.dismiss();
            	        
        				fileObserver.stopWatching();	
            			finish();
                 }
              });
        
        AlertDialog alertDialog = ad.create();
        // Set after create(), when the dialog's window exists, so the dialog opens at the bottom
        // like the popups.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.show();
    }
	
	/**
	 * Renames every listed photo into the temp folder for today under the first ID's prefix; in
	 * any mode other than the three known ones no file is moved.
	 */
	private void moveAllPhotoToDate() {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        String date = s.format(new Date());
        
    	dirCameraRollPhotoDate = new File(strSDPath, PHOTO_CAMERAROLL_TMP + "/" + date);
        if (!dirCameraRollPhotoDate.exists()) {
	        writeToAppLog(" direct not exist dirpth=" + dirCameraRollPhotoDate.getAbsolutePath());
            if (dirCameraRollPhotoDate.mkdir()) {
                writeToAppLog(" dir create OK dir=" + dirCameraRollPhotoDate.getAbsolutePath());
            }
            else {
                writeToAppLog(" can not create dir dir=" + dirCameraRollPhotoDate.getAbsolutePath());
            }
        }
        String dirPath = dirCameraRollPhotoDate.getAbsolutePath();
        writeToAppLog(" CameraRollTmpDateDir=" + dirPath);

		int i;
		int count = lstPhoto.size();
		for (i = 0; i < count; i++) {
            File src = new File(lstPhoto.get(i).getFilePath()); 
    		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
        		// The prefix comes from element 0 only, as with the moves in useMarkedPhotos.
        		File dst = new File(dirPath + "/" + strArrayBarcodes[0] + "_" + lstPhoto.get(i).getFileName());
        		src.renameTo(dst);
    		}
    		else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
        		File dst = new File(dirPath + "/" + strArrayEmails[0].split("@")[0]  + "_" + lstPhoto.get(i).getFileName());
        		src.renameTo(dst);
    		}
		}
	}
	
	/**
	 * Writes the 8-byte prefix followed by strId into the UserComment tag and saves the file in
	 * place; an IOException is only logged and does not set copyFailed.
	 */
	private void addExifToImageFile(File file, String strId) {
		byte[] bytes = {0x41, 0x53, 0x43, 0x49, 0x49, 0x00, 0x00, 0x00};  // make first 8 bytes ASCII(ASCII\x00\x00\x00)
		// The bytes become the first characters of the string, ahead of the ID, and the zero bytes
		// stay in the string as characters.
		String strAscii = new String(bytes, StandardCharsets.UTF_8);
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, strAscii + strId);
            // saveAttributes rewrites the file, so it must run before copyModifyFile reads the
            // temp copy.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
			writeToAppLog("addExifToImageFile error="+e.toString());
        }

	}
	
    // Copies the file, changing the EXIF UserComment type from ASCII (2) to UNDEFINED (7) in the first 1024 bytes
    private void copyModifyFile(File src, File dst)  {
		// Runs after addExifToImageFile so that the tag it wrote is present in the bytes scanned
		// here.
		writeToAppLog("copyModifyFile src=" + src.getAbsolutePath() + " dst=" + dst.getAbsolutePath());

        try (FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst)) {
			// The scan runs on a chunk only while fewer than 1024 bytes have been written before
			// it, which in practice is the first read of up to 20480 bytes.
			byte[] buf = new byte[20480];
			int len;
			long l = 0;
			int i, fg = 0;
		    while ((len = in.read(buf)) > 0) {
		    	writeToAppLog("l=" + l);
		        if (l < 1024) {
		        	for (i = 0; i < 1024; i++) {
		        		// "II", "MM"  determine Little-Endian / Big-Endian
		        		// Little-Endian: II(0x49 0x49)
		        		// Big-Endian: MM(0x4D 0x4D)
			        	if (buf[i] == 73 && buf[i + 1] == 73)  // little-endian
			        		fg = 1;
			        	if (buf[i] == 77 && buf[i + 1] == 77)  // big-endian
			        		fg = 2;
			        	if (fg == 1) {  // little-endian
				        	// A TIFF directory entry is a 2-byte tag followed by a 2-byte type.
				        	// Little-endian stores the tag low byte first and the type's low byte
				        	// right after it at i+2; big-endian stores the tag high byte first,
				        	// which puts the type's low byte at i+3.
				        	if (buf[i] == (byte) 0x86 && buf[i + 1] == (byte) 0x92 && buf[i + 2] == 2) {
					        	buf[i + 2] = 7;
				            }
			        	}
			        	else if (fg == 2) {  // big-endian
				        	if (buf[i] == (byte) 0x92 && buf[i + 1] == (byte) 0x86 && buf[i + 3] == 2) {
					        	buf[i + 3] = 7;
				            }
			        	}
		        	}
		        }
		        // The chunk is written after patching, so the changed type byte ends up in the
		        // destination.
		        out.write(buf, 0, len);
		        // Counts bytes already written; it is the test for whether the next chunk is still
		        // within the first 1024 bytes.
		        l += len;
		    }
		    in.close();
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
			writeToAppLog("copyModifyFile error e="+e.toString());
			// Shares the flag with copyFile, so a failure in either step keeps the source photo.
			copyFailed = true;
		}
    }
    
	private void writeToAppLog(String msg) {
	    // Locale.US keeps the digits and the numeric zone offset ("Z") the same on every device.
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	    String dateTime = s.format(new Date());
		// The log subfolder must already exist; if it does not, FileNotFoundException is caught
		// and the message is lost.
		File file = new File(getExternalFilesDir(null), "log/Application.log");
		try {
			// Opened in append mode, so each call adds one entry to the end of the file.
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
			// println adds a line separator after the explicit "\r\n", so entries are separated by
			// a blank line.
			pw.println(dateTime + ": PhptoTouch - CameraRollRecyclerActivity " + msg + "\r\n");
			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Inner class, so it reads the activity's fileCreatedFg and posts through mHandler; as
     * FileObserver is not recursive, only files directly inside the watched folder are reported.
     */
    public class MyFileObserver extends FileObserver {

        public MyFileObserver(String path) {
            super(path);
    		writeToAppLog("FileObserver - Path=" + path);
        }

        /**
         * Runs on the observer's own thread, not the UI thread, so list changes are posted to
         * mHandler; path is the name relative to the watched folder.
         */
        @Override
        public void onEvent(int event, String path) {
    		writeToAppLog("FileObserver - onEvent event=" + event);
    		
            switch(event) {

                // ACCESS and MODIFY return without logging; MODIFY can fire many times while one
                // file is written.
                case FileObserver.ACCESS:
                    break;

                case FileObserver.MODIFY:
                    break;

                case FileObserver.CLOSE_WRITE:  // a newly created file is finished: add it to the list
                	// Adds a photo only when the last flag change came from CREATE: a new file's
                	// CREATE then CLOSE_WRITE adds it, but rewriting an existing file gives
                	// CLOSE_WRITE with the flag at 2 and only logs.
                	if (fileCreatedFg == 1) {
                		writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
                		// Each event hands its own name to recyclerViewUpdate on the main thread.
                		mHandler.post(new Runnable() {
                			public void run() {
                				// path is a bare name, which recyclerViewUpdate joins to
                				// targetDirector.
                				recyclerViewUpdate(path);
                			}
                		});
                	} else if (fileCreatedFg == 2) {                		
                		writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
                	} else {                		
                		writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
                	}
                	// Any CLOSE_WRITE resets the flag to 2, so a later close needs a new CREATE
                	// before it adds another entry.
                	fileCreatedFg = 2;
            		writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
                    break;

                case FileObserver.CREATE:
                	// If two files are created before either is closed, only the first CLOSE_WRITE
                	// after the latest CREATE adds an entry.
                	fileCreatedFg = 1;
            		writeToAppLog("CREATE: " + path + " FG=" + fileCreatedFg);
                    break;
                    
                case FileObserver.DELETE:
                    writeToAppLog("DELETE: " + path);
                    break;

                case FileObserver.OPEN:
                    writeToAppLog("OPEN: " + path);
                    break;
                    
                default:
                    // Events not listed above, including any value with extra flag bits, are
                    // logged in hex and otherwise ignored.
                    writeToAppLog("default: " + path + " event (hex)=" + Integer.toHexString(event));
                    break;
            }
        }
    }
}
