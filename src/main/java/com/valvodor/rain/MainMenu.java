/*
 * Runs the app's main menu screen, which labels and wires an entry button from saved preferences
 * and launches the entry activity for the chosen prompt mode. onCreate reads preferences once into
 * fields (base storage path, mode flags, SDK level), and onResume relies on them: it counts
 * pending files under the photo and photoOrg folders, starts UploadService and SftpShareService
 * when work is waiting, and registers receivers. Those receivers update the counts from broadcasts
 * and unregister on a count of 0; onPause also unregisters them. Static flags record whether each
 * receiver is registered across instances. Steps are appended to a log file through writeToAppLog.
 */
package com.valvodor.rain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainMenu extends Activity {
	private static final String TAG = "PhptoTouch MainMenu ";
	/**
	 * A result arriving under this request code makes onActivityResult open the Rain activity.
	 */
	private static final int SHOW_PREFERENCES = 1;
	/**
	 * These flags are static, so they outlive this activity instance. They are set when a receiver
	 * is registered and cleared when that receiver sees a count of 0 or when this screen pauses.
	 */
	private static boolean registerReceiverFg = false;
	private static boolean registerReceiverSftpFg = false;
	private static boolean registerReceiverSmbFg = false;
	/**
	 * Shared by both receivers, so each broadcast overwrites whatever the other receiver stored
	 * last.
	 */
	private int currentCount, lastCount;
	private String strUploadStatus;
	private String strSendToSmbStatus;
	/**
	 * Subfolder of strSDPath whose entries onResume counts for the upload status, halving the
	 * number.
	 */
	static private String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Subfolder of strSDPath whose entries onResume counts one for one for the SFTP status.
	 */
	static private String PHOTO_ORG_DIR = "/photoOrg";
	
	/**
	 * Label text of the spinner item last picked; copied into strOldEntryMethodName when the
	 * spinner opens.
	 */
	private String strEntryMethodName = "";
	/**
	 * Prompt-mode key written to the "pref_scanid_prompt_me" preference by the spinner listener.
	 */
	private String strEntryID = "";
	private Button firstButton;
	private Spinner entryMethodSpinner;
	private String strOldEntryMethodName;
	private TextView uploadStatus;
	private TextView tvSendToSmbStatus;
	private static final int MENU_PREFERENCES = Menu.FIRST; 
	/**
	 * When true, a long press on the entry button leaves the mode unchanged.
	 */
	private boolean signInLock;
	private Button checkUploadStatusButton;
	private boolean uploadPhotosFg;
	private boolean checkCopyToSftpServer;
	private boolean takePhotoFirstFg;
	/**
	 * Chooses AutoBarcodeEntry over BarcodeEntry in Barcodes mode; read in onCreate and not
	 * re-read later.
	 */
	private boolean bAutoGenerateMode;
	private String strPhotoSource;
	private String strCameraRollInput;
	private boolean bSaveToExtSD;
	private String strExtSDValvodorPath;
	/**
	 * Base folder for the photo and photoOrg subfolders: the external SD path preference or the
	 * app's external files directory; set in onCreate and read by onResume.
	 */
	private String strSDPath;
	private File rootFilePath;
	private File dcimFilePath;
    private File dcimFilePath2nd;
    UploadReceiver receiver;
	SftpShareReceiver sftpReceiver;
    public static File[] dcimListFiles = new File[0];
    public static int iDcimCamPathTotal = 0;
    public static String strDcimAllFilePath = "";
    public static String strDcimFilesPath; //DCIM/Camera folder
    /**
     * Comma-joined .jpg paths built by findDCIMFolder, which appends to it; being static, it is
     * kept across instances and is not cleared there.
     */
    public static String strAllDcimFilesAndPath = "";
    public static String strAllDcimListFiles;
    public static String PREF_DCIM_ALL_FILES = "pref_dcim_all_files";
    public static String PREF_DCIM_FILES_PATH = "pref_dcim_files_path";
    public static String PREF_DCIM_ALL_FILES_AND_PATH = "pref_dcim_all_files_and_path";
    public static String PREF_DCIM_TOTAL_PATH = "pref_dcim_total_path";
    private Button signOutButton;
    private TextView tvLocationName;
	private TextView tvEntryMethod;
	private TextView tvVersionInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		writeToAppLog(" - onCreate");
		// The banner is optional: the image is decoded and shown only when header.png exists in
		// the app's external files directory.
		File imageFile = new File(getExternalFilesDir(null), "banner/header.png");
		if(imageFile.exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)+ "/banner/header.png");
			ImageView myImage = (ImageView) findViewById(R.id.imageView1);
			myImage.setImageBitmap(myBitmap);
		}
		
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String locationName = prefs.getString(CDefPref.PREF_EVENT, 
				getString(R.string.default_locationid));
		// This mode string decides both the button label and which activity a tap starts;
		// "Barcodes" is used when none is saved.
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		account = prefs.getString("pref_signin_account", 
				this.getString(R.string.default_account));
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode", true);
		strPhotoSource = prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");
		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		// The same choice is made again in sdCardFreeSpace, which reads the preference afresh.
		if(bSaveToExtSD){
			strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = this.getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
		
		firstButton = (Button) findViewById(R.id.firstButton);
		entryMethodSpinner = (Spinner) findViewById(R.id.entryMethodSpinner);
	    checkUploadStatusButton= (Button) findViewById(R.id.checkUploadStatus);
	    signOutButton= (Button) findViewById(R.id.signOut);
	    tvEntryMethod = (TextView) findViewById(R.id.entryMethod);
	    // The spinner stays hidden until a long press on the entry button shows it.
	    entryMethodSpinner.setVisibility(View.INVISIBLE);
		// Modes are compared ignoring case; a value matching no branch keeps the layout's own
		// button text. For example "CameraRoll" gives "Camera Roll" plus the "Tap Start" hint.
		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")){
			if(bAutoGenerateMode){
				firstButton.setText("Start Auto Barcode");
				tvEntryMethod.setText("Tap Start to take Pictures");
			}else{
				firstButton.setText("Enter Barcode");
			}
		}else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry")){
			firstButton.setText("Enter Email");
		}else if (strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")){	
			String str = String.format("Custom [%s] Mode", account);
			firstButton.setText(str);
			writeToAppLog(" str="+str);
		}else if(strScanIdPromptMe.equalsIgnoreCase("CameraRoll")){
			firstButton.setText("Camera Roll");
			tvEntryMethod.setText("Tap Start");
		}
		
    	tvLocationName = (TextView) findViewById(R.id.locationID);
    	tvLocationName.setText("[Location: " + locationName + "]");
    	tvVersionInfo = (TextView) findViewById(R.id.versionInfo);
    	// sdCardFreeSpace uses this level to pick the StatFs getters, so it must be set before
    	// onResume runs.
    	sdkVersion = Build.VERSION.SDK_INT;
    	// If package info cannot be read, the failure is only logged and the version label keeps
    	// its layout text.
    	try {
    	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    String versionName = pInfo.versionName;
    	    tvVersionInfo.setText("Version: " + versionName + " sdk:" + sdkVersion );
    	    writeToAppLog(" - Version: " + versionName + " sdk:" + sdkVersion );
    	} catch (Exception e) {
    		writeToAppLog(" - Version: Exception - " + e.toString());
    	}
    	
    	signInLock = prefs.getBoolean("pref_sign_in_lock", false);
 
	    // long click on the entry button to switch mode
	    firstButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// When locked the long press is still consumed (true is returned below) but
				// nothing changes.
				if (!signInLock){
					firstButton.setVisibility(View.INVISIBLE);
					// Saved so the touch listener can tell whether a new item was picked since the
					// spinner opened.
					strOldEntryMethodName = strEntryMethodName;
					
					entryMethodSpinner.setVisibility(View.VISIBLE);
					
					// A fresh listener is set on every long press, replacing the previous one.
					entryMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					    @Override
					    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					    	// The label is taken before the switch, so even a position outside 1
					    	// to 3 updates strEntryMethodName although nothing is saved.
					    	strEntryMethodName = parent.getItemAtPosition(position).toString();
					        
					        //check the selected item and save scan id prompt mode
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
					        // Only positions 1 to 3 set strEntryID. Any other position saves
					        // nothing.
					        switch(position) {
					        	case 1:
					        		strEntryID = "Barcodes";
					        		break;
					        	case 2:
					        		strEntryID = "EmailEntry";
					        		break;
					        	case 3:
					        		strEntryID = "CustomEventMode";
					        		break;	
			                    default:
			                        return;
					        }
					        // commit writes synchronously, so a later read in onActivityResult
					        // sees the new mode.
					        editor.putString("pref_scanid_prompt_me", strEntryID);
					        editor.commit();
					        // Updating the field lets the next tap launch the matching activity
					        // without rereading preferences.
					        strScanIdPromptMe = strEntryID;
					        
							// The button shows the spinner item's text, not the label onCreate
							// would build; picking position 2 stores "EmailEntry" and shows that
							// item's text.
							firstButton.setText(strEntryMethodName);
							firstButton.setVisibility(View.VISIBLE);
							entryMethodSpinner.setVisibility(View.INVISIBLE);
							
					    }

					    @Override
					    public void onNothingSelected(AdapterView<?> parent) {

					    }
					});
					
					// Restores the button when the spinner is touched but no other item gets
					// picked; returning false lets the spinner still handle the touch itself.
					entryMethodSpinner.setOnTouchListener(new View.OnTouchListener() {			
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP){
								// When no item was picked since the long press, both fields hold
								// the same String object.
								if (strOldEntryMethodName == strEntryMethodName){
									firstButton.setVisibility(View.VISIBLE);
									entryMethodSpinner.setVisibility(View.INVISIBLE);
								}
							}			
							return false;
						}
					});
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});
	 	
	    firstButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				writeToAppLog("firstButton="+strScanIdPromptMe);
    			// Photo-first mode takes precedence: the photo-first camera opens whatever the
    			// prompt mode is.
    			if(takePhotoFirstFg){
    				Intent intent = new Intent(MainMenu.this,  PhotoFirstCameraActivity.class);
    				// Every launch uses REQCODE_FIRST_METHOD so onActivityResult refreshes the
    				// button label on return.
    				startActivityForResult(intent, CDefPref.REQCODE_FIRST_METHOD);
    			}else{
    	    		// With photo-first off, "CameraRoll" and any unmatched mode start nothing on
    	    		// tap.
    	    		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")){
        				if(bAutoGenerateMode){
        					Intent intent = new Intent(MainMenu.this,  AutoBarcodeEntry.class);
    				        startActivityForResult(intent, CDefPref.REQCODE_FIRST_METHOD);
        				}else{
        					Intent intent = new Intent(MainMenu.this,  BarcodeEntry.class);
    				        startActivityForResult(intent, CDefPref.REQCODE_FIRST_METHOD);
        				}
    		        }else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry")){
    		        	Intent intent = new Intent(MainMenu.this,  EmailEntry.class);
    					startActivityForResult(intent, CDefPref.REQCODE_FIRST_METHOD);
    		        }else if (strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")){
    		        	Intent intent = new Intent(MainMenu.this,  EmailMoreEntry.class);
    			        startActivityForResult(intent, CDefPref.REQCODE_FIRST_METHOD);
    		        }
    			}
	            
			}
		}
	    );
	    signOutButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sign-out is asked for confirmation before the activity finishes.
				signOutAlert();
			}
		}
	    );
	    
	    checkUploadStatusButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(MainMenu.this,  CheckUploadStatus.class);
			    startActivity(intent);
			}
		}
	    );
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Unregisters only when both the flag and the receiver are set; clearing the flag lets
		// onResume register again.
		if(registerReceiverFg && receiver != null){
			unregisterReceiver(receiver);
			registerReceiverFg = false;
		}
		if(registerReceiverSftpFg && sftpReceiver != null){
			unregisterReceiver(sftpReceiver);
			registerReceiverSftpFg = false;
		}
	}
	
	public void onResume(){
		super.onResume();
        
        uploadStatus = (TextView) findViewById(R.id.uploadStatus);
        // Counts the pending upload entries under strSDPath.
        File filesDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		File [] list = filesDir.listFiles();
		// listFiles gives null when the folder is missing or cannot be listed; that is treated as
		// an empty folder.
		if(list == null) list = new File[0];
		// Integer halving: 6 entries show "3 Images to Upload", and 5 entries show 2.
		int count = list.length/2;
		String tmp = count  + " Images to Upload";
		uploadStatus.setText(tmp);
        // Work is started only for a non-empty folder; in both branches the receiver is registered
        // once, guarded by the static flag.
        if((list.length > 0)){
        	if(!isUploadServiceRunning()){
        		Intent intent = new Intent(this, UploadService.class);
        		startService(intent);
        		writeToAppLog(" MainMenu-onResume - after start uploadService");
        		if(!registerReceiverFg){ 
        	    	// The SFTP receiver listens to this same action, so each receiver checks for
        	    	// its own extra.
        	    	IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED"); 
        	    	receiver = new UploadReceiver();      	
        	    	registerReceiver(receiver, filter);
        	    	registerReceiverFg = true;
        	    	writeToAppLog(" onResume uUploadService start running registerReceiver");
        		}
        	}else{
        		writeToAppLog(" MainMenu-onResume - uploadService is running");
        		if(!registerReceiverFg){ 
        	    	IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED"); 
        	    	receiver = new UploadReceiver();      	
        	    	registerReceiver(receiver, filter);
        	    	registerReceiverFg = true;
        	    	writeToAppLog(" onResume uUploadService running registerReceiver");
        		}
        	}	
        }
        
        //check sftp services
        if(checkCopyToSftpServer){
        	//Check SftpShareService photoOrg folder, if it contains some photo files, start the service
	        File filesDirSmb = new File(strSDPath, PHOTO_ORG_DIR);
			File [] listSmb = filesDirSmb.listFiles();
			if(listSmb == null) listSmb = new File[0];
			int countSmb = listSmb.length;
			tmp = countSmb  + " Images to send to SFTP server";
	        tvSendToSmbStatus = (TextView) findViewById(R.id.sendToSmbStatus);
	        tvSendToSmbStatus.setText(tmp);
	        if((listSmb.length > 0)){
	        	//start SftpShareService 
	        	if(!isSftpShareServiceRunning()){
	        		Intent intent = new Intent(this, SftpShareService.class);
	        		startService(intent);
	        		writeToAppLog(" MainMenu-onResume - after start SftpShareService");
	        		if(!registerReceiverSftpFg){ 
	        	    	IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED"); 
	        	    	sftpReceiver = new SftpShareReceiver();      	
	        	    	registerReceiver(sftpReceiver, filter);
	        	    	registerReceiverSftpFg = true;
	        	    	writeToAppLog(" onResume SftpShareService start running registerReceiver");
	        		}
	        	}else{
	        		writeToAppLog(" MainMenu-onResume - SftpShareService is running");
	        		if(!registerReceiverSftpFg){ 
	        	    	IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED"); 
	        	    	sftpReceiver = new SftpShareReceiver();      	
	        	    	registerReceiver(sftpReceiver, filter);
	        	    	registerReceiverSftpFg = true;
	        	    	writeToAppLog(" onResume SftpShareService running registerReceiver");
	        		}
	        	} 
	        }  
        }
        
        //display Sd card free space
        sdCardFreeSpace();
        tvSdFreeSpace = (TextView) findViewById(R.id.sdFreeSpace);
        // Integer division of bytes: 5,000,000,000 bytes shows as 4768 MB.
        tvSdFreeSpace.setText("Sd card free space = " + Long.toString(availableFreeSpace/1024/1024) + " MB");
        writeToAppLog(" Sd card free space = " + Long.toString(availableFreeSpace/1024/1024) + " MB 1MB=1048576bytes");
	}
	
	@Override			
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // SHOW_PREFERENCES opens Rain whatever the result code.
      switch (requestCode) {
        case SHOW_PREFERENCES:
			Intent intent = new Intent(this, Rain.class);
        	startActivity(intent);
        	break;
        case CDefPref.REQCODE_FIRST_METHOD:
        	// The entry activity may have changed the mode, so it is reread from preferences; the
        	// result code is not checked.
        	Context context = getApplicationContext();
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
        	writeToAppLog(" trScanIdPromptMe="+strScanIdPromptMe);
    		// Mirrors the onCreate labelling, without setting the entry-method hint, and uses the
    		// bAutoGenerateMode value read in onCreate.
    		if(strScanIdPromptMe.equalsIgnoreCase("Barcodes")){
    			if(bAutoGenerateMode){
					firstButton.setText("Start Auto Barcode");
				}else{
					firstButton.setText("Enter Barcode");
				}
    		}else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry")){
    			firstButton.setText("Enter Email");
    		}else if (strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")){	
    			String str = String.format("Custom [%s] Mode", account);
    			firstButton.setText(str);
    			writeToAppLog(" str="+str);
    		}else if(strScanIdPromptMe.equalsIgnoreCase("CameraRoll")){
    			firstButton.setText("Camera Roll");
    		}
        	break;
      }
      
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No items are added; returning true still lets the menu be shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		// The preferences id is reported as handled without any action; other ids return false.
		case MENU_PREFERENCES:
		{
			return true;
		}
		}
		return false;
	}
	
	/**
	 * Shows a short toast built from the application context.
	 */
	void toastIt(String msg)
	{
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside; "Sign Out" finishes this activity and
	 * "Cancel" closes the dialog.
	 */
	private void signOutAlert(){
		writeToAppLog("MainMenu-signOutAlert");
	    AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle("WARNING");
	    ad.setMessage("Do You Really Want to Sign Out?")
	            .setCancelable(false)
	            .setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                     finish();
	                 }
	             })
	             .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                 }
	              });
	      ad.create();
	      ad.show();
	}

	/**
	 * Searches the running services for UploadService by fully qualified class name, asking for up
	 * to Integer.MAX_VALUE entries, and logs the result.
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
	 * Same search as isUploadServiceRunning, for SftpShareService.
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
	
	private int sdkVersion;
	/**
	 * Stays 0 until sdCardFreeSpace measures successfully.
	 */
	private long availableFreeSpace = 0;
	private TextView tvSdFreeSpace;
	private TextView tvExtSdFreeSpace;
	private String account;
	private String strScanIdPromptMe;

	/**
	 * The long getters need API 18, so this is called only when sdkVersion is 18 or more.
	 */
	@SuppressLint("NewApi")
	private void availableSpaceSdk18(StatFs stat){
		writeToAppLog(" -inavailableSpacesdk18");
		availableFreeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		writeToAppLog(" sdk 18 up freeSpace="+availableFreeSpace);
		return;
	}
	
	private void availableSpace(StatFs stat){
		writeToAppLog(" in availableSpace");
		// Casting before multiplying keeps the product in long: 2,000,000 blocks of 4096 bytes is
		// 8,192,000,000, past the int range.
		availableFreeSpace = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
		writeToAppLog(" freeSpace="+availableFreeSpace);
		return;
	}
	
	 /**
	  * Rereads the preference into a local strSDPath that hides the field, so a path change after
	  * onCreate shows here but not in the folder counts.
	  */
	 private void sdCardFreeSpace(){
		//** check sd card free space
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		String strSDPath;
		if(bSaveToExtSD){
			strSDPath = prefs.getString("pref_ext_sd_valvodor_path", "");
		} else {
			File sdFile = this.getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
		writeToAppLog(" strSDPath="+strSDPath);
		StatFs stat;
		// When StatFs rejects the path, the failure is logged and availableFreeSpace keeps its
		// previous value.
		try {
			stat = new StatFs(strSDPath);
		} catch (IllegalArgumentException e) {
			writeToAppLog(" StatFs failed: " + e.toString());
			return;
		}
		if (sdkVersion < 18) {
			availableSpace(stat);
		}else{
			availableSpaceSdk18(stat);
	    } 
	}
	
	@Override
    public void onBackPressed() {    	
		writeToAppLog(" in onBackPress");
    }
	/**
	 * Receives "NEW_UPLOAD_DETECTED" broadcasts and shows the remaining upload count.
	 */
	public class UploadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			writeToAppLog(" in Receiver");
			intent.getData(); 
			// Both receivers get this action, so a broadcast lacking "UploadCount" is ignored.
			if(!intent.hasExtra("UploadCount")) return; // another service's count
			currentCount = intent.getIntExtra("UploadCount", 0);
			writeToAppLog(" MainMenu onReceiver currentCount="+currentCount); 
			// Only an exact 0 unregisters; a negative count keeps the receiver and is still shown,
			// e.g. "-1 Images to Upload".
			if(currentCount <= 0){
				if(currentCount == 0){
					// Unregisters the instance onResume stored in receiver, and clears the flag so
					// a later onResume registers anew.
					unregisterReceiver(receiver);
					registerReceiverFg = false;
					writeToAppLog(" MainMenu in UploadReceiver unregisterReceiver");
				}
			}
			strUploadStatus = currentCount  + " Images to Upload";
			uploadStatus.setText(strUploadStatus);
			lastCount = currentCount;
		}
	}
	
	/**
	 * Same flow as UploadReceiver, keyed on the "SftpSharedCount" extra and updating the SFTP
	 * label.
	 */
	public class SftpShareReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			writeToAppLog(" in SftpShareReceiver");
			intent.getData(); 
			if(!intent.hasExtra("SftpSharedCount")) return; // another service's count
			currentCount = intent.getIntExtra("SftpSharedCount", 0);
			writeToAppLog(" MainMenu SFTP onReceiver currentCount="+currentCount); 
			if(currentCount <= 0){
				if(currentCount == 0){
					// Unregisters the instance stored in sftpReceiver and clears its flag so
					// onResume can register again.
					unregisterReceiver(sftpReceiver);
					registerReceiverSftpFg = false;
					writeToAppLog(" MainMenu in SftpShareReceiver unregisterReceiver");
				}
			}
			strSendToSmbStatus = currentCount  + " Images to send to SFTP server";
			tvSendToSmbStatus.setText(strSendToSmbStatus);
			lastCount = currentCount;
		}
	}
	
	/**
	 * Reads the EXIF orientation tag from the file at the given path and returns it, logging the
	 * four values listed below.
	 */
	private int findPngOrientation(String strFilePath){
		// ORIENTATION_NORMAL is returned when the file cannot be read or carries no orientation
		// tag.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
	        ExifInterface exif = new ExifInterface(strFilePath);
	        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL);
	    } catch (IOException e) {
	        e.printStackTrace();
	        writeToAppLog(" IOException:"+e.toString());
	    }
        // Other orientation values (mirrored ones, for example) are returned without a log line.
        switch(orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            	writeToAppLog(" in ORIENTATION_NORMAL");
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
            	writeToAppLog(" in ORIENTATION_ROTATE_90");
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	writeToAppLog(" in ORIENTATION_ROTATE_180");
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	writeToAppLog(" in ORIENTATION_ROTATE_270");
                break;
        }
        return orientation;
	}
	
	/**
	 * Finds DCIM/Camera folders on primary and SECONDARY_STORAGE paths, collects their .jpg paths
	 * into strAllDcimFilesAndPath, and saves that list and the folder count to preferences.
	 * Returns false when no folder or no jpg is found.
	 */
	private boolean findDCIMFolder(){
		// The folder counter and folder list are reset on each call, but the jpg list is not.
		iDcimCamPathTotal = 0;
		strDcimAllFilePath = "";	
		rootFilePath = Environment.getExternalStorageDirectory();
		dcimFilePath = new File( rootFilePath.getAbsoluteFile()+"/DCIM/Camera/");
		strDcimFilesPath = dcimFilePath.getAbsolutePath();
		writeToAppLog(" in findDCIMFolder dcimFilePath="+strDcimFilesPath);
		if(dcimFilePath.exists()){
			iDcimCamPathTotal++;
			writeToAppLog(" 1 dcimFilePath.exists true path="+strDcimFilesPath);
			strDcimAllFilePath += dcimFilePath.getAbsolutePath();
		}else{
			writeToAppLog("dcimFilePath.exists false path="+strDcimFilesPath);
		}
       
		//SECONDARY_STORAGE system default, a ':' separated list of extra storage paths
        String extFilePath = System.getenv("SECONDARY_STORAGE");
        int iDcimCamPathTotal2nd = 0;
        if(extFilePath !=null){
        	writeToAppLog(" extFilePath="+extFilePath);
        	String extFilePathSecond = extFilePath;
        	String[] strArrayAllExtFiles = extFilePathSecond.split(":");
        	// This loop only logs how each path is classified by substring; it does not affect the
        	// result.
        	for(int i=0; i<strArrayAllExtFiles.length;i++){
        		if(strArrayAllExtFiles[i].contains("Usb")){
        			writeToAppLog(" usbDrive=" + strArrayAllExtFiles[i]);
        		}else{
        			writeToAppLog(" non usb=" + strArrayAllExtFiles[i]);
        		}
        		if(strArrayAllExtFiles[i].contains("USB")){
        			writeToAppLog(" USBDrive=" + strArrayAllExtFiles[i]);
        		}else{
        			writeToAppLog(" non USB=" + strArrayAllExtFiles[i]);
        		}
        		if(strArrayAllExtFiles[i].contains("extSd")){
        			writeToAppLog(" extSd=" + strArrayAllExtFiles[i]);
        		}else{
        			writeToAppLog(" non extSd=" + strArrayAllExtFiles[i]);
        		}
        	}
        	
        	for(int i=0; i<strArrayAllExtFiles.length;i++){
        		// dcimFilePath2nd ends up holding the last secondary folder found.
        		File dcimFilePathTmp = new File(strArrayAllExtFiles[i]+ "/DCIM/Camera/");
				if(dcimFilePathTmp.exists()){
					iDcimCamPathTotal2nd++;
					dcimFilePath2nd = dcimFilePathTmp;
					writeToAppLog("dcimFilePath2nd.exists true path="+dcimFilePath2nd.getAbsolutePath());
					writeToAppLog(" true iDcimCamExistTmp="+iDcimCamPathTotal2nd);
					// A comma is added only when the list already has an entry: no primary folder
					// and two secondary ones give "a,b".
					if(strDcimAllFilePath.equalsIgnoreCase("")){
						strDcimAllFilePath += dcimFilePath2nd.getAbsolutePath();
					}else{
						strDcimAllFilePath += "," + dcimFilePath2nd.getAbsolutePath();
					}
				}else{
					writeToAppLog("dcimFilePathTmp.exists false path="+dcimFilePathTmp.getAbsolutePath() +
							" iDcimCamPathTotal=" + iDcimCamPathTotal + " iDcimCamPathTotal2nd=" + iDcimCamPathTotal2nd );
				}
        	}
        }else{
        	writeToAppLog(" extFilePathSecond=null");
        }
 
        writeToAppLog(" iDcimCamPathTotal 1st="+iDcimCamPathTotal+" \n iDcimCamPathTotal2nd="+iDcimCamPathTotal2nd);
		// Total is the primary folder (0 or 1) plus the secondary folders found.
		iDcimCamPathTotal += iDcimCamPathTotal2nd; 
        if(iDcimCamPathTotal == 0){
			//no DCIM/Camera folder
			writeToAppLog(" iDcimCamExist=0 no DCIM/Camera folder");
			writeToAppLog(" in findDCIMFolder - return false");		
			return false;
        }
        
  
        String strTmp;
		String[] strArrayAllPath = strDcimAllFilePath.split(",");
		for(int i=0; i<strArrayAllPath.length;i++){			
			File fileTmp = new File(strArrayAllPath[i]);
			dcimListFiles = fileTmp.listFiles();
			writeToAppLog(" dcimListFiles="+dcimListFiles.length);
			// Walks each folder's listing from last entry to first.
			for(int index = dcimListFiles.length-1; index >= 0; index--) {		    
				strTmp = dcimListFiles[index].getAbsolutePath();	
	       		// The last three characters are compared ignoring case, so ".../IMG_1.JPG" gives
	       		// "JPG" and is collected.
	       		String lastChars = strTmp.substring(strTmp.length() - 3, strTmp.length()-0);
	        	if(lastChars.equalsIgnoreCase("jpg")){
	        		if(strAllDcimFilesAndPath == ""){
		        			strAllDcimFilesAndPath =  strTmp;
		        	}else{
		        			strAllDcimFilesAndPath += ","+ strTmp;
		        	}
		    	}	
	       	}			
		}

		
    	if(strAllDcimFilesAndPath == ""){
			writeToAppLog(" in findDCIMFolder strDcimAllFilesAndPath = null - no jpg file exist");
			return false;	
    	}else{
    		Context context = getApplicationContext();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = prefs.edit();
    		// Only the jpg list and folder count are written here; the other DCIM preference keys
    		// are not.
    		editor.putString(PREF_DCIM_ALL_FILES_AND_PATH, strAllDcimFilesAndPath);
    		editor.putInt(MainMenu.PREF_DCIM_TOTAL_PATH, iDcimCamPathTotal);
            editor.commit();
    		writeToAppLog(" strDcimAllFilesAndPath="+strAllDcimFilesAndPath);
    		writeToAppLog(" iDcimCamExist="+iDcimCamPathTotal);
    		writeToAppLog(" in findDCIMFolder else - write to preference return true");
    		return true;
    	}
    }
	
	/**
	 * Appends one timestamped line to log/Application.log in the app's external files directory;
	 * the extra "\r\n" after println leaves a blank line after each entry.
	 */
	private void writeToAppLog(String msg)
	{
		// The pattern gives date, time with milliseconds, and the zone offset, formatted with
		// Locale.US.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
		
		File file = new File(getExternalFilesDir(null), "log/Application.log");
		try
		{
			// Append mode keeps earlier entries, so the log grows across runs.
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.flush();
			pw.close();
		}
		catch (FileNotFoundException e)
		{
			// If the file cannot be opened, the message is dropped and only the stack trace is
			// printed.
			e.printStackTrace();
		}
	}
}
