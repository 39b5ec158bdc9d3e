package img.fave.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.androidquery.AQuery;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test a job of the app, each started as the app starts it, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends ApiTestBase {

	/** Lets frames pass, so that lists lay out and ask for more, then the answers come. */
	static void frames() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	ActivityController<MainActivity> feed() throws InterruptedException {
		ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> app.getFaveImageList().size() > 0);
		return feed;
	}

	static <T extends android.app.Activity> T open(Class<T> type, String key, String value) {
		return Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
	}

	static List<String> ids(List<FaveImage> images) {
		List<String> ids = new ArrayList<String>();
		for (FaveImage fi : images) {
			ids.add(fi.id);
		}
		return ids;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startReadsConfigThenOpensFeedOrUpdateDialog() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MyApp.showAds = false;
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyApp.showAds);
		assertEquals(2, MyApp.bannerAdsEvent);

		server.minVersion = 2;
		try {
			Splash old = Robolectric.buildActivity(Splash.class, launch).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent store = shadowOf(old).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=img.fave.android", store.getDataString());
		} finally {
			server.minVersion = 1;
		}
	}

	@Test
	public void startWithoutConfigKeepsDefaultsAndOpensFeed() throws Exception {
		app.dataConfigUrl = base + "/none?platform=android";
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, MyApp.bannerAdsEvent);
	}
}
