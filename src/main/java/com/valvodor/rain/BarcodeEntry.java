/*
 * Collects one or more ID codes, typed or scanned, into a list and then starts the photo step
 * those codes will label. The list is kept in three places that must agree: barcodesTmp is the
 * source, barcodes is what the ListView shows, and a comma-joined copy sits in both strBarcodeAll
 * and the PREF_CUSTOMER_ID preference, so it survives leaving the screen. The Done button may
 * first check each code against a web server. It then writes a small XML record to tmp.xml, may
 * show a terms popup, and finally opens the camera or camera-roll screen, or, in take-photo-first
 * mode, renames the waiting photos after the codes and starts the upload and SFTP services. Child
 * screens report back through onActivityResult using the CDefPref request codes, and most steps
 * are also appended to log files under the app's external files folder.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Most settings are read once in onCreate. The group and camera-ID settings are read again in the
 * group-ID result and in setPhotoFirstImage, and the storage root is worked out again in
 * deletePhotoTmpFiles.
 */
public class BarcodeEntry extends Activity {
	private static final String TAG = "PhptoTouch - BarcodeEntry ";
	/**
	 * Intent action for an external scanner app, used only when the reader setting is "3rd Party
	 * App". The scanned text comes back in the SCAN_RESULT extra, read in onActivityResult.
	 */
	private static final String barcodeIntent = "com.google.zxing.client.android.SCAN";

	private SharedPreferences prefs;
	private Context context;

	/**
	 * barcodes feeds the adapter, and barcodesTmp is the copy that updateList rebuilds it from.
	 * Both must hold the same entries before onResume runs, or the shown list falls back to
	 * whatever barcodesTmp holds.
	 */
	private ArrayList<String> barcodes;
	private ArrayList<String> barcodesTmp;
	private ArrayAdapter<String> aa;
	/**
	 * strBarcodeAll is the list joined with commas and no trailing comma, e.g. "A100,B200". The
	 * same string is what gets saved under PREF_CUSTOMER_ID, sent to the server check and written
	 * into tmp.xml.
	 */
	private String strBarcodeAll, strSelectItem, strBarcodeImgFileName,
			strBarcodeXmlFileName;
	private String locationName, account, locationid, strGroupNameCameraId,
			strBarcodeReader, strAppDataFileType;
	private String[] strArrayBarcodes;
	private TextView tvYouHaveEntered, tvEnterBarcode, tvTermsAgreement,
			tvLocationName;
	private WebView tvTermsAgreementWebView;
	private EditText barcodeField;
	private Button clearButton, scanButton, doneButton, backButton,
			rePrintSftpButton, rePrintUploadButton, cancelButton, btnNoThanks;
	private Button btnYesAgree;
	private ListView barcodeListView;
	/**
	 * checkCopyToSftpServer and uploadPhotosFg choose where photos go. At least one of them must
	 * be on before the camera or camera-roll screen is opened.
	 */
	private boolean checkCopyToSftpServer, barcodeExistFg, uploadPhotosFg,
			takePhotoFirstFg, bShowRePrint;
	private ImageView backgroundView;

	private boolean cameraIDChecked, groupEntryChecked;
	private String strCameraRollInput, strGroupFieldName, strCameraID,
			strGroupID;
	private String strPhotoSource;
	/**
	 * Folder the camera-roll screen reads from. It must exist before CameraRollActivity is
	 * started, otherwise a warning is shown instead.
	 */
	private File targetDirector;

	private boolean bSaveToExtSD;
	private String strExtSDValvodorPath;

	private File sftpDir, uploadDir;
	/**
	 * Static, so the last re-print folder path outlives this activity instance. The same path is
	 * also passed to ImageViewActivity as the "dir" extra.
	 */
	private static String strRePrintDirPath;
	/**
	 * These folder names are joined straight onto strSDPath, which is why they keep their leading
	 * slash. photoTmp and photoOrgTmp hold photos still waiting for codes, and setPhotoFirstImage
	 * moves them into /photo and /photoOrg. The two "-" forms below are prefixes for the dated
	 * re-print folders.
	 */
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	private static String PHOTO_UPLOAD_DIR = "/photo";

	private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";
	private static String PHOTO_ORG_DIR = "/photoOrg";

	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	/**
	 * Root of every photo folder. It is the saved external SD path when saving to external SD is
	 * on, and the app's external files folder otherwise.
	 */
	private String strSDPath;

	/**
	 * Row index of the last long press. Before removal it is replaced by the value read back from
	 * preferences.
	 */
	private int selectedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setting default screen to barcodeentry.xml
		setContentView(R.layout.barcodeentry);
		writeToAppLog(" - onCreat() ");

		backgroundView = (ImageView) findViewById(R.id.backgroundView);

		// background.png exist
		File backgroundFile = new File(getExternalFilesDir(null),
				"banner/background.png");

		// An optional banner/background.png in the app's external files folder replaces the layout
		// background. Without that file, the default colour resource is applied to the root
		// layout.
		if (backgroundFile.exists()) {
			Bitmap backgroundBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)
					+ "/banner/background.png");

			backgroundView.setImageBitmap(backgroundBitmap);

		} else {
			// background.png does not exist, set default background
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

			relativeLayout.setBackgroundColor(getResources().getColor(
					R.color.default_background));
		}

		// The application context is kept for preferences and toasts, so it does not hold on to
		// this activity.
		context = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		locationName = prefs.getString(CDefPref.PREF_EVENT,
				getString(R.string.default_locationname));

		strAppDataFileType = prefs.getString(CDefPref.PREF_APP_DATA_TYPE,
				"NoData");

		// read account for sending xml data
		account = prefs.getString("pref_signin_account",
				getString(R.string.default_account));

		// read locationID for send xml data
		locationid = prefs.getString("pref_signin_locationid",
				getString(R.string.default_locationid));

		// Default settings: SFTP copy of originals is off and photo upload is on, so with no saved
		// preferences only the upload path is active.
		checkCopyToSftpServer = prefs.getBoolean(
				CDefPref.PREF_COPY_TO_SFTP_SERVER, false);

		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);

		// strSDPath is the photo root in every mode: the re-print buttons need it too.
		// deletePhotoTmpFiles works it out again for its own use.
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
		{
			bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
			if (bSaveToExtSD) {

				strExtSDValvodorPath = prefs.getString(
						"pref_ext_sd_valvodor_path", "");
				strSDPath = strExtSDValvodorPath;
			} else {

				File sdFile = getExternalFilesDir(null);// SD card

				strSDPath = sdFile.getAbsolutePath();
			}
		}

		// comma-separated list of barcodes entered so far
		strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
		writeToAppLog (" strBarcodeAll=" +strBarcodeAll);

		// read camera id from preference
		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		strCameraID = prefs.getString("pref_camera_id", "");

		// read group entry from preference
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		strGroupFieldName = prefs.getString("pref_group_field_name", "");
		// The label prefix is the group field name followed by the camera ID, each added only when
		// its checkbox is on. For example, "Team" and "07" give "Team07".
		String strGroupNameCameraId = "";
		if (groupEntryChecked) {
			strGroupNameCameraId += strGroupFieldName;
		}
		if (cameraIDChecked) {
			strGroupNameCameraId += strCameraID;
		}

		// read PhotoSourece (Camera or CameraRoll)
		strPhotoSource = prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");

		// read ShowRePrint
		bShowRePrint = prefs.getBoolean(CDefPref.PREF_SHOW_REPRINT, true);

		// CameraRoll input

		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT,
				"DCIM");

		// The value "DCIM" points the camera roll at DCIM/Camera. Any other value uses a
		// Screenshots folder at the root of external storage.
		if (strCameraRollInput.equalsIgnoreCase("DCIM")) {
			String strDCIMPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).getPath();

			targetDirector = new File(strDCIMPath + "/Camera");

		} else {

			String strScreenshotsFilePath = Environment
					.getExternalStorageDirectory().getAbsolutePath();

			targetDirector = new File(strScreenshotsFilePath + "/Screenshots");
		}
		// barcodeReader input
		strBarcodeReader = prefs.getString(CDefPref.PREF_BARCODE_READER,
				"Library");

		tvLocationName = (TextView) findViewById(R.id.locationName);
		tvLocationName.setText("[Location: " + locationName + "]");

		tvYouHaveEntered = (TextView) findViewById(R.id.youHaveEntered);
		tvYouHaveEntered.setText("So Far, You Have Entered: ");

		tvEnterBarcode = (TextView) findViewById(R.id.enterBarcode);

		// read check_barcod_exist_in_server
		barcodeExistFg = prefs.getBoolean(
				"pref_check_barcode_exist_in_server", false);

		// barcode entry field
		barcodeField = (EditText) findViewById(R.id.barcodeField);

		clearButton = (Button) findViewById(R.id.clearButton);
		scanButton = (Button) findViewById(R.id.scanButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		backButton = (Button) findViewById(R.id.backButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		barcodes = new ArrayList<String>();
		barcodesTmp = new ArrayList<String>();
		// list of barcodes - backed by ArrayList
		barcodeListView = (ListView) findViewById(R.id.barcodeListView);

		rePrintSftpButton = (Button) findViewById(R.id.rePrintSftpButton);

		rePrintUploadButton = (Button) findViewById(R.id.rePrintUploadButton);

		// Re-print buttons show only for the Camera source with re-print enabled. Each is tied to
		// its own destination: the SFTP button to copying originals, the upload button to
		// uploading.
		if (checkCopyToSftpServer && strPhotoSource.equalsIgnoreCase("Camera")
				&& bShowRePrint) {
			rePrintSftpButton.setVisibility(View.VISIBLE);
		} else {
			rePrintSftpButton.setVisibility(View.INVISIBLE);
		}

		if (uploadPhotosFg && strPhotoSource.equalsIgnoreCase("Camera")
				&& bShowRePrint) {
			rePrintUploadButton.setVisibility(View.VISIBLE);
		} else {
			rePrintUploadButton.setVisibility(View.INVISIBLE);
		}

		// With no saved codes, Done stays disabled until the first code is added. Take-photo-first
		// mode hides Back and keeps Cancel, which also clears waiting photos; the normal mode
		// hides Cancel.
		if (strBarcodeAll.equalsIgnoreCase("")) {

			if (takePhotoFirstFg) {
				doneButton.setText("Scan/Enter ID First");
				doneButton.setEnabled(false);
				backButton.setVisibility(View.INVISIBLE);
			} else {
				doneButton.setText("Scan/Enter ID First");
				doneButton.setEnabled(false);
				cancelButton.setVisibility(View.INVISIBLE);
			}
		} else {

			// Codes saved on an earlier visit re-enable Done at once. The label is "Continue" when
			// a group ID is still to be asked, "Done" in take-photo-first mode, "Take Photo" for
			// the camera and "Session Start" for any other source.
			if (strPhotoSource.equalsIgnoreCase("Camera")) {

				if (takePhotoFirstFg) {

					if (groupEntryChecked) {
						doneButton.setText("Continue");
					} else {
						doneButton.setText("Done");
					}

					doneButton.setEnabled(true);
					backButton.setVisibility(View.INVISIBLE);

				} else {

					if (groupEntryChecked) {
						doneButton.setText("Continue");
					} else {
						doneButton.setText("Take Photo");
					}

					doneButton.setEnabled(true);
					cancelButton.setVisibility(View.INVISIBLE);
				}
			} else {
				doneButton.setText("Session Start");
				doneButton.setEnabled(true);
				cancelButton.setVisibility(View.INVISIBLE);

			}
		}

		// The adapter wraps the barcodes list itself, not a copy. So after that list changes,
		// notifyDataSetChanged is all the ListView needs to redraw.
		aa = new ArrayAdapter<String>(this, R.layout.simple_list_item_1a,
				barcodes);

		// link array barcodes <-> barcodeListView - TextField
		barcodeListView.setAdapter(aa);

		// read header.png from SD card, if header.png exist in SD card -
		// otherwise, default is used instead.

		// header.png exist (for tablet landscape layout)
		File imageFile = new File(getExternalFilesDir(null),
				"banner/header.png");

		// The optional banner/header.png replaces the header image. Without it, the image from the
		// layout stays.
		if (imageFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null)
					+ "/banner/header.png");

			ImageView myImage = (ImageView) findViewById(R.id.imageView1);
			myImage.setImageBitmap(myBitmap);

		}

		// Clear only empties the entry field and the message line. Codes already in the list and
		// in preferences are kept.
		clearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				barcodeField.setText("");
				tvEnterBarcode.setBackgroundDrawable(null);
				tvEnterBarcode.setText("");
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				final Intent intent;

				// "3rd Party App" launches the external scan action; any other setting opens the
				// built-in ZxingBarcodeReader screen. Both answer under REQCODE_SCAN.
				if (strBarcodeReader.equalsIgnoreCase("3rd Party App")) {
					intent = new Intent(barcodeIntent);
				} else {
					// Using build zxing library
					intent = new Intent(BarcodeEntry.this,
							ZxingBarcodeReader.class);
				}

				try {
					// If no installed app handles the scan action, the catch shows an install hint
					// instead of letting the exception end the screen.
					startActivityForResult(intent, CDefPref.REQCODE_SCAN); // scan barcode
				} catch (ActivityNotFoundException e) {
	
					toastIt(context, "Please Install Barcode App");
					tvEnterBarcode.setText("Please Install Barcode App");
				}
			}
		});

		// ClickListener for doneButton
		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Group entry takes priority. On this path the server check is skipped, and
				// isDataEnterCorrect runs only after EnterGroupID returns RESULT_OK.
				if (groupEntryChecked) {

					writeToAppLog("groupEntryChecked true");

					Intent intent = new Intent(BarcodeEntry.this,
							EnterGroupID.class);
					startActivityForResult(intent, CDefPref.REQCODE_GROUP_ID); // group id

				} else {

					if (barcodeExistFg) {
						// With the server check on and no codes entered, the tap does nothing at
						// all. The no-code warning in isDataEnterCorrect is not reached on this
						// path.
						if (!strBarcodeAll.equalsIgnoreCase("")) {

							writeToAppLog("has barcode and check isBarcodeExist");

							// check whether same ID exist in server
							isBarcodeExist(strBarcodeAll);

						}
					} else {
						writeToAppLog("barcodeExie"
								+ "Fg false, no need check barcode");
						isDataEnterCorrect();
					}
				}
			}
		});

		// Exit this window
		backButton.setOnClickListener(new View.OnClickListener() {

			// Back clears the saved codes so the next visit starts empty. It finishes without
			// setting a result, unlike Cancel.
			public void onClick(View view) {

				writeToAppLog(" in backButton");

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
				editor.commit();

				finish(); // exit
			}
		});

		// Exit this window
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Cancel first removes photos waiting in photoTmp, because setPhotoFirstImage
				// moves every .jpg found there. Left in place, they would be named after the codes
				// of the next take-photo-first run.
				writeToAppLog(" in cancelButton");

				// deletePhotoTmpFiles if any
				deletePhotoTmpFiles();

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
				editor.commit();

				setResult(RESULT_OK); // exit with result ok
				finish(); // exit
			}
		});

		// barcodeField is editText - using OnKeyListener
		barcodeField.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View view, int keyCode, KeyEvent event) {

				// if the event is a key down event on the enter button
				boolean handled = false;
				// Only key-down of Enter or the D-pad centre is handled. Every other key returns
				// false, so the EditText still receives it and types it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) ) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						int len = barcodeField.getText().toString().length();
						int ret;

						// At least four characters are required, counted on the untrimmed field
						// text. The duplicate check and the stored code use the trimmed text. For
						// example, "A12" is refused and "A123" is accepted.
						if (len > 3) {

							writeToAppLog(" Barcode Min 4 character. OK len=" +len);
							ret = isBarcodeDuplicate(barcodeField.getText()
									.toString().trim());

							// The duplicate test is an exact, case-sensitive match against the
							// shown list, so "a123" is accepted when "A123" is already there.
							if (ret == 0) {
								// not duplicate
								tvEnterBarcode.setBackgroundDrawable(null);
								tvEnterBarcode.setText("");

								// addToList reads the field text again, then appends, saves and
								// empties the field. So it must run before anything else changes
								// the field.
								addToList();

								if (takePhotoFirstFg) {

									if (groupEntryChecked) {
										doneButton.setText("Continue");
									} else {
										doneButton.setText("Done");
									}
									doneButton.setEnabled(true);

								} else {
									if (strPhotoSource
											.equalsIgnoreCase("Camera")) {

										if (groupEntryChecked) {
											doneButton.setText("Continue");
										} else {
											doneButton.setText("Take Photo");
										}
										doneButton.setEnabled(true);
									} else {

										doneButton.setText("Session Start");
										doneButton.setEnabled(true);
									}
								}

							} else if (ret == -2) {

								tvEnterBarcode
										.setBackgroundColor(Color.RED);
								tvEnterBarcode
										.setText("Duplicate ID. Please check again.");
								writeToAppLog(" Barcode Duplicate ID. Please check again.");

								errorMsgAlert("Duplicate ID. Please check again.");
							}

						} else {
							// fewer than 4 characters entered
							tvEnterBarcode
									.setBackgroundColor(Color.RED);
							tvEnterBarcode
									.setText("Min 4 character. Please enter again.");
							writeToAppLog(" Barcode Min 4 character. Please enter again.");

							errorMsgAlert("Min 4 character. Please enter again.");

						}

						// hide the soft keyboard
						final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// The soft keyboard is hidden after every Enter, whether the code was
						// accepted or refused.
						imm.hideSoftInputFromWindow(
								barcodeField.getWindowToken(), 0);
						handled = true;
						break;
					}
				}
				return handled; // handled means there is nothing else needs to
								// be done for this event
			}
		});// end barcodeField

		// ListView onItemClick
		barcodeListView.setLongClickable(true);
		// A tap on a row stores the row text and its position in preferences for ReEnterBarcode,
		// which answers under REQCODE_SELECTED.
		barcodeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {

						// save strSelectItem to Preference
						strSelectItem = ((TextView) view).getText().toString();

						writeToAppLog(" onItemClick strSelectItem = " + strSelectItem+ "posiion = " + position);

						prefs = PreferenceManager
								.getDefaultSharedPreferences(context);

						Editor editor = prefs.edit();
						// set shared preference
						editor.putString("pref_selected_str", strSelectItem);
						editor.putInt("pref_selected_position", position);

						// write to shared Preference
						editor.commit();
						
						writeToAppLog(" - setOnItemClick - save customer ID to pref. strSelectItem =  " + strSelectItem);

						Intent intent = new Intent(BarcodeEntry.this,
								ReEnterBarcode.class);
						startActivityForResult(intent, CDefPref.REQCODE_SELECTED); // select item
					}
				});

		barcodeListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> adapter,
							View view, int position, long id) {

						// A long press hands the same two preference values to DeleteItem under
						// REQCODE_DELETE. Returning true consumes the event, so the tap listener
						// does not also fire.
						strSelectItem = ((TextView) view).getText().toString();
						selectedPosition = position;
						writeToAppLog(" onItemLongClick strSelectItem = " + strSelectItem+ "posiion = " + position);

						prefs = PreferenceManager
								.getDefaultSharedPreferences(context);

						Editor editor = prefs.edit();
						// set shared preference
						editor.putString("pref_selected_str", strSelectItem);
						editor.putInt("pref_selected_position", position);

						// write to shared Preference
						editor.commit();
						writeToAppLog(" - setOnItemClick - save customer ID to pref. strSelectItem =  " + strSelectItem);

						Intent intent = new Intent(BarcodeEntry.this,
								DeleteItem.class);
						startActivityForResult(intent, CDefPref.REQCODE_DELETE); // delete item

						return true;
					}
				});

		// handle rePrintSftpButton
		rePrintSftpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// Only today's folder is offered. Its name is "photoOrg-" plus the date in
				// yyyy-MM-dd form, under strSDPath, and older dated folders cannot be reached from
				// this button.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(new Date());

				sftpDir = new File(strSDPath, PHOTO_ORG_DIR_OLD + date);

				if (sftpDir.exists()) {

					strRePrintDirPath = sftpDir.getAbsolutePath();

					// go to ImageViewActivity
					Intent intent = new Intent(BarcodeEntry.this,
							ImageViewActivity.class);
					startActivityForResult(intent.putExtra("dir", strRePrintDirPath), CDefPref.REQCODE_REPRINT); // re-print

				} else {

					Toast toast = Toast.makeText(
							getApplicationContext(),
							"No Today's folder",
							Toast.LENGTH_LONG);

					toast.show();
				}
			}
		});

		// handle rePrintUploadButton
		rePrintUploadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(new Date());

				// The same lookup as the SFTP button, but for the folder named "photo-" plus
				// today's date.
				uploadDir = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + date);

				if (uploadDir.exists()) {

					strRePrintDirPath = uploadDir.getAbsolutePath();

					// go to ImageViewActivity
					Intent intent = new Intent(BarcodeEntry.this,
							ImageViewActivity.class);
					startActivityForResult(intent.putExtra("dir", strRePrintDirPath), CDefPref.REQCODE_REPRINT); // re-print

				} else {

					Toast toast = Toast.makeText(
							getApplicationContext(),
							"No Today's folder",
							Toast.LENGTH_LONG);

					toast.show();
				}
			}
		});
		
		// for takePhotoFirst
		// if( strBarcodeAll is not Empty
		if (!strBarcodeAll.equalsIgnoreCase("")) {
			// separate strBarcodeAll to barcodes
			String[] str = strBarcodeAll.split(",");
			// Rebuilds barcodesTmp from the saved comma list; for example, "A100,B200" gives two
			// entries. populateList then fills the shown list and writes the string back.
			for (int i = 0; i < str.length; i++) {
				
				barcodesTmp.add(str[i]);
			}
		}

		populateList();

	} // end onCreate
	
	@Override
	public void onBackPressed() {
	    // The default onBackPressed already finishes the activity. Unlike the Back button,
	    // PREF_CUSTOMER_ID is left as it was, so the codes reappear on the next visit.
	    super.onBackPressed();
	    writeToAppLog(" in onBackPress");
	    
		finish();	    
	}

	/**
	 * Delegates straight to updateList.
	 */
	private void populateList() {
		updateList();
	}

	/**
	 * Rebuilds barcodes and strBarcodeAll from barcodesTmp, refreshes the list and saves the
	 * string under PREF_CUSTOMER_ID. It also runs from onResume after every onActivityResult,
	 * which is why barcodesTmp is the copy that wins.
	 */
	private void updateList() {

		writeToAppLog(" updateList");

		// remove all elements
		barcodes.clear();
		strBarcodeAll = "";

		if (!barcodesTmp.isEmpty()) {
			writeToAppLog(" !barcodesTmp.isEmpty");
			int i;

			// Every entry but the last gets a trailing comma, and the last gets none. For example,
			// ["A100","B200","C300"] gives "A100,B200,C300". An empty barcodesTmp skips this and
			// saves an empty string.
			for (i = 0; i < barcodesTmp.size() - 1; i++) {

				barcodes.add(barcodesTmp.get(i));
				strBarcodeAll += barcodesTmp.get(i) + ",";
				
				writeToAppLog(" - updateList barcode = " + barcodesTmp.get(i)+ " strEmailAll = " + strBarcodeAll);
			}
			barcodes.add(barcodesTmp.get(i));
			strBarcodeAll += barcodesTmp.get(i);
			
			writeToAppLog(" - updateList barcode = " + barcodesTmp.get(i)+ " strBarcodeAll=" + strBarcodeAll);

		} else {

			writeToAppLog ( "barcodeTmp is empty");
		}

		aa.notifyDataSetChanged(); // this function updates listView

		writeToAppLog(" updateList after aa.notification barcodes size" + barcodes.size());

		// write to Preference
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		// set shared preference
		editor.putString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);

		// write to shared Preference
		editor.commit();

		writeToAppLog(" - updateLis() - save customer ID to pref. strBarcodeAll=" + strBarcodeAll);

	}

	/**
	 * Appends the trimmed field text to strBarcodeAll and saves it, then adds it to barcodesTmp.
	 * updateList rebuilds the same string from barcodesTmp, so both routes agree. A 500 ms
	 * vibration confirms the entry, and an empty field only shows a prompt.
	 */
	void addToList() {
		// add barcode to Array
		if (barcodeField.getText().toString().length() > 0) {

			String strBarcode = barcodeField.getText().toString().trim();
			if (strBarcodeAll.length() == 0) {

				strBarcodeAll += strBarcode;
			} else {

				strBarcodeAll += "," + strBarcode;
			}
			
			writeToAppLog(" - addToList - Barcode=" + strBarcode+ " strBarcodeAll=" + strBarcodeAll);
			
			// write to Preference
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			Editor editor = prefs.edit();
			// set Shared Preference
			editor.putString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);
			// write to SharedPreference
			editor.commit();
			
			writeToAppLog (" - addToList() - save customer ID to pref. strBarcodeAll=" +strBarcodeAll);

			barcodesTmp.add(strBarcode);

			updateList(); // update UI anywhere the Array is updated
			barcodeField.setText("");

			Vibrator vibratorService;

			vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// vibrator up
			vibratorService.vibrate(500L);

		} else {
			toastIt(context, "Please Enter or Scan a Barcode!");
			tvEnterBarcode.setText("Please Enter or Scan a Barcode!");

			writeToAppLog ("Please Enter or Scan a Barcode!");
		}
	}

	/**
	 * Reloads the code list from preferences, falling back to the value in memory, and writes
	 * tmp.xml with only the account, location ID and that list. It must run before the photo step,
	 * because setPhotoFirstImage copies tmp.xml beside each photo.
	 */
	private void updateSendList() {
		
		writeToAppLog(" - uodateSendList - strBarcodeAll=" + strBarcodeAll);

		// read from Preference
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID,
				strBarcodeAll);

		writeToAppLog(" - after getfrom preference uodateSendList - strBarcodeAll=" + strBarcodeAll);

		Vibrator vibratorService;

		// writing xml tmp.xml which will be copied to photoxxxxx.xml
		writeXml(account, locationid, strBarcodeAll, null, null, null, null,
				null, null, null);

		vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// vibrator up
		vibratorService.vibrate(500L);
	}

	/**
	 * Keeps every entry except the one at index, in order, and rebuilds the comma string, then
	 * copies the result back into barcodesTmp and saves it. Each kept code is also appended to
	 * CollectedDataFile through writeToLog. An index of -1, or one past the end, removes nothing.
	 * For example, ["A","B","C"] with index 1 gives "A,C".
	 */
	private void removeItem(int index) {

		// remove all elements
		barcodes.clear();
		strBarcodeAll = "";

		// rebuild list except item @ index
		for (int i = 0; i < barcodesTmp.size(); i++) {

			if (i != index) {
				barcodes.add(barcodesTmp.get(i));
				
				if (strBarcodeAll.length() == 0) {
					strBarcodeAll += barcodesTmp.get(i);
					writeToAppLog(" strBarcodeAll length=0 ");
				} else {
					strBarcodeAll += "," + barcodesTmp.get(i);
				}
				writeToLog(barcodesTmp.get(i));
				
				writeToAppLog(" - removeItem barcode=" + barcodesTmp.get(i)+ " strEmailAll=" + strBarcodeAll);
			}

		}
		barcodesTmp.clear();

		for (int i = 0; i < barcodes.size(); i++) {

			barcodesTmp.add(barcodes.get(i));
		}

		aa.notifyDataSetChanged(); // this function updates listView

		// write to Preference
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		// set Shared Preference
		editor.putString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);
		// write to SharedPreference
		editor.commit();

		writeToAppLog(" - removeItem() - save customer ID to pref. strEmaileAll=" + strBarcodeAll);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On Android this callback runs before onResume, whose updateList rebuilds everything from
		// barcodesTmp. So each branch here must leave barcodesTmp holding the intended list.
		super.onActivityResult(requestCode, resultCode, data);

		int ret;
		Intent intent;

		switch (requestCode) {
		case CDefPref.REQCODE_SCAN: // scan barcode
			// Scanned text is trimmed and checked for duplicates like typed text, but the
			// four-character minimum is not applied to it.
			if (resultCode == RESULT_OK) {

				// get result
				barcodeField.setText(data.getStringExtra("SCAN_RESULT").trim());

				ret = isBarcodeDuplicate(barcodeField.getText().toString()
						.trim());

				if (ret == 0) {
					// not duplicate
					tvEnterBarcode.setBackgroundDrawable(null);
					tvEnterBarcode.setText("");

					addToList();

					if (takePhotoFirstFg) {

						if (groupEntryChecked) {
							doneButton.setText("Continue");
						} else {
							doneButton.setText("Done");
						}
						doneButton.setEnabled(true);

					} else {

						if (groupEntryChecked) {
							doneButton.setText("Continue");
						} else {
							doneButton.setText(strPhotoSource.equalsIgnoreCase("Camera") ? "Take Photo" : "Session Start");
						}
						doneButton.setEnabled(true);
					}

				} else if (ret == -2) {

					tvEnterBarcode.setBackgroundColor(Color.RED);
					tvEnterBarcode
							.setText("Duplicate ID. Please check again.");
					writeToAppLog(" Barcode Duplicate ID. Please check again.");

					errorMsgAlert("Duplicate ID. Please check again.");
				}

			}

			else if (resultCode == RESULT_FIRST_USER) {

				if (strBarcodeReader.equalsIgnoreCase("3rd Party App")) {
					intent = new Intent(barcodeIntent);
				} else {

					intent = new Intent(BarcodeEntry.this,
							ZxingBarcodeReader.class);
				}

				startActivityForResult(intent, CDefPref.REQCODE_SCAN);
			}
			break;

		// After the camera step succeeds, the field, both lists and the saved codes are emptied
		// and Done is disabled until a new code is entered. A cancel keeps the codes and turns
		// Done back on.
		case CDefPref.REQCODE_CAMERA_ACTIVITY: // take photo
			tvEnterBarcode.setBackgroundDrawable(null);
			tvEnterBarcode.setText("");

			if (resultCode == RESULT_OK) {

				barcodeField.setText("");
				strBarcodeAll = "";
				barcodes.clear();
				barcodesTmp.clear();

				// write to Preference
				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				Editor editor = prefs.edit();
				// set Shared Preference
				editor.putString(CDefPref.PREF_CUSTOMER_ID, "");

				// write to SharedPreference
				editor.commit();

				doneButton.setText("Scan/Enter ID First");
				doneButton.setEnabled(false);
				aa.notifyDataSetChanged(); // this function updates listView

				writeToAppLog(" Result_OK");

			} else if (resultCode == RESULT_CANCELED) {

				if (groupEntryChecked) {
					doneButton.setText("Continue");
				} else {
					doneButton.setText("Take Photo");
				}
				doneButton.setEnabled(true);
			}
			break;

		// RESULT_OK rebuilds both lists from the string saved under PREF_CUSTOMER_ID, so whatever
		// the called screen saved there is shown. RESULT_FIRST_USER removes the row at the saved
		// position.
		case CDefPref.REQCODE_SELECTED: // select item
			if (resultCode == RESULT_OK) {

				writeToAppLog(" in REQCODE_SELECTED Result_OK");
				updateListAfterSelectedItem();

			} else if (resultCode == RESULT_CANCELED) {

				writeToAppLog(" in REQCODE_SELECTED Result_CANCELED");

			} else if (resultCode == RESULT_FIRST_USER) {

				writeToAppLog(" in REQCODE_SELECTED Result_FIRST_USER");

				// read from Preference
				prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				selectedPosition = prefs.getInt("pref_selected_position", -1);

				removeItem(selectedPosition);
			}
			break;

		case CDefPref.REQCODE_DELETE: // delete item

			if (resultCode == RESULT_OK) {

				writeToAppLog(" in REQCODE_DELETE Result_OK");
				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// The position is read from preferences, where the long press stored it, rather
				// than taken from the field.
				selectedPosition = prefs.getInt("pref_selected_position", -1);
				removeItem(selectedPosition);

			} else {
				writeToAppLog(" in REQCODE_DELETE Result_CANCEL");
			}
			break;

		case CDefPref.REQCODE_REPRINT: // re-print

			break;

		case CDefPref.REQCODE_GROUP_ID: // group id

			if (resultCode == RESULT_OK) {
				writeToAppLog(" in REQCODE_GROUP_ID Result_OK");

				// Reloads the group and camera-ID settings after EnterGroupID returns and rebuilds
				// the label prefix. It then goes on to isDataEnterCorrect without the server
				// check.
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				cameraIDChecked = prefs.getBoolean("pref_camera_id_checked",
						false);
				strCameraID = prefs.getString("pref_camera_id", "");

				groupEntryChecked = prefs.getBoolean(
						"pref_group_entry_checked", false);
				strGroupID = prefs.getString("pref_group_id", "");

				strGroupNameCameraId = "";
				if (groupEntryChecked) {
					strGroupNameCameraId += strGroupFieldName;
				}

				if (cameraIDChecked) {
					strGroupNameCameraId += strCameraID;
				}

				isDataEnterCorrect();

			} else {
				writeToAppLog(" in REQCODE_GROUP_ID Result_OCANCEL");
			}

			break;
		// Mirrors the camera case. Success clears everything, and a cancel re-enables Done with
		// the camera-roll label.
		case CDefPref.REQCODE_CAMERAROLL: // camera roll
			tvEnterBarcode.setBackgroundDrawable(null);
			tvEnterBarcode.setText("");

			if (resultCode == RESULT_OK) {

				barcodeField.setText("");
				strBarcodeAll = "";
				barcodes.clear();
				barcodesTmp.clear();

				// write to Preference
				prefs = PreferenceManager.getDefaultSharedPreferences(context);

				Editor editor = prefs.edit();
				// set Shared Preference
				editor.putString(CDefPref.PREF_CUSTOMER_ID, "");

				// write to SharedPreference
				editor.commit();
				doneButton.setText("Scan/Enter ID First");
				doneButton.setEnabled(false);
				aa.notifyDataSetChanged(); // this function updates listView

				writeToAppLog(" CameraRoll - Result_OK");

			} else if (resultCode == RESULT_CANCELED) {

				if (groupEntryChecked) {
					doneButton.setText("Continue");
				} else {
					doneButton.setText("Session Start");
				}
				doneButton.setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Rebuilds both lists and the comma string from the string saved under PREF_CUSTOMER_ID, then
	 * saves the rebuilt string. For example, "A100,B200" becomes the two rows A100 and B200.
	 */
	private void updateListAfterSelectedItem() {
		// read from Preference
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID,
				""); 

		writeToAppLog(" Resulk OK pref strBarcodeAllReEnter=" + strBarcodeAll);

		strArrayBarcodes = strBarcodeAll.split(",");// separator is comma

		barcodes.clear(); // remove all elements
		barcodesTmp.clear();
		strBarcodeAll = "";

		int len = strArrayBarcodes.length;

		writeToAppLog(" strArrayBarcodes length=" + len);
		int i;

		for (i = 0; i < len - 1; i++) {

			barcodes.add(strArrayBarcodes[i]);
			barcodesTmp.add(strArrayBarcodes[i]);
			strBarcodeAll += strArrayBarcodes[i] + ",";
			writeToAppLog(" -  barcode = " + barcodesTmp.get(i));
		}
		barcodes.add(strArrayBarcodes[i]);
		barcodesTmp.add(strArrayBarcodes[i]);
		strBarcodeAll += strArrayBarcodes[i];

		aa.notifyDataSetChanged(); // this function updates listView

		writeToAppLog(" updateListAfterSelectItem barcode size " + barcodes.size());
		Editor editor = prefs.edit();
		// set shared preference
		editor.putString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);

		// write to shared Preference
		editor.commit();
		writeToAppLog(" - updateListAfterSelectItem - save customer ID to pref. strEmaileAll=" + strBarcodeAll);

	}

	@Override
	protected void onResume() {
		// Each return to the screen re-shows the list from barcodesTmp and rewrites
		// PREF_CUSTOMER_ID with it.
		super.onResume();

		updateList(); // update UI anywhere the Array is updated

	}

	/**
	 * Fills tvTermsAgreement from banner/appdata.txt, so it may only run after the txt popup has
	 * set that view. The first line is parsed as HTML; later lines are appended as plain text,
	 * each after a newline. If the file is missing, the stack trace is printed and the view keeps
	 * its layout text.
	 */
	private void readTermsAgreement() {

		FileInputStream is;

		String test = "";
		// read appdata.txt & write to terms agreement
		File file = new File(getExternalFilesDir(null),
				"banner/appdata.txt");

		try {
			is = new FileInputStream(file.getAbsolutePath());
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr, 8192); // 2nd arg is buffer size

			// set TextView to read.
			tvTermsAgreement.setText("");
			test = br.readLine();

			// write test data into Text View
			if (test != null) tvTermsAgreement.setText(Html.fromHtml(test));

			while (true) {
				test = br.readLine();

				if (test != null) {
					// adding text data to TextView sequentially
					tvTermsAgreement.append("\n" + test);
				} else {
					break;
				}
			}
			is.close();
			isr.close();
			br.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// returns -2 if the barcode is already in the list, 0 otherwise
	public int isBarcodeDuplicate(String barcode) {

		writeToAppLog(" isBarcodeDuplicate" + barcode);
		int ret;
		// Compares against the shown list with ArrayList.contains, which is an exact,
		// case-sensitive match.
		if (barcodes.contains(barcode)) {
			ret = -2;
		} else {
			ret = 0;
		}
		return ret;
	}

	// separate portion for emails, name, dob, carrier, phone
	private void writeXml(String account, String locationID, String code,
			String email, String emails, String capturetime, String dob,
			String name, String carrier, String phone) {
		// Builds the record in a fixed order: locationid, keypw, account, then name and
		// capturetime if given, then a userdata block when dob is given, then code, email and
		// emails. Null optional values are left out, and email and phone are also left out when
		// empty. updateSendList passes nulls, so its record has only locationid, keypw, account
		// and code.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {

			serializer.setOutput(writer);
			// indented output
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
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

			// only dob not null then we have dob, name carrier
			if (dob != null) {

				// The userdata block holds one user: dob, then email when non-empty, then name and
				// carrier, then phone when non-empty.
				serializer.startTag("", "userdata");
				serializer.startTag("", "user");
				serializer.startTag("", "dob");
				serializer.text(dob);
				serializer.endTag("", "dob");

				if (email != null && email.length() != 0) {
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

				if (phone != null && phone.length() != 0) {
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

			if (email != null && email.length() != 0) {
				serializer.startTag("", "email");
				serializer.text(email);
				serializer.endTag("", "email");
			}

			if (emails != null && email.length() != 0) {
				serializer.startTag("", "emails");
				serializer.text(emails);
				serializer.endTag("", "emails");
			}

			serializer.endTag("", "data");
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// conversion to string
		String str = writer.toString();

		// write in tmp.xml file
		File file = new File(getExternalFilesDir(null), "tmp.xml");
		// tmp.xml is opened without append, so each call replaces the previous record. Write
		// errors are printed only, while serializer errors above are rethrown as RuntimeException.
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(str.getBytes());
			// write to tmp.xml file
			outStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		writeToLog(str);
	}

	/**
	 * Appends one entry to log/CollectedDataFile.txt: a US-locale timestamp with milliseconds and
	 * zone, then " => [{", the text, and "}]", with CRLF line ends. An open failure, such as a
	 * missing log folder, is only printed.
	 */
	private void writeToLog(String strXml) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
				Locale.US);
		String dateTime = s.format(new Date());

		File file = new File(getExternalFilesDir(null),
				"log/CollectedDataFile.txt");
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(file, true);
			fos.write((dateTime + " => [{\r\n").getBytes());
			fos.write(strXml.getBytes()); // wite data to file
			fos.write(("\r\n}]\r\n").getBytes()); // wite data to file

			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-cancelable, so only OK closes the dialog. It is placed at the bottom of the screen.
	 */
	private void errorMsgAlert(String strMsg) {

		writeToAppLog(" -errorMsgAlert strMsg=" + strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gate for starting the photo step. It needs at least one code in both the shown list and the
	 * comma string. It writes tmp.xml through updateSendList, then either shows a terms popup or
	 * goes straight on, depending on the app data type.
	 */
	private void isDataEnterCorrect() {

		// if Barcodes entered
		if (barcodes.size() > 0 && !strBarcodeAll.equalsIgnoreCase("")) {

			// write into xml file & log file...
			updateSendList();

			// For "html" and "txt", a full-screen popup shows the terms; No Thanks only dismisses
			// it and keeps the codes. Yes runs the same steps as the branch used for any other
			// data type.
			if (strAppDataFileType.equalsIgnoreCase("html")) {

				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View popupView = layoutInflater.inflate(
						R.layout.termsagreementwebview, null);

				final PopupWindow popupWindow = new PopupWindow(popupView,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				tvTermsAgreementWebView = (WebView) popupWindow.getContentView()
						.findViewById(R.id.textView1);

				// header.png exist (for tablet landscape layout)
				File imageFile = new File(getExternalFilesDir(null),
						"banner/header.png");

				if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory
							.decodeFile(getExternalFilesDir(null)
									+ "/banner/header.png");

					ImageView myImage = (ImageView) popupWindow
							.getContentView().findViewById(R.id.imageView1);
					myImage.setImageBitmap(myBitmap);
				}

				// read appdata.html & write to terms agreement
				File file = new File(getExternalFilesDir(null),
						"banner/appdata.html");

				writeToAppLog(" appdata = " +file.getAbsolutePath());

				tvTermsAgreementWebView.loadUrl("file://" + file.getAbsolutePath());

				// Set up the buttons
				btnNoThanks = (Button) popupView
						.findViewById(R.id.btnNoThanks);

				btnNoThanks.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						popupWindow.dismiss();
					}
				});

				btnYesAgree = (Button) popupView
						.findViewById(R.id.btnYesAgree);

				btnYesAgree.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						writeToAppLog(" - btnYesAgree before call CameraManager ");

						barcodeField.setText("");

						popupWindow.dismiss();
						// In take-photo-first mode the photos already wait in the tmp folders.
						// setPhotoFirstImage moves them, then the codes are cleared and the screen
						// finishes with RESULT_OK.
						if (takePhotoFirstFg) {
							writeToAppLog(" takePhotoFirst");

							setPhotoFirstImage();

							// write to Preference
							prefs = PreferenceManager
									.getDefaultSharedPreferences(context);

							Editor editor = prefs.edit();
							// set Shared Preference
							editor.putString(CDefPref.PREF_CUSTOMER_ID,
									"");

							// write to SharedPreference
							editor.commit();

							// exit with result ok
							setResult(RESULT_OK);
							finish(); // exit

						} else {

							// At least one destination, upload or SFTP, must be on, or only a
							// warning is shown. A photo source other than Camera or CameraRoll
							// opens nothing.
							if (!uploadPhotosFg
									&& !checkCopyToSftpServer) {

								errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");

							} else { // either one

								// Using camera
								if (strPhotoSource.equalsIgnoreCase("Camera")) {

									Intent intent = new Intent(BarcodeEntry.this,
											CameraActivity.class);

									startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);

									// Using camera roll
								} else if (strPhotoSource
										.equalsIgnoreCase("CameraRoll")) {

									// The camera-roll screen opens only if targetDirector exists.
									// Otherwise a cancelable warning names the missing folder.
									if (targetDirector.exists()) {
										Intent intent = new Intent(
												BarcodeEntry.this,
												CameraRollActivity.class);
										startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
									} else {
										folderNotExistsAlert(targetDirector
												+ " folder not exist.\nPlease change CameraRoll Input setting.");
									}
								}
							}
						}

					}
				});

				// Shown at the bottom of the screen. With MATCH_PARENT in both directions, the
				// popup covers the whole screen.
				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

			} else if (strAppDataFileType.equalsIgnoreCase("txt")) {

				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				final View popupView = layoutInflater.inflate(
						R.layout.termsagreement, null);

				final PopupWindow popupWindow = new PopupWindow(popupView,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				tvTermsAgreement = (TextView) popupWindow.getContentView()
						.findViewById(R.id.textView1);

				tvTermsAgreement
						.setMovementMethod(ScrollingMovementMethod.getInstance());

				tvTermsAgreement.setLinksClickable(true);
				// header.png exist (for tablet landscape layout)
				File imageFile = new File(getExternalFilesDir(null),
						"banner/header.png");

				if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory
							.decodeFile(getExternalFilesDir(null)
									+ "/banner/header.png");

					ImageView myImage = (ImageView) popupWindow
							.getContentView().findViewById(R.id.imageView1);
					myImage.setImageBitmap(myBitmap);
				}

				// Called only after tvTermsAgreement has been set from this popup, which
				// readTermsAgreement needs.
				readTermsAgreement();

				// Set up the buttons
				btnNoThanks = (Button) popupView
						.findViewById(R.id.btnNoThanks);

				btnNoThanks.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						popupWindow.dismiss();
					}
				});

				btnYesAgree = (Button) popupView
						.findViewById(R.id.btnYesAgree);

				btnYesAgree.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						writeToAppLog(" - btnYesAgree before call CameraManager ");

						barcodeField.setText("");

						popupWindow.dismiss();
						if (takePhotoFirstFg) {
							writeToAppLog(" takePhotoFirst in btnYes");

							setPhotoFirstImage();

							// write to Preference
							prefs = PreferenceManager
									.getDefaultSharedPreferences(context);

							Editor editor = prefs.edit();
							// set Shared Preference
							editor.putString(CDefPref.PREF_CUSTOMER_ID,
									"");

							// write to SharedPreference
							editor.commit();

							// exit with result ok
							setResult(RESULT_OK);
							finish(); // exit

						} else {

							if (!uploadPhotosFg
									&& !checkCopyToSftpServer) {

								errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo to SFTP/SMB");

							} else { // either one

								// Using camera
								if (strPhotoSource.equalsIgnoreCase("Camera")) {

									Intent intent = new Intent(BarcodeEntry.this,
											CameraActivity.class);

									startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);

									// Using camera roll
								} else if (strPhotoSource
										.equalsIgnoreCase("CameraRoll")) {

									if (targetDirector.exists()) {
										Intent intent = new Intent(
												BarcodeEntry.this,
												CameraRollActivity.class);
										startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
									} else {
										folderNotExistsAlert(targetDirector
												+ " folder not exist.\nPlease change CameraRoll Input setting.");
									}
								}
							}
						}

					}
				});

				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

			} else {

				// remove barcode for first entry
				barcodeField.setText("");

				// Same steps as the Yes buttons of both popups, run at once when no terms file
				// type is set.
				if (takePhotoFirstFg) {

					writeToAppLog(" takePhotoFirst");

					setPhotoFirstImage();

					// write to Preference
					prefs = PreferenceManager
							.getDefaultSharedPreferences(context);

					Editor editor = prefs.edit();
					// set Shared Preference
					editor.putString(CDefPref.PREF_CUSTOMER_ID, "");

					// write to SharedPreference
					editor.commit();

					// exit with result ok
					setResult(RESULT_OK);
					finish(); // exit

				} else {

					if (!uploadPhotosFg && !checkCopyToSftpServer) {

						errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");

					} else { // either one

						// Using camera
						if (strPhotoSource.equalsIgnoreCase("Camera")) {

							Intent intent = new Intent(BarcodeEntry.this,
									CameraActivity.class);

							startActivityForResult(intent, CDefPref.REQCODE_CAMERA_ACTIVITY);

							// Using camera roll
						} else if (strPhotoSource
								.equalsIgnoreCase("CameraRoll")) {

							if (targetDirector.exists()) {
								Intent intent = new Intent(BarcodeEntry.this,
										CameraRollActivity.class);
								startActivityForResult(intent, CDefPref.REQCODE_CAMERAROLL);
							} else {
								folderNotExistsAlert(targetDirector
										+ " folder not exist.\nPlease change CameraRoll Input setting.");
							}
						}
					}
				}
			}
		} else {

			// if no barcode entered
			tvEnterBarcode.setBackgroundColor(Color.RED);
			tvEnterBarcode.setText("You must enter at least one code");

			errorMsgAlert("You must enter at least one code");
		}

	}

	/**
	 * Background check of each comma-separated code against the image server. i and status are
	 * instance fields; status starts at 99 and ends up holding the outcome for the last code that
	 * got a response. onPostExecute decides only from strExist, the comma list of codes found.
	 */
	private class isBarcodeInServer extends AsyncTask<String, String, Integer> {
		String strUrl;
		String strExist = "";
		String[] strArray;
		URL url;
		int i, status = 99;

		@Override
		protected Integer doInBackground(String... ikey) {

			writeToAppLog(" - isBarcodeInServer ikey: " + ikey[0]);

			// test IDnumber part
			strArray = ikey[0].split(",");

			for (i = 0; i < strArray.length; i++) {

				try {
					// Account and code are URL-encoded separately, so characters such as spaces or
					// '&' in a code cannot break the query string.
					strUrl = "http://upload.imagehost.example/preview/images?photographer="
							+ URLEncoder.encode(account, "UTF-8") + "&code=" + URLEncoder.encode(strArray[i], "UTF-8") + "&rtype=xml";

					publishProgress("len=" + strArray.length + "  strUrl="
							+ strUrl + " strArray[i]=" + strArray[i]);

					url = new URL(strUrl);

					URLConnection connection = url.openConnection();
					// Connect timeout is 20000 ms, that is 20 s per code. The read timeout uses
					// the same value.
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(20000);

					publishProgress("Connecting...");
					HttpURLConnection httpConnection = (HttpURLConnection) connection;
					int responseCode = httpConnection.getResponseCode();
					// An HTTP 200 answer counts the code as existing; the body is only logged. Any
					// other status leaves the code out of strExist. Network errors are logged and
					// the loop goes on to the next code.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = httpConnection.getInputStream();
						if (in != null) {
							String str = readStream(in);
							publishProgress(" isBarcodeInServer - URL connect - inputStream - " + str);
							in.close();
						}

						if (strExist.equalsIgnoreCase("")) {
							strExist += strArray[i];
						} else {

							strExist += "," + strArray[i];
						}
						publishProgress(" strExist=" + strExist);

						status = 0;

					} else {

						publishProgress(" responseCode not HTTP_OK responseCode="+ responseCode);
						status = 1;
					}
					httpConnection.disconnect();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					publishProgress(" malformedURLException e=" + e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress("IOException e=" + e.toString());
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {

			writeToAppLog(" onPostExecute");

			// If any code exists, the choice goes to barcodeExistAlert. Otherwise barcodeInServer
			// is cleared, so a later Done can start a new check, and the flow continues.
			if (!strExist.equalsIgnoreCase("")) {

				barcodeExistAlert(" Barcode " + strExist + " exist");
			} else {

				barcodeInServer = null;
				isDataEnterCorrect();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {

			writeToAppLog(" - isBarcodeInServer - onProgressUpdate - " + values[0]);
		}

	}

	/**
	 * Reads the stream one byte at a time and decodes it with the platform default charset. On an
	 * IOException it returns an empty string, because s is only set after the loop finishes.
	 */
	private String readStream(InputStream is) {

		String s = "";
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			s = bo.toString();
		} catch (IOException e) {
		}
		return s;
	}

	/**
	 * Non-cancelable, so one of the two buttons must be tapped, and both clear barcodeInServer.
	 * "Use Same barcode" goes on to isDataEnterCorrect. "ReEnter" only closes the dialog, leaving
	 * the list as it was for editing.
	 */
	private void barcodeExistAlert(String str) {
		writeToAppLog(" -barcodeExistAlert");

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("");
		ad.setMessage(str)
				.setCancelable(false)
				.setPositiveButton("Use Same barcode",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								writeToAppLog(" Use Same barcode, call isDataEnterCorrect");

								barcodeInServer = null;
								isDataEnterCorrect();

							}
						})

				.setNegativeButton("ReEnter",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								writeToAppLog(" ReEnter");

								barcodeInServer = null;

								dialog.cancel();
							}
						});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * The running server check, or null when none is running.
	 */
	private isBarcodeInServer barcodeInServer = null;

	/**
	 * Starts at most one server check at a time. A new task is created only while barcodeInServer
	 * is null. It is set back to null when the check finds nothing and by the two buttons of
	 * barcodeExistAlert. The return value is always true.
	 */
	private boolean isBarcodeExist(String strAllBarcode) {

		writeToAppLog( " in isBarcodeExist");
		if (barcodeInServer == null) {
			barcodeInServer = new isBarcodeInServer();

			barcodeInServer.execute(strAllBarcode);
		}

		return true;
	}

	/**
	 * Moves the photos waiting in photoTmp and photoOrgTmp into /photo and /photoOrg, named after
	 * the codes, and places a copy of tmp.xml beside each uploaded photo. Upload and SFTP services
	 * are then started when not already running. It uses the prefs field, so it relies on onCreate
	 * having set it.
	 */
	private void setPhotoFirstImage() {

		writeToAppLog( " in setPhotoFirstImage");

		File dir;
		writeToAppLog(" strSDPath=" + strSDPath);
		dir = new File(strSDPath + PHOTO_UPLOAD_DIR_TMP);
		File[] list = dir.listFiles();

		String strName;
		File fileFrom, fileTo;

		// Uploaded photos are named after the first code only, while SFTP originals get one file
		// per code.
		String[] strArrayBarcodesA = strBarcodeAll.split(",");// separator
		// is
		// comma

		int barcodeLen = strArrayBarcodesA.length;
		fileFrom = null;

		cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		strCameraID = prefs.getString("pref_camera_id", "");

		// read group entry from preference
		groupEntryChecked = prefs.getBoolean("pref_group_entry_checked",
				false);
		strGroupFieldName = prefs.getString("pref_group_field_name", "");
		strGroupNameCameraId = "";
		// Prefix example: group field "Team" and camera ID "07" give "Team07".
		if (groupEntryChecked) {
			strGroupNameCameraId += strGroupFieldName;
		}
		if (cameraIDChecked) {
			strGroupNameCameraId += strCameraID;
		}

		// move photos to the upload folder, named after the first barcode
		if (uploadPhotosFg) {

			fileFrom = null;

			// Only .jpg files are moved. For example, photo "123.jpg" with prefix "Team07" and
			// codes "A100,B200" becomes "s-Team07A100_123.jpg", with "s-Team07A100_123.xml" beside
			// it.
			for (int i = 0; i < list.length; i++) {

				strName = list[i].getName();
				writeToAppLog(" strName=" + strName);

				if (strName.endsWith(".jpg")) {

					fileFrom = list[i];
					strBarcodeImgFileName = "s-" + strGroupNameCameraId
							+ strArrayBarcodesA[0] + "_" + strName;

					fileTo = new File(strSDPath, PHOTO_UPLOAD_DIR
							+ "/" + strBarcodeImgFileName);
					// A name that resolves outside the photo folder, for example through "../"
					// inside a code, is skipped and logged. In that case nothing is moved for that
					// file.
					if (!isInsideDir(new File(strSDPath, PHOTO_UPLOAD_DIR), fileTo)) {
						writeToAppLog(" invalid file name=" + strBarcodeImgFileName);
						continue;
					}
					writeToAppLog(" from=" + fileFrom.getAbsolutePath()+ " to=" + fileTo.getAbsolutePath());

					fileFrom.renameTo(fileTo);

					// copy tmp.xml next to the photo as s-XXXXX.xml
					fileFrom = new File(getExternalFilesDir(null),
							"tmp.xml");
					// String.replace changes every ".jpg" in the name, not only the extension.
					strBarcodeXmlFileName = strBarcodeImgFileName.replace(
							".jpg", ".xml");

					fileTo = new File(strSDPath, PHOTO_UPLOAD_DIR
							+ "/" + strBarcodeXmlFileName);

					if (!isInsideDir(new File(strSDPath, PHOTO_UPLOAD_DIR), fileTo)) {
						writeToAppLog(" invalid file name=" + strBarcodeXmlFileName);
						continue;
					}

					// The same tmp.xml record is copied for every photo in this run.
					copyFile(fileFrom, fileTo);
				}

			}
		}

		if (checkCopyToSftpServer) {

			dir = new File(strSDPath + PHOTO_ORG_DIR_TMP);
			File[] list1 = dir.listFiles();

			fileFrom = null;

			// Each original is written once per code: copies for all codes but the last, then a
			// rename for the last, which also removes it from photoOrgTmp. For example, with codes
			// A100 and B200, 123.jpg gives a copy s-Team07A100_123.jpg, then is renamed to
			// s-Team07B200_123.jpg.
			for (int i = 0; i < list1.length; i++) {

				strName = list1[i].getName();
				writeToAppLog(" strName=" + strName);

				strName.substring(0, strName.length() - 4);

				if (strName.endsWith(".jpg")) {

					for (int j = 0; j < barcodeLen; j++) {

						fileFrom = list1[i];
						strBarcodeImgFileName = "s-" + strGroupNameCameraId
								+ strArrayBarcodesA[j] + "_" + strName;

						fileTo = new File(strSDPath, PHOTO_ORG_DIR
								+ "/" + strBarcodeImgFileName);

						if (!isInsideDir(new File(strSDPath, PHOTO_ORG_DIR), fileTo)) {
							writeToAppLog(" invalid file name=" + strBarcodeImgFileName);
							continue;
						}

						writeToAppLog(" from=" + fileFrom.getAbsolutePath()+ " to=" + fileTo.getAbsolutePath());
						if (j < barcodeLen - 1) copyFile(fileFrom, fileTo); else fileFrom.renameTo(fileTo);
					}

				}

			}
		}

		// A service is started only if the running-services list does not already show it.
		if (uploadPhotosFg) {

			if (!isUploadServiceRunning()) {

				Intent intent = new Intent(BarcodeEntry.this,
						UploadService.class);
				startService(intent);

			}

			writeToAppLog(" - Started Uploader");
		}

		if (checkCopyToSftpServer) {

			if (!isSftpShareServiceRunning()) {

				Intent intent = new Intent(BarcodeEntry.this,
						SftpShareService.class);
				startService(intent);

			}
			writeToAppLog(" send to SFTP for Print ");
		}
	}

	/**
	 * Both paths are made canonical, so "..", "." and symbolic links are resolved before
	 * comparing. The file must lie below dir; the directory itself does not count, because the
	 * test needs base plus a separator. Any IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies in 2048-byte chunks and overwrites dst. Both streams are closed by
	 * try-with-resources, and an error is logged and shown in a warning dialog.
	 */
	private void copyFile(File src, File dst) {

		writeToAppLog(" copyFile src=" + src.getAbsolutePath() + " dst=" +dst.getAbsolutePath());
		try (FileInputStream in = new FileInputStream(src);
			FileOutputStream out = new FileOutputStream(dst)) {

			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();

			writeToAppLog( " copyFile error e=" + e.toString());
			writeToSdErrorMsgAlert("RetakeUse - copyFile error e="+ e.toString());
		}
	}

	/**
	 * Unlike errorMsgAlert, this dialog keeps the default cancelable setting, so it can also be
	 * dismissed with Back.
	 */
	private void folderNotExistsAlert(String strMsg) {
		writeToAppLog(" -folderNotExistsAlert strMsg=" + strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * The same cancelable warning form, used for file-copy errors.
	 */
	private void writeToSdErrorMsgAlert(String strMsg) {

		writeToAppLog(" - writeToSdErrorMsgAlert strMsg=" + strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Works out the storage root again, as onCreate does. Only files directly inside photoTmp are
	 * deleted.
	 */
	private void deletePhotoTmpFiles() {
		File file;
		boolean ret;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		if (bSaveToExtSD) {

			strExtSDValvodorPath = prefs.getString(
					"pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;			
		} else {

			File sdFile = getExternalFilesDir(null);// SD card

			strSDPath = sdFile.getAbsolutePath();
		}

		// Each path is rebuilt from the root and the entry's name, and only entries that still
		// exist are deleted. Results are logged per file.
		File dir1 = new File(strSDPath + PHOTO_UPLOAD_DIR_TMP);
		File[] list1 = dir1.listFiles();

		if(list1.length > 0) {

			writeToAppLog( " photoTmp has file - will deleted strSDPath="+ strSDPath);

			for (int i = 0; i < list1.length; i++) {

				file = new File(strSDPath, PHOTO_UPLOAD_DIR_TMP
						+ "/" + list1[i].getName());

				if (file.exists()) {
					ret = file.delete();
					writeToAppLog( " ret=" + ret + " delete file="+ list1[i].getName());
				}
			}
		} else {
			writeToAppLog( " photoTmp no file");
		}
	}

	/**
	 * Matches running services by fully qualified class name as a string. If the service class is
	 * renamed or moved, this string must be changed with it.
	 */
	private boolean isUploadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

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
	 * Same lookup as isUploadServiceRunning, for the SFTP share service.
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
	 * Appends one timestamped line to log/Application.log. println plus the extra "\r\n" leaves a
	 * blank line after each entry. Only a failed open is caught; PrintWriter itself does not
	 * report write errors.
	 */
	private void writeToAppLog(String msg) {

		File file;
		FileOutputStream fos;
		PrintWriter pw;

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
				Locale.US);
		String dateTime = s.format(new Date());

		file = new File(getExternalFilesDir(null), "log/Application.log");

		// if the file does not exist, it will be created. Otherwise it is
		// opened for appending - true the second argument does that.

		try {
			fos = new FileOutputStream(file, true);
			pw = new PrintWriter(fos);
			pw.println(dateTime + ": PhptoTouch - BarcodeEntry "+ msg + "\r\n");

			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static helper for a short toast. It is used with the application context kept by this class.
	 */
	public static void toastIt(Context context, String msg) {
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}
}
