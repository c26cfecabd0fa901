/*
 * Asks the user to confirm deleting one item and reports the answer only as the activity result.
 * The item's name comes from the shared preference "pref_selected_str", and the dialog text is
 * built from it once in onCreate. Delete finishes with RESULT_OK and Cancel with RESULT_CANCELED;
 * nothing is deleted here.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class DeleteItem extends Activity {
	private static final String TAG = "PhptoTouch - DeleteItem";	
	private TextView tvDeleteItem;
	private String strSelectedItem;
	private Button cancelButton;
	private Button deleteButton;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleteitem);
		writeToAppLog(" - onCreat() ");
		context = getApplicationContext();
		
		// The name must be stored in preferences before this screen opens; if it is missing, the
		// fixed placeholder text is shown instead.
		strSelectedItem = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_selected_str", "Selcted Item");
		
		tvDeleteItem = (TextView) findViewById(R.id.deleteItem);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		deleteButton = (Button)findViewById(R.id.deleteButton);
		
		tvDeleteItem.setText("Do you want Delete " + strSelectedItem + "?");
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Leaving with the back button sets no result either, which Android reports as
				// RESULT_CANCELED, the same as this button.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Only this button sets RESULT_OK, so the launching activity should act on that
				// code alone.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	
	
	/**
	 * Appends a timestamped line to log/Application.log under the app's external files directory,
	 * in append mode on each call. If the log directory is missing, the caught
	 * FileNotFoundException drops the line without interrupting the screen.
	 */
	private void writeToAppLog (String msg){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		
		//SimpleDateFormat use to change the Simple Date to string//
	    String dateTime = dateFormat.format(new Date());
	       
	       File file = new File(getExternalFilesDir(null), "log/Application.log");
	       
	       try	    {
	    	   // Here we initialize the File Output Stream create the PrintWriter object
	    	   // that will be use to write data to the file System.
	    	   FileOutputStream fos = new FileOutputStream(file, true);
	    	   PrintWriter pw = new PrintWriter(fos);
	    	   
	    	  // PrintWriter use to actually write the data to the file using the FileOutputStream
	    	  // wrap by PrintWriter
	    	   
	    	   pw.println(dateTime + ": PhptoTouch - DeleteItem" + msg + "\r\n");
	    	   pw.flush();
	    	   pw.close();
	       }catch (FileNotFoundException e)	    {
	    	   e.printStackTrace();
	       }
	}

}
