/*
 * Shows which photos are still waiting to be sent and keeps the background senders running while
 * any remain. It counts the entries in the photo upload folder and, when SFTP copying is enabled,
 * the original-photo folder, then lists their .jpg names in a ListView through a shared list and
 * adapter. onCreate picks the base storage path from preferences and wires the buttons. onResume
 * starts UploadService or SftpShareService when its folder holds files and registers receivers for
 * "NEW_UPLOAD_DETECTED" that rebuild the list; onPause unregisters whichever receivers are still
 * registered. The More popup stores a numeric "pref_email_attached_fg" string before starting an
 * email or log activity, and two of its buttons first export preferences to XML files under log/.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Its status text and list are rebuilt from the file system on create, on resume, on refresh
 * clicks and on each receiver broadcast, so nothing is cached between those points.
 */
public class CheckUploadStatus extends Activity {
	private static final String TAG = "ValvoDor - CheckUploadStatus ";
	/**
	 * Static, so one value is shared by every instance of this activity; set true right after
	 * UploadReceiver is registered and set false when it is unregistered in onPause or by the
	 * receiver itself, so that onPause never unregisters twice.
	 */
	private static boolean registerReceiverFg = false;
	/**
	 * Same role as registerReceiverFg, for sftpReceiver; SftpShareReceiver clears it when it
	 * unregisters itself.
	 */
	private static boolean registerReceiverSftpFg = false;
	private static boolean registerReceiverSmbFg = false;

	private Button btnBack, btnMore;
	private ImageButton btnRefresh;
	private TextView tvUploadStatus;
	private ListView lvToUploadListView;
	/**
	 * checkCopyToSftpServer decides whether the original-photo folder gets a service, a receiver
	 * and its own listing; bSaveToExtSD only chooses the base path in onCreate.
	 */
	private boolean checkCopyToSftpServer, bSaveToExtSD;
	/**
	 * Raw number of entries in the upload folder from the last findPhoto call, counting every file
	 * and not just .jpg names; 0 switches the screen to the SFTP-only listing.
	 */
	private int totalNotSend;
	/**
	 * Both folder names are joined onto strSDPath with new File(parent, child), so the leading
	 * slash just adds a path level under the base directory.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	/**
	 * Base directory for every folder listing, set once in onCreate; the log and XML export files
	 * are written under getExternalFilesDir(null) instead, whatever this path is.
	 */
	private String strSDPath, strExtSDValvodorPath;
	private String strUploadStatus; 
	/**
	 * Backing list of aa; it must be changed in place with clear and add followed by
	 * aa.notifyDataSetChanged(), because the adapter holds this same list object.
	 */
	private ArrayList<String> toUploadFiles;
	private ArrayAdapter<String> aa;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.checkuploadstatus);
		   writeToAppLog(" - onCreate");
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		   checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		   // Read here only to pick strSDPath; changing this preference takes effect the next time
		   // the activity is created.
		   bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		// use the external SD card path if configured, otherwise the app's external files directory
			   if (bSaveToExtSD) {
				   strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
				   strSDPath = strExtSDValvodorPath;
			   } else {
				   File sdDir = this.getExternalFilesDir(null);
				   
				   strSDPath = sdDir.getAbsolutePath();
			   }
		   btnBack = (Button) findViewById(R.id.btnBack);
		   btnMore = (Button) findViewById(R.id.btnMore);
		   btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		   tvUploadStatus = (TextView) findViewById(R.id.uploadStatus);
		    lvToUploadListView = (ListView) findViewById(R.id.toUploadListView);
		    
		   // Created before the adapter and before the first findPhoto call, because findPhoto
		   // clears this list and notifies aa.
		   toUploadFiles = new ArrayList<String>(); 
		   // Create the array adapter to bind the array to the listview  
		   aa = new ArrayAdapter<String>(this, R.layout.simple_list_item_1a, toUploadFiles);	    
		   // Bind the array adapter to the listview.
		   lvToUploadListView.setAdapter(aa);
		   // Example: the upload folder is empty and the original-photo folder holds 3 files with
		   // copying on, so findPhoto returns 0 and findSmbPhoto replaces the screen with "Items
		   // to send to SMB/SFTP server: 3".
		   totalNotSend = findPhoto();
		   if (totalNotSend==0 && checkCopyToSftpServer) {
			   findSmbPhoto();
		   }
		   // A refresh repeats the same two-step listing as onCreate and onResume; it neither
		   // starts services nor registers receivers.
		   btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 	
					writeToAppLog(" rfresh");
					totalNotSend = findPhoto();
					if (totalNotSend==0 && checkCopyToSftpServer) {
						   findSmbPhoto();
					}
				}
		   });
		   btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();	
				}
			});
		   // More button opens a popup menu for logs, settings and photos
		   btnMore.setOnClickListener(new View.OnClickListener() {
			   	// These fields belong to the single anonymous listener and are reassigned on every
			   	// click, because each click inflates a new popup view with new buttons.
			   	Button btnCancel, btnEmailSettingPref, btnEmailPrefData;
				Button btnEmailProblemPhoto, btnEmailProblemXMLPhoto, btnEmailGoodPhoto, btnEmailCompositePhoto, btnEmailSmbPhoto;
			   	Button btnShowLog, btnEmailLog, btnDeleteFolder;
				public void onClick(View v) {
					// A fresh layout and a new PopupWindow are made on each click, so earlier
					// popups are not reused.
					LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);  
					View popupView = layoutInflater.inflate(R.layout.popuplogmenu, null);  
					// Full width and content height; it is shown anchored to the bottom of the
					// window at the end of this handler.
					final PopupWindow popupWindow = new PopupWindow(  
							popupView, 
							LayoutParams.MATCH_PARENT,  
							LayoutParams.WRAP_CONTENT);  
							
					btnEmailProblemPhoto = (Button)popupView.findViewById(R.id.btnEmailProbelmPhoto);
					btnEmailProblemPhoto.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// commit() writes synchronously, so the value "3" is already stored
							// when EmailPhoto is started on the next lines; every email button in
							// this popup follows the same store-then-start order with its own
							// value.
							editor.putString("pref_email_attached_fg", "3");
							editor.commit();
							writeToAppLog(" EmailProblemPhoto Fg=3");
							Intent intent = new Intent(CheckUploadStatus.this, EmailPhoto.class);
							startActivity(intent);
						}
					}); // email photo
					
					btnEmailProblemXMLPhoto = (Button)popupView.findViewById(R.id.btnEmailProbelmXMLPhoto);
					btnEmailProblemXMLPhoto.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Value "6" for the problem XML and photo case, again read through the
							// same key before EmailPhoto starts.
							editor.putString("pref_email_attached_fg", "6");
							editor.commit();
							writeToAppLog(" EmailProblemXMLPhoto Fg=6");
							Intent intent = new Intent(CheckUploadStatus.this, EmailPhoto.class);
							startActivity(intent);
						}
					}); // email photo
		
					btnEmailGoodPhoto = (Button)popupView.findViewById(R.id.btnEmailGoodPhoto);
					btnEmailGoodPhoto.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Value "4" for good photos; the flag values used here are 2 to 9,
							// each tied to one button.
							editor.putString("pref_email_attached_fg", "4");
							editor.commit();
							writeToAppLog(" EmailGoodPhoto Fg=4");
							Intent intent = new Intent(CheckUploadStatus.this, EmailPhoto.class);
							startActivity(intent);
						}
					}); // email photo
	
					btnShowLog = (Button)popupView.findViewById(R.id.btnShowLog);
					// Only starts ShowLog; unlike the email buttons it leaves
					// "pref_email_attached_fg" unchanged.
					btnShowLog.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Intent intent = new Intent(CheckUploadStatus.this, ShowLog.class);
							startActivity(intent);
						}
					}); // show log
					
					btnEmailLog = (Button)popupView.findViewById(R.id.btnEmailLog);
					btnEmailLog.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Value "2" goes with EmailLog rather than EmailPhoto, as do values
							// "8" and "9" below.
							editor.putString("pref_email_attached_fg", "2");
							editor.commit();
							writeToAppLog("EmailDebugLogs Fg=2");
							Intent intent = new Intent(CheckUploadStatus.this, EmailLog.class);
							startActivity(intent);
						}
					}); // email Log
					
					btnEmailCompositePhoto = (Button)popupView.findViewById(R.id.btnEmailCompositePhoto);
					btnEmailCompositePhoto.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Value "5" for composite photos, sent through EmailPhoto.
							editor.putString("pref_email_attached_fg", "5");
							editor.commit();
							writeToAppLog(" EmailCompositePhoto Fg=5");
							Intent intent = new Intent(CheckUploadStatus.this, EmailPhoto.class);
							startActivity(intent);
						}
					}); // email photo
					
					btnEmailSmbPhoto = (Button)popupView.findViewById(R.id.btnEmailSmbPhoto);
					btnEmailSmbPhoto.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							// Value "7" for the photos waiting for the SMB/SFTP server, sent
							// through EmailPhoto.
							editor.putString("pref_email_attached_fg", "7");
							editor.commit();
							writeToAppLog(" EmailSmbPhoto Fg=7");
							Intent intent = new Intent(CheckUploadStatus.this, EmailPhoto.class);
							startActivity(intent);
						}
					}); // email photo
					
					
					btnDeleteFolder = (Button)popupView.findViewById(R.id.btnDeleteFolder);
					btnDeleteFolder.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							
							// Starts DeleteFolder directly, without setting any flag.
							Intent intent = new Intent(CheckUploadStatus.this, DeleteFolder.class);
							startActivity(intent);
						}
					}); // delete folder

					btnEmailSettingPref = (Button)popupView.findViewById(R.id.btnEmailSettingPref);
					btnEmailSettingPref.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							// Runs first so log/settingPref.xml exists before EmailLog starts; if
							// serialization fails it throws, so the flag is not stored and
							// EmailLog is not started.
							saveSettingPref(); // save config setting to xml
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("pref_email_attached_fg", "8");
							editor.commit();
							writeToAppLog("EmailSettingPref Fg=8");
							Intent intent = new Intent(CheckUploadStatus.this, EmailLog.class);
							startActivity(intent);
						}
					}); // email Log
					
					btnEmailPrefData = (Button)popupView.findViewById(R.id.btnEmailPrefData);
					btnEmailPrefData.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							// save preference data to a XML file
							saveSharePreferencesToXml();
							Context context = getApplicationContext();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("pref_email_attached_fg", "9");
							editor.commit();
							writeToAppLog("EmailPrefData Fg=9");
							Intent intent = new Intent(CheckUploadStatus.this, EmailLog.class);
							startActivity(intent);
						}
					}); // email Log
					
					btnCancel = (Button)popupView.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new Button.OnClickListener(){
						public void onClick(View v) {
							// Only this button closes the popup; the other buttons start
							// activities and leave it open.
							popupWindow.dismiss();
						}
					}); // close popup
					// Gravity.BOTTOM with zero offsets places the popup flush with the bottom edge
					// of the window.
					popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
				}
			});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Logged after super.onBackPressed(), which has already begun finishing the activity.
		writeToAppLog(" in onBackPress");
		finish();
	}

	@Override
	protected void onPause() {
		writeToAppLog(" onPause");
		// onResume registers new receivers each time, so the ones still registered go here.
		if (registerReceiverFg) { unregisterReceiver(receiver); registerReceiverFg = false; }
		// The flag check matters because SftpShareReceiver may already have unregistered itself;
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		if (registerReceiverSftpFg) { unregisterReceiver(sftpReceiver); registerReceiverSftpFg = false; }
		// Receivers are released before super.onPause(), so no broadcast reaches a paused
		// activity's views.
		super.onPause();
	}

	@Override
	protected void onResume() {
		writeToAppLog(" in onResume");
		// if there are files to upload, make sure UploadService runs
		// and register a receiver to follow its progress
		File sdDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		// Services start only when there is something to send; with an empty upload folder no
		// receiver is registered here and registerReceiverFg keeps its previous value.
		File[] files = sdDir.listFiles();
		if (files.length > 0) {
			// Both branches register a new UploadReceiver on the same action; the only difference
			// is that startService is called when the service is not found running.
			if (isUploadServiceRunning()) {
				// if photo upload in progress, register receiver to monitor if
				// new upload starts
				IntentFilter intentFilter = new IntentFilter("NEW_UPLOAD_DETECTED");
				// A new receiver object is made on each resume; the field keeps the latest one,
				// which is the instance onPause and onReceive later unregister.
				receiver = new UploadReceiver();
				this.registerReceiver(receiver, intentFilter);
				registerReceiverFg = true;
				writeToAppLog(" onResume uploadService running registerReceiver");
			} else {
				// start the upload service, then register receiver to monitor if new upload starts
				Intent photoUploadIntent = new Intent(CheckUploadStatus.this, UploadService.class);
				startService(photoUploadIntent);
				writeToAppLog(" -onResume - after start UploadService");
				IntentFilter intentFilter = new IntentFilter("NEW_UPLOAD_DETECTED");
				receiver = new UploadReceiver();
				this.registerReceiver(receiver, intentFilter);
				registerReceiverFg = true;
				writeToAppLog(" onResume UploadService start running registerReceiver");
			}
		}
		// With SFTP copying off the original-photo folder is never listed here, and neither
		// SftpShareService nor its receiver is touched.
		if (checkCopyToSftpServer) {
			// check if SftpService start and check if there are any files to send
			File sdDir2 = new File(strSDPath, PHOTO_ORG_DIR);
			File[] files2 = sdDir2.listFiles();
			if (files2.length > 0) {
				// Same pattern as the upload branch: start SftpShareService only if it is not
				// running, then register a SftpShareReceiver in either case.
				if (isSftpShareServiceRunning()) {
					// if photo upload in progress, register receiver to monitor if
					// new upload starts
					IntentFilter intentFilter = new IntentFilter("NEW_UPLOAD_DETECTED");
					sftpReceiver = new SftpShareReceiver();
					this.registerReceiver(sftpReceiver, intentFilter);
					registerReceiverSftpFg = true;
					writeToAppLog(" onResume SftpShareService running registerReceiver");
				} else {
					// start the sftp service, then register receiver to monitor if new upload starts
					Intent photoUploadIntent = new Intent(CheckUploadStatus.this, SftpShareService.class);
					startService(photoUploadIntent);
					writeToAppLog(" -onResume - after start SftpShareService");
					IntentFilter intentFilter = new IntentFilter("NEW_UPLOAD_DETECTED");
					sftpReceiver = new SftpShareReceiver();
					this.registerReceiver(sftpReceiver, intentFilter);
					registerReceiverSftpFg = true;
					writeToAppLog(" onResume SftpShareService start running registerReceiver");
				}
			}
		}
		// Lists the folders right away, so the screen is current before any broadcast arrives.
		totalNotSend = findPhoto();
		if (totalNotSend==0 && checkCopyToSftpServer) {
			   findSmbPhoto();
		}
		// super.onResume() is still called, at the end, after receivers are registered and the
		// list is rebuilt.
		super.onResume();
	}

	private boolean isUploadServiceRunning() {
		// Integer.MAX_VALUE asks for as many running services as the system will report, so the
		// search is not cut short by a small limit.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matched by fully qualified class name string; if UploadService is renamed or moved
			// this never matches and onResume starts the service on every resume.
			if ("com.valvodor.rain.UploadService".equals(service.service
					.getClassName())) {
				writeToAppLog(" isUploadServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isUploadServingRunning - false");
		return false;
	}
	
	/**
	 * Rebuilds the list from both folders and sets the status text, returning the raw entry count
	 * of the upload folder for callers to test against 0.
	 */
	private int findPhoto() {
		writeToAppLog(" in findPhoto");
		File sdDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		File[] files = sdDir.listFiles();
		File sdDirSmb = new File(strSDPath, PHOTO_ORG_DIR);
		File[] filesSmb = sdDirSmb.listFiles();
		
		// Cleared before either branch, so when both folders are empty the list shows nothing.
		toUploadFiles.clear();
		// The SFTP folder is counted here even when SFTP copying is off, so its files can still
		// appear in the status and list.
		if (files.length ==0 && filesSmb.length==0) {
			strUploadStatus = "No More items to Upload or send to SFTP...";
			tvUploadStatus.setText(strUploadStatus);
			writeToAppLog(" findPhoto len=0 no more item to Upload or send to SFTP");

		} else {
			// Upload count is halved with integer division while the SFTP count is not: 6 upload
			// files and 2 original files show "Items to be Upload: 3 To send to SFTP: 2", and 5
			// upload files show 2.
			if (files.length !=0) { 
				if (filesSmb.length == 0)
					strUploadStatus = " Items to be Upload: " + files.length/2 ;
				else 
					strUploadStatus = " Items to be Upload: " + files.length/2 + " To send to SFTP: " + filesSmb.length;
			} else {
				if (filesSmb.length != 0) {strUploadStatus = " Items to be Send to SFTP: "  + filesSmb.length ;}
			}
			tvUploadStatus.setText(strUploadStatus);
	
			// Only names ending in lowercase ".jpg" are listed, so other files still count in the
			// status but are not shown, and ".JPG" names are skipped.
			for (int i = 0; i < files.length; i++) {
				String strName = files[i].getName();
				if (strName.endsWith(".jpg")) {
					writeToAppLog(" jpg file=" + strName);
					toUploadFiles.add(strName);
				}
			}
			// Original-folder names are appended after the upload names, so a name present in both
			// folders appears twice.
			for (int i = 0; i < filesSmb.length; i++) {
				String strName = filesSmb[i].getName();
				if (strName.endsWith(".jpg")) {
					writeToAppLog(" jpg file=" + strName);
					toUploadFiles.add(strName);
				}
			}
		}
		aa.notifyDataSetChanged();
		// The full entry count, not the number of .jpg names listed, is returned.
		return files.length;
	}

	// -----upload status receiver
	UploadReceiver receiver = null;
		/**
		 * Non-static inner class so it can reach the activity's fields and views; on each
		 * broadcast it either clears the screen and unregisters itself when the upload folder is
		 * empty, or rebuilds the list through findPhoto.
		 */
		public class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			writeToAppLog(" in Receiver");
			File sdDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
			File[] files = sdDir.listFiles();
			
			if (files.length ==0) {
				// In the empty case the whole list is cleared, including any original-folder
				// names, and findPhoto is not called, so the SFTP count disappears from the status
				// until the next refresh.
				strUploadStatus = " Items to be Upload: 0" ;
				tvUploadStatus.setText(strUploadStatus);
				
				toUploadFiles.clear();
				aa.notifyDataSetChanged();
				// Unregisters the instance stored in the field, which is the one onResume
				// registered; clearing the flag keeps onPause from unregistering it again.
				unregisterReceiver(receiver);
				registerReceiverFg = false;
			} else {
				findPhoto();
			}
		}
	}
		// -----Sftp share status receiver
		SftpShareReceiver sftpReceiver = null;
			/**
			 * Unlike UploadReceiver it calls findPhoto in both branches, so the list always
			 * reflects both folders after a broadcast.
			 */
			public class SftpShareReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context c, Intent i) {
				writeToAppLog(" in SftpShareReceiver");
				File sdDir = new File(strSDPath, PHOTO_ORG_DIR);
				File[] files = sdDir.listFiles();
				
				if (files.length ==0) {
					// This text is replaced straight away by findPhoto's own status on the next
					// call.
					strUploadStatus = " Items to be send to SFTP server: 0" ;
					tvUploadStatus.setText(strUploadStatus);
					
					findPhoto();
					// Unregisters itself once the original-photo folder is empty; UploadReceiver,
					// if registered, keeps receiving.
					unregisterReceiver(sftpReceiver);
					registerReceiverSftpFg = false;
				} else {
					findPhoto();
				}
			}
		}
		
		/**
		 * Same search as isUploadServiceRunning, matching SftpShareService by its fully qualified
		 * class name.
		 */
		private boolean isSftpShareServiceRunning() {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.valvodor.rain.SftpShareService".equals(service.service
						.getClassName())) {
					writeToAppLog(" isSftpShareServingRunning - true");
					return true;
				}
			}
			writeToAppLog(" isSftpShareServingRunning - false");
			return false;
		}
		
		/**
		 * Replaces the whole list with only the original-folder .jpg names, so upload-folder names
		 * are dropped; the shown callers ignore the returned entry count.
		 */
		private int findSmbPhoto() {
			writeToAppLog(" in findSmbPhoto");
			File sdDirSmb = new File(strSDPath, PHOTO_ORG_DIR);
			File[] filesSmb = sdDirSmb.listFiles();
			
			toUploadFiles.clear();
			// Here the count is not halved: 4 files show "Items to send to SMB/SFTP server: 4".
			if (filesSmb.length ==0) {
				strUploadStatus = "No More items to send to SMB/SFTP server...";
				tvUploadStatus.setText(strUploadStatus);
				writeToAppLog(" findSmbPhoto len=0 no more item to sens to SMB/SFTP server");
	
			} else {
				strUploadStatus = " Items to send to SMB/SFTP server: "  + filesSmb.length ;
				tvUploadStatus.setText(strUploadStatus);
				for (int i = 0; i < filesSmb.length; i++) {
					String strName = filesSmb[i].getName();
					if (strName.endsWith(".jpg")) {
						writeToAppLog(" jpg file=" + strName);
						toUploadFiles.add(strName);
					}
				}
			}
			aa.notifyDataSetChanged();
			return filesSmb.length;
	}
		
		// save config settings into xml file
		private void saveSettingPref() {
			// Writes a fixed list of preference keys, in a fixed order, as child elements of a
			// root "data" element; strings are written as stored or as the given default, and
			// booleans become the text "true" or "false".
			String strInputValue="";
			
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A second handle to the same default preferences, used only for the four preference_*
			// booleans below, so it reads the same values as prefs.
			SharedPreferences sharePref_preference = PreferenceManager.getDefaultSharedPreferences(context);
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				// Indented output makes the exported file readable line by line when it is sent.
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				
			    // Declares UTF-8 with standalone="yes"; the bytes written later must match that
			    // encoding.
			    serializer.startDocument("UTF-8", true);
			    serializer.startTag("", "data");
			    
			    // general setup
				serializer.startTag("", "pref_scanid_prompt_me");
				// getString throws ClassCastException if the key was stored with another type; the
				// catch below turns that into a RuntimeException and nothing is written for the
				// whole export.
				strInputValue = prefs.getString("pref_scanid_prompt_me", "AutoCreateBarcode"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_scanid_prompt_me");
			  
				serializer.startTag("", "pref_take_photo_first");
				// Each boolean is written through an explicit branch, so the element text is
				// always exactly "true" or "false".
				Boolean fg = prefs.getBoolean("pref_take_photo_first", false);
				if (fg)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_take_photo_first");
			
				serializer.startTag("", "pref_continue_take_photo");
				Boolean fg2 = prefs.getBoolean("pref_continue_take_photo", false);
				if (fg2)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_continue_take_photo");

				serializer.startTag("", "pref_image_display_time");
				strInputValue = prefs.getString("pref_image_display_time", "1000"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_image_display_time");	        

				serializer.startTag("", "pref_enable_text");
				Boolean fg3 = prefs.getBoolean("pref_enable_text", false);
				if (fg3)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_enable_text");

				serializer.startTag("", "pref_photo_limit");
				strInputValue = prefs.getString("pref_photo_limit", "NoLimit"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_photo_limit");	        
	            
				serializer.startTag("", "pref_user_def_photo_limit");
				strInputValue = prefs.getString("pref_user_def_photo_limit", "1"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_user_def_photo_limit");	        

				serializer.startTag("", "pref_max_pixels");
				strInputValue = prefs.getString("pref_max_pixels", "ActualSize"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_max_pixels");	

				// upload setup
				serializer.startTag("", "pref_upload_photos");
				// Its default is true, unlike most other booleans here, so a missing key exports
				// as "true".
				Boolean fg4 = prefs.getBoolean("pref_upload_photos", true);
				if (fg4)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_upload_photos");
				
				serializer.startTag("", "pref_upload_jpeg_quality");
				strInputValue = prefs.getString("pref_upload_jpeg_quality", "75"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_upload_jpeg_quality");
				
				serializer.startTag("", "pref_continue_signin_fails");
				Boolean fg5 = prefs.getBoolean("pref_continue_signin_fails", false);
				if (fg5)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_continue_signin_fails");
				// upload overlay setting 
				serializer.startTag("", "pref_upload_save_with_overlay_frame");
				Boolean fg6 = prefs.getBoolean("pref_upload_save_with_overlay_frame", false);
				if (fg6)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_upload_save_with_overlay_frame");
				
				serializer.startTag("", "pref_upload_save_with_overlay_text");
				Boolean fg7 = prefs.getBoolean("pref_upload_save_with_overlay_text", false);
				if (fg7)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_upload_save_with_overlay_text");
				
				serializer.startTag("", "pref_overlay_bottom_ls");
				strInputValue = prefs.getString("pref_overlay_bottom_ls", "90"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_overlay_bottom_ls");

				serializer.startTag("", "pref_overlay_left_ls");
				strInputValue = prefs.getString("pref_overlay_left_ls", "200"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_overlay_left_ls");

				serializer.startTag("", "pref_overlay_bottom_pt");
				strInputValue = prefs.getString("pref_overlay_bottom_pt", "100"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_overlay_bottom_pt");

				serializer.startTag("", "pref_overlay_left_pt");
				strInputValue = prefs.getString("pref_overlay_left_pt", "200"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_overlay_left_pt");
				// end of overlay setting 
				serializer.startTag("", "pref_save_org_photo_method");
				strInputValue = prefs.getString("pref_save_org_photo_method", "Off"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_save_org_photo_method");
				
				// Connection settings for the SFTP copy are exported as plain element text under
				// their preference key names.
				serializer.startTag("", "pref_sftp_host_ip");
				strInputValue = prefs.getString("pref_sftp_host_ip", "192.168.1.1"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_host_ip");

				serializer.startTag("", "pref_sftp_username");
				strInputValue = prefs.getString("pref_sftp_username", "sftpuser"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_username");
				
				serializer.startTag("", "pref_sftp_password");
				strInputValue = prefs.getString("pref_sftp_password", "YOUR_SFTP_PASSWORD"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_password");

				serializer.startTag("", "pref_sftp_working_dir");
				strInputValue = prefs.getString("pref_sftp_working_dir", "/Users/sftpuser/hot"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_working_dir");
				
				serializer.startTag("", "pref_sftp_port");
				strInputValue = prefs.getString("pref_sftp_port", "22"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_port");

				serializer.startTag("", "pref_sftp_jpeg_quality");
				strInputValue = prefs.getString("pref_sftp_jpeg_quality", "75"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_sftp_jpeg_quality");
				// sftp overlay setting
				serializer.startTag("", "pref_sftp_save_with_overlay_frame");
				Boolean fg27 = prefs.getBoolean("pref_sftp_save_with_overlay_frame", false);
				if (fg27)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_sftp_save_with_overlay_frame");
				
				serializer.startTag("", "pref_sftp_save_with_overlay_text");
				Boolean fg28 = prefs.getBoolean("pref_sftp_save_with_overlay_text", false);
				if (fg28)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_sftp_save_with_overlay_text");
                // end of sftp overlay setting
				
				// data collection setting
				serializer.startTag("", "pref_dob_onoff");
				Boolean fg8 = prefs.getBoolean("pref_dob_onoff", false);
				if (fg8)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_dob_onoff");

				serializer.startTag("", "pref_min_age");
				strInputValue = prefs.getString("pref_min_age", "21"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_min_age");
				
				serializer.startTag("", "pref_firstname_onoff");
				Boolean fg9 = prefs.getBoolean("pref_firstname_onoff", false);
				if (fg9)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_firstname_onoff");
				
				serializer.startTag("", "pref_firstname_entry_type");
				strInputValue = prefs.getString("pref_firstname_entry_type", "Required"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_firstname_entry_type");
				
				serializer.startTag("", "pref_lastname_onoff");
				Boolean fg10 = prefs.getBoolean("pref_lastname_onoff", false);
				if (fg10)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_lastname_onoff");
				
				serializer.startTag("", "pref_lastname_entry_type");
				strInputValue = prefs.getString("pref_lastname_entry_type", "Required"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_lastname_entry_type");
				
				serializer.startTag("", "pref_zipcode_onoff");
				Boolean fg11 = prefs.getBoolean("pref_zipcode_onoff", false);
				if (fg11)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_zipcode_onoff");
				
				serializer.startTag("", "pref_zipcode_entry_type");
				strInputValue = prefs.getString("pref_zipcode_entry_type", "Required"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_zipcode_entry_type");
				
				serializer.startTag("", "pref_phone_no_onoff");
				Boolean fg12 = prefs.getBoolean("pref_phone_no_onoff", false);
				if (fg12)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_phone_no_onoff");
				
				serializer.startTag("", "pref_phone_no_entry_type");
				strInputValue = prefs.getString("pref_phone_no_entry_type", "Required"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_phone_no_entry_type");
				
				serializer.startTag("", "pref_carrier_onoff");
				Boolean fg13 = prefs.getBoolean("pref_carrier_onoff", false);
				if (fg13)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_carrier_onoff");
				
				serializer.startTag("", "pref_carrier_entry_type");
				strInputValue = prefs.getString("pref_carrier_entry_type", "Optional"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_carrier_entry_type");

				// Camera settings are exported as stored strings, with defaults used when a key is
				// missing.
				serializer.startTag("", "camera_resolution_0");
				strInputValue = prefs.getString("camera_resolution_0", "4160 3120"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "camera_resolution_0");

				serializer.startTag("", "flash_value_0");
				strInputValue = prefs.getString("flash_value_0", "auto"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "flash_value_0");

				serializer.startTag("", "preference_white_balance");
				strInputValue = prefs.getString("preference_white_balance", "Auto"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "preference_white_balance");

				serializer.startTag("", "preference_color_effect");
				strInputValue = prefs.getString("preference_color_effect", "None"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "preference_color_effect");

				serializer.startTag("", "preference_scene_mode");
				strInputValue = prefs.getString("preference_scene_mode", "Auto"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "preference_scene_mode");

				serializer.startTag("", "preference_exposure");
				strInputValue = prefs.getString("preference_exposure", "0"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "preference_exposure");
				
				// Preference for advanced settings
				serializer.startTag("", "preference_show_time");
				// Read through sharePref_preference; the values are the same as they would be
				// through prefs.
				Boolean fg14 = sharePref_preference.getBoolean("preference_show_time", false);
				if (fg14)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "preference_show_time");
				
				serializer.startTag("", "preference_show_toasts");
				Boolean fg15 = sharePref_preference.getBoolean("preference_show_toasts", true);
				if (fg15)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "preference_show_toasts");
				
				serializer.startTag("", "preference_keep_display_on");
				Boolean fg17 = sharePref_preference.getBoolean("preference_keep_display_on", true);
				if (fg17)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "preference_keep_display_on");
				
				serializer.startTag("", "preference_max_brightness");
				Boolean fg18 = sharePref_preference.getBoolean("preference_max_brightness", true);
				if (fg18)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "preference_max_brightness");
				
				// The three keep-days settings are stored as strings and exported as text, with no
				// number parsing.
				serializer.startTag("", "pref_days_keep_file");
				strInputValue = prefs.getString("pref_days_keep_file", "2"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_days_keep_file");
				
				serializer.startTag("", "pref_days_keep_upload_file");
				strInputValue = prefs.getString("pref_days_keep_upload_file", "1"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_days_keep_upload_file");
				
				serializer.startTag("", "pref_days_keep_original_file");
				strInputValue = prefs.getString("pref_days_keep_original_file", "1"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_days_keep_original_file");
				
				serializer.startTag("", "pref_save_photo_to_ext_sd");
				Boolean fg19 = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
				if (fg19)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_save_photo_to_ext_sd");
				
				serializer.startTag("", "pref_device_natural_orientation");
				strInputValue = prefs.getString("pref_device_natural_orientation", "Portrait"); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_device_natural_orientation");
				
				serializer.startTag("", "pref_check_barcode_exist_in_server");
				Boolean fg20 = prefs.getBoolean("pref_check_barcode_exist_in_server", false);
				if (fg20)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_check_barcode_exist_in_server");
                // Advance preference
				serializer.startTag("", "pref_show_progress");
				Boolean fg21 = prefs.getBoolean("pref_show_progress", true);
				if (fg21)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_show_progress");

				serializer.startTag("", "pref_sign_in_lock");
				Boolean fg22 = prefs.getBoolean("pref_sign_in_lock", true);
				if (fg22)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_sign_in_lock");
				
				serializer.startTag("", "pref_server_setting");
				Boolean fg23 = prefs.getBoolean("pref_server_setting", true);
				if (fg23)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_server_setting");

				serializer.startTag("", "pref_camera_id_checked");
				Boolean fg24 = prefs.getBoolean("pref_camera_id_checked", false);
				if (fg24)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_camera_id_checked");
				
				serializer.startTag("", "pref_camera_id");
				strInputValue = prefs.getString("pref_camera_id", ""); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_camera_id");

				serializer.startTag("", "pref_group_entry_checked");
				Boolean fg25 = prefs.getBoolean("pref_group_entry_checked", false);
				if (fg25)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_group_entry_checked");
				
				serializer.startTag("", "pref_group_id");
				strInputValue = prefs.getString("pref_group_id", ""); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_group_id");
				
				serializer.startTag("", "pref_group_field_name");
				strInputValue = prefs.getString("pref_group_field_name", ""); 	 	
				serializer.text(strInputValue);                         
				serializer.endTag("", "pref_group_field_name");
				
				serializer.startTag("", "pref_use_server_setting");
				Boolean fg26 = prefs.getBoolean("pref_use_server_setting", true);
				if (fg26)
					serializer.text("true");
				else
					serializer.text("false");
				serializer.endTag("", "pref_use_server_setting");

			    serializer.endTag("", "data");
			    // endDocument closes any open tags and flushes the serializer into the
			    // StringWriter, so the writer holds the full text only after this call.
			    serializer.endDocument();

			} catch (Exception e) {
			    // Wrapping as unchecked lets the failure propagate out of the click handler, so
			    // the steps after saveSettingPref there do not run.
			    throw new RuntimeException(e);
			}

			String str = writer.toString();
			// Written under getExternalFilesDir(null), not strSDPath; the log directory must
			// already exist, otherwise FileOutputStream throws FileNotFoundException, which is
			// caught below.
			File file = new File(getExternalFilesDir(null),"log/settingPref.xml");

			// Try-with-resources closes the stream even when write fails; getBytes uses the
			// platform default charset, which on Android is UTF-8, matching the declared encoding.
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(str.getBytes());

			} catch (IOException e) {
				// Write failures are only printed, so the email button still goes on to store its
				// flag and start EmailLog.
				e.printStackTrace();
			}
		}

	private void saveSharePreferencesToXml() {
		// save all sharePreference data to a XML file
		Context context = getApplicationContext();
		// Exports every stored key rather than a fixed list, so the element order follows the
		// map's iteration order and can differ between exports.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
		    serializer.startDocument("UTF-8", true);
		    serializer.startTag("", "data");
		    
		    // getAll returns every key in the default preferences with its stored value, whatever
		    // its type.
		    Map<String, ?> prefsMap = prefs.getAll();
			    for (Map.Entry<String, ?> entry: prefsMap.entrySet()) {
	            // Each preference key becomes the element name as is, so the output has one
	            // element per key.
	            serializer.startTag("", entry.getKey());
				// Values of any type are written through toString: a boolean becomes "true" or
				// "false", an int its decimal digits.
				serializer.text(entry.getValue().toString());                         
				serializer.endTag("", entry.getKey());
			}

		    serializer.endTag("", "data");
		    serializer.endDocument();

		} catch (Exception e) {
		    // As in saveSettingPref, failure propagates out of the click handler, so the flag "9"
		    // is not stored and EmailLog is not started.
		    throw new RuntimeException(e);
		}

		String str = writer.toString();
		// Same directory as the other export; the log directory must already exist for the file to
		// open.
		File file = new File(getExternalFilesDir(null),"log/prefenceData.xml");

		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(str.getBytes());

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Append a timestamped message to log/Application.log in the app's external files directory
	private void writeToAppLog(String strDebugMsgIn) {
		// Made on each call; the pattern gives the date, time to milliseconds and a numeric time
		// zone offset in US locale digits.
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US); 
		String strDateTimeStr = null;
		
		strDateTimeStr = sdfDateTime.format(new Date());
		
 	    try {  
	        // The same log file used by the rest of this class; opened in append mode below so
	        // earlier entries are kept.
	        File file = new File(getExternalFilesDir(null),"log/Application.log"); 

	        FileOutputStream fos = null;	          
	        fos = new FileOutputStream(file, true); //open the file
	          
	        PrintWriter pw = new PrintWriter(fos);  
	        // println adds a line separator after the explicit "\r\n", so each entry is followed
	        // by an extra line break.
	        pw.println(strDateTimeStr + ": ValvoDor - CheckUploadStatus " + strDebugMsgIn+ "\r\n");  
	          
	        pw.flush();  
	        // Closing the PrintWriter also closes fos; any FileNotFoundException is only printed,
	        // so a logging failure never interrupts the caller.
	        pw.close();
	          
	      } catch (FileNotFoundException e) {  
	          e.printStackTrace();  
	      }
	}

}
