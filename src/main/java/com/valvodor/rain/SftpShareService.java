/*
 * Uploads the .jpg files waiting in a local photoOrg folder to an SFTP server, one file per
 * background task, and then moves or deletes each local copy. Each start command runs
 * sendThroughSftpManager, which reloads the SFTP settings, stores the first .jpg name in
 * strImgFileName and starts a sendThroughSftp task. That task uploads the file under a .tmp name
 * and renames it on the server. Its onPostExecute then clears the local file, broadcasts how many
 * entries remain and calls the manager again, so the chain ends only when no .jpg is left or an
 * upload fails, and the service then stops itself. Each step is appended to Application.log, and
 * server host keys are pinned through useKnownHosts.
 */
package com.valvodor.rain;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SftpShareService extends Service {

    /**
     * Action of the broadcast sent after each successful upload; its extra "SftpSharedCount" holds
     * the number of entries still in the photo folder, non-jpg files included.
     */
    public static final String NEW_UPLOAD_DETECTED = "NEW_UPLOAD_DETECTED";

    private static final String TAG = "PhptoTouch - SftpShareService ";
    private static String PREF_SFTP_HOST_IP = "pref_sftp_host_ip";
    private static String PREF_SFTP_USERNAME = "pref_sftp_username";
    private static String PREF_SFTP_PASSWORD = "pref_sftp_password";
    private static String PREF_SFTP_WORKING_DIR = "pref_sftp_working_dir";
    /**
     * The leading slash does no harm, because File(parent, "/photoOrg") still resolves under
     * parent.
     */
    private static String PHOTO_ORG_DIR = "/photoOrg";
    /**
     * Prefix of the archive folder; onPostExecute appends the current day in yyyy-MM-dd form and
     * creates the folder beside photoOrg.
     */
    private static String PHOTO_ORG_DIR_OLD = "photoOrg-";

    /**
     * Read only in onCreate. A value of "8" makes onPostExecute delete uploaded files, and any
     * other value archives them.
     */
    private String strDaysKeepOriginalPhoto;
    private boolean bSaveToExtSD;
    /**
     * Root for both photoOrg and the dated archive folders. It is either the external SD path from
     * preferences or the app's external files directory.
     */
    private String strSDPath;
    private String strExtSDValvodorPath;

    private String strSftpHostIp;
    private String strSftpUsername;
    private String strSftpPassword;
    private String strSftpWorkingDir;
    private String strSftpPort;
    /**
     * Name of the .jpg being uploaded. The manager sets it before starting the task, and the task
     * reads it both in the background and in onPostExecute, so it must not change while a task is
     * running.
     */
    private String strImgFileName;
    private sendThroughSftp sendThroughSftpLoader;

    public SftpShareService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.writeToAppLog(" in onCreate");
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strDaysKeepOriginalPhoto = prefs.getString("pref_days_keep_original_file", "1");
        this.bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);
        if ( this.bSaveToExtSD ) {
            this.strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
            this.strSDPath = this.strExtSDValvodorPath;
        } else {
            File f = getExternalFilesDir(null);
            this.strSDPath = f.getAbsolutePath();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendThroughSftpManager();
        return START_REDELIVER_INTENT;
        // after onCreate exectute onStartCommand 
    }

    /**
     * Starts at most one upload per call and returns at once. The next call comes from
     * onPostExecute after the previous file has left photoOrg, so each pass picks up a new file.
     */
    private void sendThroughSftpManager() {
        // send file to Host one by one, use onpostexecute to send next one

        File ftpFolder = new File(strSDPath, PHOTO_ORG_DIR);
        final File[] filesToftp = ftpFolder.listFiles();

        int iCount;
        String strNth;
        iCount = filesToftp.length;
        strNth = " in sendThroughSftpManager list.length=";
        this.writeToAppLog(strNth+iCount);

        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        strSftpHostIp = prefs.getString(PREF_SFTP_HOST_IP, "");
        strSftpUsername = prefs.getString(PREF_SFTP_USERNAME, "");
        strSftpPassword = prefs.getString(PREF_SFTP_PASSWORD, "");
        strSftpWorkingDir = prefs.getString(PREF_SFTP_WORKING_DIR, "");
        // The port stays a string here. The task converts it with Integer.valueOf when it opens
        // the session.
        this.strSftpPort = prefs.getString(CDefPref.PREF_SFTP_PORT, "22");
        this.writeToAppLog(" strSftpHostIP="+this.strSftpHostIp);
        this.writeToAppLog(" strSftpWorkingDir="+strSftpWorkingDir);
        this.writeToAppLog(" strSftpPort="+this.strSftpPort);
        // With no host or working directory set, the method returns before any upload starts.
        if ( strSftpHostIp.isEmpty() || strSftpWorkingDir.isEmpty() ) {
            this.writeToAppLog("HostIP or Working Dir is empty. Please go to Setting enter Sftp Info");
            return ;
        }
        // The check above guarantees a non-empty string, so charAt is in range. Only one trailing
        // slash is removed, so "/upload/" becomes "/upload".
        char lastC = strSftpWorkingDir.charAt(strSftpWorkingDir.length()-1);
        if ( lastC == '/' ) {
            strSftpWorkingDir = strSftpWorkingDir.substring(0, strSftpWorkingDir.length() - 1);
            this.writeToAppLog(" in strSftpWorkingDir last char is / and deleted it str="+strSftpWorkingDir);
        }

        if (filesToftp.length > 0) {

             String strFName;
             // Files are scanned in listFiles order. The ".jpg" test is case-sensitive, so a name
             // ending in ".JPG" is logged and skipped.
             for(int i=0;i<filesToftp.length; i++)
             {
                 strFName = filesToftp[i].getName();
                 this.writeToAppLog("before ftp folder files strName="+strFName);
                 if ( strFName.endsWith( ".jpg") ) {
                     strImgFileName = strFName;
                     sendThroughSftpLoader = new sendThroughSftp();
                     sendThroughSftpLoader.execute();
                     return;
                 } else {
                     this.writeToAppLog("non jpg, ftp folder files strName="+strFName);
                 }
             }   // for(int i
             // Reached when the folder holds entries but none of them ends in ".jpg".
             this.stopSelf();
        } else {
             this.stopSelf();
        }
    }

    /**
     * status starts at 99 and becomes 0 only after both the upload and the rename succeed. Every
     * exception path leaves it at 99, which onPostExecute treats as failure.
     */
    private class sendThroughSftp extends AsyncTask<String, String, Integer> {
        int status = 99; // 0 = success
        String strIOErrorMsg;
        String strSub="";
        String strFileName="";

        Session session =null;
        Channel channel = null;
        ChannelSftp channelSftp = null;

        @Override
        protected Integer doInBackground(String... arg0) {
            publishProgress(" - sendThroughSftp ");
            try {
                // Drops the four characters ".jpg" to build the temporary name; for example,
                // "IMG1.jpg" becomes "IMG1" and then "IMG1.tmp".
                strSub = strImgFileName.substring(0, strImgFileName.length() - 4);
                strFileName = strSub + ".tmp";
                File file = new File(strSDPath, PHOTO_ORG_DIR + "/" + strImgFileName);
                String strFilePath = file.getAbsolutePath();

                publishProgress(" in doInBackground");
                JSch jsch = new JSch();
                publishProgress(" after new JSch()");
                session = jsch.getSession(strSftpUsername, strSftpHostIp, Integer.valueOf(strSftpPort));
                if ( session == null ) {
                    publishProgress("session=null");
                } else {
                    publishProgress("session create OK");
                }
                int no = session.getTimeout();
                publishProgress("timeout="+no);
                // Socket timeout in milliseconds, set before connect so that it applies to the
                // handshake and to later reads.
                session.setTimeout(10000);
                session.setPassword(strSftpPassword);
                // Must come before connect, because JSch checks the host key during the handshake.
                useKnownHosts(SftpShareService.this, jsch, session);
                session.connect();
                writeToAppLog("Host connected.");
                channel = session.openChannel("sftp");
                channel.connect();
                writeToAppLog("sftp channel opened and connected.");
                channelSftp = (ChannelSftp) channel;

                // After this cd, the put and rename below use names relative to the working
                // directory.
                channelSftp.cd(strSftpWorkingDir);
                FileInputStream fisUpload = new FileInputStream(file);
                try {
                    // Writing to the .tmp name first means the final .jpg name appears on the
                    // server only once every byte has been written.
                    channelSftp.put(fisUpload, strFileName);
                } finally {
                    try {
                        fisUpload.close();
                    } catch (IOException eClose) {
                        eClose.printStackTrace();
                    }
                }
                channelSftp.rename(strFileName, strImgFileName);
                publishProgress(" File transfered successfully to host.");
                status = 0;

            } catch (IOException e) {
                e.printStackTrace();
                strIOErrorMsg = "status= -1 \r\n" + e.toString();
                publishProgress(" FileNotFoundException error=" + e.toString() + " status=" + status);

                try {
                    if ( channel!=null ) {
                        channel.disconnect();
                        channel = null;
                    }
                    if ( session!=null ){
                        session.disconnect();
                        session = null;
                    }
                    if ( channelSftp!=null ) {
                        channelSftp.exit();
                        channelSftp = null;
                    }
                }catch (Exception e2) {
                    strIOErrorMsg = "status= -2 \r\n" + e2.toString();
                    publishProgress(" Exception error=" + e2.toString() + " status=" + status);
                }
            } catch (SftpException e) {
                e.printStackTrace();
                strIOErrorMsg = "status= -3 \r\n" + e.toString();
                publishProgress(" SftpException error=" + e.toString() + " status=" + status);
                try {
                    if ( channel!=null ) {
                        channel.disconnect();
                        channel = null;
                    }
                    if ( session!=null ){
                        session.disconnect();
                        session = null;
                    }
                    if ( channelSftp!=null ) {
                        channelSftp.exit();
                        channelSftp = null;
                    }
                }catch (Exception e2) {
                    strIOErrorMsg = "status= -4 \r\n" + e2.toString();
                    publishProgress(" Exception error=" + e2.toString() + " status=" + status);
                }
            } catch (JSchException e) {
                if ( channel!=null ) {
                    channel.disconnect();
                    channel = null;
                }
                if ( session!=null ) {
                    session.disconnect();
                    session = null;
                }
                if ( channelSftp!=null ) {
                    channelSftp.exit();
                    channelSftp = null;
                }
                strIOErrorMsg = "status= -5 \r\n" + e.toString();
                publishProgress(" JschException error=" + e.toString() + " status=" + status);
            } finally {
                if ( channelSftp!=null ) {
                    channelSftp.exit();
                    channelSftp = null;
                    publishProgress("sftp Channel exited.");
                }
                if ( channel!=null ) {
                    channel.disconnect();
                    channel = null;
                    publishProgress("Channel disconnected.");
                }
                if ( session!=null ) {
                    session.disconnect();
                    session = null;
                    publishProgress("Host Session disconnected.");
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // after sending one image file to server, move or delete the local photo file, then send the next image file to server.
            if ( status == 0) {
                // Runs on the main thread with the field status; result carries the same value.
                if (strDaysKeepOriginalPhoto.equalsIgnoreCase("8")) {
                    File file = new File(strSDPath, PHOTO_ORG_DIR + "/" + strImgFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    writeToAppLog(" onPostExecute strFileName=" + strFileName + " has send to SFTP server and deleted");
                } else {
                    // Uses the default locale, so the folder name follows the device's digits.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStr = s.format(new Date());

                    File direct = new File(strSDPath, PHOTO_ORG_DIR_OLD + dateStr);
                    if (!direct.exists()) {
                        writeToAppLog(" direct not exist ditpth=" + direct.getAbsolutePath());
                        if (direct.mkdir()) {
                            //directory is created;
                            writeToAppLog(" dir create OK dir=" + direct.getAbsolutePath());
                        } else {
                            writeToAppLog(" can not create dir dir=" + direct.getAbsolutePath());
                        }
                    }

                    String photoOldDir = direct.getAbsolutePath();
                    writeToAppLog(" photoOldDir=" + photoOldDir);

                    File fileFrom = new File(strSDPath, PHOTO_ORG_DIR + "/" + strImgFileName);
                    // Matches "_rpt" anywhere in the absolute path, including within strSDPath,
                    // not just in the file name.
                    if ( fileFrom.getAbsolutePath().contains("_rpt")  ) {  // report file
                        fileFrom.delete(); // it is report file, no need to copy to old dir, just delete it.
                        writeToAppLog(" file=" + fileFrom.getAbsolutePath() + " deleted");
                    } else {
                        // The file keeps its name inside the dated folder, for example
                        // photoOrg-<day>/IMG1.jpg.
                        File fileTo = new File(photoOldDir, strImgFileName);
                        writeToAppLog(" fileFrom=" + fileFrom.getAbsolutePath());
                        writeToAppLog(" fileTo=" + fileTo.getAbsolutePath());

                        fileFrom.renameTo(fileTo); // 1.mv sourcefile destPath/picturefolder/filename, sourcefile and filename same
                    }
                    writeToAppLog(" onPostExecute strFileName=" + strFileName + " has send to SFTP server");
                }

                // check photoOrg dir
                File ftpFolder = new File(strSDPath, PHOTO_ORG_DIR);
                // Counts every entry left in photoOrg, including non-jpg files that will never be
                // uploaded.
                File[] FTPFiles = ftpFolder.listFiles();
                int ftpFileCount = FTPFiles.length;
                String toWrite = ftpFileCount + " Image to Send";
                writeToAppLog(" onPostExecute ststus=0 string=" + toWrite);

                Intent intent = new Intent(NEW_UPLOAD_DETECTED);
                intent.putExtra("SftpSharedCount", ftpFileCount);
                sendBroadcast(intent);
                // Continues the chain. The manager reloads settings, rescans the folder and either
                // starts the next task or stops the service.
                sendThroughSftpManager();
            } else {
                // On failure the local file stays in photoOrg, so a later start command will try
                // it again.
                File ftpFolder = new File(strSDPath, PHOTO_ORG_DIR);
                File[] FTPFiles = ftpFolder.listFiles();
                int ftpFileCount = FTPFiles.length;
                String toWrite = ftpFileCount + " Image to Send";
                writeToAppLog(" onPostExecute status=" + status + " str=" + toWrite);
                stopSelf();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            writeToAppLog(values[0]);
        }
    }

    /**
     * Builds a non-cancelable dialog with one OK button that closes it, placed at the bottom of
     * the screen.
     */
    private void errorMsgAlert(String strMsg) {

        writeToAppLog(" -errorMsgAlert strMsg="+strMsg);
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("SFTP Error");
        ad.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = ad.create();
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.show();
    }

    /**
     * Opens the log in append mode on every call and closes it afterwards. If the file cannot be
     * opened, for example because the log directory is missing, the entry is dropped and the stack
     * trace is printed.
     */
    private void writeToAppLog(String strDetail) {

        // The Z pattern adds the zone offset, such as +0100, after the milliseconds.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US); // SSSZ include milliseconds
        String format = s.format(new Date());
        File android_data = getExternalFilesDir(null);
        String strAppLogPathName = "log/" +"Application.log";
        File logFile = new File(android_data, strAppLogPathName);
        try {
            FileOutputStream outFile = new FileOutputStream(logFile, true);
            PrintWriter printWriter = new PrintWriter(outFile);
            String toFile = format+": "+TAG + strDetail + "\r\n";
            // println adds a line separator after the "\r\n" already in toFile, so each entry is
            // followed by an empty line.
            printWriter.println(toFile);
            printWriter.flush();
            printWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points jsch at the app's known_hosts, which this service and SftpSettingActivity's server
     * check share. "no" keeps the key a host first shows (JSch writes only to a file that exists),
     * and from then on "yes" refuses the host if it shows another key.
     */
    static void useKnownHosts(Context context, JSch jsch, Session session) throws IOException, JSchException {
        File knownHosts = new File(context.getFilesDir(), "known_hosts");
        // Does nothing if the file already exists. Creating it up front lets JSch record a
        // first-seen key.
        knownHosts.createNewFile();
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
        String strKnownHost = session.getPort() == 22 ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
        // A null key type returns every stored key for that host entry. Any match means the host
        // has been seen before, so strict checking is turned on.
        session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(strKnownHost, null).length > 0 ? "yes" : "no");
    }
}
