/*
 * Post-capture screen that reads session preferences in onCreate to choose its message and
 * buttons, then leaves through one of four buttons. Yes starts the phone-number screen and
 * forwards its result. No finishes canceled, and Resume finishes with RESULT_FIRST_USER. Delete
 * asks for confirmation before deleteSession removes the session's photos and cleanUpPref blanks
 * the customer and file-list preferences. The upload and SFTP flags read at creation decide which
 * folders and lists both cleanup methods touch, and each step is appended to a log file.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextYourPhoto extends Activity {
	private static final String TAG = "PhptoTouch - TextYourPhoto ";
	private Button yesButton;
	private Button noButton;
	private Button deleteButton;
	private Button resumeButton;
	private TextView textView;
	private TextView textMsg;
	/**
	 * Read once in onCreate; deleteSession and cleanUpPref use these copies, so preference changes
	 * made while the screen is open are not seen.
	 */
	private boolean uploadPhotosFg, checkCopyToSftpServer, bEnableText;
	private String strSDPath, strUserDefPhotoLimit, strPhotoLimit;
	/**
	 * Relative to strSDPath; the upload folder holds .jpg and .xml pairs, the original folder only
	 * .jpg files.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	/**
	 * Photos taken so far, compared with strUserDefPhotoLimit to choose the message.
	 */
	private int noPhotoTake;
	private Context context;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		writeToAppLog(" - onCreate()");
		setContentView(R.layout.textyourphoto);
		context = this.getApplicationContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		checkCopyToSftpServer = prefs.getBoolean(
				CDefPref.PREF_COPY_TO_SFTP_SERVER, false);

		strSDPath = prefs.getString(CDefPref.PREF_SD_PATH, "");
		bEnableText = prefs.getBoolean(CDefPref.PREF_ENABLE_TEXT, true);
		strUserDefPhotoLimit = prefs.getString(
				CDefPref.PREF_USER_DEF_PHOTO_LIMIT, "1");
		strPhotoLimit = prefs.getString(CDefPref.PREF_PHOTO_LIMIT, "NoLimit");
		noPhotoTake = prefs.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1);

		yesButton = (Button) findViewById(R.id.yesButton);
		noButton = (Button) findViewById(R.id.noButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		resumeButton = (Button) findViewById(R.id.resumeButton);
		textView = (TextView) findViewById(R.id.textView1);
		textMsg = (TextView) findViewById(R.id.textMsg);

		if (uploadPhotosFg) {

			if (bEnableText) {

				// With limit "3", two photos taken shows "You've Taken 2 photo out of the 3 Max
				// Allowed Photo" and four shows the max-limit message; a non-numeric limit makes
				// Integer.valueOf throw.
				if (strPhotoLimit.equalsIgnoreCase("NoLimit")) {
					textMsg.setText("Does This Customer Want To Receive Text Message?");
				} else if (noPhotoTake <= Integer.valueOf(strUserDefPhotoLimit)) {
					textMsg.setText("You've Taken " + noPhotoTake
							+ " photo out of the " + strUserDefPhotoLimit
							+ " Max Allowed Photo");
				} else {
					textMsg.setText("You've Taken Max Allowed Limit of "
							+ strUserDefPhotoLimit + " Photo");
				}

			} else {

				// disable text - set text msg
				textMsg.setText("You've Taken " + noPhotoTake
						+ " photo out of the " + strUserDefPhotoLimit
						+ " Max Allowed Photo");
				// Without text messaging only the Done button remains, and it finishes with
				// RESULT_CANCELED like No.
				noButton.setText("Done");
				yesButton.setVisibility(View.GONE);

			}

		} else if (checkCopyToSftpServer) {

		}

		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Perform action on click
				Intent intent = new Intent(TextYourPhoto.this,
						EnterPhoneNoActivity.class);
				startActivityForResult(intent, CDefPref.REQCODE_ENTER_PHONE_NO);
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TextYourPhoto.this.setResult(Activity.RESULT_CANCELED);
				TextYourPhoto.this.finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteAlert("All Photo From this session will be deleted!!!");
			}
		});

		resumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_FIRST_USER gives the caller a code distinct from OK and canceled.
				setResult(RESULT_FIRST_USER);
				TextYourPhoto.this.finish();
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only OK and RESULT_FIRST_USER are passed up. A cancel keeps this screen open.
		switch (requestCode) {
		case CDefPref.REQCODE_ENTER_PHONE_NO:
			if (resultCode == Activity.RESULT_OK) {
				TextYourPhoto.this.setResult(RESULT_OK);
				TextYourPhoto.this.finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {

			} else if (resultCode == RESULT_FIRST_USER) {
				// Forwarded unchanged, so the caller sees the same code whether Resume was tapped
				// here or on the phone screen.
				TextYourPhoto.this.setResult(RESULT_FIRST_USER);
				TextYourPhoto.this.finish();
			}

			break;
		}
	}

	/**
	 * Not calling super keeps the activity open, so the user can leave only through one of the
	 * buttons.
	 */
	public void onBackPressed() {

		// back is ignored, only logged
		writeToAppLog("onBackPress");

	}

	private void deleteAlert(String strMsg) {

		writeToAppLog(" -deleteAlert strMsg=" + strMsg);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("!! WARNING !! \n DELETED All Photos???");
		ad.setMessage(strMsg);
		// The destructive action sits on the negative button; Resume Session only dismisses the
		// dialog and leaves this screen open.
		ad.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				deleteSession();
				dialog.cancel();
				TextYourPhoto.this.setResult(Activity.RESULT_CANCELED);
				TextYourPhoto.this.finish();
			}
		});

		ad.setPositiveButton("Resume Session",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int sumthin) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	private void deleteSession() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (uploadPhotosFg) {
			String strSessionFileListTemp = prefs.getString(
					CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
			// The list is comma separated: "a,b" deletes a.jpg, a.xml, b.jpg and b.xml under the
			// photo folder. An empty preference splits into one empty name, giving a path ending
			// in photo/.jpg that fails the exists check, so only the log line is written.
			String[] s = strSessionFileListTemp.split(",");
			for (int i = 0; i < s.length; i++) {
				File file = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + s[i]
						+ ".jpg");
				File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR + "/" + s[i]
						+ ".xml");
				if (file.exists()) {
					file.delete();
				}
				if (xmlFile.exists()) {
					xmlFile.delete();
				}

				writeToAppLog(" delete Jpg=" + file.getAbsolutePath() + " xml="
						+ xmlFile.getAbsolutePath());
			}
		}

		// Runs independently of the upload block, so with both flags on, both folders are cleared.
		if (checkCopyToSftpServer) {
			String strSessionFileListTemp = prefs.getString(
					CDefPref.PREF_CURRENT_SFTP_SESSION_FILELIST, "");
			String[] s = strSessionFileListTemp.split(",");
			for (int i = 0; i < s.length; i++) {
				File file = new File(strSDPath, PHOTO_ORG_DIR + "/" + s[i]
						+ ".jpg");
				if (file.exists()) {
					file.delete();
				}
				writeToAppLog(" delete Jpg=" + file.getAbsolutePath());
			}
		}
		// Must follow the loops, since it blanks the same list preferences they read.
		cleanUpPref();
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void cleanUpPref() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Both customer ID preferences are blanked regardless of the flags.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
		editor.putString(CDefPref.PREF_CUSTOMER_ID, "");

		// The upload list is cleared when uploads are on, and the SFTP list when SFTP copy is on or uploads are off.
		if (uploadPhotosFg) {
			editor.putString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
		}
		if (!uploadPhotosFg || checkCopyToSftpServer) {
			// sftp
			editor.putString(CDefPref.PREF_CURRENT_SFTP_SESSION_FILELIST, "");
		}
		// commit writes synchronously, so the cleared values are stored before deleteSession
		// finishes the activity.
		editor.commit();
		writeToAppLog(" - finishedButton save empty customer ID to pref. cleanup");
	}

	private void writeToAppLog(String msg) {
		SimpleDateFormat s = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());

		// Opening fails with FileNotFoundException if the log folder is missing; the trace is
		// printed and the message is dropped.
		File file = new File(getExternalFilesDir(null),
				"log/Application.log");
		try {
			FileOutputStream fos;
			PrintWriter pw = null;
			try {
				// Append mode keeps earlier entries; println after the trailing "\r\n" leaves a
				// blank line between entries.
				fos = new FileOutputStream(file, true);
				pw = new PrintWriter(fos);
				pw.println(dateTime + ": PhptoTouch - TextYourPhoto " + msg
						+ "\r\n");
				pw.flush();
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		} catch (Throwable t) {
			throw (t);
		}
	}
}
