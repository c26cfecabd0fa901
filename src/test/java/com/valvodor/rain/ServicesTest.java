/*
 * Runs UploadService, SftpShareService and SmbShareService against servers on the machine. An HTTP
 * server stores what it receives in a temporary folder and is reached through the http.proxy
 * properties. An SFTP server on a free port accepts one password login, and an SMB share comes
 * from the environment or a script. Each test writes files into photo/ (jpg and xml pairs to
 * upload) or photoOrg/ (files to copy), runs a service until it stops itself, and checks where
 * each file ended up: on a server, in a folder suffixed with today's date, in xmlProblem/, or
 * still in place. The helpers run and waitFor advance the main looper between sleeps so that
 * background work can report back.
 */
package com.valvodor.rain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valvodor.rain.stub.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The upload, SFTP and SMB services against real servers on 127.0.0.1 (the vendor
 * stand-in, Apache MINA sshd, and the samba that scripts/samba.sh starts).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Seven fixed bytes used as the content of every photo; each copy is compared with them byte
	 * for byte.
	 */
	private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
	/**
	 * Expected date suffix of the photo-<date> and photoOrg-<date> folders, computed in the
	 * default locale when the class loads.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * root is the app's external files folder, vendorDir is where the HTTP server stores uploads,
	 * and hot is the SFTP target folder as seen on disk.
	 */
	private File root, vendorDir, hot;
	private VendorServer vendor;
	private SshServer sftp;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		root = app.getExternalFilesDir(null);
		for (String d : new String[] {"log", "photo", "photoOrg"}) {
			new File(root, d).mkdirs();
		}
		vendorDir = tmp.newFolder("vendor");
		vendor = VendorServer.start(vendorDir);
		// Clients that honour the standard proxy properties, as HttpURLConnection does, send their
		// plain HTTP requests to the local server whatever host the URL names; tearDown clears the
		// properties again.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(vendor.port()));
		hot = tmp.newFolder("sftp", "hot");
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back with getPort() after start
		// and stored in the preferences.
		sftp.setPort(0);
		// Built without a file path, this provider makes its own host key; installing a new one
		// later makes the server present a different key, which two tests rely on.
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((user, password, session) -> "photog".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual root is the parent of hot, so the SFTP path /hot maps onto the hot folder.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(hot.getParentFile().toPath()));
		sftp.start();
		// The port is stored as a string, as the SFTP settings screen also stores it.
		prefs().putString("pref_sftp_host_ip", "127.0.0.1").putString("pref_sftp_port", String.valueOf(sftp.getPort()))
				.putString("pref_sftp_username", "photog").putString("pref_sftp_password", "secret")
				.putString("pref_sftp_working_dir", "/hot").commit();
	}

	@After
	public void tearDown() throws Exception {
		// stop(true) closes the server at once instead of waiting for sessions to end.
		sftp.stop(true);
		vendor.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void mainMenuStartsTheUploadAndSftpCopyAndShowsEachCount() throws Exception {
		// a.jpg and a.xml form one upload pair, while b and c sit only in photoOrg, waiting for
		// the copy.
		write("photo/a.jpg", JPEG);
		write("photo/a.xml", "<data><account>demo</account><code>A1</code></data>".getBytes());
		write("photoOrg/b.jpg", JPEG);
		write("photoOrg/c.jpg", JPEG);
		// With copy to SFTP on, MainMenu starts both services when it is set up. Its labels count
		// 1 image to upload, because the xml of the pair is not counted, and 2 images to copy.
		prefs().putBoolean("pref_copy_to_sftp_server", true).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		TextView uploadLabel = menu.findViewById(R.id.uploadStatus), sftpLabel = menu.findViewById(R.id.sendToSmbStatus);
		assertEquals("1 Images to Upload", uploadLabel.getText().toString());
		assertEquals("2 Images to send to SFTP server", sftpLabel.getText().toString());

		List<String> sftpLabels = new ArrayList<String>();
		// The label is sampled after every poll so that the in-between count is seen; after one of
		// the two files is sent it reads 1.
		run(started(menu, SftpShareService.class), () -> sftpLabels.add(sftpLabel.getText().toString()));
		for (String f : new String[] {"b.jpg", "c.jpg"}) {
			assertArrayEquals(f, JPEG, Files.readAllBytes(new File(hot, f).toPath()));
			// Each sent file also ends up in photoOrg-<today>.
			assertTrue(f, new File(root, "photoOrg-" + TODAY + "/" + f).exists());
		}
		assertEquals(2, hot.list().length);
		assertTrue(sftpLabels.contains("1 Images to send to SFTP server"));
		assertEquals("0 Images to send to SFTP server", sftpLabel.getText().toString());
		// The SFTP run leaves the upload count alone.
		assertEquals("1 Images to Upload", uploadLabel.getText().toString());

		// run builds its own service instance from the captured intent, since the started-service
		// record holds only the intent.
		run(started(menu, UploadService.class), null);
		assertArrayEquals(JPEG, Files.readAllBytes(new File(vendorDir, "uploads/a.jpg").toPath()));
		assertTrue(new File(vendorDir, "uploads/a.xml").exists());
		assertTrue(new File(root, "photo-" + TODAY + "/a.jpg").exists());
		assertTrue(new File(root, "photo-" + TODAY + "/a.xml").exists());
		// photo/ is left empty because both files of the pair reach the dated folder.
		assertEquals(0, new File(root, "photo").list().length);
		assertEquals("0 Images to Upload", uploadLabel.getText().toString());
		assertEquals("0 Images to send to SFTP server", sftpLabel.getText().toString());
	}

	/** A 400 moves a pair whose xml has no readable code to xmlProblem/; any other stays, and the service stops. */
	@Test
	public void refusedUploadGoesToXmlProblemOrStaysAndTheServiceStops() throws Exception {
		write("photo/bad.jpg", JPEG);
		// This xml is not well formed, because data never closes; the pair ends up in xmlProblem/.
		write("photo/bad.xml", "<data><code>B1</code>".getBytes());
		assertTrue(shadowOf(run(new Intent(app, UploadService.class), null)).isStoppedBySelf());
		assertTrue(new File(root, "xmlProblem/bad.jpg").exists());
		assertTrue(new File(root, "xmlProblem/bad.xml").exists());

		write("photo/dtd.jpg", JPEG);
		// The DOCTYPE pair is refused but stays where it is; with bad.* gone, photo/ holds exactly
		// dtd.jpg and dtd.xml, hence 2, and no upload ever created the uploads folder.
		write("photo/dtd.xml", "<!DOCTYPE data><data><code>D1</code></data>".getBytes());
		assertTrue(shadowOf(run(new Intent(app, UploadService.class), null)).isStoppedBySelf());
		assertEquals(2, new File(root, "photo").list().length);
		assertFalse(new File(vendorDir, "uploads").exists());
	}

	@Test
	public void wrongSftpPasswordOrAChangedHostKeyLeavesThePhotoAndStopsTheService() throws Exception {
		write("photoOrg/d.jpg", JPEG);
		// With a wrong password the service stops itself without sending or moving d.jpg.
		prefs().putString("pref_sftp_password", "wrong").commit();
		assertTrue(shadowOf(run(new Intent(app, SftpShareService.class), null)).isStoppedBySelf());
		assertTrue(new File(root, "photoOrg/d.jpg").exists());
		assertEquals(0, hot.list().length);

		prefs().putString("pref_sftp_password", "secret").commit();
		// With the right password d.jpg is sent, so hot holds exactly one file before the key
		// changes.
		run(new Intent(app, SftpShareService.class), null);
		assertEquals(1, hot.list().length);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider()); // the host now shows another key
		write("photoOrg/e.jpg", JPEG);
		// With the new key the copy is refused: e.jpg stays in photoOrg and hot still holds only
		// d.jpg.
		assertTrue(shadowOf(run(new Intent(app, SftpShareService.class), null)).isStoppedBySelf());
		assertTrue(new File(root, "photoOrg/e.jpg").exists());
		assertEquals(1, hot.list().length);
	}

	/** The share from RAIN_SMB_URL, _USER, _PASSWORD and _DIR; without them scripts/samba.sh starts one (as root). */
	private static Map<String, String> smbShare() throws Exception {
		// A mutable copy of the environment, so the script's values can be added to it.
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		if (env.get("RAIN_SMB_URL") == null) {
			// The script's standard output is read whole, and its error stream goes to the test's
			// own stderr.
			Process p = new ProcessBuilder("bash", "scripts/samba.sh", "start").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String out = new String(p.getInputStream().readAllBytes()).trim();
			assertEquals("scripts/samba.sh start", 0, p.waitFor());
			// Expects one line such as export A=1 B=2. The leading export is dropped, the rest is
			// split on single spaces, and each piece is split at its first =, so values may
			// contain = but no spaces.
			for (String kv : out.replaceFirst("^export ", "").split(" ")) {
				env.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
		}
		return env;
	}

	@Test
	public void smbCopyLandsInTheShareWithTheLogin() throws Exception {
		Map<String, String> env = smbShare();
		// A nanoTime name keeps this file apart from anything already in the shared folder.
		String name = "smb" + System.nanoTime() + ".jpg";
		write("photoOrg/" + name, JPEG);
		prefs().putString("pref_server_path", env.get("RAIN_SMB_URL")).putString("pref_username", env.get("RAIN_SMB_USER"))
				.putString("pref_password", env.get("RAIN_SMB_PASSWORD")).commit();
		assertTrue(shadowOf(run(new Intent(app, SmbShareService.class), null)).isStoppedBySelf());
		File shared = new File(env.get("RAIN_SMB_DIR"), name);
		try {
			assertArrayEquals(JPEG, Files.readAllBytes(shared.toPath()));
			assertTrue(new File(root, "photoOrg-" + TODAY + "/" + name).exists());
		} finally {
			// Deleted in finally so the share is cleaned even when an assertion fails.
			shared.delete();
		}
	}

	@Test
	public void sftpSettingChecksTheConnectionAndDoneSavesIt() throws Exception {
		// The Check button sends tmp.jpg from the files root; its copy in hot shows that the check
		// reached the server.
		write("tmp.jpg", JPEG);
		// Cleared so the screen starts empty instead of showing the values setUp stored.
		prefs().clear().commit();
		SftpSettingActivity screen = Robolectric.buildActivity(SftpSettingActivity.class).setup().get();
		type(screen, R.id.hostIP, "127.0.0.1");
		type(screen, R.id.sftpPort, String.valueOf(sftp.getPort()));
		type(screen, R.id.userName, "photog");
		type(screen, R.id.passWord, "secret");
		type(screen, R.id.workingDir, "/hot");
		assertEquals("SFTP OK, status=0", check(screen));
		assertArrayEquals(JPEG, Files.readAllBytes(new File(hot, "tmp.jpg").toPath()));
		type(screen, R.id.passWord, "wrong");
		String msg = check(screen);
		// Status -1 covers a refused login and a changed host key, told apart by the message text;
		// -3 is the missing working folder.
		assertTrue(msg, msg.startsWith("status= -1") && msg.contains("Auth fail"));
		type(screen, R.id.passWord, "secret");
		type(screen, R.id.workingDir, "/missing");
		assertTrue(check(screen).startsWith("status= -3"));
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider()); // the host now shows another key
		msg = check(screen);
		assertTrue(msg, msg.startsWith("status= -1") && msg.contains("HostKey has been changed"));

		type(screen, R.id.workingDir, "/hot");
		// Done saves the typed fields, with the port kept as the string that was typed.
		shadowOf(screen).clickMenuItem(R.id.menu_done);
		assertTrue(screen.isFinishing());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("/hot", p.getString("pref_sftp_working_dir", null));
		assertEquals("secret", p.getString("pref_sftp_password", null));
		assertEquals(String.valueOf(sftp.getPort()), p.getString("pref_sftp_port", null));
	}

	private SharedPreferences.Editor prefs() {
		// A fresh editor on each call; callers must commit.
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private void write(String path, byte[] data) throws Exception {
		// Files.write creates or overwrites the file but not its parent folders, so the folders
		// made in setUp must exist first.
		Files.write(new File(root, path).toPath(), data);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Taps Check and returns the message of the dialog that follows the "Please Wait" one. */
	private static String check(Activity screen) {
		screen.findViewById(R.id.btnCheckSFTP).performClick();
		// Polls until the newest dialog is no longer the ProgressDialog, meaning the result dialog
		// has replaced the wait dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Intent started(Activity screen, Class<?> cls) {
		// Searches the services this activity started, by component class, and fails the test when
		// none matches.
		for (Intent i : shadowOf(screen).getAllStartedServices()) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** Runs the service as the system would for the Intent until it stops itself. */
	private static Service run(Intent intent, Runnable eachStep) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1, what a first start receives.
		Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf(), eachStep);
		return service;
	}

	/** Lets background tasks run and the main looper deliver their results, for at most 30 s. */
	private static void waitFor(BooleanSupplier done, Runnable eachStep) {
		// 600 polls of 50 ms make the 30 s limit; done is tested before each sleep, so a condition
		// that is already true returns at once.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling runs whatever background threads posted to the main thread; eachStep then
			// sees the state after that work.
			shadowOf(Looper.getMainLooper()).idle();
			if (eachStep != null) {
				eachStep.run();
			}
		}
		// Reports the timeout when the loop ran out of polls before done became true.
		assertTrue("timed out", done.getAsBoolean());
	}
}
