/*
 * Shows the photos of one camera folder as a grid of checkable thumbnails and lets the user mark,
 * delete or use them. The Use action copies each chosen photo under the SD path into an upload
 * folder with an XML sidecar, and can also copy it into an original-photo folder once per customer
 * ID; it then starts UploadService and SftpShareService if they are not running. onCreate reads
 * the preferences, builds the adapter and starts AsyncTaskLoadFiles, which feeds file paths to the
 * adapter on the UI thread. The adapter's data lives in the static itemList and checkItemList,
 * which the mark, delete and use popups read by the same index. A MyFileObserver on the folder
 * posts mUpdateResults when a new file finishes writing, and that rebuilds the adapter and reloads
 * the folder.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CameraRollActivity extends Activity {
	/**
	 * Prepended to every line that writeToAppLog writes, after the timestamp.
	 */
	private static final String TAG = "PhptoTouch - CameraRollActivity ";

	private Context context;
	private SharedPreferences prefs;

	/**
	 * strScanIdPromptMe selects the ID mode ("Barcodes", "EmailEntry" or "CustomEventMode").
	 * strGroupNameCameraId is a prefix built in onCreate and placed after "s-" in every copied
	 * file name.
	 */
	private String strScanIdPromptMe, strGroupNameCameraId;
	private String strBarcodeAll;
	/**
	 * onCreate fills only the array for the current mode and leaves the other one null. Use copies
	 * loop over every entry for the original-photo folder, but name upload copies with entry 0
	 * only.
	 */
	private String[] strArrayBarcodes;
	private String strEmailAll;
	private String[] strArrayEmails;

	/**
	 * strSDPath is the root under which PHOTO_UPLOAD_DIR and PHOTO_ORG_DIR are resolved.
	 * strDCIMPath is set only when the input preference is DCIM.
	 */
	private String strDCIMPath, strExtSDDCIMPath, strSDPath;

	private String strCameraRollInput;
	private String strBarcodeImgFileName, strBarcodeXmlFileName;
	private String strAutoCreateBarcodeImgFileName, strAutoCreateBarcodeXmlFileName;

	/**
	 * All of these flags are read once in onCreate and stay fixed for the life of the activity.
	 */
	private boolean bAutoGenerateMode;
	private boolean bSaveToExtSD;
	private boolean checkCopyToSftpServer;
	private boolean uploadPhotosFg;
	private String strCopyError;	// the last copy error of a Use, or null

	/**
	 * A long press on a thumbnail sets this just before CameraRollImage is started. It is static
	 * so getSelectedFilePath can return it without an activity instance.
	 */
	private static String strSelectedFilePath;

	public static String getSelectedFilePath() {
		return strSelectedFilePath;
	}

	private File uploadDir;
	private static String PHOTO_UPLOAD_DIR_TMP = "/photoTmp";
	/**
	 * new File(strSDPath, ...) joins each of these leading-slash names under strSDPath. Use writes
	 * upload copies into PHOTO_UPLOAD_DIR and original copies into PHOTO_ORG_DIR.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR_TMP = "/photoOrgTmp";
	private static String PHOTO_ORG_DIR = "/photoOrg";
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";

	/**
	 * The folder that the loader lists and the observer watches. onCreate fixes it from the
	 * camera-roll input preference.
	 */
	private File targetDirector;

	GridView gridview;

	ImageAdapterWithCheckbox myImageAdapterWithCheckbox;

	/**
	 * itemList and checkItemList are parallel lists: entry i holds the path of grid item i and its
	 * mark. They are static, so every adapter instance works on the same data. onPreExecute of
	 * each load clears them, so a reload loses all marks. mTotalselected is the count shown on the
	 * mark button.
	 */
	static int mTotalselected;
	static ArrayList<String> itemList = new ArrayList<String>();
	static ArrayList<Boolean> checkItemList = new ArrayList<Boolean>();

	private TextView tvMsg;

	AsyncTaskLoadFiles myAsyncTaskLoadFiles;
	private Button doneButton, markButton, deleteButton, useButton;

	/**
	 * Lists the running services and compares each class name with the fully qualified
	 * UploadService name. Use calls it so that startService is only issued when no running
	 * instance is found.
	 */
	private boolean isUploadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.valvodor.rain.UploadService".equals(service.service.getClassName())) {
				writeToAppLog(" isUploadServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isUploadServingRunning - false");
		return false;
	}

	/**
	 * Does the same check for SftpShareService before Use starts it.
	 */
	private boolean isSftpShareServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.valvodor.rain.SftpShareService".equals(service.service.getClassName())) {
				writeToAppLog(" isSftpShareServingRunning - true");
				return true;
			}
		}
		writeToAppLog(" isSftpShareServingRunning - false");
		return false;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraroll_activity);

		context = this.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// get Scan ID method
		strScanIdPromptMe = prefs.getString("pref_scanid_prompt_me", "Barcodes");

		// get bAutoGenerateMode
		bAutoGenerateMode = prefs.getBoolean("pref_auto_generate_mode", true);
		checkCopyToSftpServer = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		uploadPhotosFg = prefs.getBoolean("pref_upload_photos", true);
		// get SD path
		strSDPath = prefs.getString(CDefPref.PREF_SD_PATH, "");
		strCameraRollInput = prefs.getString(CDefPref.PREF_CAMERAROLL_INPUT, "DCIM");

		// In Barcodes mode, the auto-generate flag chooses which preference holds the
		// comma-separated IDs. For example, "A1,B2" splits into two IDs.
		if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
			// get barcodes
			if (bAutoGenerateMode) {
				strBarcodeAll = prefs.getString(CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID, "");
			} else {
				strBarcodeAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
			}
			strArrayBarcodes = strBarcodeAll.split(",");
		} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
			strEmailAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, "");
			strArrayEmails = strEmailAll.split(",");
		}

		boolean cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
		String strCameraID = prefs.getString("pref_camera_id", "");
		boolean groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
		String strGroupFieldName = prefs.getString("pref_group_field_name", "");
		// The group field comes first and the camera ID second, each only if its box is checked.
		// For example, group "G" and camera "C1" give "GC1"; with only the camera box checked the
		// prefix is "C1".
		strGroupNameCameraId = "";
		if (groupEntryChecked) {
			strGroupNameCameraId += strGroupFieldName;
		}
		if (cameraIDChecked) {
			strGroupNameCameraId += strCameraID;
		}



		// The adapter must exist before the loader, because the loader's constructor and
		// onPreExecute act on it.
		gridview = (GridView) findViewById(R.id.gridview);
		myImageAdapterWithCheckbox = new ImageAdapterWithCheckbox(this);
		gridview.setAdapter(myImageAdapterWithCheckbox);

		// Any value other than "DCIM" (in any letter case) selects the Screenshots folder at the
		// root of external storage.
		if (strCameraRollInput.equalsIgnoreCase("DCIM")) {
			strDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
			targetDirector = new File(strDCIMPath + "/Camera");
		} else {
			String strScreenshotsFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			targetDirector = new File(strScreenshotsFilePath + "/Screenshots");
		}

		tvMsg = (TextView) findViewById(R.id.tvMsg);
		// The loader's onPostExecute clears this message once the listing is done.
		tvMsg.setText("Please Wait ...");

		// The observer needs targetDirector, so it is created only after the folder is chosen
		// above.
		fileObserver = new MyFileObserver(targetDirector.getAbsolutePath());
		fileObserver.startWatching();

		myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapterWithCheckbox);
		myAsyncTaskLoadFiles.execute();

		// This listener does nothing. Taps are handled by the listeners each cell's image view
		// sets in getView.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// The observer thread and the delete buttons post this through mHandler, so gridViewUpdate
		// always runs on the main thread.
		mUpdateResults = new Runnable() {
			@Override
			public void run() {
				gridViewUpdate();
			}
		};

		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneFunction();
			}
		});

		markButton = (Button) findViewById(R.id.markButton);
		markButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markPhotos();
			}
		});

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhotos();
			}
		});

		useButton = (Button) findViewById(R.id.useButton);
		useButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usePhotos();
			}
		});

	}

	@Override
	protected void onResume() {
		// Watching runs only while the activity is in the foreground. onCreate has already started
		// the observer, so the first onResume starts it a second time.
		fileObserver.startWatching();
		super.onResume();
	}

	@Override
	protected void onPause() {
		fileObserver.stopWatching();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No request code is handled here; every result falls through to the default case.
		switch (requestCode) {
			default:
				break;
		}
	}

	public void gridViewUpdate() {
		// cancel(true) stops the running listing at its next isCancelled check. The new task's
		// onPreExecute then clears the shared lists before it lists the folder again.
		myAsyncTaskLoadFiles.cancel(true);
		myImageAdapterWithCheckbox = new ImageAdapterWithCheckbox(this);
		gridview.setAdapter(myImageAdapterWithCheckbox);

		myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapterWithCheckbox);
		myAsyncTaskLoadFiles.execute();
	}

	/**
	 * Lists targetDirector on a worker thread and hands each regular file's path to the UI thread.
	 * The adapter is only notified once, after the whole listing is done.
	 */
	public class AsyncTaskLoadFiles extends AsyncTask<Void, String, Void> {

		public AsyncTaskLoadFiles(ImageAdapterWithCheckbox myImageAdapterWithCheckbox) {
			// Makes the given adapter the activity's current one; every callback below then goes
			// through that field.
			CameraRollActivity.this.myImageAdapterWithCheckbox = myImageAdapterWithCheckbox;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the grid starts empty for each load.
			CameraRollActivity.this.myImageAdapterWithCheckbox.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			File[] allfiles = targetDirector.listFiles();
			// the directory may not exist or may not be readable
			if (allfiles == null) {
				// The lists stay empty, and onPostExecute still clears the "Please Wait" message.
				return null;
			}

			int len = allfiles.length;
			// Walks the listing from its last entry to its first; sub-folders are skipped. For
			// example, listing [a, dir, b] publishes b and then a.
			for (int i = len - 1; i >= 0; i--) {
				if (allfiles[i].isFile()) {
					// publishProgress hands the path to onProgressUpdate on the UI thread, so the
					// shared lists are only changed on that thread.
					publishProgress(allfiles[i].getAbsolutePath());
				}

				// Checked after every entry, so a cancel from gridViewUpdate stops the walk within
				// one file.
				if (isCancelled())
					break;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// add appends the path and a false mark together, which keeps the two lists the same
			// length.
			CameraRollActivity.this.myImageAdapterWithCheckbox.add(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task gets onCancelled instead of this call, so only a load that runs to
			// the end refreshes the grid and clears the message.
			CameraRollActivity.this.myImageAdapterWithCheckbox.notifyDataSetChanged();
			tvMsg.setText("");
			super.onPostExecute(result);
		}

	}

	/**
	 * Copies src into dst in 2048-byte chunks and overwrites any existing dst. It does not create
	 * missing folders: a missing folder makes the FileOutputStream throw, and that error is
	 * recorded like any other IOException.
	 */
	private void copyFile(File src, File dst) {

		writeToAppLog("copyFile src=" + src.getAbsolutePath() + " dst=" + dst.getAbsolutePath());

		// try-with-resources closes both streams, even when opening dst or a read or write fails.
		try (InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			// Callers go on with the next file. The Use buttons show the last error afterwards.
			e.printStackTrace();
			writeToAppLog("copyFile error e=" + e.toString());
			// Each failure overwrites the last one. With three failed copies in one Use, the alert
			// shows only the third message.
			strCopyError = e.toString();
		}

	}

	/**
	 * Returns the shared static list itself, so callers see later loads and clears.
	 */
	public static ArrayList<String> getItemList() {
		return itemList;
	}

	/**
	 * Counts the marks to label the popup, then deletes either the marked files or every listed
	 * file. For example, marks at positions 0 and 3 of 5 give count 5 and iMarkPhotos 2.
	 */
	private void deletePhotos() {
		writeToAppLog(" - deletePhotos use 3ButtonPopupWindow");
		int count = myImageAdapterWithCheckbox.getCount();
		int[] iMarkPhotoList = new int [count];
		int j = 0;

		for (int i = 0; i < count; i++) {
			// Position i in checkItemList matches adapter item i, because add fills both lists
			// together.
			if (checkItemList.get(i) == true) {
				iMarkPhotoList[j++] = i;
			}
		}

		int iMarkPhotos = j;

		View popupView;
		PopupWindow popupWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		final Button firstButton = (Button) popupView.findViewById(R.id.btnFirst);
		final Button secondButton = (Button) popupView.findViewById(R.id.btnSecond);
		Button cancelButton = (Button) popupView.findViewById(R.id.btnCancel);
		TextView textView1 = (TextView) popupView.findViewById(R.id.textView1);

		firstButton.setText("Delete " + String.valueOf(iMarkPhotos) + " Marked Photos");
		secondButton.setText("Delete All These Photos");

		textView1.setText("Delete All or Marked Photos?\n" + "There are " + String.valueOf(count) + " Photos \n" + "and\n" + String.valueOf(iMarkPhotos) + " Marked Photos");

		firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// count was fixed when the popup opened, so the loop covers the items that were
				// listed at that time.
				for (int i = 0; i < count; i++) {
					String[] strPath = myImageAdapterWithCheckbox.getItemPath(i).split("/");
					String strFilename = strPath[strPath.length - 1];
					if (myImageAdapterWithCheckbox.getItemCheckValue(i) == true) {
						File src = new File(myImageAdapterWithCheckbox.getItemPath(i));

						// The delete result is not checked. A file that cannot be deleted shows up
						// again after the reload.
						src.delete();
					}
				}

				popupWindow.dismiss();
				// The reload runs after the popup closes and rebuilds the grid from what is left
				// on disk.
				mHandler.post(mUpdateResults);
			}
		});

		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes every listed file, marked or not.
				for (int i = 0; i < count; i++) {
					File src = new File(myImageAdapterWithCheckbox.getItemPath(i));

					src.delete();
				}

				popupWindow.dismiss();
				mHandler.post(mUpdateResults);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Asks whether to use the marked photos or all listed photos. Either button copies each chosen
	 * photo into the original folder for every ID when SFTP copying is on, and into the upload
	 * folder with an XML sidecar when uploading is on. It then starts the services it needs and
	 * closes the activity unless a copy failed.
	 */
	private void usePhotos() {
		writeToAppLog(" - usePhotos use 3ButtonPopupWindow");
		int count = myImageAdapterWithCheckbox.getCount();
		int[] iMarkPhotoList = new int [count];
		int j = 0;

		for (int i = 0; i < count; i++) {
			if (checkItemList.get(i) == true) {
				iMarkPhotoList[j++] = i;
			}
		}

		int iMarkPhotos = j;
		View popupView;
		PopupWindow popupWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		final Button firstButton = (Button) popupView.findViewById(R.id.btnFirst);
		final Button secondButton = (Button) popupView.findViewById(R.id.btnSecond);
		Button cancelButton = (Button) popupView.findViewById(R.id.btnCancel);
		TextView textView1 = (TextView) popupView.findViewById(R.id.textView1);

		firstButton.setText("Use " + String.valueOf(iMarkPhotos) + " Marked Photos");
		secondButton.setText("Use All These Photos");

		textView1.setText("Use All or Marked Photos?\n" + "There are " + String.valueOf(count) + " Photos \n" + "and\n" + String.valueOf(iMarkPhotos) + " Marked Photos");

		firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, so the check after the loop only sees errors from this tap.
				strCopyError = null;

				for (int i = 0; i < count; i++) {
					// The file name is the last path segment. For example,
					// "/sdcard/DCIM/Camera/IMG_1.jpg" gives "IMG_1.jpg".
					String[] strPath = myImageAdapterWithCheckbox.getItemPath(i).split("/");
					String strFilename = strPath[strPath.length - 1];

					if (myImageAdapterWithCheckbox.getItemCheckValue(i) == true) {
						File src = new File(myImageAdapterWithCheckbox.getItemPath(i));
						if (checkCopyToSftpServer) {
							if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
								for (int l = 0; l < strArrayBarcodes.length; l++) {
									// With prefix "GC1" and barcodes "A1,B2", this writes
									// "s-GC1A1-IMG_1.jpg" and "s-GC1B2-IMG_1.jpg" under strSDPath
									// + "/photoOrg".
									File dstOrg = new File(strSDPath, PHOTO_ORG_DIR + "/s-" + strGroupNameCameraId + strArrayBarcodes[l] + "-" + strFilename);
									copyFile(src, dstOrg);
								}
							} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
								for (int l = 0; l < strArrayEmails.length; l++) {
									// Only the part before "@" goes into the name; "name@host"
									// gives "name".
									File dstOrg = new File(strSDPath, PHOTO_ORG_DIR + "/s-" + strGroupNameCameraId + strArrayEmails[l].split("@")[0] + "-" + strFilename);
									copyFile(src, dstOrg);
								}
							}
						}

						if (uploadPhotosFg) {
							// The same tmp.xml from the app's external files folder is copied next
							// to every upload copy.
							File srcXml = new File(getExternalFilesDir(null), "tmp.xml");
							if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
								// Only the first barcode names the upload copy, so each photo gets
								// one upload file however many IDs exist.
								File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" + strGroupNameCameraId + strArrayBarcodes[0] + "-" + strFilename);
								copyFile(src, dst);

								// The sidecar name is the image path with its extension (any
								// case, ".jpg", ".JPG", ".png") turned into ".xml".
								String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
								// For example, ".../photo/s-GC1A1-IMG_1.jpg" becomes
								// ".../photo/s-GC1A1-IMG_1.xml". "a.b.jpg" keeps "a.b", and a name
								// with no dot just gets ".xml" added, because [^./]* cannot cross
								// a slash.
								File dstXml = new File(strImageFileXml);
								copyFile(srcXml, dstXml);
							} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
								File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" + strGroupNameCameraId + strArrayEmails[0].split("@")[0] + "-" + strFilename);
								copyFile(src, dst);

								String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
								File dstXml = new File(strImageFileXml);
								copyFile(srcXml, dstXml);
							}
						}
					}
				}

				// The services are started after the copy loop, once per tap rather than once per
				// photo.
				if (checkCopyToSftpServer) {
					if (!isSftpShareServiceRunning()) {
						Intent intentSftpShareService = new Intent(CameraRollActivity.this, SftpShareService.class);
						startService(intentSftpShareService);
					}
					writeToAppLog(" send to SFTP for Print ");
				}

				if (uploadPhotosFg) {
					if (!isUploadServiceRunning()) {
						Intent intentUpload = new Intent(CameraRollActivity.this, UploadService.class);
						startService(intentUpload);
					}

					writeToAppLog(" - Started Uploader");
				}

				popupWindow.dismiss();
				// A failed copy keeps the screen open with a warning, so the photos can be used again.
				if (strCopyError != null) {
					writeToSdErrorMsgAlert("CameraRollActivity - copyFile error e=" + strCopyError);
					return;
				}
				// No setResult call is made on this path, so the caller gets the default result
				// code.
				finish();
			}
		});
		// Does the same copying as the marked button, for every listed photo whatever its mark.
		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				strCopyError = null;
				for (int i = 0; i < count; i++) {
					String[] strPath = myImageAdapterWithCheckbox.getItemPath(i).split("/");
					String strFilename = strPath[strPath.length - 1];

					File src = new File(myImageAdapterWithCheckbox.getItemPath(i));
					if (checkCopyToSftpServer) {

						if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
							for (int l = 0; l < strArrayBarcodes.length; l++) {
								File dstOrg = new File(strSDPath, PHOTO_ORG_DIR + "/s-" + strGroupNameCameraId + strArrayBarcodes[l] + "-" + strFilename);
								copyFile(src, dstOrg);
							}
						} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
							for (int l = 0; l < strArrayEmails.length; l++) {
								File dstOrg = new File(strSDPath, PHOTO_ORG_DIR + "/s-" + strGroupNameCameraId + strArrayEmails[l].split("@")[0] + "-" + strFilename);
								copyFile(src, dstOrg);
							}
						}
					}

					if (uploadPhotosFg) {
						File srcXml = new File(getExternalFilesDir(null), "tmp.xml");
						if (strScanIdPromptMe.equalsIgnoreCase("Barcodes")) {
							File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" + strGroupNameCameraId + strArrayBarcodes[0] + "-" + strFilename);
							copyFile(src, dst);

							String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
							File dstXml = new File(strImageFileXml);
							copyFile(srcXml, dstXml);
						} else if (strScanIdPromptMe.equalsIgnoreCase("EmailEntry") || strScanIdPromptMe.equalsIgnoreCase("CustomEventMode")) {
							File dst = new File(strSDPath, PHOTO_UPLOAD_DIR + "/s-" + strGroupNameCameraId + strArrayEmails[0].split("@")[0] + "-" + strFilename);
							copyFile(src, dst);

							String strImageFileXml = dst.getAbsolutePath().replaceAll("\\.[^./]*$", "") + ".xml";
							File dstXml = new File(strImageFileXml);
							copyFile(srcXml, dstXml);
						}
					}
				}

				if (checkCopyToSftpServer) {
					if (!isSftpShareServiceRunning()) {
						Intent intentSftpShareService = new Intent(CameraRollActivity.this, SftpShareService.class);
						startService(intentSftpShareService);
					}
					writeToAppLog(" send to SFTP for Print ");
				}

				if (uploadPhotosFg) {
					if (!isUploadServiceRunning()) {
						Intent intentUpload = new Intent(CameraRollActivity.this, UploadService.class);
						startService(intentUpload);
					}

					writeToAppLog(" - Started Uploader");
				}

				popupWindow.dismiss();
				if (strCopyError != null) {
					writeToSdErrorMsgAlert("CameraRollActivity - copyFile error e=" + strCopyError);
					return;
				}
				finish();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Opens a four-button popup to invert, clear or set every mark. Each choice updates
	 * checkItemList, the check images of cells on screen, the mark button label and mTotalselected
	 * together.
	 */
	private void markPhotos() {
		writeToAppLog(" - markPhotos use 3ButtonPopupWindow");
		final int count = myImageAdapterWithCheckbox.getCount();
		int[] iMarkPhotoList = new int [count];
		int j = 0;

		for (int i = 0; i < count; i++) {
			if (checkItemList.get(i) == true) {
				iMarkPhotoList[j++] = i;
			}
		}

		int iMarkPhotos = j;

		View popupView;
		final PopupWindow popupWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.popup_4button, null);
		popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		Button firstButton = (Button) popupView.findViewById(R.id.btnFirst);
		Button secondButton = (Button) popupView.findViewById(R.id.btnSecond);
		Button thirdButton = (Button) popupView.findViewById(R.id.btnThird);
		Button cancelButton = (Button) popupView.findViewById(R.id.btnCancel);
		TextView textView1 = (TextView) popupView.findViewById(R.id.textView1);

		firstButton.setText("Invert Marked/Unmarked");
		secondButton.setText("Unmark All");
		thirdButton.setText("Mark All");
		textView1.setText("Mark or Unmark All?\n" + "There are " + String.valueOf(count) + " Photos \n" + "and\n" + String.valueOf(iMarkPhotos) + " Marked Photos");

		firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int totalSelected = 0;

				for (int i = 0; i < count; i++) {
					// only the items currently on screen have child views
					ViewGroup vg = (ViewGroup)gridview.getChildAt(i - gridview.getFirstVisiblePosition());
					// Flips each mark, and totalSelected counts the new marks. For example, 5
					// items with 2 marked end with 3 marked.
					if (checkItemList.get(i) == true) {
						checkItemList.set(i, false);
						if (vg != null) {
							// Child 1 of a grid cell is taken to be the check image of the griditem
							// layout.
							vg.getChildAt(1).setVisibility(View.INVISIBLE);
						}
					} else {
						checkItemList.set(i, true);
						totalSelected++;
						if (vg != null) {
							vg.getChildAt(1).setVisibility(View.VISIBLE);
						}
					}
				}

				popupWindow.dismiss();
				markButton.setText(String.valueOf(totalSelected) + " item selected");
				// Keeps the shared counter equal to the new marks, so later single taps count up
				// or down from the right value.
				mTotalselected = totalSelected;
			}
		});

		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < count; i++) {
					// Cells that are off screen have no child view; getView reads their state from
					// checkItemList when they are bound.
					checkItemList.set(i, false);
					ViewGroup vg = (ViewGroup)gridview.getChildAt(i);
					if (vg != null) {
						vg.getChildAt(1).setVisibility(View.INVISIBLE);
					}
				}

				popupWindow.dismiss();
				markButton.setText("0 item selected");
				mTotalselected = 0;
			}
		});

		thirdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup vg;
				for (int i = 0; i < count; i++) {
					// Every mark is set, so the count shown and stored equals the item count.
					checkItemList.set(i, true);
					vg = (ViewGroup)gridview.getChildAt(i);
					if (vg != null) {
						vg.getChildAt(1).setVisibility(View.VISIBLE);
					}
				}

				popupWindow.dismiss();
				markButton.setText(String.valueOf(count) + " item selected");
				mTotalselected = count;
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Hides the done button and offers three choices. "Done with Session" and "Keep All Photos"
	 * both set RESULT_OK and finish. The delete choice opens a confirmation dialog, and this popup
	 * stays open until that dialog is answered.
	 */
	private void doneFunction() {
		writeToAppLog(" - doneFunction use 2ButtonPopupWindow");
		int count = myImageAdapterWithCheckbox.getCount();

		View popupView;
		PopupWindow popupWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.popup_3button, null);
		popupWindow = new PopupWindow(popupView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		doneButton.setVisibility(View.INVISIBLE);

		Button firstButton = (Button) popupView.findViewById(R.id.btnFirst);
		Button secondButton = (Button) popupView.findViewById(R.id.btnSecond);
		Button cancelButton = (Button) popupView.findViewById(R.id.btnCancel);
		TextView textView1 = (TextView) popupView.findViewById(R.id.textView1);

		firstButton.setText("Done with Session");
		secondButton.setText("Done with Delete All Photos");
		secondButton.setTextColor(Color.RED);
		cancelButton.setText("Keep All Photos");

		textView1.setText("All Done\n" + "Processed all these image.\n" + "Would like to delete all these Photos?");

		firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				popupWindow.dismiss();
				finish();
			}
		});
		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhotosAlert(popupWindow, "Would like to delete all thee Photos?");
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				popupWindow.dismiss();
				finish();
			}
		});

		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * mUpdateResults is null until onCreate assigns it. The Handler is created while the activity
	 * is built on the main thread, so posted runnables run there.
	 */
	Runnable mUpdateResults = null;
	final Handler mHandler = new Handler();

	/**
	 * Logs the message and shows it in a bottom-aligned warning dialog. OK only closes the dialog,
	 * so the activity stays open.
	 */
	private void writeToSdErrorMsgAlert(String strMsg) {
		writeToAppLog(" -writeToSdErrorMsgAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(CameraRollActivity.this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * "No" finishes without deleting and without setting a result. "Yes" deletes every listed
	 * file, sets RESULT_OK, closes the Done popup and finishes.
	 */
	private void deletePhotosAlert(final PopupWindow popupWindow, String strMsg) {
		writeToAppLog(" -deletephotosAlert strMsg=" + strMsg);

		AlertDialog.Builder builder = new AlertDialog.Builder(CameraRollActivity.this);
		builder.setTitle("Delete Photos");

		builder.setMessage(strMsg).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				writeToAppLog(" in deletephotosAlert Cancel");
				dialog.cancel();
				finish();
			}
		}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				int count = myImageAdapterWithCheckbox.getCount();
				for (int i = 0; i < count; i++) {
					File src = new File(myImageAdapterWithCheckbox.getItemPath(i));

					src.delete();

				}
				setResult(Activity.RESULT_OK);
				popupWindow.dismiss();
				finish();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM); // set the AlertDialog at the bottom
		alertDialog.show();
	}

	/**
	 * Appends one timestamped line to log/Application.log in the app's external files folder,
	 * opening and closing the file on each call. If the file cannot be opened, for example because
	 * the log folder is missing, the message is dropped. println after "\r\n" leaves a blank line
	 * between entries.
	 */
	private void writeToAppLog(String msg) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String strDateTime = sdf.format(new Date());

		File file = new File(getExternalFilesDir(null), "log/Application.log");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, true);
			PrintWriter printWriter = new PrintWriter(fos);
			printWriter.println(strDateTime + ": " + TAG + msg + "\r\n");
			printWriter.flush();
			printWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 0 at start, 1 after CREATE, 2 after any CLOSE_WRITE. For example, CREATE a.jpg sets 1; the
	 * next CLOSE_WRITE posts a reload and sets 2; a later CLOSE_WRITE without a new CREATE is only
	 * logged.
	 */
	private int fileCreatedFg = 0;

	MyFileObserver fileObserver;

	/**
	 * FileObserver calls onEvent on its own thread, not the UI thread, so the reload is posted
	 * through mHandler rather than called directly.
	 */
	public class MyFileObserver extends FileObserver {

		public MyFileObserver(String path) {
			super(path);
			writeToAppLog("FileObserver - Path=" + path);
		}

		@Override
		public void onEvent(int event, String path) {
			// Event codes are compared exactly, so a code that matches none of these cases goes to
			// the default branch.
			switch (event) {
				case FileObserver.ACCESS:
					break;
				case FileObserver.MODIFY:
					break;
				case FileObserver.CLOSE_WRITE:
					if (fileCreatedFg == 1) {
						writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
						mHandler.post(mUpdateResults);
					} else if (fileCreatedFg == 2) {
						writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
					} else {
						writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);
					}
					fileCreatedFg = 2;
					writeToAppLog("CLOSE_WRITE: " + path + " FG=" + fileCreatedFg);

					break;
				case FileObserver.OPEN:
					writeToAppLog("OPEN: " + path);
					break;
				case FileObserver.CREATE:
					fileCreatedFg = 1;
					writeToAppLog("CREATE: " + path + " FG=" + fileCreatedFg);
					break;
				case FileObserver.DELETE:
					writeToAppLog("DELETE: " + path);
					break;
				default:
					writeToAppLog("default: " + path);
					break;
			}
		}
	}


	/**
	 * Grid adapter over the shared static lists, so adapters replaced by gridViewUpdate all see
	 * the same paths and marks. Each cell is the griditem layout with a thumbnail and a check
	 * image.
	 */
	public class ImageAdapterWithCheckbox extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public ImageAdapterWithCheckbox(Context c) {
			mContext = c;
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// A new adapter starts with no selections counted.
			mTotalselected = 0;
		}

		void add(String path) {
			itemList.add(path);
			checkItemList.add(false);
		}

		void clear() {
			itemList.clear();
			checkItemList.clear();
			mTotalselected = 0;
		}

		void remove(int index) {
			itemList.remove(index);
		}

		public String getItemPath(int position) {
			return itemList.get(position);
		}

		public boolean getItemCheckValue(int position) {
			return checkItemList.get(position);
		}

		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int position) {
			return itemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setItemCheckValue(int position, boolean val) {
			checkItemList.set(position, val);
		}

		/**
		 * Reuses a recycled cell through its ViewHolder tag. It rebinds the listeners, the check
		 * state and a thumbnail for this position, and starts an AsyncTask to decode the
		 * thumbnail.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.griditem, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.grid_item_image);
				holder.check = (ImageView) convertView.findViewById(R.id.grid_item_check);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Setting the view IDs to the position lets the shared click code read the item index
			// from v.getId() after cells are recycled.
			holder.check.setId(position);
			holder.imageview.setId(position);
			final ViewHolder holder1 = holder;
			holder.imageview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					// A tap toggles the mark and the check image. The counter only goes down while
					// it is above zero.
					if (checkItemList.get(id) == true) {
						checkItemList.set(id, false);
						holder1.check.setVisibility(View.INVISIBLE);
						if (mTotalselected > 0) {
							mTotalselected--;
							if (0 == mTotalselected) {
								markButton.setText(String.valueOf(mTotalselected) + " item selected");
							} else if (1 == mTotalselected) {
								markButton.setText(String.valueOf(mTotalselected) + " item selected");
							} else {
								markButton.setText(String.valueOf(mTotalselected) + " item selected");
							}
						}
					} else {
						checkItemList.set(id, true);
						holder1.check.setVisibility(View.VISIBLE);
						mTotalselected++;
						if (1 == mTotalselected) {
							markButton.setText(String.valueOf(mTotalselected) + " item selected");
						} else {
							// Only this branch uses the plural label, for two or more selections.
							markButton.setText(String.valueOf(mTotalselected) + " items selected");
						}
					}
				}
			});

			holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int id = v.getId();
					// The position captured at bind time picks the path that CameraRollImage will
					// read.
					strSelectedFilePath = itemList.get(position);
					Intent intent = new Intent(CameraRollActivity.this, CameraRollImage.class);
					startActivity(intent);
					// Returning true consumes the long press, so the click listener does not also
					// run on release and toggle the mark.
					return true;
				}
			});

			// load the thumbnail off the UI thread
			final String itemPath = itemList.get(position);
			// Decodes a thumbnail of about 120x120 for each bind, off the UI thread, and sets it
			// on the holder's image view when done.
			new AsyncTask<ViewHolder, Void, Bitmap>() {

				private ViewHolder v;

				@Override
				protected Bitmap doInBackground(ViewHolder... params) {
					v = params[0];
					Bitmap bm = decodeSampledBitmapFromUri(itemPath, 120, 120);
					return bm;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					v.imageview.setImageBitmap(result);
				}

			}.execute(holder);

			// The check image follows the stored mark, so a recycled cell does not keep the
			// previous item's check.
			holder.check.setVisibility(checkItemList.get(position) ? View.VISIBLE : View.INVISIBLE);
			holder.position = position;
			holder.path = itemList.get(position).toString();
			holder.checkValue = checkItemList.get(position);
			return convertView;
		}

		/**
		 * Two passes: the first reads only the image size, and the second decodes with the sample
		 * size computed from it. This keeps full-size photos out of memory.
		 */
		public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {

			Bitmap bm = null;

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(path, options);

			return bm;
		}

		/**
		 * Divides the shorter side by its requested size and rounds. For example, 4000x3000 with
		 * 120 gives round(3000/120)=25, which BitmapFactory rounds down to 16, about 250x187. A
		 * 200x50 image gives round(50/120)=0, which the decoder treats as 1. An unreadable file
		 * leaves outWidth and outHeight at -1, so the size stays 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = Math.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}
	}

	/**
	 * Cached in each cell's tag so getView can skip findViewById. position, path and checkValue
	 * are copies taken at bind time.
	 */
	class ViewHolder {
		ImageView imageview;
		ImageView check;
		int position;
		String path;
		boolean checkValue;
	}
}
