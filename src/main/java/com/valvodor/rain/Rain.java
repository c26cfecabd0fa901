/*
 * Runs the sign-in screen. It checks the typed or QR-scanned account and location against a
 * server, caches the server's banner, frame, template and settings files, and then opens MainMenu.
 * onCreate loads every setting from the default SharedPreferences, writes it back with defaults
 * filled in, and exports it to log/prefence.xml; it also chooses the storage root (app external
 * files dir or an external SD card) and publishes it as PREF_SD_PATH. getAccount starts the
 * getAccountData task, which parses the XML reply, stores the confirmed credentials and downloads
 * files into the banner directory; its onPostExecute picks MainMenu, a settings dialog or a
 * network-failure dialog. onResume prunes old dated photo folders, rotates large log files, shows
 * pending upload and SFTP counts, and starts UploadService and SftpShareService with receivers
 * that update those counts until onPause unregisters them. Almost every step appends a timestamped
 * line to log/Application.log through writeToAppLog.
 */
package com.valvodor.rain;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Rain extends Activity {

	//Request Activities
	private static final String TAG = "PhptoTouch - Rain ";
	/**
	 * Request code for the settings screen opened from the "Settings" item added in
	 * onCreateOptionsMenu. MENU_SETTINGS also equals 1, so a result from either settings entry
	 * reaches the SHOW_PREFERENCES branch of onActivityResult, which re-applies the sign-in lock.
	 */
	private static final int SHOW_PREFERENCES = 1;
	/**
	 * Connect timeout in milliseconds (5 * 1000 = 5 s). Every request in getAccountData and
	 * downloadUrlFromServer sets it on its own new connection; no read timeout is set in this
	 * class.
	 */
	private static final int HTTP_TIMEOUT = 5 * 1000;
	/**
	 * Intent action for an installed scanner app. It is used only when the barcode reader
	 * preference is "3rd Party App"; otherwise the in-app ZxingBarcodeReader activity is started.
	 * Both return the text in the SCAN_RESULT extra.
	 */
	private static final String barcodeIntent = "com.google.zxing.client.android.SCAN";

	/**
	 * Item id for the plain "Settings" entry added in onCreateOptionsMenu; handled in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 1;

	private Button signInButton;
	private Button signInQRCodeButton;
	private TextView loadStatus;
	private TextView uploadStatus;

	//authenticate user information
	private Button clearButton;
	private EditText accountNameField;
	private Button clearLocationButton;
	private EditText locationIdField;

	//Settings Variables
	private boolean showProgress;

	/**
	 * Set by deleteBannerFiles to <external files dir>/banner. doInBackground calls
	 * deleteBannerFiles before any download, and downloadUrlFromServer and the template and
	 * settings steps dereference this field, so that order must be kept.
	 */
	private File dirBanner;
	/**
	 * These File fields are passed into downloadUrlFromServer as its file argument. That method
	 * builds its own File when the banner directory exists, and Java parameter reassignment does
	 * not write back, so these fields are not updated by it.
	 */
	private File headerFile;
	private File frameFile;
	private File pframeFile;
	private File altFrameFile;
	private File altPframeFile;
	private File appDataFile;
	private File backgroundFile;

	private File tepLandscapeGraphicFile;
	private File tepPortraitGraphicFile;

	/**
	 * URLs and values parsed from the authorize reply. doInBackground resets all but
	 * strCustomXMLSettingsUrl to null at the start of each run, so an element missing from the
	 * reply makes downloadUrlFromServer delete the matching cached file.
	 */
	private String header = null;
	private String frame = null;
	private String pframe = null;
	private String strAltframe = null;
	private String strAltpframe = null;
	private String strBackgroundUrl = null;
	private String strTeplateUrl = null;
	private String strCustomSettingsUrl = null;
	/**
	 * Unlike the other URL fields above, this one is not cleared at the start of doInBackground,
	 * so within one activity instance it keeps the value of an earlier sign-in when a later reply
	 * has no customxmlsettings element.
	 */
	private String strCustomXMLSettingsUrl = null;
	/**
	 * Extension of the appdata URL, taken as the text after the last dot: ".../info.html" gives
	 * "html". It names banner/appdata.<ext> and is stored under PREF_APP_DATA_TYPE.
	 */
	private String strAppDataFileType;

	/**
	 * Field copy of the preferences. saveSharedPreferencesToXml assigns it during onCreate and
	 * doInBackground assigns it again; downloadUrlFromServer reads only this field, so it must be
	 * assigned before any download runs.
	 */
	private SharedPreferences prefs;
	ActionBar actionBar;

	/**
	 * Application context set in onCreate. updateSettingPrefsFromXMLFile and
	 * saveSharedPreferencesToXml read it, so both depend on onCreate having run first.
	 */
	private Context context;

	/**
	 * Tap counter and window start (startMillis) for the triple-tap gesture on statusBarButton
	 * that shows or hides the action bar.
	 */
	private int count = 0;
	// get in millisec
	private long startMillis = 0;

	//Screen between sign in and main menu
	private static boolean appNamePageFg = true;
	/**
	 * Read from pref_sign_in_lock. When true, the account and location fields, their clear buttons
	 * and the QR button are disabled, but the Sign In button stays enabled, so the stored
	 * credentials can still be submitted.
	 */
	private boolean signInLock = false;
	/**
	 * From pref_continue_signin_fails. When true, a network or parse failure (status 2 to 5) skips
	 * the warning dialog and goes straight to doOperationYes with the last confirmed credentials.
	 */
	private boolean continueSignInFail = false;
	/**
	 * True while the action bar is hidden by the triple tap; each third tap flips it.
	 */
	private boolean swipeDownFg;

	//default Preference value
	private String account;
	private String locationID;
	/**
	 * From pref_save_photo_to_ext_sd. It decides whether strSDPath points at the SD card's app
	 * folder or at the app external files dir.
	 */
	private boolean bSaveToExtSD;
	private String strExtSDPath;
	private String strExtSDValvodorPath;
	private String strSDPath;
	/**
	 * SDK level read in onCreate before writeToSettingPref, which stores it as pref_sdk_version.
	 */
	private int sdkVersion;

	/**
	 * Names of the fixed queue folders under strSDPath. onResume counts /photo for uploads and
	 * /photoOrg for SFTP, and onCreate creates /photoTmp.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Prefixes of dated folders. deleteOldPhoto reads the ten characters after the prefix as a
	 * yyyy-MM-dd date and deletes the folder when that date sorts at or before the cutoff.
	 */
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	private static String PHOTO_ORG_SD_DIR_OLD = "photoOrgSD-";
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";

	private String strSettingPrefName;
	private boolean uploadPhotosFg;
	private boolean cameraIDChecked;
	private String strCameraID;
	private boolean groupEntryChecked;
	private String strGroupFieldName;
	private boolean dobOnOff;
	private boolean firstnameOnOff;
	private boolean lastnameOnOff;
	private boolean phonenoOnOff;
	private boolean carrierOnOff;
	private boolean uploadSaveOverlayFrame;
	private boolean uploadSaveOverlayText;
	private boolean bEnableText;
	private String strCurrentFlashMode;
	private String strCurrentFocusMode;
	private String strScanIdPromptMe;
	private String strOverlayBottomLs;
	private String strOverlayLeftLs;
	private String strOverlayBottomPt;
	private String strOverlayLeftPt;
	private String strSmbEnabled;
	private String strSmbExpires;
	private String strPhotoLimit;
	private String strUserDefPhotoLimit;
	private String strMaxPixels;
	/**
	 * Boxed value of pref_use_server_setting. It gates the custom XML settings download and is
	 * auto-unboxed in that test, so readFromSettingPref must have set it first.
	 */
	private Boolean bServerSetting;
	private boolean bAutoGenerateMode;

	private boolean bSaveOrgPhotoToSDCard;
	private boolean checkCopyToSftpServer;

	private String strPhotoSource;
	private String strCameraRollInput;
	private boolean bShowRePrint;
	private String strPictureSizeRatio;
	private String strBarcodeReader;

	//Upload status
	private int lastCount;
	/**
	 * Latest count received from UploadService or SftpShareService broadcasts; both receivers
	 * share it.
	 */
	private int currentCount;
	private String strUploadStatus;

	/**
	 * Receivers for the "NEW_UPLOAD_DETECTED" broadcast. Both listen to the same action and tell
	 * their messages apart by the extra name: UploadCount or SftpSharedCount.
	 */
	UploadReceiver receiver;
	SftpShareReceiver sftpReceiver;
	/**
	 * Last authorize URL built by getAccount; noNetworkAlert shows it in its error message.
	 */
	private String urlFinal;
	private TextView tvVersionInfo;
	private String strSelfIPAddress;

	/**
	 * Static so that registration state survives recreation of the activity. onResume registers
	 * only when the flag is false; onPause, or the receiver itself on a zero count, clears it
	 * after unregistering.
	 */
	private static boolean registerReceiverFg = false;
	private static boolean registerReceiverSmbFg = false;
	private static boolean registerReceiverSftpFg = false;
	private String strSendToSmbStatus;
	private TextView tvSendToSmbStatus;
	/**
	 * Set by doInBackground when the plist or XML settings URL differs from the stored one.
	 * onPostExecute then shows customSettingsPrefAlert instead of opening MainMenu directly.
	 */
	private boolean customSettingPrefFg = false;
	private boolean customSettingXmlPrefFg = false;
	public Map<String, String> downloadSettingXmlMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// The camera permission is requested first; storage is requested only after the camera
		// answer arrives in onRequestPermissionsResult, so the two system prompts never overlap.
		checkCameraPremission();

		context = getApplicationContext();
		// This local prefs shadows the field; later code in onCreate uses the local copy.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// appNamePageFg is static and starts true, so the splash page, folder creation and start
		// log line happen once per process; recreating the activity (for example on rotation)
		// skips this block.
		if( appNamePageFg) {
			Intent intent = new Intent(Rain.this, AppNamePage.class);
			startActivity(intent);
			appNamePageFg = false;
			// File(parent, "/banner") resolves the leading slash as a child of the parent. mkdir
			// creates only that one level, which is enough because getExternalFilesDir itself
			// exists.
			File direct = new File(getExternalFilesDir(null), "/banner");
			if (!direct.exists()) {
				direct.mkdir();
			}

			direct = new File(getExternalFilesDir(null), "/log");
			if (!direct.exists()) {
				direct.mkdir();
			}

			direct = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR);
			if (!direct.exists()) {
				direct.mkdir();
			}

			direct = new File(getExternalFilesDir(null), PHOTO_ORG_DIR);
			if (!direct.exists()) {
				direct.mkdir();
			}

			direct = new File(getExternalFilesDir(null), PHOTO_UPLOAD_DIR_TMP);
			if (!direct.exists()) {
				direct.mkdir();
			}
			//Write a message to "log file
			writeToAppLog("- ValvoDor start\n");
		}

		// getIpAddress returns one " IP: <addr>" segment per site-local address, or "" when none,
		// so it is appended straight after the version name with no separator.
		strSelfIPAddress = getIpAddress();
		tvVersionInfo = (TextView) findViewById(R.id.versionInfo);

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = pInfo.versionName;

			// Shown text looks like "Version: <name> IP: <addr> sdk:<level>". Any lookup failure
			// only logs, and the view keeps its layout text.
			tvVersionInfo.setText("Version: " + versionName + strSelfIPAddress + " sdk:" + sdkVersion);
			writeToAppLog(" - Version: " + versionName + strSelfIPAddress + " sdk:" + sdkVersion);
		} catch (Exception e) {
			writeToAppLog(" - Version: Exception - " + e.toString());
		}


		actionBar = getActionBar();
		actionBar.show();


		// readFromSettingPref fills the fields with stored values or defaults, and
		// writeToSettingPref then persists those values. Keys that were never set therefore exist
		// with defaults for other activities, along with computed keys such as natural orientation
		// and storage path.
		readFromSettingPref();

		writeToSettingPref();

		// Writes all preferences, including those just written, to log/prefence.xml. It also
		// assigns the prefs field that downloadUrlFromServer later reads.
		saveSharedPreferencesToXml();


		if (bSaveToExtSD) {
			strExtSDPath = findExtSDcard();
			writeToAppLog(" saveToExtSD on strExtSDPath=" + strExtSDPath);
			// findExtSDcard returns "" rather than null when no card is found, so the
			// equalsIgnoreCase check is enough.
			if (!strExtSDPath.equalsIgnoreCase("")) {
				writeToAppLog(" saveToExtSD on, in strExtSDPathNotBlank=" + strExtSDPath);
				strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);
				File dir = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
				if (!dir.exists()) {
					dir.mkdir();
				}

				File dir1 = new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
				if(!dir1.exists())  {
					dir1.mkdir();
				}
			} else {
				// The dialog offers "Use Ext File Dir", which turns the SD option off, or "Insert
				// SD card", which retries through checkSDCard and shows this dialog again while no
				// card is found.
				errorMsgAlert("ExtSD not exist. Insert SD card or Use Ext file dir");
			}

		} else {
			writeToAppLog(" saveToExtSD off");
		}


		//choose the storage path: ext SD card or ext file dir
		if(bSaveToExtSD) {
			// strSDPath is the root under which onResume counts pending files in /photo and
			// /photoOrg. It is also saved as PREF_SD_PATH for other screens.
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CDefPref.PREF_SD_PATH, strSDPath);
		writeToAppLog(" in Rain strStorageDirPath=" + strSDPath);
		editor.commit();

		//set up sign in screen views, etc
		loadStatus = (TextView) findViewById(R.id.startupStatus);

		loadStatus.setText("Loading Prefs...");

		// Unconfirmed sign-in values, as last typed or scanned. They are filled into the fields;
		// the server-accepted pair is kept separately under the PREF_CONFIRMED_* keys.
		account = prefs.getString("pref_signin_account", getString(R.string.default_account));
		locationID = prefs.getString("pref_signin_locationid", getString(R.string.default_locationid));
		writeToAppLog(" - updatePref() \nAccount= " + account + "\nLocationID= " + locationID);
		loadStatus.setText(account);
		loadStatus.setText(locationID);

		accountNameField = (EditText) findViewById(R.id.accountName);
		clearButton = (Button) findViewById(R.id.clearButton);

		locationIdField = (EditText) findViewById(R.id.locationId);
		clearLocationButton = (Button) findViewById(R.id.clearLocationButton);

		signInButton = (Button) findViewById(R.id.singIn);
		signInQRCodeButton = (Button) findViewById(R.id.signInQRCode);


		accountNameField.setText(account);
		locationIdField.setText(locationID);

		loadStatus.setText("Sign In or Enter Account info");

		// Enter or D-pad center commits the typed account to the field and hides the keyboard. The
		// value is saved to prefs only on sign-in.
		accountNameField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Only ACTION_DOWN is handled, so one key press does not act twice. Returning true
				// consumes Enter so the field does not also process it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							account = accountNameField.getText().toString();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(accountNameField.getWindowToken(), 0);
							ret = true;
							break;
					}
				}
				return ret;
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountNameField.setText("");
			}
		});

		locationIdField.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							locationID = locationIdField.getText().toString();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(locationIdField.getWindowToken(), 0);
							ret = true;
							break;
					}
				}
				return ret;
			}
		});

		clearLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				locationIdField.setText("");
			}
		});

		// Reads both fields directly, so text typed without pressing Enter is still used. It then
		// persists the pair as the unconfirmed sign-in and starts the server check.
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				account = accountNameField.getText().toString();
				locationID = locationIdField.getText().toString();
				writeToAppLog(" - signIn-setOnClick \nAccount= " + account + "\nLocationID= " + locationID);

				updateCurrentSignInPrefs();
				loadStatus.setText("Getting Account Data...");

				getAccount();
			}
		});

		signInQRCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				// strBarcodeReader comes from readFromSettingPref and defaults to "Library". Only
				// the exact text "3rd Party App" (any case) selects the external scanner.
				if(strBarcodeReader.equalsIgnoreCase("3rd Party App")) {
					intent = new Intent(barcodeIntent);
				} else {
					intent = new Intent(Rain.this, ZxingBarcodeReader.class);
				}

				try {
					// The result arrives in onActivityResult under REQCODE_SCAN.
					// ActivityNotFoundException can occur only for the external action when no app
					// handles it.
					startActivityForResult(intent, CDefPref.REQCODE_SCAN);
				} catch (ActivityNotFoundException anf) {
					toastIt(context, "Please Install Barcode App");
					writeToAppLog("Rain-signInQRCodeButton - Please Install Barcode App");
				}
			}

		});

		// statusBarButton and currentTime are fields declared after onCreate; the triple-tap
		// listener keeps its state in them, in count and in startMillis.
		statusBarButton = (Button) findViewById(R.id.btnStatusBar);
		statusBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				writeToAppLog(" - setOnClickListener");

				// A tap opens a new 3000 ms window when none is open or the first tap of the
				// window is more than 3000 ms old. Taps at 0, 1500 and 2900 ms reach count 3 and
				// toggle; taps at 0, 1500 and 3100 ms restart at count 1 on the third tap.
				currentTime = System.currentTimeMillis();

				//three taps within 3 seconds toggle the action bar
				if (startMillis == 0 || (currentTime - startMillis ) > 3000) {
					startMillis = currentTime;
					count = 1;
				} else {
					count++;
				}

				// On the third tap in a window the counter resets and the action bar flips:
				// swipeDownFg false means it was shown and is now hidden.
				if((count ==3)) {
					count = 0;
					startMillis = 0;

					if(swipeDownFg) {
						swipeDownFg = false;

						writeToAppLog(" - swipeDownFg = true showStatusBar");
						actionBar.show();
					} else {
						swipeDownFg = true;

						writeToAppLog(" - swipeDownFg = false hideStatusBar");
						actionBar.hide();
					}
				}
			}
		});

	}


	private Button statusBarButton;
	private long currentTime;

	/**
	 * Scans every running service and matches the fully qualified class name as a literal, so
	 * renaming or moving UploadService requires changing this string.
	 */
	private boolean isUploadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if("com.valvodor.rain.UploadService".equals(service.service.getClassName())) {
				writeToAppLog(" isUploadServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isUploadServingRunning - false");
		return false;
	}

	/**
	 * Same lookup for SftpShareService; the class name is again matched as a literal string.
	 */
	private boolean isSftpShareServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if("com.valvodor.rain.SftpShareService".equals(service.service.getClassName())) {
				writeToAppLog(" isSftpShareServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isSftpShareServingRunning - false");
		return false;

	}

	/**
	 * Updates the SFTP pending count shown on this screen from SftpShareService broadcasts. It is
	 * registered only in onResume's SFTP branch, which also looks up tvSendToSmbStatus, so that
	 * view is set whenever this receiver runs.
	 */
	public class SftpShareReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			writeToAppLog(" in SftpShareReceiver");
			intent.getData();
			// Both receivers get every "NEW_UPLOAD_DETECTED" broadcast; a message without
			// SftpSharedCount belongs to the upload service and is ignored here.
			if(!intent.hasExtra("SftpSharedCount")) return; // another service's count
			currentCount = intent.getIntExtra("SftpSharedCount", 0);
			writeToAppLog(" Rain SFTP onReceiver currentCount=" + currentCount);
			// At exactly zero the receiver unregisters itself and clears the static flag so
			// onPause will not unregister it again. A negative count is shown but keeps the
			// receiver registered.
			if(currentCount <= 0) {
				if(currentCount == 0) {
					unregisterReceiver(sftpReceiver);
					registerReceiverSftpFg = false;
					writeToAppLog(" Rain in SftpShareReceiver unregisterReceiver");
				}
			}

			strSendToSmbStatus = currentCount + " Images to send to SFTP server";
			tvSendToSmbStatus.setText(strSendToSmbStatus);
			lastCount = currentCount;
		}
	}

	//onCreateOptionsMenu gets called when the menu button is pressed.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds a text "Settings" item with id MENU_SETTINGS on top of the inflated
		// rain_action_menu, which contains R.id.menu_settings. Both open the same settings
		// activity.
		menu.add(0, MENU_SETTINGS, 0, "Settings");

		getMenuInflater().inflate(R.menu.rain_action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		writeToAppLog(" onOptionsItemSelected");

		// Either entry starts SetPreferenceActivity for a result; the request codes
		// SHOW_PREFERENCES and MENU_SETTINGS are both 1.
		switch (item.getItemId()) {
			case MENU_SETTINGS:
				//display the settings activity
				Intent intent = new Intent(Rain.this, SetPreferenceActivity.class);
				startActivityForResult(intent, SHOW_PREFERENCES);
				break;

			case R.id.menu_settings:
				Intent intent1 = new Intent(this, SetPreferenceActivity.class);
				startActivityForResult(intent1, MENU_SETTINGS);
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();

		writeToAppLog(" -onResume");


		// Clears the progress or error text left by an earlier sign-in attempt.
		loadStatus.setText("");

		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Re-reads all settings, because the settings screen or an imported XML file may have
		// changed them while this screen was hidden.
		readFromSettingPref();

		//Check for signIn lock
		if (signInLock) {
			// The lock state is re-applied on every resume. The Sign In button is never disabled
			// here.
			accountNameField.setEnabled(false);
			clearButton.setEnabled(false);
			locationIdField.setEnabled(false);
			clearLocationButton.setEnabled(false);
			signInQRCodeButton.setEnabled(false);
			signInQRCodeButton.setBackgroundColor(Color.DKGRAY);
		} else {
			accountNameField.setEnabled(true);
			clearButton.setEnabled(true);
			locationIdField.setEnabled(true);
			clearLocationButton.setEnabled(true);
			signInQRCodeButton.setEnabled(true);
			signInQRCodeButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
		}

		// Prunes old dated folders and rotates logs before the queue folders are counted below.
		deleteAndBackupOldData();

		uploadStatus = (TextView) findViewById(R.id.uploadStatus);
		File filesDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		File[] list = filesDir.listFiles();
		// The displayed count is half the number of entries in /photo, using integer division: 6
		// entries show "3 Images to Upload" and 7 entries also show 3. A missing or unreadable
		// folder counts as 0.
		int count = list == null ? 0 : list.length/2;
		String tmp = count + " Images to Upload";
		uploadStatus.setText(tmp);

		//Restart Upload service if needed
		if (list != null && list.length > 0) {
			// The service is started only when /photo holds files. In both branches the receiver
			// is registered once, guarded by the static flag, so the count keeps updating whether
			// the service was already running or not.
			if (!isUploadServiceRunning()) {
				Intent intent = new Intent(Rain.this, UploadService.class);
				startService(intent);

				writeToAppLog(" Rain-onResume - after start uploadService");

				if(!registerReceiverFg)  {
					// The action string must match what UploadService and SftpShareService
					// broadcast; both receivers use the same one.
					IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED");
					receiver = new UploadReceiver();
					registerReceiver(receiver, filter);
					registerReceiverFg = true;
					writeToAppLog(" onResume uUploadService start running registerReceiver");
				}
			} else {
				writeToAppLog(" Rain-onResume - uploadService is running");
				if(!registerReceiverFg)  {
					IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED");
					receiver = new UploadReceiver();
					registerReceiver(receiver, filter);
					registerReceiverFg = true;
					writeToAppLog(" onResume uUploadService running registerReceiver");
				}
			}
		}

		//Check SFTP if enable
		if(checkCopyToSftpServer) {
			// The SFTP count is the full number of entries in /photoOrg, without the halving used
			// for uploads.
			File filesDirSmb = new File(strSDPath, PHOTO_ORG_DIR);
			File[] listSmb = filesDirSmb.listFiles();
			// listFiles returns null for a missing or unreadable folder; it is treated as empty so
			// the count shows 0 and no service starts.
			if (listSmb == null) listSmb = new File[0];
			int countSmb = listSmb.length;
			tmp = countSmb + " Images to send to SFTP server";
			//Get views
			tvSendToSmbStatus = (TextView) findViewById(R.id.sendToSmbStatus);
			tvSendToSmbStatus.setText(tmp);

			if (listSmb.length > 0) {
				if (!isSftpShareServiceRunning()) {
					Intent intent = new Intent(Rain.this, SftpShareService.class);
					startService(intent);

					writeToAppLog(" Rain-onResume - after start SftpShareService");

					if(!registerReceiverSftpFg)  {
						IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED");
						sftpReceiver = new SftpShareReceiver();
						registerReceiver(sftpReceiver, filter);
						registerReceiverSftpFg = true;
						writeToAppLog(" onResume SftpShareService start running registerReceiver");
					}
				} else {
					writeToAppLog(" MainMenu-onResume - SftpShareService is running");
					if(!registerReceiverSftpFg)  {
						IntentFilter filter = new IntentFilter("NEW_UPLOAD_DETECTED");
						sftpReceiver = new SftpShareReceiver();
						registerReceiver(sftpReceiver, filter);
						registerReceiverSftpFg = true;
						writeToAppLog(" onResume SftpShareService running registerReceiver");
					}
				}
			}
		}	//end check SFTP
	}

	@Override
	protected void onPause() {
		// Unregisters both receivers while the screen is hidden and clears their static flags, so
		// the next onResume registers fresh instances.
		super.onPause();
		if (registerReceiverFg) {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			registerReceiverFg = false;
		}
		if (registerReceiverSftpFg && sftpReceiver != null) {
			unregisterReceiver(sftpReceiver);
			registerReceiverSftpFg = false;
		}
	}

	//Processing data from barcode scanner
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String strResult = null;

		// REQCODE_SCAN results come from either barcode reader; SHOW_PREFERENCES results come from
		// the settings screen.
		if (requestCode == CDefPref.REQCODE_SCAN) {

			if (resultCode == RESULT_OK) {

				strResult = intent.getStringExtra("SCAN_RESULT");
				// Expected format is "<anything>:<account>,<location>". "X:acct1,12-345678" gives
				// account "acct1" and location "12-345678". Dashes are removed only for the length
				// test ("12345678" has 8 characters and passes), and the stored location keeps its
				// dashes.
				if (strResult.contains(":")) {
					String[] ar = strResult.split(":", -1);
					writeToAppLog("ar.length=" + ar.length);
					// split with limit -1 keeps empty trailing parts, so "X:acct1," gives an empty
					// location of length 0 that is rejected instead of causing an index error.
					if (ar[1].contains(",")) {
						String[] al = ar[1].split(",", -1);
						String ph = al[1];
						ph = ph.replace("-", "");
						// Eight or more non-dash characters are required: "1-23" becomes "123" (3)
						// and shows invalidQRCode.
						if (ph.length() >= 8) {
							account = al[0];
							locationID = al[1];
							accountNameField.setText(account);
							locationIdField.setText(locationID);

							updateCurrentSignInPrefs();

							loadStatus.setText("Getting Account Data...");

							writeToAppLog(" - onActivityResult - Getting Account data ...");
							getAccount();
						} else {
							invalidQRCode();
						}
					} else {
						invalidQRCode();
					}
				} else {
					writeToAppLog("QRCode=" + strResult);
					invalidQRCode();
				}
			} else if (resultCode == RESULT_FIRST_USER) {

				//start the barcode reader again
				Intent intent1;
				// RESULT_FIRST_USER from the reader reopens the same kind of scanner, so scanning
				// continues without another button press.
				if(strBarcodeReader.equalsIgnoreCase("3rd Party App")) {
					intent1 = new Intent(barcodeIntent);
				} else {
					intent1 = new Intent(this, ZxingBarcodeReader.class);
				}

				startActivityForResult(intent1, CDefPref.REQCODE_SCAN);
			}

		} else if (requestCode == SHOW_PREFERENCES) {
			// After the settings screen only the sign-in lock is re-applied here; the remaining
			// settings are re-read by onResume, which runs after onActivityResult.
			final Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			signInLock = prefs.getBoolean("pref_sign_in_lock", false);
			if (signInLock) {
				accountNameField.setEnabled(false);
				clearButton.setEnabled(false);
				locationIdField.setEnabled(false);
				clearLocationButton.setEnabled(false);
				signInQRCodeButton.setEnabled(false);
				signInQRCodeButton.setBackgroundColor(Color.DKGRAY);
			} else {
				accountNameField.setEnabled(true);
				clearButton.setEnabled(true);
				locationIdField.setEnabled(true);
				clearLocationButton.setEnabled(true);
				signInQRCodeButton.setEnabled(true);
				signInQRCodeButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
			}
		}
	}

	/**
	 * Stores the typed or scanned pair as the unconfirmed sign-in and as the web view account.
	 * pref_email_attached_fg is reset to its resource default on every sign-in attempt.
	 */
	private void updateCurrentSignInPrefs() {
		Context context = getApplicationContext();

		//Get pref file
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("pref_signin_account", account);
		editor.putString("pref_signin_locationid", locationID);
		editor.putString("pref_email_attached_fg", getString(R.string.default_emailattached_fg));
		editor.putString(CDefPref.PREF_WEBVIEW_ACCOUNT, account);
		editor.commit();

		// These two resource values are only logged; only the email flag above is written to
		// prefs.
		String strLastShowLog = getString(R.string.default_logfile);
		String strEmailAttachedFg = getString(R.string.default_emailattached_fg);

		writeToAppLog(" - updateCurrentSignInPrefs Account= " + account
				+ " LocationID= " + locationID
				+ " Last_Showlog= " + strLastShowLog
				+ " Email_Attached_FG= " + strEmailAttachedFg );
	}

	/**
	 * Get the data from server asynchronously
	 */
	public void getAccount() {
		writeToAppLog(" - getAccount before urlFinal " + "\nAccount= " + account
				+ "\nLocationID= " + locationID);
		// Uri.encode escapes the account and location, so spaces, '&' or '=' in them cannot change
		// the query's structure.
		urlFinal = "http://upload.vendor.example/account/authorize?photographer=" + Uri.encode(account) + "&locationid=" + Uri.encode(locationID);
		writeToAppLog(" - getAccount() Url: --" + urlFinal + "--");

		// Only one lookup runs at a time. A tap while a task is pending or running only writes the
		// log lines; a new task is created once the previous one has finished.
		if (dataLookup == null || dataLookup.getStatus().equals(AsyncTask.Status.FINISHED)) {
			writeToAppLog("Rain-getAccount() - before getAccountData()");
			dataLookup = new getAccountData();
			dataLookup.execute(urlFinal);
		}
		writeToAppLog(" - getAccount() - after getAccountData()");

	}

	/**
	 * Sets dirBanner and removes header, frame, pframe and appdata (html and txt). Background, alt
	 * frames, template and settings files stay. Because these files are gone,
	 * downloadUrlFromServer's exists check forces them to be fetched again on each successful
	 * sign-in.
	 */
	private void deleteBannerFiles() {
		//Delete all files in banner directory
		dirBanner = new File(getExternalFilesDir(null), "/banner");
		if (dirBanner.exists()) {
			File file5 = new File(getExternalFilesDir(null),  "banner/header.png");
			if(file5.exists()) {
				if (!file5.delete()) {
					deleteFileErrorMsgAlert("Delete banner/header.png error. \nPlease contact Admin.");
				}
			}

			File file6 = new File(getExternalFilesDir(null), "banner/frame.png");
			if(file6.exists()) {
				if (!file6.delete()) {
					deleteFileErrorMsgAlert("Delete banner/frame.png error. \nPlease contact Admin.");
				}
			}

			File file7 = new File(getExternalFilesDir(null), "banner/pframe.png");
			if(file7.exists()) {
				if (!file7.delete()) {
					deleteFileErrorMsgAlert("Delete banner/pframe.png error. \nPlease contact Admin.");
				}
			}

			File file8 = new File(getExternalFilesDir(null), "banner/appdata.html");
			if(file8.exists()) {
				if (!file8.delete()) {
					deleteFileErrorMsgAlert("Delete banner/appdata.html error. \nPlease contact Admin.");
				}
			}

			File file9 = new File(getExternalFilesDir(null), "banner/appdata.txt");
			if(file9.exists()) {
				if (!file9.delete()) {
					deleteFileErrorMsgAlert("Delete banner/appdata.txt error. \nPlease contact Admin.");
				}
			}

			writeToAppLog("- deleted /banner/* and frame, pframe appdata before download banner \n");
		}
	}

	/**
	 * Attempts to validate account via internet
	 * if no internet, error through exception, and makes alert dialog box
	 */
	private class getAccountData extends AsyncTask<String, String, Integer> {
		/**
		 * Result codes returned by doInBackground and switched on in onPostExecute: 0 success, 1
		 * server-reported error, 2 malformed URL, 3 I/O failure, 4 parser configuration, 5 XML or
		 * any other exception, 6 non-200 authorize response. 99 is only the starting value.
		 */
		private int status = 99;
		private String msg = null;
		private String event = null;
		private String errormsg = null;
		/**
		 * These fields belong to the task instance, and getAccount creates a new instance for each
		 * run, so they start fresh each time.
		 */
		private String appdata = null;
		URL url;

		private String strTmp;

		//send input stream to byte array for parsing xml
		private ByteArrayOutputStream bo = new ByteArrayOutputStream();


		@Override
		protected Integer doInBackground(String... ikey) {
			writeToAppLog(" - getAccountData ikey: " + ikey[0]);
			// Clears the outer URL fields so values from a previous sign-in do not survive a reply
			// that omits them.
			header = null;
			frame = null;
			pframe = null;
			strAltframe = null;
			strAltpframe = null;
			strBackgroundUrl = null;
			strTeplateUrl = null;
			strCustomSettingsUrl = null;

			try {
				//create url from key
				url = new URL(ikey[0]);
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(HTTP_TIMEOUT);
				// Each publishProgress reaches onProgressUpdate on the UI thread, which shows the
				// text in loadStatus and logs it. These messages are the run's trace in
				// Application.log.
				publishProgress("Connecting...");

				int responseCode;
				HttpURLConnection con = (HttpURLConnection) connection;
				// getResponseCode sends the request; a connect failure or timeout throws
				// IOException and ends the run with status 3.
				responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream in = con.getInputStream();
					if (in != null) {
						// readStream copies the whole reply into bo. str is used only for the
						// progress message; the parse below reads bo again.
						String str = readStream(in, bo);
						in.close();
						publishProgress(" getAccountData - URL connect - inputStream - " + str);
						// A copy of the raw reply is written to banner/test.xml on each run.
						// deleteBannerFiles does not remove it.
						File f1 = new File(getExternalFilesDir(null), "banner/test.xml");
						InputStream in1 = new ByteArrayInputStream(bo.toByteArray());
						copyInputStreamToFile(in1, f1);
					}

					//parse XML data
					InputStream inn = new ByteArrayInputStream(bo.toByteArray());

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// If the parser does not support the feature, the empty catch leaves the
					// factory unchanged and parsing continues.
					try {
						//refuse DOCTYPE declarations so no external entities are resolved
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException pce) {
						//feature not supported by this parser
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					// Parses a second stream over the same buffered bytes. An empty or malformed
					// reply throws SAXException and gives status 5.
					Document doc = db.parse(inn);
					Element docEle = doc.getDocumentElement();
					String error;
					NodeList nl;

					//get data for error message
					nl = docEle.getElementsByTagName("error");
					publishProgress(" getAccountData - NodeList error length=" + nl.getLength());
					// Only the first error element's first child is read. A missing element means
					// "false"; an element with no text has no first child, so getNodeValue throws
					// and the run ends with status 5.
					if (nl.getLength() > 0) {
						error = docEle.getElementsByTagName("error").item(0).getFirstChild().getNodeValue();
					} else {
						error = "false";
					}

					nl = docEle.getElementsByTagName("msg");
					publishProgress(" getAccountData - NodeList msg length=" + nl.getLength());
					// msg defaults to "OK" and is shown after "Your account information is
					// invalid: " when status is 1.
					if (nl.getLength() > 0) {
						msg = docEle.getElementsByTagName("msg").item(0).getFirstChild().getNodeValue();
					} else {
						msg = "OK";
					}

					//if error is false, get the others
					if (error.equalsIgnoreCase("false")) {
						// When error is "false" the event element is required; without it item(0)
						// is null and the resulting exception gives status 5.
						event = docEle.getElementsByTagName("event").item(0).getFirstChild().getNodeValue();
						// Optional elements are read only when present and non-empty; otherwise
						// the field stays null, which the download steps treat as "delete the
						// cached file".
						if (docEle.getElementsByTagName("header").getLength() > 0) {
							if (docEle.getElementsByTagName("header").item(0).hasChildNodes()) {
								header = docEle.getElementsByTagName("header").item(0).getFirstChild().getNodeValue();
							}
						}

						if (docEle.getElementsByTagName("frame").getLength() > 0) {
							if (docEle.getElementsByTagName("frame").item(0).hasChildNodes()) {
								frame = docEle.getElementsByTagName("frame").item(0).getFirstChild().getNodeValue();
							}
						}

						if (docEle.getElementsByTagName("pframe").getLength() > 0) {
							if (docEle.getElementsByTagName("pframe").item(0).hasChildNodes()) {
								pframe = docEle.getElementsByTagName("pframe").item(0).getFirstChild().getNodeValue();
							}
						}

						if (docEle.getElementsByTagName("appdata").getLength() > 0) {
							if (docEle.getElementsByTagName("appdata").item(0).hasChildNodes()) {
								appdata = docEle.getElementsByTagName("appdata").item(0).getFirstChild().getNodeValue();
							}

						}

						if (docEle.getElementsByTagName("smbenabled").getLength() > 0) {
							if (docEle.getElementsByTagName("smbenabled").item(0).hasChildNodes()) {
								strSmbEnabled= docEle.getElementsByTagName("smbenabled").item(0).getFirstChild().getNodeValue();
								publishProgress(" strSmbEnabled=" + strSmbEnabled);
							}
						}

						if (docEle.getElementsByTagName("smbexpires").getLength() > 0) {
							if (docEle.getElementsByTagName("smbexpires").item(0).hasChildNodes()) {
								strSmbExpires= docEle.getElementsByTagName("smbexpires").item(0).getFirstChild().getNodeValue();
								publishProgress(" strSmbExpires=" + strSmbExpires);
							}
						}

						// Only the first appfiles element is used. Each of its children supplies a
						// URL from the first entry of its attribute map, whatever that attribute's
						// name; the DOM does not tie map order to document order, so these
						// elements are expected to carry a single attribute.
						NodeList nlAppfiles = docEle.getElementsByTagName("appfiles");
						NodeList nlBackground;
						Node backgroundChild;
						NamedNodeMap name;
						publishProgress(" appfiles nodeList len=" + nlAppfiles.getLength());

						if (nlAppfiles.getLength() > 0) {
							publishProgress(" appfiles nodeList name=" + nlAppfiles.item(0).getNodeName());
							Element e = (Element) nlAppfiles.item(0);

							NodeList chlidrenframe = e.getElementsByTagName("altframe");

							Node childframe;

							if (chlidrenframe.getLength() > 0) {
								childframe = chlidrenframe.item(0);
								name = childframe.getAttributes();
								publishProgress(" altpframe att len=" + name.getLength() + "\n child name=" + childframe.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strAltframe = name.item(0).getNodeValue();
									publishProgress("altpframe.getNodeValue()" + strAltframe);
								}
							}

							NodeList chlidrenPframe = e.getElementsByTagName("altpframe");
							Node childPframe;

							if (chlidrenPframe.getLength() > 0) {
								childPframe = chlidrenPframe.item(0);
								name = childPframe.getAttributes();
								publishProgress(" altpframe att len=" + name.getLength() + "\n child name=" + childPframe.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strAltpframe = name.item(0).getNodeValue();
									publishProgress("altpframe.getNodeValue()" + strAltpframe);
								}
							}

							// get Background url
							nlBackground = e.getElementsByTagName("background1");
							if (nlBackground.getLength() > 0) {
								backgroundChild = nlBackground.item(0);
								name = backgroundChild.getAttributes();
								publishProgress(" backgroundChild att len=" + name.getLength() + "\n backgroundChild name=" + backgroundChild.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strBackgroundUrl = name.item(0).getNodeValue();
									publishProgress("backgroundChild.getNodeValue()" + strBackgroundUrl);
								}
							}

							// get Teplate1 url
							NodeList nlTeplate;
							Node teplateChild;
							nlTeplate = e.getElementsByTagName("teplate1");
							if (nlTeplate.getLength() > 0) {
								teplateChild = nlTeplate.item(0);
								name = teplateChild.getAttributes();

								publishProgress(" teplateChild att len=" + name.getLength() + "\n teplateChild name=" + teplateChild.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strTeplateUrl = name.item(0).getNodeValue();
									publishProgress("teplateChild.getNodeValue()" + strTeplateUrl);
								}
							}

							// get customSettings url
							NodeList nlCustomSettings;
							Node customSettingsChild;
							nlCustomSettings = e.getElementsByTagName("customsettings");
							if (nlCustomSettings.getLength() > 0) {
								customSettingsChild = nlCustomSettings.item(0);
								name = customSettingsChild.getAttributes();

								publishProgress(" cutomSettingsChild att len=" + name.getLength() + "\n customSettingsChild name=" + customSettingsChild.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strCustomSettingsUrl = name.item(0).getNodeValue();
									publishProgress("customSettingsChild.getNodeValue()" + strCustomSettingsUrl);
								}
							}

							// get customXMLSettings url
							NodeList nlCustomXMLSettings;
							Node customXMLSettingsChild;
							nlCustomXMLSettings = e.getElementsByTagName("customxmlsettings");
							if (nlCustomXMLSettings.getLength() > 0) {
								customXMLSettingsChild = nlCustomXMLSettings.item(0);
								name = customXMLSettingsChild.getAttributes();

								publishProgress(" cutomXMLSettingsChild att len=" + name.getLength() + "\n customSettingsChild name=" + customXMLSettingsChild.getNodeName());
								if (name.getLength() > 0) {
									name.item(0).getNodeName();
									strCustomXMLSettingsUrl = name.item(0).getNodeValue();
									publishProgress("customSettingsChild.getNodeValue()" + strCustomXMLSettingsUrl);
								}
							}
						}

						//Update once everything is ok
						publishProgress(" Updated...\nStarting Session for event: " + event);


						// lastIndexOf returns -1 when there is no dot, so the whole string then
						// becomes the extension.
						if (appdata != null) {
							strAppDataFileType = appdata.substring(appdata.lastIndexOf(".") + 1);
							publishProgress(" appdata str = " + strAppDataFileType);
						}

						//Get pref file
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The accepted pair is saved as the confirmed credentials; noNetworkAlert
						// and doOperationYes fall back to them when a later check fails.
						// PREF_CUSTOMER_ID is cleared on every successful sign-in.
						SharedPreferences.Editor editor = prefs.edit();

						//save account and location data in custom preferences
						editor.putString(CDefPref.PREF_CONFIRMED_ACCOUNT, account);
						editor.putString(CDefPref.PREF_CONFIRMED_LOCATIONID, locationID);
						editor.putString("pref_signin_account", account);
						editor.putString("pref_signin_locationid", locationID);
						editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
						editor.putString(CDefPref.PREF_EVENT, event);
						// "NoData" tells other screens that this account has no appdata file.
						editor.putString(CDefPref.PREF_APP_DATA_TYPE, appdata == null ? "NoData" : strAppDataFileType);
						editor.commit();

						publishProgress(" account = " + account);
						publishProgress(" locationID = " + locationID);
						publishProgress(" header = " + header);
						publishProgress(" frame = " + frame);
						publishProgress(" pframe = " + pframe);
						publishProgress(" appdata = " + appdata);
						publishProgress(" strAltframe = " + strAltframe);
						publishProgress(" strAltpframe = " + strAltpframe);
						publishProgress(" strBackgroundUrl = " + strBackgroundUrl);
						publishProgress(" strTeplateUrl = " + strTeplateUrl);
						publishProgress(" strCustomSettingsUrl = " + strCustomSettingsUrl);
						publishProgress(" strCustomXMLSettingsUrl = " + strCustomXMLSettingsUrl);

						// Success is recorded before the cached banner files are cleared and the
						// downloads below refill them.
						status = 0;

						//Delete all files in banner directory
						deleteBannerFiles();

					} else { //end error false
						// A server-reported error returns before any cached file is touched, so
						// the previous banner set stays.
						status = 1;
					}
				} else {
					// A non-200 authorize response keeps the code in errormsg, which onPostExecute
					// shows through noNetworkAlert.
					status = 6; //HTP connection error
					errormsg = "HTP connection error response code " + Integer.toString(responseCode) + ". ";
					publishProgress("status==6 errormsg=" + errormsg);
				}
				if (status != 0) {
					return status;
				}

				//get and update the the banner
				publishProgress("dirbanner=" + dirBanner.getAbsolutePath());

				// Reassigns the prefs field that downloadUrlFromServer reads, using the context
				// field set in onCreate.
				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				publishProgress(" Downloading Banner...");
				// downloadUrlFromServer catches its own exceptions and returns a code, so one
				// failed image does not stop the remaining downloads.
				status = downloadUrlFromServer(CDefPref.PREF_BANNER, header, "banner/header.png", headerFile, url, connection);

				publishProgress(" Downloading frame...");
				status = downloadUrlFromServer(CDefPref.PREF_LS_FRAME, frame, "banner/frame.png", frameFile, url, connection);

				publishProgress(" Downloading pframe...");
				status = downloadUrlFromServer(CDefPref.PREF_PT_FRAME, pframe, "banner/pframe.png", pframeFile, url, connection);

				//Get App data if data is changed or its file is gone
				if (appdata != null) {
					writeToAppLog("in appdata!=null");
					String strOldPref = prefs.getString(CDefPref.PREF_APP_DATA, "");
					// The appdata file is fetched again when its URL changed (case-insensitive) or
					// banner/appdata.<ext> is missing. For html and txt, deleteBannerFiles has
					// just removed the file, so those are always fetched again.
					if (!appdata.equalsIgnoreCase(strOldPref) || !new File(dirBanner, "appdata." + strAppDataFileType).exists()) {
						publishProgress(" Downloading appdata...");
						// Only spaces are escaped as %20; any other character in the
						// server-supplied URL is passed on as is.
						strTmp = appdata.replace(" ", "%20");
						url = new URL(strTmp);
						connection = url.openConnection();
						connection.setConnectTimeout(HTTP_TIMEOUT);
						con = (HttpURLConnection) connection;
						responseCode = con.getResponseCode();

						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (dirBanner.exists()) {
								String str;
								str = appdata.substring(appdata.lastIndexOf(".") + 1);
								publishProgress(" appdata str = " + str);
								String strFileName = "banner/appdata." + str;
								publishProgress(" appdata strFileName = " + strFileName);
								appDataFile = new File(getExternalFilesDir(null), strFileName);
								publishProgress("dirPFrame=" + appDataFile.getAbsolutePath());
							}
							InputStream in2 = con.getInputStream();


							copyInputStreamToFile(in2, appDataFile);

							SharedPreferences.Editor editor = prefs.edit();
							// The URL is stored only after a successful copy, so a failed download
							// is retried on the next sign-in.
							editor.putString(CDefPref.PREF_APP_DATA, appdata);
							editor.commit();
						}

					}
				}
				//end Appdata

				publishProgress(" Downloading background...");
				status = downloadUrlFromServer(CDefPref.PREF_BACKGROUND_URL, strBackgroundUrl, "banner/background.png", backgroundFile, url, connection );

				publishProgress(" Downloading altframe...");
				status = downloadUrlFromServer(CDefPref.PREF_ALT_LS_FRAME, strAltframe, "banner/altframe.png", altFrameFile, url, connection );

				publishProgress(" Downloading altpframe...");
				status = downloadUrlFromServer(CDefPref.PREF_ALT_PT_FRAME, strAltpframe, "banner/altpframe.png", altPframeFile, url, connection );

				// Unlike the image downloads, the template is fetched only when its URL changed; a
				// deleted template file alone does not trigger a download.
				if (strTeplateUrl != null) {
					writeToAppLog(" - in strTeplates!=null" );
					String strOldPref = prefs.getString(CDefPref.PREF_TEPLATE_URL, "");
					if(!strTeplateUrl.equalsIgnoreCase(strOldPref)) {

						publishProgress(" Downloading Teplate...");
						strTmp = strTeplateUrl.replace(" ", "%20");
						url = new URL(strTmp);
						connection = url.openConnection();
						connection.setConnectTimeout(HTTP_TIMEOUT);
						con = (HttpURLConnection) connection;
						responseCode = con.getResponseCode();
						File teplate1File = null;
						publishProgress("Teplate responseCode=" + responseCode +" before dirBanner.exists");

						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (dirBanner.exists()) {
								String strFileName = "banner/teplate1.xml";
								teplate1File = new File(getExternalFilesDir(null), strFileName);
								publishProgress("teplateFile=" + teplate1File.getAbsolutePath());
							}
							InputStream in2 = con.getInputStream();

							copyInputStreamToFile(in2, teplate1File);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(CDefPref.PREF_TEPLATE_URL, strTeplateUrl);
							editor.commit();

							if (teplate1File.exists()) {
								publishProgress("teplateFile=" + teplate1File.getAbsolutePath() + " exist");
								// The template file is parsed into landscape and portrait graphic
								// URLs and textbox info. The graphics then go through
								// downloadUrlFromServer, so a null graphic URL deletes the cached
								// graphic.
								teplatePrtObj = CTeplate.getTeplateData(teplate1File.getAbsolutePath());
								strTepLandscapeGraphicFileUrl = teplatePrtObj.landscapeGraphicFileUrl;
								strTepPortraitGraphicFileUrl = teplatePrtObj.portraitGraphicFileUrl;

								publishProgress(" Downloading landscape graphic...");
								status = downloadUrlFromServer(CDefPref.PREF_TEP_LANDSCAPE_GRAPHIC_URL,
										strTepLandscapeGraphicFileUrl, "banner/tepLandscapeGraphic.png", tepLandscapeGraphicFile, url, connection );

								publishProgress(" Downloading portrait graphic...");
								status = downloadUrlFromServer(CDefPref.PREF_TEP_PORTRAIT_GRAPHIC_URL,
										strTepPortraitGraphicFileUrl, "banner/tepPortraitGraphic.png", tepPortraitGraphicFile, url, connection );

								//save textbox info
								editor = prefs.edit();
								editor.putString(CDefPref.PREF_TEP_LANDSCAPE_TEXTBOX_INFO,
										teplatePrtObj.landscapeTextboxInfo);
								editor.putString(CDefPref.PREF_TEP_PORTRAIT_TEXTBOX_INFO,
										teplatePrtObj.portraitTextboxInfo);
								editor.commit();
							}
						}
					}
				} else {
					// With no template in the reply, the template files are deleted and every
					// template pref is emptied, so the next template URL compares as new.
					if (dirBanner.exists()) {
						//delete files in banner directory
						File file1 = new File(getExternalFilesDir(null), "banner/teplate1.xml");
						if (file1.exists()) {
							file1.delete();
						}

						File file2 = new File(getExternalFilesDir(null), "banner/tepLandscapeGraphic.png");
						if (file2.exists()) {
							file2.delete();
						}

						File file3 = new File(getExternalFilesDir(null), "banner/tepPortraitGraphic.png");
						if (file3.exists()) {
							file3.delete();
						}
					}

					//remove the info in pref
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(CDefPref.PREF_TEPLATE_URL, "");
					editor.putString(CDefPref.PREF_TEP_LANDSCAPE_GRAPHIC_URL, "");
					editor.putString(CDefPref.PREF_TEP_PORTRAIT_GRAPHIC_URL, "");
					editor.putString(CDefPref.PREF_TEP_LANDSCAPE_TEXTBOX_INFO, "");
					editor.putString(CDefPref.PREF_TEP_PORTRAIT_TEXTBOX_INFO, "");
					editor.commit();
				}


				// Plist settings are downloaded only on a URL change. customSettingPrefFg is set
				// true whenever the URL differs, even if the response is not 200, which routes
				// onPostExecute through customSettingsPrefAlert.
				if (strCustomSettingsUrl != null) {
					writeToAppLog(" - in strCustomSettings!=null" );
					String strOldPref = prefs.getString(CDefPref.PREF_CUSTOM_SETTINGS_URL, "");
					if(!strCustomSettingsUrl.equalsIgnoreCase(strOldPref)) {

						publishProgress(" Downloading customSetting...");
						strTmp = strCustomSettingsUrl.replace(" ", "%20");
						url = new URL(strTmp);
						connection = url.openConnection();
						connection.setConnectTimeout(HTTP_TIMEOUT);
						con = (HttpURLConnection) connection;
						responseCode = con.getResponseCode();
						File customSettingsFile = null;

						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (dirBanner.exists()) {
								String strFileName = "banner/customSettings.plist";
								customSettingsFile = new File(getExternalFilesDir(null), strFileName);
								publishProgress("customSettingsFile=" + customSettingsFile.getAbsolutePath());
							}
							InputStream in2 = con.getInputStream();

							copyInputStreamToFile(in2, customSettingsFile);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(CDefPref.PREF_CUSTOM_SETTINGS_URL, strCustomSettingsUrl);
							editor.commit();
						}

						customSettingPrefFg = true;
					} else {
						customSettingPrefFg = false;
					}
				} //end customSettings

				// The XML settings file is used only when its URL contains ".xml" and the device
				// setting pref_use_server_setting is on; otherwise the flag keeps its earlier
				// value.
				if (strCustomXMLSettingsUrl != null && strCustomXMLSettingsUrl.contains(".xml") &&
                bServerSetting) {
					writeToAppLog(" - in strCustomXMLSettings!=null" );
					String strOldPref = prefs.getString(CDefPref.PREF_CUSTOM_XML_SETTINGS_URL, "");
					if(!strCustomXMLSettingsUrl.equalsIgnoreCase(strOldPref)) {

						publishProgress(" Downloading customSetting...");
						strTmp = strCustomXMLSettingsUrl.replace(" ", "%20");
						url = new URL(strTmp);
						connection = url.openConnection();
						connection.setConnectTimeout(HTTP_TIMEOUT);
						con = (HttpURLConnection) connection;
						responseCode = con.getResponseCode();
						File customXMLSettingsFile = null;

						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (dirBanner.exists()) {
								customXMLSettingsFile = new File(getExternalFilesDir(null), "banner/customXMLSettings.xml");
								publishProgress("customXMLSettingsFile=" + customXMLSettingsFile.getAbsolutePath());
							}

                            // The last path segment becomes the settings name: ".../cfg/shop.xml"
                            // gives "shop.xml", saved as pref_setting_pref_name.
                            String[] str = strCustomXMLSettingsUrl.split("/");
							strSettingPrefName = str[str.length-1];
							InputStream in2 = con.getInputStream();

							copyInputStreamToFile(in2, customXMLSettingsFile);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(CDefPref.PREF_CUSTOM_XML_SETTINGS_URL, strCustomXMLSettingsUrl);
                            editor.putString("pref_setting_pref_name", strSettingPrefName);
							editor.commit();

							// Writes each element of the downloaded file into preferences.
							// onPostExecute then re-reads pref_save_photo_to_ext_sd, and
							// customSettingsPrefAlert re-reads the sign-in lock, so imported
							// values take effect before MainMenu opens.
							updateSettingPrefsFromXMLFile(getExternalFilesDir(null) + "/banner/customXMLSettings.xml");
						}

						customSettingXmlPrefFg = true;
					} else {
						customSettingXmlPrefFg = false;
					}
				}
					//end customXMLSettings

				publishProgress("Files Finished...");
			} catch (MalformedURLException e) {
				// Each exception type maps to its status code. Exceptions raised inside
				// copyInputStreamToFile arrive wrapped in RuntimeException and land in the last
				// catch as status 5.
				status = 2;
				publishProgress("status=2 MalformedURLException e=" + e.toString());
			} catch (IOException e) {
				status = 3;
				publishProgress("status=3 IOExpection e=" + e.toString());
			} catch (ParserConfigurationException e) {
				status = 4;
				publishProgress("status=4 ParserConfigurationException e=" + e.toString());
			} catch (SAXException e) {
				status = 5;
				publishProgress("status=5, SAXException e=" + e.toString());
			} catch (Exception e) {
				status = 5;
				publishProgress("status=5 Exception e=" + e.toString());
			}

			return status;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Progress calls are queued to the UI thread; each one replaces the text, so only the
			// latest message stays visible.
			loadStatus.setText(progress[0]);
			writeToAppLog(" - getAccountData-DoInBackground - onProgressUpdate - " + progress[0]);
		}

		/**
		 * handles response from internet connection or not
		 *
		 * @param result validation status code
		 */
		@Override
		protected void onPostExecute(Integer result) {

			//if validation is completed, send user to main menu. Status=0 means no error
			//otherwise, print message depending on the type of error. All status codes are found
			//in doInBackground function of getAccountData class
			switch (result) {
				case 0: {
					loadStatus.setText("Finished Loading...");
					writeToAppLog(" - getAccountData-DoInBackground - onPostExecute - Finished Loading...");
					final Context context = getApplicationContext();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// Re-read here because an imported settings file may have changed the SD
					// option during this run.
					bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);

					if (bSaveToExtSD) {
						strExtSDPath = findExtSDcard();
						writeToAppLog(" saveToExtSD on strExtSDPath=" + strExtSDPath);
						if (!strExtSDPath.equalsIgnoreCase("")) {
							writeToAppLog(" saveToExtSD on, in strExtSDPathNotBlank=" + strExtSDPath);
							strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);
							File dir = new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR);
							if (!dir.exists()) {
								dir.mkdir();
							}

							File dir1 = new File(strExtSDValvodorPath, PHOTO_ORG_DIR);
							if(!dir1.exists())  {
								dir1.mkdir();
							}
						} else {
							errorMsgAlert("ExtSD not exist. Insert SD card or Use Ext file dir");
						}
					} else {
						writeToAppLog(" saveToExtSD off");
					}

					writeToAppLog(" before strSmbEnable=" + strSmbEnabled);
					// strSmbEnabled comes from the reply's smbenabled element, or from
					// pref_smb_enabled (default "false") when the reply lacks it.
					if (strSmbEnabled.equalsIgnoreCase("false")) {
						writeToAppLog(" before strSmbEnable=false");
						// SFTP copying is on but the account does not allow it; the dialog offers
						// to turn it off or to stay on this screen.
						if(checkCopyToSftpServer) {
							writeToAppLog(" after strSaveOrgPhotoMethod= sftp or SDCard");

							smbsftpEnableErrorMsgAlert("Please Contact your Admin to Enable. \nSetting->Save Org Photo Method will turn Off.");

						} else {
							//call account page
							if(!customSettingPrefFg && !customSettingXmlPrefFg) {
								// With no new custom settings MainMenu opens directly; otherwise
								// the alert shows first and opens MainMenu from its OK button.
								Intent intent = new Intent(Rain.this, MainMenu.class);
								startActivity(intent);
							} else {
								customSettingsPrefAlert("CustomSetting has been load from your cloud account.");
							}
						}
					} else if (strSmbEnabled.equalsIgnoreCase("true")) {
						writeToAppLog(" before strSmbEnable=true");
						Calendar c = Calendar.getInstance();

						int year    = c.get(Calendar.YEAR);
						int month   = c.get(Calendar.MONTH)+1;
						int day     = c.get(Calendar.DAY_OF_MONTH);
						String strCurrentDate = String.format("%4d%02d%02d", year, month, day);

						// smbexpires is expected as three dash-separated parts; they are joined
						// into an eight-digit yyyyMMdd string to match strCurrentDate.
						String[] str = strSmbExpires.split("-");
						String strExpire = str[0] + str[1] + str[2];
						writeToAppLog(" strSmbExpires=" + strExpire + " strCurrentDate=" +strCurrentDate);
						// Both sides are yyyyMMdd numbers, so integer order equals calendar order,
						// and the expiry day itself still counts as valid because the test is <=.
						if(Integer.valueOf(strCurrentDate) <= Integer.valueOf(strExpire)) {
							// Sharing is allowed but neither SFTP copy nor saving originals to the
							// SD card is on, so the user is asked whether to open settings first.
							if(!checkCopyToSftpServer &&
									!bSaveOrgPhotoToSDCard) {
								writeToAppLog(" strPrintMethod != SFTP or SMB or SDCard");
								//call setting page button
								smbsftpErrorMsgAlert("Do you want change setting?");
							} else {
								//call account page
								if(!customSettingPrefFg && !customSettingXmlPrefFg) {
									Intent intent = new Intent(Rain.this, MainMenu.class);
									startActivity(intent);
								} else {
									customSettingsPrefAlert("CustomSetting has been load from your cloud account.");
								}
							}
						} else {
							// After expiry the only choice turns SFTP off and then opens MainMenu.
							writeToAppLog(" SMB expire");
							smbsftpExpiresErrorMsgAlert("Please Contact your Admin to Enable. \nSetting->Save Org Photo Method will turn Off.");
						}
					} else {
						//call account page
						if(!customSettingPrefFg && !customSettingXmlPrefFg) {
							Intent intent = new Intent(Rain.this, MainMenu.class);
							startActivity(intent);
						} else {
							customSettingsPrefAlert("CustomSetting has been load from your cloud account.");
						}
					}
					break;
				}
				case 1:
					// msg is the server's msg text, or "OK" when the reply had none.
					loadStatus.setText("Your account information is invalid: " + msg);
					writeToAppLog(" - getAccountData-DoInBackground - onPostExecute - Your account info is invalid");
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					writeToAppLog(" - onPostExectue() - case 2, 3, 4, 5");
					// For network and parse failures the user either gets the fallback dialog or,
					// with pref_continue_signin_fails on, continues at once with the last
					// confirmed credentials.
					if (continueSignInFail) {
						doOperationYes();
					} else {
						noNetworkAlert(msg);
					}
					break;
				// An HTTP status failure always shows the dialog, whatever
				// pref_continue_signin_fails is set to.
				case 6:
					writeToAppLog(" - onPostExectue() - case 6 errormsg=" + errormsg);
					noNetworkAlert(errormsg);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads one byte at a time into boo. On an I/O error the buffer is emptied and "" returned, so
	 * the later parse sees empty input and fails with status 5.
	 */
	private String readStream(InputStream is, ByteArrayOutputStream boo) {
		String s = "";
		int i;
		try {
			while ((i = is.read()) != -1) {
				boo.write(i);
			}
			// Decoding uses the platform default charset; this string is only logged, and the
			// parser reads the raw bytes.
			s = boo.toString();
		} catch (java.io.IOException e) {
			boo.reset();
			s = "";
		}
		return s;
	}


	/**
	 * Copies the stream to the file and closes both streams in the finally block. Any failure,
	 * including a null file, is logged and rethrown as RuntimeException, which callers catch as
	 * their generic status 5.
	 */
	private void copyInputStreamToFile(InputStream in, File file) {
		OutputStream out = null;
		writeToAppLog("in copyInputStreamToFile" );

		try {

			try {
				out = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream; the > 0 test also stops on -1.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			writeToAppLog("copyInputStreamToFie error=" + e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * downloads strUrl into fileName when it differs from the value stored under key or the file
	 * is gone, or deletes fileName when strUrl is null; returns a status code
	 */
	private int downloadUrlFromServer(String key, String strUrl, String fileName, File file, URL url, URLConnection connection) {
		int ret = 0;
		try {

			if (strUrl != null) {
				writeToAppLog(strUrl + "!=null");
				String strPrefKey = prefs.getString(key, "");

				// Fetches when the URL differs from the stored one (case-insensitive) or the local
				// file is missing, so a cached file deleted by deleteBannerFiles is always fetched
				// again.
				if (!strUrl.equalsIgnoreCase(strPrefKey) || !new File(getExternalFilesDir(null), fileName).exists()) {
					String strTmp = strUrl.replace(" ", "%20");
					url = new URL(strTmp);

					connection = url.openConnection();
					connection.setConnectTimeout(HTTP_TIMEOUT);


					int responseCode;
					HttpURLConnection con = (HttpURLConnection) connection;
					responseCode = con.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// With the banner directory present, the file path is rebuilt from
						// fileName, so callers may pass a null File field.
						if (dirBanner.exists()) {
							file = new File(getExternalFilesDir(null), fileName);
						}

						InputStream in = con.getInputStream();

						copyInputStreamToFile(in, file);


						SharedPreferences.Editor editor = prefs.edit();
						// The key is updated only after a successful copy, so a non-200 or failed
						// copy leaves the old URL and the next sign-in retries.
						editor.putString(key, strUrl);
						editor.commit();

					}
				}
			} else {
				// A null URL means the server dropped this item, so the cached file is deleted.
				if (dirBanner.exists()) {
					File file5 = new File(getExternalFilesDir(null), fileName);
					if(file5.exists()) {
						file5.delete();
					}
				}
			}
		} catch (MalformedURLException e) {
			// The codes mirror doInBackground's: 2 bad URL, 3 I/O, 5 anything else (including the
			// RuntimeException from copyInputStreamToFile).
			ret = 2;
			writeToAppLog("status=2 MalformedURLException e=" + e.toString());
			return ret;

		} catch (IOException e) {
			ret = 3;
			writeToAppLog("status=3 IOExpection e=" + e.toString());
			return ret;

		} catch (Exception e) {
			ret = 5;
			writeToAppLog("status=5 Exception e=" + e.toString());
			return ret;

		}
		return ret;
	}

	/**
	 * The running or last finished lookup task; getAccount uses its status to avoid running two at
	 * once.
	 */
	private getAccountData dataLookup = null;

	/**
	 * Shows the error, the URL tried and the last confirmed credentials. The dialog cannot be
	 * dismissed by tapping outside: Continue signs in with those credentials, and Cancel stays on
	 * this screen.
	 */
	private void noNetworkAlert(String msg) {
		writeToAppLog("- noNetworkAlert");
		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String account = prefs.getString(CDefPref.PREF_CONFIRMED_ACCOUNT,
				getString(R.string.default_account));
		String locationName = prefs.getString(CDefPref.PREF_CONFIRMED_LOCATIONID,
				getString(R.string.default_locationid));
		String strPreConfirmedID = "[" + account  + "/" + locationName + "]";

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("WARNING");
		ad.setMessage("Error occurred.\nMsg=" + msg + "\n"+ urlFinal +
				"\nContinue using last valid credentials:\n" + strPreConfirmedID);
		ad.setCancelable(false);
		ad.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				doOperationYes();
			}

		});

		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});

		ad.create();
		ad.show();
	}

	/**
	 * Restores the unconfirmed sign-in keys from the confirmed ones and opens MainMenu without
	 * contacting the server. The text fields on this screen are not changed.
	 */
	private void doOperationYes() {
		final Context context = getApplicationContext();
		//load settings from prefs directory
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		//set the locationID and account to the pre saved preferences
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_signin_account", prefs.getString(CDefPref.PREF_CONFIRMED_ACCOUNT,
				getString(R.string.default_account)));
		editor.putString("pref_signin_locationid", prefs.getString(CDefPref.PREF_CONFIRMED_LOCATIONID,
				getString(R.string.default_locationid)));
		editor.commit();

		writeToAppLog(" - noNetworkAlert() - Using previous settings.\n save pref");

		Intent intent = new Intent(Rain.this, MainMenu.class);
		startActivity(intent);
	}

	// delete dated photo folders older than the cutoff selected by strDaysOld
	private void deleteOldPhoto(String strHeader, String strDaysOld ) {
		// Deletes the prefix-dated folders at or before a cutoff, first under the app external
		// files dir and then under the SD card's app folder when a card is found.
		String strDate;
		String strCutOfDate;
		int headerLength = strHeader.length();
		int year    ;
		int month   ;
		int day     ;

		Calendar c = Calendar.getInstance();
		writeToAppLog(" deleteOldPhoto-strDaysOld="+ strDaysOld);
		// Setting values map to ages: "1" 1 day, "2" 3 days, "3" 7 days, "4" 14 days, "5" 21 days,
		// "6" 1 month. Any other value leaves the cutoff at today, so every matching folder dated
		// today or earlier is deleted.
		if(strDaysOld.equalsIgnoreCase("1")) {
			c.add(Calendar.DATE, -1);  //minus 1 day
		} else if(strDaysOld.equalsIgnoreCase("2")) {
			c.add(Calendar.DATE, -3);  //minus 3 days
		} else if(strDaysOld.equalsIgnoreCase("3")) {
			c.add(Calendar.DATE, -7);  //minus 7 days
		} else if(strDaysOld.equalsIgnoreCase("4")) {
			c.add(Calendar.DATE, -14);  //minus 14 days
		} else if(strDaysOld.equalsIgnoreCase("5")) {
			c.add(Calendar.DATE, -21);  //minus 21 days
		} else if(strDaysOld.equalsIgnoreCase("6")) {
			c.add(Calendar.MONTH, -1);  //minus 1 month
		}

		year    = c.get(Calendar.YEAR);
		month   = c.get(Calendar.MONTH)+1;
		day     = c.get(Calendar.DAY_OF_MONTH);

		// The zero padding makes the cutoff the same ten-character yyyy-MM-dd shape as the folder
		// names, so String.compareTo orders them by date.
		strCutOfDate = String.format("%4d-%02d-%02d", year, month, day);
		writeToAppLog(" cutOfDate="+strCutOfDate);

		//delete directory in external file dir
		Context context = getApplicationContext();
		// The scan root is the app external files dir itself, not strSDPath, so folders under the
		// SD card's app folder are handled by the second scan below.
		File file = context.getExternalFilesDir(null);
		String str = file.getAbsolutePath();
		writeToAppLog(" root filepath="+str);

		File[] list = file.listFiles();
		for( int i = 0; i< list.length; i++ ) {
			str = list[i].getName();
			// Names shorter than prefix plus ten characters are skipped. The prefix match ignores
			// case, so "Photo-" also matches "photo-".
			if (str.length() >= headerLength+10) {
				String sub = str.substring(0, headerLength);
				writeToAppLog(" sub=" + sub);
				if (sub.equalsIgnoreCase(strHeader)) {
					strDate = str.substring(headerLength, headerLength+10);
					int ret = strDate.compareTo(strCutOfDate);
					writeToAppLog(" dateCompare ret="+ ret+" date="+ strDate+ " cutofDate="+strCutOfDate);
					if(ret<=0) {
						writeToAppLog(TAG + " delete folder=" + list[i].getAbsolutePath() );
						boolean retDelete = deleteFolder(list[i].getAbsolutePath());

						writeToAppLog(" ret delete folder " + retDelete);
					}
				}
			}

		}

		//delete directory on the ext SD card
		strExtSDPath = findExtSDcard();
		// This overwrites the strExtSDPath field, and the SD scan runs whenever a card is found,
		// even if saving to the SD card is off.
		writeToAppLog(" DeleteOldPhoto-strExtSDPath="+strExtSDPath);
		if(!strExtSDPath.equalsIgnoreCase("")) {
			String strValvodorDir = findExtSDcardValvodorDir(strExtSDPath);
			File fileExt = new File(strValvodorDir);
			String strExt = fileExt.getAbsolutePath();
			writeToAppLog(" extSD filepath="+strExt +
			" strHeader="+ strHeader);
			File[] listExt = fileExt.listFiles();
			for (int i =0; i < listExt.length; i++) {
				String str1 = listExt[i].getName();

				if(str1.length()>= headerLength+10) {
					String sub = str1.substring(0, headerLength);
					writeToAppLog(" str="+str1 +" sub="+sub);
					if (sub.equalsIgnoreCase(strHeader)) {
						strDate = str1.substring(headerLength, headerLength+10);
						int ret = strDate.compareTo(strCutOfDate);
						writeToAppLog(" dateCompare ret="+ ret+" date="+ strDate+ " cutofDate="+strCutOfDate);
						if (ret <= 0) {
							writeToAppLog(" delete folder=" + strExt + "/" + str1 +
									" path=" + listExt[i].getAbsolutePath());
							boolean retDelete = deleteFolder(listExt[i].getAbsolutePath());

							writeToAppLog(" ret delete folder " + retDelete);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes the plain files directly inside the folder and then the folder itself, showing a
	 * dialog for each failure. The result is that of the last delete attempted; a nested subfolder
	 * makes both its own delete and the folder delete fail.
	 */
	private boolean deleteFolder(String strSelectFolder) {

		boolean ret = false;
		writeToAppLog(" - in deleteFolder");

		File dir = new File(strSelectFolder);
		File[] list = dir.listFiles();
		// listFiles returns null for a missing or unreadable path, and length is read without a
		// check, so callers pass only folders found by listing their parent.
		if(list.length>0) {

			writeToAppLog(" listLength=" + list.length);
			for (int i =0; i < list.length; i++) {
				File file = new File(strSelectFolder+ "/"+ list[i].getName());
				if (file.exists())	{
					ret =file.delete();
					writeToAppLog(" ret=" + ret + " delete file=" + list[i].getName());
					if(!ret) {
						deleteFileErrorMsgAlert(" Problem to delete "  +
								file.getAbsolutePath() + "\nPlease contact Admin.");
					}
				}
			}
		}

		if (dir.exists())	{
			ret =dir.delete();
			writeToAppLog(" ret=" + ret + " delete folder=" + strSelectFolder );
			if(!ret) {
				deleteFileErrorMsgAlert(" Problem to rename "  +
						dir.getAbsolutePath() + "\nPlease contact Admin.");
			}
		}
		return ret;
	}

	//delete Log files older than the days kept
	private void deleteOldLogFile(String strHeader, int dateLength) {
		// Deletes log files named header + date + suffix whose first dateLength date digits sort
		// at or before the cutoff. The age setting comes from pref_days_keep_file (default "2",
		// three days).
		writeToAppLog(" in deleteOldFile");
		String strCutOfDate;
		Calendar c = Calendar.getInstance();

		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strDaysOld = prefs.getString("pref_days_keep_file", "2");
		writeToAppLog(" strDaysOld="+ strDaysOld);
		if(strDaysOld.equalsIgnoreCase("1")) {
			c.add(Calendar.DATE, -1);  //minus 1 day
		} else if(strDaysOld.equalsIgnoreCase("2")) {
			c.add(Calendar.DATE, -3);  //minus 3 days
		} else if(strDaysOld.equalsIgnoreCase("3")) {
			c.add(Calendar.DATE, -7);  //minus 7 days
		} else if(strDaysOld.equalsIgnoreCase("4")) {
			c.add(Calendar.DATE, -14);  //minus 14 days
		} else if(strDaysOld.equalsIgnoreCase("5")) {
			c.add(Calendar.DATE, -21);  //minus 21 days
		} else if(strDaysOld.equalsIgnoreCase("6")) {
			c.add(Calendar.MONTH, -1);  //minus 1 month
		}

		int year    = c.get(Calendar.YEAR);
		int month   = c.get(Calendar.MONTH)+1;
		int day     = c.get(Calendar.DAY_OF_MONTH);

		// Unlike deleteOldPhoto, the cutoff has no dashes (yyyyMMdd), matching the digits that
		// rotation puts in log file names.
		strCutOfDate = String.format("%4d%02d%02d", year, month, day);

		writeToAppLog(" cutOfDate="+strCutOfDate);
		File file;
		String sub;
		int headerLength = strHeader.length();
		writeToAppLog(" strHeader"+strHeader + " headerLength="+headerLength);

		file = new File(getExternalFilesDir(null), "/log");
		File[] list = file.listFiles();

		for (int i =0; i < list.length; i++) {
			String str = list[i].getName();
			// For header "Application" (11 characters) and dateLength 8, a rotated "Application" +
			// yyyyMMddHH + ".log" gives its date from characters 11 to 19. The live
			// "Application.log" has only 15 characters, so it is never deleted here.
			if(str.length() >= headerLength + dateLength) {
				sub = str.substring(0, headerLength);
				writeToAppLog(" sub=" + sub);
				if (sub.equalsIgnoreCase(strHeader)) {

					//Get date and compare with cutoffdate
					String strDate = str.substring(headerLength, headerLength + dateLength);
					int ret = strDate.compareTo(strCutOfDate);
					writeToAppLog(" dateCompare ret=" + ret + " date=" + strDate+ " cutofDate="+strCutOfDate);
					if (ret <= 0) {
						writeToAppLog(" delete file " + str);
						file = new File(getExternalFilesDir(null), "/log/" + str);
						if (file.exists()) {
							boolean retFileDeleted = file.delete();
							writeToAppLog(" delete file=" + str + " ret=" + retFileDeleted);
							if(!retFileDeleted) {
								deleteFileErrorMsgAlert(" delete " +
										list[i].getAbsolutePath()	+ " error. \nPlease contact Admin.");
							}
						}
					}
				}
			}

		}
	}

	//check and delete old data files
	private void deleteAndBackupOldData() {
		// Applies the retention settings to photo folders, then removes old rotated logs and
		// rotates each live log that has grown past its size limit.
		writeToAppLog(" - in deleteAndBackupOldData");
		String strUploadDaysOld;
		String strOriginalDaysOld;

		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strUploadDaysOld = prefs.getString("pref_days_keep_file","2");

		// Uploaded-photo and original-photo folders use separate settings, each defaulting to "1"
		// (one day).
		strUploadDaysOld = prefs.getString("pref_days_keep_upload_file","1");
		strOriginalDaysOld = prefs.getString("pref_days_keep_original_file","1");
		deleteOldPhoto(PHOTO_UPLOAD_DIR_OLD, strUploadDaysOld);
		deleteOldPhoto(PHOTO_ORG_DIR_OLD, strOriginalDaysOld);

		// SD-card originals are pruned only when saving originals to the SD card is on.
		if(bSaveOrgPhotoToSDCard) {
			deleteOldPhoto(PHOTO_ORG_SD_DIR_OLD, strOriginalDaysOld);
		}


		File file5;
		// The hour-precision stamp names rotated logs, for example
		// log/Application<yyyyMMddHH>.log. A second rotation in the same hour adds A, then B and
		// so on before the extension.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHH");
		String dayString = s.format(new Date());
		String strOldName;
		char add = 'A';

		writeToAppLog(" log/Application.log");
		file5 = new File(getExternalFilesDir(null), "log/Application.log");
		if (file5.exists()) {
			deleteOldLogFile("Application", 8);

			// The limit is 1,000,000 bytes for Application.log and CollectedDataFile.txt;
			// logcat.txt uses 10,000,000.
			if(file5.length() > 1000000) { //if more than 1000k
				strOldName  = "log/Application" + dayString + ".log";
				File oldFile = new File(getExternalFilesDir(null), strOldName);
				writeToAppLog(" oldFile=" + oldFile.getAbsolutePath());
				// The loop advances the suffix until the name is free. add is reset to 'A' before
				// each log file is handled.
				while (oldFile.exists()) {
					strOldName  = "log/Application" + dayString + Character.toString(add) + ".log";
					oldFile = new File(getExternalFilesDir(null), strOldName);
					add++;
				}
				// After a successful rename the next writeToAppLog call creates a new
				// Application.log, because it opens the file in append mode.
				if(!file5.renameTo(oldFile)) {
					writeToAppLog(" renameTo=" + file5.getAbsolutePath() + " oldFile=" +oldFile.getAbsolutePath());
					deleteFileErrorMsgAlert(" Problem to rename "  +
							file5.getAbsolutePath() +
							"\nPlease contact Admin.");
				}
			}
		}

		writeToAppLog(" log/CollectedDataFile.txt");
		file5 = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
		add='A';
		if (file5.exists()) {
			deleteOldLogFile("CollectedDataFile", 8);
			if(file5.length() > 1000000) {
				strOldName  = "log/CollectedDataFile" + dayString + ".txt";
				File oldFile = new File(getExternalFilesDir(null), strOldName);
				while (oldFile.exists()) {
					strOldName  = "log/CollectedDataFile" + dayString + Character.toString(add) + ".log";
					oldFile = new File(getExternalFilesDir(null), strOldName);
					add++;
				}
				if(!file5.renameTo(oldFile)) {
					writeToAppLog(" renameTo=" + file5.getAbsolutePath() + " oldFile=" +oldFile.getAbsolutePath());
					deleteFileErrorMsgAlert(" Problem to rename "  +
							file5.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
		}

		writeToAppLog(" log/logcat.txt");
		file5 = new File(getExternalFilesDir(null), "log/logcat.txt");
		add='A';
		if (file5.exists()) {
			deleteOldLogFile("logcat", 8);
			if(file5.length() > 10000000) {
				strOldName  = "log/logcat" + dayString + ".txt";
				File oldFile = new File(getExternalFilesDir(null), strOldName);
				writeToAppLog(" oldFile=" + oldFile.getAbsolutePath());
				while (oldFile.exists()) {

					strOldName  = "log/logcat" + dayString + Character.toString(add) + ".txt";
					oldFile = new File(getExternalFilesDir(null), strOldName);
					add++;
				}
				if(!file5.renameTo(oldFile)) {
					writeToAppLog(" renameTo=" + file5.getAbsolutePath() + " oldFile=" +oldFile.getAbsolutePath());
					deleteFileErrorMsgAlert(" Problem to rename "  +
							file5.getAbsolutePath() + "\nPlease contact Admin.");
				}
			}
		}

	}

	/**
	 * Splits the SECONDARY_STORAGE environment variable on ':' and returns the last entry that is
	 * a readable, non-empty directory. It returns "" when the variable is unset or no entry
	 * qualifies.
	 */
	private String findExtSDcard() {
		writeToAppLog(" - in findExtSDCard");
		String extFilePath = System.getenv("SECONDARY_STORAGE");
		String strExtSD = "";
		if(extFilePath!= null) {
			writeToAppLog(" extFilePath="+extFilePath);
			String[] strArrayAllExtFiles = extFilePath.split(":");
			for(int i=0; i< strArrayAllExtFiles.length; i++){
				File file = new File(strArrayAllExtFiles[i]);
				if(file.isDirectory() && file.canRead()) {
					if(file.listFiles().length > 0) {
						writeToAppLog(" canRead i="+i +" extSD=" + strArrayAllExtFiles[i]);
						strExtSD = strArrayAllExtFiles[i];
					}
				}
			}
		} else {
			writeToAppLog(" secondExtFilePath is null");
		}
		return strExtSD;
	}

	/**
	 * Works out the app's folder on the SD card and stores it in pref_ext_sd_valvodor_path. It
	 * reads the strExtSDPath field rather than its strSD parameter; every caller passes that same
	 * field.
	 */
	@SuppressLint("NewApi")
	private String findExtSDcardValvodorDir (String strSD) {
		String strExtSDValvodor = "";
		final Context context = getApplicationContext();

		int sdkVer = Build.VERSION.SDK_INT;

		// Before KitKat the folder is <card>/Valvodor, created if missing.
		if (sdkVer < Build.VERSION_CODES.KITKAT) {
			File extFile = new File(strExtSDPath, "/Valvodor/");
			if(!extFile.exists()) {
				extFile.mkdir();
			}
			strExtSDValvodor = extFile.getAbsolutePath();
		} else {
			File[] dirlist = getExternalFilesDirs(null);
			for(int i =0; i < dirlist.length; i++) {
				File file = dirlist[i];
				writeToAppLog(" i="+  i + " dir=" + file.getAbsolutePath());
			}

			strExtSDValvodor = "";
			// From KitKat on, the second getExternalFilesDirs entry is the app-specific folder on
			// the secondary volume and index 0 is primary storage. When only one entry exists, the
			// standard app path under the card root is built without being created.
			if(dirlist.length > 1) {
				File file = dirlist[1];
				strExtSDValvodor = file.getAbsolutePath();
			} else {
				File extFile = new File(strExtSDPath, "/Android/data/com.valvodor.rain/files");
				strExtSDValvodor = extFile.getAbsolutePath();
			}
		}

		//set to shared Preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_ext_sd_valvodor_path", strExtSDValvodor);
		editor.commit();

		return strExtSDValvodor;
	}


	private void errorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg="+strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Ext SD card");
		ad.setMessage(strMsg)
				.setNegativeButton("Use Ext File Dir", new DialogInterface.OnClickListener() {
					// Falls back to the app external files dir by turning the SD option off in
					// prefs and in memory, and clearing the stored SD folder path.
					public void onClick(DialogInterface dialog, int arg1) {
						//Get pref file
						final Context context = getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();

						//set saveToSDcard to false
						editor.putBoolean("pref_save_photo_to_ext_sd", false);
						editor.putString("pref_ext_sd_valvodor_path", "");
						editor.commit();

						bSaveToExtSD = false;
						strExtSDValvodorPath  = "";

						writeToAppLog(" in errorMsgAlert set bSaveToExtSD to off, use ext file dir");
						dialog.cancel();

					}
				})
				.setPositiveButton("Insert SD card", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						// Retrying calls checkSDCard, which shows this dialog again while no card
						// is found, so the user stays in this loop until a card appears or the
						// fallback is chosen.
						checkSDCard();
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		// Placing the dialog at the bottom keeps the sign-in fields above it visible.
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	private void checkSDCard() {

		strExtSDPath = findExtSDcard();
		writeToAppLog(" in errordialogbox - checkSDCard saveToExtSD on strExtSDPath=" + strExtSDPath);
		// On success it creates the /photo and /photoOrg folders on the card, matching what
		// onCreate does when the card is present at start.
		if(!strExtSDPath.equalsIgnoreCase("")) {
			strExtSDValvodorPath = findExtSDcardValvodorDir(strExtSDPath);
			File dir =  new File(strExtSDValvodorPath, PHOTO_UPLOAD_DIR );
			if(!dir.exists()) {
				dir.mkdir();
			}

			File dir1 = new File(strExtSDValvodorPath, PHOTO_ORG_DIR + "/");
			if(!dir1.exists())  {
				dir1.mkdir();
			}

			writeToAppLog(" in errordialogbox - checkSDCard strExtSDPath=" + strExtSDPath);
		} else {
			writeToAppLog(" in checkSDCard re display error dlg");
			errorMsgAlert("ExtSd not insert. Insert SD card or Use Ext file dir");
		}
	}

	/**
	 * Back is consumed without calling super, so pressing Back on the sign-in screen only writes a
	 * log line.
	 */
	@Override
	public void onBackPressed() {
		writeToAppLog(" -in onBackPressed");
	}

	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids doubling the maker when the model string already starts with it; otherwise the
		// two are joined with a space.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * The defaults given here are the values used before the user first saves settings;
	 * writeToSettingPref then persists many of them. Called from onCreate and from every onResume.
	 */
	private void readFromSettingPref() {
		//read by value by key from a Shared Preference
		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);

		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);

		dobOnOff = prefs.getBoolean("pref_dob_onoff", false);
		firstnameOnOff = prefs.getBoolean("pref_firstname_onoff", false);
		lastnameOnOff = prefs.getBoolean("pref_lastname_onoff", false);
		phonenoOnOff = prefs.getBoolean("pref_phone_no_onoff", false);
		carrierOnOff = prefs.getBoolean("pref_carrier_onoff", false);

		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		bSaveOrgPhotoToSDCard = prefs.getBoolean(CDefPref.PREF_SAVE_ORG_PHOTO_TO_SDCARD, false);

		showProgress = prefs.getBoolean("pref_show_progress", true);

		strSmbEnabled = prefs.getString("pref_smb_enabled", "false");
		strSmbExpires = prefs.getString("pref_smb_expires", "");

		signInLock = prefs.getBoolean("pref_sign_in_lock", false);
		continueSignInFail = prefs.getBoolean("pref_continue_signin_fails", false);
		uploadSaveOverlayFrame = prefs.getBoolean("pref_upload_save_with_overlay_frame", true);
		uploadSaveOverlayText = prefs.getBoolean("pref_upload_save_with_overlay_text", true);

		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");

		strOverlayBottomLs = prefs.getString("pref_overlay_bottom_ls", "90");
		strOverlayLeftLs = prefs.getString("pref_overlay_left_ls", "200");
		strOverlayBottomPt = prefs.getString("pref_overlay_bottom_pt", "100");
		strOverlayLeftPt = prefs.getString("pref_overlay_left_pt", "200");

		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		strCameraID = prefs.getString("pref_camera_id", "");
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		strGroupFieldName = prefs.getString("pref_group_field_name", "");
		strCurrentFlashMode = prefs.getString(CDefPref.PREF_FLASH_MODE, "auto");
		writeToAppLog("PhptoTouch - Rain  strCurrentFlashMode = " + strCurrentFlashMode);
		strCurrentFocusMode = prefs.getString(CDefPref.PREF_FOCUS_MODE, "auto");
		writeToAppLog("PhptoTouch - Rain  strCurrentFocusMode = " + strCurrentFocusMode);
		bEnableText = prefs.getBoolean(CDefPref.PREF_ENABLE_TEXT, true);
		strPhotoLimit = prefs.getString(CDefPref.PREF_PHOTO_LIMIT, "NoLimit");
		strUserDefPhotoLimit = prefs.getString(CDefPref.PREF_USER_DEF_PHOTO_LIMIT, "1");
		strMaxPixels = prefs.getString("pref_max_pixels", "ActualSize");

		strSettingPrefName = prefs.getString("pref_setting_pref_name", "");
		bServerSetting = prefs.getBoolean("pref_use_server_setting", false);
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode", true);

		strPhotoSource = prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");
		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");
		bShowRePrint = prefs.getBoolean(CDefPref.PREF_SHOW_REPRINT, true) ;
		strPictureSizeRatio = prefs.getString(CDefPref.PREF_PICTURE_SIZE_RATIO, "4:3");
		strBarcodeReader = prefs.getString(CDefPref.PREF_BARCODE_READER, "Library");

	}

	/**
	 * Writes the values just read back under their keys, so keys that were missing exist with
	 * defaults. It also stores derived values (SDK level, natural orientation, storage dir path).
	 * It must run after readFromSettingPref and after sdkVersion is set.
	 */
	private void writeToSettingPref() {
		//write value by key to a Shared Preference
		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("pref_sdk_version", sdkVersion);
		editor.putBoolean("pref_save_photo_to_ext_sd", bSaveToExtSD);

		editor.putBoolean("pref_upload_photos", uploadPhotosFg);

		editor.putBoolean("pref_dob_onoff", dobOnOff);
		editor.putBoolean("pref_firstname_onoff", firstnameOnOff);
		editor.putBoolean("pref_lastname_onoff", lastnameOnOff);
		editor.putBoolean("pref_phone_no_onoff", phonenoOnOff);
		editor.putBoolean("pref_carrier_onoff", carrierOnOff);

		editor.putBoolean("pref_show_progress", showProgress);

		editor.putBoolean("pref_upload_save_with_overlay_frame", uploadSaveOverlayFrame);
		editor.putBoolean("pref_upload_save_with_overlay_text", uploadSaveOverlayText);
		editor.putBoolean(CDefPref.PREF_ENABLE_TEXT, bEnableText);

		// Exactly one device name reports landscape as its natural orientation; every other device
		// is recorded as portrait.
		if(getDeviceName().equalsIgnoreCase("Samsung EK-GC200")) {
			editor.putString("pref_device_natural_orientation", "Landscape");
		} else {
			editor.putString("pref_device_natural_orientation", "Portrait");
		}

		editor.putString("pref_scanid_prompt_me", strScanIdPromptMe);

		editor.putString("pref_overlay_bottom_ls", strOverlayBottomLs);
		editor.putString("pref_overlay_left_ls", strOverlayLeftLs);
		editor.putString("pref_overlay_bottom_pt", strOverlayBottomPt);
		editor.putString("pref_overlay_left_pt", strOverlayLeftPt);

		editor.putBoolean("pref_camera_id_checked", cameraIDChecked);
		editor.putBoolean("pref_group_entry_checked", groupEntryChecked);

		editor.putString("pref_camera_id", strCameraID);
		editor.putString("pref_group_field_name", strGroupFieldName);
		editor.putString(CDefPref.PREF_FLASH_MODE, strCurrentFlashMode);
		editor.putString(CDefPref.PREF_FOCUS_MODE, strCurrentFocusMode);

		File sdFile = getExternalFilesDir(null);
		String strStorageDirPath = sdFile.getAbsolutePath();
		// PREF_STORAGE_DIR_PATH is always the app external files dir, unlike PREF_SD_PATH, which
		// follows the SD card option.
		editor.putString(CDefPref.PREF_STORAGE_DIR_PATH, strStorageDirPath);
		writeToAppLog(" in Rain strStorageDirPath=" +strStorageDirPath);

		editor.putBoolean("pref_use_server_setting", bServerSetting);
        editor.putString("pref_setting_pref_name", strSettingPrefName);

		editor.putBoolean("pref_auto_generate_mode", bAutoGenerateMode);

		editor.putString(CDefPref.PREF_CAMERAROLL_INPUT, strCameraRollInput);
		editor.putString(CDefPref.PREF_PHOTO_SOURCE, strPhotoSource);
		editor.putBoolean(CDefPref.PREF_SHOW_REPRINT, bShowRePrint);

		editor.putBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, checkCopyToSftpServer);

		editor.putString(CDefPref.PREF_PICTURE_SIZE_RATIO, strPictureSizeRatio);

		editor.putString(CDefPref.PREF_BARCODE_READER, strBarcodeReader);

        editor.commit();

	}


	private void smbsftpErrorMsgAlert(String strMsg) {
		writeToAppLog(" -smbsftpErrorMsgAlert strMsg="+strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("SFTP/SMB/SDcard Setting");
		ad.setMessage(strMsg)
				.setNegativeButton("Keep SFTP/SMB/SDCard setting Off", new DialogInterface.OnClickListener() {
					// Keeping the setting off continues to MainMenu.
					public void onClick(DialogInterface dialog, int arg1) {
						writeToAppLog(" in smbsftpErrorMsgAlert keep setting->Save Org Photo Method->off");
						dialog.cancel();
						Intent intent = new Intent(Rain.this, MainMenu.class);
						startActivity(intent);
					}
				})
				.setPositiveButton("Change Setting", new DialogInterface.OnClickListener() {
					// "Change Setting" only closes the dialog, leaving the user on this screen to
					// open settings from the menu.
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Shown when the account has sharing disabled but SFTP copy is on. Exit clears the status text
	 * and stays on this screen; Turn Off writes the setting off and opens MainMenu.
	 */
	private void smbsftpEnableErrorMsgAlert(String strMsg) {
		writeToAppLog(" -smbsftpEnableErrorMsgAlert strMsg="+strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("SFTP/SMB Enable False");
		ad.setMessage(strMsg)
				.setNegativeButton("Exit - call Admin", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						writeToAppLog(" in smbsftpEnableErrorMsgAlert Keep setting on and exit");
						dialog.cancel();
						//close the progress message
						loadStatus.setText("");
					}
				})
				.setPositiveButton("Turn Off SFTP/SMB", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						final Context context = getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						// Sets the original-photo method to "Off" and clears the SFTP copy flag,
						// so the next onResume no longer counts or starts SFTP work.
						editor.putString("pref_save_org_photo_method", "Off");
						editor.putBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
						editor.commit();

						writeToAppLog(" in smbsftpEnableErrorMsgAlert change setting->Save Org Photo Method->OFF");
						dialog.cancel();
						Intent intent = new Intent(Rain.this, MainMenu.class);
						startActivity(intent);
					}
				});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Has a single choice, so after expiry the user can only turn sharing off and continue.
	 */
	private void smbsftpExpiresErrorMsgAlert(String strMsg) {
		writeToAppLog( " -smbsftpExpiresErrorMsgAlert strMsg=" + strMsg );

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("SFTP/SMB Enable Expire");
		ad.setMessage(strMsg)
				.setPositiveButton("Turn Off SFTP/SMB", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						final Context context = getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("pref_save_org_photo_method", "Off");
						editor.putBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
						editor.commit();

						writeToAppLog(" in smbsftpExpireErrorMsgAlert change setting->Save Org Photo Method->OFF");
						dialog.cancel();
						Intent intent = new Intent(Rain.this, MainMenu.class);
						startActivity(intent);
					}
				});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Updates the upload count shown on this screen from UploadService broadcasts; onResume
	 * registers it only when /photo has files.
	 */
	public class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			writeToAppLog(" in Receiver");
			intent.getData();
			// Broadcasts carrying SftpSharedCount instead of UploadCount belong to the SFTP
			// receiver and are ignored here.
			if(!intent.hasExtra("UploadCount")) return; // another service's count
			currentCount = intent.getIntExtra("UploadCount", 0);
			writeToAppLog(" Rain onReceiver currentCount=" + currentCount);
			if(currentCount <= 0) {
				if(currentCount == 0) {
					// At zero pending uploads the receiver unregisters itself and clears the
					// static flag, so onPause does not unregister it twice.
					unregisterReceiver(receiver);
					registerReceiverFg = false;
					writeToAppLog(" MainMenu in UploadReceiver unregisterReceiver");
				}
			}

			strUploadStatus = currentCount + " Images to Upload";
			uploadStatus.setText(strUploadStatus);
			lastCount = currentCount;
		}
	}

	/**
	 * Generic warning with one OK button, used for failed deletes and failed log renames.
	 */
	private void deleteFileErrorMsgAlert(String strMsg) {
		writeToAppLog( " -writeToSdErrorMsgAlert strMsg=" + strMsg );

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {

						dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Collects every site-local address of every interface into one string of " IP: <addr>"
	 * segments. It returns "" when there are none, or appends the error text when interfaces
	 * cannot be listed.
	 */
	private String getIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = enumNetworkInterfaces
						.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface
						.getInetAddresses();
				while (enumInetAddress.hasMoreElements()) {
					InetAddress inetAddress = enumInetAddress.nextElement();

					// Only site-local (private range) addresses are kept, so loopback and public
					// addresses are left out.
					if (inetAddress.isSiteLocalAddress()) {
						ip += " IP: " + inetAddress.getHostAddress();
					}

				}

			}

		} catch (SocketException e) {
			e.printStackTrace();
			ip += "Something Wrong! " + e.toString();
			writeToAppLog(" getIpaddress - e=" + ip);
		}

		return ip;
	}

	/**
	 * Below API 16 it uses the fullscreen window flag; from 16 on it sets the fullscreen system UI
	 * flag on the decor view.
	 */
	public void hideStatusBar() {
		if (Build.VERSION.SDK_INT < 16) { //ye olde method
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else { // Jellybean and up, new hotness
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public void showStatusBar() {
		if ( Build.VERSION.SDK_INT < 16 ) {
			getWindow().clearFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN );
		}
		else {
			View decorView = getWindow().getDecorView() ;
			int uiOptions = View. SYSTEM_UI_FLAG_VISIBLE ;
			decorView.setSystemUiVisibility(uiOptions) ;
		}
	}

	/**
	 * When the title view cannot be found, the empty catch skips hiding it and the fullscreen
	 * window flags are still set.
	 */
	public void hideTitle() {
		try {
			((View) findViewById(android.R.id.title).getParent()).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	public void showTitle() {
		try {
			((View) findViewById(android.R.id.title).getParent()).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Result of parsing banner/teplate1.xml in doInBackground; its graphic URLs and textbox info
	 * are copied into prefs.
	 */
	private TeplatePrtObj teplatePrtObj;
	private String strTepLandscapeGraphicFileUrl;
	private String strTepPortraitGraphicFileUrl;

	/**
	 * Shown after new custom settings were loaded. OK re-applies the sign-in lock from prefs,
	 * since the imported file may have changed it, and then opens MainMenu.
	 */
	private void customSettingsPrefAlert(String strMsg) {
		writeToAppLog( " -customSettingAlert strMsg=" + strMsg );

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("CustomSetting Preference update");
		ad.setMessage(strMsg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {

						//Get Sign In prefs
						final Context context = getApplicationContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

						signInLock = prefs.getBoolean("pref_sign_in_lock", false);
						if (signInLock) {
							accountNameField.setEnabled(false);
							clearButton.setEnabled(false);
							locationIdField.setEnabled(false);
							clearLocationButton.setEnabled(false);
							signInQRCodeButton.setEnabled(false);
							signInQRCodeButton.setBackgroundColor(Color.DKGRAY);
						} else {
							accountNameField.setEnabled(true);
							clearButton.setEnabled(true);
							locationIdField.setEnabled(true);
							clearLocationButton.setEnabled(true);
							signInQRCodeButton.setEnabled(true);
							signInQRCodeButton.setBackgroundColor(getResources().getColor(R.color.light_gray));
						}

						Intent intent = new Intent(Rain.this, MainMenu.class);
						startActivity(intent);
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Reads a flat XML file in which each element under <data> is one preference. For
	 * <data><pref_a>true</pref_a><pref_b>abc</pref_b></data>, pref_a is stored as boolean true and
	 * pref_b as the string "abc".
	 */
	private void updateSettingPrefsFromXMLFile(String path) {
		ArrayList<SettingPrefObj> settingPref = new ArrayList<SettingPrefObj>();
		SettingPrefObj curPref = null;
		String curText = "";

		// A parse error is only printed. Entries collected before it are still written below, so a
		// truncated file applies its leading settings.
		try (FileInputStream is = new FileInputStream(path)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			BufferedReader br = new BufferedReader(new InputStreamReader(is),
					8192);
			xpp.setInput(br);

			// The pull loop steps through events until END_DOCUMENT, keeping the current element
			// and its last text.
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagname = xpp.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// Every start tag except <data> (any case) opens a new entry keyed by the
						// tag name.
						if (!tagname.equalsIgnoreCase("data")) {
							curPref = new SettingPrefObj();
							curPref.setKey(tagname);
						}
						// Text is reset at each start tag, so an empty element such as <pref_x/>
						// is stored as an empty string.
						curText = "";
						break;
					case XmlPullParser.END_TAG:
						if (!tagname.equalsIgnoreCase("data")) {
							curPref.setText(curText);
							settingPref.add(curPref);
						}
						break;
					case XmlPullParser.TEXT:
						// TEXT events also cover whitespace between tags. The reset at each start
						// tag keeps that whitespace out of the next element's value.
						curText = xpp.getText();
						break;
					default:
						break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//write the parsed settings to the pref file
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Uses the context field from onCreate and replaces the prefs field with the same default
		// preferences.
		SharedPreferences.Editor editor = prefs.edit();

		for (int i = 0; i < settingPref.size(); i++) {

			String key = settingPref.get(i).getKey();
			String text = settingPref.get(i).getText();
			// Only "true" and "false" (any case) become booleans; numbers and everything else are
			// stored as strings, so numeric settings must be read as strings by their users.
			if (text.equalsIgnoreCase("true")) {
				editor.putBoolean(settingPref.get(i).getKey(), true);
			} else if (text.equalsIgnoreCase("false")) {
				editor.putBoolean(settingPref.get(i).getKey(), false);
			} else if(key.equalsIgnoreCase("pref_scanid_prompt_me")) {
				if(text.equalsIgnoreCase("AutoCreateBarcode")) {
					editor.putString("pref_scanid_prompt_me", "Barcodes");
					editor.putBoolean("pref_auto_generate_mode", true);
				} else {
					editor.putString(settingPref.get(i).getKey(), settingPref.get(i).getText());
				}
			} else {
				editor.putString(settingPref.get(i).getKey(), settingPref.get(i).getText());
			}

		}
		editor.commit();
	}

	/**
	 * Asks for the camera permission when it has not been granted; the storage request is chained
	 * from the answer.
	 */
	private void checkCameraPremission() {

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted and must be requested.
			requestCameraPermission();
		}

	}

	private void checkStoragePremission() {

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted and must be requested.
			requestStoragePermission();
		}

	}

	final private int MY_PERMISSIONS_REQUEST_CAMERA = 0;
	final private int MY_PERMISSIONS_REQUEST_STORAGE = 1;

	/**
	 * Any answer to the camera request, granted or not, leads to the storage check. Other request
	 * codes go to the default handler.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		writeToAppLog("onRequestCameraPermissionsResult");
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			}
			//ask for storage after the camera request is answered
			checkStoragePremission();
		} else if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
			if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	private void requestCameraPermission() {
		writeToAppLog("requestCameraPermission");
		// Runtime requests exist only from API 23 (M); on older platforms the permissions come
		// from install time and nothing is asked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// When the platform says a rationale should be shown, no request is made and the
			// permission stays as it is.
			if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				requestPermissions(new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);
			}
		}
	}

	private void requestStoragePermission() {
		writeToAppLog("requestStoragePermission");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_STORAGE);
			}
		}
	}

	/**
	 * Appends one line, timestamped to the millisecond with a zone offset, to log/Application.log.
	 * The file is opened and closed on each call, and it is called from both the UI thread and the
	 * lookup task.
	 */
	private void writeToAppLog(String msg) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());

		//write to app file dir
		File file = new File(getExternalFilesDir(null), "log/Application.log");

		//create output string
		String outputString = dateTime + ": PhptoTouch - Rain " + msg + "\r\n";

		try {
			// Append mode creates the file when missing. If the log directory is missing,
			// FileNotFoundException is caught and the message is dropped.
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(outputString);
			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	//static toast
	public static void toastIt(Context context, String msg) {
		// Static so callers with any context can show a short toast.
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

	/**
	 * Warns about a scanned text that does not match the expected format; the user must press OK,
	 * and scanning is not restarted.
	 */
	private void invalidQRCode() {
		writeToAppLog("- invalidQRCode");
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("WARNING");
		ad.setMessage("Invalid QR Code. Please try again.");
		ad.setCancelable(false);
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});

		ad.create();
		ad.show();
	}

	/**
	 * Appends every preference as a "key: value" line to log/prefence.log, growing that file on
	 * each call.
	 */
	private void saveSharedPreferences() {
		context = getApplicationContext();

		//Get pref file
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		File file = new File(getExternalFilesDir(null), "log/prefence.log");

		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);

			//Print all keys and values of sharedpreferences
			Map<String, ?> prefsMap = prefs.getAll();
			for (Map.Entry<String, ?> entry : prefsMap.entrySet())
				pw.println(entry.getKey() + ": "
						+ entry.getValue().toString());

			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every preference as <data><key>value</key>...</data> to log/prefence.xml, replacing
	 * the file. This is the same shape updateSettingPrefsFromXMLFile reads back, so the file can
	 * serve as a custom XML settings file.
	 */
	private void saveSharedPreferencesToXml() {
		//Get pref file
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			// Any serializer failure, for example a key that is not a valid XML tag name, is
			// rethrown as RuntimeException and ends onCreate.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "data");

			//Loop through the shared prefernece list and print it out to xml file
			Map<String, ?> prefsMap = prefs.getAll();
			// Values are written as text, so on a reload booleans come back as booleans but
			// integers come back as strings.
			for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
				serializer.startTag("", entry.getKey());
				serializer.text(entry.getValue().toString());
				serializer.endTag("", entry.getKey());
			}
			serializer.endTag("", "data");
			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String str = writer.toString();

		File file = new File(getExternalFilesDir(null), "log/prefence.xml");
		try {
			// The bytes use the platform default charset, while the XML declaration says UTF-8.
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(str.getBytes());
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
