/*
 * Lets the user edit SFTP connection settings and upload options, kept in the default shared
 * preferences, and test the connection. onCreate loads the stored values into the edit fields,
 * checkboxes and JPEG quality spinner. Listeners and checkbox handlers copy the user's changes
 * into the activity's fields. The Check button saves the connection fields at once and runs the
 * checkSftp task in the background. That task connects, checks the working directory, uploads a
 * local tmp.jpg and returns an integer status, which onPostExecute turns into a dialog. Done
 * writes every edited value back and closes the screen; Cancel and Up close without saving, and
 * progress and errors are appended to a log file.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sftp Setting Activity
 */
public class SftpSettingActivity extends Activity {
	
	/**
	 * Task started by the Check button; each click makes a new instance because an AsyncTask can
	 * be executed only once.
	 */
	private checkSftp checkSftpLoader;

    private static final String TAG = "PhptoTouch - SftpSettingActivity ";

	private Button btnCheckSftpServer;
	
	private EditText hostipField;
	private EditText usernameField;
	private EditText passwordField;
	private EditText workingdirField;
	private EditText portField;

	/**
	 * Working copies of the connection settings; the Check button and Done refresh them from the
	 * edit fields, and the background task reads them.
	 */
	private String strSftpHostIp;
	private String strSftpUsername;
	private String strSftpPassword;
	private String strSftpWorkingDir;
	private String strSftpPort;
	
	/**
	 * Checkbox states as last clicked; only Done writes them to preferences.
	 */
	private boolean checkSftpSaveWithOverlayFrame;
	private boolean checkSftpSaveWithOverlayText;
	private boolean checkCopyToSftpServer;

	private String strSftpMaxPixels;
	private String strSftpJpegQuality;
	
	/**
	 * Position and item text are kept as a pair: the position restores the spinner, and the text
	 * holds the chosen quality value.
	 */
	private int sftpMaxPixelsSpinnerPos;
    private int sftpJpegQualitySpinnerPos;

    private Spinner sftpMaxPixelsSpinner;
    private Spinner sftpJpegQualitySpinner;

	private Button doneButton;
    private Button cancelButton;
    private ProgressDialog pleaseWaitDlg;
    
	private CheckBox sftpSaveWithOverlayFrameCheckBox;
	private CheckBox sftpSaveWithOverlayTextCheckBox;
	private CheckBox copyToSftpServerCheckBox;

	/**
	 * Application context, used to reach the default shared preferences from inside the click
	 * handlers.
	 */
	Context context;
	
	/**
	 * Set by the background task for failure statuses and shown by onPostExecute.
	 */
	private String strIOErrorMsg;

	/*
	 * onCreate - called when the activity is first created
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sftp_setting);
        writeToAppLog(" - onCreate");
        context = getApplicationContext();
 
        // Get shared preference
        SharedPreferences prefs = PreferenceManager
              .getDefaultSharedPreferences(context);

        // Setting from shared preference
        strSftpHostIp                    = prefs.getString(CDefPref.PREF_SFTP_HOST_IP,"192.168.1.1");
        // Each value falls back to a built-in default when its key has never been saved, for
        // example port "22" and quality "75" at spinner position 4.
        strSftpUsername                  = prefs.getString(CDefPref.PREF_SFTP_USERNAME,"sftpuser");
        strSftpPassword                  = prefs.getString(CDefPref.PREF_SFTP_PASSWORD,"YOUR_PASSWORD");
        strSftpWorkingDir                = prefs.getString(CDefPref.PREF_SFTP_WORKING_DIR,"/Users/sftpuser/hot");
        strSftpPort                      = prefs.getString(CDefPref.PREF_SFTP_PORT,"22");
        strSftpJpegQuality               = prefs.getString(CDefPref.PREF_SFTP_JPEG_QUALITY, "75");
        sftpJpegQualitySpinnerPos        = prefs.getInt(CDefPref.PREF_SFTP_JPEG_QUALITY_POS,4);
        strSftpMaxPixels                 = prefs.getString(CDefPref.PREF_SFTP_MAX_PIXELS, "Actual Size");
        sftpMaxPixelsSpinnerPos          = prefs.getInt(CDefPref.PREF_SFTP_MAX_PIXELS_POS,6);

        checkCopyToSftpServer            = prefs.getBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, false);
        checkSftpSaveWithOverlayFrame    = prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, false);
        checkSftpSaveWithOverlayText     = prefs.getBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_TEXT, false);

        // Setting for sftp server
        //
        hostipField     = (EditText) findViewById(R.id.hostIP);
        usernameField   = (EditText) findViewById(R.id.userName);
        passwordField   = (EditText) findViewById(R.id.passWord);
        workingdirField = (EditText) findViewById(R.id.workingDir);
        portField       = (EditText) findViewById(R.id.sftpPort);

        hostipField.setText(strSftpHostIp);
        usernameField.setText(strSftpUsername);
        passwordField.setText(strSftpPassword);
        workingdirField.setText(strSftpWorkingDir);
        portField.setText(strSftpPort);

	    // Jpeg Quality Spinner
	    sftpJpegQualitySpinner = (Spinner) findViewById(R.id.smbJpegQualitySpinner);
	    // The listener is attached before setSelection, so the restored position is also reported
	    // through it and sets strSftpJpegQuality from the spinner's item at that position.
	    sftpJpegQualitySpinner.setOnItemSelectedListener(new JpegQualityOnItemSelectedListener());
	    sftpJpegQualitySpinner.setSelection(sftpJpegQualitySpinnerPos);

	    sftpSaveWithOverlayFrameCheckBox = (CheckBox) findViewById(R.id.saveWithOverlayFrameCheckbox);
	    sftpSaveWithOverlayFrameCheckBox.setChecked(checkSftpSaveWithOverlayFrame);
	    
	    sftpSaveWithOverlayTextCheckBox = (CheckBox) findViewById(R.id.saveWithOverlayTextCheckbox);
	    sftpSaveWithOverlayTextCheckBox.setChecked(checkSftpSaveWithOverlayText);

	    copyToSftpServerCheckBox = (CheckBox) findViewById(R.id.copyToSftpServerCheckbox);
	    copyToSftpServerCheckBox.setChecked(checkCopyToSftpServer);

	    // One indeterminate dialog is reused for every check; it is shown on click and dismissed
	    // in onPostExecute.
	    pleaseWaitDlg = new ProgressDialog(this);
	    pleaseWaitDlg.setMessage("Please Wait ... ");
	    pleaseWaitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pleaseWaitDlg.setIndeterminate(true);
	    
	    // button click listener : btnCheckSftpServer
        //
        btnCheckSftpServer = (Button) findViewById(R.id.btnCheckSFTP);
        btnCheckSftpServer.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				writeToAppLog(" in btnCheckSftpServer");
	        	// Fields are trimmed, so spaces typed around the host, user, password, directory
	        	// or port do not reach the connection.
	        	strSftpHostIp   = hostipField.getText().toString();
	        	strSftpHostIp   = strSftpHostIp.trim();
	        	strSftpUsername = usernameField.getText().toString();
	        	strSftpUsername = strSftpUsername.trim();
	           	strSftpPassword = passwordField.getText().toString();
	   	  	    strSftpPassword = strSftpPassword.trim(); 
	   	  	    strSftpWorkingDir = workingdirField.getText().toString();
	   	  	    strSftpWorkingDir = strSftpWorkingDir.trim(); 
	   	  	    strSftpPort     = portField.getText().toString();
	   	  	    strSftpPort     = strSftpPort.trim(); 

	   	  	    //save prefs
	   	  	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	   	  	    // The connection fields are committed before the test, so they stay saved even if
	   	  	    // the screen is then left with Cancel; quality and checkbox choices are not
	   	  	    // written here.
	   	  	    SharedPreferences.Editor editor = prefs.edit();
	   	  		
	   	  	    editor.putString(CDefPref.PREF_SFTP_HOST_IP, strSftpHostIp);
	   	  	    editor.putString(CDefPref.PREF_SFTP_USERNAME, strSftpUsername);
	   	  	    editor.putString(CDefPref.PREF_SFTP_PASSWORD, strSftpPassword);
	   	  	    editor.putString(CDefPref.PREF_SFTP_WORKING_DIR, strSftpWorkingDir);
	   	  	    editor.putString(CDefPref.PREF_SFTP_PORT, strSftpPort);

	   	  	    editor.commit();
				
				// The dialog is shown before the task starts, so it is up for the whole run.
				pleaseWaitDlg.show();
				
                checkSftpLoader = new checkSftp();
	        	checkSftpLoader.execute();
				
			}
		});

        // Consume DPad-center and Enter key-down events on the password field
        //
		passwordField.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for a key-down of Enter or DPAD center stops the field's own
				// handling of those keys; key-ups and all other keys pass through unchanged.
				boolean consumed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						consumed = true;
						break;

					default:
						break;
					}
				}
				return consumed;
			}
		});
    }
	
	// for action bar 
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {

            // Up and Cancel both close without writing anything, so spinner and checkbox changes
            // made since the last Done are lost.
            case android.R.id.home:

                finish();   // same as cancel
                break;

            case R.id.menu_cancel:

                finish();
                break;

            case R.id.menu_done:

                // Text is taken as typed, without the trimming the Check button applies.
                strSftpHostIp   = hostipField.getText().toString();
                strSftpUsername = usernameField.getText().toString();
                strSftpPassword = passwordField.getText().toString();
                strSftpWorkingDir = workingdirField.getText().toString();
                strSftpPort     = portField.getText().toString();

                //save prefs
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(CDefPref.PREF_SFTP_HOST_IP, strSftpHostIp);
                editor.putString(CDefPref.PREF_SFTP_USERNAME, strSftpUsername);
                editor.putString(CDefPref.PREF_SFTP_PASSWORD, strSftpPassword);
                editor.putString(CDefPref.PREF_SFTP_WORKING_DIR, strSftpWorkingDir);
                editor.putString(CDefPref.PREF_SFTP_PORT, strSftpPort);
                // The position and the text are both saved; onCreate restores the position and the
                // listener derives the text again from it.
                editor.putInt(CDefPref.PREF_SFTP_JPEG_QUALITY_POS, sftpJpegQualitySpinnerPos);
                editor.putString(CDefPref.PREF_SFTP_JPEG_QUALITY, strSftpJpegQuality);
                editor.putBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_FRAME, checkSftpSaveWithOverlayFrame);
                editor.putBoolean(CDefPref.PREF_SFTP_SAVE_WITH_OVERLAY_TEXT, checkSftpSaveWithOverlayText);
                editor.putBoolean(CDefPref.PREF_COPY_TO_SFTP_SERVER, checkCopyToSftpServer);

                // commit writes synchronously, so the values are stored before finish closes the
                // screen.
                editor.commit();

                finish();
                break;

            default:

                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
  
    /*
     * RTE error message
     */
	private void errorMsgAlert(String strMsg)
	{
	    writeToAppLog(" -errorMsgAlert strMsg=" + strMsg);
	
		// Used for successes as well as failures. The dialog cannot be dismissed by Back or an
		// outside touch, only by OK, and it is placed at the bottom of the screen.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle("SFTP Info");
	    ad.setMessage(strMsg);
	    ad.setCancelable(false).setPositiveButton("OK",
	 	                new DialogInterface.OnClickListener() {
	 		                    public void onClick(DialogInterface dialog, int id)
	 		                    {
	 		                        dialog.cancel();
	 		                    }
	 	        });
		
	    AlertDialog alertDialog = ad.create();
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);

        alertDialog.show();
	}
	
	/*
	 *  onCheckboxClicked
	 */
	public void onCheckboxClicked(View view) {
	    // The clicked view must be a CheckBox, or the cast throws.
	    checkSftpSaveWithOverlayFrame = ((CheckBox) view).isChecked(); // saved by Done
	}
	
	public void onCheckboxClickedText(View view) {
	    checkSftpSaveWithOverlayText = ((CheckBox) view).isChecked(); // saved by Done
	}
	
	public void onCheckboxClickedCopyToSftpServer(View view) {
	    checkCopyToSftpServer = ((CheckBox) view).isChecked(); // saved by Done
	}
	
    /*
     * writeToAppLog
     */
	private void writeToAppLog(String msg)
	{
		// Each call opens the file in append mode, writes one timestamped line followed by an
		// extra CRLF, and closes it, so no stream stays open between calls.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String dateTime = formatter.format(new Date());
		FileOutputStream fos;
		PrintWriter pw;
	
		// The file sits in a log folder under the app's external files directory; if that folder
		// is missing, opening fails with FileNotFoundException, only its stack trace is printed
		// and the entry is lost.
		File file = new File(getExternalFilesDir(null), "log/Application.log");

		try
		{
			fos = new FileOutputStream(file, true);
			pw = new PrintWriter(fos);
			pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.flush();
			pw.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			throw e;
		}
	}
    
	public class JpegQualityOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Runs on every selection, including the one made by setSelection in onCreate.
			sftpJpegQualitySpinnerPos = pos;
			strSftpJpegQuality = parent.getItemAtPosition(pos).toString(); // saved by Done
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			    // Do nothing.
		}
	}

    /*
     * Checks the SFTP server: connects, checks the working directory and uploads tmp.jpg
     */
    private class checkSftp extends AsyncTask<String, String, Integer> {

    	/**
    	 * The session, channel and SFTP view are fields so the catch blocks and finally can close
    	 * whatever was opened before a failure.
    	 */
    	Session session = null;
	    Channel channel = null;
	    ChannelSftp channelSftp = null;
	    /**
	     * Status codes: 0 means the working directory was found, 1 the path is not a directory, 2
	     * no local tmp.jpg; negative values mark exceptions (-1 JSch, -3 SFTP, -2 and -4 during
	     * their cleanup, -5 any other).
	     */
	    int status = 99;        							// init value
	    
	    protected Integer doInBackground(String... urls) {
	    	
	    	try {
	    		publishProgress(" in doInBackground");
		    	JSch jsch=new JSch();
		    	publishProgress(" after new JSch()");
		        // A non-numeric or empty port makes Integer.valueOf throw NumberFormatException,
		        // which falls to the general catch and gives status -5.
		        session = jsch.getSession(strSftpUsername, strSftpHostIp, Integer.valueOf(strSftpPort));
		        
		        session.setPassword(strSftpPassword);
		        // The host-key setup must be on the session before connect, because connect
		        // performs the key exchange.
		        SftpShareService.useKnownHosts(SftpSettingActivity.this, jsch, session);
		        session.connect();
		        publishProgress("Host connected.");
		        
		        channel = session.openChannel("sftp");
		        channel.connect();
		        publishProgress("sftp channel opened and connected.");
		        
		        channelSftp = (ChannelSftp) channel;
		        // cd throws SftpException (status -3) if the directory is missing; after it,
		        // relative names such as tmp.tmp resolve inside the working directory.
		        channelSftp.cd(strSftpWorkingDir);
		        // lstat does not follow a final symlink, so a working directory given as a symlink
		        // to a folder passes cd but reports status 1.
		        SftpATTRS attr = channelSftp.lstat(strSftpWorkingDir);
		        if(attr.isDir()) {
		        	publishProgress(strSftpWorkingDir + "isDir");
		        	status=0;
		        } else { 
		        	publishProgress(strSftpWorkingDir + "not Dir");
		        	status=1; 
		        }
		        
		        // Status 0 or 1 from the check above survives only if the upload succeeds; a
		        // missing tmp.jpg replaces it with 2 and an upload error with -3.
		        File tmpFile = new File(getExternalFilesDir(null), "tmp.jpg");
				if(tmpFile.exists()) {
					// upload under a temporary name, then rename
					FileInputStream fis = new FileInputStream(tmpFile);
					try {
						// The file is uploaded as tmp.tmp and renamed only afterwards, so an
						// existing tmp.jpg on the host is replaced only after a complete upload.
						channelSftp.put(fis, "tmp.tmp");
					} finally {
						fis.close();
					}
					try {
						// The old tmp.jpg is removed so the rename target is free; a failure here
						// is ignored so that a first upload still goes ahead.
						channelSftp.rm("tmp.jpg");
					} catch (SftpException ignored) {
						// no previous tmp.jpg on the host
					}
					channelSftp.rename("tmp.tmp", "tmp.jpg");
					publishProgress(" File tmp.jpg transfered successfully to host.");
				} else {
					status=2;
					strIOErrorMsg = "tmp.jpg not exist. \r\nPlease sign-in and take photo first";
					publishProgress("tmp.jpg not exist. Please sign-in and take photo first");
				}
				
		    } catch(final JSchException e){
		    	// Resources are closed here and set to null, so the finally block skips them; an
		    	// error while closing replaces the status with -2.
		    	status=-1;
		    	strIOErrorMsg = "status= -1 \r\n" + e.toString() + "\r\nis Sharing->Remote Login checked?";
		    	publishProgress(" JSchException error=" + e.toString() + " status=" + status);
			    try {
					    if( channel!=null ){
					    	channel.disconnect();
					    	channel = null;
					    }
					    if( session!=null ){
				            session.disconnect();
				            session = null;
				        }
					    if( channelSftp!=null){
						    channelSftp.exit();
						    channelSftp = null;
					    }
				    } catch(Exception e1) {
				    	status=-2;
				    	strIOErrorMsg = "status= -2 \r\n" + e1.toString();
				    	publishProgress( " Exception error=" + e1.toString() + " status=" + status);
				    }
		    } catch(final SftpException e){
		    	// Same cleanup as for JSch errors, with -4 if the closing itself fails.
		    	status=-3;
		    	strIOErrorMsg = "status= -3 \r\n" + e.toString();
		    	publishProgress(" SftpException error=" + e.toString() + " status=" + status);
		    	try {
					    	if( channel!=null ){
					    		channel.disconnect();
					    		channel = null;
					    	}
					    	if( session!=null ){
					            session.disconnect();
					            session = null;
					        }
					    	if( channelSftp!=null){
						    	channelSftp.exit();
						    	channelSftp = null;
					    	}
				    } catch(Exception e2) {
				    	status=-4;
				    	strIOErrorMsg = "status= -4 \r\n" + e2.toString();
				    	publishProgress(" Exception error=" + e2.toString() + " status=" + status);
				    }
			} catch (Exception ex) {
				// Covers everything else, such as a bad port number or an I/O error while reading
				// tmp.jpg; cleanup is left to finally.
				status =-5;
				strIOErrorMsg = "status= -5 \r\n" + ex.toString();
				publishProgress(" Exception found while tranfer the response. Exception error=" + ex.toString() + " status=" + status); 				
			} finally{
			    // Runs on every path; each resource closed here is set to null, so none is closed
			    // twice.
			    if(channelSftp!=null ){
			    	channelSftp.exit();
			    	channelSftp = null;
			    	publishProgress("sftp Channel exited.");
			    }
				if(channel!=null ){
				    channel.disconnect();
				    channel = null;
				    publishProgress("Channel disconnected.");
				}
				if(session!=null ){
				    session.disconnect();
				    session = null;
				    publishProgress("Host Session disconnected.");
				}
			}
		
		    return status;
	    }

	    protected void onPostExecute(Integer result) {
	    	super.onPostExecute(result);
	    	// Runs on the UI thread after doInBackground, which is why the dialog is dismissed and
	    	// the alert shown here.
	    	writeToAppLog(" onPostExecute result=" + result.toString());
	    	pleaseWaitDlg.dismiss();
	    	// Statuses -5 to -1 and 2 show the message stored by doInBackground, 0 and 1 show
	    	// fixed success texts, and any other value shows no dialog, leaving only the log line.
	    	switch (result) {
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case 2:
				errorMsgAlert(strIOErrorMsg);
				break;
			case 0:
				errorMsgAlert("SFTP OK, status=0");
				break;
			case 1:
				errorMsgAlert("SFTP OK, Not a Directory status=1");
				break;
			default:
				break;
			}

	    }

	    /**
	     * publishProgress calls from the background thread arrive here on the UI thread; only the
	     * first string is logged, which is all each call passes.
	     */
	    protected void onProgressUpdate(String... progress) {
	    	super.onProgressUpdate(progress);	        
	         //record the progress.
	         writeToAppLog(progress[0]);
       
	    }

    }
}
