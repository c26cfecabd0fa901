/*
 * Uploads queued photo and XML pairs to a server one pair at a time, then archives, deletes or
 * sets aside each pair. onCreate picks the storage root strSDPath and reads the keep setting from
 * preferences. onStartCommand runs uploadManager, which finds a .jpg with a same-named .xml,
 * stores both names in the shared fields strFileName and strXmlFileName, and starts an uploadImage
 * task. That task posts both files as one multipart request and turns the server's XML reply into
 * a status code. Its onPostExecute acts on the status and may call uploadManager again, so the
 * queue drains until no pair is left and the service stops itself.
 */
package com.valvodor.rain;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UploadService extends Service {
	/**
	 * The running or last upload task; onStartCommand reads its status so a start request during
	 * an upload does not launch a second task.
	 */
	private uploadImage uploader = null;
	private boolean bSaveToExtSD;
	private String strExtSDValvodorPath;
	/**
	 * Root for the photo queue folder, the dated archive folders and xmlProblem; set once in
	 * onCreate, from the preference path or from the app's external files directory.
	 */
	private String strSDPath;
	
	private static final String TAG = "PhptoTouch - UploadService ";
	/**
	 * Queue folder under strSDPath; its leading slash lets callers build paths as PHOTO_UPLOAD_DIR
	 * + "/" + name.
	 */
	private static String PHOTO_UPLOAD_DIR = "/photo";
	/**
	 * Prefix of archive folders; onPostExecute appends today's date as yyyy-MM-dd, and since there
	 * is no slash the folder sits beside the queue folder.
	 */
	private static String PHOTO_UPLOAD_DIR_OLD = "photo-";
	/**
	 * Names of the pair being uploaded; uploadManager sets both before starting a task, and that
	 * task reads them in the background and in onPostExecute.
	 */
	private String strFileName;
	private String strXmlFileName;
	/**
	 * Kept as a string and only compared with "8" in onPostExecute.
	 */
	private String strDaysKeepUploadPhoto;
	
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int HTTP_TIMEOUT = 10000; // timeout http transfer
	/**
	 * Broadcast action sent after each successful upload, carrying the remaining pair count in the
	 * extra "UploadCount".
	 */
	public static final String NEW_UPLOAD_DETECTED = "NEW_UPLOAD_DETECTED";

	@Override
	public void onCreate() {
		Context context = getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read only here, so later changes take effect only when the service is
		// created again.
		strDaysKeepUploadPhoto = sharedPref.getString("pref_days_keep_upload_file", "1");

		writeToAppLog("in onCreate");
		bSaveToExtSD = sharedPref.getBoolean("pref_save_photo_to_ext_sd", false);
		if(bSaveToExtSD) {
			strExtSDValvodorPath = sharedPref.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		}
		else
		{
			File strSD = getExternalFilesDir(null);
			strSDPath = strSD.getAbsolutePath();
		}
	}// onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		writeToAppLog("in onStartCommand");
		// A new scan starts only when no task exists or the previous one has finished; otherwise
		// the request just returns.
		if (uploader == null || uploader.getStatus() == AsyncTask.Status.FINISHED) {
			uploadManager();
		}
		// If the process is killed, the system restarts the service and redelivers the intent,
		// which triggers a fresh scan.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {}

	/**
	 * Takes the first .jpg in listing order whose .xml partner exists, starts one upload for it
	 * and returns; a .jpg without an .xml partner, and any other file, is skipped. The order of
	 * listFiles is not fixed, so which pair goes first depends on the file system.
	 */
	private void uploadManager() {
		File valvodorDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		
		final File[] list = valvodorDir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read, so there is nothing
		// to upload.
		if (list == null) {
			stopSelf();
			return;
		}
			writeToAppLog("in uploadManager");
		if(list.length>0){
			writeToAppLog("in uploadManager list.lemgth=" + list.length);
			int i = 0;
			for (i = 0; i < list.length; i++) {
				String strName = list[i].getName(); 
					writeToAppLog("upload folder files strName=" + strName);
					if (strName.endsWith(".jpg")) {
					// Drops the four characters ".jpg" to get the base name, e.g. "img01.jpg"
					// becomes "img01" and the partner looked for is photo/img01.xml.
					String strTest = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
					File xmlFile = new File(strSDPath, PHOTO_UPLOAD_DIR+"/"+ strTest +".xml");
					if (xmlFile.exists()) {
						writeToAppLog(" xml file=" + xmlFile.getAbsolutePath());
						// set the filename to the first one
						strXmlFileName = xmlFile.getName();
						strFileName = strName;
						uploader = new uploadImage();
						uploader.execute();
						break;
					}
					
					writeToAppLog(" xml file=" + xmlFile.getAbsolutePath() + " not exist");
				}
			}//for
			// i reaches list.length only if the loop ran out without a break, meaning no complete
			// pair was found; after a break the service stays alive for the task.
			if(i==list.length)
			{
				stopSelf();
			}
		}
		else {
			writeToAppLog("else <0 list.length=" + list.length);
			stopSelf();
		}
	}
	/**
	 * Status values: 0 success, 1 server reported an error, 2 bad URL, 3 I/O failure, 4 parser
	 * setup failure, 5 parse or any other exception, 6 HTTP 400, and 99 is kept for any other
	 * response code or a 200 reply whose root has no children.
	 */
	private class uploadImage extends AsyncTask<String, String, Integer> {
		private int status = 99;
		
		@Override
		protected Integer doInBackground(String... upload) {
			FileInputStream fileInputStream = null;
			FileInputStream fileInputStream2 = null;
			DataOutputStream dos = null;
			try {
				// Each publishProgress passes one message to onProgressUpdate on the main thread,
				// which appends it to the log.
				publishProgress(" - Uploading image: " + strFileName);

				// Setup variables
				URL uploadurl = new URL(getString(R.string.upload_url));
				publishProgress(" - Upload Url: " + uploadurl.toString());
				getString(R.string.upload_fa);
				String lineEnd = "\n"; // line separator in the POST body
				String twoHyphens = "--"; // prefix of the boundary lines
				String boundary = "photoTouchRainBoundary2011"; // To seperate
																// files in the
																// POST
																// statement
				// Check for the sdcard.
				File sdcard = getExternalFilesDir(null);
				// Only logs; the files are still read from strSDPath whatever this returns.
				if (sdcard == null) {
					publishProgress(" - File path is NULL; Disable USB Drive Sharing");
				}
				
				// Point to the files to be sent
				File imgData = new File(strSDPath,PHOTO_UPLOAD_DIR +"/" + strFileName);
				publishProgress(" - image Data for : " + imgData.getAbsolutePath());
				File xmlData = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strXmlFileName);
				publishProgress(" - xml Data for : " + xmlData.getAbsolutePath());

				// Open a connection to the server
				HttpURLConnection httpConn = (HttpURLConnection) uploadurl.openConnection();
				httpConn.setConnectTimeout(HTTP_TIMEOUT);
				httpConn.setReadTimeout(HTTP_TIMEOUT);
				httpConn.setDoInput(true); // Allow input from the server
				httpConn.setDoOutput(true); // Allow output to the server
				httpConn.setUseCaches(false); // Disable caching.
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				// The boundary here must equal the one written between parts, or the server cannot
				// split the body.
				httpConn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

				// Getting the output stream commits the request headers, so every header has to be
				// set above this line.
				dos = new DataOutputStream(httpConn.getOutputStream());

				// Sending the XML data page
				publishProgress(" - SendingXML: " + strXmlFileName);
				// Each part is "--boundary", a disposition line, a content type line and a blank
				// line, then the raw file bytes; lines end with "\n".
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: post-data; name='datafile'; filename='" + strXmlFileName + "';");
				dos.writeBytes(lineEnd);
				dos.writeBytes("Content-Type: text/xml;");
				dos.writeBytes(lineEnd);
				dos.writeBytes(lineEnd);

				// Create the variables for transfer
				fileInputStream = new FileInputStream(xmlData);
				// The buffer is sized to the whole file but each read asks for at most 2048 bytes;
				// a 5000-byte file goes out as 2048, 2048 and 904 bytes, then a zero-length read
				// ends the loop. An empty file writes no bytes.
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 2048;
				byte[] buffer = new byte[bytesAvailable];
				bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
				int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

				// Read file
				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesAvailable);
					bytesAvailable = fileInputStream.available();
					bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
					publishProgress(" - Sending Xml Part: " + new String(buffer));
				}

				// End of the xml part.
				dos.writeBytes(lineEnd);
				fileInputStream.close();
				publishProgress(" - Finished Sending: " + strXmlFileName);

				// Sending the image data
				publishProgress(" - Sending img file : " + strFileName);
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: post-data; name='imgfile'; filename='" + strFileName + "';");
				dos.writeBytes(lineEnd);
				dos.writeBytes("Content-Type: image/jpeg;");
				dos.writeBytes(lineEnd);
				dos.writeBytes(lineEnd);
				fileInputStream2 = new FileInputStream(imgData);
				bytesAvailable = fileInputStream2.available();
				maxBufferSize = 2048;
				buffer = new byte[bytesAvailable];
				bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream2.read(buffer, 0, bytesAvailable);

				// Read file
				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesAvailable);
					bytesAvailable = fileInputStream2.available();
					bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream2.read(buffer, 0, bytesAvailable);
				}

				// End of the image part.
				dos.writeBytes(lineEnd);
				fileInputStream2.close();
				publishProgress(" - Finished Sending Img: " + strFileName);

				// The closing delimiter "--boundary--" marks the end of the multipart body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				dos.flush();
				// Closing the stream completes the request body; the response can only be read
				// after this.
				dos.close();

				// Receive and parse the response.
				publishProgress("- Getting Response...");
				// Blocks until the server answers or the read timeout expires, which raises an
				// IOException and gives status 3.
				int code = httpConn.getResponseCode();
				String msg = httpConn.getResponseMessage();
				publishProgress(" - response code/message " + Integer.toString(code) + '/' + msg);
				// The reply is expected to be XML with a status element whose text is OK on
				// success, or a message element describing the error. A missing element throws a
				// NullPointerException that ends in the general catch as status 5.
				if (code == HttpURLConnection.HTTP_OK) {

					InputStream inStream = httpConn.getInputStream();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = factory.newDocumentBuilder();
					Document doc = db.parse(inStream);
					Element docEle = doc.getDocumentElement();

					if (docEle.hasChildNodes()) {
						String error = docEle.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();
						if (error.equalsIgnoreCase("OK")) {
							publishProgress(" - Upload Successful for image: " + strFileName);
							status = 0;
						}
						else {
							msg = docEle.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
							publishProgress(" - Error Uploading File: " + msg);
							status = 1;
						}
					} else {
						publishProgress(" - Bad XML File: (message coming soon)");
					}
				} else if(code == HttpURLConnection.HTTP_BAD_REQUEST) {
					status = 6;
					publishProgress(" - Bad XML File: (message coming soon)" + " status=" + status);
				}
			} catch (MalformedURLException e) {
				status = 2;
				publishProgress(" - status=2" + " MalformedURLException e = " + e.toString());
			} catch (IOException e) {
				status = 3;
				publishProgress(" - status=3" + " IOException e = " + e.toString());
			} catch (ParserConfigurationException e) {
				status = 4;
				publishProgress(" - status=4" + " ParserConfigurattionException e = " + e.toString());
			} catch (SAXException e) {
				status = 5;
				publishProgress(" - status=5" + " SAXException e = " + e.toString());
			} catch (Exception e) {
				status = 5;
				publishProgress(" - status=5" + " Exeption  e = " + e.toString());
			} finally {
				// Streams that were already closed are closed again here; closeQuietly skips null
				// ones, such as when a failure happened before they were opened, and ignores close
				// errors.
				closeQuietly(fileInputStream);
				closeQuietly(fileInputStream2);
				closeQuietly(dos);
			}
			return status;
		} // Do in the backgound

		// Log the progress messages
		protected void onProgressUpdate(String... parameters) {
			// Only the first argument is logged, since each publishProgress call sends one
			// message.
			writeToAppLog(parameters[0]);
		}

		// Handle message when done
		protected void onPostExecute( Integer result ) {
		    // Reads the status field, which holds the same value doInBackground returned.
		    if (status == 0) {
		    	int intLength;
		    	// A setting of "8" deletes both uploaded files; any other value moves them into
		    	// the dated archive folder.
		    	if(!strDaysKeepUploadPhoto.equalsIgnoreCase("8")) {
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    		String formattedDate = sdf.format(new Date());
			    	File photoDir = new File(strSDPath, PHOTO_UPLOAD_DIR_OLD + formattedDate);
			    	if(!photoDir.exists()){
			    		photoDir.mkdir();
			    	}
			    	
		    		// move files to photo dir
		    		String strPath = photoDir.getAbsolutePath();

		    		// move xml
					File dFrom = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strXmlFileName);
					File dTo = new File(strPath, strXmlFileName);

					// The test covers the whole absolute path, so "_rpt" anywhere in it, the root
					// included, causes deletion instead of a move.
					if(dFrom.getAbsolutePath().contains("_rpt")) {
						// this is a report so trash it
						dFrom.delete();
					}
					else {
						// move xml
						dFrom.renameTo(dTo);
					}
					
					// move jpg
					dFrom = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strFileName);
					dTo = new File(strPath, strFileName);

					if(dFrom.getAbsolutePath().contains("_rpt")) {
						// this is a report so trash it
						dFrom.delete();
					}
					else {
						// move jpg
						dFrom.renameTo(dTo);
					}
					writeToAppLog(" onPostExecute strFileName=" + strFileName + " has uploaded");
				}
				else {
					// delete files
					File dFrom = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strXmlFileName);
					if(dFrom.exists()) {
						dFrom.delete();
					}
					dFrom = new File(strSDPath,PHOTO_UPLOAD_DIR +"/" + strFileName);
					if(dFrom.exists()) {
						dFrom.delete();
					}
					writeToAppLog(" onPostExecute strFileName=" + strFileName + " has uploaded and deleted");
				}

				// Halving the entry count gives pairs, e.g. 5 remaining entries report 2; unpaired
				// files are counted too.
				File[] list = new File(strSDPath,PHOTO_UPLOAD_DIR).listFiles();
				intLength = list.length / 2;
				String str = intLength + " Image to Upload";
				writeToAppLog(" onPostExecute ststus=0 string=" + str);
				Intent intent = new Intent(NEW_UPLOAD_DETECTED);
				intent.putExtra("UploadCount", intLength);
				sendBroadcast(intent);
				// Starts the next pair; uploadManager only launches a new task and returns, so
				// calls do not nest.
				uploadManager();
	    	}
	    	else if (status == 6) {
//				Process the xmlProblems
		    	String strCode = "";
		    	
		    	
		    	// Folder beside the queue that holds pairs the server rejected with HTTP 400.
		    	File fProblems = new File(strSDPath, "xmlProblem");
		    	if(!fProblems.exists()){
		    		fProblems.mkdir();
		    	}
		    	
	    		String strPath = fProblems.getAbsolutePath();

		    	// read code in xml
				File dFrom = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strXmlFileName);
				
				// Reads the text of the first code element in the local XML; on a parse failure or
				// a missing element the exception is printed and strCode keeps its initial value.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				try {
					db = factory.newDocumentBuilder();
					Document doc = db.parse(dFrom);
					Element docEle = doc.getDocumentElement();
					strCode = docEle.getElementsByTagName("code").item(0).getTextContent();
					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
				writeToAppLog(" strCode=" + strCode);
				// Only a pair whose xml has no code text is moved to xmlProblem and followed by
				// the next upload. Otherwise the files stay in place and the service stops.
				if (strCode.equalsIgnoreCase("")) {
					writeToAppLog(" strCode empty");
			    	// move xml
					File dTo = new File(strPath, strXmlFileName);
					dFrom.renameTo(dTo);
					// move jpg
					dFrom = new File(strSDPath, PHOTO_UPLOAD_DIR +"/" + strFileName);
					dTo = new File(strPath, strFileName);
					dFrom.renameTo(dTo);
					uploadManager();
				} else stopSelf();
    		}
    		else {
    			// Any other status logs the queue size and stops; the pair stays in the queue and
    			// will be tried again on the next start.
    			File[] list = new File(strSDPath,PHOTO_UPLOAD_DIR).listFiles();
        		int intLength = list.length / 2;
        		String str = intLength + " Image to Upload";
    			writeToAppLog(" onPostExecute status=" + status + " str=" + str);
				// status <> 0 and uploading failed
        		stopSelf();
    		}
		}// postExcute
	}// uploadImage

	/**
	 * Closes c if not null and swallows any IOException from the close.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Reads one byte at a time to end of stream and decodes with the platform default charset; on
	 * an IOException the bytes read so far are discarded.
	 */
	private String readStream(InputStream is) {
		String text = "";
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
			text = bo.toString();
		} catch (IOException e) {}
		return text;
	}

	/**
	 * Logs each .jpg name and returns the count of every entry in the queue folder, not only the
	 * photos.
	 */
	private int findPhoto() {
		File valvodorDir = new File(strSDPath, PHOTO_UPLOAD_DIR);
		final File[] list = valvodorDir.listFiles();

		if(list.length>0){
			int i = 0;
			for (i = 0; i < list.length; i++) {
				String strName = list[i].getName(); 
					if (strName.endsWith(".jpg")) {
					String strTest = strName.substring(0, strName.length()-4);
					writeToAppLog(" jpg file=" + strName);
				}
			}
		}
		return list.length;
	}
	/**
	 * Appends one timestamped line with milliseconds and zone to log/Application.log under the
	 * app's external files directory, opening and closing the file on each call. The message ends
	 * with "\r\n" before println adds its own line break. If the file cannot be opened, the stack
	 * trace is printed and the message is not written.
	 */
	private void writeToAppLog(String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		String formattedDate = sdf.format(new Date());
		
		File appLog = new File(getExternalFilesDir(null), "log/" + "Application.log");
		try {
			try {
				FileOutputStream fos = null;
				// AppLog
				fos = new FileOutputStream(appLog, true);
				PrintWriter pw = new PrintWriter(fos);
				pw.println(formattedDate + ": "+ TAG + msg +  "\r\n");
				pw.flush();
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch ( Throwable e) {
			throw e;
		}
	}
	
}
