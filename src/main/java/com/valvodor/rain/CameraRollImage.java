/*
 * Activity that previews one image chosen from the camera roll. The path comes from the FilePath
 * intent extra or, when that is absent, from CameraRollActivity's static selection. It is shown as
 * text, and the image is decoded and scaled so its longer side is 640 pixels. Back simply
 * finishes. The class also holds a file copy helper and two checks that look for a running service
 * by class name, and these write to the shared app log file.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraRollImage extends Activity {
    private static final String TAG = "ValvoDor - CameraRollImage ";
    private static String PHOTO_UPLOAD_DIR = "/photo";
    private static String PHOTO_ORG_DIR = "/photoOrg";

    private Button backButton, useButton;
    private String strTmp, strSelectedFilePath, strFileName, strPrintQty, strNewFileName, strNewFilePath, strNewFileNameXML, strNewFilePathXML;
    private SharedPreferences prefs;
    private TextView tvFileNam;
    private ImageView imageView;
    private int printQty = 1;
    private File imageFile, imageFileXML, dstFile, dstFileXML;
    private Uri turi;
    private Context context;
    private SimpleDateFormat msFormat;
    private String sTime;
    private String strings [], strSDPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cameraroll_image);

        // Keeps only the millisecond part of the current time, a three-digit string from 000 to
        // 999.
        msFormat = new SimpleDateFormat("SSS", Locale.US);
        sTime = msFormat.format(new Date());

        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // RecyclerViewAdapter sends the path as an extra; CameraRollActivity leaves it in its static.
        strSelectedFilePath = getIntent().getStringExtra("FilePath");
        if (strSelectedFilePath == null) strSelectedFilePath = CameraRollActivity.getSelectedFilePath();

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        //file name textview
        tvFileNam = (TextView) findViewById(R.id.tvFileName);
        tvFileNam.setText(strSelectedFilePath);

        // Display selected image scaled to 640 on its longer side
        imageView = (ImageView) findViewById(R.id.imageView);
        imageFile = new File(strSelectedFilePath);
        // If the file is missing the image view stays empty; a file that cannot be decoded also
        // leaves it empty, since decodeFile then returns null.
        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(),options);
            if (myBitmap == null) return;

            Bitmap mutBitmap;
            // options is filled with the decoded size. Landscape 4000x3000 gives height
            // 640*3000/4000 = 480, so 640x480; portrait or square 3000x4000 takes the else branch
            // and gives 480x640. Smaller images are scaled up the same way, and multiplying before
            // dividing keeps integer precision.
            if(options.outWidth > options.outHeight){
                int limit = 640;
                int height = limit * options.outHeight / options.outWidth;
                mutBitmap = Bitmap.createScaledBitmap(myBitmap, limit, height, true);
            }else {
                int limit = 640;
                int width = limit * options.outWidth / options.outHeight;
                mutBitmap = Bitmap.createScaledBitmap(myBitmap, width, limit, true);
            }
            imageView.setImageBitmap(mutBitmap);
        }

    }

    /**
     * Overwrites dst; try-with-resources closes both streams. An IOException is logged and
     * swallowed, so dst can be left partly written and the caller is not told.
     */
    public void copyFile(File src, File dst) {
        writeToAppLog("copyFile src="+src.getAbsolutePath()+" dst="+dst.getAbsolutePath());
        try (FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[2048];    // 2K buffer
            int len;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }




        } catch (IOException e) {
            e.printStackTrace();
            writeToAppLog("copyFile error e=" + e.toString());

        }
    }

    /**
     * Scans every running service reported by ActivityManager and matches the fully qualified
     * class name; the first match returns true.
     */
    private boolean isUploadServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.valvodor.rain.UploadService".equals(service.service.getClassName())) {
                writeToAppLog(" isUploadServingRunning - true");
                return true;
            }
        }
        writeToAppLog(" isUploadServingRunning - false");
        return false;
    }

    /**
     * Same scan as isUploadServiceRunning, for SftpShareService.
     */
    private boolean isSftpShareServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.valvodor.rain.SftpShareService".equals(service.service.getClassName())) {
                writeToAppLog(" isSftpShareServingRunning - true");
                return true;
            }
        }
        writeToAppLog(" isSftpShareServingRunning - false");
        return false;
    }

    /**
     * Appends a timestamped line to log/Application.log under the external files directory,
     * followed by an empty line; if the file cannot be opened the message is lost after a printed
     * stack trace.
     */
    private void writeToAppLog(String msg) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = dateFormat.format(new Date());
        File file = new File(getExternalFilesDir(null), "log/Application.log");

        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(dateTime + ": ValvoDor - CameraRollImage " + msg + "\r\n");
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
