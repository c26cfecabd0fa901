/*
 * Lets the user edit two parallel groups of camera settings, one plain and one suffixed Preview,
 * each made of a Samsung camera SDK checkbox plus shooting mode, aperture, shutter speed and ISO
 * spinners, each with its own checkbox. onCreate reads every value from the default
 * SharedPreferences, fills the views and attaches one listener class per spinner. After that, each
 * spinner selection and each checkbox click is committed to those same preferences at once. The
 * menu actions only close the screen, because nothing is held back for a final save. Loading and
 * every selection also append a timestamped line to an application log file through writeToAppLog.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SamsungCameraPrefActivity extends Activity {
	private static final String TAG = "PhptoTouch - SamsungCameraPrefActivity ";
	/**
	 * Keys for the plain ISO spinner and its checkbox are defined here. Every other setting, the
	 * Preview ISO included, uses keys from CDefPref, so any code that reads the plain ISO choice
	 * must use these same strings.
	 */
	private static String PREF_ISO = "pref_iso";
	private static String PREF_ISO_POS = "pref_iso_pos";
	private static String PREF_ISO_CHECKED = "pref_iso_checked";
	/**
	 * Application context, set at the start of onCreate. Every listener and onCheckboxClicked
	 * passes it to getDefaultSharedPreferences, so all values go into the one default preferences
	 * file.
	 */
	private Context context;
	/**
	 * The Checked flags hold the values read in onCreate to set the checkboxes. onCheckboxClicked
	 * writes the new state straight to preferences and leaves these flags as they were loaded.
	 */
	private boolean	useSamsungCameraSDKChecked;
	private boolean shootingModeChecked;
	private boolean apertureChecked;
	private boolean shutterSpeedChecked;
	private boolean isoChecked;
	private boolean useSamsungCameraSDKCheckedPreview;
	private boolean shootingModeCheckedPreview;
	private boolean apertureCheckedPreview;
	private boolean shutterSpeedCheckedPreview;
	private boolean isoCheckedPreview;
	private String	strShootingMode;
	private String	strAperture;
	private String	strShutterSpeed;
	/**
	 * Shutter speed values are saved from this resource array, indexed by spinner position, not
	 * from the spinner item text. The array needs at least as many entries as either shutter speed
	 * spinner shows, or a selection past its end throws ArrayIndexOutOfBoundsException.
	 */
	private String[] strArrayShutterSpeed;
	private String	strIso;
	/**
	 * Each position mirrors the last selection of its spinner and is saved next to the value text,
	 * so onCreate can restore a spinner by index without searching for the text.
	 */
	private int	shootingModeSpinnerPos;
	private int	apertureSpinnerPos;
	private int	shutterSpeedSpinnerPos;
	private int	isoSpinnerPos;
	private String	strShootingModePreview;
	private String	strAperturePreview;
	private String	strShutterSpeedPreview;
	private String	strIsoPreview;
	private int	shootingModeSpinnerPosPreview;
	private int	apertureSpinnerPosPreview;
	private int	shutterSpeedSpinnerPosPreview;
	private int	isoSpinnerPosPreview;
	private CheckBox useSamsungCameraSDKCheckbox;
	private CheckBox shootingModeCheckBox;
	private CheckBox apertureCheckBox;
	private CheckBox shutterSpeedCheckBox;
	private CheckBox isoCheckBox;
	private CheckBox useSamsungCameraSDKCheckboxPreview;
	private CheckBox shootingModeCheckBoxPreview;
	private CheckBox apertureCheckBoxPreview;
	private CheckBox shutterSpeedCheckBoxPreview;
	private CheckBox isoCheckBoxPreview;
	private Spinner  shootingModeSpinner;
	private Spinner  apertureSpinner;
	private Spinner  shutterSpeedSpinner;
	private Spinner  isoSpinner;
	private Spinner  shootingModeSpinnerPreview;
	private Spinner  apertureSpinnerPreview;
	private Spinner  shutterSpeedSpinnerPreview;
	private Spinner  isoSpinnerPreview;
	

	
	/**
	 * Each spinner listener follows one pattern: store the position and text in fields, commit
	 * both under the setting's key pair, then log. If the spinner reports the position restored by
	 * setSelection in onCreate, the saved text is rewritten with the adapter's item at that
	 * position. For example, a saved position 2 stores item 2's text again, even if the stored
	 * text differed.
	 */
	public class ShootingModeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			shootingModeSpinnerPos = pos;
			strShootingMode = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_SHOOTING_MODE_POS, shootingModeSpinnerPos);
			editor.putString(CDefPref.PREF_SHOOTING_MODE, strShootingMode);
			// commit writes synchronously, so the value is persisted before the log line is
			// written and before the user can leave the screen.
			editor.commit();
			writeToAppLog("strShootingMode=" + strShootingMode + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		} 
	}
	
	public class ApertureOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			apertureSpinnerPos = pos;
			strAperture = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_APERTURE_POS, apertureSpinnerPos);
			editor.putString(CDefPref.PREF_APERTURE, strAperture);
			editor.commit();
			writeToAppLog("strAperture=" + strAperture + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		} 
	}

	public class ShutterSpeedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			shutterSpeedSpinnerPos = pos;
			// Takes the text from strArrayShutterSpeed by position. This equals the item the user
			// sees only if the spinner's entries follow that array's order.
			strShutterSpeed = strArrayShutterSpeed[pos];
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_SHUTTER_SPEED_POS, shutterSpeedSpinnerPos);
			editor.putString(CDefPref.PREF_SHUTTER_SPEED, strShutterSpeed);
			editor.commit();
			writeToAppLog("strShutterSpeed=" + strShutterSpeed + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class IsoOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			isoSpinnerPos = pos;
			strIso = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// Uses this class's own ISO keys rather than CDefPref ones, matching the reads of
			// PREF_ISO and PREF_ISO_POS in onCreate.
			editor.putInt(SamsungCameraPrefActivity.PREF_ISO_POS, isoSpinnerPos);
			editor.putString(SamsungCameraPrefActivity.PREF_ISO, strIso);
			editor.commit();
			writeToAppLog("strIso=" + strIso + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * The four Preview listeners repeat the same steps against the Preview fields and the _PREVIEW
	 * keys, so the two groups are stored independently and never overwrite each other.
	 */
	public class ShootingModePreviewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			shootingModeSpinnerPosPreview = pos;
			strShootingModePreview = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_SHOOTING_MODE_POS_PREVIEW, shootingModeSpinnerPosPreview);
			editor.putString(CDefPref.PREF_SHOOTING_MODE_PREVIEW, strShootingModePreview);
			editor.commit();
			writeToAppLog("strShootingModePreview=" + strShootingModePreview + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		} 
	}
	
	public class AperturePreviewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			apertureSpinnerPosPreview = pos;
			strAperturePreview = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_APERTURE_POS_PREVIEW, apertureSpinnerPosPreview);
			editor.putString(CDefPref.PREF_APERTURE_PREVIEW, strAperturePreview);
			editor.commit();
			writeToAppLog("strAperturePreview=" + strAperturePreview + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		} 
	}

	public class ShutterSpeedPreviewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			shutterSpeedSpinnerPosPreview = pos;
			// Shares strArrayShutterSpeed with the plain shutter speed listener. The array is
			// filled in onCreate before either shutter speed listener is attached.
			strShutterSpeedPreview = strArrayShutterSpeed[pos];
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_SHUTTER_SPEED_POS_PREVIEW, shutterSpeedSpinnerPosPreview);
			editor.putString(CDefPref.PREF_SHUTTER_SPEED_PREVIEW, strShutterSpeedPreview);
			editor.commit();
			writeToAppLog("strShutterSpeedPreview=" + strShutterSpeedPreview + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	public class IsoPreviewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			isoSpinnerPosPreview = pos;
			strIsoPreview = parent.getItemAtPosition(pos).toString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CDefPref.PREF_ISO_POS_PREVIEW, isoSpinnerPosPreview);
			editor.putString(CDefPref.PREF_ISO_PREVIEW, strIsoPreview);
			editor.commit();
			writeToAppLog("strIsoPreview=" + strIsoPreview + " pos=" + pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Each setting is loaded in the same order: read the text and position, or the checked flag,
	 * with a default; log them; find the view; attach the listener; then select the saved
	 * position. Attaching the listener before setSelection means any callback from that selection
	 * goes through the listener and gets saved.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.samsung_camera_pref);
		context = getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		useSamsungCameraSDKChecked = prefs.getBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, false);
		useSamsungCameraSDKCheckbox = (CheckBox) findViewById(R.id.useSamsungCameraSDKCheckbox);
		useSamsungCameraSDKCheckbox.setChecked(useSamsungCameraSDKChecked);		
		
		// On first run nothing is stored, so the text starts as "Program" and the position as 0.
		// The text only lives in the field until the listener stores the adapter's item for the
		// selected position.
		strShootingMode = prefs.getString(CDefPref.PREF_SHOOTING_MODE, "Program");
		shootingModeSpinnerPos = prefs.getInt(CDefPref.PREF_SHOOTING_MODE_POS, 0);
		writeToAppLog(" shootingModePos=" + shootingModeSpinnerPos + " str=" + strShootingMode);
		shootingModeSpinner = (Spinner) findViewById(R.id.shootingModeSpinner);
		shootingModeSpinner.setOnItemSelectedListener(new ShootingModeOnItemSelectedListener());
		shootingModeSpinner.setSelection(shootingModeSpinnerPos);
		
		shootingModeChecked = prefs.getBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED, false);
		shootingModeCheckBox = (CheckBox) findViewById(R.id.shootingModeCheckbox);
		shootingModeCheckBox.setChecked(shootingModeChecked);
	
		strAperture = prefs.getString(CDefPref.PREF_APERTURE, "2.8");
		apertureSpinnerPos = prefs.getInt(CDefPref.PREF_APERTURE_POS, 0);
		writeToAppLog(" aperturePos=" + apertureSpinnerPos + " str=" + strAperture);
		apertureSpinner = (Spinner) findViewById(R.id.apertureSpinner);
		apertureSpinner.setOnItemSelectedListener(new ApertureOnItemSelectedListener());
		apertureSpinner.setSelection(apertureSpinnerPos);
		
		apertureChecked = prefs.getBoolean(CDefPref.PREF_APERTURE_CHECKED, false);
		apertureCheckBox = (CheckBox) findViewById(R.id.apertureCheckbox);
		apertureCheckBox.setChecked(apertureChecked);

		// The default text "auto" is paired with position 0. The stored text never decides which
		// spinner position is selected; only the stored position does.
		strShutterSpeed = prefs.getString(CDefPref.PREF_SHUTTER_SPEED, "auto");
		shutterSpeedSpinnerPos = prefs.getInt(CDefPref.PREF_SHUTTER_SPEED_POS, 0);
		writeToAppLog(" shutterSpeedPos=" + shutterSpeedSpinnerPos + " str=" + strShutterSpeed);
		shutterSpeedSpinner = (Spinner) findViewById(R.id.shutterSpeedSpinner);
		// Must be loaded before the first shutter speed callback, which a host may deliver from
		// setSelection itself.
		strArrayShutterSpeed = getResources().getStringArray(R.array.shutter_speed_list_arrays);
		writeToAppLog("after strArrayShutterSpeed");
		shutterSpeedSpinner.setOnItemSelectedListener(new ShutterSpeedOnItemSelectedListener());
		shutterSpeedSpinner.setSelection(shutterSpeedSpinnerPos);

		shutterSpeedChecked = prefs.getBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED, false);
		shutterSpeedCheckBox = (CheckBox) findViewById(R.id.shutterSpeedCheckbox);
		shutterSpeedCheckBox.setChecked(shutterSpeedChecked);
		
		strIso = prefs.getString(PREF_ISO, "auto");
		isoSpinnerPos = prefs.getInt(PREF_ISO_POS, 0);
		writeToAppLog(" isoPos=" + isoSpinnerPos + " str=" + strIso);
		isoSpinner = (Spinner) findViewById(R.id.isoSpinner);
		isoSpinner.setOnItemSelectedListener(new IsoOnItemSelectedListener());
		isoSpinner.setSelection(isoSpinnerPos);

		isoChecked = prefs.getBoolean(PREF_ISO_CHECKED, false);
		isoCheckBox = (CheckBox) findViewById(R.id.isoCheckbox);
		isoCheckBox.setChecked(isoChecked);

		
		
		
		// The Preview group repeats the plain group field for field, reading from the _PREVIEW
		// keys with the same defaults: false for checkboxes, position 0, and "Program", "2.8" or
		// "auto" as text.
		useSamsungCameraSDKCheckedPreview = prefs.getBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED_PREVIEW, false);
		useSamsungCameraSDKCheckboxPreview = (CheckBox) findViewById(R.id.useSamsungCameraSDKCheckboxPreview);
		useSamsungCameraSDKCheckboxPreview.setChecked(useSamsungCameraSDKCheckedPreview);		
		
		strShootingModePreview = prefs.getString(CDefPref.PREF_SHOOTING_MODE_PREVIEW, "Program");
		shootingModeSpinnerPosPreview = prefs.getInt(CDefPref.PREF_SHOOTING_MODE_POS_PREVIEW, 0);
		writeToAppLog(" shootingModePosPreview=" + shootingModeSpinnerPosPreview + " str=" + strShootingModePreview);
		shootingModeSpinnerPreview = (Spinner) findViewById(R.id.shootingModeSpinnerPreview);
		shootingModeSpinnerPreview.setOnItemSelectedListener(new ShootingModePreviewOnItemSelectedListener());
		shootingModeSpinnerPreview.setSelection(shootingModeSpinnerPosPreview);
		
		shootingModeCheckedPreview = prefs.getBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED_PREVIEW, false);
		shootingModeCheckBoxPreview = (CheckBox) findViewById(R.id.shootingModeCheckboxPreview);
		shootingModeCheckBoxPreview.setChecked(shootingModeCheckedPreview);
	
		strAperturePreview = prefs.getString(CDefPref.PREF_APERTURE_PREVIEW, "2.8");
		apertureSpinnerPosPreview = prefs.getInt(CDefPref.PREF_APERTURE_POS_PREVIEW, 0);
		writeToAppLog(" aperturePosPreview=" + apertureSpinnerPosPreview + " str=" + strAperturePreview);
		apertureSpinnerPreview = (Spinner) findViewById(R.id.apertureSpinnerPreview);
		apertureSpinnerPreview.setOnItemSelectedListener(new AperturePreviewOnItemSelectedListener());
		apertureSpinnerPreview.setSelection(apertureSpinnerPosPreview);
		
		apertureCheckedPreview = prefs.getBoolean(CDefPref.PREF_APERTURE_CHECKED_PREVIEW, false);
		apertureCheckBoxPreview = (CheckBox) findViewById(R.id.apertureCheckboxPreview);
		apertureCheckBoxPreview.setChecked(apertureCheckedPreview);

		strShutterSpeedPreview = prefs.getString(CDefPref.PREF_SHUTTER_SPEED_PREVIEW, "auto");
		shutterSpeedSpinnerPosPreview = prefs.getInt(CDefPref.PREF_SHUTTER_SPEED_POS_PREVIEW, 0);
		writeToAppLog(" shutterSpeedPosPreview=" + shutterSpeedSpinnerPosPreview + " str=" + strShutterSpeedPreview);
		shutterSpeedSpinnerPreview = (Spinner) findViewById(R.id.shutterSpeedSpinnerPreview);
		// This listener also indexes strArrayShutterSpeed. The array was filled before the plain
		// shutter speed spinner was set up, so it is ready if a callback arrives here.
		shutterSpeedSpinnerPreview.setOnItemSelectedListener(new ShutterSpeedPreviewOnItemSelectedListener());
		shutterSpeedSpinnerPreview.setSelection(shutterSpeedSpinnerPosPreview);

		shutterSpeedCheckedPreview = prefs.getBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED_PREVIEW, false);
		shutterSpeedCheckBoxPreview = (CheckBox) findViewById(R.id.shutterSpeedCheckboxPreview);
		shutterSpeedCheckBoxPreview.setChecked(shutterSpeedCheckedPreview);
		
		strArrayShutterSpeed = getResources().getStringArray(R.array.shutter_speed_list_arrays);
		writeToAppLog("after strArrayShutterSpeed");
		
		// ISO Preview reads CDefPref keys, unlike the plain ISO setting above, which uses this
		// class's own keys.
		strIsoPreview = prefs.getString(CDefPref.PREF_ISO_PREVIEW, "auto");
		isoSpinnerPosPreview = prefs.getInt(CDefPref.PREF_ISO_POS_PREVIEW, 0);
		writeToAppLog(" isoPosPreview=" + isoSpinnerPosPreview + " str=" + strIsoPreview);
		isoSpinnerPreview = (Spinner) findViewById(R.id.isoSpinnerPreview);
		isoSpinnerPreview.setOnItemSelectedListener(new IsoPreviewOnItemSelectedListener());
		isoSpinnerPreview.setSelection(isoSpinnerPosPreview);

		isoCheckedPreview = prefs.getBoolean(CDefPref.PREF_ISO_CHECKED_PREVIEW, false);
		isoCheckBoxPreview = (CheckBox) findViewById(R.id.isoCheckboxPreview);
		isoCheckBoxPreview.setChecked(isoCheckedPreview);
		

		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_done_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home button, cancel and done all just call finish and report the item as handled. Every
	 * change was already committed as it was made, so cancel does not restore earlier values and
	 * done has nothing left to save. Any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_cancel:
				finish();
				return true;
			case R.id.menu_done:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles all ten checkboxes by view id. It reads the new checked state from the clicked view
	 * and commits it under the matching key. The view passed in has to be a CheckBox, or the cast
	 * throws ClassCastException.
	 */
	public void onCheckboxClicked(View view) {
		boolean isChecked = ((CheckBox) view).isChecked();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// An id that matches none of these cases writes nothing, and the commit below then saves
		// an empty edit.
		switch(view.getId()) {
		case R.id.useSamsungCameraSDKCheckbox:
			editor.putBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED, isChecked);
			break;
		case R.id.shootingModeCheckbox:
			editor.putBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED, isChecked);
			break;
			
		case R.id.apertureCheckbox:
			editor.putBoolean(CDefPref.PREF_APERTURE_CHECKED, isChecked);
			break;
			
		case R.id.shutterSpeedCheckbox:
			editor.putBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED, isChecked);
			break;
			
		case R.id.isoCheckbox:
			editor.putBoolean(PREF_ISO_CHECKED, isChecked);
			break;
			
		case R.id.useSamsungCameraSDKCheckboxPreview:
			editor.putBoolean(CDefPref.PREF_USE_SAMSUNG_CAMERA_SDK_CHECKED_PREVIEW, isChecked);
			break;
		case R.id.shootingModeCheckboxPreview:
			editor.putBoolean(CDefPref.PREF_SHOOTING_MODE_CHECKED_PREVIEW, isChecked);
			break;
			
		case R.id.apertureCheckboxPreview:
			editor.putBoolean(CDefPref.PREF_APERTURE_CHECKED_PREVIEW, isChecked);
			break;
			
		case R.id.shutterSpeedCheckboxPreview:
			editor.putBoolean(CDefPref.PREF_SHUTTER_SPEED_CHECKED_PREVIEW, isChecked);
			break;
			
		case R.id.isoCheckboxPreview:
			editor.putBoolean(CDefPref.PREF_ISO_CHECKED_PREVIEW, isChecked);
			break;
		}
		editor.commit();
	}

	/**
	 * Appends one entry per call, made of the timestamp, TAG and msg. The file is opened in append
	 * mode, then written, flushed and closed each time. Entries are therefore on disk as soon as
	 * the call returns, at the cost of one file open per spinner event and per loaded setting.
	 */
	private void writeToAppLog(String msg){
		// The pattern ends with milliseconds and a numeric zone offset such as +0100. Locale.US
		// keeps the digits and separators the same whatever the device locale is.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = s.format(new Date());
		// This is a relative path under the app's external files directory. The log subdirectory
		// is not created here, so if it is missing, the FileOutputStream constructor throws
		// FileNotFoundException and the message is dropped.
		File file = new File(getExternalFilesDir(null), "log/Application.log");

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
		    // println adds a line separator after the explicit "\r\n", so each entry is followed
		    // by a blank line in the file.
		    pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			// A failed open only prints the stack trace. The caller is not told the line was lost,
			// and the preference commit that came before it still stands.
			e.printStackTrace();
		}
	}
}
