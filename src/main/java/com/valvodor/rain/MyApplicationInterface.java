package com.valvodor.rain;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What PreviewMainActivity, its Preview and MainUI ask of the app: the image saver, and the Use step
 * that files the last photo as RetakeUse's Use did.
 */
public class MyApplicationInterface {
	private final PreviewMainActivity main;
	private final ImageSaver imageSaver = new ImageSaver(this);
	private boolean has_last_image;
	private String copy_error; // the last copy error of a Use, or null

	public MyApplicationInterface(PreviewMainActivity main, Bundle savedInstanceState) {
		this.main = main;
	}

	public PreviewMainActivity getMainActivity() {
		return main;
	}
	public ImageSaver getImageSaver() {
		return imageSaver;
	}
	/** Called from the camera callback once the photo is queued for saving. */
	void setLastImage() {
		has_last_image = true;
	}
	public void clearLastImages() {
		has_last_image = false;
	}

	public void cameraSetup() {
		main.cameraSetup();
	}
	public void requestCameraPermission() {
		main.requestCameraPermission();
	}
	public void requestStoragePermission() {
		main.requestStoragePermission();
	}

	public boolean useCamera2() {
		return main.supportsCamera2() && PreferenceManager.getDefaultSharedPreferences(main).getBoolean(CDefPref.UseCamera2PreferenceKey, false);
	}
	public boolean hasThumbnailAnimation() {
		return PreferenceManager.getDefaultSharedPreferences(main).getBoolean(CDefPref.ThumbnailAnimationPreferenceKey, true);
	}
	public void onSaveInstanceState(Bundle state) {
		// nothing to keep: an unused photo is taken again
	}
	public void onDestroy() {
		imageSaver.waitUntilDone();
	}

	public void shareLastImage() {
		if( !has_last_image )
			return;
		imageSaver.waitUntilDone();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(main.getTmpFilePath())));
		main.startActivity(Intent.createChooser(intent, "Share"));
	}

	/** Deletes the photo and its working copies and goes back to the live preview. */
	public void trashLastImage() {
		if( !has_last_image )
			return;
		imageSaver.waitUntilDone();
		has_last_image = false;
		for( String name : new String[] { "tmp.jpg", "tmpA.jpg", "tmp640.jpg", "tmp640WithFrame.jpg" } )
			new File(main.getExternalFilesDir(null), name).delete();
		main.getPreview().startCameraPreview();
	}

	/**
	 * RetakeUse's Use: copies the working copies into photo/ (with tmp.xml as the .xml) for upload and
	 * photoOrg/ for SFTP, or photoTmp/ and photoOrgTmp/ in take-photo-first mode, stores the names
	 * under the keys CameraActivity and PhotoFirstCameraActivity read, adds them to the session lists
	 * and returns RESULT_OK. After a failed copy it shows the warning instead. "Auto-create" is
	 * "Barcodes" with pref_auto_generate_mode on.
	 */
	public void useLastImage() {
		if( !has_last_image ) // nothing taken, or a second tap
			return;
		has_last_image = false;
		copy_error = null;
		writeToAppLog("useLastImage");
		imageSaver.waitUntilDone();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		SharedPreferences.Editor editor = prefs.edit();
		String time = new SimpleDateFormat("MMddHHmmssSSS", Locale.US).format(new Date());
		boolean upload = prefs.getBoolean("pref_upload_photos", true);
		boolean sftp = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
		boolean orgSD = prefs.getBoolean(CDefPref.PREF_SAVE_ORG_PHOTO_TO_SDCARD, false) && prefs.getBoolean("pref_save_photo_to_ext_sd", false);
		String orgFrom = prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, false) ? "tmp640WithFrame.jpg" : "tmpA.jpg";
		if( prefs.getBoolean("pref_take_photo_first", false) ) {
			// the entry screen later moves these into photo/ and photoOrg/ with the customer's data
			if( upload ) {
				copy("tmp640.jpg", "/photoTmp/" + time + ".jpg");
				editor.putString("pref_last_photo_first_img_path", time + ".jpg");
			}
			if( sftp || orgSD ) {
				copy(orgFrom, "/photoOrgTmp/" + time + ".jpg");
				editor.putString("pref_last_photo_first_org_img_path", time + ".jpg");
			}
		}
		else {
			boolean barcodes = prefs.getString("pref_scanid_prompt_me", "Barcodes").equalsIgnoreCase("Barcodes");
			boolean auto = barcodes && prefs.getBoolean("pref_auto_generate_mode", true);
			String [] ids = barcodes ? prefs.getString(auto ? CDefPref.PREF_AUTO_CREATE_BARCODE_CUSTOMER_ID : CDefPref.PREF_CUSTOMER_ID, "").split(",") : new String[] { "" };
			String uploadFrom = prefs.getBoolean("pref_upload_save_with_overlay_frame", true) || prefs.getBoolean("pref_upload_save_with_overlay_text", true) ? "tmp640WithFrame.jpg" : "tmp640.jpg";
			String sessionList = prefs.getString(CDefPref.PREF_CURRENT_SESSION_FILELIST, "");
			String sftpList = prefs.getString(CDefPref.PREF_CURRENT_SFTP_SESSION_FILELIST, "");
			String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String name = null;
			String orgName = null;
			for( String id : ids ) {
				// RetakeUse's names; its group/camera part of the non-auto names is always ""
				name = auto ? "s-" + main.getGroupNameCameraId() + id + "-" + String.format("%02d", prefs.getInt(CDefPref.PREF_NO_PHOTO_TAKE, 1))
						: barcodes ? "s-" + id + "_" + time : "s-" + time;
				orgName = auto ? name : barcodes ? id + "_" + time : "p-" + time;
				if( upload ) {
					copy(uploadFrom, "/photo/" + name + ".jpg");
					copy("tmp.xml", "/photo/" + name + ".xml");
					sessionList += (sessionList.isEmpty() ? "" : ",") + name;
				}
				if( sftp ) {
					copy(orgFrom, "/photoOrg/" + orgName + ".jpg");
					sftpList += (sftpList.isEmpty() ? "" : ",") + orgName;
				}
				if( orgSD )
					copy("tmpA.jpg", "/photoOrgSD-" + date + "/" + orgName + ".jpg");
			}
			String key = auto ? "pref_last_auto_create_barcode_" : barcodes ? "pref_last_barcode_" : "pref_last_";
			if( upload || auto ) {
				editor.putString(key + "img_path", name + ".jpg");
				editor.putString(key + "xml_path", name + ".xml");
			}
			if( sftp && !auto )
				editor.putString(key + "org_img_path", orgName + ".jpg");
			if( auto )
				editor.putString(CDefPref.PREF_LAST_AUTO_CREATE_BARCODE_UPLOAD_FILE_PATH, main.getStrSDPath() + "/photo");
			editor.putString(CDefPref.PREF_CURRENT_SESSION_FILELIST, sessionList);
			editor.putString(CDefPref.PREF_CURRENT_SFTP_SESSION_FILELIST, sftpList);
		}
		if( copy_error != null ) { // the names aren't stored, and the screen stays with the warning
			main.writeToSdErrorMsgAlert("MyApplicationInterface - copy error e=" + copy_error);
			return;
		}
		editor.commit();
		main.useImageResult(Activity.RESULT_OK);
	}

	/** Copies a file of the app's external files dir to a path under the storage root. */
	private void copy(String from, String to) {
		writeToAppLog("copy " + from + " to " + main.getStrSDPath() + to);
		try {
			InputStream in = new FileInputStream(new File(main.getExternalFilesDir(null), from));
			try {
				OutputStream out = new FileOutputStream(main.getStrSDPath() + to);
				try {
					byte[] buf = new byte[8192];
					int len;
					while( (len = in.read(buf)) > 0 )
						out.write(buf, 0, len);
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
		} catch (IOException e) {
			writeToAppLog("copy error e=" + e);
			copy_error = e.toString();
		}
	}

	public void writeToAppLog(String msg) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		File appLogFile = new File(main.getExternalFilesDir(null), "log/Application.log");
		try {
			PrintWriter pwApp = new PrintWriter(new FileOutputStream(appLogFile, true));
			pwApp.println(s.format(new Date()) + ": MyApplicationInterface " + msg + "\r\n");
			pwApp.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
