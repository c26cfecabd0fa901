/*
 * Holds one Camera shared by the app's activities: getCamera opens it on first request, and
 * releaseCamera frees it on terminate, on a memory-trim call made while no activity is resumed,
 * and on every screen-off broadcast. Lifecycle callbacks registered in onCreate keep stateFg as a
 * count of resumed activities, which onTrimMemory reads. They also record the name of the last
 * resumed activity. Every event is appended with a timestamp to log/Application.log under the
 * app's external files directory. findCount reads preferences to pick the photo root and counts
 * the files in its photo folders.
 */
package com.valvodor.rain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// shared global application data in application object
public class RainApplication extends Application {

	/**
	 * Prefix written after the timestamp on every log line, so entries from different classes in
	 * the shared log can be told apart.
	 */
	private static final String TAG= "PhptoTouch - RainApplication ";

	private Notification noti;

	// camera shared across the application
	public Camera mCamera = null;

	// number of resumed activities; 0 means the application is in the background
	private int stateFg = 0;

	private String strScanIdPromptMe;
	private boolean bSaveToExtSD;
	private String strExtSDValvodorPath;
	private String strSDPath = null;
	private boolean uploadPhotosFg;
	private boolean checkCopyToSftpServer;
	private String lastActivityResumeName;

	private static String PHOTO_UPLOAD_DIR = "/photo";
	private static String PHOTO_ORG_DIR = "/photoOrg";


	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		writeToAppLog( " onCreate");

		// Registering during onCreate, before any activity resumes, lets each resume add one and
		// each pause subtract one, so stateFg stays balanced.
		registerActivityLifecycleCallbacks(new RainActivityLifecycleCallbacks());

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
	}


	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 

	    writeToAppLog( " onConfigurationChanged");
	}


	/**
	 * Returns the default display's rotation constant, one of Surface.ROTATION_0 to ROTATION_270
	 * (values 0 to 3).
	 */
	public int findOrientation (Context context)  {

		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mDisplay = mWindowManager.getDefaultDisplay();

		int rotation = mDisplay.getRotation();
		writeToAppLog( " - findOrientation - rotation= " + Integer.toString(rotation));

		return rotation;

	}



	@Override
	public void onTerminate() {
		super.onTerminate();

		writeToAppLog( " onTerminate");

		releaseCamera();
	}

	/**
	 * The trim level in status is not examined; the camera is freed at any level, but only while
	 * stateFg is 0, so an activity in the foreground keeps its camera.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int status) {
		super.onTrimMemory(status);
		writeToAppLog( " onTrimMemory before releaseCamera stateFg=" + stateFg);

		if (stateFg == 0 && mCamera != null) {
			releaseCamera();
		}
		writeToAppLog( " onTrimMemory stateFg=" +  stateFg);
	}

	/**
	 * Returns the cached camera, or tries Camera.open() when none is held. If the open throws, for
	 * example because the camera is busy, the error is logged and null is returned, and the next
	 * call tries again, so callers must handle null.
	 */
	public Camera getCamera() {
		if (mCamera == null) {
			try{
				mCamera = android.hardware.Camera.open();
				writeToAppLog( "mCamera==nll, open ok");
			} catch (RuntimeException e) {	
				writeToAppLog(" CameraOpen error=" + e.toString());
			}
		} else {
			writeToAppLog( " mCamera!=null");
		}
		
		return mCamera;
	}

	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			// Clearing the field lets getCamera reopen it and makes getCameraOnOff report false; a
			// second call does nothing.
			mCamera = null;
		}
	}
	
	@SuppressLint("NewApi")
	private class RainActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity,
				Bundle savedInstanceState) {
			writeToAppLog( " onActivityCreated " + activity.getLocalClassName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			writeToAppLog( " onActivityDestroyed " + activity.getLocalClassName());
		}

		@Override
		public void onActivityPaused(Activity activity) {

			// When one activity replaces another, the old one pauses before the new one resumes,
			// so the count briefly passes through 0.
			stateFg--;
			
			writeToAppLog( " onActivityPaused " + activity.getLocalClassName() + " stateFg=" + stateFg);
		}

		@Override
		public void onActivityResumed(Activity activity) {

			stateFg++;
			
			writeToAppLog( " onActivityResumed " + activity.getLocalClassName() + " stateFg=" + stateFg);

			lastActivityResumeName = activity.getLocalClassName();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
			writeToAppLog( " onActivitySaveInstanceState " + activity.getLocalClassName());
		}

		@Override
		public void onActivityStarted(Activity activity) {
			writeToAppLog( " onActivityStarted " + activity.getLocalClassName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			writeToAppLog( " onActivityStopped " + activity.getLocalClassName());
		}
	}


	/**
	 * The root is the external SD path preference when pref_save_photo_to_ext_sd is set, otherwise
	 * the app's external files directory.
	 */
	private int findCount() {
		Context context = getApplicationContext();
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);

		// load preference string
		sharePref.getString(CDefPref.PREF_EVENT, getString(R.string.default_locationid));
		strScanIdPromptMe = sharePref.getString("pref_scanid_prompt_me", "Barcodes");

		uploadPhotosFg = sharePref.getBoolean("pref_upload_photos", true);
		checkCopyToSftpServer = sharePref.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, true);

		bSaveToExtSD = sharePref.getBoolean("pref_save_photo_to_ext_sd", false);

		if (bSaveToExtSD) {
			strExtSDValvodorPath = sharePref.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File path = getExternalFilesDir(null);
			strSDPath = path.getAbsolutePath();
		}

		int count = 0;

		if (uploadPhotosFg) {
			File mediaStorageDirUpload = new File(strSDPath, PHOTO_UPLOAD_DIR);
			File[] mediaStorageUploadList = mediaStorageDirUpload.listFiles();
			// Integer division: 7 files in the upload folder give 3.
			count = mediaStorageUploadList.length/2;
		}

		if (checkCopyToSftpServer) {
			File mediaStorageDirOrg = new File(strSDPath, PHOTO_ORG_DIR);
			File[] mediaStorageOrgList = mediaStorageDirOrg.listFiles();
			// This overwrites the upload count, so when both flags are true only the
			// original-photo folder's count is returned.
			count = mediaStorageOrgList.length;
		}

		return count;
	}

	public boolean getCameraOnOff() {
		if (mCamera != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens the file in append mode, so the log grows across runs; println plus the extra "\r\n"
	 * leaves a blank line after each entry. If the log folder does not exist, the open throws
	 * FileNotFoundException, the trace is printed and the entry is lost.
	 */
	private void writeToAppLog(String msg) {

		String strDateTime = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		Date date = new Date();
		strDateTime = sdf.format(date);

		File appLogFile;
		appLogFile = new File(getExternalFilesDir(null), "log/" + "Application.log");

		try{	
			FileOutputStream fos = new FileOutputStream(appLogFile, true);
			java.io.PrintWriter prtw; 
			prtw = new java.io.PrintWriter(fos);
			prtw.println(strDateTime + ": " + TAG + msg + "\r\n") ; 
			prtw.flush();
			prtw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 		
	}
	
	public static void toastIt(Context context, String tostStr) {
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, tostStr, duration);
		toast.show();
	}
	
	/**
	 * Screen-off releases the camera whatever the value of stateFg, so an activity showing a
	 * preview loses it until it calls getCamera again.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
	    public boolean screenOff;
	    public boolean preview;

		@Override
		public void onReceive(Context context, Intent intent) {
			 if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		            screenOff = true;

		            if (mCamera != null) {
		            	writeToAppLog(" in ScreenReceiver in mCamera!=null");
		            	releaseCamera();
		            } 
		            else {
		            	writeToAppLog(" in ScreenReciver mCamera==null");
		            }

		            writeToAppLog( " screenOff true");

		        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
		            screenOff = false;
		            writeToAppLog( " screenOff false");
		        }
		}      
	}
	
}
