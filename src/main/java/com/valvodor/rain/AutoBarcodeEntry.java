/*
 * Generates a customer code from the current time, keeps it in shared preferences, records it as
 * XML, and then opens a photo-taking activity. Settings are read once in onCreate into fields that
 * the click handlers and isDataEnterCorrect use later. Pressing Done runs autoCreateBarcode,
 * commits the code, and calls isDataEnterCorrect. That method calls updateSendList, which calls
 * writeXml and then writeToLog. It may then show a terms popup before starting CameraActivity or
 * CameraRollActivity. The re-print buttons put today's dated folder into a static path, which
 * getRePrintDirPath exposes, before they start ImageViewActivity.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class AutoBarcodeEntry extends Activity {

	private static final String TAG = "PhptoTouch - AutoBarcodeEntry ";
	private static final String barcodeIntent = "com.google.zxing.client.android.SCAN";
	/**
	 * Static, so its value is shared by every instance and outlives this activity. It is set only
	 * by the two re-print handlers, just before they start ImageViewActivity, and stays null until
	 * one of them finds today's folder.
	 */
	private static String strRePrintDirPath;
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	/**
	 * Only the two dated prefixes are used in this class. Each is joined to the day formatted as
	 * yyyy-MM-dd to name a folder under strSDPath.
	 */
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	private ImageView backgroundView;
	private EditText barcodeField;

	private Button doneButton;
	private Button backButton;
	private Button rePrintSftpButton;
	private Button rePrintUploadButton;
	private Button cancelButton;
	private Button btnNoThanks;
	private Button btnYesAgree;
	private TextView tvTermsAgreement;
	private WebView tvTermsAgreementWebView;
	private TextView tvYouHaveEntered;
	private TextView tvEnterBarcode;

	private TextView tvLocationName;
	private String strSDPath;
	private String strGroupIdCameraId;
	private String strCameraID;
	private String strGroupFieldName;
	private String strGroupID;
	private String strAppDataFileType;

	private String strPhotoSource;
	private String strCameraRollInput;
	/**
	 * Holds the current customer code. An empty string means no code, and isDataEnterCorrect then
	 * shows an error instead of continuing.
	 */
	private String strBarcodeAll;
	private String strExtSDValvodorPath;
	private String locationName;
	private String locationid;
	private String account;

	private boolean bSaveToExtSD;
	private boolean barcodeExistFg;
	private int selectedPosition;
	private boolean cameraIDChecked;
	private boolean groupEntryChecked;
	private boolean checkCopyToSftpServer;
	private boolean uploadPhotosFg;
	private boolean bShowRePrint;

	private SharedPreferences prefs;

	private Context context;
	private ArrayAdapter<String> aa;
	private File uploadDir;
	private File sftpDir;
	/**
	 * The camera-roll source folder chosen in onCreate. It is checked for existence each time
	 * before CameraRollActivity is started.
	 */
	private File targetDirector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autobarcodeentry);
		writeToAppLog(" - onCreat() ");

		backgroundView = (ImageView) findViewById(R.id.backgroundView);

		// If the background image exists it is decoded from the same path, built by string
		// concatenation. Otherwise the layout gets the default background colour.
		File backgroundFile = new File(this.getExternalFilesDir(null), "banner/background.png");
		if (backgroundFile.exists()) {
			Bitmap backgroundBitmap = BitmapFactory.decodeFile(this.getExternalFilesDir(null) + "/banner/background.png");
			backgroundView.setImageBitmap(backgroundBitmap);
		} else {
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
			relativeLayout.setBackgroundColor(getResources().getColor(R.color.default_background));
		}

		context = this.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read only here, so a setting changed while this screen is open takes
		// effect only when the activity is created again.
		locationName = prefs.getString(CDefPref.PREF_EVENT, getString(R.string.default_locationname));
		strAppDataFileType = prefs.getString(CDefPref.PREF_APP_DATA_TYPE, "NoData");
		account = prefs.getString("pref_signin_account", getString(R.string.default_account));
		locationid = prefs.getString("pref_signin_locationid", getString(R.string.default_locationid));

		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		strSDPath = prefs.getString(CDefPref.PREF_SD_PATH, "");
		strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
		writeToAppLog(" strBarcodeAll=" + strBarcodeAll);
		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		strCameraID = prefs.getString("pref_camera_id", "");

		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		strGroupFieldName = prefs.getString("pref_group_field_name", "");
		strPhotoSource = prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");
		
		bShowRePrint = prefs.getBoolean(CDefPref.PREF_SHOW_REPRINT, true);
		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");
		
		// The match ignores case. "DCIM" selects DCIM/Camera, and any other value selects a
		// Screenshots folder at the root of external storage.
		if(strCameraRollInput.equalsIgnoreCase("DCIM")){
			String strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
				targetDirector = new File(strDCIMPath + "/Camera");
		}else {
			String strScreenshotsFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				targetDirector = new File(strScreenshotsFilePath + "/Screenshots");
		}
		
		tvLocationName = (TextView) findViewById(R.id.locationName);
		tvLocationName.setText("[Location: " + locationName + "]");

		tvYouHaveEntered = (TextView) findViewById(R.id.youHaveEntered);
		tvEnterBarcode = (TextView) findViewById(R.id.enterBarcode);

		barcodeExistFg = prefs.getBoolean("pref_check_barcode_exist_in_server", false);
		barcodeField = (EditText) findViewById(R.id.barcodeField);

		doneButton = (Button) findViewById(R.id.doneButton);
		backButton = (Button) findViewById(R.id.backButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		rePrintSftpButton = (Button) findViewById(R.id.rePrintSftpButton);
		rePrintUploadButton = (Button) findViewById(R.id.rePrintUploadButton);

		// All three conditions must hold for the button to show. INVISIBLE keeps the button's
		// space in the layout, so the screen arrangement does not shift.
		if (checkCopyToSftpServer && strPhotoSource.equalsIgnoreCase("Camera") && bShowRePrint)
			rePrintSftpButton.setVisibility(View.VISIBLE);
		else
			rePrintSftpButton.setVisibility(View.INVISIBLE);
		
		if (uploadPhotosFg && strPhotoSource.equalsIgnoreCase("Camera") && bShowRePrint)
			rePrintUploadButton.setVisibility(View.VISIBLE);
		else
			rePrintUploadButton.setVisibility(View.INVISIBLE);

		/**
		 * change banner */
		File imageFile = new File(this.getExternalFilesDir(null), "banner/header.png");

		if (imageFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(this.getExternalFilesDir(null) + "/banner/header.png");
			ImageView myImage = (ImageView) findViewById(R.id.imageView1);
			myImage.setImageBitmap(myBitmap);
		}

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeToAppLog(" in doneButton");
				// A new code is generated on every press and replaces whatever was stored before.
				strBarcodeAll = autoCreateBarcode();
				writeToAppLog(" in doneButton strBarcodeAll=" + strBarcodeAll);

				barcodeField.setText(strBarcodeAll);

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, strBarcodeAll);
				// commit() writes synchronously. The code is therefore already stored when
				// updateSendList reads it back from preferences inside isDataEnterCorrect.
				editor.putInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);
				editor.commit();
				writeToAppLog(" - save customer ID to pref. strBarcodeAll=" + strBarcodeAll + "noTakePhoto=1");
				isDataEnterCorrect();
			}
		});

		// Clearing the stored code before finishing means a later screen that reads this
		// preference does not pick up an old code.
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				writeToAppLog(" in backButton");
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
				editor.commit();
				finish();
			}
		});
		// The cancel button is hidden, but its handler is still attached. If it is ever shown, it
		// clears the code and returns RESULT_OK to the caller.
		cancelButton.setVisibility(View.INVISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeToAppLog(" in cancelButton");

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		// Barcode Entry Field
		barcodeField.setEnabled(false);
		// The field is disabled and hidden, so it only displays codes set by setText. The key
		// handling below applies only if the field is made editable.
		barcodeField.setVisibility(View.INVISIBLE);
		barcodeField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// The length is measured before trim, so surrounding spaces count towards
						// the four-character minimum. A shorter entry leaves strBarcodeAll
						// unchanged and turns the prompt red.
						int len = barcodeField.getText().toString().length();
						if (len > 3) {
							writeToAppLog(" Barcode Min 4 character. OK len=" + len);
							strBarcodeAll = barcodeField.getText().toString().trim();
						} else {
							tvEnterBarcode.setBackgroundColor(Color.RED);
							tvEnterBarcode.setText("Min 4 character. Please enter again.");
							writeToAppLog(" Barcode Min 4 character. Please enter again.");
						}
						// The soft keyboard is hidden whether or not the entry was accepted. The
						// event is consumed only for Enter or D-pad centre on key down.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(barcodeField.getWindowToken(), 0);
						handled = true;
						break;
					}
				}
				return handled;
			}
		});

		rePrintSftpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String date = dateFormat.format(new Date());
				// The folder is strSDPath/photoOrg- followed by today's date in yyyy-MM-dd form.
				// The path is stored in the static field before the viewer starts, so the viewer
				// can fetch it through getRePrintDirPath.
				sftpDir = new File(strSDPath, PHOTO_ORG_DIR_OLD + date);

				if (sftpDir.exists()) {
					strRePrintDirPath = sftpDir.getAbsolutePath();
					Intent intent = new Intent(AutoBarcodeEntry.this, ImageViewActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_REPRINT);
				} else {
					Toast.makeText(getApplicationContext(), "No Today's folder", Toast.LENGTH_LONG).show();
				}
			}
		});

		rePrintUploadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String date = dateFormat.format(new Date());
				// Same as the other re-print button, but for the folder whose name starts with
				// photo-.
				uploadDir = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + date);
				
				if (uploadDir.exists()) {
					strRePrintDirPath = uploadDir.getAbsolutePath();
					Intent intent = new Intent(AutoBarcodeEntry.this, ImageViewActivity.class);
					startActivityForResult(intent, CDefPref.REQCODE_REPRINT);
				} else {
					Toast.makeText(getApplicationContext(), "No Today's folder", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// The default back handling runs first, and only then is the press logged.
		writeToAppLog(" in onBackPress");
		finish();
	}

	/**
	 * Rereads the code from preferences and falls back to the field when no value is stored. It
	 * then writes the XML record with only account, location ID and code, and vibrates for 500 ms
	 * to confirm.
	 */
	private void updateSendList() {
		writeToAppLog(" - uodateSendList - strBarcodeAll=" + strBarcodeAll);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, strBarcodeAll);
		writeToAppLog(" - after getfrom preference updateSendList - strBarcodeAll=" + strBarcodeAll);

		writeXml(account, locationid, strBarcodeAll, null, null, null, null, null, null, null);

		String vibratorService = android.content.Context.VIBRATOR_SERVICE;
		Vibrator vibrator = (Vibrator) getSystemService(vibratorService);
		vibrator.vibrate(500);
	}

	/**
	 * An empty code shows a red prompt and a modal warning. Otherwise updateSendList runs before
	 * any terms popup, so the record is written even if the user then taps No thanks. The data
	 * type is compared without case: "html" shows a web popup, "txt" shows a text popup, and any
	 * other value, including the default "NoData", goes straight to photo capture.
	 */
	private void isDataEnterCorrect() {
		if (!strBarcodeAll.equalsIgnoreCase("")) {

			updateSendList();

			if (strAppDataFileType.equalsIgnoreCase("html")) {
				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.termsagreementwebview, null);
				// The popup fills the screen and shows the same header banner as the main layout
				// when that file exists.
				final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				tvTermsAgreementWebView = (WebView) popupWindow.getContentView().findViewById(R.id.textView1);

				/**
				 * change banner */
				File imageFile = new File(this.getExternalFilesDir(null), "banner/header.png");
				if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(this.getExternalFilesDir(null) + "/banner/header.png");
					ImageView myImage = (ImageView) popupWindow.getContentView().findViewById(R.id.imageView1);
					myImage.setImageBitmap(myBitmap);
				}

				File file = new File(this.getExternalFilesDir(null), "banner/appdata.html");
				writeToAppLog(" - appdata = " + file.getAbsolutePath());
				tvTermsAgreementWebView.loadUrl("file://" + file.getAbsolutePath());

				btnNoThanks = (Button) popupView.findViewById(R.id.btnNoThanks);
				// Dismissing only closes the popup. The code stays stored, so pressing Done again
				// makes a new code and writes a new record.
				btnNoThanks.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

				btnYesAgree = (Button) popupView.findViewById(R.id.btnYesAgree);
				btnYesAgree.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						writeToAppLog(" - btnYesAgree before call CameraManager ");
						barcodeField.setText("");
						popupWindow.dismiss();
						// Capture starts only if photo upload or SFTP copying is on. "Camera"
						// starts CameraActivity. "CameraRoll" first needs targetDirector to exist.
						// Any other photo source does nothing after the popup closes.
						if (uploadPhotosFg || checkCopyToSftpServer) {

							if (strPhotoSource.equalsIgnoreCase("Camera")) {
								Intent intent = new Intent(AutoBarcodeEntry.this, CameraActivity.class);
								startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
							} else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
								if (targetDirector.exists()) {
									Intent intent = new Intent(AutoBarcodeEntry.this, CameraRollActivity.class);
									startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
								}else {
									folderNotExistsAlert(targetDirector +" folder not exist.\nPlease change CameraRoll Input setting.");
								}
							}
						} else
							errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
					}
				});

				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
			} else if (strAppDataFileType.equalsIgnoreCase("txt")) {

				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.termsagreement, null);
				final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				// The text view scrolls inside the popup, and links in it are clickable.
				tvTermsAgreement = (TextView) popupWindow.getContentView().findViewById(R.id.textView1);
				tvTermsAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());
				tvTermsAgreement.setLinksClickable(true);

				/**
				 * change banner */
				File imageFile = new File(this.getExternalFilesDir(null), "banner/header.png");
				if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(this.getExternalFilesDir(null) + "/banner/header.png");
					ImageView myImage = (ImageView) popupWindow.getContentView().findViewById(R.id.imageView1);
					myImage.setImageBitmap(myBitmap);
				}

				// This must run after tvTermsAgreement is assigned above, because
				// readTermsAgreement writes straight into that view.
				readTermsAgreement();

				btnNoThanks = (Button) popupView.findViewById(R.id.btnNoThanks);
				btnNoThanks.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

				btnYesAgree = (Button) popupView.findViewById(R.id.btnYesAgree);
				btnYesAgree.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						writeToAppLog(" - btnYesAgree before call CameraManager ");
						barcodeField.setText("");
						popupWindow.dismiss();
						if (uploadPhotosFg || checkCopyToSftpServer) {
							if (strPhotoSource.equalsIgnoreCase("Camera")) {
								Intent intent = new Intent(AutoBarcodeEntry.this, CameraActivity.class);
								startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
							} else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
								if (targetDirector.exists()) {
									Intent intent = new Intent(AutoBarcodeEntry.this, CameraRollActivity.class);
									startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
								}else{
									folderNotExistsAlert(targetDirector +" folder not exist.\nPlease change CameraRoll Input setting.");
								}
							}
						} else
							errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo to SFTP/SMB");
					}
				});

				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
			} else {
				// With no terms file type, the same capture rules as the popup's agree button
				// apply at once, without a confirmation step.
				barcodeField.setText("");
				if (uploadPhotosFg || checkCopyToSftpServer) {
					if (strPhotoSource.equalsIgnoreCase("Camera")) {
						Intent intent = new Intent(AutoBarcodeEntry.this, CameraActivity.class);
						startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);
					} else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
						if (targetDirector.exists()) {
							Intent intent = new Intent(AutoBarcodeEntry.this, CameraRollActivity.class);
							startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
						}else{
							folderNotExistsAlert(targetDirector +" folder not exist.\nPlease change CameraRoll Input setting.");
						}
					}
				} else
					errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
			}

		} else {
			tvEnterBarcode.setBackgroundColor(Color.RED);
			tvEnterBarcode.setText("You must enter at least one code");
			errorMsgAlert("You must enter at least one code");
		}
	}

	/**
	 * Only the first line of banner/appdata.txt is parsed as HTML. Each later line is appended as
	 * plain text after a newline. If the file is missing, the exception occurs before the view is
	 * cleared, so the view keeps its layout text.
	 */
	private void readTermsAgreement() {

		File file = new File(this.getExternalFilesDir(null), "banner/appdata.txt");
		try {
			FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);
			String test;
			tvTermsAgreement.setText("");
			test = bufferedReader.readLine();
			if (test != null)
				tvTermsAgreement.setText(Html.fromHtml(test));
			while ((test = bufferedReader.readLine()) != null) {
				tvTermsAgreement.append("\n" + test);
			}
			inputStreamReader.close();
			inputStream.close();
			bufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the element data in this order: locationid, keypw, account, optional name, optional
	 * capturetime, a userdata block when dob is non-null, then code, email and emails. When dob is
	 * set and email is non-empty, email appears both inside user and at the top level. With the
	 * call in updateSendList, the output holds just locationid, keypw, account and code.
	 */
	private void writeXml(String account, String locationID, String code, String email, String emails,
			String capturetime, String dob, String name, String carrier, String phone) {
		XmlSerializer serializer = Xml.newSerializer();

		String str;
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Asks the serializer to indent nested tags, so the text logged by writeToLog is
			// readable line by line.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "data");

			serializer.startTag("", "locationid");
			serializer.text(locationID);
			serializer.endTag("", "locationid");
			serializer.startTag("", "keypw");
			serializer.text("YOUR_KEY_PW");
			serializer.endTag("", "keypw");
			serializer.startTag("", "account");
			serializer.text(account);
			serializer.endTag("", "account");

			if (name != null) {
				serializer.startTag("", "name");
				serializer.text(name);
				serializer.endTag("", "name");
			}

			if (capturetime != null) {
				serializer.startTag("", "capturetime");
				serializer.text(capturetime);
				serializer.endTag("", "capturetime");
			}
			
			if (dob != null) {
				serializer.startTag("", "userdata");
				serializer.startTag("", "user");
				serializer.startTag("", "dob");
				serializer.text(dob);
				serializer.endTag("", "dob");

				if (email != null && !(email.length() == 0)) {
					serializer.startTag("", "email");
					serializer.text(email);
					serializer.endTag("", "email");
				}

				serializer.startTag("", "name");
				serializer.text(name);
				serializer.endTag("", "name");

				serializer.startTag("", "carrier");
				serializer.text(carrier);
				serializer.endTag("", "carrier");
				if (phone != null && !(phone.length() == 0)) {
					serializer.startTag("", "phone");
					serializer.text(phone);
					serializer.endTag("", "phone");
				}

				serializer.endTag("", "user");
				serializer.endTag("", "userdata");
			}

			serializer.startTag("", "code");
			serializer.text(code);
			serializer.endTag("", "code");

			if (email != null && !(email.length() == 0)) {
				serializer.startTag("", "email");
				serializer.text(email);
				serializer.endTag("", "email");
			}

			if (emails != null && !(emails.length() == 0)) {
				serializer.startTag("", "emails");
				serializer.text(emails);
				serializer.endTag("", "emails");
			}

			serializer.endTag("", "data");
			serializer.endDocument();
		} catch (Exception e) {
			// A serialization failure is rethrown unchecked, so it stops the caller. A failure
			// writing the file below is only printed.
			throw new RuntimeException(e);
		}
		str = writer.toString();

		// Opening the stream without append replaces tmp.xml on each call, so the file holds only
		// the latest record. writeToLog keeps the full history.
		File file = new File(this.getExternalFilesDir(null), "tmp.xml");

		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			out.write(str.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeToLog(str);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch has only a default case, so results from the camera, camera-roll and re-print
		// activities get no handling here beyond the superclass call.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		default:
			break;
		}
	}

	/**
	 * Appends one entry to log/CollectedDataFile.txt: a timestamp, then "=> [{", the XML, and
	 * "}]", with CRLF line ends. If the log folder is missing, opening fails and the error is only
	 * printed.
	 */
	private void writeToLog(String strXml) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = dateFormat.format(new Date());

		File file = new File(this.getExternalFilesDir(null), "log/CollectedDataFile.txt");

		FileOutputStream fos;

		try {
			fos = new FileOutputStream(file, true);
			fos.write((dateTime + " => [{\r\n").getBytes());
			fos.write(strXml.getBytes());
			fos.write(("\r\n}]\r\n").getBytes());
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be cancelled with back or an outside tap, so only OK closes it. It is
	 * anchored at the bottom of the screen.
	 */
	private void errorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg=" + strMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setMessage(strMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Walks every address of every network interface and keeps the last site-local one (10/8,
	 * 172.16/12 or 192.168/16). If none is found the result is empty. On SocketException the error
	 * text is appended to whatever was found and returned instead.
	 */
	private String getIpAddress() {

		String ip = "";

		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
				while (enumInetAddress.hasMoreElements()) {
					InetAddress inetAddress = enumInetAddress.nextElement();

					if (inetAddress.isSiteLocalAddress()) {
						ip = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			ip = ip + "Something Wrong! " + e.toString();
			writeToAppLog(" getIpaddress - e=" + ip);
		}
		writeToAppLog(" ipAddress=" + ip);
		return ip.trim();
	}

	private String createTimeForBarcode() {
		writeToAppLog(" in createTimeForImgFileName");
		// The pattern gives two digits each for month, day, hour, minute and second, so every code
		// is ten digits. The codes repeat each year, and two presses in the same second produce
		// the same code.
		SimpleDateFormat tsf = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strFileCreateTime = tsf.format(date);

		writeToAppLog(" tsf=" + strFileCreateTime);

		return strFileCreateTime;
	}

	/**
	 * Updates strBarcodeAll as a side effect as well as returning it, so the Done handler's
	 * assignment stores the same value.
	 */
	private String autoCreateBarcode() {
		String strBarcodeCreateTime = createTimeForBarcode();
		strBarcodeAll = strBarcodeCreateTime;
		writeToAppLog(" autoCreateBarcode=" + strBarcodeAll);
		return strBarcodeAll;
	}

	/**
	 * Returns the folder chosen by the last re-print press in any instance. It returns null if no
	 * press has found today's folder yet.
	 */
	public static String getRePrintDirPath() {

		return strRePrintDirPath;
	}

	/**
	 * Unlike errorMsgAlert, this dialog is cancelable, so back or an outside tap also closes it.
	 */
	private void folderNotExistsAlert(String strMsg) {
		writeToAppLog(" -folderNotExistsAlert strMsg=" + strMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning");
		builder.setMessage(strMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Appends one timestamped line to log/Application.log. println plus the trailing CRLF leaves a
	 * blank line after each message. PrintWriter does not throw on write errors, so only a failure
	 * to open the file is reported, as a printed stack trace.
	 */
	private void writeToAppLog(String msg) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = dateFormat.format(new Date()); // Find todays date

		File file = new File(this.getExternalFilesDir(null), "log/Application.log");

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file, true);

			PrintWriter pw = new PrintWriter(fos);
			pw.println(dateTime + ": " + "PhptoTouch - AutoBarcodeEntry " + msg + "\r\n");
			pw.flush();
			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}// end activity
