/*
 * Shows a log file from the "log" folder under the app's external files directory in a scrolling
 * text view, and lets the user pick another file or open the EmailLog screen. The name of the last
 * file shown and an email attachment flag are kept in default shared preferences under
 * "pref_last_showlog" and "pref_email_attached_fg", so the choice survives restarts. onCreate
 * reads the stored name and loads that file if it exists, then wires three buttons: back, a popup
 * that picks Application.log or CollectedDataFile.txt, and an email popup whose layout depends on
 * the stored name and which saves the flag before starting EmailLog. Nearly every step also
 * appends a timestamped line to log/Application.log through writeToAppLog.
 */
package com.valvodor.rain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShowLog extends Activity {
	private static final String TAG = "ValvoDor - ShowLog ";

	private TextView tvFileName;
	private TextView tvData;
	private Button btnBack;
	private Button btnSelectLog;
	private Button btnEmailLog;
	/**
	 * File most recently resolved by any handler; opening the select popup points it at
	 * CollectedDataFile.txt just to test existence, so it does not always name the file on screen.
	 */
	private File file;

	/**
	 * Name relative to the log folder; kept in step with "pref_last_showlog" whenever a file is
	 * chosen from the select popup.
	 */
	private String lastLogFile;
	private String emailAttachedFg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlog);

		this.writeToAppLog(" - onCreate()");
		// Falls back to the default_logfile string resource when the preference has never been
		// written.
		lastLogFile = getLastLogFile();
		emailAttachedFg = getEmailAttachedFg();
		this.writeToAppLog(" lastLogFile-1st :" + lastLogFile);

		tvFileName = (TextView) findViewById(R.id.textViewFileName);
		tvData = (TextView) findViewById(R.id.textViewData);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnSelectLog = (Button) findViewById(R.id.btnSelectLog);
		btnEmailLog = (Button) findViewById(R.id.btnEmailLog);

		// Lets the TextView scroll its own long content without a surrounding ScrollView.
		tvData.setMovementMethod(ScrollingMovementMethod.getInstance());

		// If the stored file is missing, the data view stays empty and the file name label keeps
		// its layout text.
		file = new File(getExternalFilesDir(null), "log/" + lastLogFile);

		if (file.exists()) {
			this.writeToAppLog(" - onCreate - in file exist lastLogFile= "
					+ lastLogFile);
			tvFileName.setText("File: [" + lastLogFile + "]");
			readLogFile(file);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The popup's buttons are fields of this anonymous listener and are looked up again on
		// every click, because each click inflates a fresh popup view.
		btnSelectLog.setOnClickListener(new View.OnClickListener() {
			Button btnAppLog;
			Button btnAppOldLog;
			Button btnCollectedDataTxt;
			Button btnUploadErrorLog;
			Button btnCancel;

			@Override
			public void onClick(View arg0) {
				// Inflated with a null parent because the PopupWindow supplies the container; the
				// popup spans the full width and wraps its height.
				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.selectlogfile,
						null);
				final PopupWindow popupWindow = new PopupWindow(popupView,
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				btnAppLog = (Button) popupView.findViewById(R.id.btnAppLog);
				btnAppLog.setOnClickListener(new View.OnClickListener() {
					// Application.log
					String appLogFile = "Application.log";

					// Acts only when the file exists; otherwise the popup stays open and neither
					// the view nor the stored choice changes.
					public void onClick(View v) {
						file = new File(getExternalFilesDir(null), "log/"
								+ appLogFile);
						if (file.exists()) {
							tvFileName.setText("File: [" + appLogFile + "]");
							writeToAppLog(" - btnAppLog - Reading Data ...");
							readLogFile(file);

							// The preference is written before the email button is used, because
							// that handler reloads the name from preferences rather than from the
							// field.
							saveLastLogFile(appLogFile);
							lastLogFile = appLogFile;
							writeToAppLog(" lastLogFile = " + lastLogFile);
							popupWindow.dismiss();
						}
					}

				});

				btnAppOldLog = (Button) popupView.findViewById(R.id.btnAppOldLog);
				btnAppOldLog.setEnabled(false);
				btnAppOldLog.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}

				});

				btnCollectedDataTxt = (Button) popupView.findViewById(R.id.btnCollectedDataTxt);
				// Existence is checked once when the popup opens to disable the button; the click
				// handler checks again, since the file can change in between.
				file = new File(getExternalFilesDir(null), "log/CollectedDataFile.txt");
				if (!file.exists()) {
					// disable btnCollectedData Button
					btnCollectedDataTxt.setEnabled(false);
				}
				btnCollectedDataTxt.setOnClickListener(new View.OnClickListener() {
					// CollectedDataFile.txt
					String collectedDataFile = "CollectedDataFile.txt";

					public void onClick(View v) {
						file = new File(getExternalFilesDir(null), "log/"
								+ collectedDataFile);

						if (file.exists()) {
							tvFileName.setText("File: [" + collectedDataFile
									+ "]");
							writeToAppLog(" - btnCollecteddataTxt - Reading Data ...");
							readLogFile(file);
							saveLastLogFile(collectedDataFile);
							lastLogFile = collectedDataFile;
							writeToAppLog(" lastLogFile = " + lastLogFile);
							popupWindow.dismiss();
						}
					}

				});

				btnUploadErrorLog = (Button) popupView
						.findViewById(R.id.btnUploadErrorLog);
				btnUploadErrorLog.setEnabled(false);
				btnUploadErrorLog.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					}

				});

				btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
					}

				});

				// Anchored to the bottom of the window with zero offsets.
				popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

			}
		});

		btnEmailLog.setOnClickListener(new View.OnClickListener() {
			Button btnEmailCollectedDataFile;
			Button btnEmailApplicationLogFile;
			Button btnEmailAllDebugLogs;
			Button btnCancel;

			public void onClick(View arg0) {
				View popupView;
				LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				// Re-read from preferences so the popup choice follows the last saved selection.
				lastLogFile = getLastLogFile();
				writeToAppLog(" btnEmailLog - lastLogFile = " + lastLogFile);

				// Case-insensitive match: only a name equal to CollectedDataFile.txt in any case
				// selects this layout; Application.log, the default, or any other name takes the
				// else branch.
				if (lastLogFile.equalsIgnoreCase("CollectedDataFile.txt")) {
					popupView = layoutInflater.inflate(R.layout.selectoption,
							null);
					final PopupWindow popupWindow = new PopupWindow(popupView,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					writeToAppLog(" lastLogFile == CollectedDatafile");
					btnEmailCollectedDataFile = (Button) popupView
							.findViewById(R.id.btnEmailCollectedDataFile);
					btnEmailCollectedDataFile
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Flag "1" is always paired with saving the matching file
									// name, so EmailLog starts with both preferences set.
									saveEmailAttachedFg("1");
									saveLastLogFile("CollectedDataFile.txt");
									lastLogFile = "CollectedDataFile";

									// EmailLog is started first and the popup is dismissed
									// afterwards; this activity stays on the back stack.
									Intent intent = new Intent(ShowLog.this,
											EmailLog.class);
									startActivity(intent);
									popupWindow.dismiss();
								}

							});

					btnEmailAllDebugLogs = (Button) popupView
							.findViewById(R.id.btnEmailAllDebugLogs);
					btnEmailAllDebugLogs
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Flag "2" leaves the stored file name as it is.
									saveEmailAttachedFg("2");

									Intent intent = new Intent(ShowLog.this,
											EmailLog.class);
									startActivity(intent);
									popupWindow.dismiss();
								}

							});

					btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();
						}

					});

					popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

				} else {
					popupView = layoutInflater.inflate(
							R.layout.selectoptionapplog, null);
					final PopupWindow popupWindow = new PopupWindow(popupView,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);

					writeToAppLog(" lastLogFile == ApplicationLogFile");
					btnEmailApplicationLogFile = (Button) popupView
							.findViewById(R.id.btnEmailApplicationLogFile);
					btnEmailApplicationLogFile
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									saveEmailAttachedFg("1");
									saveLastLogFile("Application.log");
									lastLogFile = "Application.log";

									Intent intent = new Intent(ShowLog.this,
											EmailLog.class);
									startActivity(intent);
									popupWindow.dismiss();
								}

							});
					btnEmailAllDebugLogs = (Button) popupView
							.findViewById(R.id.btnEmailAllDebugLogs);
					btnEmailAllDebugLogs
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									saveEmailAttachedFg("2");

									Intent intent = new Intent(ShowLog.this,
											EmailLog.class);
									startActivity(intent);
									popupWindow.dismiss();
								}

							});
					btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();
						}

					});
					popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
				}
			}
		});

	}

	public void onBackPressed() {
		super.onBackPressed();
		this.writeToAppLog(" -in onBackPressed");

		finish();
	}

	/**
	 * Returns the stored file name, or the resource default if none was saved, logging the value
	 * on the way.
	 */
	private String getLastLogFile() {
		String filename;
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		filename = prefs.getString("pref_last_showlog",
				getString(R.string.default_logfile));
		this.writeToAppLog(" - getLastLogFile=" + filename);
		return filename;
	}

	/**
	 * commit() writes synchronously, so the new name is stored before any later getLastLogFile
	 * call, such as the one in the email button handler.
	 */
	private void saveLastLogFile(String filename) {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_last_showlog", filename);
		editor.commit();
		this.writeToAppLog(" - saveLastLogFile= " + filename);
	}

	/**
	 * Same lookup pattern as getLastLogFile, with its default taken from the
	 * default_emailattached_fg string resource.
	 */
	private String getEmailAttachedFg() {
		String fg;
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		fg = prefs.getString("pref_email_attached_fg",
				getString(R.string.default_emailattached_fg));
		this.writeToAppLog(" - getEmailattachedFg = " + fg);
		return fg;
	}

	private void saveEmailAttachedFg(String fg) {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_email_attached_fg", fg);
		editor.commit();
		this.writeToAppLog(" - saveEmailAttachedFg = " + fg);
	}

	/**
	 * Replaces the view's text with the file's lines, each appended after a newline, so the shown
	 * text starts with an empty line; a file holding "a" and "b" shows "\na\nb". Bytes are decoded
	 * with the platform default charset, and errors are only printed, possibly leaving partial
	 * content on screen.
	 */
	private void readLogFile(File file) {
		InputStreamReader isr;
		BufferedReader br;
		try (FileInputStream is = new FileInputStream(file)) {
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 8192); // 2nd arg is buffer size

			// Clears the old content first, since the loop only appends.
			tvData.setText(new String());

			for (;;) {
				// readLine strips line terminators, which the append below replaces with "\n".
				String test = br.readLine();
				// readLine() returns "" for a blank line. eof is null
				if (test == null) // EOF
					break;
				tvData.append("\n" + test);
			}

			isr.close();
			is.close();
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void toastIt(String msg) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, msg, duration);
		toast.show();
	}

	// append to log/Application.log in the app's external files directory
	private void writeToAppLog(String msg) {
		// Timestamp with milliseconds and zone offset; Locale.US keeps the digits and formatting
		// independent of the device language.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",
				Locale.US);
		String dateTime = s.format(new Date());
		File file;
		try {
			file = new File(getExternalFilesDir(null), "log/Application.log");
			try {
				// Opens in append mode on every call, so each message opens and closes the file;
				// if the log folder is missing, the FileNotFoundException is printed and the
				// message is lost.
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintWriter pw = new PrintWriter(fos);
				// println adds a line separator after the explicit "\r\n", so consecutive entries
				// are separated by an empty line.
				pw.println(dateTime + ": " + TAG + msg + "\r\n"); // write one
																	// line at a
																	// time
				pw.flush();
				pw.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
		}
	} // end writeToAppLog()

}
