/*
 * Collects a visitor's email or barcode, plus an optional date of birth, names, zip code, phone
 * and carrier, checks them and records them before a photo step. Preferences read in onCreate
 * decide which rows stay in the layout, which rows are required, where photos live and what the
 * main button does. A press of that button may first run a group-ID screen or a server barcode
 * lookup, then runs isDataEnterCorrect, a confirm dialog, addToList and displayTermsAgreement, in
 * that order. addToList writes tmp.xml and appends the record to a collected-data log. Agreeing
 * then either pairs photos already taken with tmp.xml and finishes, or starts a camera or
 * camera-roll screen whose OK result clears the form for the next visitor.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class EmailMoreEntry extends Activity {
	
	/**
	 * Folder suffixes added straight onto strSDPath, hence the leading slash. The TMP folders hold
	 * photos taken before the data is entered, and setPhotoFirstImage moves them, renamed, into
	 * the matching non-TMP folder.
	 */
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	/**
	 * Prefixes that become child names under strSDPath once today's yyyy-MM-dd is appended, giving
	 * the per-day folders that the two re-print buttons open.
	 */
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	
	/**
	 * Placed after the timestamp on every Application.log line, so this screen's entries can be
	 * told apart.
	 */
	private String TAG = "ValvoDor - EmailMoreEntry ";

	
	private ArrayAdapter<String> aa;
	private ArrayList<String> emails;
	private String account;
	private String locationid;
	private String strScanIdPromptMe;

	private WebView tvTermsAgreementWebView;
	private TextView tvTermsAgreement;
	private TextView tvEnterEmailFirstName;
	private EditText emailField;
	private EditText barcodeField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText zipCodeField;
	private EditText phoneNoField;
	private EditText carrierNameField;
	/**
	 * Trimmed form values filled in by isDataEnterCorrect. addToList sets the ones whose row is
	 * turned off to null before building the XML.
	 */
	private String strEmail;
	private String strBarcode;
	private String strFirstName;
	private String strLastName;
	private String strZipCode;
	private String strPhoneNo;
	private String strCarrierName;
	private String strCode;
	private String strDobDay;
	private String strDobMonth;
	private String strDobYear;
	private String strDob;
	/**
	 * Scratch copies used only by the per-field Enter-key checks; none of them reaches the written
	 * record.
	 */
	private String strEmailTmp;
	private String strBarcodeTmp;
	private String strFirstNameTmp;
	private String strLastNameTmp;
	private String strZipCodeTmp;
	private String strPhoneNoTmp;
	private String strCarrierTmp;
	
	/**
	 * Date of birth last accepted by the picker, with the month zero-based as Calendar gives it.
	 * It starts at today and is reset to today after each finished photo session.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Today's date, captured once in onCreate; compareDate measures the visitor's age against it.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * Spinner index of the chosen carrier. Index 0 counts as no choice when the carrier is
	 * required.
	 */
	private int carrierListPosition;
	/**
	 * Written by both confirm dialogs: false after OK, true after Edit Again.
	 */
	private boolean editAgainFg = true;
	private boolean takePhotoFirstFg;
	private boolean uploadPhotosFg;
	private boolean checkCopyToSftpServer;
	private boolean bSaveToExtSD;
	private boolean bShowRePrint;
	private boolean cameraIDChecked;
	private boolean groupEntryChecked;
	private String strExtSDValvodorPath;
	private String strSDPath;
	/**
	 * Static, so the last re-print folder path is shared by every instance of this activity.
	 */
	private static String strRePrintDirPath;
	/**
	 * Filename tag built from the group and camera IDs. For example, group 7 and camera 2 give
	 * g7_c2_, and the tag is empty when neither option is on.
	 */
	private String strGroupIdCameraId;
	private String strGroupID;
	private String strCameraID;
	
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it.
	 */
	static final int DATE_DIALOG_ID = 999;
	
 	private LayoutInflater layoutInflater;
	private PopupWindow popupWindow;
	private PopupWindow popupWindowConfirm;
	
	private Button doneButton;
	private Button backButton;
	private Button clearButton;
	private Button clearFirstNameButton;
	private Button clearLastNameButton;
	private Button clearZipCodeButton;
	private Button clearPhoneNoButton;
	private Button clearBarCodeButton;
	private Button clearCarrierNameButton;
	private Button monthButton;
	private Button dayButton;
	private Button yearButton;
	private Button btnNoThanks;
	private Button btnYesAgree;
	private Button btnTakePhoto;
	private Button btnEditAgain;
	private Button scanButton;
	private Button rePrintSftpButton;
	private Button rePrintUploadButton;
	private Button cancelButton;
	private TextView tvLocationName;
	
	private String locationName;
	private Context context;
	private Spinner carrierSpinner;
	
	private String strCarrierEntryType;
	private String strLastnameEntryType;
	private String strZipcodeEntryType;
	private String strPhonenoEntryType;
	private String strFirstnameEntryType;
	private String strPhotoSource;
	private String strCameraRollInput;
	/**
	 * Folder the camera-roll path depends on, chosen in onCreate. Its existence is checked before
	 * CameraRollActivity is started.
	 */
	private File targetDirector;
	private String strDobMinAge;
	private String strAppDataFileType;
	
	private String strGroupFieldName;
	
	/**
	 * When one of these flags is false, onCreate removes that row from the layout and addToList
	 * sends no value for it.
	 */
	private boolean firstnameOnOff;
	private boolean lastnameOnOff;
	private boolean zipcodeOnOff;
	private boolean dobOnOff;
	private boolean phonenoOnOff;
	private boolean carrierOnOff;

	/**
	 * When true, the main button first asks the server whether the typed barcode already exists
	 * and only then validates.
	 */
	private boolean barcodeExistFg;
	
	private View dobView;
	private View firstnameView;
	private View lastnameView;
	private View zipcodeView;
	private View phonenoView;
	private View carrierView;
	
	private ImageView backgroundView;
	
	private View popupView;
	private File uploadDir;
	private File sftpDir;

	/**
	 * Intent action of the ZXing barcode scanner; its result comes back in the SCAN_RESULT extra.
	 */
	private static final String barcodeIntent = "com.google.zxing.client.android.SCAN";

	/**
	 * At most one lookup task is held here; isBarcodeExist cancels the previous one before it
	 * starts another.
	 */
	private isBarcodeInServer barcodeInServer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customevent);

		writeToAppLog(" - on Create() ");
		
	    // A background image in the app's external files folder takes the place of the default
	    // background color.
	    backgroundView = (ImageView) findViewById(R.id.backgroundView);
		File backgroundFile = new File(getExternalFilesDir(null),"banner/background.png");
		if (backgroundFile.exists()) {
			Bitmap backgroundBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)+"/banner/background.png");
			backgroundView.setImageBitmap(backgroundBitmap);
		} else {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linerLayoutMain);
			linearLayout.setBackgroundColor(getResources().getColor(R.color.default_background));
		}
		
		dobView = (LinearLayout) findViewById(R.id.dobLayout);
		firstnameView = (LinearLayout) findViewById(R.id.firstnameLayout);
		lastnameView = (LinearLayout) findViewById(R.id.lastnameLayout);
		zipcodeView = (LinearLayout) findViewById(R.id.zipcodeLayout);
		phonenoView = (LinearLayout) findViewById(R.id.phonenoLayout);
		carrierView = (LinearLayout) findViewById(R.id.carrierLayout);

		// Most settings are read only here, so a change made elsewhere applies the next time the
		// activity is created. The group ID and the photo root are exceptions: later methods read
		// them again.
		context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// locationName is shown in the header. account and locationid go into every XML record,
		// and account also goes into the barcode lookup URL.
		locationName = prefs.getString(CDefPref.PREF_EVENT, getString(R.string.default_locationname));
		strAppDataFileType = prefs.getString(CDefPref.PREF_APP_DATA_TYPE, "NoData");
		account = prefs.getString("pref_signin_account", getString(R.string.default_account));
		locationid = prefs.getString("pref_signin_locationid", getString(R.string.default_locationid));
		// This setting matters only when it equals TakePhotoFirst, which makes isDataEnterCorrect
		// use the photo-first confirm dialog.
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
		
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false );
		// strSDPath is the photo root in every mode (re-print needs it too); deletePhotoTmpFiles
		// sets it itself. With external SD on it is the configured path, otherwise the app's
		// external files folder.
		{
			bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
			if( bSaveToExtSD )
			{
				strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
				strSDPath = strExtSDValvodorPath;
			}
			else
			{
				File sdFile = this.getExternalFilesDir(null);
				strSDPath = sdFile.getAbsolutePath();
			}
		}

		dobOnOff = prefs.getBoolean("pref_dob_onoff", false);
		firstnameOnOff = prefs.getBoolean("pref_firstname_onoff", false);
		lastnameOnOff = prefs.getBoolean("pref_lastname_onoff", false);
		zipcodeOnOff = prefs.getBoolean("pref_zipcode_onoff", false);
		phonenoOnOff = prefs.getBoolean("pref_phone_no_onoff", false);
		carrierOnOff = prefs.getBoolean("pref_carrier_onoff", false);
		// Minimum age as text. None turns the age check off; any other value must parse as an
		// integer, or Integer.valueOf in compareDate throws.
		strDobMinAge = prefs.getString("pref_min_age", "13");
		barcodeExistFg =prefs.getBoolean("pref_check_barcode_exist_in_server", false);
		strFirstnameEntryType = prefs.getString("pref_firstname_entry_type", "Required");
		strLastnameEntryType = prefs.getString("pref_lastname_entry_type", "Required");
		strZipcodeEntryType = prefs.getString("pref_zipcode_entry_type", "Required");
		strPhonenoEntryType = prefs.getString("pref_phone_no_entry_type", "Required");
		// Each entry type is compared with Required; any other value lets that field be left
		// empty.
		strCarrierEntryType = prefs.getString("pref_carrier_entry_type", "Optional");
		// The upload and SFTP-copy flags decide whether the re-print buttons appear and whether
		// agreeing starts a photo screen at all.
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		strGroupFieldName = prefs.getString("pref_group_field_name", "");
		// The photo source, Camera or CameraRoll, picks the screen started after the agreement; a
		// value matching neither starts no screen.
		strPhotoSource = prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");
		bShowRePrint =  prefs.getBoolean(CDefPref.PREF_SHOW_REPRINT,true);
		strCameraRollInput =  prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT,"DCIM");
		
		// Any value other than DCIM (ignoring case) selects a Screenshots folder at the root of
		// external storage.
		if(strCameraRollInput.equalsIgnoreCase("DCIM"))
		{
			String strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
			targetDirector = new File(strDCIMPath + "/Camera");
		}
		else
		{
			String strScreenshotsFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			targetDirector = new File(strScreenshotsFilePath + "/Screenshots");
		}
		
		tvLocationName = (TextView) findViewById(R.id.locationName);
		tvLocationName.setText("[Location: " + locationName + "]");
		
		// The picker opens at today, and the same values are kept separately as today's date for
		// the age check.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		currentYear = year;
		currentMonth = month;
		currentDay = day;
		
		backButton = (Button) findViewById(R.id.backButton);
		emailField = (EditText) findViewById(R.id.emailField);
		clearButton = (Button) findViewById(R.id.clearButton);
		monthButton = (Button) findViewById(R.id.monthButton);
		dayButton = (Button) findViewById(R.id.dayButton);
		yearButton = (Button) findViewById(R.id.yearButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		firstNameField = (EditText) findViewById(R.id.firstNameField);
		clearFirstNameButton = (Button) findViewById(R.id.clearFirstNameButton);
		lastNameField = (EditText) findViewById(R.id.lastNameField);
		clearLastNameButton = (Button) findViewById(R.id.clearLastNameButton);
		zipCodeField = (EditText) findViewById(R.id.zipCodeField);
		clearZipCodeButton = (Button) findViewById(R.id.clearZipCodeButton);
		phoneNoField = (EditText) findViewById(R.id.phoneNoField);
		clearPhoneNoButton = (Button) findViewById(R.id.clearPhoneNoButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		barcodeField = (EditText) findViewById(R.id.barcodeField);
		clearBarCodeButton = (Button) findViewById(R.id.clearBarCodeButton);
		scanButton = (Button) findViewById(R.id.scanButton);
		
		tvEnterEmailFirstName = (TextView) findViewById(R.id.enterEmailFirstName);
		emails = new ArrayList<String>();
		
		carrierSpinner=(Spinner) findViewById(R.id.carrierSpinner);
		carrierSpinner.setOnItemSelectedListener(new  CarrierOnItemSelectedListener());

		carrierNameField = (EditText) findViewById(R.id.carrierName);
		clearCarrierNameButton = (Button) findViewById(R.id.clearCarrierNameButton);
		// The free-text carrier row stays hidden until the spinner's Other entry is picked.
		carrierNameField.setVisibility(View.INVISIBLE);
		clearCarrierNameButton.setVisibility(View.INVISIBLE);

		// Rows that are turned off are removed from their parent rather than hidden, so they leave
		// no gap in the form.
		if(dobOnOff == false) {
		  ViewGroup parent = (ViewGroup)dobView.getParent();
		  parent.removeView(dobView);
		}
		if(firstnameOnOff == false) {
			  ViewGroup parent = (ViewGroup)firstnameView.getParent();
			  parent.removeView(firstnameView);
			}
			if(lastnameOnOff == false) {
			  ViewGroup parent = (ViewGroup)lastnameView.getParent();
			  parent.removeView(lastnameView);
			}
			if(zipcodeOnOff == false) {
				  ViewGroup parent = (ViewGroup)zipcodeView.getParent();
				  parent.removeView(zipcodeView);
				}
			if(phonenoOnOff == false) {
				  ViewGroup parent = (ViewGroup)phonenoView.getParent();
				  parent.removeView(phonenoView);
				}
			if(carrierOnOff == false) {
				  ViewGroup parent = (ViewGroup)carrierView.getParent();
				  parent.removeView(carrierView);
				}

		rePrintSftpButton = (Button) findViewById(R.id.rePrintSftpButton);
		rePrintUploadButton = (Button) findViewById(R.id.rePrintUploadButton);
		
		// A re-print button appears only for the Camera source with the re-print option on, and
		// each button also needs its own output (SFTP copy or upload) turned on.
		if(checkCopyToSftpServer && strPhotoSource.equalsIgnoreCase("Camera") && bShowRePrint) 
			rePrintSftpButton.setVisibility(View.VISIBLE);
		else
		  rePrintSftpButton.setVisibility(View.INVISIBLE);
		if(uploadPhotosFg && strPhotoSource.equalsIgnoreCase("Camera") && bShowRePrint)
			rePrintUploadButton.setVisibility(View.VISIBLE);
		else
		  rePrintUploadButton.setVisibility(View.INVISIBLE);
		
		// The main button's label names the flow it will start: Continue when the group-ID screen
		// comes first, Done when photos were taken first, Take Photo otherwise, and Session Start
		// for other sources. Cancel is shown only in the photo-first camera flow, which is also
		// the only flow that hides Back.
		if(strPhotoSource.equalsIgnoreCase("Camera")) {
			if(takePhotoFirstFg == true) {
				if(groupEntryChecked) {
					doneButton.setText("Continue");
				}else {
				  doneButton.setText("Done");
				}
				  doneButton.setEnabled(true);
				  backButton.setVisibility(View.INVISIBLE);
			}
			else {
				if(groupEntryChecked) {
					doneButton.setText("Continue");
				}else {
				  doneButton.setText("Take Photo");
				}
				  doneButton.setEnabled(true);
				  cancelButton.setVisibility(View.INVISIBLE);
			}
		}else {
			doneButton.setText("Session Start");
			doneButton.setEnabled(true);
			cancelButton.setVisibility(View.INVISIBLE);
		}

		// Optional header banner; without the file, the image from the layout stays.
		File imageFile = new File(getExternalFilesDir(null),"banner/header.png");
		if( imageFile.exists() )
		{
			Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)+"/banner/header.png");
		    ImageView myImage = (ImageView) findViewById(R.id.imageView1);
		    myImage.setImageBitmap(myBitmap);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeToAppLog(" in backButton");
				finish();
			}
		});

		// Cancelling a photo-first session discards the waiting temporary photos, clears the
		// stored customer ID and returns OK to the caller.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeToAppLog(" in cancelButton");
				deletePhotoTmpFiles();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// Enter or D-pad center trims the email in place and flags an invalid address. An empty
		// field leaves the status line as it is. Returning true consumes the key-down, so the
		// field does not receive that key.
		emailField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strEmailTmp = emailField.getText().toString();
	 		                	strEmailTmp = strEmailTmp.trim();
	 		                	writeToAppLog(" strEmailTmp=" + strEmailTmp +",");
	 		                	emailField.setText(strEmailTmp);
	 		                	if( strEmailTmp.length() != 0 ){
	 		                	  if (isEmailValid(emailField.getText().toString())) {
	 		                		  tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			  tvEnterEmailFirstName.setText("");
		 		        		  } else {
		 		        			  tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			  tvEnterEmailFirstName.setText("Invalid Email Entry! Please check again ...");
		 		        			  errorMsgAlert("Invalid Email Entry! Please check again ...");
		 		        		  }
	 		                	}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});

		// Each clear button empties its own field and also clears the shared status line,
		// whichever field set the message.
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");
			}
		});
		
		// Unlike the other fields, an empty phone number only marks the status line: no dialog
		// appears and the keyboard stays up.
		phoneNoField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strPhoneNoTmp = phoneNoField.getText().toString();
	 		                	strPhoneNoTmp = strPhoneNoTmp.trim();
	 		                	writeToAppLog(" strPhoneNoTmp=" + strPhoneNoTmp +",");
	 		                	phoneNoField.setText(strPhoneNoTmp);
	 		                	if (phoneNoField.getText().toString().length() == 0) {
	 		                		tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			tvEnterEmailFirstName.setText("Please enter PhoneNo");
		 		        		}else {
		 		        			tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			tvEnterEmailFirstName.setText("");
		 		        		}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});
		
		clearPhoneNoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phoneNoField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");
			}
		});
		
		// Non-empty input hides the soft keyboard. Empty input shows the message both in the
		// status line and in a dialog.
		firstNameField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strFirstNameTmp = firstNameField.getText().toString();
	 		                	strFirstNameTmp = strFirstNameTmp.trim();
	 		                	writeToAppLog(" strFirstNameTmp=" + strFirstNameTmp +",");
	 		                	firstNameField.setText(strFirstNameTmp);
	 		                	if (firstNameField.getText().toString().length() == 0) {
	 		                		tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			tvEnterEmailFirstName.setText("Please enter FirstName");
		 		        			errorMsgAlert("Please enter FirstName");
		 		        		} else {
		 		        			tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			tvEnterEmailFirstName.setText("");
		 		        			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                    imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
		 		        		}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});
		
		clearFirstNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				firstNameField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");
			}
		});
		
		// Same pattern as the first-name field, for the last name.
		lastNameField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strLastNameTmp = lastNameField.getText().toString();
	 		                	strLastNameTmp = strLastNameTmp.trim();
	 		                	writeToAppLog(" strLastNameTmp=" + strLastNameTmp +",");
	 		                	lastNameField.setText(strLastNameTmp);
	 		                	if (lastNameField.getText().toString().length() == 0) {
	 		                		tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			tvEnterEmailFirstName.setText("Please enter LastName");
		 		        			errorMsgAlert("Please enter LastName");
		 		        		} else {
		 		        			tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			tvEnterEmailFirstName.setText("");
		 		        			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                    imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
		 		        		}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});
		
		clearLastNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastNameField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");	
			}
		});
		
		zipCodeField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strZipCodeTmp = zipCodeField.getText().toString();
	 		                	strZipCodeTmp = strZipCodeTmp.trim();
	 		                	writeToAppLog(" strZipCodeTmp=" + strZipCodeTmp +",");
	 		                	zipCodeField.setText(strZipCodeTmp);
	 		                	if (zipCodeField.getText().toString().length() == 0) {
	 		                		tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			tvEnterEmailFirstName.setText("Please enter ZipCode");
		 		        			errorMsgAlert("Please enter ZipCode");
		 		        		} else {
		 		        			tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			tvEnterEmailFirstName.setText("");
		 		        			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                    imm.hideSoftInputFromWindow(zipCodeField.getWindowToken(), 0);
		 		        		}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});
		
		clearZipCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zipCodeField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");	
			}
		});
		
		// Launches the external scanner; onActivityResult fills barcodeField with its result under
		// CDefPref.REQCODE_SCAN. Without a scanner app the error appears as a toast, on the status
		// line and in a dialog.
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(barcodeIntent);
					try {
		         	  // Barcode scan
		         	  startActivityForResult(intent, CDefPref.REQCODE_SCAN);
		         		
		         	}
		         	 catch (ActivityNotFoundException e) {
		         		 toastIt(context, "Please Install Barcode App");
		         		 tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		        		 tvEnterEmailFirstName.setText("Please Install Barcode App");
		        		 errorMsgAlert("Please Install Barcode App");
		         	 }
			}
		});
		
		// After trimming, a barcode needs at least 4 characters, the same limit isDataEnterCorrect
		// applies. The keyboard is hidden whether or not the input passes.
		barcodeField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER: 
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strBarcodeTmp = barcodeField.getText().toString();
	 		                	strBarcodeTmp = strBarcodeTmp.trim();
	 		                	writeToAppLog(" strBarcodeTmp=" + strBarcodeTmp +",");
	 		                	barcodeField.setText(strBarcodeTmp);
	 		                	if( strBarcodeTmp.length() == 0 ) {
	 		        			  tvEnterEmailFirstName.setBackgroundColor(Color.RED);
	 		        			  tvEnterEmailFirstName.setText("Please enter Barcode");
	 		        			  errorMsgAlert("Please enter Barcode");
	 					     }else if( strBarcodeTmp.length() < 4 ){
	 								 tvEnterEmailFirstName.setBackgroundColor(Color.RED);
	 								 tvEnterEmailFirstName.setText("Min 4 character. Please enter again.");
	 								 writeToAppLog(" Barcode Min 4 character. Please enter again.");
	 								 errorMsgAlert("Min 4 character. Please enter again.");
	 					     }else{
	 									tvEnterEmailFirstName.setBackgroundDrawable(null);
		 		        			    tvEnterEmailFirstName.setText("");
			 		        	   }
	 		                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			                    imm.hideSoftInputFromWindow(barcodeField.getWindowToken(), 0);
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});
		
		clearBarCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 barcodeField.setText("");
				 tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			 tvEnterEmailFirstName.setText("");
			}
		});
		
		// All three date buttons open the same picker dialog.
		monthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 showDialog(DATE_DIALOG_ID);
			}
		});
		
		dayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				  showDialog(DATE_DIALOG_ID);
			}
		});
		
		yearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                  showDialog(DATE_DIALOG_ID);
			}
		});

		// A typed carrier goes into strCarrierName at once, so isDataEnterCorrect uses it without
		// reading the field again.
		carrierNameField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keycode, KeyEvent event){
				switch(event.getAction()){
			    case KeyEvent.ACTION_DOWN:
			         switch (keycode){
			                case KeyEvent.KEYCODE_ENTER:
			                case KeyEvent.KEYCODE_DPAD_CENTER:
	 		                	strCarrierTmp = carrierNameField.getText().toString();
	 		                	strCarrierTmp = strCarrierTmp.trim();
	 		                	writeToAppLog(" strCarrierTmp=" + strCarrierTmp +",");
	 		                	carrierNameField.setText(strCarrierTmp);
	 		                	if (carrierNameField.getText().toString().length() == 0) {
	 		                		tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		 		        			tvEnterEmailFirstName.setText("Please enter CarrierName");
		 		        			errorMsgAlert("Please enter CarrierName");
		 		        		} else {
	 		                		strCarrierName = carrierNameField.getText().toString();
	 		        			    tvEnterEmailFirstName.setBackgroundDrawable(null);
	 		        			    tvEnterEmailFirstName.setText("");
	 		        			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			                        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	 		        		}
			                    return true;
			                default:
			                    break;
			            }
			            break;
			        default:
			            break;
			    }
				return false;
			}
		});

		clearCarrierNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				carrierNameField.setText("");
				tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			tvEnterEmailFirstName.setText("");
	 		}
		});

		// Three routes, and the first one that matches wins. Group entry opens EnterGroupID and
		// validation resumes from its result. The server check starts the lookup only when a
		// barcode was typed and validates after it. Otherwise validation runs directly.
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(groupEntryChecked) {
					writeToAppLog("groupEntryChecked true");
					Intent intent = new Intent(EmailMoreEntry.this, EnterGroupID.class );  
		            startActivityForResult(intent, 22 );
				}else if(barcodeExistFg) {
					strBarcode = barcodeField.getText().toString();
					strBarcode = strBarcode.trim();
				 	barcodeField.setText(strBarcode);
				 	if( strBarcode.length() != 0) {
				 		writeToAppLog("has barcode and check isBarcodeExist");
				 		isBarcodeExist();
				 	}
				}else {
					writeToAppLog("barcodeExieFg false, no need check barcode");
                    isDataEnterCorrect();
				}

			}
		});
			
		// Opens today's originals folder, named photoOrg- plus yyyy-MM-dd under strSDPath, in the
		// image viewer so a photo can be printed again.
		rePrintSftpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(new Date());
				sftpDir = new File(strSDPath,PHOTO_ORG_DIR_OLD + date);
				if( sftpDir.exists() )
				{
					strRePrintDirPath = sftpDir.getAbsolutePath();
        			Intent intent = new Intent( EmailMoreEntry.this, ImageViewActivity.class);
        			startActivityForResult(intent.putExtra("dir", strRePrintDirPath), CDefPref.REQCODE_REPRINT);
				}
				else
				{
					Toast.makeText(getApplicationContext(),"No Today's folder", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Same as the originals button, but for the upload folder named photo- plus today's date.
		rePrintUploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(new Date());
				uploadDir = new File(strSDPath,PHOTO_UPLOAD_DIR_OLD + date);
				if( uploadDir.exists() )
				{
					strRePrintDirPath = uploadDir.getAbsolutePath();
					Intent intent = new Intent( EmailMoreEntry.this, ImageViewActivity.class);
					startActivityForResult(intent.putExtra("dir", strRePrintDirPath), CDefPref.REQCODE_REPRINT);
				}
				else
				{
					Toast.makeText(getApplicationContext(),"No Today's folder", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  writeToAppLog(" in onBackPress");
	  finish();
	  
	}

	/**
	   * Writes the entered data as XML and vibrates
	   */
	void addToList() {
		// Rows that are turned off are passed as null, so writeXml leaves their tags out entirely.
		if( firstnameOnOff == false) {
			strFirstName = null;
		} 
		if( lastnameOnOff == false) {
			strLastName = null;
		} 
		if( zipcodeOnOff == false) {
			strZipCode = null;
		} 
		if( dobOnOff == false) {
			strDob = null;
		} 
		if( carrierOnOff == false) {
			strCarrierName = null;
		} 
		if( phonenoOnOff == false) {
			strPhoneNo = null;
		} 
		
		   strEmail = emailField.getText().toString();
           strEmail = strEmail.trim();
           if( strBarcode.length() !=0 ) {
         	 strCode = strBarcode;
         	 writeXml(account, locationid, strCode, strEmail, strEmail, null, strDob, strFirstName, strLastName, strZipCode,strCarrierName, strPhoneNo);	
           }else if( strEmail.length() != 0) {
         	 strCode = strEmail;  
         	 writeXml(account, locationid, strCode, strEmail, strEmail, null, strDob, strFirstName, strLastName, strZipCode,strCarrierName, strPhoneNo);
           }else {
         	 strCode = strBarcode;
         	 writeXml(account, locationid, strCode, strEmail, strEmail, null, strDob, strFirstName, strLastName, strZipCode,strCarrierName, strPhoneNo);	
           }
		   writeToAppLog(" - in addToList strEmail=" + strEmail + " strFirstname=" + strFirstName);

		   // A half-second vibration signals that the record was written.
		   String vibratorService = Context.VIBRATOR_SERVICE;
		   ((Vibrator) getSystemService(vibratorService)).vibrate(500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs before every showing of the cached dialog, so the picker reopens at the last accepted
	 * date rather than where the user left it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(year, month, day);
			break;
		}
	}
	
	/**
	 * Only DATE_DIALOG_ID is handled; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) { 
		case DATE_DIALOG_ID:
			writeToAppLog(" onCreateDialog year-month-day = " + year +"-"+ month +"-"+ day);
			return new DatePickerDialog(this, datePickerListener, year, month,day);
		}
		return null;
	}
	
	/**
	 * Takes the chosen date into the fields for a moment, because compareDate reads them there. It
	 * then either shows the date on the three buttons or restores the previous date and warns.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			int oldYear = year, oldMonth = month, oldDay = day;
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			int ret;
			// month stays zero-based, so the age check compares two zero-based months.
			ret = compareDate(strDobMinAge);
			writeToAppLog("ret = " + ret + "\ncurrent date = " + currentYear + "-" + currentMonth + "-" + currentDay);
			writeToAppLog("selected date = " + year + "-" + month + "-" + day);
			if(ret == 0) {
				  tvEnterEmailFirstName.setBackgroundDrawable(null);
	 			  tvEnterEmailFirstName.setText("");
				  // The button shows the 1-based month, which isDataEnterCorrect also formats into
				  // strDob.
				  yearButton.setText(Integer.toString(year));
				  // Month and day are padded to two digits; for example, zero-based month 2 shows
				  // as 03 and day 5 as 05.
				  if( month + 1 < 10 ) {
					 monthButton.setText("0" + Integer.toString(month + 1));
				  }else {
						 monthButton.setText(Integer.toString(month + 1));
				  }
				  if( day < 10 ) {
				    dayButton.setText("0" + Integer.toString(day));
				  }else {
					dayButton.setText(Integer.toString(day));
				  }
			}else if(ret == 1) {
				  // A refused date is not kept: the last accepted one stays.
				  year = oldYear; month = oldMonth; day = oldDay;
				  tvEnterEmailFirstName.setBackgroundColor(Color.RED);
				  tvEnterEmailFirstName.setText("Sorry! You must be " + strDobMinAge + " Years of age or older");
				  errorMsgAlert("Sorry! You must be " + strDobMinAge + " Years of age or older");
			  }
		}
	};

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Fills tvTermsAgreement from banner/appdata.txt, which displayTermsAgreement must point at
	 * the popup's text view first. Only the first line is parsed as HTML; later lines are added as
	 * plain text, one per line. A missing file leaves the view's text untouched and only prints a
	 * stack trace.
	 */
	private void readTermsAgreement() {
		File file = new File(getExternalFilesDir(null), "banner/appdata.txt");
        try {
            FileInputStream is = new FileInputStream(file.getAbsolutePath());
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr, 8192);
            String test;
            tvTermsAgreement.setText("");
            test = br.readLine();
            tvTermsAgreement.setText("");
            if (test != null) tvTermsAgreement.setText(Html.fromHtml(test));
            // Append the remaining lines until readLine() returns null
            while (true) {
                test = br.readLine();
                if (test == null) {
                    break;
                } else {
                    tvTermsAgreement.append("\n" + test);
                }
            }
            isr.close();
            is.close();
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Shows the agreement that matches the app-data type: html in a full-screen WebView popup, txt
	 * in a scrolling TextView popup, and any other type goes straight to the agree action. In each
	 * branch, agreeing finishes a photo-first session, or starts the camera or camera-roll screen
	 * when upload or SFTP copy is on, or shows a warning.
	 */
	private void displayTermsAgreement() {
		if(strAppDataFileType.equalsIgnoreCase("html") ) {
			layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = layoutInflater.inflate(R.layout.termsagreementwebview, null);
		 	popupWindow = new PopupWindow(popupView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 	tvTermsAgreementWebView = (WebView) this.popupWindow.getContentView().findViewById(R.id.textView1);
		 	
		 	File imageFile = new File(getExternalFilesDir(null),"banner/header.png");
			if( imageFile.exists() ) {
				Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)+"/banner/header.png");
			    ImageView myImage = (ImageView) this.popupWindow.getContentView().findViewById(R.id.imageView1);
			    myImage.setImageBitmap(myBitmap);
			}
			
		 	File file = new File(getExternalFilesDir(null), "banner/appdata.html");
		 	writeToAppLog("appdata = " + file.getAbsolutePath());
		 	
		 	tvTermsAgreementWebView.loadUrl("file://"+ file.getAbsolutePath());
		 	
		 	btnNoThanks = (Button) popupView.findViewById(R.id.btnNoThanks);
		 	btnNoThanks.setOnClickListener(new View.OnClickListener() {
		 		@Override
			 	public void onClick(View v) {
	        	  // No Thanks only closes the popup; the record already in tmp.xml and the saved
	        	  // customer ID stay as they were written.
	        	  popupWindow.dismiss();
	          }});
		 
		 	btnYesAgree = (Button) popupView.findViewById(R.id.btnYesAgree);
		 	btnYesAgree.setOnClickListener(new View.OnClickListener() {
		 		@Override
			 	public void onClick(View v) {
		 		writeToAppLog(" - btnYesAgree before call CameraManager ");
		 		popupWindow.dismiss();
		 		
		 		// Photo-first: the photos already exist, so they are paired with tmp.xml now, the
		 		// customer ID is cleared for the next visitor and the activity returns OK.
		 		if (takePhotoFirstFg) {
			 			writeToAppLog(" takePhotoFirst");
			 			setPhotoFirstImage();
			 			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			 			SharedPreferences.Editor editor = prefs.edit();
		    	        editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
		    	        editor.commit();
		    	        setResult(RESULT_OK);
		 			    finish();
		 		} else if (uploadPhotosFg || checkCopyToSftpServer) {	
		 			if(strPhotoSource.equalsIgnoreCase("Camera"))
					{
						Intent intent = new Intent( EmailMoreEntry.this, CameraActivity.class);  
		 				startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
					}
					else if(strPhotoSource.equalsIgnoreCase("CameraRoll"))
					{
						// The camera-roll screen opens only when the folder chosen in onCreate
						// exists; otherwise the user is told to change the setting.
						if(targetDirector.exists())
						{
							Intent intent = new Intent( EmailMoreEntry.this, CameraRollActivity.class);  
			 				startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
						}
						else
						{
							folderNotExistsAlert(targetDirector + " folder not exist.\nPlease change CameraRoll Input setting.");
						}
					}
		 		} else {
		 			errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
		 		}
	          }});
		 	// Shown anchored at the bottom; at MATCH_PARENT size it covers the whole activity.
		 	popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		 	
		}else if(strAppDataFileType.equalsIgnoreCase("txt")) {
		 	layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		 	popupView = layoutInflater.inflate(R.layout.termsagreement, null);
		 	// A local final popup hides the field here, so the anonymous listeners below can
		 	// capture it.
		 	final PopupWindow popupWindow = new PopupWindow(popupView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 	
		 	tvTermsAgreement = (TextView) popupWindow.getContentView().findViewById(R.id.textView1);
		 	// Scrolling movement lets long agreement text scroll inside the popup.
		 	tvTermsAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());
		 	tvTermsAgreement.setLinksClickable(true);
 		
		 	File imageFile = new File(getExternalFilesDir(null),"banner/header.png");
		 	if( imageFile.exists() ) {
		 		Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)+"/banner/header.png");
		 	    ImageView myImage = (ImageView) popupWindow.getContentView().findViewById(R.id.imageView1);
		 	    myImage.setImageBitmap(myBitmap);
		 	}
		 	// readTermsAgreement writes into the tvTermsAgreement just taken from this popup.
		 	readTermsAgreement();
	 
		 	btnNoThanks = (Button) popupView.findViewById(R.id.btnNoThanks);
		 	btnNoThanks.setOnClickListener(new View.OnClickListener() {
		 		@Override
			 	public void onClick(View v) {
		 		popupWindow.dismiss();
		 	}});
	 
		 	btnYesAgree = (Button) popupView.findViewById(R.id.btnYesAgree);
		 	btnYesAgree.setOnClickListener(new View.OnClickListener() {
		 		@Override
			 	public void onClick(View v) {
		 		writeToAppLog(" - btnYesAgree before call CameraManager ");
		 		popupWindow.dismiss();
		 		if (takePhotoFirstFg) {
		 			writeToAppLog(" takePhotoFirst");
		 			setPhotoFirstImage();
 			  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 			SharedPreferences.Editor editor = prefs.edit();
	    	        editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	    	        editor.commit();
	    	        setResult(RESULT_OK);
		 			finish();
		 		} else if (uploadPhotosFg || checkCopyToSftpServer) {
		 			if(strPhotoSource.equalsIgnoreCase("Camera"))
					{
						Intent intent = new Intent( EmailMoreEntry.this, CameraActivity.class);  
		 				startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
					}
					else if(strPhotoSource.equalsIgnoreCase("CameraRoll"))
					{
						if(targetDirector.exists())
						{
							Intent intent = new Intent( EmailMoreEntry.this, CameraRollActivity.class);  
			 				startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
						}
						else
						{
							folderNotExistsAlert(targetDirector + " folder not exist.\nPlease change CameraRoll Input setting.");
						}
					}
		 		} else {
		 			 errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
				 }
		 	}});
		 	popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
		}else {
					// No agreement file type is configured, so the agree action runs at once.
					if(takePhotoFirstFg) {
					    	    writeToAppLog(" takePhotoFirst");
					    	  	setPhotoFirstImage();
					    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					 	        SharedPreferences.Editor editor = prefs.edit();
					    	    editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
					    	    editor.commit();
					    	    setResult(RESULT_OK);
					    	    finish();
					}else if( uploadPhotosFg || checkCopyToSftpServer)	{	
						if(strPhotoSource.equalsIgnoreCase("Camera"))
						{
							Intent intent = new Intent( EmailMoreEntry.this, CameraActivity.class);  
			 				startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
						}
						else if(strPhotoSource.equalsIgnoreCase("CameraRoll"))
						{
							if(targetDirector.exists())
							{
								Intent intent = new Intent( EmailMoreEntry.this, CameraRollActivity.class);  
				 				startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
							}
							else
							{
								folderNotExistsAlert(targetDirector + " folder not exist.\nPlease change CameraRoll Input setting.");
							}
						}
					}else {
						 errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP");
			      	}
		}
	}

	/**
	 * Dispatches on the request code used to start each child screen; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);
		switch(requestCode){
	 	case CDefPref.REQCODE_SCAN: 
	 	  if(resultCode == RESULT_OK){
	 		 // data is read without a null check, on the understanding that a RESULT_OK from the
	 		 // scanner carries SCAN_RESULT.
	 		 strBarcode = data.getStringExtra("SCAN_RESULT");
	 		 barcodeField.setText(strBarcode); 
	 	  }
	 	break;
	 	
	 	case CDefPref.REQCODE_CAMERA_ACTIVITY: 
			// A finished photo session clears every field, resets the picker to today and sets the
			// carrier spinner back to its first entry, so the next visitor starts with a blank
			// form.
			if(resultCode == RESULT_OK){
				   emailField.setText("");
				   yearButton.setText("");
				   monthButton.setText("");
				   dayButton.setText("");
				   year = currentYear;
				   month = currentMonth;
				   day = currentDay;
				   firstNameField.setText("");
				   lastNameField.setText("");
				   zipCodeField.setText("");
				   barcodeField.setText("");
				   phoneNoField.setText("");
				   carrierSpinner.setSelection(0);
				   writeToAppLog(" Result OK" + " currentYear" + currentYear + " year="  + year );
			}else if (resultCode == RESULT_CANCELED) {
				writeToAppLog(" Result CANCELED");
			}
			break;
		// Back from the group-ID screen, the camera and group IDs are read again from preferences
		// to rebuild the filename tag, and validation then continues. For example, group 12 with
		// camera ID on and camera 3 gives g12_c3_.
		case CDefPref.REQCODE_GROUP_ID:
		    if(resultCode == RESULT_OK){
		    	  writeToAppLog(" in REQCODE_GROUP_ID Result_OK" );
    	    	  Context context = getApplicationContext();
    	          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	          cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
    	          strCameraID = prefs.getString("pref_camera_id", "");
    	          groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
    	          strGroupID = prefs.getString("pref_group_id", "");
    	          strGroupIdCameraId = "";
    	          if(groupEntryChecked) {
    	        	  strGroupIdCameraId = strGroupIdCameraId + "g" + strGroupID + "_" ;
    	          }
    	          if(cameraIDChecked) {
    	        	  strGroupIdCameraId = strGroupIdCameraId + "c" + strCameraID + "_";
    	          }
    	          isDataEnterCorrect();
		    }else {
			      writeToAppLog(" in REQCODE_GROUP_ID Result_OCANCEL" );
			}
		    break;
		// Same reset as after a camera session.
		case CDefPref.REQCODE_CAMERAROLL: 
			if(resultCode == RESULT_OK){
				  emailField.setText("");
				   yearButton.setText("");
				   monthButton.setText("");
				   dayButton.setText("");
				   year = currentYear;
				   month = currentMonth;
				   day = currentDay;
				   firstNameField.setText("");
				   lastNameField.setText("");
				   zipCodeField.setText("");
				   barcodeField.setText("");
				   phoneNoField.setText("");
				   carrierSpinner.setSelection(0);
				   writeToAppLog(" CameraRoll-Result OK" + " currentYear" + currentYear + " year="  + year );
			}else if (resultCode == RESULT_CANCELED) {
				writeToAppLog(" CameraRoll-Result CANCELED");
			}
			break;
	  }
	}
		
	/**
	 * Returns 0 when the chosen birth date makes the person at least strMinAge years old today,
	 * and 1 otherwise. The year decides unless birth year plus the minimum equals the current
	 * year; then the month decides, then the day, and a birthday falling exactly today passes. For
	 * example, with minimum 13 and a birth year 13 years back, a later birth month gives 1 and an
	 * earlier one gives 0.
	 */
	private int compareDate(String strMinAge) {
		 int ret;
		 if( strMinAge.equalsIgnoreCase("None") ){
			 writeToAppLog(" minAge is None, don't need check age");
			 ret = 0;
		 }else{
			 int minAge;
			 // Integer.valueOf throws NumberFormatException for a setting that is neither None nor
			 // a number.
			 minAge = Integer.valueOf(strMinAge);
			 if( currentYear > year + minAge ){
				 ret = 0;
		    }else if( currentYear < year + minAge ){
		 	 	 ret = 1;
			 }else {
		 		 if(currentMonth > month) {
		 			 ret = 0;
		 			writeToAppLog("in month > " + "ret = " + ret + "\ncurrent month = " + currentMonth + " SelMonth = " + month);
		 		 }else if(currentMonth < month) {
		 			 ret = 1;
		 			writeToAppLog("in month < " + "ret = " + ret + "\ncurrent month = " + currentMonth + " SelMonth = " + month);
		 		 }else {
		 			 if(currentDay >= day) {
		 				 ret = 0;
		 				writeToAppLog("in month = " + "day > " + "ret = " + ret + "\ncurrent day = " + currentDay + " SelDay = " + day );
		 			 }else {
		 				 ret = 1;
		 				writeToAppLog("in month = " + "day <= " + "ret = " + ret + "\ncurrent day = " + currentDay + " SelDay = " + day );
		 			 }
		 		 }
		 	}
		}
		writeToAppLog("in compareDate" + " ret = " + ret + "\ncurrent date = " + currentYear + "-" + currentMonth + "-" + currentDay);
		writeToAppLog("selected date = " + year + "-" + month + "-" + day);
		return ret;
	}

	/**
	 * Confirm dialog for the photo-first path; it differs from confirmAlert only in its fixed OK
	 * label and its log text. It cannot be cancelled, so one of the two buttons must be chosen.
	 */
	private void confirmAlertPhotoFirst() {
			writeToAppLog(" -confirmAlert");
			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle("");
			ad.setMessage("Please Confirm All Info is Accurate")
			  .setCancelable(false)
			  .setPositiveButton("OK",
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					  addToList();
					  writeToAppLog(" after addtoList");
					  writeToAppLog(" Please Confirm all info is accurate - OK");
					  editAgainFg = false;
					  displayTermsAgreement();
				}})
			  .setNegativeButton("Edit Again",
				 new DialogInterface.OnClickListener() {
					// Edit Again only closes the dialog. The customer ID that isDataEnterCorrect
					// already saved stays in preferences until the next successful validation
					// overwrites it.
					public void onClick(DialogInterface dialog, int id) {
					  writeToAppLog(" Please Confirm all info is accurate - Edit again");
					  editAgainFg = true;
					  dialog.cancel();
			   }});

			AlertDialog alertDialog = ad.create();	
			alertDialog.getWindow().setGravity(Gravity.BOTTOM);
			alertDialog.show();
	}
		
	/**
	 * Builds an indented UTF-8 XML record under a data root: location, key and account first, then
	 * name and capture time when given. A user block inside userdata follows with the personal
	 * fields, then code, email and emails. Null arguments drop their tags, and an empty email or
	 * phone is dropped too. The first name appears both at the top level and inside user.
	 */
	private void writeXml(String account, String locationID, String code, String email, String emails, String capturetime, String dob, String name, String lastname, String zipcode, String carrier, String phone) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Standard XmlPull feature flag that turns on indented output.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			// Writes the XML declaration with standalone set to yes.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "data");

			serializer.startTag("", "locationid");
			serializer.text(locationID);
			serializer.endTag("", "locationid");

			serializer.startTag("", "keypw");
			serializer.text("YOUR_KEYPW");
			serializer.endTag("", "keypw");

			serializer.startTag("", "account");
			serializer.text(account);
			serializer.endTag("", "account");
					
			if( name != null ) {
			  serializer.startTag("", "name");
			  serializer.text(name);
			  serializer.endTag("", "name");
			}
			if( capturetime != null ) {
				serializer.startTag("", "capturetime");
				serializer.text(capturetime);
				serializer.endTag("", "capturetime");
			}
			// The userdata/user wrapper opens when any personal value is non-null, and the closing
			// tags at the end use the same test, so the tags always balance.
			if( dob != null || email != null || name != null || lastname != null || zipcode != null || carrier != null || phone != null) {
				  serializer.startTag("", "userdata");
				  serializer.startTag("", "user");	 
			}
			if( dob != null ) {
			  serializer.startTag("", "dob");
			  serializer.text(dob);
			  serializer.endTag("", "dob");
			}
			if( email != null && email.length() != 0) {
			   serializer.startTag("", "email");
			   serializer.text(email);
			   serializer.endTag("", "email");	
			}
			if( name != null ) {
			  serializer.startTag("", "name");
			  serializer.text(name);
			  serializer.endTag("", "name");
			}
			if( lastname != null ) {
			  serializer.startTag("", "lastname");
			  serializer.text(lastname);
			  serializer.endTag("", "lastname");
			}
			if( zipcode != null ) {
			  serializer.startTag("", "zipcode");
			  serializer.text(zipcode);
			  serializer.endTag("", "zipcode");
			}
			if( carrier != null ) {
			  serializer.startTag("", "carrier");
			  serializer.text(carrier);
			  serializer.endTag("", "carrier");
			}
			if( phone != null && phone.length() != 0 ) {
			  serializer.startTag("", "phone");
			  serializer.text(phone);
			  serializer.endTag("", "phone");
			}
			if( dob != null || email != null || name != null || lastname != null || zipcode != null || carrier != null || phone != null) {
			  serializer.endTag("", "user");
			  serializer.endTag("", "userdata");
			}
			serializer.startTag("", "code");
			serializer.text(code);
			serializer.endTag("", "code");
					
			if( email != null && email.length() != 0) {
			  serializer.startTag("", "email");
			  serializer.text(email);
			  serializer.endTag("", "email");
			}
			if( emails != null && email.length() != 0) {
			  serializer.startTag("", "emails");
			  serializer.text(emails);
			  serializer.endTag("", "emails");
			}

			serializer.endTag("", "data");
			serializer.endDocument();
		} catch (Exception e) {
			  throw new RuntimeException(e);
		}

		String XmlText = writer.toString();
		File file = new File(getExternalFilesDir(null),"tmp.xml");
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// the declared encoding. Opening without append overwrites tmp.xml, so it only ever
			// holds the latest record.
			outStream.write(XmlText.getBytes());
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		writeToLog(XmlText);
	}

	/**
	 * Appends one record per call to log/CollectedDataFile.txt, wrapped as timestamp => [{ xml }]
	 * with CRLF line endings, so the file keeps every record written. If the log folder is
	 * missing, the open fails and the record is only printed as a stack trace.
	 */
	private void writeToLog(String strXml) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
		File file = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((dateTime + " => [{\r\n").getBytes());
            fos.write(strXml.getBytes());
            fos.write("\r\n}]\r\n".getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
		
	/**
	 * Modal warning with a single OK. It cannot be cancelled, so Back cannot dismiss it.
	 */
	private void errorMsgAlert(String strMsg) {
			writeToAppLog(" -errorMsgAlert" + " strMsg=" + strMsg );
			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle("Warning");
			ad.setMessage(strMsg)
			  .setCancelable(false)
			  .setPositiveButton("OK",
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			   }});

			AlertDialog alertDialog = ad.create();
			alertDialog.getWindow().setGravity(Gravity.BOTTOM);
			alertDialog.show();
	}

	/**
	* Refreshes the date of birth buttons on configuration change
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			// A non-empty year button shows that a date has been accepted, so the buttons are
			// refreshed only after one has been picked. They get the same padded format the picker
			// listener uses.
			if( dobOnOff && yearButton.getText().length() != 0 ) {
				yearButton.setText(Integer.toString(year));
				if( month + 1 < 10 ) {
					 monthButton.setText("0" + Integer.toString(month + 1));
				}else {
					 monthButton.setText(Integer.toString(month + 1));
				}
				if( day < 10 ) {
					dayButton.setText("0" + Integer.toString(day));
				}else {
					dayButton.setText(Integer.toString(day));
				}
			}
	}

	/**
	 * Validates the whole form and trims each field in place. On success it saves the customer ID
	 * and opens the matching confirm dialog. On failure it reports only the first problem, in this
	 * order: email/barcode presence, email format, barcode length, date of birth, first name, last
	 * name, zip, phone, carrier. The per-field flags are 1 for ok and -1 or -2 for missing; email
	 * and barcode use 0 for absent and 2 for malformed.
	 */
	private void isDataEnterCorrect() {
		
		int dobFg = 1;
	    int firstnameFg = 1;
	    int lastnameFg = 1;
	    int zipcodeFg = 1;
	    int phonenoFg = 1;
	    int carrierFg = 1;
	    int haveEmail;
	    int haveBarcode;
	    
		if(dobOnOff) {
			     	// strDob is month, day and year from the picker fields as MMDDYYYY; for
			     	// example, zero-based month 0 and day 7 give 0107 followed by the four-digit
			     	// year.
			     	if( day < 10 ) {
				       strDobDay = "0" + Integer.toString(day);
				 } else {
			           strDobDay = Integer.toString(day);
			        }
				    if( month + 1 < 10 ) {
				       strDobMonth = "0" + Integer.toString(month + 1);
					 } else {
			           strDobMonth = Integer.toString(month + 1);
				     }
				     strDobYear = Integer.toString(year);
				     strDob = strDobMonth + strDobDay + strDobYear;	

		     // The picker fields always hold a date (today by default), so blank button text is
		     // the only sign that no date has been accepted yet.
		     String strYear = (String) yearButton.getText();
	         String strMonth = (String) monthButton.getText();
	         String strDay = (String) dayButton.getText(); 			  

			 if(strYear.equalsIgnoreCase("") || strMonth.equalsIgnoreCase("") || strDay.equalsIgnoreCase("") ) {
					  dobFg = -1;
			 }			  
		}

        strEmail = emailField.getText().toString();
        strEmail = strEmail.trim();
        emailField.setText(strEmail);
        // haveEmail is 0 when empty, 1 when valid and 2 when invalid.
        if( emailField.getText().toString().length() != 0 ) {
         	haveEmail = 1; 
         	if( isEmailValid(strEmail) == false) {
         		haveEmail = 2;
        	}else {
        		haveEmail = 1;
            }
        }else {
        	 haveEmail = 0;
         }
		
        strBarcode = barcodeField.getText().toString();
        strBarcode = strBarcode.trim();
        barcodeField.setText(strBarcode);
        // haveBarcode is 0 when empty, 2 when shorter than 4 characters and 1 otherwise; for
        // example, 123 gives 2 and 1234 gives 1.
        if( strBarcode.length() == 0 ) {
        	 haveBarcode = 0;
        }else if( strBarcode.length() < 4){
        	 haveBarcode = 2;
        }else {
        	 haveBarcode = 1;
        }
        
        // A field is read only when its row is on. An Optional or any other non-Required type
        // accepts empty text.
        if( firstnameOnOff ) {
        	strFirstName = firstNameField.getText().toString();
        	strFirstName = strFirstName.trim();
        	firstNameField.setText(strFirstName);
        	if( strFirstName.length() == 0 && strFirstnameEntryType.equalsIgnoreCase("Required")) {
        		firstnameFg = -1;
        	}
        	writeToAppLog("firstnameFg=" + firstnameFg);
        }
        if( lastnameOnOff ) {
        	strLastName = lastNameField.getText().toString();
        	strLastName = strLastName.trim();
        	lastNameField.setText(strLastName);
        	if( strLastName.length() == 0 && strLastnameEntryType.equalsIgnoreCase("Required")) {
        		lastnameFg = -1;
        	}
        	writeToAppLog("lastnameFg=" + lastnameFg);
        }
        if( zipcodeOnOff ) {
        	strZipCode = zipCodeField.getText().toString();
        	strZipCode = strZipCode.trim();
        	zipCodeField.setText(strZipCode);
        	if( strZipCode.length() == 0 && strZipcodeEntryType.equalsIgnoreCase("Required")) {
        		zipcodeFg = -1;
        	}
        	writeToAppLog("zipcodeFg=" + zipcodeFg);
        }
        if( phonenoOnOff ) {
        	strPhoneNo = phoneNoField.getText().toString();
        	strPhoneNo = strPhoneNo.trim();
        	phoneNoField.setText(strPhoneNo);
        	if( strPhoneNo.length() == 0 && strPhonenoEntryType.equalsIgnoreCase("Required")) {
        		phonenoFg = -1;
        	}
        	writeToAppLog("phonenoFg=" + phonenoFg);
        }
        // strCarrierName comes from the spinner or from the Other text box. When it is empty, the
        // text box is read now in case Enter was never pressed there.
        if( carrierOnOff ) {
        	if(strCarrierName.equalsIgnoreCase("")){
        		strCarrierName = carrierNameField.getText().toString();
        		strCarrierName = strCarrierName.trim();
        		carrierNameField.setText(strCarrierName);
        	}
        	strCarrierName = strCarrierName.trim();
        	
        	 if(!strCarrierName.equalsIgnoreCase("")){
         		writeToAppLog(" strCarrierName != blank");
         	}else {
         		writeToAppLog(" strCarrierName == blank");
         	}
        	
        	// Position 0 fails a required carrier with -2 even if a name exists; an empty name
        	// under Other fails with -1.
        	if( carrierListPosition == 0 && strCarrierEntryType.equalsIgnoreCase("Required") ) {
        		carrierFg = -2;
        	}else if(strCarrierName.equalsIgnoreCase("") && strCarrierEntryType.equalsIgnoreCase("Required") ) {
        		carrierFg = -1;
        	}
        	writeToAppLog("carrierFg=" + carrierFg);
        }

		tvTermsAgreement = (TextView) findViewById(R.id.textView1);
		btnNoThanks = (Button) findViewById(R.id.btnNoThanks);
		btnYesAgree = (Button) findViewById(R.id.btnYesAgree);
    	// Passes when at least one of email or barcode is valid, neither is malformed and every
    	// other flag is positive. For example, a valid email with a 3-character barcode fails on
    	// the barcode, while an empty email with barcode 1234 passes.
    	if( (haveEmail == 1 || haveBarcode == 1) && (haveEmail != 2 && haveBarcode != 2 ) && dobFg > 0 && firstnameFg > 0 && lastnameFg > 0 && zipcodeFg >0 && phonenoFg > 0 && carrierFg > 0) {
    		  tvEnterEmailFirstName.setBackgroundDrawable(null);
 			  tvEnterEmailFirstName.setText("");
 			  writeToAppLog(" - doneButton email=" + emailField.getText().toString() + " dob= " + strDob + " firstname= " + strFirstName + "carrier=" + strCarrierName );
      		  Context context = getApplicationContext();
              SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
              SharedPreferences.Editor editor = prefs.edit();
 			  // The customer ID stored under CDefPref.PREF_CUSTOMER_ID is email,barcode when both
 			  // are present, otherwise whichever one is present.
 			  if( strEmail.length() != 0 && strBarcode.length() != 0 ) {
 				 editor.putString(CDefPref.PREF_CUSTOMER_ID, strEmail + "," + strBarcode);
 				 writeToAppLog(TAG + " - save customer ID to pref. emailsAndBacode =  " + strEmail + "," + strBarcode);
 			   }else if( emailField.getText().toString().length() != 0 ) {
 				 editor.putString(CDefPref.PREF_CUSTOMER_ID, emailField.getText().toString());
 				 writeToAppLog(TAG + " - save customer ID to pref. emails =  " + emailField.getText().toString());
    		   } else if( barcodeField.getText().toString().length() != 0  ) {
    		     editor.putString(CDefPref.PREF_CUSTOMER_ID, strBarcode);
    		     writeToAppLog(" - save customer ID to pref. barcode =  " + strBarcode);
    		   }else {
    			 editor.putString(CDefPref.PREF_CUSTOMER_ID, emailField.getText().toString());
    		     writeToAppLog(" - save customer ID to pref. (no email and barcode) emails =  " + emailField.getText().toString());
    		   }
    		   editor.commit();
    		   // The photo-first dialog is used when the scan-prompt setting says TakePhotoFirst
    		   // or the photo-first option is on. Otherwise the OK label names what agreeing will
    		   // start.
    		   if( strScanIdPromptMe.equalsIgnoreCase("TakePhotoFirst") ){
					  confirmAlertPhotoFirst();
			   } else if(takePhotoFirstFg) {
					  confirmAlertPhotoFirst();	   
			   } else if(strPhotoSource.equalsIgnoreCase("Camera") ) {
				  confirmAlert("Take Photo ...");
			   } else {
				  confirmAlert("Session Start ...");
			   }
       } else {
    		  tvEnterEmailFirstName.setBackgroundColor(Color.RED);
		    // Messages follow the same priority as the flags, so each press reports one problem.
		    if( haveEmail == 0 && haveBarcode == 0) {
		    	tvEnterEmailFirstName.setText("You must enter email address or barcode");
	        	writeToAppLog(" - DoneButton - You must enter email address or barcode");
	        	errorMsgAlert("You must enter email address or barcode");
	        }else if( haveEmail == 2) {
	        	 tvEnterEmailFirstName.setText("Invalid email address");
	        	 writeToAppLog(" - DoneButton - Invalid email address");
	        	 errorMsgAlert("Invalid email address");
	        }else if( haveBarcode == 2) {
	        	 tvEnterEmailFirstName.setText("Min 4 character. Please enter again.");
	        	 writeToAppLog(" Barcode Min 4 character. Please enter again.");
	        	 errorMsgAlert("Min 4 character. Please enter again.");
	        } else if( dobFg < 0 ){
	        	 tvEnterEmailFirstName.setText("Please enter date of birth");
	        	 writeToAppLog(" - DoneButton - Please enter date of birth");
	        	 errorMsgAlert("Please enter date of birth");
	        }else if( firstnameFg < 0 ){
	        	 tvEnterEmailFirstName.setText("You must enter first name");
	        	 writeToAppLog(" - DoneButton - You must enter firstname");
	        	 errorMsgAlert("You must enter first name");
	        }else if( lastnameFg < 0 ){
	        	 tvEnterEmailFirstName.setText("You must enter last name");
	        	 writeToAppLog(" - DoneButton - You must enter lastname");
	        	 errorMsgAlert("You must enter last name");
	        }else if( zipcodeFg < 0 ){
	        	 tvEnterEmailFirstName.setText("You must enter zip code");
	        	 writeToAppLog(" - DoneButton - You must enter zipcode");
	        	 errorMsgAlert("You must enter zip code");
	        }else if( phonenoFg < 0 ){
	        	 tvEnterEmailFirstName.setText("You must enter phone no");
	        	 writeToAppLog(" - DoneButton - You must enter phone no");
	        	 errorMsgAlert("You must enter phone no");
	        }else if( carrierFg < 0 ){
	        	 if( carrierFg == -2 ) {
	        		 tvEnterEmailFirstName.setText("You must select Carrier");
		        	 writeToAppLog(" - DoneButton - You must select Carrier");
		        	 errorMsgAlert("You must select Carrier");
	        	 }else {
		        	 tvEnterEmailFirstName.setText("You must enter Carrier");
		        	 writeToAppLog(" - DoneButton - You must enter Carrier");
		        	 errorMsgAlert("You must enter Carrier");
	        	 }
	        }else {
	           tvEnterEmailFirstName.setText("You must enter all field");
	           writeToAppLog(" - DoneButton - You must enter all field");
	           errorMsgAlert("You must enter all field");
      }}
	}
	
	/**
	 * Builds the lookup URL with account and barcode URL-encoded and runs it on a fresh task,
	 * cancelling one still in flight. UTF-8 is always supported, so the encoding catch only
	 * returns quietly.
	 */
	private void isBarcodeExist() {
		String strUrl;
		try {
			strUrl = "http://upload.imagehost.example/preview/images?photographer=" + URLEncoder.encode(account, "UTF-8") + "&code=" + URLEncoder.encode(strBarcode, "UTF-8") + "&rtype=xml";
		} catch (UnsupportedEncodingException e) {
			return;
		}
		
		if ( barcodeInServer != null) {
			 // cancel(true) interrupts the old lookup. A cancelled AsyncTask gets onCancelled
			 // instead of onPostExecute, so its result never reaches validation.
			 barcodeInServer.cancel( true );
	         barcodeInServer = null;
	    }
		if (barcodeInServer == null) {
       	  // A new AsyncTask is created each time, because one instance can be executed only once.
       	  barcodeInServer = new isBarcodeInServer();
       	  barcodeInServer.execute( strUrl );
        }
	}
	
	/**
	 * Reads the stream byte by byte to the end and decodes it with the default charset. Any read
	 * error gives an empty string, and the caller closes the stream.
	 */
	private String readStream(InputStream is) {         
		String s = ""; 
		try { 
			ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
			int i = is.read(); 
			while(i != -1) { 
			   bo.write(i); 
			   i = is.read(); 
			} 
			s = bo.toString(); 
		} catch (IOException e) { 
			return ""; 
		} 
		return s; 
	} 

	/**
	 * Runs the barcode lookup off the UI thread and reports back on it. status starts at 99 and
	 * becomes 0 for an HTTP 200 reply or 1 for any other code; an exception leaves it at 99. The
	 * body is only logged, so any 200 reply is treated as an existing barcode.
	 */
	private class isBarcodeInServer extends AsyncTask<String, String, Integer> {
		private int status = 99;
		@Override
		protected Integer doInBackground(String... urls) {
			writeToAppLog(" - isBarcodeInServer ikey: " + urls[0]);
			String strXmlResponse;
    	  
			try {
				URL url = new URL(urls[0]);
				URLConnection connection = url.openConnection();
				// 20-second limits on both connecting and reading bound how long the main-button
				// flow waits on an unreachable server.
				connection.setConnectTimeout(20000);  /*connect timeout 20 seconds*/
				connection.setReadTimeout(20000);
				publishProgress("Connecting...");
        	    
				// The cast relies on the http URL that isBarcodeExist always builds.
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = httpConnection.getInputStream();
					if( in != null ){
						strXmlResponse = readStream(in);
						publishProgress(" isBarcodeInServer - URL connect - inputStream - " + strXmlResponse);
						in.close();
					}
					status = 0;
				} else {
					publishProgress(" responseCode not HTTP_OK responseCode=" + responseCode);
					status = 1;
				}
				httpConnection.disconnect();
        	   
			}catch (MalformedURLException e) {
				e.printStackTrace();
				publishProgress(" malformedURLException e=" + e.toString());
			}catch (IOException e) {
				e.printStackTrace();
				publishProgress("IOException e=" + e.toString());
			}
       	  return status;    
		}
    
		@Override
		protected void onPostExecute(final Integer result) {
			writeToAppLog("onPostExecute");
			// Reads the status field rather than result; both hold the same value. 0 asks whether
			// to reuse the barcode, while a non-200 reply or a network error lets validation go
			// on.
			if( status == 0) {
				barcodeExistAlert();
			}else {
				isDataEnterCorrect();
			}
		}    

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress strings are only logged, on the UI thread.
			writeToAppLog(" - isBarcodeInServer-DoInBackground - onProgressUpdate - " + values[0]);
		}
	}
	
	/**
	 * Use Same barcode goes on to validation with the barcode unchanged. ReEnter closes the dialog
	 * so the user can edit the barcode and press the button again.
	 */
	private void barcodeExistAlert() {
		writeToAppLog(" -barcodeExistAlert");
		 AlertDialog.Builder ad = new AlertDialog.Builder(this);

		  ad.setTitle("");
		  ad.setMessage("Barcode exist")
		  .setCancelable(false)
		  .setPositiveButton("Use Same barcode",
			 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				  writeToAppLog("Use Same barcode, call isDataEnterCorrect");
				  isDataEnterCorrect();
			}})
		  .setNegativeButton("ReEnter",
			 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				  writeToAppLog("ReEnter");
				  dialog.cancel();
		 }});

		AlertDialog alertDialog = ad.create();	
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
		
	/**
	 * positiveLabel names what agreeing starts, Take Photo or Session Start. The positive button
	 * writes the record and shows the agreement; Edit Again returns to the form.
	 */
	private void confirmAlert(final String positiveLabel) {
			writeToAppLog(" -confirmAlert");
			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle("");
			ad.setMessage("Please Confirm All Info is Accurate")
			  .setCancelable(false)
			  .setPositiveButton(positiveLabel,
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					  addToList();
					  writeToAppLog(" after addtoList");
					  writeToAppLog(" Please Confirm all info is accurate - Take Photo");
					  editAgainFg = false;
				      displayTermsAgreement();
					}})
			  .setNegativeButton("Edit Again",
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					  writeToAppLog(" Please Confirm all info is accurate - Edit again");
					  editAgainFg = true;
					  dialog.cancel();
			}});
		 
			AlertDialog alertDialog = ad.create();	
			alertDialog.getWindow().setGravity(Gravity.BOTTOM);
			alertDialog.show();
	}

	/**
	 * Moves every .jpg from the temporary upload folder into the upload folder, renamed with "s-"
	 * plus the group/camera tag. It copies tmp.xml beside each photo as a same-named .xml. With
	 * SFTP copy on, it also moves the originals the same way. It is reached only on the
	 * photo-first path. tmp.xml must already hold
	 * this customer's record, which is why addToList runs before the agreement is shown.
	 */
	private void setPhotoFirstImage() {  
		writeToAppLog(" in setPhotoFirstImage");
		writeToAppLog(" strSDPath="+strSDPath);
		
		File dir = new File(strSDPath + PHOTO_UPLOAD_DIR_TMP);
		File[] list = dir.listFiles();
		
		Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the group ID is read again here. cameraIDChecked stays false unless the group-ID
        // screen has returned during this activity, so the camera part is usually left out.
        strGroupID = prefs.getString("pref_group_id", "");
        strGroupIdCameraId = "";
        if(groupEntryChecked) {
      	  strGroupIdCameraId = strGroupIdCameraId + "g" + strGroupID + "_" ;
        }
        if(cameraIDChecked) {
      	  strGroupIdCameraId = strGroupIdCameraId + "c" + strCameraID + "_";
        }
		
			 // Move each photo to the upload folder and copy the data XML beside it
			 for( int i = 0 ; i < list.length; i++ )
			 {   String strName = list[i].getName();
				 writeToAppLog(" strName=" + strName);
			     // strSub drops the last four characters, the .jpg extension; for example,
			     // img01.jpg with tag g7_ pairs s-g7_img01.jpg with s-g7_img01.xml.
			     String strSub = strName.substring(0, strName.length() - 4);
			     if( strName.endsWith(".jpg") )
			     {
			    	 File fileFrom = list[i];
			    	 File fileTo = new File(strSDPath,PHOTO_UPLOAD_DIR + "/s-" + strGroupIdCameraId +strName);
			    	 writeToAppLog(" from=" + fileFrom.getAbsolutePath() + " to=" + fileTo.getAbsolutePath());
			    	 // The move is a rename, so source and target must be on the same volume; both
			    	 // sit under strSDPath.
			    	 fileFrom.renameTo(fileTo);
			    	 File fileFrom1 = new File( getExternalFilesDir(null), "tmp.xml");
			    	 File fileTo1 = new File(strSDPath,PHOTO_UPLOAD_DIR + "/s-" + strGroupIdCameraId +strSub + ".xml");
			    	 copyFile(fileFrom1,fileTo1);
			 	 }
			 }
		// Originals get the same s- and tag prefix but no XML copy.
		if(checkCopyToSftpServer) {
			final File dirSftpTmp = new File(strSDPath+PHOTO_ORG_DIR_TMP);
			File[] listSftpTmp = dirSftpTmp.listFiles();
			for( int i = 0 ; i < listSftpTmp.length; i++ )
			 {   String strName = listSftpTmp[i].getName();
				 writeToAppLog(" strName=" + strName);
			     String strSub = strName.substring(0, strName.length() - 4);
			     if( strName.endsWith(".jpg") )
			     {
			    	 File fileFrom = listSftpTmp[i];
			    	 File fileTo = new File(strSDPath,PHOTO_ORG_DIR + "/s-" + strGroupIdCameraId +strName);
			    	 writeToAppLog(" from=" + fileFrom.getAbsolutePath() + " to=" + fileTo.getAbsolutePath());
			    	 fileFrom.renameTo(fileTo);
			 	 }
			 }
		}
	}
	
	/**
	 * Copies in 2 KB chunks, and the nested finally blocks close the output and then the input
	 * even when a write fails. An I/O error is logged and shown in a warning rather than thrown,
	 * so the caller's loop goes on to the next photo.
	 */
	private void copyFile(File src, File dst) {
		  writeToAppLog("copyFile"+ " src=" + src.getAbsolutePath() + " dst=" + dst.getAbsolutePath());
		  try {
		    FileInputStream in = new FileInputStream(src);
		    try {
		      FileOutputStream out = new FileOutputStream(dst);
		      try {
		        byte[] buf = new byte[2048];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		      } finally {
		        out.close();
		      }
		    } finally {
		      in.close();
		    }
		  } catch (final IOException e1) {
		    e1.printStackTrace();
		    writeToAppLog("copyFile"+ " error e=" + e1.toString());
		    writeToSdErrorMsgAlert("RetakeUse - copyFile error e=" + e1.toString());
		  }
	}
		
	/**
	 * Unlike errorMsgAlert, this warning can be cancelled, so Back also dismisses it.
	 */
	private void writeToSdErrorMsgAlert(String strMsg) {
		 writeToAppLog(" -writeToSdErrorMsgAlert" + " strMsg=" + strMsg );
		 AlertDialog.Builder ad = new AlertDialog.Builder(this);

		 ad.setTitle("Warning");
		 ad.setMessage(strMsg)
		 .setPositiveButton("OK",
			 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			   }});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}
	
	/**
	 * Recomputes strSDPath, as onCreate does. Deletes files
	 * only in the temporary upload folder; the temporary originals folder is left alone.
	 */
	private void deletePhotoTmpFiles() {
		Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false );
        if( bSaveToExtSD )
        {
			strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
        }
        else
        {
        	File sdFile = this.getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
        }
		// Each entry is resolved again by name under the temporary upload folder and deleted only
		// if it still exists; each result is logged.
		File dir = new File(strSDPath + PHOTO_UPLOAD_DIR_TMP);
		File[] list = dir.listFiles();
		if(list.length > 0) {
			writeToAppLog(" photoTmp has file - will deleted" + " strSDPath=" + strSDPath);
		    for( int i = 0 ; i < list.length; i++ ) {
		    	File file = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP + "/" + list[i].getName());
				if (file.exists()) {
				   boolean ret = file.delete();
				   writeToAppLog(" ret=" + ret + " delete file=" + list[i].getName());
				}
		    }
		} else {
			writeToAppLog(" photoTmp no file");
		}
	}
	
	 /**
	  * Warning that can be cancelled, used when the camera-roll folder is missing.
	  */
	 private void folderNotExistsAlert(String strMsg) {
			 writeToAppLog(" -folderNotExistsAlert" + " strMsg=" + strMsg );
			 AlertDialog.Builder ad = new AlertDialog.Builder(this);

			 ad.setTitle("Warning");
			 ad.setMessage(strMsg)
			 .setPositiveButton("OK",
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				   }});

			AlertDialog alertDialog = ad.create();
			alertDialog.getWindow().setGravity(Gravity.BOTTOM);
			alertDialog.show();
	}

	/**
	 * Appends one timestamped line to log/Application.log, followed by a blank line from the
	 * embedded CRLF. PrintWriter does not throw on write errors, so only the open can fail; a
	 * missing log folder drops the message after a stack trace.
	 */
	private void writeToAppLog(String msg) {
			  SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
			  String dateTime = s.format(new Date());
			  File file = new File(getExternalFilesDir(null), "log/Application.log");
			  try {
			    FileOutputStream fos = new FileOutputStream(file, true);
			    PrintWriter pw = new PrintWriter(fos);
			    pw.println(dateTime + ": " + TAG + msg + "\r\n");
			    pw.flush();
			    pw.close();
			  } catch (FileNotFoundException e) {
				  e.printStackTrace();
			  }
	}
	
	/**
	 * The position feeds the required-carrier check, and the item text becomes strCarrierName.
	 * Choosing Other blanks the name and reveals the free-text row, so isDataEnterCorrect reads
	 * the typed name instead.
	 */
	public class CarrierOnItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			carrierListPosition = pos;
			strCarrierName = parent.getItemAtPosition(pos).toString();
			if( strCarrierName.equalsIgnoreCase("Other") )
			{
				strCarrierName = "";
				carrierNameField.setVisibility(View.VISIBLE);
				clearCarrierNameButton.setVisibility(View.VISIBLE);
		    }
		    else
		    {
			    carrierNameField.setVisibility(View.INVISIBLE);
			    clearCarrierNameButton.setVisibility(View.INVISIBLE);
		    }
			
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	/**
	 * Short toast helper; it is static, so the caller passes the context in.
	 */
	public static void toastIt(Context context, String msg) {
		  int duration = Toast.LENGTH_SHORT;
		  Toast toast = Toast.makeText(context, msg, duration);
		  toast.show();
	}
	
}
