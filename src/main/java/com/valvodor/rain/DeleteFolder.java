/*
 * Lists the subfolders of the storage directory whose names start with "photo-", "xmlProblem" or
 * "photoSmb-", lets the user tick several of them, and deletes the ticked ones along with their
 * files. onCreate picks the base directory from shared preferences, fills strFolderList (which
 * backs folderAdapter) and wires three listeners. The item-click listener rebuilds a
 * comma-separated confirmation text from the checked positions. The Delete button calls
 * deleteFolder for each checked position, then rescans the directory into the same list with the
 * same prefix rules. Each step appends a timestamped line to log/Application.log.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DeleteFolder extends Activity{
	private static final String TAG = "PhptoTouch - DeleteFolder";
	/**
	 * Name of the folder at the most recently read checked position; written by both the
	 * item-click and Delete listeners.
	 */
	private String strSelectItem;
	/**
	 * Comma-joined names of all checked folders; reset to an empty string on every item click.
	 */
	private String strSelectAllItem;
	/**
	 * Base directory for both scanning and deleting, fixed once in onCreate.
	 */
	private String strSDPath;
	private boolean bSaveToExtSD;
	private String strExtSDValvodorPath;
	private Context context;
	private ListView deleteFolderListView;
	private ArrayAdapter<String> folderAdapter;
	/**
	 * Backing list of folderAdapter, cleared and refilled in place, so the adapter shows the new
	 * contents after notifyDataSetChanged.
	 */
	private ArrayList<String> strFolderList;
	private ArrayList<String> strAllFilesList;	
	private TextView tvSelectedItem;
	private Button btnCancel;
	private Button btnDelete;
	/**
	 * Row count used as the loop bound over checked positions; refreshed after each fill of the
	 * list.
	 */
	private int totalListItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletefolder);
		writeToAppLog(" - onCreat() ");
		context = getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// With the default false, the app-specific external files directory is used unless the
		// preference has been set.
		bSaveToExtSD = prefs.getBoolean("pref_save_photo_to_ext_sd", false);

		if (bSaveToExtSD){
			strExtSDValvodorPath = prefs.getString("pref_ext_sd_valvodor_path", "");
			strSDPath = strExtSDValvodorPath;
		} else {
			File sdFile = getExternalFilesDir(null);
			strSDPath = sdFile.getAbsolutePath();
		}
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnDelete = (Button)findViewById(R.id.btnDelete);
		tvSelectedItem = (TextView)findViewById(R.id.deleteFolderSelected);
		deleteFolderListView = (ListView)findViewById(R.id.deleteFolderListView);
		strFolderList = new ArrayList<String>();
		strAllFilesList = new  ArrayList<String>();
		// The adapter holds strFolderList itself, so later add and clear calls on the list change
		// what is displayed.
		folderAdapter = new ArrayAdapter<String>(DeleteFolder.this, R.layout.simple_list_item_multiple_choice_a,	strFolderList);
		deleteFolderListView.setAdapter(folderAdapter);
		
		int listLength = 0;
		File files = new File(strSDPath);
		
		// Collect the photo-, xmlProblem and photoSmb- folders
		File[] list = files.listFiles();
		// listFiles gives null when the path is not a readable directory; the empty array makes
		// the loop a no-op and leads to "No folder to delete".
		if (list == null) list = new File[0];
		for (int i = 0; i < list.length; i++)	{
			String str = list[i].getName();
			// Names shorter than six characters are skipped, so substring(0, 6) cannot throw. The
			// six-character prefix then selects one of three case-insensitive checks.
			if (str.length()>5){
				String strSub = str.substring(0, 6);
				writeToAppLog(" sub=" + strSub);
				if (strSub.equalsIgnoreCase("photo-")) {
					strFolderList.add(str);
					writeToAppLog(" folderList =" + str);				
				} else if (strSub.equalsIgnoreCase("xmlPro")){
					// Requires at least one character after the prefix, so a folder named exactly
					// "xmlProblem" (length 10) is not listed.
					if (str.length()>10){
						if (str.substring(0, 10).equalsIgnoreCase("xmlProblem")){
							strFolderList.add(str);
							writeToAppLog(" folderList =" + str);							
						}
					}
				} else if (strSub.equalsIgnoreCase("photoS")){
					writeToAppLog(TAG + " 1 str=" + str);
					if (str.length()>9){
						if (str.substring(0, 9).equalsIgnoreCase("photoSmb-")){
							writeToAppLog(" 2 str=" + str);
							strFolderList.add(str);
							writeToAppLog(" folderList =" + str);							
						}
					} 
				}
				
			}
		}			
		folderAdapter.notifyDataSetChanged();
		listLength = strFolderList.size();
		
		// Only the empty case sets this text here; otherwise the view keeps its layout text until
		// a row is clicked.
		if (listLength==0){
			tvSelectedItem.setText("No folder to delete");	
		} 
		
		totalListItems = deleteFolderListView.getCount();
		
		deleteFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3){
				SparseBooleanArray checked = deleteFolderListView.getCheckedItemPositions();
				totalListItems = deleteFolderListView.getCount();
				strSelectAllItem = "";
				
				// Walks positions in list order, not click order. With
				// ["photo-a","photo-b","photo-c"] and rows 0 and 2 checked, the text becomes
				// "Delete photo-a,photo-c?"; with nothing checked it becomes "Delete ?".
				for (int i = 0; i < totalListItems; i++) {
					if (checked.get(i)) {
						strSelectItem = strFolderList.get(i);
						if (strSelectAllItem == "") {
							strSelectAllItem = strSelectItem;
						} else {
							strSelectAllItem = strSelectAllItem + "," + strSelectItem;
						}
					}					
				}
				
				tvSelectedItem.setText("Delete " + strSelectAllItem + "?");
				writeToAppLog(" onItemClick strSelectItem = " + strSelectItem + " posiion=" + position + " Delete: " + strSelectAllItem + "?");
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			// Result of the most recent deleteFolder call.
			boolean ret;
			
			@Override
			public void onClick(View v){
				SparseBooleanArray checked = deleteFolderListView.getCheckedItemPositions();
		
				// Indices into strFolderList match list positions, because the list is not changed
				// between the last rebuild and this loop.
				for (int i = 0; i < totalListItems; i++) {
					if (checked.get(i)) {
						strSelectItem = strFolderList.get(i);
						ret = deleteFolder(strSelectItem);
						// The status text is overwritten for each folder, so only the last
						// successful deletion stays visible.
						if (ret) {
							tvSelectedItem.setText(strSelectItem + " deleted");
							writeToAppLog(" btnDelete " + strSelectItem + " deleted");
						}
					}
				}
	
				// Rebuild the folder list after deleting
				strFolderList.clear();
				checked.clear();
				// The rescan drops the deleted folders and keeps any folder whose delete failed.
				File files = new File(strSDPath);
				
				File[] list = files.listFiles();
				if (list == null) list = new File[0];
				for (int i = 0; i < list.length; i++)	{
					String str = list[i].getName();
					if (str.length()>5){
						String strSub = str.substring(0, 6);
						writeToAppLog(" sub=" + strSub);
						if (strSub.equalsIgnoreCase("photo-")) {
							strFolderList.add(str);
							writeToAppLog(" folderList =" + str);				
						} else if (strSub.equalsIgnoreCase("xmlPro")){
							if (str.length()>10){
								if (str.substring(0, 10).equalsIgnoreCase("xmlProblem")){
									strFolderList.add(str);
									writeToAppLog(" folderList =" + str);							
								}
							}
						} else if (strSub.equalsIgnoreCase("photoS")){
							writeToAppLog(" 1 str=" + str);
							if (str.length()>9){
								if (str.substring(0, 9).equalsIgnoreCase("photoSmb-")){
									writeToAppLog(" 2 str=" + str);
									strFolderList.add(str);
									writeToAppLog(" folderList =" + str);							
								}
							} 
						}
						
					}
				}						
				folderAdapter.notifyDataSetChanged();
				// Refreshes the loop bound so the next Delete press matches the rebuilt list.
				totalListItems = deleteFolderListView.getCount();
			}
		});
	}
	
	/**
	 * Deletes each direct child of strSDPath/strSelectFolder, then the folder itself. File.delete
	 * removes a directory only when it is empty, so a child directory with contents is left in
	 * place and the folder delete then fails. Returns the result of the last delete attempted: the
	 * folder's if it exists, otherwise the last file's, or false if nothing existed.
	 */
	private boolean deleteFolder(String strSelectFolder){
		boolean ret = false;
		writeToAppLog(" - in deleteFolder");
		
		File dirFolder = new File(strSDPath, "/" + strSelectFolder);		
		File[] list = dirFolder.listFiles();
		int listLength = 0;
		
		// Delete the files inside the folder first, then the folder itself
		if (list != null && list.length>0) {
			listLength = list.length;

			writeToAppLog(" listLength=" + listLength);
			for (int i = 0; i < listLength; i++) {
				// Rebuilds the child's path from its name; the "/" separators resolve to the same
				// file that listFiles returned.
				File tmpFile = new File(strSDPath, "/" + strSelectFolder + "/" + list[i].getName());
				if (tmpFile.exists()) {
					ret = tmpFile.delete();
					writeToAppLog(" ret=" + ret + " delete file=" + list[i].getName());
				}
			}
		}
		
		File sdFolder = new File(strSDPath, strSelectFolder);
		// If a child could not be deleted, this returns false and the Delete listener leaves the
		// status text unchanged.
		if (sdFolder.exists()) {
			ret = sdFolder.delete();			
			writeToAppLog(" ret=" + ret + " delete folder=" + strSelectFolder);
		}
		return ret;
	}
	
	/**
	 * Appends a timestamped line to log/<strFileName> under the app's external files directory,
	 * opening the file in append mode on each call.
	 */
	private void writeDummyFile (String strFileName, String msg){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		
		//SimpleDateFormat use to change the Simple Date to string//
	    String dateTime = dateFormat.format(new Date());
	       
	       // If the log directory does not exist, FileOutputStream throws FileNotFoundException,
	       // which is caught and printed, so the line is dropped.
	       File file = new File(getExternalFilesDir(null), "log/" + strFileName);
	       
	       try	    {
	    	   // Here we initialize the File Output Stream create the PrintWriter object
	    	   // that will be use to write data to the file System.
	    	   FileOutputStream fos = new FileOutputStream(file, true);
	    	   PrintWriter pw = new PrintWriter(fos);
	    	   
	    	  // PrintWriter use to actually write the data to the file using the FileOutputStream
	    	  // wrap by PrintWriter
	    	   
	    	   pw.println(dateTime + ": PhptoTouch - DeleteFolder" + msg);
	    	   pw.flush();
	    	   pw.close();
	       }catch (FileNotFoundException e)	    {
	    	   e.printStackTrace();
	       }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed has already started finishing the activity, so this entry is logged
		// during shutdown.
		writeToAppLog(" in onBackPress");
		
		finish();
	}
	
	/**
	 * Same timestamped append as writeDummyFile, but always to log/Application.log. The added
	 * "\r\n" plus println leaves a blank line after each entry.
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
	    	   
	    	   pw.println(dateTime + ": PhptoTouch - DeleteFolder" + msg + "\r\n");
	    	   pw.flush();
	    	   pw.close();
	       }catch (FileNotFoundException e)	    {
	    	   e.printStackTrace();
	       }
	}

}
