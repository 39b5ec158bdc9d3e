/*
 * Shared base for the Robolectric tests. It starts one ApiServer per test class on the
 * "stubs/api/data.txt" file and aims each test's MyApp at it. It also resets the static state that
 * a JVM keeps from test to test. waitFor lets background network callbacks reach the main thread
 * by draining the main looper in short steps.
 */
package img.fave.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import api.ApiServer;

/**
 * Starts the API stand-in on a free port and points the app at it; resets what lives on between
 * tests (MyApp's static flags, AQuery's caches).
 */
public abstract class ApiTestBase {
	static ApiServer server;
	static String base;
	MyApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ApiServer("stubs/api/data.txt");
		// start(0) takes any free port, and its return value builds the base URL.
		base = "http://127.0.0.1:" + server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		// Set before every test because a test may redirect dataConfigUrl to another path.
		app.dataConfigUrl = base + "/config?platform=android";
		app.apiUrl = base + "/api";
		// Static fields keep their values between tests in one JVM, so each one is put back to
		// MyApp's declared default.
		MyApp.needUpdate = false;
		MyApp.showAds = true;
		MyApp.bannerAdsEvent = 0;
		MyApp.videoAdsEvent = 0;
		MyApp.videoAds = false;
		MyApp.videoAdsPreRoll = false;
		MyApp.stretchAds = false;
		AQUtility.setCacheDir(null);
		BitmapAjaxCallback.clearCache();
	}

	/** Runs the main looper, frames included, until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// idleFor moves the looper clock ahead by 20 ms to run due posts and frames, and the sleep
		// gives the HTTP threads time. A condition still false after 10 s fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}
}
