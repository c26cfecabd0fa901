/*
 * Shows a preview of a previously chosen photo and, on Print, queues a chosen number of copies of
 * it for resending. onCreate reads the selected path and the storage root from preferences, builds
 * the preview and wires the buttons. The Print handler copies the image under new names into the
 * upload or original-photo folder; for upload photos it also copies the matching XML file. It then
 * starts the matching background service if a scan of running services does not find it. copyFile
 * and writeToAppLog catch their I/O errors, so a failed copy never stops the loop.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.List;
import java.util.Locale;

public class ImageReSend extends Activity {
    private static final String TAG = "ValvoDor - ImageReSend ";
    private Button backButton,printButton;
    private TextView tvFileNam;
    private EditText printQtyField;
    private ImageView imageView;
    private String strFileName,strSelectedFilePath;
    private String []str;
    /**
     * Number of copies made per Print; starts at 1 and keeps its last parsed value when later
     * input does not parse.
     */
    private int printQty = 1;
    private Uri turi;
    private File imageFile,dstFile,dstFileXML;
    private String strNewFileName,strNewFilePath,strTmp,sTime,strPrintQty,strNewFileNameXML,strNewFilePathXML;
    private Context context;
    private SharedPreferences prefs;
    private String strSDPath;
    private static String PHOTO_UPLOAD_DIR = "/photo",PHOTO_ORG_DIR = "/photoOrg";
    /**
     * Formats only the millisecond field of the current time (000–999); it is the varying part of
     * each copy's name.
     */
    private SimpleDateFormat s;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_resend);
        s = new SimpleDateFormat("SSS", Locale.US);
        sTime = s.format(new Date());
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Root folder for the photo and photoOrg copies; empty when the preference was never set.
        strSDPath = prefs.getString(CDefPref.PREF_SD_PATH,"");
        strSelectedFilePath = ImageViewActivity.getSelectedFilePath();
        // The last path segment is the file name, e.g. '/sd/photo/photo-12.jpg' gives
        // 'photo-12.jpg'.
        str = strSelectedFilePath.split("/");
        strFileName = str[str.length-1];
        // Drops the last four characters, a '.jpg' style extension, so 'photo-12.jpg' becomes the
        // base 'photo-12' for copy names.
        strTmp=strFileName.substring(0,strFileName.length()-4);
        backButton = (Button)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvFileNam = (TextView)findViewById(R.id.tvFileName);
        tvFileNam.setText(strFileName);
        printQtyField = (EditText)findViewById(R.id.printQtyField);
        printQtyField.setText(Integer.toString(printQty));
        printQtyField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The quantity is taken when Enter or D-pad centre is pressed, and
                            // again when Print is tapped.
                            if(printQtyField.getText().toString().length()>0){
                                strPrintQty=printQtyField.getText().toString().trim();
                                printQty = Integer.valueOf((strPrintQty));
                                printQtyField.setText(strPrintQty);
                            }
                            ret = true;
                            break;
                    }
                }
                return ret;
            }
        });

        imageView = (ImageView)findViewById(R.id.imageView);
        imageFile = new File(strSelectedFilePath);
        if(imageFile.exists()){
            // scale the preview so that its longer side is 640 px
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            // Default options decode the full bitmap and also fill outWidth and outHeight, which
            // the branches below read.
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), dbo);
            Bitmap mutBitmap = null;
            if(myBitmap == null){
                // a file the decoder can't read shows no preview
            }else if(dbo.outWidth>dbo.outHeight){
                int width = 640;
                int height = dbo.outHeight*width/dbo.outWidth;
                mutBitmap = Bitmap.createScaledBitmap(myBitmap, width, height, true);
            }else{
                int height = 640;
                int width = dbo.outWidth*height/dbo.outHeight;
                mutBitmap = Bitmap.createScaledBitmap(myBitmap, width, height, true);
            }
            imageView.setImageBitmap(mutBitmap);
        }

        printButton = (Button)findViewById(R.id.printButton);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the field so a number typed without pressing Enter still counts; a
                // value that does not parse is logged and the previous printQty (1 or the last
                // Enter value) is used.
                strPrintQty=printQtyField.getText().toString().trim();
                if(strPrintQty.length()>0){
                    try {
                        printQty = Integer.valueOf(strPrintQty);
                    } catch (NumberFormatException e) {
                        writeToAppLog("invalid print quantity "+strPrintQty);
                    }
                }
                // A path substring picks the target: 'photo-' files go to the upload folder with
                // their XML, and 'photoOrg-' files go to the original-photo folder. A path
                // matching both runs both blocks, and one matching neither only sets the result
                // and closes.
                if(strSelectedFilePath.contains("photo-")){
                    // Every '.jpg' in the absolute path becomes '.xml'; if that file is missing,
                    // copyFile logs an error and the image copies still happen.
                    String strImageFileXml = imageFile.getAbsolutePath().replace(".jpg",".xml");
                    File imageFileXml = new File(strImageFileXml);
                    // A quantity of zero or less makes no copies, but the service check and
                    // RESULT_OK still follow.
                    for(int i = 0 ; i < printQty ; i++){
                        sTime = s.format(new Date());
                        // The name is base + '_rpt' + milliseconds + a 1-based index, e.g.
                        // 'photo-12_rpt4371.jpg' for 437 ms and the first copy; the XML copy
                        // reuses this sTime, so the pair share a stem.
                        strNewFileName = strTmp+"_rpt"+sTime+Integer.toString(i+1)+".jpg";
                        strNewFilePath = strSDPath+"/"+PHOTO_UPLOAD_DIR+"/"+strNewFileName;
                        dstFile = new File(strNewFilePath);
                        copyFile(imageFile,dstFile);

                        strNewFileNameXML = strTmp+"_rpt"+sTime+Integer.toString(i+1)+".xml";
                        strNewFilePathXML = strSDPath+"/"+PHOTO_UPLOAD_DIR+"/"+strNewFileNameXML;
                        dstFileXML = new File(strNewFilePathXML);
                        copyFile(imageFileXml,dstFileXML);
                    }
                    // The service is started only when the running-service scan does not list it.
                    if(!isUploadServiceRunning()){
                        Intent it=new Intent(ImageReSend.this, UploadService.class);
                        startService(it);
                    }
                    writeToAppLog(" - Started Uploader");
                }
                if(strSelectedFilePath.contains("photoOrg-")){
                    for(int i = 0 ; i < printQty ; i++){
                        sTime = s.format(new Date());
                        // Uses the same naming as the upload branch, but only the image is copied,
                        // into PHOTO_ORG_DIR.
                        strNewFileName = strTmp+"_rpt"+sTime+Integer.toString(i+1)+".jpg";
                        strNewFilePath = strSDPath+"/"+PHOTO_ORG_DIR+"/"+strNewFileName;
                        dstFile = new File(strNewFilePath);
                        copyFile(imageFile,dstFile);
                    }
                    if(!isSftpShareServiceRunning()){
                        Intent it=new Intent(ImageReSend.this, SftpShareService.class);
                        startService(it);
                    }
                    writeToAppLog(" send to SFTP for Print ");
                }
                // RESULT_OK is returned whether or not any copy succeeded, since copyFile reports
                // failures only to the log.
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Streams src into dst in 2048-byte chunks, creating or truncating dst; try-with-resources
     * closes both streams, and any IOException is logged rather than thrown. The source opens
     * first, so a missing source leaves dst untouched.
     */
    public void copyFile(File src, File dst) {
        writeToAppLog("copyFile src="+src.getAbsolutePath()+" dst="+dst.getAbsolutePath());
        try (FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            writeToAppLog("copyFile error e="+e.toString());
        }
    }
    /**
     * Scans every running service that ActivityManager returns for this exact class name and logs
     * the outcome either way.
     */
    private boolean isUploadServiceRunning() {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if ("com.valvodor.rain.UploadService".equals(runningServiceInfo.service
                    .getClassName())) {
                ret = true;
                writeToAppLog(" isUploadServingRunning - true");
                break;
            }
        }
        if (!ret)
            writeToAppLog(" isUploadServingRunning - false");
        return ret;
    }

    /**
     * Same scan as isUploadServiceRunning, matching the SftpShareService class name.
     */
    private boolean isSftpShareServiceRunning() {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if ("com.valvodor.rain.SftpShareService".equals(runningServiceInfo.service
                    .getClassName())) {
                ret = true;
                writeToAppLog(" isSftpShareServingRunning - true");
                break;
            }
        }
        if (!ret)
            writeToAppLog(" isSftpShareServingRunning - false");
        return ret;
    }

    /**
     * Appends a timestamped line that includes the zone offset and TAG to log/Application.log
     * under the app's external files dir; println plus the extra CRLF leaves a blank line between
     * entries. A file that cannot be opened, such as one in a missing log folder, drops the entry.
     */
    private void writeToAppLog(String msg) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String dateTime = s.format(new Date());
        File file = new File(getExternalFilesDir(null), "log/Application.log");
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(dateTime + ": "+ TAG + msg + "\r\n");
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
