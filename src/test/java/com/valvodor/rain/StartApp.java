/*
 * Copies the sample vendor data to a temporary folder and serves it through VendorServer, which
 * all of the app's plain-HTTP traffic reaches through the JVM proxy properties. It then looks up
 * the package's launcher Activity, drives it to resumed with Robolectric and drains the main
 * looper. Finally it walks the window's view tree and prints every visible non-empty text.
 */
package com.valvodor.rain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvodor.rain.stub.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would (not a test; `mvn test` does not run it, the README's start
 * command does): the vendor stand-in serves the sample account, the MAIN/LAUNCHER Activity of the
 * manifest is started and resumed, and the texts of its screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// VendorServer writes uploads into its data folder, so it works on a copy and
		// stubs/server/sample stays unchanged. Files.walk lists each directory before its
		// contents, so createDirectories always runs before the copies into it.
		Path data = Files.createTempDirectory("vendor");
		try (Stream<Path> files = Files.walk(new File("stubs/server/sample").toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(new File("stubs/server/sample").toPath().relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		VendorServer server = VendorServer.start(data.toFile());
		// Only plain http requests follow these properties. The server tells its hosts apart by
		// the Host header, so the app's URLs need no change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.out.println("Vendor stand-in on 127.0.0.1:" + server.port() + " (account demo, location 1001)");

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if the manifest declares no MAIN/LAUNCHER
		// Activity for this package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// Setting the explicit component gives the Activity the same launcher intent a home screen
		// would send. setup() runs create, start, postCreate, resume and visible.
		Activity activity = Robolectric.buildActivity(type, main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
		// Runs the work the Activity posted while starting, so the printed screen shows its
		// settled texts.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), "");
		server.stop();
	}

	/**
	 * Walks the tree depth first and adds two spaces of indent per level. A view that is GONE or
	 * INVISIBLE is skipped together with its whole subtree.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A view with an id is printed as, for example, "uploadStatus: text". A view without
			// an id prints its text alone.
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
			System.out.println(indent + id + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
