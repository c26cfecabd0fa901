/*
 * Lets the user pick camera settings (picture size, flash mode, white balance, color effect, scene
 * mode, ISO and exposure compensation) and saves each choice to the default SharedPreferences.
 * onCreate reads the stored values, opens the camera and asks its Camera.Parameters what the
 * device supports. Each findSupport method then fills a display list and works out which spinner
 * position matches the stored value. The spinners are bound to those lists, and their listeners
 * write a new choice back to preferences as soon as it is picked. The camera is held only while
 * the screen is active and is released on pause, destroy or any menu exit, and every step is
 * appended to a log file on external storage.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraPrefActivity extends Activity {

    private static final String TAG = "PhptoTouch - CameraPrefActivity ";

    /**
     * Handle to the open camera, or null whenever it has not been opened or has been released.
     * Each release path sets it back to null so that a later path does not release it a second
     * time.
     */
    public Camera camera = null;
    private Context context;


    /**
     * Display strings of the form "W x H" that back the picture size spinner.
     * findSupportPictureSize appends to this list and nothing here clears it, so it is filled
     * once, in onCreate.
     */
    final List<String> pictureSizeStrings = new ArrayList<>();

    /**
     * Raw values as the camera reports them. The listeners keep these so they can turn a spinner
     * position back into the raw value, because the display lists below hold friendlier labels at
     * the same positions.
     */
    private List<String> supportSceneModes;
    private String[] supportISO;
    private List<String> supportColorEffect;
    private List<String> supportWhiteBalance;

    /**
     * Display lists that back the spinners, each filled by its findSupport method with exactly one
     * entry per accepted raw value and in the same order. That alignment is what lets a spinner
     * position index the raw lists above.
     */
    final List<String> flashModeSupportStrings = new ArrayList<>();
    final List<String> whiteBalanceStrings = new ArrayList<>();
    final List<String> colorEffectStrings = new ArrayList<>();
    final List<String> sceneModeStrings = new ArrayList<>();
    final List<String> isoSupportStrings = new ArrayList<>();

    private Spinner pictureSizeSpinner;
    private ArrayAdapter<String> pictureSizeSpinnerAdapter;
    /**
     * The spinner position fields default to 0, so a stored value that matches no supported entry
     * shows the first entry.
     */
    private int pictureSizeSpinnerPos;
    /**
     * Read from preferences in the "W H" form. After a selection it holds the shown "W x H" text,
     * and only the stored copy is converted back.
     */
    private String strPictureSize;
    /**
     * Filter for findSupportPictureSize: "4:3", "16:9" or "4:3 and 16:9" (compared ignoring case).
     * Any other value lists every supported size.
     */
    private String strPictureSizeRatio;

    private Camera.Size cameraPreviewSize;
    private Camera.Size cameraPictureSize;

    private EditText txtExposureCompansation;
    private String strExposureCompansation;

    private Spinner flashModeSpinner;
    private ArrayAdapter<String> flashModeSpinnerAdapter;
    private int flashModeSpinnerPos;
    private String strFlashMode;

    private Spinner whiteBalanceSpinner;
    private ArrayAdapter<String> whiteBalanceSpinnerAdapter;
    private int whiteBalanceSpinnerPos;
    private String strWhiteBalance;

    private Spinner colorEffectSpinner;
    private ArrayAdapter<String> colorEffectSpinnerAdapter;
    private int colorEffectSpinnerPos;
    private String strColorEffect;

    private Spinner sceneModeSpinner;
    private ArrayAdapter<String> sceneModeSpinnerAdapter;
    private int sceneModeSpinnerPos;
    private String strSceneMode;

    private Spinner isoSpinner;
    private ArrayAdapter<String> isoSpinnerAdapter;
    private int isoSpinnerPos;
    private String strISO;

    private Camera.Parameters params;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camerapref);

        // The application context is kept so the listener inner classes can reach the default
        // SharedPreferences.
        context  = getApplicationContext();

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);


        // The stored values must be read before the findSupport calls, because those calls compare
        // each supported entry against them to choose the spinner position. The empty default
        // matches no size, which leaves position 0.
        strPictureSize = sharedPreferences.getString(
                CDefPref.getResolutionPreferenceKey(0), "");
        strPictureSizeRatio = sharedPreferences.getString(
                CDefPref.PREF_PICTURE_SIZE_RATIO, "4:3");
        strExposureCompansation = sharedPreferences.getString(
                "preference_exposure","0");


        // Camera.open() opens the first back-facing camera. It throws RuntimeException when the
        // camera is busy or cannot be reached, and returns null when the device has no back-facing
        // camera.
        try {
            camera = Camera.open();
            writeToAppLog("mCamera==nll, open ok");
        } catch (RuntimeException e) {
            writeToAppLog(" CameraOpen error=" + e.toString());
        }

        // Leaves before any view is bound or any spinner is built, so without a camera the screen
        // closes at once.
        if (camera == null) {
            finish();
            return;
        }

        // Every findSupport method below reads this one parameter snapshot.
        params = camera.getParameters();

        // Builds the list and works out the position before the adapter exists, so the adapter
        // wraps an already filled list.
        findSupportPictureSize(params);

        txtExposureCompansation = (EditText) findViewById(R.id.exposureCompensation);
        // The stored text is shown as it is and is not checked here. It is saved again only from
        // the Done menu item.
        txtExposureCompansation.setText(strExposureCompansation);

        writeToAppLog(" pictureSizeePos=" + pictureSizeSpinnerPos + " str=" + strPictureSize);


        pictureSizeSpinner = (Spinner) findViewById(R.id.pictureSizeSpinner);
        pictureSizeSpinnerAdapter
                = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, pictureSizeStrings);
        pictureSizeSpinnerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        pictureSizeSpinner.setAdapter(pictureSizeSpinnerAdapter);
        pictureSizeSpinner.setOnItemSelectedListener(
                new CameraPrefActivity.PictureSizeOnItemSelectedListener());
        // The selection is applied after setAdapter so the index refers to the filled list.
        // Android usually reports the initial selection to the listener, which then writes the
        // shown size back to preferences.
        pictureSizeSpinner.setSelection(pictureSizeSpinnerPos);



        // The default carries the same "flash_" prefix that FlashModeOnItemSelectedListener
        // writes, so it can match "flash_" plus a raw mode in findSupportFlashMode.
        strFlashMode = sharedPreferences.getString(
               CDefPref.getFlashPreferenceKey(0), "flash_auto");
        // The result is -1 only when the camera reports no flash list at all. A device whose list
        // has none of auto, on or off returns 0 and still gets a spinner with an empty adapter.
        if (findSupportFlashMode(params) != -1) {
            writeToAppLog(" flashModePos=" + flashModeSpinnerPos + " str=" + strFlashMode);

            flashModeSpinner = (Spinner) findViewById(R.id.flashModeSpinner);
            // The selection set here comes before any adapter is attached. The listener and
            // selection set again after setAdapter are the ones that position the spinner on the
            // filled list.
            flashModeSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.FlashModeOnItemSelectedListener());
            flashModeSpinner.setSelection(flashModeSpinnerPos);

            flashModeSpinnerAdapter
                    = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, flashModeSupportStrings);
            flashModeSpinnerAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            flashModeSpinner.setAdapter(flashModeSpinnerAdapter);
            flashModeSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.FlashModeOnItemSelectedListener());
            flashModeSpinner.setSelection(flashModeSpinnerPos);
        }



        // The default is the raw value "auto" rather than a label, because findSupportWhiteBalance
        // compares stored values against raw camera strings.
        strWhiteBalance = sharedPreferences.getString(
                "preference_white_balance","auto");
        if (findSupportWhiteBalance(params) != -1) {
            writeToAppLog(" whiteBalancePos=" + whiteBalanceSpinnerPos + " str=" + strWhiteBalance);

            whiteBalanceSpinner = (Spinner) findViewById(R.id.whiteBalanceSpinner);
            whiteBalanceSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.WhiteBalanceOnItemSelectedListener());
            whiteBalanceSpinner.setSelection(whiteBalanceSpinnerPos);

            whiteBalanceSpinnerAdapter
                    = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, whiteBalanceStrings);
            whiteBalanceSpinnerAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            whiteBalanceSpinner.setAdapter(whiteBalanceSpinnerAdapter);
            whiteBalanceSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.WhiteBalanceOnItemSelectedListener());
            whiteBalanceSpinner.setSelection(whiteBalanceSpinnerPos);
        }


        strColorEffect = sharedPreferences.getString(
                "preference_color_effect","none");
        // The same pattern as white balance: the position is matched on the raw effect string,
        // while the spinner shows the mapped labels.
        if (findSupportColorEffect(params) != -1) {
            writeToAppLog(" ColorEffectPos=" + colorEffectSpinnerPos + " str=" + strColorEffect);

            colorEffectSpinner = (Spinner) findViewById(R.id.colorEffectSpinner);
            colorEffectSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.ColorEffectOnItemSelectedListener());
            colorEffectSpinner.setSelection(colorEffectSpinnerPos);

            colorEffectSpinnerAdapter
                    = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, colorEffectStrings);
            colorEffectSpinnerAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            colorEffectSpinner.setAdapter(colorEffectSpinnerAdapter);
            colorEffectSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.ColorEffectOnItemSelectedListener());
            colorEffectSpinner.setSelection(colorEffectSpinnerPos);
        }



        strSceneMode = sharedPreferences.getString(
                "preference_scene_mode","none");
        // The position is matched against raw scene mode values. A stored value that is not among
        // them leaves position 0.
        if (findSupportSceneModes(params) != -1) {
            writeToAppLog(" SceneModePos=" + sceneModeSpinnerPos + " str=" + strSceneMode);

            sceneModeSpinner = (Spinner) findViewById(R.id.sceneModeSpinner);
            sceneModeSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.SceneModeOnItemSelectedListener());
            sceneModeSpinner.setSelection(sceneModeSpinnerPos);

            sceneModeSpinnerAdapter
                    = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, sceneModeStrings);
            sceneModeSpinnerAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            sceneModeSpinner.setAdapter(sceneModeSpinnerAdapter);
            sceneModeSpinner.setOnItemSelectedListener(
                    new CameraPrefActivity.SceneModeOnItemSelectedListener());
            sceneModeSpinner.setSelection(sceneModeSpinnerPos);
        }


        // ISO values are plain strings taken from the camera's "iso-speed-values" parameter and
        // shown unchanged.
        strISO = sharedPreferences.getString(
                "preference_iso","auto");

        if (findSupportISO(params) != -1) {
            writeToAppLog(" ISOPos=" + isoSpinnerPos + " str=" + strISO);

            isoSpinner = (Spinner) findViewById(R.id.isoSpinner);
            isoSpinner.setOnItemSelectedListener(new CameraPrefActivity.IsoOnItemSelectedListener());
            isoSpinner.setSelection(isoSpinnerPos);

            isoSpinnerAdapter
                    = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, isoSupportStrings);
            isoSpinnerAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            isoSpinner.setAdapter(isoSpinnerAdapter);
            isoSpinner.setOnItemSelectedListener(new CameraPrefActivity.IsoOnItemSelectedListener());
            isoSpinner.setSelection(isoSpinnerPos);
        } else {
            // Only the ISO section has this fallback. INVISIBLE hides the row but keeps its space
            // in the layout.
            LinearLayout linearLayout7 = (LinearLayout)findViewById(R.id.linearLayout7);
            linearLayout7.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after onCreate and after every return from onPause. onPause releases the camera, so it
     * is opened again here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            camera = Camera.open();
            writeToAppLog("mCamera==nll, open ok");
        } catch (RuntimeException e) {
            writeToAppLog(" CameraOpen error=" + e.toString());
        }

        if (camera != null) {
            // Only the parameter snapshot is refreshed. The spinner lists built in onCreate are
            // not rebuilt.
            params = camera.getParameters();
        }

    }

    @Override
    protected void onPause() {
        // The release frees the camera for other apps while this screen is not in front. Setting
        // the field to null lets onDestroy and the menu paths skip a second release.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu_done_cancel resource supplies the menu_done and menu_cancel items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for the three items handled here. Any other item returns whatever the
        // superclass decides.
        boolean rtn = true;

        switch (item.getItemId()) {
            // The home button saves nothing. Spinner choices were already committed by their
            // listeners when they were picked, so only an unsaved exposure edit is lost.
            case android.R.id.home:
                if (camera != null) {
                    camera.release();
                    camera = null;
                }

                // アプリを終了する
                finish();
                break;
            case R.id.menu_done: {
                // This is the only place the exposure text is stored, and it is stored as typed.
                // commit() writes synchronously before the camera is released and the activity
                // finishes.
                strExposureCompansation = txtExposureCompansation.getText().toString();
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("preference_exposure", strExposureCompansation);
                editor.commit();

                if (camera != null) {
                    camera.release();
                    camera = null;
                }

                // アプリを終了する
                finish();
                break;
            }
            // Cancel throws away only the exposure text. Spinner changes were already written by
            // their listeners and are not rolled back.
            case R.id.menu_cancel:
                if (camera != null) {
                    camera.release();
                    camera = null;
                }

                // アプリを終了する
                finish();
                break;
            default:
                rtn = super.onOptionsItemSelected(item);
                break;
        }

        return rtn;
    }

    /**
     * Walks the supported sizes in camera order and keeps those whose aspect ratio passes the
     * strPictureSizeRatio filter. It appends "W x H" labels to pictureSizeStrings and sets
     * pictureSizeSpinnerPos to the kept entry whose "W H" form equals the stored strPictureSize.
     */
    void findSupportPictureSize(Camera.Parameters params) {
        cameraPictureSize = params.getPictureSize();
        String str = "picture size wxh = "
                + cameraPictureSize.width + " x " + cameraPictureSize.height;
        writeToAppLog(" default " + str);

        List<Camera.Size> cameraPictureSizes = params.getSupportedPictureSizes();

        // pos counts only kept sizes, so it indexes pictureSizeStrings rather than the camera's
        // full list.
        int pos = 0;
        for (Camera.Size picture_size : cameraPictureSizes) {
            if (strPictureSizeRatio.equalsIgnoreCase("4:3")) {
                // The ratio is tested with exact float equality. For example, 1600 x 1200 gives
                // the same float as 4/3 and is kept, while 1920 x 1088 passes neither ratio test.
                if ((float)picture_size.width / (float)picture_size.height == 4.0F / 3.0F) {
                    String size_string = picture_size.width + " x " + picture_size.height;
                    // The "W H" form with a single space is how the value is stored, so the match
                    // is made on this form and not on the shown "W x H".
                    String size_string_value = picture_size.width + " " + picture_size.height;
                    pictureSizeStrings.add(size_string);

                    if (strPictureSize.equalsIgnoreCase(size_string_value)) {
                        pictureSizeSpinnerPos = pos;
                    }

                    pos++;
                }
            } else if (strPictureSizeRatio.equalsIgnoreCase("16:9")) {
                // 1920 x 1080 divides to the same float as 16/9 and passes. 1600 x 1200 does not.
                if ((float)picture_size.width / (float)picture_size.height == 16.0F / 9.0F) {
                    String size_string = picture_size.width + " x " + picture_size.height;
                    String size_string_value = picture_size.width + " " + picture_size.height;
                    pictureSizeStrings.add(size_string);

                    if (strPictureSize.equalsIgnoreCase(size_string_value)) {
                        pictureSizeSpinnerPos = pos;
                    }

                    pos++;
                }
            } else if (strPictureSizeRatio.equalsIgnoreCase("4:3 and 16:9")) {
                float picture_size_ratio = (float)picture_size.width / (float)picture_size.height;
                // With the combined filter a size passes if it matches either ratio, so 4:3 and
                // 16:9 sizes are mixed in camera order.
                if ((picture_size_ratio == 4.0F / 3.0F) || (picture_size_ratio == 16.0F / 9.0F)) {
                    String size_string = picture_size.width + " x " + picture_size.height;
                    String size_string_value = picture_size.width + " " + picture_size.height;
                    pictureSizeStrings.add(size_string);

                    if (strPictureSize.equalsIgnoreCase(size_string_value)) {
                        pictureSizeSpinnerPos = pos;
                    }

                    pos++;
                }
            } else {
                // Any unrecognised ratio setting keeps every size, and each one still advances
                // pos.
                String size_string = picture_size.width + " x " + picture_size.height;
                String size_string_value = picture_size.width + " " + picture_size.height;
                pictureSizeStrings.add(size_string);

                if (strPictureSize.equalsIgnoreCase(size_string_value)) {
                    pictureSizeSpinnerPos = pos;
                }

                pos++;
            }
        }
    }

    /**
     * Returns -1 when the camera reports no flash modes. Otherwise it returns the number of modes
     * kept, which may be 0, while filling flashModeSupportStrings and setting flashModeSpinnerPos.
     */
    int findSupportFlashMode(Camera.Parameters params) {

        String defaultFlashMode = params.getFlashMode();
        writeToAppLog(" default Flash Mode = " + defaultFlashMode);

        List<String> supportFlashModeAll = params.getSupportedFlashModes();
        int supportFlashModeSize;
        if (supportFlashModeAll != null) {
            int supportFlashMode_size = supportFlashModeAll.size();
            writeToAppLog(" supportFlashMode Size = " + supportFlashMode_size);

            int pos = 0;
            for (int i = 0; i < supportFlashMode_size; i++) {
                String str = supportFlashModeAll.get(i);
                writeToAppLog(" supportFlashMode str=" + str + " i=" + i);

                // Only auto, on and off are offered. Other reported modes, such as torch or
                // red-eye, are skipped and do not advance pos.
                if (str.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO) ||
                        str.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON) ||
                        str.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)){
                    flashModeSupportStrings.add(str);

                    // Stored values carry a "flash_" prefix. For example, a stored "flash_on"
                    // matches the raw mode "on".
                    if (strFlashMode.equalsIgnoreCase("flash_" + str)) {
                        flashModeSpinnerPos = pos;
                    }

                    writeToAppLog(" support Flash Mode OK - " + str + " pos=" + pos);
                    pos++;
                }
            }
            // This is the count of kept modes, not the size of the camera's list. A camera
            // reporting auto, on, off and torch yields 3.
            supportFlashModeSize = flashModeSupportStrings.size();
            writeToAppLog(" supportFlashModeSize=" + supportFlashModeSize);
        } else {
            supportFlashModeSize = -1;
        }

        return supportFlashModeSize;
    }

    /**
     * Fills whiteBalanceStrings with one display label per supported raw value and sets
     * whiteBalanceSpinnerPos to the entry whose raw value equals strWhiteBalance. Returns the
     * number of supported values, or -1 when the camera reports none.
     */
    int findSupportWhiteBalance(Camera.Parameters params) {

        String currentWhiteBalance = params.getWhiteBalance();
        writeToAppLog(" currentWhiteBalance=" + currentWhiteBalance);

        int pos = 0;

        int supportWhiteBalanceSize;
        String dspStr = "";

        supportWhiteBalance = params.getSupportedWhiteBalance();
        if (supportWhiteBalance != null) {
            supportWhiteBalanceSize = supportWhiteBalance.size();


            for (int i = 0; i < supportWhiteBalanceSize; i++) {
                String str = supportWhiteBalance.get(i);
                writeToAppLog(" support WhiteBalance - " + str);

                // Known constants get a readable label, "manual" is handled as a plain string, and
                // any other value is shown unchanged.
                switch (str) {
                    case Camera.Parameters.WHITE_BALANCE_AUTO:
                        dspStr = "Auto";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                        dspStr = "Incandescent";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                        dspStr = "Fluorescent";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
                        dspStr = "Warm";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                        dspStr = "Daylight";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                        dspStr = "Cloudy";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
                        dspStr = "Twilight";
                        break;
                    case Camera.Parameters.WHITE_BALANCE_SHADE:
                        dspStr = "Shade";
                        break;
                    case "manual":
                        dspStr = "Manual";
                        break;
                    default:
                        dspStr = str;
                        break;
                }
                // Exactly one label is added for each raw entry, which keeps whiteBalanceStrings
                // aligned with supportWhiteBalance. WhiteBalanceOnItemSelectedListener relies on
                // that alignment.
                whiteBalanceStrings.add(dspStr);

                // The match uses the raw value and not the label, because preferences hold raw
                // values such as "auto".
                if (strWhiteBalance.equalsIgnoreCase(str)) {
                    whiteBalanceSpinnerPos = pos;
                }
                writeToAppLog(" support WhiteBalance OK - " + str + " pos=" + pos);
                pos++;
            }
        } else {
            writeToAppLog(" supportWhiteBalance return null");
            supportWhiteBalanceSize = -1;
        }

        return supportWhiteBalanceSize;
    }

    /**
     * Works the same way as findSupportWhiteBalance: labels go to colorEffectStrings, the raw list
     * stays in supportColorEffect, the position is matched on the raw value, and -1 is returned
     * when the camera lists no effects.
     */
    int findSupportColorEffect(Camera.Parameters params) {

        String currentColorEffect = params.getColorEffect();
        writeToAppLog(" currentColorEffect=" + currentColorEffect);

        int pos = 0;

        int supportColorEffectSize;

        supportColorEffect = params.getSupportedColorEffects();
        if (supportColorEffect != null) {
            supportColorEffectSize = supportColorEffect.size();

            for (int i = 0; i < supportColorEffectSize; i++) {
                String str = supportColorEffect.get(i);
                writeToAppLog(" support Color Effect - " + str);

                String dspStr;
                switch (str) {
                    case Camera.Parameters.EFFECT_NONE:
                        dspStr = "None";
                        break;
                    case Camera.Parameters.EFFECT_MONO:
                        dspStr = "Mono";
                        break;
                    case Camera.Parameters.EFFECT_NEGATIVE:
                        dspStr = "Negative";
                        break;
                    case Camera.Parameters.EFFECT_SEPIA:
                        dspStr = "Sepia";
                        break;
                    case Camera.Parameters.EFFECT_AQUA:
                        dspStr = "Aqua";
                        break;
                    case Camera.Parameters.EFFECT_WHITEBOARD:
                        dspStr = "Whiteboard";
                        break;
                    case Camera.Parameters.EFFECT_BLACKBOARD:
                        dspStr = "Blackboard";
                        break;
                    case Camera.Parameters.EFFECT_POSTERIZE:
                        dspStr = "Posterize";
                        break;
                    default:
                        dspStr = str;
                        break;
                }
                // One label per raw effect keeps the positions aligned for
                // ColorEffectOnItemSelectedListener.
                colorEffectStrings.add(dspStr);

                if (strColorEffect.equalsIgnoreCase(str)) {
                    colorEffectSpinnerPos = pos;
                }
                writeToAppLog(" support ColorEffect OK - " + str + " pos=" + pos);
                pos++;
            }
        } else {
            writeToAppLog(" supportColorEffect return null");
            supportColorEffectSize = -1;
        }

        return supportColorEffectSize;
    }


    /**
     * Fills sceneModeStrings with labels and keeps the raw list in supportSceneModes. Returns its
     * size, or -1 when the camera reports no scene modes.
     */
    int findSupportSceneModes(Camera.Parameters params) {

        String currentSceneMode = params.getSceneMode();
        writeToAppLog(" currentSCeneMode=" + currentSceneMode);

        int pos = 0;

        int supportSceneModesSize;

        supportSceneModes = params.getSupportedSceneModes();
        if (supportSceneModes != null) {
            supportSceneModesSize = supportSceneModes.size();

            for (int i = 0; i < supportSceneModesSize; i++) {
                String str = supportSceneModes.get(i);
                writeToAppLog(" support SceneModes - " + str);

                String dspStr;
                switch (str) {
                    case Camera.Parameters.SCENE_MODE_AUTO:
                        dspStr = "Auto";
                        break;
                    case Camera.Parameters.SCENE_MODE_PORTRAIT:
                        dspStr = "Portrait";
                        break;
                    case Camera.Parameters.SCENE_MODE_LANDSCAPE:
                        dspStr = "Landscape";
                        break;
                    case Camera.Parameters.SCENE_MODE_NIGHT:
                        dspStr = "Night";
                        break;
                    case Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT:
                        dspStr = "Night_portrait";
                        break;
                    case Camera.Parameters.SCENE_MODE_THEATRE:
                        dspStr = "Theatre";
                        break;
                    case Camera.Parameters.SCENE_MODE_BEACH:
                        dspStr = "Beach";
                        break;
                    case Camera.Parameters.SCENE_MODE_SNOW:
                        dspStr = "Snow";
                        break;
                    case Camera.Parameters.SCENE_MODE_SUNSET:
                        dspStr = "Sunset";
                        break;
                    case Camera.Parameters.SCENE_MODE_STEADYPHOTO:
                        dspStr = "Steady_photo";
                        break;
                    case Camera.Parameters.SCENE_MODE_FIREWORKS:
                        dspStr = "Fireworks";
                        break;
                    case Camera.Parameters.SCENE_MODE_SPORTS:
                        dspStr = "Sports";
                        break;
                    case Camera.Parameters.SCENE_MODE_PARTY:
                        dspStr = "Party";
                        break;
                    case Camera.Parameters.SCENE_MODE_CANDLELIGHT:
                        dspStr = "Candlelight";
                        break;
                    default:
                        dspStr = str;
                        break;
                }
                // One label per raw mode, so a spinner position maps directly to
                // supportSceneModes.
                sceneModeStrings.add(dspStr);

                if (strSceneMode.equalsIgnoreCase(str)) {
                    sceneModeSpinnerPos = pos;
                }
                writeToAppLog(" support SceneMode OK - " + str + " pos=" + pos);
                pos++;
            }
        } else {
            writeToAppLog(" supportSceneModes return null");
            supportSceneModesSize = -1;
        }

        return supportSceneModesSize;
    }

    /**
     * ISO is read through raw parameter keys because Camera.Parameters has no typed ISO getter.
     * When the camera does not supply "iso-speed-values" the result is -1 and the caller hides the
     * ISO row.
     */
    int findSupportISO(Camera.Parameters params) {

        String defaultISO = params.get("iso-speed");
        writeToAppLog(" default ISO = " + defaultISO);

        String strSupportISO = params.get("iso-speed-values");

        int supportISOSize;
        if (strSupportISO != null) {
            // The value is a comma-separated list, so "auto,100,200" becomes three entries. split
            // does not trim, so any spaces around a value stay in the entry.
            supportISO = strSupportISO.split(",");
            supportISOSize = supportISO.length;
            writeToAppLog(" supportISO Size = " + supportISOSize);

            int pos = 0;
            for (int i = 0; i < supportISOSize; i++) {
                String str = supportISO[i];
                writeToAppLog(" supportISO str=" + str + " i=" + i);

                // ISO strings are shown as they are, so the display list and supportISO share
                // positions.
                isoSupportStrings.add(str);

                if (strISO.equalsIgnoreCase(str)) {
                    isoSpinnerPos = pos;
                }
                writeToAppLog(" support SceneMode OK - " + str + " pos=" + pos);
                pos++;
            }
            // Every split entry is added, so this equals the array length.
            supportISOSize = isoSupportStrings.size();
            writeToAppLog(" supportISOSize=" + supportISOSize);
        } else {
            supportISOSize = -1;
        }

        return supportISOSize;
    }

    /**
     * Rebuilds the stored form by adding the "flash_" prefix to the shown item. This works because
     * the flash spinner shows raw mode strings rather than labels.
     */
    public class FlashModeOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // For example, choosing "off" stores "flash_off", the form findSupportFlashMode
            // matches on the next start.
            strFlashMode = "flash_" + parent.getItemAtPosition(pos).toString();

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CDefPref.getFlashPreferenceKey(0), strFlashMode);
            editor.commit();

            writeToAppLog("strFlashMode=" + strFlashMode + " pos=" + pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Stores the chosen size in the "W H" form that findSupportPictureSize matches against.
     */
    public class PictureSizeOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            pictureSizeSpinnerPos = pos;
            strPictureSize = parent.getItemAtPosition(pos).toString();

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CDefPref.getResolutionPreferenceKey(0),
                    strPictureSize.replace(" x ", " "));
            editor.commit();
            writeToAppLog("strShootingMode=" + strPictureSize + " pos=" + pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


        /**
         * Maps the position through supportWhiteBalance because the spinner shows labels such as
         * "Cloudy" rather than raw values.
         */
        public class WhiteBalanceOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                String oldWhiteBalance = sharedPreferences.getString(
                        "preference_white_balance","auto");

                strWhiteBalance = supportWhiteBalance.get(pos);

                // Writes only when the raw value differs from the stored one, so the initial
                // selection callback for an unchanged value causes no write.
                if (!strWhiteBalance.equalsIgnoreCase(oldWhiteBalance)) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("preference_white_balance", strWhiteBalance);
                    editor.commit();

                    writeToAppLog("strWhiteBalance=" + strWhiteBalance + " pos=" + pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }


    /**
     * The position indexes supportColorEffect to recover the raw effect, which is stored on every
     * callback, including the initial selection.
     */
    public class ColorEffectOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            strColorEffect = supportColorEffect.get(pos);

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("preference_color_effect", strColorEffect);
            editor.commit();

            writeToAppLog("strColorEffect=" + strColorEffect + " pos=" + pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The raw scene mode is taken from supportSceneModes at the chosen position and stored without
     * comparing it to the previous value.
     */
    public class SceneModeOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            strSceneMode = supportSceneModes.get(pos);

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("preference_scene_mode", strSceneMode);
            editor.commit();

            writeToAppLog("strSceneMode=" + strSceneMode + " pos=" + pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The position indexes the split supportISO array, which shares positions with
     * isoSupportStrings.
     */
    public class IsoOnItemSelectedListener  implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            strISO = supportISO[pos];

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("preference_iso", strISO);
            editor.commit();

            writeToAppLog("strSceneMode=" + strISO + " pos=" + pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


    /**
     * Appends one timestamped line per call to log/Application.log in the app's external files
     * directory, opening and closing the file each time.
     */
    private void writeToAppLog(String msg) {
        // The pattern gives milliseconds and the numeric zone offset. Locale.US keeps the digits
        // ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());
        // The "log" subdirectory is not created here. If it does not exist, opening the file fails
        // and the message is dropped.
        File textFile = new File(getExternalFilesDir(null), "log/Application.log");
        FileOutputStream fos;
        try {
            // Append mode keeps earlier entries across calls and across runs.
            fos = new FileOutputStream(textFile, true);
            PrintWriter writer = new PrintWriter(fos);
            // println already ends the line, so the extra "\r\n" leaves a blank line after each
            // entry.
            writer.println(dateTime + ": PhptoTouch - CameraPrefActivity " + msg + "\r\n");
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
