/*
 * Drives the customer entry screens under Robolectric, starting from a signed-in state written to
 * preferences. Each test types, clicks and answers dialogs and child screens the way a user would,
 * then checks what the screens wrote to tmp.xml, the photo folders and preferences. The static
 * helpers work as a set: start builds a screen, open and answer take the activity a screen started
 * last, back feeds a finished child's result to its caller, and dialog closes alerts. MainMenuTest
 * reuses several of these helpers. The root field is set by signedIn, so it must run before read
 * and write are used.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvodor.rain.stub.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The customer entry screens, and the text step of a session. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
	/**
	 * The app's external files directory, set in signedIn before each test; read and write resolve
	 * their paths against it, which is why it is static like the helpers that use it.
	 */
	static File root;

	/** The app as a sign-in leaves it: account, location, empty customer id, Rain's folders. */
	@Before
	public void signedIn() {
		// commit writes synchronously, so the values are in place before any activity is built;
		// the empty customer id is also what tests expect again once a session ends.
		prefs().edit().putString("pref_signin_account", "demo").putString("pref_signin_locationid", "1001")
				.putString("pref_event", "Demo Wedding").putString("pref_customer_id", "").commit();
		root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// mkdirs returns false for a folder that already exists and that result is ignored, so
		// running this before every test is harmless.
		for (String dir : new String[] {"banner", "log", "photo", "photoOrg", "photoTmp", "photoOrgTmp"}) {
			new File(root, dir).mkdirs();
		}
	}

	/**
	 * The default shared preferences of the Robolectric application; tests write settings here
	 * before starting a screen and read results from it afterwards.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static <T extends Activity> T start(Class<T> type) {
		// setup drives the activity through create, start, resume and visible, so its views and
		// listeners exist when it is returned.
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Opens the screen `from` started last, which must be `type`, as Android would. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each start can be
		// opened only once; a second call gets null and fails on getComponent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The child gets the caller's intent and extras, but it is not linked to the caller, so
		// its result has to be returned with back.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen `caller` started last must be `type`, which answers with resultCode. */
	static void answer(Activity caller, Class<?> type, int resultCode) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// receiveResult matches the intent to the caller's start and delivers resultCode with null
		// data to the caller's onActivityResult, without building the child screen.
		shadowOf(caller).receiveResult(intent, resultCode, null);
	}

	/** Hands the result of `done` back to the screen that started it. */
	static void back(Activity caller, Activity done) {
		// A child that has not called finish may still change its result, so handing it back
		// before then would test the wrong values.
		assertTrue(done.isFinishing());
		// done.getIntent() is the intent open took from the caller's queue, which lets
		// receiveResult find the caller's request code.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so the assert also
		// catches a button that was never wired up.
		assertTrue(a.findViewById(id).performClick());
	}

	/** Clicks the button that shows this label. */
	static void press(Activity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case, and the
		// first match is clicked; with no match, get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(label, found.get(0).performClick());
	}

	/** Types into a field and presses Enter. */
	static void type(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		field.setText(text);
		// Only an ACTION_DOWN for Enter is sent, with no matching up event; the checks that follow
		// show the fields act on that alone.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The message of the latest dialog, which is then closed with its positive button. */
	static String dialog() {
		// Throws a NullPointerException on the next line if no alert dialog has been shown since
		// the last reset.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null" rather than throwing.
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing the latest dialog lets a later dialog() call, or an await on
		// getLatestAlertDialog, see only dialogs shown after this one.
		ShadowAlertDialog.reset();
		// Runs the work the button click posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return msg;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()));
	}

	static void write(String path, String text) throws Exception {
		// Creates missing parents such as a dated photo folder, so a test can place a file
		// anywhere under root.
		new File(root, path).getParentFile().mkdirs();
		Files.write(new File(root, path).toPath(), text.getBytes());
	}

	/** Runs the main looper until cond holds (a background task's result), at most 5 s. */
	static void await(BooleanSupplier cond) throws InterruptedException {
		// 100 rounds of 50 ms give the 5 s limit; if cond never holds it simply returns and the
		// next assertion fails.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void barcodeEntryRefusesShortAndDuplicateIdsAndDoneStartsTheCamera() throws Exception {
		BarcodeEntry a = start(BarcodeEntry.class);
		// Three characters is one fewer than the minimum in the expected message.
		type(a, R.id.barcodeField, "abc");
		assertEquals("Min 4 character. Please enter again.", dialog());
		type(a, R.id.barcodeField, "A1234");
		// The first A1234 is accepted without a dialog; only the repeat is refused.
		type(a, R.id.barcodeField, "A1234");
		assertEquals("Duplicate ID. Please check again.", dialog());
		type(a, R.id.barcodeField, "B5678");
		// Only the two accepted codes are listed; refused input leaves no row.
		assertEquals(2, ((ListView) a.findViewById(R.id.barcodeListView)).getCount());

		click(a, R.id.doneButton);
		// The codes are joined with a comma in the order they were entered.
		assertTrue(read("tmp.xml").contains("<code>A1234,B5678</code>"));
		assertTrue(read("log/CollectedDataFile.txt").contains("<code>A1234,B5678</code>"));
		answer(a, CameraActivity.class, Activity.RESULT_OK);
		// Once the camera answers RESULT_OK, the list is cleared and the customer id is empty
		// again, ready for the next customer.
		assertEquals(0, ((ListView) a.findViewById(R.id.barcodeListView)).getCount());
		assertEquals("", prefs().getString("pref_customer_id", null));
	}

	@Test
	public void barcodeEntryScansEditsDeletesAndAsksTheGroup() throws Exception {
		// With group entry on, Done opens EnterGroupID before the camera.
		prefs().edit().putBoolean("pref_group_entry_checked", true).commit();
		BarcodeEntry a = start(BarcodeEntry.class);
		click(a, R.id.scanButton);
		ZxingBarcodeReader reader = open(a, ZxingBarcodeReader.class);
		// The scanner's result carries a trailing space; it is then edited away below.
		reader.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "S0001 "));
		reader.finish();
		back(a, reader);
		type(a, R.id.barcodeField, "A1234");

		ListView list = (ListView) a.findViewById(R.id.barcodeListView);
		shadowOf(list).populateItems();
		// Row 0 holds the scanned code, which ReEnterBarcode replaces with S0002.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ReEnterBarcode edit = open(a, ReEnterBarcode.class);
		type(edit, R.id.barcodeField, "S0002");
		back(a, edit);
		// A long press on row 1, the typed A1234, opens DeleteItem, so S0002 is left as the only
		// code.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		DeleteItem delete = open(a, DeleteItem.class);
		click(delete, R.id.deleteButton);
		back(a, delete);
		assertEquals("S0002", prefs().getString("pref_customer_id", null));

		click(a, R.id.doneButton);
		EnterGroupID group = open(a, EnterGroupID.class);
		((EditText) group.findViewById(R.id.groupIDField)).setText("G7");
		// Clicks the button labelled OK on the group screen.
		press(group, "OK");
		back(a, group);
		assertEquals("G7", prefs().getString("pref_group_id", null));
		assertTrue(read("tmp.xml").contains("<code>S0002</code>"));
		answer(a, CameraActivity.class, Activity.RESULT_OK);
	}

	/** The server look-up: a code already uploaded is reported; one not found lets Done go on, every time. */
	@Test
	public void barcodeLookUpOnTheServer() throws Exception {
		File data = Files.createTempDirectory("vendor").toFile();
		new File(data, "uploads").mkdirs();
		// The upload names the same account, demo, that signedIn stores, with the code TKT+88 that
		// is looked up last.
		Files.write(new File(data, "uploads/a.xml").toPath(), "<data><account>demo</account><code>TKT+88</code></data>".getBytes());
		VendorServer server = VendorServer.start(data);
		// With these proxy properties, HttpURLConnection requests for http URLs go to the local
		// VendorServer whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			prefs().edit().putBoolean("pref_check_barcode_exist_in_server", true).commit();
			BarcodeEntry a = start(BarcodeEntry.class);
			// Two codes in a row show that a code the server does not have lets Done reach the
			// camera each time, not just the first.
			for (String code : new String[] {"A1234", "A5678"}) {
				type(a, R.id.barcodeField, code);
				click(a, R.id.doneButton);
				// The look-up runs off the main thread, so the test polls until the camera start
				// appears.
				await(() -> shadowOf(a).peekNextStartedActivity() != null);
				answer(a, CameraActivity.class, Activity.RESULT_OK);
			}
			type(a, R.id.barcodeField, "TKT+88");
			click(a, R.id.doneButton);
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			// A code already on the server is reported in an alert rather than refused silently.
			assertEquals(" Barcode TKT+88 exist", dialog());
			// After that dialog closes, the camera is still started.
			answer(a, CameraActivity.class, Activity.RESULT_OK);
		} finally {
			// Cleared in finally so later tests don't send requests through the stopped server's
			// port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}

	/** The terms that came with the sign-in (banner/appdata.txt) are agreed to before the camera. */
	@Test
	public void termsPopupComesBeforeTheCamera() throws Exception {
		// The "txt" type tells BarcodeEntry to show banner/appdata.txt as terms before the camera
		// opens.
		prefs().edit().putString("pref_app_data_type", "txt").commit();
		write("banner/appdata.txt", "Terms of use");
		BarcodeEntry a = start(BarcodeEntry.class);
		type(a, R.id.barcodeField, "A1234");
		click(a, R.id.doneButton);
		// The terms appear in a popup window, not a dialog, so the application shadow's latest
		// popup is read.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Terms of use", ((TextView) popup.findViewById(R.id.textView1)).getText().toString());
		assertTrue(popup.findViewById(R.id.btnYesAgree).performClick());
		answer(a, CameraActivity.class, Activity.RESULT_OK);
	}

	@Test
	public void autoBarcodeStartMakesTheIdFromTheClock() throws Exception {
		AutoBarcodeEntry a = start(AutoBarcodeEntry.class);
		click(a, R.id.doneButton);
		String id = prefs().getString("pref_auto_barcode_customer_id", "");
		// The id built from the clock must be exactly ten digits, and the same value is written to
		// tmp.xml.
		assertTrue(id, id.matches("\\d{10}"));
		assertTrue(read("tmp.xml").contains("<code>" + id + "</code>"));
		answer(a, CameraActivity.class, Activity.RESULT_OK);
	}

	/** Re-print from BarcodeEntry and EmailEntry in the normal (camera) mode. */
	@Test
	public void rePrintQueuesACopyOfTheChosenPhoto() throws Exception {
		// The day's folder is photo- followed by today's local date, which is where
		// ImageViewActivity is expected to look.
		String today = "photo-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		write(today + "/s-A1234_1.jpg", "jpeg");
		write(today + "/s-A1234_1.xml", "<data><code>A1234</code></data>");
		// pref_sd_path points the re-print screens at the test's root, where the dated folder was
		// written.
		prefs().edit().putString("pref_sd_path", root.getAbsolutePath()).commit();
		BarcodeEntry a = start(BarcodeEntry.class);
		click(a, R.id.rePrintUploadButton);
		ImageViewActivity viewer = open(a, ImageViewActivity.class);
		ListView list = (ListView) viewer.findViewById(R.id.imageList);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		ImageReSend resend = open(viewer, ImageReSend.class);
		click(resend, R.id.printButton);
		// The re-print leaves the original in its dated folder and puts its copies in photo for
		// upload.
		String[] copies = new File(root, "photo").list();
		assertEquals(2, copies.length);
		for (String name : copies) {
			// Each copy keeps the photo's base name and adds _rpt, three digits and a 1 before its
			// extension, for both the image and its xml.
			assertTrue(name, name.matches("s-A1234_1_rpt\\d{3}1\\.(jpg|xml)"));
		}
		// After queuing the copies, ImageReSend starts UploadService.
		assertEquals(UploadService.class.getName(), shadowOf(resend).getNextStartedService().getComponent().getClassName());

		EmailEntry email = start(EmailEntry.class); // the e-mail screen's button opens the same folder
		click(email, R.id.rePrintUploadButton);
		// The dir extra passed to ImageViewActivity is today's folder, the same one BarcodeEntry
		// opens.
		assertEquals(new File(root, today).getAbsolutePath(), open(email, ImageViewActivity.class).getIntent().getStringExtra("dir"));
	}

	@Test
	public void emailEntryValidatesEditsAndDeletes() throws Exception {
		// Removing pref_customer_id, rather than leaving it empty, stands for the first launch.
		prefs().edit().putString("pref_scanid_prompt_me", "EmailEntry").remove("pref_customer_id").commit(); // first launch
		EmailEntry a = start(EmailEntry.class);
		// An address with no dot after the @ is refused.
		type(a, R.id.emailField, "ann@example");
		assertEquals("Invalid email entry. Please check again.", dialog());
		type(a, R.id.emailField, "ann@example.com ");
		// The entry with a trailing space was stored without it, so the same address without the
		// space counts as a duplicate.
		type(a, R.id.emailField, "ann@example.com");
		assertEquals("Duplicate ID. Please check again.", dialog());
		type(a, R.id.emailField, "bob@example.org");
		// A long top-level domain such as photography is accepted.
		type(a, R.id.emailField, "cat@studio.photography");

		ListView list = (ListView) a.findViewById(R.id.emailListView);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		ReEnterEmail edit = open(a, ReEnterEmail.class);
		// ReEnterEmail also refuses an address already in the list.
		type(edit, R.id.emailField, "bob@example.org");
		assertEquals("PhptoTouch - ReEnterEmailDuplicate ID. Please check again.", dialog());
		type(edit, R.id.emailField, "amy@example.com");
		back(a, edit);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		DeleteItem delete = open(a, DeleteItem.class);
		click(delete, R.id.deleteButton);
		back(a, delete);

		click(a, R.id.doneButton);
		String xml = read("tmp.xml");
		// The remaining addresses appear in both code and email, joined by a comma in list order.
		assertTrue(xml, xml.contains("<code>amy@example.com,cat@studio.photography</code>")
				&& xml.contains("<email>amy@example.com,cat@studio.photography</email>"));
		answer(a, CameraActivity.class, Activity.RESULT_OK);
	}

	@Test
	public void customEntryRefusesAnUnderAgeBirthDate() throws Exception {
		// The custom mode turns on the extra fields and sets a minimum age of 21.
		prefs().edit().putString("pref_scanid_prompt_me", "CustomEventMode").putBoolean("pref_dob_onoff", true)
				.putBoolean("pref_firstname_onoff", true).putBoolean("pref_lastname_onoff", true)
				.putBoolean("pref_phone_no_onoff", true).putBoolean("pref_carrier_onoff", true)
				.putString("pref_min_age", "21").commit();
		EmailMoreEntry a = start(EmailMoreEntry.class);
		((EditText) a.findViewById(R.id.emailField)).setText("ann@example.com");
		((EditText) a.findViewById(R.id.firstNameField)).setText("Ann");
		((EditText) a.findViewById(R.id.lastNameField)).setText("Lee");
		((EditText) a.findViewById(R.id.phoneNoField)).setText("555-0100");
		((Spinner) a.findViewById(R.id.carrierSpinner)).setSelection(2);
		// Runs the spinner's selection callback so the chosen carrier is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		int year = Calendar.getInstance().get(Calendar.YEAR);

		// A birth date ten years back is under 21 and is refused.
		pickBirthDate(a, year - 10, 5, 1);
		assertEquals("Sorry! You must be 21 Years of age or older", dialog());
		click(a, R.id.doneButton);
		// The refused date was not kept, so Done still asks for a date of birth.
		assertEquals("Please enter date of birth", dialog());
		pickBirthDate(a, 1990, 2, 7);
		// A refused pick after an accepted one leaves the accepted date in place: month 2, March
		// in DatePicker's zero-based months, still shows as 03.
		pickBirthDate(a, year - 10, 5, 1);
		dialog();
		assertEquals("03", ((Button) a.findViewById(R.id.monthButton)).getText().toString());
		// Robolectric runs onPrepareDialog only for a new dialog: drop the old one so the picker
		// opens from the screen's own date, as onPrepareDialog does on a device.
		a.removeDialog(EmailMoreEntry.DATE_DIALOG_ID);
		click(a, R.id.monthButton);
		// The reopened picker starts from the kept March date, month 2.
		assertEquals(2, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth());
		ShadowDialog.getLatestDialog().dismiss();

		click(a, R.id.doneButton);
		assertEquals("Please Confirm All Info is Accurate", dialog());
		String xml = read("tmp.xml");
		// The date of birth is written as month, day and year, so 7 March 1990 becomes 03071990.
		assertTrue(xml, xml.contains("<dob>03071990</dob>") && xml.contains("<carrier>Verizon</carrier>")
				&& xml.contains("<phone>555-0100</phone>") && xml.contains("<email>ann@example.com</email>"));
		answer(a, CameraActivity.class, Activity.RESULT_OK);
	}

	/**
	 * Opens the picker with the year button, sets the date, confirms it, and runs the main looper
	 * so the screen's date handling finishes before the caller checks.
	 */
	static void pickBirthDate(Activity a, int year, int month, int day) {
		click(a, R.id.yearButton);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is zero-based, as DatePicker uses.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PhotoFirstCameraActivity's Done opens the entry screen, whose Done files the photos taken first. */
	@Test
	public void takePhotoFirstMovesThePhotosWithTheirXml() throws Exception {
		// Photo-first mode turns the camera into the first screen; the SFTP copy setting is on as
		// well, and photoOrg is checked below.
		prefs().edit().putBoolean("pref_take_photo_first", true).putBoolean("pref_copy_to_sftp_server", true).commit();
		PhotoFirstCameraActivity camera = start(PhotoFirstCameraActivity.class);
		// Removes the activity the camera started on launch from the queue, so open below gets the
		// one started by Done.
		shadowOf(camera).getNextStartedActivity();
		write("photoTmp/0101.jpg", "jpeg");
		write("photoOrgTmp/0101.jpg", "original");
		click(camera, R.id.doneButton);
		BarcodeEntry a = open(camera, BarcodeEntry.class);
		type(a, R.id.barcodeField, "A1234");
		type(a, R.id.barcodeField, "B5678");
		click(a, R.id.doneButton);

		// Each photo is named s-, then the first code, an underscore and the photo's own name,
		// with an xml beside it listing all the codes.
		assertEquals("jpeg", read("photo/s-A1234_0101.jpg"));
		assertTrue(read("photo/s-A1234_0101.xml").contains("<code>A1234,B5678</code>"));
		assertEquals("original", read("photoOrg/s-A1234_0101.jpg"));
		// The original is copied once for each code: s-A1234 and s-B5678.
		assertEquals("original", read("photoOrg/s-B5678_0101.jpg"));
		// photoTmp is emptied once the photos have been moved.
		assertEquals(0, new File(root, "photoTmp").list().length);
		back(camera, a);
		// With the entry screen's result returned, the camera finishes with RESULT_OK.
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
	}

	/** The photo limit: TextYourPhoto, EnterPhoneNoActivity and IsNoCorrect give each photo tmptext.xml. */
	@Test
	public void textYourPhotoPutsThePhoneNumberBesideThePhotos() throws Exception {
		// A user-defined limit of one photo, with one file already in the session list, makes the
		// next picture reach the limit.
		prefs().edit().putBoolean("pref_auto_generate_mode", false).putString("pref_customer_id", "A1234")
				.putString("pref_photo_limit", "UserDefined").putString("pref_user_def_photo_limit", "1")
				.putString("pref_current_session_filelist", "s-A1234_0101").commit();
		CameraActivity camera = start(CameraActivity.class);
		// Removes the activity the camera started on launch from the queue.
		shadowOf(camera).getNextStartedActivity();
		// At the one-photo limit, taking a picture opens TextYourPhoto.
		click(camera, R.id.TakePictureButton);
		TextYourPhoto text = open(camera, TextYourPhoto.class);
		click(text, R.id.yesButton);
		EnterPhoneNoActivity phone = open(text, EnterPhoneNoActivity.class);
		((EditText) phone.findViewById(R.id.phoneNoField)).setText("555-0100");
		press(phone, "Send");
		IsNoCorrect correct = open(phone, IsNoCorrect.class);
		click(correct, R.id.yesButton);
		// Results travel back in turn, from IsNoCorrect to the phone screen, then to
		// TextYourPhoto, then to the camera.
		back(phone, correct);
		back(text, phone);
		back(camera, text);

		String xml = read("photo/s-A1234_0101.xml");
		assertTrue(xml, xml.contains("<code>A1234</code>") && xml.contains("<mobile>555-0100</mobile>"));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// Ending the session empties the customer id again.
		assertEquals("", prefs().getString("pref_customer_id", null));
	}
}
