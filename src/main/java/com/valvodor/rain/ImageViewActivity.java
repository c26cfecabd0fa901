package com.valvodor.rain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Re-print viewer: lists the photos of today's photo-/photoOrg- folder the caller picked. A pick
 * keeps the path for getSelectedFilePath() and opens ImageReSend; when that re-queues the photo
 * (RESULT_OK) this screen returns RESULT_OK too.
 */
public class ImageViewActivity extends Activity {
	private static final String TAG = "ValvoDor - ImageViewActivity ";
	private static String strSelectedFilePath;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_activity);

		// BarcodeEntry and EmailMoreEntry pass the folder as the extra "dir"; AutoBarcodeEntry
		// keeps it behind getRePrintDirPath().
		String strDir = getIntent().getStringExtra("dir");
		if (strDir == null) {
			strDir = AutoBarcodeEntry.getRePrintDirPath();
		}
		writeToAppLog(" - onCreate dir=" + strDir);
		files = new File(strDir).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".jpg");
			}
		});
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}

		ListView imageList = (ListView) findViewById(R.id.imageList);
		imageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				strSelectedFilePath = files[position].getAbsolutePath();
				writeToAppLog(" - selected " + strSelectedFilePath);
				startActivityForResult(new Intent(ImageViewActivity.this, ImageReSend.class),
						CDefPref.REQCODE_RESEND_PHOTO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ImageReSend's Back returns RESULT_CANCELED and leaves the list open for another pick.
		if (requestCode == CDefPref.REQCODE_RESEND_PHOTO && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public static String getSelectedFilePath() {
		return strSelectedFilePath;
	}

	private void writeToAppLog(String msg) {
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date());
		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(new File(getExternalFilesDir(null), "log/Application.log"), true));
			pw.println(dateTime + ": " + TAG + msg + "\r\n");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
