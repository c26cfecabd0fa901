/*
 * Edits one entry of the comma-separated barcode list stored under CDefPref.PREF_CUSTOMER_ID.
 * onCreate reads the entry's text and index from preferences and splits the list into
 * strArrayBarcodes. A new value comes either from the Enter key in the text field or from the
 * ZXing scan intent's result. isBarcodeDuplicate checks it against the other entries; if it is
 * unique, the slot is replaced, updateBarcodeList rejoins and commits the list, and the activity
 * finishes with RESULT_OK. Cancel returns RESULT_CANCELED, and a confirmed delete returns
 * RESULT_FIRST_USER without changing the stored list here.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReEnterBarcode extends Activity {

	private static final String TAG= "PhptoTouch - ReEnterBarcode ";

	/**
	 * Action of the ZXing barcode scanner's scan intent; if no installed app handles it, the scan
	 * button shows an install prompt instead.
	 */
	private static final String barcodeIntent = "com.google.zxing.client.android.SCAN";


	private TextView tvSelectedItem;
	private Button scanButton;
	private Button cancelButton ;
	private Button revertButton ;
	private Button clearButton ;
	private Button deleteButton ;
	private EditText barcodeField;
	private TextView tvEnterBarcode;

	/**
	 * Original text of the entry being edited; Revert puts it back into the field.
	 */
	private String strSelectedItem;
	private String strBarcodeAll; 
	/**
	 * Index of the edited entry in strArrayBarcodes; this index is skipped by the duplicate check.
	 */
	private int selectedPosition;
	private Context context;
	private String[] strArrayBarcodes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reenterbarcode);

		writeToAppLog( " - onCreat() ");

		context = getApplicationContext();
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);

		strSelectedItem = sharePref.getString("pref_selected_str", "Selcted Item");
		// Defaults to -1 when no selection was stored; the Enter handler writes only when the
		// index lies inside the array.
		selectedPosition = sharePref.getInt("pref_selected_position",-1);
		strBarcodeAll = sharePref.getString(CDefPref.PREF_CUSTOMER_ID, "");		

		writeToAppLog( " strBarcodeAllReEnter pref = " + strBarcodeAll + " selectedPosition = " + selectedPosition);

		// Example: "A1,B2,C3" gives 3 entries, "A1,B2," gives 2 because split drops trailing empty
		// strings, and an empty preference gives one empty entry.
		strArrayBarcodes = strBarcodeAll.split(",");
		int eSize = strArrayBarcodes.length;
		writeToAppLog( " strArrayBarcodes length=" + eSize);

		writeToAppLog (" strSelectIedtem=" + strSelectedItem);

		tvSelectedItem = (TextView) findViewById(R.id.selectedID);
		scanButton = (Button) findViewById(R.id.scanButton);
		barcodeField = (EditText) findViewById(R.id.barcodeField);
		clearButton = (Button) findViewById(R.id.clearButton);
		tvEnterBarcode = (TextView) findViewById(R.id.enterBarcode);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		revertButton = (Button) findViewById(R.id.revertButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);

		tvSelectedItem.setText(strSelectedItem);

		scanButton.setOnClickListener(new Button.OnClickListener() {  

			public void onClick(View v) {  
				// Barcode Scanner (zxing Project)
				Intent intent = new Intent(barcodeIntent);  
				try {
					startActivityForResult(intent, CDefPref.REQCODE_SCAN);

				} catch (ActivityNotFoundException e) {
					tvEnterBarcode.setText("Please Install Barcode App");
				}
			}  
		}); 

		// enter key submits the typed barcode
		barcodeField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;

				// Only key-down is handled, so one press of Enter does not run the update twice
				// through its down and up events.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return ret;
				}

				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:

					// replace the selected barcode unless it duplicates another one
					int validRet = isBarcodeDuplicate(barcodeField.getText().toString().trim());
					writeToAppLog( " isBarcodeValid enterkey ret = " + validRet);

					if (validRet == 0 && selectedPosition >= 0 && selectedPosition < strArrayBarcodes.length) {						
						tvEnterBarcode.setBackgroundDrawable(null);
						tvEnterBarcode.setText("");	
						strArrayBarcodes[selectedPosition] = barcodeField.getText().toString().trim();

						updateBarcodeList();

						setResult(RESULT_OK);
						finish();
					}
					else if (validRet == -2) { // duplicate
						tvEnterBarcode.setBackgroundColor(Color.RED);
						tvEnterBarcode.setText("Duplicate ID. Please check again.");
						writeToAppLog("Duplicate ID. Please check again.");
						errorMsgAlert("PhptoTouch - ReEnterBarcode Duplicate ID. Please check again.");

					} 

					// must hide key board
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(barcodeField.getWindowToken(), 0);

					// Returning true consumes the key, so the field does not also handle Enter.
					ret = true;
					return ret;
				default:
					break;
				} // switch

				return ret;
			}

		}); // barcodefiled.setOnKeyLister

		clearButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// clear up all for inputting from keyboard 
				barcodeField.setText("");
				tvEnterBarcode.setBackgroundDrawable(null);
				tvEnterBarcode.setText("");

			}
		});


		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});

		revertButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				barcodeField.setText(strSelectedItem);
				tvEnterBarcode.setBackgroundDrawable(null);
				tvEnterBarcode.setText("");
			}
		});

		deleteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				deleteAlert();

				writeToAppLog( " after deleteAlert");
			}
		});
	} // end of onCreate

	@Override 
	public void onBackPressed() {  
		super.onBackPressed();

		setResult(RESULT_CANCELED);

		writeToAppLog( " -in onBackPressed");
		finish();
	}

	/**
	 * Compares case-insensitively against every entry except selectedPosition and returns -2 at
	 * the first match, otherwise 0. Example: with entries ["ab","CD"] and selectedPosition 0, "cd"
	 * matches index 1 and gives -2, while "AB" gives 0 because index 0 is skipped.
	 */
	public int isBarcodeDuplicate(String scanBarcode) {
		int barcodeRet = 0;

		int eSize = strArrayBarcodes.length;
		if (eSize > 0) { // > 0
			for (int i=0; i<eSize ; i++) {
				if (i != selectedPosition) {
					if (strArrayBarcodes[i].equalsIgnoreCase(scanBarcode)) {
						barcodeRet = -2;
						writeToAppLog(" isBarcodeDuplicate != possion ret = " + barcodeRet);
						return barcodeRet;
					}
					writeToAppLog(" != position strArrayBrcodes[i]=" + strArrayBarcodes[i] + " barcode=" + scanBarcode + " i=" + i);
				}
				else { // == selected position
					writeToAppLog(" == selectedPositin i=" + i);
				}
			} 
			barcodeRet = 0;
			writeToAppLog(" isBarcodeDuplicate ret=" + barcodeRet);
		} else { // equal 0
			barcodeRet = 0;
			writeToAppLog(" isBarcodeDuplicate eSize=0 no data to compare");
		} // == 0

		return barcodeRet;
	}


	/**
	 * Rejoins the array with commas and no trailing comma: ["A","X","C"] becomes "A,X,C". The loop
	 * stops one short of the end, and i then holds the last index for the final append. commit
	 * writes synchronously, so the value is saved before finish returns control to the caller.
	 */
	private void updateBarcodeList() {
		String barcode;

		writeToAppLog( " updateBarcodeList()");

		strBarcodeAll = ""; 
		int eSize = strArrayBarcodes.length;

		if (eSize > 0) {
			int i;
			writeToAppLog( " strArrayBarcode length > 0");

			for (i=0; i < eSize - 1; i++) {
				barcode = strArrayBarcodes[i];

				strBarcodeAll = strBarcodeAll + barcode + ",";

				writeToAppLog( " - updateBarcodeList email = " + barcode + " strBarcodeAll = " + strBarcodeAll);
			}
			strBarcodeAll = strBarcodeAll + strArrayBarcodes[i];
			writeToAppLog( " - updateBarcodeList barcode = " + strArrayBarcodes[i] + " strBarcodeAll = " + strBarcodeAll);

		}

		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharePref.edit();

		edit.putString(CDefPref.PREF_CUSTOMER_ID, strBarcodeAll);
		edit.commit();

		writeToAppLog( " - updateBarcodeList() - save customer ID to pref. strBarcodeAll =  " + strBarcodeAll);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case CDefPref.REQCODE_SCAN:
			if (resultCode == RESULT_OK) {
				// The scanned text is trimmed and shown in the field, then checked and stored the
				// same way as a value typed and confirmed with Enter.
				barcodeField.setText(intent.getStringExtra("SCAN_RESULT").trim());
				int validRet = isBarcodeDuplicate(barcodeField.getText().toString().trim());

				writeToAppLog( " isBarcodeValid enterkey ret = " + validRet);

				if (validRet == 0) {						
					tvEnterBarcode.setBackgroundDrawable(null);
					tvEnterBarcode.setText("");	
					strArrayBarcodes[selectedPosition] = barcodeField.getText().toString().trim();

					updateBarcodeList();

					setResult(RESULT_OK);
					finish();
				}
				else if (validRet == -2) { // duplicate
					tvEnterBarcode.setBackgroundColor(Color.RED);
					tvEnterBarcode.setText("Duplicate ID. Please check again.");
					writeToAppLog("Duplicate ID. Please check again.");
					errorMsgAlert("Duplicate ID. Please check again.");

				} 
			}
			// A cancelled scan, or any other request code, leaves the field and the list
			// unchanged.
			break;
		}
	}

	/**
	 * show() returns at once, so the caller's "after deleteAlert" log line is written before the
	 * user chooses. setCancelable(false) forces a choice between Delete and Cancel, and Cancel
	 * only logs.
	 */
	private void deleteAlert() {

		writeToAppLog( " deleteAlert");

		AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(this);
		ad.setTitle("WARNING");
		ad.setMessage("Are you sure you want to delete?")
		.setCancelable(false)
		.setPositiveButton("Delete", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int id) {

				doOptionYes();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int id) {

				doOptionNo();
			}
		});

		ad.create();
		ad.show();
	}

	private void doOptionYes() {
		writeToAppLog( " doOptionYes");

		// RESULT_FIRST_USER marks a confirmed delete for the calling activity; strArrayBarcodes
		// and the stored list are not changed here.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	private void doOptionNo() {
		writeToAppLog( " doOptionNo");

	}

	private void errorMsgAlert(String strMsg) {

		writeToAppLog( " -errorMsgAlert strMsg=" + strMsg);

		AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
		.setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {

				dialog.cancel();
			}
		});

		AlertDialog alert = ad.create();
		Window window = alert.getWindow();
		// Places the warning at the bottom of the window; its OK button only dismisses it, so the
		// user can then edit or scan again.
		window.setGravity(Gravity.BOTTOM);       
		alert.show();
	}


	private void writeToAppLog(String msg) {

		String strDateTime = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		Date date = new Date();
		strDateTime = sdf.format(date);

		File appLogFile;
		// Writes to the same log/Application.log as RainApplication, so entries from both classes
		// interleave and are told apart by TAG.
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

}
