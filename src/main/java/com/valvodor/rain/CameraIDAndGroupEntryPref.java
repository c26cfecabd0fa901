/*
 * Activity that edits four default SharedPreferences: whether a camera ID is used and its value,
 * and whether a group entry is added and its field name. onCreate loads the stored values,
 * defaulting to unchecked and empty, into two checkboxes and two text fields. Choosing Done reads
 * the widgets back. It checks that a checked camera ID is present and at most 2 characters and
 * that a checked group field name is present, and only then saves all four and finishes. Steps and
 * warnings are also appended to the app's log file.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraIDAndGroupEntryPref extends Activity {
    private static final String TAG = "PhptoTouch - CameraIDAndGroupEntryPrefActivity ";

    /**
     * Application context, used only to reach the default SharedPreferences.
     */
    Context context;
    private String strCameraID, strGroupFieldName;
    private EditText cameraID, groupFieldName;
    /**
     * Mirror the checkboxes; Done reads isChecked again before saving, so these copies do not
     * decide what is stored.
     */
    private boolean cameraIDChecked, groupEntryChecked;
    private CheckBox cameraIDCheckBox, groupEntryCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cameraid_groupentry);

        writeToAppLog(" - onCreate");

        context = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        cameraIDChecked = prefs.getBoolean("pref_camera_id_checked", false);
        cameraIDCheckBox = (CheckBox) findViewById(R.id.cbCameraID);
        cameraIDCheckBox.setChecked(cameraIDChecked);

        strCameraID = prefs.getString("pref_camera_id", "");
        cameraID = (EditText) findViewById(R.id.txtCameraID);
        cameraID.setText(strCameraID);

        groupEntryChecked = prefs.getBoolean("pref_group_entry_checked", false);
        groupEntryCheckBox = (CheckBox) findViewById(R.id.cbAddGroupEntry);
        groupEntryCheckBox.setChecked(groupEntryChecked);

        strGroupFieldName = prefs.getString("pref_group_field_name", "");
        groupFieldName = (EditText) findViewById(R.id.txtGroupFieldName);
        groupFieldName.setText(strGroupFieldName);


        // Only key-down of Enter or D-pad centre is handled: a value over 2 characters gets a
        // warning, and the key is consumed either way so it never reaches the field's default
        // handling; all other keys return false.
        cameraID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (cameraID.getText().toString().length() > 2) {
                                errorMsgAlert("Camera ID max length is 2");
                            }

                            handled = true;
                            break;
                    }
                }

                return handled;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the menu ids handled here; other items take the superclass result.
        boolean handled = true;

        switch (item.getItemId()) {
            // Up and Cancel leave without saving.
            case android.R.id.home:
            case R.id.menu_cancel:
                finish();
                break;
            case R.id.menu_done:
                // Both checks below run even after one fails, so two warnings can appear in turn;
                // nothing is saved unless doneFg stays true.
                boolean doneFg = true;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                strCameraID = cameraID.getText().toString();

                strGroupFieldName = groupFieldName.getText().toString();

                cameraIDChecked = cameraIDCheckBox.isChecked();
                groupEntryChecked = groupEntryCheckBox.isChecked();

                // camera id must be entered if checked
                if (cameraIDChecked) {
                    if (strCameraID.isEmpty()) {
                        doneFg = false;
                        writeToAppLog(" need enter camera id");
                        errorMsgAlert("Please enter Camera ID");
                    }
                    else if(strCameraID.length() > 2) {
                        doneFg = false;
                        writeToAppLog(" Camera ID max length over 2");
                        errorMsgAlert("Camera ID max length is 2");
                    }
                }

                // group field name must be entered if checked
                if (groupEntryChecked) {
                    if (strGroupFieldName.isEmpty()) {
                        doneFg = false;
                        writeToAppLog("Please/need enter Group Field Name");
                        errorMsgAlert("Please enter Group Field Name");
                    }
                }

                // All four keys are written together; commit writes synchronously before finish
                // closes the screen.
                if (doneFg) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_camera_id_checked", cameraIDChecked);
                    editor.putBoolean("pref_group_entry_checked", groupEntryChecked);
                    editor.putString("pref_camera_id", strCameraID);
                    editor.putString("pref_group_field_name", strGroupFieldName);
                    editor.commit(); //commit changes
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }



    // Check box onCheckBoxClick
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked; Done saves it
        switch(view.getId()) {
            case R.id.cbCameraID:
                // Called with the clicked checkbox view; only the two known ids update the
                // mirrored flags.
                cameraIDChecked = checked;
                break;
            case R.id.cbAddGroupEntry:
                groupEntryChecked = checked;
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, only by OK, and it sits at the
     * bottom of the screen.
     */
    private void errorMsgAlert(String strMsg) {
        writeToAppLog(" -errorMsgAlert strMsg="+strMsg);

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
     * Appends one line per call to log/Application.log under the app's external files directory,
     * stamped with date, time to the millisecond and zone offset; the trailing \r\n after println
     * leaves an empty line after each entry. If the file cannot be opened, for example because the
     * log folder is absent, the message is dropped after a printed stack trace.
     */
    private void writeToAppLog(String msg) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());

        File file = new File(getExternalFilesDir(null), "log/Application.log");

        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(dateTime+": PhptoTouch - CameraIDAndGroupEntryPrefActivity " + msg + "\r\n");
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
