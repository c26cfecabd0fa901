/*
 * Collects one or more email addresses for a photo session, shows them in a list, and keeps them
 * comma-joined in strEmailAll and in the customer-ID preference before starting the next capture
 * step. Pressing Enter in the field checks the address with isEmailValid, and addToList appends it
 * to emailsTmp, from which updateList rebuilds the adapter list emails, strEmailAll and the
 * preference. The Done button, optionally after the group ID screen, runs isDataEnterCorrectEmail.
 * That method writes tmp.xml through updateSendList and writeXml and may show a terms popup. It
 * then either starts the camera or camera-roll activity or, in take-photo-first mode, moves
 * waiting photos into the upload folders with setPhotoFirstImage. onActivityResult handles the
 * child screens by clearing the session, removing an entry or reloading the list from the
 * preference, so emails, emailsTmp, strEmailAll and the preference must be changed together.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

public class EmailEntry extends Activity {
	/**
	 * Written in front of every message that writeToAppLog appends to log/Application.log, so
	 * entries from this screen can be told apart in the shared log.
	 */
	private static final String TAG = "PhptoTouch - EmailEntry ";

	/**
	 * Request codes that onActivityResult switches on to tell which child activity has returned.
	 * They must stay distinct from one another, or one child's result would run another's branch.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 5;
	private static final int REQCODE_SELECTED = 6;
	private static final int REQCODE_DELETE = 7;
	private static final int REQCODE_GROUP_ID = 22;
	private static final int REQUEST_CODE_CAMERAROLL = 25;

	private EditText emailField;
	private TextView tvEnterEmail;
	private Button clearButton;
	private Button doneButton;
	private Button backButton;
	private Button cancelButton;
	private Button rePrintSftpButton;
	private Button rePrintUploadButton;
	/**
	 * Backing list of the adapter aa. It is cleared and refilled in place and then followed by
	 * notifyDataSetChanged, so it must never be reassigned, or the ListView would keep showing the
	 * old list.
	 */
	private ArrayList<String> emails;
	/**
	 * List from which updateList and removeItem rebuild emails and strEmailAll. addToList appends
	 * a new address here first. After each rebuild both lists hold the same items in the same
	 * order, so a list position is also an index into this list.
	 */
	private ArrayList<String> emailsTmp;
	private ListView emailListView;
	private ArrayAdapter<String> aa;
	private String locationName;
	private TextView tvLocationName;
	private String account;
	private String locationid;
	private Context context;
	private String strAppDataFileType;
	private String strPhotoSource;
	private boolean checkCopyToSftpServer;
	private boolean uploadPhotosFg;
	private boolean bShowRePrint;
	private String strSelectItem;
	/**
	 * Position of the row to remove. It is read back from the "pref_selected_position" preference
	 * before removeItem, because the click handlers save it there for the child screen.
	 */
	private int selectedPosition;
	private TextView tvTermsAgreement;
	private WebView tvTermsAgreementWebView;
	private TextView tvYouHaveEntered;
	private Button btnNoThanks;
	private Button btnYesAgree;
	private boolean takePhotoFirstFg;
	private String strCameraRollInput;
	private String strEmailTmp;
	private String strEmailAll;
	private String[] strArrayEmails;
    private boolean groupEntryChecked;
    private String strGroupFieldName;
    private String strCameraID;
    private String strGroupID;
    /**
     * File-name prefix for session photos, built as "g" + group ID + "_" followed by "c" + camera
     * ID + "_", each part only when its flag is on. With group 12 and camera 3 both enabled it is
     * "g12_c3_".
     */
    private String strGroupIdCameraId;
    private boolean cameraIDChecked;
    private ImageView backgroundView;
    /**
     * Root of all photo folders. It is the external-SD path preference when saving to external SD
     * is on, otherwise the app's external files directory. The folder constants below are appended
     * to it.
     */
    private String strSDPath;

	/**
	 * Camera-roll source folder. Its existence is checked before CameraRollActivity is started,
	 * and an alert is shown instead when it is missing.
	 */
	private File targetDirector;


	 /**
	  * The *_TMP folders are read and emptied by this screen. The two "-" prefixes plus a
	  * yyyy-MM-dd date name the per-day folders opened by the re-print buttons.
	  */
	 private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	 private static String PHOTO_UPLOAD_DIR = "/photo";
	 private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";
	 private static String PHOTO_ORG_DIR = "/photoOrg";
	 private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	 private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	 /**
	  * Holds the folder path last passed to ImageViewActivity by rePrint.
	  */
	 private static String strRePrintDirPath;


  private File uploadDir;
  private File sftpDir;


  private String strExtSDPath;
  private boolean bSaveToExtSD;
  private String strExtSDValvodorPath;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are read once below. Later changes are only seen where a value is read
		// again: in the group ID result, setPhotoFirstImage and deletePhotoTmpFiles.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailentry);
		writeToAppLog(" - onCreat() "+ "\n");


		// background
		backgroundView = (ImageView)findViewById(R.id.backgroundView);

        // Uses banner/background.png from the app's external files directory when it exists.
        // Otherwise the layout root gets the default background colour, so the screen is never
        // left without a background.
        File backgroundFile = new File(getExternalFilesDir(null), "banner/background.png");

        if (backgroundFile.exists()) {
            Bitmap backgroundBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/background.png");
            backgroundView.setImageBitmap(backgroundBitmap);
        }
        else {
            RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		    relativeLayout.setBackgroundColor(getResources().getColor(R.color.default_background));
        }
        // end for background

		context = getApplicationContext();
		// The application context is used for preferences, toasts and the system services, so none
		// of them keep a reference to this activity.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		locationName= prefs.getString(CDefPref.PREF_EVENT, this.getString(R.string.default_locationname));
		strAppDataFileType= prefs.getString(CDefPref.PREF_APP_DATA_TYPE, "NoData");
		account= prefs.getString("pref_signin_account", this.getString(R.string.default_account));
		locationid= prefs.getString("pref_signin_locationid", this.getString(R.string.default_locationid));
		checkCopyToSftpServer= prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
        // The stored customer ID is used here only to pick the initial Done button state below.
        // updateList, called from populateList and again from onResume, later overwrites the
        // preference from the still empty emailsTmp.
        strEmailAll= prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
		writeToAppLog(" strBarcodeAll="+strEmailAll);
		takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
        takePhotoFirstFg = prefs.getBoolean("pref_take_photo_first", false);
        // strSDPath is the photo root in every mode: the re-print buttons need it too.
        {
        	// The same choice is made again in deletePhotoTmpFiles, so both methods resolve the
        	// same strSDPath from the same preferences.
        	bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
            if ( bSaveToExtSD ) {
             	strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
             	strSDPath = strExtSDValvodorPath;
            } else {
            	File sdFile = getExternalFilesDir(null);
            	strSDPath =  sdFile.getAbsolutePath();
            }
        }

        groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
        strGroupFieldName = prefs.getString("pref_group_field_name", "");
 		strPhotoSource= prefs.getString(CDefPref.PREF_PHOTO_SOURCE, "Camera");
		bShowRePrint= prefs.getBoolean(CDefPref.PREF_SHOW_REPRINT, true);
 		strCameraRollInput= prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");
 		// An input of "DCIM" in any letter case selects DCIM/Camera. Any other value selects the
 		// Screenshots folder under the external storage root.
 		if ( strCameraRollInput.equalsIgnoreCase("DCIM")) {
 			String strDCIMPath = Environment.getExternalStoragePublicDirectory(
 		            Environment.DIRECTORY_DCIM).getPath();

 			targetDirector=new File(strDCIMPath+"/Camera");
 		} else {
 			String strScreenshotsFilePath=Environment.getExternalStorageDirectory().getAbsolutePath();
 			targetDirector=new File(strScreenshotsFilePath+ "/Screenshots");
 		}
		tvLocationName = (TextView) this.findViewById(R.id.locationName);
		tvLocationName.setText("[Location: " +locationName+"]");


		emailField = (EditText) this.findViewById(R.id.emailField);
		clearButton = (Button) this.findViewById(R.id.clearButton);
		doneButton = (Button) this.findViewById(R.id.doneButton);
		backButton = (Button) this.findViewById(R.id.backButton);
		cancelButton = (Button) this.findViewById(R.id.cancelButton);
		tvYouHaveEntered = (TextView) this.findViewById(R.id.youHaveEntered);
		tvYouHaveEntered.setText( "So Far, You Have Entered: ");
      	tvEnterEmail = (TextView) this.findViewById(R.id.enterEmail);
       	rePrintSftpButton = (Button) this.findViewById(R.id.rePrintSftpButton);
		rePrintUploadButton= (Button) this.findViewById(R.id.rePrintUploadButton);
		// Each re-print button is shown only in Camera mode with re-print enabled, and only when
		// its destination is on: SFTP copy for one, photo upload for the other. INVISIBLE rather
		// than GONE keeps the layout positions unchanged.
		if (checkCopyToSftpServer==true && strPhotoSource.equalsIgnoreCase("Camera")  && bShowRePrint) {
			rePrintSftpButton.setVisibility(View.VISIBLE);
		} else {
			rePrintSftpButton.setVisibility(View.INVISIBLE);
		}
		if (uploadPhotosFg==true && strPhotoSource.equalsIgnoreCase("Camera") && bShowRePrint) {
			rePrintUploadButton.setVisibility(View.VISIBLE);
		} else {
			rePrintUploadButton.setVisibility(View.INVISIBLE);
		}
		rePrintSftpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The folder is computed at click time from today's date in the default locale,
				// e.g. <strSDPath>/photoOrg-yyyy-MM-dd, so a screen left open past midnight looks
				// in the new day's folder.
				sftpDir = new File(strSDPath, PHOTO_ORG_DIR_OLD + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				rePrint(sftpDir);
			}
		});
		rePrintUploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadDir = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				rePrint(uploadDir);
			}
		});

		// Initial button state. With no stored customer ID, Done is disabled and asks for an
		// email. Otherwise its label depends on the photo source, take-photo-first mode and group
		// entry. Take-photo-first mode hides Back and keeps Cancel, and the other mode does the
		// reverse.
		if ( strEmailAll.equalsIgnoreCase("") ) {
			if (takePhotoFirstFg) {
				doneButton.setText("Enter Email First");
				doneButton.setEnabled(false);
				backButton.setVisibility(View.INVISIBLE);
			} else {
				doneButton.setText("Enter Email First");
				doneButton.setEnabled(false);
				cancelButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if ( strPhotoSource.equalsIgnoreCase("Camera") ) {
				if (takePhotoFirstFg) {
				    if (groupEntryChecked )  {
				    	doneButton.setText("Continue");
				    }  else {
				    	doneButton.setText("Done");
				    }
					doneButton.setEnabled(true);
					backButton.setVisibility(View.INVISIBLE);
				} else {
					if (groupEntryChecked )  {
				    	doneButton.setText("Continue");
				    }  else {
				    	doneButton.setText("Take Photo");
				    }
					doneButton.setEnabled(true);
					cancelButton.setVisibility(View.INVISIBLE);
				}
			} else {   // CameraRoll for select photos
				if (takePhotoFirstFg) {
					if (groupEntryChecked )  {
						doneButton.setText("Continue");
				    }  else {
				    	doneButton.setText("Done");
				    }
					doneButton.setEnabled(true);
					backButton.setVisibility(View.INVISIBLE);
				} else {
					// In camera-roll mode without take-photo-first, the label is "Session Start"
					// even when group entry is on, unlike the other branches.
					doneButton.setText("Session Start");
					doneButton.setEnabled(true);
					cancelButton.setVisibility(View.INVISIBLE);
				}
			}
		}


		emails = new ArrayList<String>();
		emailsTmp = new ArrayList<String>();
		emailListView = (ListView) findViewById(R.id.emailListView);

		// The adapter keeps the emails list object itself, which is why all later changes go
		// through emails.clear() and emails.add().
		aa = new ArrayAdapter<String>(this, R.layout.simple_list_item_1a, emails);

		emailListView.setAdapter(aa);

		// header.png banner
		File imageFile = new File(getExternalFilesDir(null), "banner/header.png");

        // The header banner is optional: without banner/header.png the layout's own image stays in
        // place.
        if (imageFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/header.png");
            ImageView myImage = (ImageView) findViewById(R.id.imageView1);
            myImage.setImageBitmap(myBitmap);
        }
		//  end for header.png banner

		clearButton.setOnClickListener(new View.OnClickListener() {
			// Clears both the typed text and the red error banner left by a failed entry.
			public void onClick(View view) {
				emailField.setText("");
				tvEnterEmail.setBackgroundDrawable(null);
				tvEnterEmail.setText("");
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			// With group entry on, EnterGroupID runs first, and its REQCODE_GROUP_ID result calls
			// isDataEnterCorrectEmail after building the file-name prefix. Without group entry the
			// check runs at once.
			if (groupEntryChecked  ) {
				  writeToAppLog("groupEntryChecked true");
				  Intent i= new Intent(EmailEntry .this,  EnterGroupID.class);
				  startActivityForResult(i,REQCODE_GROUP_ID);
				} else {
					isDataEnterCorrectEmail();
				}
			}
		});

		 backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeToAppLog(" in backButton" );
					// Clears the stored customer ID so the next screen does not see this session's
					// addresses. No result is set, so the caller receives Android's default
					// RESULT_CANCELED.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
					editor.commit();
					finish();
				}
			});

		 cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					writeToAppLog(" in cancelButton" );
					// Take-photo-first cancel: the waiting photos in photoTmp are deleted and the
					// customer ID is cleared. RESULT_OK is returned so the caller can treat the
					// session as ended.
					deletePhotoTmpFiles();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
					editor.commit();
					setResult(RESULT_OK);
					finish();
				}
			});


		 emailField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean res = false;

					// Only the key-down of Enter or D-pad centre is handled and consumed. Every
					// other key returns false, so the EditText still receives normal typing.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							strEmailTmp=emailField.getText().toString();
							// The trimmed text is written back into the field because addToList
							// reads the field again, so both checks see the same string.
							strEmailTmp= strEmailTmp.trim();
							writeToAppLog(" strEmailTmp="+ strEmailTmp+",");
							emailField.setText(strEmailTmp);

						   // Results: 0 means valid and new, -1 means the format does not match,
						   // and -2 means the address is already in emails. addToList checks it
						   // once more before adding.
						   int ret=isEmailValid(emailField.getText().toString());
						   if (ret==0) {
							     tvEnterEmail.setBackgroundDrawable(null);
								 tvEnterEmail.setText("");
								addToList();
								if (takePhotoFirstFg) {
									if (groupEntryChecked )  {
										doneButton.setText("Continue");
								    }  else {
								    	doneButton.setText("Done");
								    }
									doneButton.setEnabled(true);
								} else {
                                    if ( strPhotoSource.equalsIgnoreCase("Camera")) {
										if (groupEntryChecked )  {
											doneButton.setText("Continue");
									    }  else {
									    	doneButton.setText("Take Photo");
									    }
										doneButton.setEnabled(true);
									} else {  // CameraRoll
										doneButton.setText("Session Start");
										doneButton.setEnabled(true);
									}
								}


						     } else if ( ret==-1 ) {
						    	 tvEnterEmail.setBackgroundColor(Color.RED);
						    	 tvEnterEmail.setText("Invalid email entry. Please check again.");
						    	 writeToAppLog("Invalid email entry. Please check again.");
						    	 errorMsgAlert("Invalid email entry. Please check again.");
						     } else if ( ret==-2 ) {
						    	 tvEnterEmail.setBackgroundColor(Color.RED);
						    	 tvEnterEmail.setText("Duplicate ID. Please check again.");
						    	 writeToAppLog("Duplicate ID. Please check again.");
						    	 errorMsgAlert("Duplicate ID. Please check again.");
						     }

				           // The soft keyboard is hidden after every Enter, whether or not the
				           // address was accepted.
				           InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
				           imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
				            res = true;
							break;
						}
					}
					return res;
				}
			});

		 emailListView.setLongClickable(true);
		 emailListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position,
						long id) {
					 // The row's text and position are saved in preferences for ReEnterEmail. Its
					 // result arrives under REQCODE_SELECTED, where RESULT_FIRST_USER removes this
					 // saved position.
					 strSelectItem = ((TextView) view).getText().toString();
					 writeToAppLog(" onItemClick strSelectItem = "+strSelectItem+ "posiion = "+position);

				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				  	SharedPreferences.Editor editor = prefs.edit();
				  	editor.putString("pref_selected_str", strSelectItem);
				  	editor.putInt("pref_selected_position", position);
				  	editor.commit();
					writeToAppLog(" - setOnItemClick - save customer ID to pref. strSelectItem =  "+strSelectItem);

			 		Intent i= new Intent(EmailEntry.this,  ReEnterEmail.class);
					startActivityForResult(i,REQCODE_SELECTED);

				}
			});


		 emailListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parentAdapter, View view,
						int position, long id) {
					// Long press stores the same row data and opens DeleteItem. Returning true
					// consumes the event, so the short-click handler does not also open
					// ReEnterEmail.
					strSelectItem = ((TextView) view).getText().toString();
					selectedPosition=position;
					writeToAppLog(" onItemLongClick strSelectItem = "+strSelectItem+ "posiion = "+position);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				 	SharedPreferences.Editor editor = prefs.edit();
				 	editor.putString("pref_selected_str", strSelectItem);
				 	editor.putInt("pref_selected_position", position);
				 	editor.commit();
					writeToAppLog(" - setOnItemClick - save customer ID to pref. strSelectItem =  "+strSelectItem);

		 			Intent i= new Intent(EmailEntry.this,  DeleteItem.class);
					startActivityForResult(i,REQCODE_DELETE);
					return true;
				}
			});


		// emailsTmp is still empty here, so this leaves an empty list and stores an empty customer
		// ID.
		populateList();

        strEmailAll="";

	}  ///}  end of onCreate

	@Override
	public void onBackPressed() {
		// The hardware Back key leaves without clearing the stored customer ID, unlike backButton.
		super.onBackPressed();
		writeToAppLog(" in onBackPress" );
		    finish();
	}


	private void isDataEnterCorrectEmail() {

		// Proceeds only when at least one address is listed and strEmailAll is non-empty.
		// updateList keeps the two in step, so in practice both hold or neither does.
		if ( ((emails.size() > 0) && !strEmailAll.equalsIgnoreCase("")) ) {
			tvEnterEmail.setText("");
			// tmp.xml is written before any terms popup, so it already exists when
			// setPhotoFirstImage copies it next to the photos. It also stays on disk if the user
			// declines.
			updateSendList();   // Add into xml file

			// The terms step depends on the app data type: "html" shows appdata.html in a WebView
			// popup, "txt" shows appdata.txt in a TextView popup, and any other value, including
			// the "NoData" default, skips the terms step.
			if(strAppDataFileType.equalsIgnoreCase("html")) {
				LayoutInflater layoutInflater   = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
	            // The popup is full-window (MATCH_PARENT both ways) and inflated without a parent,
	            // so it is drawn over this screen until dismissed.
	            final View popupView = layoutInflater.inflate(R.layout.termsagreementwebview, null);
				final PopupWindow popupWindow = new PopupWindow(popupView,
	                LayoutParams.MATCH_PARENT,
	                LayoutParams.MATCH_PARENT);

				tvTermsAgreementWebView = (WebView)popupWindow.getContentView().findViewById(R.id.textView1);

				// header.png banner in the terms popup
				File imageFile = new File(getExternalFilesDir(null), "banner/header.png");

                if (imageFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/header.png");
                    ImageView myImage = (ImageView)popupWindow.getContentView().findViewById(R.id.imageView1);
                    myImage.setImageBitmap(myBitmap);
                 }
				//  end for header.png banner

				File file = new File(getExternalFilesDir(null), "banner/appdata.html");
				writeToAppLog("appdata = " + file.getAbsolutePath());

                tvTermsAgreementWebView.loadUrl("file://" + file.getAbsolutePath());

				btnNoThanks  = (Button)popupView.findViewById(R.id.btnNoThanks);
				btnNoThanks.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	    				// Declining only closes the popup. The listed addresses and the stored
	    				// customer ID remain, so Done can be pressed again.
	    				popupWindow.dismiss();
	                }
	            });

	            btnYesAgree = (Button)popupView.findViewById(R.id.btnYesAgree);
				btnYesAgree.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	writeToAppLog(" - btnYesAgree before call CameraManager "  );
	                	emailField.setText("");
	                	popupWindow.dismiss();
	                	 // Take-photo-first mode: the photos are already in photoTmp.
	                	 // setPhotoFirstImage moves them with a copy of tmp.xml, the customer ID
	                	 // is cleared, and RESULT_OK ends this screen.
	                	 if (takePhotoFirstFg) {
	                		 writeToAppLog(" takePhotoFirst"  );
	                		 setPhotoFirstImage();
	                     	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                     	SharedPreferences.Editor editor = prefs.edit();
	                 		editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	                  	    editor.commit();
	                    	setResult(RESULT_OK);
	                         finish();

	                     } else {
	              		     // With neither upload nor SFTP copy enabled, captured photos would
	              		     // have no destination, so an alert is shown and nothing is started.
	              		     if (!uploadPhotosFg && !checkCopyToSftpServer) {
	              		     	errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
	              		     } else   {
	              			    // The source is matched ignoring case. A value other than Camera
	              			    // or CameraRoll starts no activity.
	              			    if (strPhotoSource.equalsIgnoreCase("Camera")) {
	              			    	Intent intent = new Intent (EmailEntry.this, CameraActivity.class);
	              		    		startActivityForResult(intent,REQUEST_CODE_TAKE_PHOTO);
	              			}   else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
	              				if (targetDirector.exists()) {
	              		    	    Intent intent = new Intent (EmailEntry.this, CameraRollActivity.class);
	              		    		startActivityForResult(intent,REQUEST_CODE_CAMERAROLL);
	              		    	} else {
	              		            folderNotExistsAlert(targetDirector+" folder not exist." + "\nPlease change CameraRoll Input setting.");
	              		        }

	              			}
	              		     }
	              		}



	               }
	           });

	              // Anchored at the bottom with zero offsets. Because the popup is full-window, it
	              // covers the whole screen.
	              popupWindow.showAtLocation(
		               popupView,
		                Gravity.BOTTOM,
		                0,
		              0);
      } else if(strAppDataFileType.equalsIgnoreCase("txt")) {
				LayoutInflater layoutInflater   = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                final View popupView = layoutInflater.inflate(R.layout.termsagreement, null);
				final PopupWindow popupWindow = new PopupWindow(popupView,
	                LayoutParams.MATCH_PARENT,
	                LayoutParams.MATCH_PARENT);

				tvTermsAgreement = (TextView)popupWindow.getContentView().findViewById(R.id.textView1);
                // A scrolling movement method lets long terms text scroll inside the TextView
                // instead of being cut off.
                tvTermsAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());
				tvTermsAgreement.setLinksClickable(true);

				// header.png banner in the terms popup
				File imageFile = new File(getExternalFilesDir(null), "banner/header.png");

                if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(getExternalFilesDir(null) + "/banner/header.png");
					ImageView myImage = (ImageView)popupWindow.getContentView().findViewById(R.id.imageView1);
					myImage.setImageBitmap(myBitmap);
				}
				//  end for header.png banner

				readTermsAgreement();
				btnNoThanks  = (Button)popupView.findViewById(R.id.btnNoThanks);
				btnNoThanks.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	    				popupWindow.dismiss();
	                }
	            });

	            btnYesAgree = (Button)popupView.findViewById(R.id.btnYesAgree);
				btnYesAgree.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	writeToAppLog(" - btnYesAgree before call CameraManager "  );
	                	emailField.setText("");
	                	popupWindow.dismiss();
	                	 if (takePhotoFirstFg) {
	                		 writeToAppLog(" takePhotoFirst"  );
	                		 setPhotoFirstImage();
	                     	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                     	SharedPreferences.Editor editor = prefs.edit();
	                 		editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	                  	    editor.commit();
	                    	setResult(RESULT_OK);
	                         finish();

	                     } else {
	                    	 if (!uploadPhotosFg && !checkCopyToSftpServer) {
		              		     	errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo to SFTP/SMB");
		              		     } else   {
		                    	     if (strPhotoSource.equalsIgnoreCase("Camera")) {
		                    	    	Intent intent = new Intent (EmailEntry.this, CameraActivity.class);
		                		    	startActivityForResult(intent,REQUEST_CODE_TAKE_PHOTO);
		                    	         }   else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
		                    	        	 if (targetDirector.exists()) {
		    	                		    	Intent intent = new Intent (EmailEntry.this, CameraRollActivity.class);
		    	                		    	startActivityForResult(intent,REQUEST_CODE_CAMERAROLL);
		    	                		    } else {
		    	                		            folderNotExistsAlert(targetDirector+" folder not exist." + "\nPlease change CameraRoll Input setting.");
		    	                		        }
		                    	         }
		                    	     }
	                	       }
	                	 }
	           });

	              popupWindow.showAtLocation(
		               popupView,
		                Gravity.BOTTOM,
		                0,
		              0);
	       } else {
	    	    // Without terms, the accepted path runs at once with the same rules as the popup's
	    	    // agree button.
	    	    emailField.setText("");
            	if (takePhotoFirstFg) {
	           		 writeToAppLog(" takePhotoFirst"  );
	           		 setPhotoFirstImage();
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                SharedPreferences.Editor editor = prefs.edit();
	            	editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	             	editor.commit();
	           	    setResult(RESULT_OK);
	                finish();
               } else {
            	   if (!uploadPhotosFg && !checkCopyToSftpServer) {
	              		 errorMsgAlert("Please turn on UploadPhotos or set Save Org Photo Method to SFTP/SMB");
	              	} else   {
		     	    	 if (strPhotoSource.equalsIgnoreCase("Camera")) {
		    		    	Intent intent = new Intent (EmailEntry.this, CameraActivity.class);
		    	    		startActivityForResult(intent,REQUEST_CODE_TAKE_PHOTO);
		             	    }   else if (strPhotoSource.equalsIgnoreCase("CameraRoll")) {
		    		   			  if (targetDirector.exists()) {
		    	    		    	Intent intent = new Intent (EmailEntry.this, CameraRollActivity.class);
		    	    		    	startActivityForResult(intent,REQUEST_CODE_CAMERAROLL);
		    	    		   } else {
		    	    		        folderNotExistsAlert(targetDirector+" folder not exist." + "\nPlease change CameraRoll Input setting.");
		    	    		    }
		             	   }

		     	      }
	     	     }
	           }
		} else {
			// Reached when no address has been entered. The message is shown in the red banner and
			// in a non-cancelable alert.
			tvEnterEmail.setBackgroundColor(Color.RED);
			tvEnterEmail.setText("Please enter Email address");
			errorMsgAlert("Please enter Email address");
		}
	}

 private void writeToSdErrorMsgAlert(String strMsg) {
	writeToAppLog(" -writeToSdErrorMsgAlert strMsg="+strMsg);
	// Cancelable warning dialog placed at the bottom of the window. copyFile uses it to report a
	// failed copy.
	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	ad.setTitle("Warning");
	ad.setMessage(strMsg)
	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	});

	AlertDialog alertDialog = ad.create();

	alertDialog.getWindow().setGravity(Gravity.BOTTOM);

	alertDialog.show();
	}

	private void populateList() {
		writeToAppLog(" populateList");
		updateList();
	}

	private void updateList() {
		writeToAppLog(" updateList");
		emails.clear();
		strEmailAll="";
		if (!emailsTmp.isEmpty()) {
			writeToAppLog(" !emailTmp.isEmpty");
			int i=0;
			// After the loop, i equals size-1, which the next line uses to add the last item
			// without a comma. With a single item the loop does not run and i stays 0.
			for (i=0;i< emailsTmp.size()-1;i++) {
				emails.add(emailsTmp.get(i));
				strEmailAll =strEmailAll +emailsTmp.get(i)+",";
				writeToAppLog(" - updateList"+" email = "+emailsTmp.get(i)+" strEmailAll = "+strEmailAll);
			}

			emails.add(emailsTmp.get(i));
			strEmailAll =strEmailAll +emailsTmp.get(i);
			writeToAppLog(" - updateList"+" email = "+emailsTmp.get(i)+" strEmailAll = "+strEmailAll);
		}
		aa.notifyDataSetChanged();

		writeToAppLog(" updateList after aa.notification email "+"size" + emails.size());
    // The preference is overwritten with the rebuilt string every time, so any value stored there
    // that emailsTmp does not hold is lost.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putString(CDefPref.PREF_CUSTOMER_ID, strEmailAll);
   	editor.commit();
	writeToAppLog(" - updateLis() - save customer ID to pref. strEmaileAll =  "+strEmailAll);

	}

	void addToList() {
		// The address is read from the field, so the Enter handler must write the trimmed text
		// back before calling this method.
		String email = emailField.getText().toString();
		if ((emailField.getText().toString().length() > 0)  ) {
			int ret=isEmailValid(email);
			if (ret==0) {
				// The first address gets no leading comma. The string built here is replaced
				// anyway by updateList, which rebuilds it from emailsTmp.
				if (strEmailAll.length()==0) {
					strEmailAll =strEmailAll +email;
					writeToAppLog(" strEmailAll first item length=0");
				} else {
				  strEmailAll =strEmailAll +","+email;
				}
				writeToAppLog(" - addToListTmp"+" email="+email+" strEmailAll="+strEmailAll );

			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			  	SharedPreferences.Editor editor = prefs.edit();
			  	editor.putString(CDefPref.PREF_CUSTOMER_ID, strEmailAll);
			   	editor.commit();
				writeToAppLog(" - addToListTmp() - save customer ID to pref. strEmaileAll =  "+strEmailAll);

				// The address goes into emailsTmp before updateList because updateList copies only
				// from emailsTmp into the visible list.
				emailsTmp.add(email);
				updateList();
				emailField.setText("");

				String vibratorService = Context.VIBRATOR_SERVICE;
				Vibrator vibrator = (Vibrator) getSystemService(vibratorService);
				long milliseconds = 500;
				// A 500 ms vibration confirms the entry. Vibrator.vibrate needs the VIBRATE
				// permission.
				vibrator.vibrate(milliseconds);
			} else {
				 emailField.setText("");
				 toastIt("Please Enter email again");
				 tvEnterEmail.setText("Please Enter email again");
				 writeToAppLog("Please Enter email again");
			}
		} else {
	  	toastIt("Please Enter email!");
		tvEnterEmail.setText("Please Enter email!");
		writeToAppLog("Please Enter a email!");
		}
	}

	private void updateSendList() {
		// Reads the customer ID back from preferences, with the current field as the fallback, so
		// the XML holds whatever updateList, removeItem or a child screen stored last.
		writeToAppLog("PhptoTouch - EmailEntry  - updateSendList - strEmailAll="+strEmailAll);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    strEmailAll= prefs.getString(CDefPref.PREF_CUSTOMER_ID, strEmailAll);
		writeToAppLog(" - after getfrom preference uodateSendList - strEmailAll="+strEmailAll);
        // write to xml file
        writeXml(account, locationid, strEmailAll, strEmailAll, strEmailAll, null, null, null, null, null);

		String vibratorService = Context.VIBRATOR_SERVICE;
		Vibrator vibrator = (Vibrator) getSystemService(vibratorService);
		long milliseconds = 500;
		vibrator.vibrate(milliseconds);

}
	/**
	 * Rebuilds emails and strEmailAll, skipping the given index, then copies emails back into
	 * emailsTmp so both lists match again. For [a, b, c] and index 1 the result is [a, c] and
	 * "a,c". An index matching no item removes nothing, but the lists and the preference are still
	 * rewritten.
	 */
	private void removeItem(int index) {

		emails.clear();
		strEmailAll="";
		int i=0;
		for (i=0; i < emailsTmp.size(); i++) {
			if ( i!=index) {
			  emails.add(emailsTmp.get(i));
			     if (strEmailAll.length()==0) {
			    	 strEmailAll=strEmailAll +emailsTmp.get(i);
			    	 writeToAppLog(" strEmailAll length=0 " );
				  } else {
					strEmailAll =strEmailAll+","+emailsTmp.get(i);
				   }
			    // Each kept address is also appended to log/CollectedDataFile.txt through
			    // writeToLog.
			    writeToLog(emailsTmp.get(i));
				writeToAppLog(" - removeItem"+" email="+emailsTmp.get(i)+" strEmailAll="+strEmailAll);
			}
		}
		emailsTmp.clear();
		for (i=0;i<emails.size();i++) {
			emailsTmp.add(emails.get(i));
		}


		aa.notifyDataSetChanged();

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  	SharedPreferences.Editor editor = prefs.edit();
	  	editor.putString(CDefPref.PREF_CUSTOMER_ID, strEmailAll);
	   	editor.commit();
		writeToAppLog(" - removeItem() - save customer ID to pref. strEmaileAll="+strEmailAll);

	}

	void toastIt(String msg) {
		// Short toast shown through the application context, so it still appears if the activity
		// is finishing.
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}


	@Override
	protected void onResume() {
		// Android calls onActivityResult before onResume. A list reloaded there into emailsTmp
		// survives the updateList call below, while a customer ID stored by a child screen but not
		// reloaded is replaced.
		super.onResume();
		// Rebuild the list and the stored customer ID from the entered emails
		updateList();
	}


	public int isEmailValid(String email) {

	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

	    CharSequence inputStr = email;

	    // CASE_INSENSITIVE lets the final [A-Z]{2,} accept lowercase endings such as ".org".
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

	    Matcher matcher = pattern.matcher(inputStr);

	    if (matcher.matches()) {
	    	if (emails.contains(email))
	    		return -2;
	    return 0; }   //= OK
		return -1;
	}


	private void readTermsAgreement() {
		// The first line is rendered through Html.fromHtml, and each later line is appended as
		// plain text after a newline, so markup is interpreted only on the first line.
		File file = new File(getExternalFilesDir(null), "banner/appdata.txt");

		try (FileInputStream is = new FileInputStream(file.getAbsolutePath())) {
	             InputStreamReader isr = new InputStreamReader(is);
	             BufferedReader br = new BufferedReader(isr, 8192);    //2nd arg is buffersize
	            String test;
	            // The view is cleared only after the file opened. If the file is missing, the
	            // exception is printed and the view keeps its layout text.
	            tvTermsAgreement.setText("");

	           test = br.readLine();
	           if (test != null) tvTermsAgreement.setText(Html.fromHtml(test));

	           while (true) {
	               test = br.readLine();
	               // readLine() returns null if no more lines in the file
	               if(test == null) break;
	               // append each further line to the text view
	               tvTermsAgreement.append("\n"+test);

	           }  //- end of while
	           isr.close();
	           is.close();
	           br.close();
	      } catch (FileNotFoundException e) {
	           e.printStackTrace();
	      } catch (IOException e) {
	           e.printStackTrace();
	      }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes other than those tested in each case are ignored.
		switch (requestCode) {
		case REQUEST_CODE_CAMERAROLL:
			tvEnterEmail.setBackgroundDrawable(null);
			tvEnterEmail.setText("");

			// A finished camera-roll session ends this entry: the field, strEmailAll, the
			// customer-ID preference and both lists are cleared, and Done is disabled until a new
			// address is entered.
			if (resultCode == RESULT_OK) {

	            emailField.setText("");
	  		    strEmailAll="";
	  		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
	    	    editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	    	    editor.commit();

	  			emails.clear();
	  			emailsTmp.clear();
	  			aa.notifyDataSetChanged();
				doneButton.setText("Enter Email First");
				doneButton.setEnabled(false);
				writeToAppLog(" CameraRoll - Result_OK");
			}  else  if (resultCode == RESULT_CANCELED) {
				// On cancel the addresses stay and Done is re-enabled with the label matching the
				// current mode.
				if (groupEntryChecked )  {
					doneButton.setText("Continue");
			    }  else {
			    	doneButton.setText("Session Start");
			    }
			   	doneButton.setEnabled(true);
			   	writeToAppLog(" CameraRoll - Result CANCELED");
			}
		    break;

		case REQUEST_CODE_TAKE_PHOTO:
			tvEnterEmail.setBackgroundDrawable(null);
			tvEnterEmail.setText("");

			// Same reset as the camera-roll case after the camera finished a session.
			if (resultCode == RESULT_OK) {

	            emailField.setText("");
	  		    strEmailAll="";
	  		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
	    	    editor.putString(CDefPref.PREF_CUSTOMER_ID, "");
	    	    editor.commit();

	  			emails.clear();
	  			emailsTmp.clear();
	  			aa.notifyDataSetChanged();
				doneButton.setText("Enter Email First");
				doneButton.setEnabled(false);
				writeToAppLog(" Result_OK");
			}  else  if (resultCode == RESULT_CANCELED) {
				if (groupEntryChecked )  {
					doneButton.setText("Continue");
			    }  else {
			    	// "Take Photo" is the non-group label used in Camera mode, matching onCreate.
			    	doneButton.setText("Take Photo");
			    }
			   	doneButton.setEnabled(true);
			   	writeToAppLog(" Result CANCELED");
			}
		    break;

		case REQCODE_SELECTED:
		    // RESULT_OK reloads both lists from the customer-ID preference.
		    if (resultCode== RESULT_OK){
		    	 writeToAppLog(" in REQCODE_SELECTED Result_OK");
		    	 updateListAfterSelectedItem();

		    }  else if(resultCode ==RESULT_CANCELED) {
		    	 writeToAppLog(" in REQCODE_SELECTED Result_CANCELED");
		    }  else if(resultCode ==RESULT_FIRST_USER) {
		    	writeToAppLog(" in REQCODE_SELECTED Result_FIRST_USER for delete entery" );
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				selectedPosition = prefs.getInt("pref_selected_position", -1);

		    	removeItem(selectedPosition);
		    }
		    break;
		case REQCODE_DELETE:
		    // DeleteItem confirmed: removes the position saved when the row was long-pressed.
		    if (resultCode== RESULT_OK){
		    	 writeToAppLog(" in REQCODE_DELETE Result_OK");
		    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				 selectedPosition = prefs.getInt("pref_selected_position", -1);
		    	 removeItem(selectedPosition);

		    }  else {
		    	 writeToAppLog(" in REQCODE_DELETE Result_CANCEL");
		    }
		   break;

		case REQCODE_GROUP_ID:
		    if (resultCode== RESULT_OK){
		    	 writeToAppLog(" in REQCODE_GROUP_ID Result_OK");
		    	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		    	// Group and camera settings are read again here because EnterGroupID may have
		    	// changed them. They feed strGroupIdCameraId and the flags later used by
		    	// setPhotoFirstImage.
		    	cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
			    strCameraID = prefs.getString("pref_camera_id", "");
			    groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
			    strGroupID = prefs.getString("pref_group_id", "");

			    // Prefix example: group ID "12" with camera ID "3" gives "g12_c3_", group only
			    // gives "g12_", and neither gives an empty prefix.
			    strGroupIdCameraId="";
			    if ( groupEntryChecked ) {
					 strGroupIdCameraId +=  "g" + strGroupID+"_" ;
				    }
				  if ( cameraIDChecked) {
					strGroupIdCameraId += "c" + strCameraID + "_";
				  }
				  // Continues the Done flow that was paused for the group screen.
				  isDataEnterCorrectEmail();

		    }  else {
		    	 writeToAppLog(" in REQCODE_GROUP_ID Result_OCANCEL");
		    }
		   break;

		default:
		    break;
		}
	}

	private void updateListAfterSelectedItem() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strEmailAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "code, email");
		writeToAppLog(" Resulk OK pref strEmailAll="+strEmailAll);
		strArrayEmails=strEmailAll.split(",");

		emails.clear();
		emailsTmp.clear();
		int len = strArrayEmails.length;
		// Both lists get the same items in the same order, keeping positions valid for later
		// removals.
		for (int i=0; i < len; i++) {
			emails.add(strArrayEmails[i]);
			emailsTmp.add(strArrayEmails[i]);
			writeToAppLog(" -  email="+emailsTmp.get(i));
		}

		aa.notifyDataSetChanged();

		writeToAppLog(" updateListAfterSelectItem"+" emails size " + emails.size());


	}


		// write to xml file
		private void writeXml(String account, String locationID,
				String code, String email, String emails,
				String capturetime,
				String dob, String name, String carrier, String phone) {

			// Builds an indented UTF-8 <data> document in memory: locationid, keypw and account
			// come first, then optional name and capturetime, a userdata block when dob is set,
			// and then code, email and emails. Serializer failures are rethrown unchecked, while
			// file errors are only printed.
			XmlSerializer serializer=Xml.newSerializer();
			StringWriter writer=new StringWriter();

			try {
				serializer.setOutput(writer);
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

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


				// The userdata block is written only when dob is non-null. updateSendList passes
				// null, so it is skipped on that path.
				if (dob != null) {
					serializer.startTag("", "userdata");
					serializer.startTag("", "user");

					serializer.startTag("", "dob");
					serializer.text(dob);
					serializer.endTag("", "dob");

				if ((email != null) && (email.length() != 0)) {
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

					 if ((phone != null) && (phone.length() != 0)) {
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

				if ((email != null) && (email.length() != 0)) {
					serializer.startTag("", "email");
					serializer.text(email);
					serializer.endTag("", "email");
				}

				if ((emails != null) && (email.length() != 0)) {
					serializer.startTag("", "emails");
					serializer.text(emails);
					serializer.endTag("", "emails");
				}


				serializer.endTag("", "data");
				serializer.endDocument();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			String str = writer.toString();
			// tmp.xml is overwritten on each call. setPhotoFirstImage later copies it next to
			// every moved photo.
			File file  = new File(getExternalFilesDir(null), "tmp.xml");
			try {
				FileOutputStream outStream = new FileOutputStream(file);
				outStream.write(str.getBytes());
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The full XML is also appended to the collected-data log with a timestamp.
			writeToLog(str);
		}


		private void writeToLog(String strXml) {
			 // Timestamp pattern with milliseconds and numeric zone offset, formatted with
			 // Locale.US so digits and separators do not depend on the device language.
			 SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
			 String dateTime= s.format(new Date());

				File file  = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
				try {
					          // Opened in append mode. If the log folder is missing, the open
					          // throws FileNotFoundException, which the IOException catch prints,
					          // and the entry is lost.
					          FileOutputStream fos = new FileOutputStream(file, true);
							  // Each record is wrapped as "<time> => [{", then the data, then
							  // "}]", with CRLF line ends.
							  fos.write((dateTime + " => [{\r\n").getBytes());
					          fos.write(strXml.getBytes());
					          fos.write(("\r\n}]\r\n").getBytes());
							  fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		}


    private void errorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
		// Non-cancelable: only OK closes it, so tapping outside or pressing Back does not dismiss
		// the warning.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
		.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();

		}

	/** Opens today's folder in ImageViewActivity for a re-print, as the other entry screens do. */
	private void rePrint(File todayDir) {
		// The folder path is passed as the "dir" extra, and the result comes back under
		// CDefPref.REQCODE_REPRINT, which this onActivityResult does not handle. A missing folder
		// only shows a long toast.
		if (todayDir.exists()) {
			strRePrintDirPath = todayDir.getAbsolutePath();
			Intent intent = new Intent(EmailEntry.this, ImageViewActivity.class);
			startActivityForResult(intent.putExtra("dir", strRePrintDirPath), CDefPref.REQCODE_REPRINT);
		} else {
			Toast.makeText(getApplicationContext(), "No Today's folder", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setPhotoFirstImage() {
		writeToAppLog(" in setPhotoFirstImage"  );
		writeToAppLog(" strSDPath="+strSDPath);
	     // strSDPath is set in onCreate.
	     File dir = new File(strSDPath+PHOTO_UPLOAD_DIR_TMP);
	     File list[] = dir.listFiles();


	     // The group ID is re-read, but cameraIDChecked and strCameraID are only set in the group
	     // ID result. Without that screen the camera part is left out because the flag stays
	     // false.
	     strGroupID = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_group_id", "");
	     strGroupIdCameraId="";
	     if ( groupEntryChecked ) {
	  	    strGroupIdCameraId += "g" + strGroupID+"_";
	     }
	     if  (cameraIDChecked ) {
	  	    strGroupIdCameraId +=  "c"+ strCameraID+"_";
	     }

	     for (int i=0; list != null && i< list.length; i++) {
	    	 String strName= list[i].getName();
	    	 writeToAppLog(" strName="+ strName  );
	    	 // Drops the last four characters, the ".jpg" extension, to name the matching XML
	    	 // file. For "IMG1.jpg" with prefix "g12_" the photo becomes photo/s-g12_IMG1.jpg and
	    	 // the data file photo/s-g12_IMG1.xml.
	    	 String strSub= strName.substring(0,strName.length()-4);

	    	 // Only .jpg files are moved. Other files stay in photoTmp.
	    	 if (strName.endsWith(".jpg")) {
		         // move the tmp photo to the upload folder with the "s-" prefix
	    		      File fileFrom = list[i];
				      File fileTo= new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" +strGroupIdCameraId + strName);

					   writeToAppLog(" from=" + fileFrom.getAbsolutePath()+ " to="+fileTo.getAbsolutePath());
		               fileFrom.renameTo(fileTo);

				     // copy tmp.xml next to the photo
					    File fileFrom1 = new File(getExternalFilesDir(null), "tmp.xml");
		                File fileTo1= new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" +strGroupIdCameraId + strSub+".xml");
				        copyFile(fileFrom1,fileTo1);

	    	 }

		    }

	     // Originals are moved only when SFTP copy is on. They get the same "s-" and group/camera
	     // prefix but no XML copy.
	     if (checkCopyToSftpServer==true) {
	    	 dir = new File(strSDPath+PHOTO_ORG_DIR_TMP);
		     list = dir.listFiles();

		     for (int i=0; list != null && i< list.length; i++) {
		    	 String strName= list[i].getName();
		    	 writeToAppLog(" strName="+ strName  );
		    	 String strSub= strName.substring(0,strName.length()-4);

		    	 if (strName.endsWith(".jpg")) {
			         // move the tmp original photo to the org folder with the "s-" prefix
		    		      File fileFrom = list[i];
					      File fileTo= new File(strSDPath, PHOTO_ORG_DIR + "/s-" +strGroupIdCameraId + strName);


						   writeToAppLog(" from=" + fileFrom.getAbsolutePath()+ " to="+fileTo.getAbsolutePath());
			               fileFrom.renameTo(fileTo);

		    	 }
		     }
	     }


	}

	private void copyFile(File src, File dst) {
		writeToAppLog("copyFile src=" +src.getAbsolutePath()+ " dst="+ dst.getAbsolutePath());
	    // Both streams are closed by try-with-resources even when a read or write fails. The copy
	    // runs in 2 KB chunks until read returns -1 at end of file.
	    try (FileInputStream in = new FileInputStream(src);
	    	      FileOutputStream out = new FileOutputStream(dst)) {
	    	      byte[] buf = new byte[2048];
	    	      int len;
	    	      while((len=in.read(buf))>0) {
	    		  out.write(buf,0,len);
	    	      }

	  	    } catch(IOException e) {
	  	      e.printStackTrace();
	  	      // A failure is logged and shown in a cancelable alert. The caller is not told, so
	  	      // the photo move continues.
	  	      writeToAppLog("copyFile error e="+e.toString());
	  	      writeToSdErrorMsgAlert("RetakeUse - copyFile error e="+e.toString());
	  	   }

	}

	 /**
	  * strSDPath is recomputed here, as onCreate does. Only photoTmp is emptied; photoOrgTmp is
	  * left as is.
	  */
	 private void deletePhotoTmpFiles() {

		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            bSaveToExtSD  = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
            if ( bSaveToExtSD ) {
             	strExtSDValvodorPath= prefs.getString("pref_ext_sd_valvodor_path", "");
             	strSDPath = strExtSDValvodorPath;
            } else {
            	File sdFile = getExternalFilesDir(null);
            	strSDPath =  sdFile.getAbsolutePath();
            }


		     // A missing folder gives a null list and only the "no file" message is logged.
		     File dir = new File( strSDPath+PHOTO_UPLOAD_DIR_TMP);
		     File list[] = dir.listFiles();
		     if (list != null && list.length > 0) {
		     writeToAppLog(" photoTmp has file - will deleted strSDPath="+strSDPath   );
			    for ( int i =0 ; i < list.length; i++) {
			    	   // Each path is rebuilt from strSDPath and the entry name. A subdirectory
			    	   // that is not empty would not be removed, because File.delete returns false
			    	   // for it.
			    	   File file  = new File(strSDPath,PHOTO_UPLOAD_DIR_TMP+"/"+list[i].getName());
			    	   if ( file.exists() ) {
			    	      boolean ret=file.delete();
			    	      writeToAppLog(" ret="+ret +" delete file="+list[i].getName());
			    	   }
			    }
		   } else {
			     writeToAppLog(" photoTmp no file"   );
		    }



	  }


	 private void folderNotExistsAlert(String strMsg) {
			writeToAppLog(" -folderNotExistsAlert strMsg="+strMsg);
			// Cancelable warning placed at the bottom. It is used when the camera-roll folder does
			// not exist.
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Warning");
			ad.setMessage(strMsg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = ad.create();

			alertDialog.getWindow().setGravity(Gravity.BOTTOM);

			alertDialog.show();
			}

		private void writeToAppLog(String msg) {
			 // Opens, appends one line and closes the log on every call. println after the
			 // trailing "\r\n" leaves an empty line between entries. If the log folder is missing,
			 // the message is lost after printing the exception.
			 SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
			 String dateTime= s.format(new Date());

			File file  = new File(getExternalFilesDir(null), "log/Application.log");
			  try  {
				    FileOutputStream fos = new FileOutputStream(file,true);    //true=append

			       	PrintWriter pw = new PrintWriter(fos);
					pw.println(dateTime+ ": "+ TAG + msg+"\r\n");
					pw.flush();
					pw.close();
	            } catch (FileNotFoundException e) {
	                  e.printStackTrace();
	                  }

			}


}
