/*
 * Lists files from a storage folder chosen by preferences, lets the user check several of them,
 * and then either hands the selection to an email screen or removes the selected files. onCreate
 * picks the base path, records whether the /photo and /photoOrg folders are empty, and fills
 * strPhotoList according to the attachment mode string "3" to "7". The list click and the delete
 * button both rebuild strSelectAllItem, a comma-joined list of the checked names. The email button
 * stores that list in the "pref_email_photos" preference before starting EmailLog, and
 * onActivityResult reports the outcome. Deletion either removes files or moves them into a dated
 * trash folder, then rereads the folder to refresh the list, and each step is appended to a log
 * file by writeToAppLog.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EmailPhoto extends Activity {
    private static final String TAG = "PhptoTouch - EmailPhoto";
    /**
     * The non-OLD values are subfolders joined to strSDPath through new File(parent, child); the
     * OLD values are name prefixes that later get a yyyy-MM-dd date and "-Trash" appended to form
     * a trash folder.
     */
    private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
    private ListView emailPhotoListView;
	/**
	 * Backing list of the adapter; it is always mutated in place and followed by
	 * notifyDataSetChanged, so the ListView and its checked positions index into this same list.
	 */
	private ArrayList<String> strPhotoList;
	private ArrayAdapter<String> aa;
    private Button btnCancel, btnEmailPhoto, btnDeletePhoto;
    private TextView tvSelectedItem;
    /**
     * Refreshed from the ListView count after each reload and before reading checks; it bounds the
     * loops over checked positions.
     */
    private int totalListItems;
    private Context context;
    /**
     * strSelectAllItem stays empty until something is checked; both buttons treat an empty value
     * as "nothing selected".
     */
    private String strSelectItem, strSelectAllItem = "";
    /**
     * Attachment mode read from preferences and compared case-insensitively with "3" to "7"; any
     * other value leaves the list empty.
     */
    private String emailAttachedFg;
    private String strExtSDValvodorPath;
    /**
     * Base folder for every path below, either the external SD path from preferences or the app's
     * external files directory.
     */
    private String strSDPath;
    private boolean bSaveToExtSD;
  	/**
  	 * Both flags are assigned only in onCreate, so they describe the folders as they were when the
  	 * screen opened, not after a delete.
  	 */
  	private boolean noFileToEmailFg = false; //for good/bad xml and jpg file
  	private boolean noSftpFileToEmailFg = false; //for sftp xml and jpg file
  	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emailphoto);
        writeToAppLog(" - onCreat() ");

        // The application context is used for every preferences lookup in this class, including
        // inside the button handlers.
        context = this.getApplicationContext();

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnEmailPhoto = (Button) findViewById(R.id.btnEmailPhoto);
        btnDeletePhoto = (Button) findViewById(R.id.btnDeletePhoto);
        tvSelectedItem = (TextView) findViewById(R.id.emailPhotoSelected);

        emailPhotoListView = (ListView) findViewById(R.id.emailPhotoListView);
        strPhotoList = new ArrayList<String>();
        // Each row shows a string from strPhotoList in the multiple-choice row layout; the checked
        // state is read back by position through getCheckedItemPositions.
        aa = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice_a, strPhotoList);
        emailPhotoListView.setAdapter(aa);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	emailAttachedFg = prefs.getString("pref_email_attached_fg", getString(R.string.default_emailattached_fg));
		writeToAppLog(" emailAttachedFg=" + emailAttachedFg);
        bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
        // When saving to the external SD card is enabled, the base path comes entirely from the
        // stored preference.
        if (bSaveToExtSD) {
        	strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
        	strSDPath = strExtSDValvodorPath;
        } else {
        	strSDPath = getExternalFilesDir(null).getAbsolutePath();
        }
        File filesDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		File[] list = filesDir.listFiles();
		// listFiles returns null for a missing or unreadable folder; an empty array makes such a
		// folder count as having no files.
		if (list == null) {
			list = new File[0];
		}
		
		if (list.length == 0) {
			tvSelectedItem.setText("No file to email");
			noFileToEmailFg = true; // use for good/bad xml and jpg file
		} 
		
        File sftpFilesDir = new File(strSDPath, PHOTO_ORG_DIR);
		File[] sftpList = sftpFilesDir.listFiles();
		if (sftpList == null) {
			sftpList = new File[0];
		}
		// When both folders are empty, this message replaces the one set just above.
		if (sftpList.length == 0) {
			tvSelectedItem.setText("No Org file to email");
			noSftpFileToEmailFg = true; // use for sftp xml and jpg file
		}
		
		// Mode 3 shows only .jpg files in /photo that have no same-named .xml; for example, a.jpg
		// is listed only when a.xml is absent.
		if (emailAttachedFg.equalsIgnoreCase("3")) { // jpg only
			//fill in strPhotoList
			strPhotoList.clear();
			for (int i = 0; i < list.length; i++) {
				String strName = list[i].getName();
				if (strName.endsWith(".jpg")) {
					// Drops the four characters of ".jpg", so "a.jpg" becomes "a", the base used
					// for the .xml lookup.
					String strSub = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
					//check if xml exists, not add xml ext
					File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
					if (!xmlFile.exists()){
						writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
						strPhotoList.add(list[i].getName());
					}
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();

		} else if (emailAttachedFg.equalsIgnoreCase("4")) { // jpg with xml
			//fill in strPhotoList
			strPhotoList.clear();
			for (int i = 0; i < list.length; i++) {
				String strName = list[i].getName();
				if (strName.endsWith(".jpg")) {
					String strSub = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
					//check if xml exists, not add xml ext
					File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
					// The inverse of mode 3: only .jpg files that do have a matching .xml are
					// listed, so the two modes split the /photo images between them.
					if (xmlFile.exists()){
						writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
						strPhotoList.add(list[i].getName());
					}
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
		} else if (emailAttachedFg.equalsIgnoreCase("5")) { // composite jpg only
			
			// Mode 5 lists every file in /composite without filtering by extension; if the folder
			// is missing, the list stays empty and the label keeps any earlier message.
			File compositeFileDir = new File(strSDPath, "/composite");
			if (compositeFileDir.exists()) {
			    File[] compositeFileList = compositeFileDir.listFiles();
				//fill in strPhotoList
				strPhotoList.clear();
				if (compositeFileList.length == 0) {
					tvSelectedItem.setText("No composite file to email");
				} else {
					tvSelectedItem.setText("");
				}
				for (int i = 0; i < compositeFileList.length; i++) {
					String strName = compositeFileList[i].getName();
					writeToAppLog(" compiste file=" + strName);
					strPhotoList.add(compositeFileList[i].getName());
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
		} else if (emailAttachedFg.equalsIgnoreCase("6")) { // xmlproblem
			
			// Mode 6 lists only the .jpg names in /xmlProblem; their .xml partners are not shown,
			// but the delete branch removes them by matching the base name.
			File xmlProblemFileDir = new File(strSDPath, "/xmlProblem");
			if (xmlProblemFileDir.exists()) {
			    File[] xmlProblemFileList = xmlProblemFileDir.listFiles();
				//fill in strPhotoList
				strPhotoList.clear();
				if (xmlProblemFileList.length == 0) {
					tvSelectedItem.setText("No xmlProblem file to email");
				} else {
					tvSelectedItem.setText("");
				}
				for (int i = 0; i < xmlProblemFileList.length; i++) {
					String strName = xmlProblemFileList[i].getName();
					writeToAppLog(" xmlProblem file=" + strName);
					if (strName.endsWith(".jpg")) {
						String strSub = strName.substring(0, strName.length()-4);
						writeToAppLog(" jpg file=" + strName);
						strPhotoList.add(strName);
					}
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
			
		} else if (emailAttachedFg.equalsIgnoreCase("7")) { // smb/sftp
			// Mode 7 lists every file in /photoOrg, whatever its extension.
			File smbFileDir = new File(strSDPath, PHOTO_ORG_DIR);
			if (smbFileDir.exists()){
				File[] smbFileList = smbFileDir.listFiles();
				//fill in strPhotoList
				strPhotoList.clear();
				if (smbFileList.length == 0) {
					tvSelectedItem.setText("No Smb/Sftp file to email");
				} else {
					tvSelectedItem.setText("");
				}
				for (int i = 0; i < smbFileList.length; i++) {
					String strName = smbFileList[i].getName();
					writeToAppLog(" smb/sftp file=" + strName);
					strPhotoList.add(smbFileList[i].getName());
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
		}
		
		// Each click rebuilds the whole selection from all checked positions, so names follow list
		// order, not click order; checking rows 0 and 2 of [a.jpg, b.jpg, c.jpg] gives
		// "a.jpg,c.jpg".
		emailPhotoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				totalListItems = emailPhotoListView.getCount();
				SparseBooleanArray checked = emailPhotoListView.getCheckedItemPositions();

				strSelectAllItem = "";
				// get email string
				for (int i = 0; i < totalListItems; i++) {
					// Positions that were never checked read as false from the SparseBooleanArray.
					if (checked.get(i) == true) {
						strSelectItem = strPhotoList.get(i);
						if (strSelectAllItem == "") {
							strSelectAllItem = strSelectItem;
						} else {
							strSelectAllItem = strSelectAllItem + "," + strSelectItem;
						}
					}
				}
				tvSelectedItem.setText("email " + strSelectAllItem + "?");
				
		    	writeToAppLog(" onItemClick strSelectItem = " + strSelectItem + " posiion=" + position + " email: " + strSelectAllItem + "?");
			}
		});

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the screen without setting a result or touching the stored selection.
                finish();
            }
        });
       
        btnEmailPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//save to preference first before email photo
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();

				// The selection reaches the next screen only through this preference; the Intent
				// started below carries no extras.
				editor.putString("pref_email_photos", strSelectAllItem);
				editor.commit();
				writeToAppLog(" - btnEmailPhoto - save to pref. strSelectAllItem=" + strSelectAllItem);
				editor.commit();

				// These flags come from the /photo and /photoOrg folders at startup. Mode 7
				// lists /photoOrg; modes 5 and 6 list their own folders and are not refused here;
				// the others are refused when /photo was empty.
				if (emailAttachedFg.equalsIgnoreCase("7") ? noSftpFileToEmailFg
						: (noFileToEmailFg && !emailAttachedFg.equalsIgnoreCase("5") && !emailAttachedFg.equalsIgnoreCase("6"))) {
					// For example, in mode "4" with an empty /photo this alert appears even when
					// names are checked, while in mode "7" only an empty /photoOrg leads here.
					errorMsgAlert (" No File to Email");
				} else if (!strSelectAllItem.equalsIgnoreCase("")) {
					writeToAppLog("strSelectAllItem=" + strSelectAllItem);
					// The outcome comes back to onActivityResult under CDefPref.REQCODE_EMAIL.
					Intent intent = new Intent(EmailPhoto.this, EmailLog.class);
            		startActivityForResult(intent, CDefPref.REQCODE_EMAIL);
				} else { //strSelectAllItem is empty
					errorMsgAlert ("Please select file to email");
				}
			}

        });
        
        btnDeletePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection is rebuilt from the current checks, so deleting does not depend on
				// a prior list click.
				totalListItems = emailPhotoListView.getCount();
				SparseBooleanArray checked = emailPhotoListView.getCheckedItemPositions();

				strSelectAllItem = "";
				// get email string
				for (int i = 0; i < totalListItems; i++) {
					if (checked.get(i) == true) {
						strSelectItem = strPhotoList.get(i);
						if (strSelectAllItem == "") {
							strSelectAllItem = strSelectItem;
						} else {
							strSelectAllItem = strSelectAllItem + "," + strSelectItem;
						}
					}
				}
				if (!strSelectAllItem.equalsIgnoreCase("")) {
					// Mode 6 deletes files outright instead of moving them to a trash folder.
					if (emailAttachedFg.equalsIgnoreCase("6")) { //xmlproblem phot and xml
						//delete in place
						File direct = new File(strSDPath, "/xmlProblem");
						// Creates the folder if it is absent so that the reload below finds a
						// directory to list.
						if(!direct.exists()) {
							direct.mkdir();
						}
						String dirPath = direct.getAbsolutePath();
	            		
						String[] str = strSelectAllItem.split(",");
						writeToAppLog(" btnDeletePhoto-xmlproblem photo" + strSelectAllItem);
						for (int i = 0; i < str.length; i++) {
							// Only the base name is kept, so selecting "x.jpg" removes both x.jpg
							// and x.xml.
							String strImgName = str[i].substring(0, str[i].length()-4);
							writeToAppLog(" strImgName=" + strImgName);
							//delete attached jpg file
							File imageFile = new File(strSDPath, "/xmlProblem/" + strImgName + ".jpg");
					    	if (imageFile.exists()) {
					    		imageFile.delete();
					    		writeToAppLog(" - file delete=" + imageFile.getAbsolutePath());
					    	}
					    	//delete xml file
							File xmlFile = new File(strSDPath, "/xmlProblem/" + strImgName + ".xml");
					    	if (xmlFile.exists()) {
					    		xmlFile.delete();
					    		writeToAppLog(" file delete=" + xmlFile.getAbsolutePath());
					    	}
						}
						if (str.length >0)  {
						    // The label repeats the requested names even when some files were
						    // already gone.
						    tvSelectedItem.setText(strSelectAllItem + " deleted");
						    writeToAppLog(" strSelectAllItem=" + strSelectAllItem + " deleted");
						}
						strPhotoList.clear();
						// Clearing the checks is needed because the rebuilt list puts different
						// names at the old positions.
						checked.clear();
						//reload photoList
				        File[] list1 = new File(strSDPath, "/xmlProblem").listFiles();
						if (list1.length == 0) {
							tvSelectedItem.setText("No file to delete");
						} 
						for (int i = 0; i < list1.length; i++) {
							String strName = list1[i].getName();
							if (strName.endsWith(".jpg")) {
								String strSub = strName.substring(0, strName.length()-4);
								writeToAppLog(" jpg file=" + strName);
								strPhotoList.add(strName);
						   }
						}
		                aa.notifyDataSetChanged();
				        totalListItems = emailPhotoListView.getCount();
					} else if (emailAttachedFg.equalsIgnoreCase("5")) { //composite photo only
						//move to trash folder
						SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
						String date = s1.format(new Date());
						File direct = new File(strSDPath, "/composite" + "-" + date + "-Trash");
						if(!direct.exists()) {
							direct.mkdir();
						}
						String dirPath = direct.getAbsolutePath();
	            		
						String[] str = strSelectAllItem.split(",");
						writeToAppLog(" btnDeletePhoto-composite photo" + " - attached jpg file strSelectAllItem=" + strSelectAllItem);
						for (int i = 0; i < str.length; i++) {
							writeToAppLog(" strImgName=" + str[i]);
							//delete attached jpg file
							File imageFile = new File(strSDPath, "/composite/" + str[i]);
					    	if (imageFile.exists()) {
					    		// renameTo moves the file into the trash folder under its original
					    		// name.
					    		File fileTo = new File(dirPath, str[i]);
					    		imageFile.renameTo(fileTo);
					    		writeToAppLog(" - file delete (move to trash)=" + imageFile.getAbsolutePath());
					    	}
						}
						if (str.length >0)  {
						    tvSelectedItem.setText(strSelectAllItem + " move to trash");
						    writeToAppLog(" strSelectAllItem=" + strSelectAllItem + " move to trash");
						}
						strPhotoList.clear();
						checked.clear();
						//reload photoList
				        File[] list1 = new File(strSDPath, "/composite").listFiles();
						if (list1.length == 0) {
							tvSelectedItem.setText("No file to delete");
						} 
						strPhotoList.clear();
						for (int i = 0; i < list1.length; i++) {
							strPhotoList.add(list1[i].getName());
						}
						aa.notifyDataSetChanged();
				        totalListItems = emailPhotoListView.getCount();
					} else
				    if (emailAttachedFg.equalsIgnoreCase("7")) { //smb photo and xml
					//move to trash
						SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
						String date = s1.format(new Date());
						// PHOTO_ORG_DIR_OLD has no leading slash, but File(parent, child) still
						// places the trash folder directly under strSDPath.
						File direct = new File(strSDPath, PHOTO_ORG_DIR_OLD + date + "-Trash");
						if(!direct.exists()) {
							direct.mkdir();
						}
						String dirPath = direct.getAbsolutePath();
	            		
						String[] str = strSelectAllItem.split(",");
						writeToAppLog(" btnDeletePhoto-smb photo" + " - attached jpg file strSelectAllItem=" + strSelectAllItem);
						for (int i = 0; i < str.length; i++) {
							writeToAppLog(" strImgName=" + str[i]);
							//delete attached jpg file
							File imageFile = new File(strSDPath, PHOTO_ORG_DIR + "/" + str[i]);
					    	if (imageFile.exists()) {
					    		File fileTo = new File(dirPath, str[i]);
					    		imageFile.renameTo(fileTo);
					    		writeToAppLog(" - file delete (move to trash)=" + imageFile.getAbsolutePath());
					    	}
						}
						if (str.length >0)  {
						    tvSelectedItem.setText(strSelectAllItem + " move to trash");
						    writeToAppLog(" strSelectAllItem=" + strSelectAllItem + " move to trash");
						}
						strPhotoList.clear();
						checked.clear();
						//reload photoList
				        File[] list1 = new File(strSDPath, PHOTO_ORG_DIR).listFiles();
						if (list1.length == 0) {
							tvSelectedItem.setText("No file to delete");
						} 
						strPhotoList.clear();
						for (int i = 0; i < list1.length; i++) {
							strPhotoList.add(list1[i].getName());
						}
						aa.notifyDataSetChanged();
				        totalListItems = emailPhotoListView.getCount();
					} else { //good/bad photo and xml
						//move to trash folder
						SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
						String date = s1.format(new Date());
						// Good/bad photos go to "photo-<date>-Trash", and each image takes its
						// .xml partner along with it.
						File direct = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + date + "-Trash");
						if(!direct.exists()) {
							direct.mkdir();
						}
						String dirPath = direct.getAbsolutePath();
	            		
						String[] str = strSelectAllItem.split(",");
						writeToAppLog(" btnDeletePhoto-good/bad photo" + " - attached jpg and xml file strSelectAllItem=" + strSelectAllItem);
						for (int i = 0; i < str.length; i++) {
							// For example, selecting "p1.jpg" moves /photo/p1.jpg and
							// /photo/p1.xml into the trash folder.
							String strImgName = str[i].substring(0, str[i].length()-4);
							writeToAppLog(" strImgName=" + strImgName);
							//delete attached jpg file
							File imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strImgName + ".jpg");
					    	if (imageFile.exists()) {
					    		File fileTo = new File(dirPath, strImgName + ".jpg");
					    		imageFile.renameTo(fileTo);
					    		writeToAppLog(" - file delete=" + imageFile.getAbsolutePath());
					    	}
					    	//delete xml file
							File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strImgName + ".xml");
					    	if (xmlFile.exists()) {
					    		File fileTo = new File(dirPath, strImgName + ".xml");
					    		xmlFile.renameTo(fileTo);
					    		writeToAppLog(" file delete (move to trash)=" + xmlFile.getAbsolutePath());
					    	}
						}
						if (str.length >0)  {
						    tvSelectedItem.setText(strSelectAllItem + " move to trash");
						    writeToAppLog(" strSelectAllItem=" + strSelectAllItem + " move to trash");
						}
						strPhotoList.clear();
						checked.clear();
						//reload photoList
				        File[] list1 = new File(strSDPath, "/photo").listFiles();
						if (list1.length == 0) {
							tvSelectedItem.setText("No file to delete");
						} 
				    	// Only modes 3 and 4 rebuild here; any other mode that reaches this branch
				    	// is left with the empty list produced by the clear above.
				    	if (emailAttachedFg.equalsIgnoreCase("3")) { // jpg only
							//fill in strPhotoList
							strPhotoList.clear();
							for (int i = 0; i < list1.length; i++) {
								String strName = list1[i].getName();
								if (strName.endsWith(".jpg")) {
									String strSub = strName.substring(0, strName.length()-4);
									writeToAppLog(" jpg file=" + strName);
									//check if xml exists, not add xml ext
									File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
									if (!xmlFile.exists()){
										writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
										strPhotoList.add(list1[i].getName());
									}
								}
							}
							aa.notifyDataSetChanged();
					        totalListItems = emailPhotoListView.getCount();

						} else if (emailAttachedFg.equalsIgnoreCase("4")) { // jpg with xml
							//fill in strPhotoList
							strPhotoList.clear();
							for (int i = 0; i < list1.length; i++) {
								String strName = list1[i].getName();
								if (strName.endsWith(".jpg")) {
									String strSub = strName.substring(0, strName.length()-4);
									writeToAppLog(" jpg file=" + strName);
									//check if xml exists, not add xml ext
									File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
									if (xmlFile.exists()){
										writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
										strPhotoList.add(list1[i].getName());
									}
								}
							}
							aa.notifyDataSetChanged();
					        totalListItems = emailPhotoListView.getCount();
						}
				    }
				} else { //strSelectAllItem is empty
					// When /photo was empty at startup, both alerts are created and shown, one
					// after the other.
					if (noFileToEmailFg) {
						errorMsgAlert (" No File to Delete");
					}
					errorMsgAlert ("Please select file to delete");
				}
			}

        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case CDefPref.REQCODE_EMAIL:
	        	if (resultCode == Activity.RESULT_OK) {
	        		writeToAppLog(" Email Photo" + " Result_OK");
	        		tvSelectedItem.setText(strSelectAllItem + " send");
	        	} else {
	        		writeToAppLog(" Email photo Result code=" + resultCode);
	        	}
	        	break;
	        default:
	        	break;
        }
    }
    
    /**
     * Refills the list the same way onCreate does, but only for modes 3, 4 and 5; it rereads the
     * mode from preferences and leaves both empty flags unchanged.
     */
    private void updateEmailPhotoList() { //reload the photo list
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        emailAttachedFg = prefs.getString("pref_email_attached_fg", getString(R.string.default_emailattached_fg));

        File filesDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		File[] list = filesDir.listFiles();
		
		if (list.length == 0) {
			tvSelectedItem.setText("No file to email");
		} 
		if (emailAttachedFg.equalsIgnoreCase("3")) { // jpg only
			//fill in strPhotoList
			strPhotoList.clear();
			for (int i = 0; i < list.length; i++) {
				String strName = list[i].getName();
				if (strName.endsWith(".jpg")) {
					String strSub = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
					//check if xml exists, not add xml ext
					File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
					if (!xmlFile.exists()){
						writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
						strPhotoList.add(list[i].getName());
					}
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();

		} else if (emailAttachedFg.equalsIgnoreCase("4")) { // jpg with xml
			//fill in strPhotoList
			strPhotoList.clear();
			for (int i = 0; i < list.length; i++) {
				String strName = list[i].getName();
				if (strName.endsWith(".jpg")) {
					String strSub = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
					//check if xml exists, not add xml ext
					File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + strSub + ".xml");
					if (xmlFile.exists()){
						writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
						strPhotoList.add(list[i].getName());
					}
				}
			}
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
		} else if (emailAttachedFg.equalsIgnoreCase("5")) { // composite only
			
		    File compositeFileDir = new File(strSDPath, "/composite");
		    if (compositeFileDir.exists()) {
			    File[] compositeFileList = compositeFileDir.listFiles();
				//fill in strPhotoList
				strPhotoList.clear();
				if (compositeFileList.length == 0) {
					tvSelectedItem.setText("No composite file to email");
				} else {
					tvSelectedItem.setText("");
				}
				for (int i = 0; i < compositeFileList.length; i++) {
					String strName = compositeFileList[i].getName();
					writeToAppLog(" compiste file=" + strName);
					strPhotoList.add(compositeFileList[i].getName());
				}
		    }
			aa.notifyDataSetChanged();
	        totalListItems = emailPhotoListView.getCount();
		}
    }

    /**
     * Shows a message in a dialog that cannot be cancelled, so it closes only through OK, whose
     * handler just logs.
     */
    private void errorMsgAlert(String str) {
        AlertDialog alertDialog;
    	writeToAppLog(" -errorMsgAlert");
        
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("");
 
			ad.setMessage(str)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									writeToAppLog(" button OK no file selected");
								}
							});

        alertDialog = ad.create();
        // The gravity is set on the window after create and before show, so the dialog appears at
        // the bottom of the screen.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.show();
    }

	/**
	 * Appends one timestamped line per call to log/Application.log under the app's external files
	 * directory, opening and closing the file each time. If the file cannot be opened, for example
	 * because the log folder is missing, the stack trace is printed and the message is dropped.
	 */
	private void writeToAppLog(String msg) {
	    // A new formatter is created on each call; Locale.US keeps the digits fixed, and Z adds
	    // the numeric time zone offset.
	    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
	    String dateTime = s.format(new Date());
	    File file = new File(getExternalFilesDir(null), "log/Application.log");
	    FileOutputStream fos;
	    try {
	        fos = new FileOutputStream(file, true);
	        PrintWriter pw = new PrintWriter(fos);
	        // The message already ends in "\r\n" before println adds its own line separator, so
	        // each entry is followed by a blank line.
	        pw.println(dateTime + ": " + TAG + msg + "\r\n");
	        pw.flush();
	        pw.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
    }
}
