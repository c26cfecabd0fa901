/*
 * Started service that uploads photos from a local "photoOrg" folder to an SMB share using jcifs,
 * one file per AsyncTask. onCreate chooses the local base folder: a path stored in preferences, or
 * the app's external files directory. On each start command, when no upload is running,
 * findShareFolderManager reads the server path and credentials from preferences, checks that the
 * share path is a directory, picks the first ".jpg" and runs a shareFiles task. The task copies
 * the photo under a ".tmp" name in the background, then on the main thread renames it on the
 * share, moves the local copy into a dated "photoOrg-" folder, broadcasts the remaining count and
 * calls findShareFolderManager again. The file name, server path, credentials, the SmbFile and
 * both streams are fields shared between the manager and the task.
 */
package com.valvodor.rain;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbShareService extends Service {

	private static final String TAG = "PhptoTouch - SmbShareService ";
	private String strImgFileName;
	/**
	 * Public preference keys for the share location and credentials, read on each pass of
	 * findShareFolderManager.
	 */
	public static String PREF_SERVER_PATH = "pref_server_path";
	public static String PREF_WORKGROUP = "pref_workgroup";
	public static String PREF_USERNAME = "pref_username";
	public static String PREF_PASSWORD = "pref_password";

	private String strServerPath;
	private String strWorkgroup;
	private String strUsername;
	private String strPassword;

	private SmbFile smbFile;
	private SmbFile smbDirFile = null;
	private InputStream inputStream;
	private OutputStream outputStream;

	private String strSDPath;
	private String strExtSDValvodorPath;

	/**
	 * Joined to strSDPath as a child path; the "-" prefix below gets a date appended to name the
	 * folder of already uploaded photos.
	 */
	private static String PHOTO_ORG_DIR = "/photoOrg";
	private static String PHOTO_ORG_DIR_OLD = "photoOrg-";
	private static final String PREF_SAVE_PHOTO_TO_EXT_SD = "pref_save_photo_to_ext_sd";
	private static final String PREF_EXT_SD_VALVODOR_PATH = "pref_ext_sd_valvodor_path";

	private boolean bSaveToExtSD;

	/**
	 * Last upload task started; onStartCommand checks it so repeated start commands do not launch
	 * a second concurrent upload.
	 */
	private shareFiles shareFilesLoader = null;

	public static final String NEW_UPLOAD_DETECTED = "NEW_UPLOAD_DETECTED";

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false, so the app's external files directory is used unless the preference
		// is set.
		bSaveToExtSD = prefs.getBoolean(PREF_SAVE_PHOTO_TO_EXT_SD, false);
		if (bSaveToExtSD) {
			// to use external SD card folder valvodor
			strExtSDValvodorPath = prefs.getString(
					PREF_EXT_SD_VALVODOR_PATH, "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new pass starts only if no task exists yet or the previous one has finished; a start
		// command during an upload is otherwise ignored.
		if (shareFilesLoader == null
				|| shareFilesLoader.getStatus() == AsyncTask.Status.FINISHED) {
			findShareFolderManager();
		}
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, which runs this check again.
		return START_REDELIVER_INTENT;
	}

	// upload the first .jpg found in photoOrg to the SMB share
	private void findShareFolderManager() {
		File filesdirphotoOrg = new File(strSDPath, PHOTO_ORG_DIR);
		// listFiles returns null when the folder is missing or cannot be read; the null is handled
		// below.
		File[] filePhotoOrg = filesdirphotoOrg.listFiles();

		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		strServerPath = prefs.getString(PREF_SERVER_PATH, "");
		strWorkgroup = prefs.getString(PREF_WORKGROUP, "");
		strUsername = prefs.getString(PREF_USERNAME, "");
		strPassword = prefs.getString(PREF_PASSWORD, "");

		this.writeToAppLog(" strServerPath=" + strServerPath);

		// if no server is setup, log a message
		if (strServerPath.isEmpty()) {
			this.writeToAppLog("ServerPath empty. Please go to Setting enter ServerPath");
		} else {
			// A server path ending in "photos" becomes one ending in "photos/", so file names can
			// be appended directly.
			if (strServerPath.charAt(strServerPath.length() - 1) != '/') {
				strServerPath += "/"; // make sure last char is "/"
				this.writeToAppLog(" in strServerPath last char not / and add it");
			}
			// Set as a JVM-wide system property before jcifs authentication is created.
			System.setProperty("jcifs.smb.lmCompatibility", "3");
			NtlmPasswordAuthentication user = new NtlmPasswordAuthentication(
					strWorkgroup, strUsername, strPassword);

			this.writeToAppLog(" userName=" + strUsername + " password=****");

			try {
				// isDirectory contacts the server on the calling thread, so network and login
				// failures show up here as SmbException or IOException and are only logged.
				smbDirFile = new SmbFile(strServerPath, user);

				this.writeToAppLog(" before smbDirFile path="
						+ smbDirFile.getPath() + " name="
						+ smbDirFile.getName());

				if (smbDirFile.isDirectory()) {
					this.writeToAppLog(" isDir true");

					// Stops at the first name ending in lowercase ".jpg", so ".JPG" names are
					// skipped; the return guarantees at most one task per pass.
					if (filePhotoOrg != null && filePhotoOrg.length > 0) {
						for (int x = 0; x < filePhotoOrg.length; x++) {
							String strName = filePhotoOrg[x].getName();
							if (strName.endsWith(".jpg")) {
								strImgFileName = strName;
								shareFilesLoader = new shareFiles();
								shareFilesLoader.execute();
								return;
							}
						}

					} else {
						// if no new photo to share, stop SmbService
						stopSelf();
					}
				} else {
					this.writeToAppLog(" isDir false");
				}
			} catch (SmbException e) {
				e.printStackTrace();
				e.toString();
				this.writeToAppLog(" SmbException error= " + e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				e.toString();
				this.writeToAppLog(" IOException" + e.toString());
			}
		}
	}

	/**
	 * Logs the message, then shows a non-cancelable dialog at the bottom of the screen with a
	 * single OK button that closes it.
	 */
	private void errorMsgAlert(String strMsg) {
		this.writeToAppLog(" -errorMsgAlert strMsg=" + strMsg);
		AlertDialog.Builder ad;

		ad = new AlertDialog.Builder(this);
		ad.setTitle("SMB Error");
		ad.setMessage(strMsg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = ad.create();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.show();
	}

	/**
	 * Params are not read; status starts at 99, becomes 0 after a full copy, and -4 on any caught
	 * exception.
	 */
	private class shareFiles extends AsyncTask<String, String, Integer> {
		private int status = 99;
		private String strIOErrorMsg;
		private String strSub = "";

		@Override
		protected Integer doInBackground(String... params) {
			publishProgress(" - shareFiles ");

			try {
				// upload under a .tmp name first, renamed once complete
				strSub = strImgFileName.substring(0,
						strImgFileName.length() - 4);
				smbFile = new SmbFile(strServerPath + strSub + ".tmp", new NtlmPasswordAuthentication(strWorkgroup, strUsername, strPassword));
				outputStream = smbFile.getOutputStream();

				File imgFile = new File(strSDPath, PHOTO_ORG_DIR + "/"
						+ strImgFileName);
				String path = imgFile.getAbsolutePath();

				inputStream = new FileInputStream(path);

				// Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
				outputStream.flush();
				outputStream.close();
				inputStream.close();

				status = 0;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				status = -4;
				strIOErrorMsg = e.toString();
				publishProgress(" MalformedURLException " + e.toString()
						+ " status=" + status);
			} catch (SmbException e) {
				e.printStackTrace();
				status = -4;
				strIOErrorMsg = e.toString();
				publishProgress(" SmbException error= " + e.toString()
						+ " status=" + status);
			} catch (IOException e) {
				e.printStackTrace();
				status = -4;
				strIOErrorMsg = e.toString();
				publishProgress(" IOException" + e.toString() + " status="
						+ status);
			} finally {
				// Closes both streams even after an error, then clears the fields so the next task
				// starts with no leftover stream.
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
				inputStream = null;
			}
			return status;
		}

		/**
		 * Runs on the main thread and reads the status field, which holds the same value as
		 * result.
		 */
		protected void onPostExecute(Integer result) {
			if (status == 0) {
				// Formatted with the default locale; the uploaded photo goes into
				// strSDPath/"photoOrg-" plus this date, created once per day.
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
				String date = s.format(new Date());
				File direct = new File(strSDPath, PHOTO_ORG_DIR_OLD + date);

				// if not exist, create directory photoOrg-newdate
				if (!direct.exists()) {
					direct.mkdir();
				}

				String dirPath = direct.getAbsolutePath();

				try {
					SmbFile newSmbFile = new SmbFile(strServerPath
							+ strImgFileName, new NtlmPasswordAuthentication(strWorkgroup, strUsername, strPassword));
					// Gives the uploaded file its final ".jpg" name on the share; errors are
					// passed to publishProgress and the local move below still happens.
					smbFile.renameTo(newSmbFile);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					publishProgress(" MalformedURLException error= "
							+ e.toString() + " status=" + status);
				} catch (SmbException e) {
					e.printStackTrace();
					publishProgress(" SmbException error= " + e.toString()
							+ " status=" + status);
				}

				File fileFrom = new File(strSDPath, PHOTO_ORG_DIR + "/"
						+ strImgFileName);
				File fileTo = new File(dirPath, strImgFileName);
				// Moving the photo out of photoOrg is what lets the next pass pick a different
				// file instead of uploading the same one again.
				fileFrom.renameTo(fileTo);

				// count the images still to send
				File filesdirphotoOrg = new File(strSDPath, PHOTO_ORG_DIR);
				File[] filePhotoOrg = filesdirphotoOrg.listFiles();
				// Counts every remaining entry in photoOrg, not only ".jpg" files.
				int imgtosend = filePhotoOrg.length;
				String toastString = imgtosend + " Image to Send";
				writeToAppLog(" onPostExecute ststus=0 string=" + toastString);

				int iShareSmbCount = filePhotoOrg.length;

				// Broadcasts the remaining count under the extra "SmbShareCount".
				Intent intent = new Intent(NEW_UPLOAD_DETECTED);
				intent.putExtra("SmbShareCount", iShareSmbCount);
				sendBroadcast(intent);

				// Starts the next pass, which either launches a new task, replacing
				// shareFilesLoader, or stops the service once listing photoOrg gives null or no
				// entries.
				findShareFolderManager(); // loop again

			} else {
				// On failure there is no retry; the photo stays in photoOrg and will be picked
				// again on the next start command.
				File filesdirphotoOrg = new File(strSDPath, PHOTO_ORG_DIR);
				File[] filePhotoOrg = filesdirphotoOrg.listFiles();

				int imgtosend = filePhotoOrg.length;
				String toastString = imgtosend + " Image to Send";
				writeToAppLog(" onPostExecute status=" + status + " str="
						+ toastString);

				// upload failed, stop SmbService
				stopSelf();
			}
		}

		// runs on the main thread for each publishProgress() call
		protected void onProgressUpdate(String... message) {
			super.onProgressUpdate(message);

			writeToAppLog(message[0]);
		}
	}

	// append to log/Application.log in the app's external files directory
	private void writeToAppLog(String msg) {
		// Same logger as in ShowLog, writing the same Application.log file with this class's TAG.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
				Locale.US);
		String dateTime = s.format(new Date());
		File file;
		try {
			file = new File(getExternalFilesDir(null), "log/Application.log");
			try {
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintWriter pw = new PrintWriter(fos);
				pw.println(dateTime + ": " + TAG + msg + "\r\n"); // write one
																	// line at a
																	// time
				pw.flush();
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
		}
	} // end writeToAppLog()

}
