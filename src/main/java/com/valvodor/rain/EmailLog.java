/*
 * Builds a debug email from this app's files and hands it to whichever mail client the user picks.
 * onCreate reads the sign-in and attachment preferences, fills the message body with account,
 * location and device details, and uses the numeric "pref_email_attached_fg" flag to choose which
 * log, settings, database or photo files go into arrayUri, the list that backs the on-screen file
 * list. It then calls emailSend() straight away, so the chooser opens as soon as the screen
 * appears; the Send button builds the same intent again from whatever the user has since edited.
 * onActivityResult ends the activity once the chooser returns, and every step is appended to
 * log/Application.log through writeToAppLog.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that collects attachments in onCreate and sends them through an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent, chosen by how many attachments were found.
 */
public class EmailLog extends Activity {

	// Debugging
	private static final String TAG = "PhptoTouch - EmailLog ";

	// valvoDor dir
	private static String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Folder under strSDPath that case 7 reads photos from, while PHOTO_UPLOAD_DIR serves cases 3
	 * and 4; the leading slash just joins onto the parent path when passed to new File(parent,
	 * child).
	 */
	private static String PHOTO_ORG_DIR = "/photoOrg"; 
	
	private String locationid;
	private String account;
	private String strExtSDValvodorPath;
	private String lastShowLogFilename;
	/**
	 * Attachment mode read from preferences; the switch in onCreate parses it with
	 * Integer.valueOf, so it must hold an integer string.
	 */
	private String emailAttachedFg;
	/**
	 * Comma-separated file names; it is only read when the flag is not 1, 2, 8 or 9, which covers
	 * every case that splits it.
	 */
	private String strEmailPhotos;

	private boolean bSaveToExtSD;
	/**
	 * Root folder for the photo, composite and xmlProblem folders: either the configured external
	 * SD path or this app's external files folder.
	 */
	private String strSDPath;
	private String strDBFile;
	private Button btnSend;
	private Button btnClose;
	private EditText textTo;
	private EditText textCc;
	private EditText textSubject;
	private EditText textMessage;
	private EditText textSubjectField;
	/**
	 * Files to attach; the same list backs fileListAdapter, so each add must be followed by
	 * notifyDataSetChanged to keep the visible list in step.
	 */
	private ArrayList<Uri> arrayUri = new ArrayList<Uri>();
	private EditText textToField;
	private EditText textCcField;
	private EditText textMessageField;
	private ArrayAdapter<Uri> fileListAdapter;
	private ListView listViewFiles;
	private Uri logUri;
	private Uri imageUri;
	/**
	 * imageFile, logFile and xmlFile are scratch fields, reassigned for every candidate file
	 * checked in onCreate.
	 */
	private File imageFile;
	private File logFile;
	private File xmlFile;
	private Uri xmlUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emaillog);

		// log to the application log
		writeToAppLog(" - onCreate()");
		
		//	get control handle
		btnSend = (Button) findViewById(R.id.btnSend);
		btnClose = (Button) findViewById(R.id.btnClose);
		textTo = (EditText) findViewById(R.id.textTo);
		textCc = (EditText) findViewById(R.id.textCc);
		textSubject = (EditText) findViewById(R.id.textSubject);
		textMessage = (EditText) findViewById(R.id.textMessage);
		// Points at the same view as textSubject; the field is looked up again below before its
		// key listener is set.
		textSubjectField = (EditText) findViewById(R.id.textSubject);
		// Initialize the array adapter with the arraylist
		fileListAdapter = new ArrayAdapter<Uri>(this,android.R.layout.simple_list_item_1, arrayUri);
		
		// Set up the ListView
		listViewFiles = (ListView) findViewById(R.id.fileList);
		listViewFiles.setAdapter(fileListAdapter);

		// retrieve the phoneTouch prefence data
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		account = sharedPrefs.getString("pref_signin_account", getString(R.string.default_account) );
		locationid = sharedPrefs.getString("pref_signin_locationid", getString(R.string.default_locationid) );
		lastShowLogFilename = sharedPrefs.getString("pref_last_showlog", getString(R.string.default_logfile));
		emailAttachedFg = sharedPrefs.getString("pref_email_attached_fg", getString(R.string.default_emailattached_fg));
		// Flags 1, 2, 8 and 9 leave strEmailPhotos unread and the subject at its layout default;
		// every other flag loads the photo list and sets the subject to "Image files ...".
		if((emailAttachedFg.equalsIgnoreCase("1")) || (emailAttachedFg.equalsIgnoreCase("2")) ||
		   (emailAttachedFg.equalsIgnoreCase("8")) || (emailAttachedFg.equalsIgnoreCase("9"))){
		}
		else{
			strEmailPhotos = sharedPrefs.getString("pref_email_photos", "");
			textSubjectField.setText("Image files ...");
		}
      	// Chooses the root for photo lookups; when this is true and the path preference is unset,
      	// strSDPath is the empty default "".
      	bSaveToExtSD = sharedPrefs.getBoolean("pref_save_photo_to_ext_sd", false);
      	if(bSaveToExtSD){
      		strExtSDValvodorPath = sharedPrefs.getString("pref_ext_sd_valvodor_path", "");
      		strSDPath = strExtSDValvodorPath;
      	}
      	else{	//use external phoneTouch valvoDor path to store photos
  			strSDPath = this.getExternalFilesDir(null).getAbsolutePath();
      	}
		
		// Body header built from the account, the location id, the OS release, the SDK level, the
		// model and the app version, each in square brackets on its own CRLF line.
		textMessage.setText("Account=[" + account + "]\r\n");
		textMessage.append("ID=[" + locationid + "]\r\n\r\n");
		String osVersion = android.os.Build.VERSION.RELEASE;
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		textMessage.append("OS=[" + osVersion + "]\r\n");
		textMessage.append("sdk=[" + sdkVersion + "]\r\n");
		String devInfo = getDeviceName();
		textMessage.append("Model=[" + devInfo +"]\r\n");
		// A failed package lookup only drops the AppVers line and logs the exception; the rest of
		// the body is kept.
		try{
		 PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		 String stappVersion = pinfo.versionName;
		 textMessage.append("AppVers=[" + stappVersion +"]\r\n");
		}
		catch(Exception e){
			Log.i("ValvoDor", e.toString());
		}
		// Section title for the body; flags 4, 6, 7 and 9 add none, and flag 5 gets the "Database
		// Files" heading even though its case attaches composite files.
		if((emailAttachedFg.equalsIgnoreCase("1")) || (emailAttachedFg.equalsIgnoreCase("2"))){
			textMessage.append("\r\nAll the Debug Logs ...\r\n");
		}
		else if(emailAttachedFg.equalsIgnoreCase("3")){
			textMessage.append("\r\nPhotos ...\r\n");
		}
		else if(emailAttachedFg.equalsIgnoreCase("5")){
			textMessage.append("\r\nDatabase Files ...\r\n");
		}
		else if(emailAttachedFg.equalsIgnoreCase("8")){
			textMessage.append("\r\nSetting Pref File ...\r\n");
		}
		
		//enable the listview of the files attached
		switch (Integer.valueOf(emailAttachedFg)) {
		case 1:	//last show log file
			logFile = new File(this.getExternalFilesDir(null), "log/" + lastShowLogFilename);
			if(logFile.exists()){
				logUri = Uri.fromFile(logFile);
				arrayUri.add(logUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog("EmailLog onCreate() - attached file " + lastShowLogFilename);
			}
			break;
		case 2:

			//Figure out what log files we really have where
			File Dir = new File(this.getExternalFilesDir(null), "log");

			// listFiles() returns null when the log folder is missing or unreadable, so the null
			// check keeps that case from throwing.
			File[] fileList = Dir.listFiles();

			if (fileList != null && fileList.length != 0) {
				for( int i=0; i< fileList.length; i++){
					logFile = new File(fileList[i].getAbsoluteFile().toString());
					if(logFile.exists()){
						logUri = Uri.fromFile(logFile);
						arrayUri.add(logUri); 
						// Notify the array adapter data has changed
						fileListAdapter.notifyDataSetChanged();
						writeToAppLog("EmailLog onCreate() - attached file log/" + logFile.getName());
					}
				}
			}

			// After the log folder, flag 2 also attaches tmp.xml and up to three banner images
			// from fixed paths when they exist.
			logFile = new File(this.getExternalFilesDir(null), "tmp.xml");
			if(logFile.exists()){
				logUri = Uri.fromFile(logFile);
				arrayUri.add(logUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog("EmailLog onCreate() - attached file tmp.xml");
			}
			imageFile = new File(this.getExternalFilesDir(null), "banner/header.png");
			if(imageFile.exists()){
				imageUri = Uri.fromFile(imageFile);
				arrayUri.add(imageUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog(" - onCreate() - attached file banner/header.png");
			}
			imageFile = new File(this.getExternalFilesDir(null), "banner/frame.png");
			if(imageFile.exists()){
				imageUri = Uri.fromFile(imageFile);
				arrayUri.add(imageUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog(" - onCreate() - attached file banner/frame.png");
			}
			imageFile = new File(this.getExternalFilesDir(null), "banner/pframe.png");
			if(imageFile.exists()){
				imageUri = Uri.fromFile(imageFile);
				arrayUri.add(imageUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog(" - onCreate() - attached file banner/pframe.png");
			}		
			break;
			
		case 8: //setting pref file
			xmlFile = new File(this.getExternalFilesDir(null), "log/settingPref.xml");
			if(xmlFile.exists()){
				xmlUri = Uri.fromFile(xmlFile);
				arrayUri.add(xmlUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog("EmailLog onCreate() - attached file log/settingPref.xml");
			}
			break;
			
		case 9: //preference data file
			xmlFile = new File(this.getExternalFilesDir(null), "log/prefenceData.xml");
			if(xmlFile.exists()){
				xmlUri = Uri.fromFile(xmlFile);
				arrayUri.add(xmlUri); 
				// Notify the array adapter data has changed
				fileListAdapter.notifyDataSetChanged();
				writeToAppLog("EmailLog onCreate() - attached file log/prefenceData.xml");
			}
			break;

		case 3:	//photos
			// Each entry is treated as a name with a four-character extension; for example
			// "IMG_01.jpg" is cut to "IMG_01", and then PHOTO_UPLOAD_DIR/IMG_01.jpg is looked up.
			String[] photoNames = strEmailPhotos.split(",");
			writeToAppLog(" onCreate - attached jpg and xml file strEmailPhotos=" + strEmailPhotos);
			// Logs the first three names only when there are more than two, so indexing 0 to 2 is
			// in range.
			if (photoNames.length > 2) {
				writeToAppLog(" str 0=" + photoNames[0] + " 1=" + photoNames[1] + " 2=" + photoNames[2]);
			}
			for(int i=0; i< photoNames.length; i++){
				String strImgName = photoNames[i];
				// Entries shorter than four characters, such as the one empty string left by
				// splitting "", are skipped so the substring below cannot go negative.
				if (strImgName.length() < 4) continue;
				strImgName = strImgName.substring(0, strImgName.length()-4);
				String s = strImgName;
				writeToAppLog(" strImgName=" + s);
				imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + s + ".jpg");
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
			}
			break;
		case 4:	//good photos and xml files
			// Like case 3, but each base name also attaches its matching .xml from the same
			// folder, so up to two files are added per entry.
			String[] imgNames = strEmailPhotos.split(",");
			writeToAppLog(" onCreate - attached jpg and xml file strEmailPhotos=" + strEmailPhotos);
			for(int i=0; i< imgNames.length; i++){
				String strImgNameGood = imgNames[i];
				if (strImgNameGood.length() < 4) continue;
				strImgNameGood = strImgNameGood.substring(0, strImgNameGood.length()-4);
				String s = strImgNameGood;
				writeToAppLog(" strImgNameGood=" + s);
				imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" +  s + ".jpg");
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
				// xml file
				imageFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + s + ".xml");
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
			}
			break;
			
		case 5:	//composite photos 
			// Composite names are used as given, with no extension stripped, and are looked up
			// under strSDPath/composite.
			String[] strFileName = strEmailPhotos.split(",");
			writeToAppLog(" composite photo=" + strEmailPhotos);
			for(int i=0; i< strFileName.length; i++){
				writeToAppLog(" i=" + i + " strFileName=" + strFileName[i]);
				imageFile = new File(strSDPath, "/composite/" + strFileName[i]);
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
			}
			break;
			
		case 6:	//xml problem photos and xml files
			// Same jpg and xml pairing as case 4, but read from the xmlProblem folder.
			String[] xmlImgNames = strEmailPhotos.split(",");
			writeToAppLog(" onCreate - attached xmlProblem jpg and xml file strEmailPhotos=" + strEmailPhotos);
			for(int i=0; i< xmlImgNames.length; i++){
				String strXMLImgName = xmlImgNames[i];
				if (strXMLImgName.length() < 4) continue;
				strXMLImgName = strXMLImgName.substring(0, strXMLImgName.length()-4);
				String s = strXMLImgName;
				writeToAppLog(" strXMLImgName=" + s);
				imageFile = new File(strSDPath, "/xmlProblem/" +  s + ".jpg");
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
				// xml file
				imageFile = new File(strSDPath, "/xmlProblem/" + s + ".xml");
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
			}
			break;
			
		case 7:	//smb/sftp photos 
			// Names are used unchanged and resolved under PHOTO_ORG_DIR.
			String[] strSmbFileName = strEmailPhotos.split(",");
			writeToAppLog(" Smb/sftp photo=" + strEmailPhotos);
			for(int i=0; i< strSmbFileName.length; i++){
				writeToAppLog(" i=" + i + " strFileName=" + strSmbFileName[i]);
				imageFile = new File(strSDPath, PHOTO_ORG_DIR + "/" + strSmbFileName[i]);
				if(imageFile.exists()){
					imageUri = Uri.fromFile(imageFile);
					arrayUri.add(imageUri); 
					// Notify the array adapter data has changed
					fileListAdapter.notifyDataSetChanged();
					writeToAppLog(" - onCreate() - attached file=" + imageFile.getAbsolutePath());
				}
			}
			break;	
		}

		// Set an EditText view to get user input 
		textToField = (EditText) findViewById(R.id.textTo);
		// Consuming Enter and D-pad centre on key-down means those keys add no line break and do
		// not move focus out of the To field; the Cc listener below works the same way.
		textToField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						rc = true;
						break;
					}
				}
				return rc;
			}
		});
		
		// Set an EditText view to get user input 
		textCcField = (EditText) findViewById(R.id.textCc);
		textCcField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						rc = true;
						break;
					}
				}
				return rc;
			}
		});
		// Set an EditText view to get user input 
		textSubjectField = (EditText) findViewById(R.id.textSubject);
		// For Subject and Message, Enter or D-pad centre also hides the soft keyboard before the
		// key is consumed.
		textSubjectField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager)getSystemService(
							    Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textSubjectField.getWindowToken(), 0);
						rc = true;
						break;
					}
				}
				return rc;
			}
		});

		// Set an EditText view to get user input 
		textMessageField = (EditText) findViewById(R.id.textMessage);
		textMessageField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager)getSystemService(
							    Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textMessageField.getWindowToken(), 0);
						rc = true;
						break;
					}
				}
				return rc;
			}
		});
		
		
		//send the email with attached files
		emailSend();
			
		// Reads the fields again at click time, so edits made since onCreate go into this intent.
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String to = textTo.getText().toString();
				String cc = textCc.getText().toString();
				String subject = textSubject.getText().toString();
				String message = textMessage.getText().toString();

				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
				email.putExtra(Intent.EXTRA_CC, new String[] { cc });
				email.putExtra(Intent.EXTRA_SUBJECT, subject);
				email.putExtra(Intent.EXTRA_TEXT, message);
				
				writeToAppLog(" - btnSend To: " + to + " cc: " + cc + "Subject: " + subject + "msg= " + message);

				// Zero attachments gives a text-only send, one gives a single EXTRA_STREAM Uri,
				// and two or more need ACTION_SEND_MULTIPLE with a Uri ArrayList.
				if (arrayUri.isEmpty()) {
					email.setAction(Intent.ACTION_SEND);
					email.setType("plain/text");
				} else if (arrayUri.size() == 1) {
					email.setAction(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_STREAM, arrayUri.get(0));
					email.setType("image/*");
				} else {
					email.setAction(Intent.ACTION_SEND_MULTIPLE);
					email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
					email.setType("image/*");
				}
	
				try {
					// Started for a result so onActivityResult can recognise REQCODE_SEND_EMAIL
					// and finish; with no matching activity the user gets a toast and the failure
					// is logged.
					startActivityForResult(Intent.createChooser(email, "Choose an Email client :"),CDefPref.REQCODE_SEND_EMAIL);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(EmailLog.this,"there are no email clients installed.",Toast.LENGTH_SHORT).show();
					writeToAppLog(" - there are no email clients installed msg = " + ex.toString());
				}
				
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	/**
	 * Returns the model with its first letter capitalised when it already starts with the
	 * manufacturer; otherwise it puts the capitalised manufacturer in front, so manufacturer
	 * "maker" and model "Z1" give "Maker Z1".
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}


	/**
	 * Uppercases only the first character: null or "" gives "", a string that already starts in
	 * uppercase is returned as is, and "abc" becomes "Abc".
	 */
	private String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
		} 

	/**
	 * Shows a short toast with the application context, so it does not depend on this activity's
	 * window.
	 */
	void toastIt(String msg){
		Context context = getApplicationContext();
		CharSequence text = msg;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Whatever result code the chooser reports, the code is logged, RESULT_OK is passed back to
	 * the caller and the activity finishes; other request codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CDefPref.REQCODE_SEND_EMAIL:
			if (resultCode == RESULT_OK){
				writeToAppLog(" Email Log Result_OK");
			}
			else{
				writeToAppLog(" Email Log Result code=" + resultCode);
			}
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Builds the same intent as the Send button from the current field values; onCreate calls it
	 * only after the body text and the attachment list are filled in.
	 */
	private void emailSend(){
		String to = textTo.getText().toString();
		String cc = textCc.getText().toString();
		String subject = textSubject.getText().toString();
		String message = textMessage.getText().toString();
	
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		email.putExtra(Intent.EXTRA_CC, new String[] { cc });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		
		writeToAppLog(" - btnSend To: " + to + " cc: " + cc + "Subject: " + subject + "msg= " + message);
	
		if (arrayUri.isEmpty()) {
			email.setAction(Intent.ACTION_SEND);
			email.setType("plain/text");
		} else if (arrayUri.size() == 1) {
			email.setAction(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_STREAM, arrayUri.get(0));
			email.setType("image/*");
		} else {
			email.setAction(Intent.ACTION_SEND_MULTIPLE);
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
			email.setType("image/*");
		}

		try {
			startActivityForResult(Intent.createChooser(email, "Choose an Email client :"),CDefPref.REQCODE_SEND_EMAIL);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(EmailLog.this,"there are no email clients installed.",Toast.LENGTH_SHORT).show();
			writeToAppLog(" - there are no email clients installed msg = " + ex.toString());
		}
	}
	
	/**
	 * Appends one timestamped line, in the form "yyyy-MM-dd HH:mm:ss.SSSZ: " plus TAG plus the
	 * message, to log/Application.log; the extra CRLF after println leaves a blank line after each
	 * entry.
	 */
	private void writeToAppLog(String msg) {
		SimpleDateFormat tsLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String tsLong2 = tsLong.format(new Date());

		File file = new File(this.getExternalFilesDir(null), "log/Application.log");

		try{
			// Opened in append mode so earlier entries are kept; a missing log folder raises
			// FileNotFoundException, which is only printed, and that entry is lost.
			FileOutputStream f = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(f);

			pw.println(tsLong2 + ": " + TAG + msg + "\r\n");
			pw.flush();
			pw.close();
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
	}



}
