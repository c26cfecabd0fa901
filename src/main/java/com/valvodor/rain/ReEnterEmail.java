/*
 * Lets the user edit or delete one entry of a comma-separated list of email IDs kept in the
 * default shared preferences. onCreate loads the whole list, the selected entry's text and its
 * index, then wires the field and buttons. Pressing Enter validates the text, replaces the entry
 * at the selected index, writes the rejoined list back and finishes with RESULT_OK. Delete
 * finishes with RESULT_FIRST_USER after confirmation without touching the list here, and Cancel or
 * Back finish with RESULT_CANCELED. Most steps append a timestamped line to a log file under the
 * app's external files directory.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReEnterEmail extends Activity{
	private static final String TAG = "PhptoTouch - ReEnterEmail";
	private Context context;
	private TextView 	tvSelectedItem, tvEnterEmail;
	private EditText 	emailField;

	/**
	 * Working copy of the stored list. Only the entry at selectedPosition is replaced, and
	 * updateEmailList rejoins the array into strEmailAll before saving.
	 */
	private String[] strArrayEmails;
	private Button clearButton, deleteButton, cancelButton, revertButton;
	/**
	 * Defaults to -1 when the preference is missing. With -1, Enter never saves, because the
	 * bounds check on the key handler fails.
	 */
	private int selectedPosition;
	private String strSelectedItem, strEmailAll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reenteremail);
		writeToAppLog(" - onCreat() ");
		context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strSelectedItem = prefs.getString("pref_selected_str", "Selcted Item");	
		selectedPosition = prefs.getInt("pref_selected_position", -1);
		strEmailAll = prefs.getString(CDefPref.PREF_CUSTOMER_ID, ""); 			
		writeToAppLog(" strEmailAll pref = " + strEmailAll + " selectedPosition = " + selectedPosition);
		// String.split drops trailing empty strings, so "a,,b," becomes ["a","","b"], and an empty
		// preference gives a one-element array holding "".
		strArrayEmails = strEmailAll.split(",");
		tvSelectedItem = (TextView) findViewById(R.id.selectedID); 		
		emailField = (EditText) findViewById(R.id.emailField);
		clearButton = (Button) findViewById(R.id.clearButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		revertButton = (Button) findViewById(R.id.revertButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		tvEnterEmail = (TextView) findViewById(R.id.enterEmail);
		
		tvSelectedItem.setText(strSelectedItem);
		clearButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				emailField.setText("");
				// Clears the red error banner that a failed Enter check may have left.
				tvEnterEmail.setBackgroundDrawable(null);
				tvEnterEmail.setText("");
			}			
		});
		
		emailField.setOnKeyListener(new EditText.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				int ret;	
				boolean ReturnVal = false;
				// Only key-down runs the checks, so one press does not validate twice on key-up.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
               	 	switch (keyCode){
               	 	case KeyEvent.KEYCODE_DPAD_CENTER: 
               	 	case KeyEvent.KEYCODE_ENTER:   
                   	 	
                   	 	ret = isEmailValid(emailField.getText().toString());
                   	 	writeToAppLog(" isEmailValid enterkey ret = " + ret);
                   		// A valid address with an out-of-range index saves nothing and shows no
                   		// message; the activity stays open.
                   		if (ret == 0 && selectedPosition >= 0 && selectedPosition < strArrayEmails.length) {
                   			tvEnterEmail.setBackgroundDrawable(null);
                   			tvEnterEmail.setText("");
                   			strArrayEmails[selectedPosition]= emailField.getText().toString();
                   			updateEmailList();
                   			setResult(RESULT_OK);
    						finish();
                   			
                   		}
                   		else if (ret == -1) {
    						tvEnterEmail.setBackgroundColor(Color.RED);
    						tvEnterEmail.setText("Invalid email entry. Please check again.");
    						writeToAppLog("Invalid email entry. Please check again.");
    						errorMsgAlert("Invalid email entry. Please check again.");
                   		}
                   		else if (ret == -2) {
    						tvEnterEmail.setBackgroundColor(Color.RED);
    						tvEnterEmail.setText("Duplicate ID. Please check again.");
    						writeToAppLog("Duplicate ID. Please check again.");
    						errorMsgAlert("PhptoTouch - ReEnterEmailDuplicate ID. Please check again.");
                   		}
    					// The keyboard is hidden after every Enter, whatever the outcome.
    					InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    					
    					// Returning true consumes DPAD_CENTER and ENTER presses, and every other
    					// key passes through to the field.
    					ReturnVal = true;
	                }
             	}
           		return ReturnVal;
			}    		
    	});
		
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				
			}			
		});
		
		revertButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Restores the text that was read from preferences at start, not the last saved
				// value.
				emailField.setText(strSelectedItem);
				tvEnterEmail.setBackgroundDrawable(null);
				tvEnterEmail.setText("");
			}			
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// deleteAlert only shows the dialog and returns, so this log line runs before the
				// user picks an option.
				deleteAlert();
				writeToAppLog(" after deleteAlert");				
			}
			
		});
		
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		writeToAppLog(" -in onBackPressed");
		finish();
		
	}	
	
	
	
	public int isEmailValid(String email) {
		int ret = 0;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;
		
		writeToAppLog(" isEmailValid email = " + email);
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			int eSize = strArrayEmails.length;
			
			if (eSize > 0) {
				for (int i = 0; i < eSize; i++) {
					if (i != selectedPosition) {
						if (strArrayEmails[i]
		        				.equalsIgnoreCase(email)) {
							writeToAppLog(" isEmailValid != possion ret = -2");
							return -2;
						} else {
							writeToAppLog(" != position strArrayEmails[i]="+strArrayEmails[i]+" email="+email+" i="+i);
						}                    					
					} else {
						writeToAppLog(" == selectedPositin i="+i);
					}
				}	
				writeToAppLog(" isEmailValid ret=0");
			}
			else {
				writeToAppLog(" isEmailValid eSize=0 no data to compare");
				ret = 0;
			}
		}
		else {
			ret =-1;
		}
		return ret;
	}
	/**
	 * Joins the array with commas and no trailing comma, then commits synchronously so the value
	 * is stored before finish runs. For ["a","b","c"], the loop builds "a,b," and the last step
	 * appends "c" to give "a,b,c".
	 */
	private void updateEmailList(){
		writeToAppLog(" updatecodeEmailList()");
		strEmailAll = "";		
		int len = 	strArrayEmails.length;
		if (len > 0) {
			writeToAppLog(" strArrayEmails length > 0");
			int i;
			// The loop stops with i equal to len-1, which the next line uses to append the last
			// entry without a comma.
			for (i = 0 ; i < len-1  ; i++){
				strEmailAll = strEmailAll +  strArrayEmails[i] + ",";
				writeToAppLog(" - updateEmaiList email = " +  strArrayEmails[i] + " strEmailAll = " + strEmailAll);
			}
			strEmailAll = strEmailAll +  strArrayEmails[i] ;	
			writeToAppLog(" - updateEmaiList email = " + strArrayEmails[i] + " strEmailAll = " + strEmailAll);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CDefPref.PREF_CUSTOMER_ID, strEmailAll);
		editor.commit();
		writeToAppLog(" - updateEmailList() - save customer ID to pref. strEmaileAll =  " + strEmailAll);		
	}
	/**
	 * The dialog cannot be dismissed by touching outside or Back, so the user must choose Delete
	 * (doOptionYes) or Cancel (doOptionNo).
	 */
	private void deleteAlert(){
		writeToAppLog(" deleteAlert");
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("WARNING");
		ad.setMessage("Are you sure you want to delete?")
		.setCancelable(false)
		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doOptionYes();
			}
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doOptionNo();
			}
		});
		ad.create();
		ad.show();
	}
	/**
	 * Tells the caller to delete the entry through the result code alone. This activity leaves the
	 * stored list unchanged.
	 */
	private void doOptionYes(){
		writeToAppLog(" doOptionYes");
		setResult(RESULT_FIRST_USER);
		finish();		
	}
	/**
	 * Sets a canceled result but does not finish, so the user can keep editing on this screen.
	 */
	private void doOptionNo(){
		writeToAppLog(" doOptionNo");
		setResult(RESULT_CANCELED);
	};
	/**
	 * The alert is created before showing so its window can be moved to the bottom of the screen.
	 */
	private void errorMsgAlert(String strMsg) {
		writeToAppLog(" -errorMsgAlert strMsg=" + strMsg);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Warning");
		ad.setMessage(strMsg)
		.setCancelable(false)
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
	 * Opens the log in append mode, writes one line and closes it on every call. If the file
	 * cannot be opened, for example because the log directory does not exist, the stack trace is
	 * printed and the message is lost.
	 */
	private void writeToAppLog(String msg){
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// get current date time with Date()
		String dateTime = dateFormat.format(new Date());

		File file = new File(getExternalFilesDir(null), "log/Application.log");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file, true);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.flush();
			pw.close();
			} 
			catch (FileNotFoundException e) {		
				e.printStackTrace();
			}
	}
	
}
