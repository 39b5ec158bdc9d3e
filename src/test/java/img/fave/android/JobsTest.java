/*
 * Checks each user-facing job end to end through Robolectric activities against the server that
 * ApiTestBase starts. Tests build activities the way the launcher or an intent would and wait on
 * MyApp's shared lists with waitFor. They then assert on views, started intents, toasts,
 * broadcasts and MyApp fields. The helpers open the feed and wait for its first rows, open a
 * screen with one string extra, or collect ids in order.
 */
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
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.androidquery.AQuery;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.File;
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

	/**
	 * setup runs create through resume, so the first request goes out. The helper returns as soon
	 * as any row has arrived, so callers that need both pages must wait for 16 themselves.
	 */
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
		// Set false first, so the check below shows that Splash read the config rather than kept a
		// default.
		MyApp.showAds = false;
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyApp.showAds);
		// 2 comes from the served config; without it the default 0 stays, as the next test checks.
		assertEquals(2, MyApp.bannerAdsEvent);

		// Raising the server's minimum version to 2 makes Splash show the update dialog instead of
		// opening the feed. Its positive button starts an ACTION_VIEW intent.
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
		// A path the server does not answer with a config leaves every flag at its default, and
		// the feed still opens.
		app.dataConfigUrl = base + "/none?platform=android";
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, MyApp.bannerAdsEvent);
	}

	@Test
	public void feedShowsFirstPageThenNextOnScroll() throws Exception {
		feed();
		// Only the first page of 8 is in place here; the second one arrives without any simulated
		// scroll.
		assertEquals(8, app.getFaveImageList().size());
		waitFor(() -> app.getFaveImageList().size() == 16);
		List<FaveImage> rows = app.getFaveImageList();
		assertEquals(16, rows.size());
		assertEquals("1004", rows.get(0).id);
		// In popular order, fave_count parsed as int falls strictly down all 16 rows, so the
		// second page was appended after the first.
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(Integer.parseInt(rows.get(i - 1).fave_count) > Integer.parseInt(rows.get(i).fave_count));
		}
		// ArrayAdapter works on the list it was given, so its count follows MyApp's list.
		assertEquals(16, app.getImageAdapter().getCount());
	}

	@Test
	public void categoryMenuReplacesFeed() throws Exception {
		MainActivity main = feed().get();
		waitFor(() -> app.getFaveImageList().size() == 16);
		shadowOf(main).clickMenuItem(R.id.rising);
		// showCategory clears the list at once, before any answer arrives.
		assertEquals(0, app.getFaveImageList().size());
		waitFor(() -> app.getFaveImageList().size() > 0);
		// The first and eighth ids of the rising page in the server's data file.
		assertEquals("1030", app.getFaveImageList().get(0).id);
		assertEquals("1023", app.getFaveImageList().get(7).id);
	}

	@Test
	public void layoutMenuSwitchesListAndGrid() throws Exception {
		MainActivity main = feed().get();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// The app starts in list mode, so the item offers "Thumb".
		assertEquals("Thumb", menu.findItem(R.id.how_to_show).getTitle());
		shadowOf(main).clickMenuItem(R.id.how_to_show);
		// clickMenuItem does not rebuild this local menu, so onPrepareOptionsMenu is called by
		// hand.
		main.onPrepareOptionsMenu(menu);
		assertEquals("List", menu.findItem(R.id.how_to_show).getTitle());
		assertEquals(View.VISIBLE, main.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.listview).getVisibility());
		// The grid flag lives in MyApp, so a user screen opened afterwards starts in grid mode
		// too.
		FaveUserImageActivity user = open(FaveUserImageActivity.class, "user_id", "12");
		assertEquals(View.VISIBLE, user.findViewById(R.id.gridview_u).getVisibility());
	}

	@Test
	public void imageScreenShowsStillOrGifAndOwner() throws Exception {
		feed();
		FaveImage still = app.getFaveImageList().get(0);
		FaveSingleImageActivity single = open(FaveSingleImageActivity.class, "id", still.id);
		waitFor(() -> ((ImageView) single.findViewById(R.id.image)).getDrawable() != null);
		// While the owner's name is shown, the counter text starts with " - "; further down, on
		// the user screen, the name is hidden and the prefix dropped.
		assertEquals(" - 336 faves", text(single, R.id.faveCounter));
		assertEquals("anna", text(single, R.id.username));
		single.findViewById(R.id.username).performClick();
		Intent user = shadowOf(single).getNextStartedActivity();
		assertEquals(FaveUserImageActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("11", user.getStringExtra("user_id"));

		// Item 1028 is animated. With its thumbnail cached, the page HTML holds the animated path.
		// Once the cached file is deleted, the HTML holds the thumbnail URL inside a CSS
		// url('...').
		FaveImage gif = app.getFaveById("1028");
		waitFor(() -> new AQuery(app).getCachedFile(gif.image_path_thumb) != null);
		FaveSingleImageActivity web = open(FaveSingleImageActivity.class, "id", "1028");
		String html = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains(gif.image_path_animated));
		new AQuery(app).getCachedFile(gif.image_path_thumb).delete();
		web = open(FaveSingleImageActivity.class, "id", "1028");
		html = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("url('" + gif.image_path_thumb + "')"));
	}

	@Test
	public void userScreenListsUserPagesAndBackRestoresFeed() throws Exception {
		ActivityController<MainActivity> feed = feed();
		waitFor(() -> app.getFaveImageList().size() == 16);
		List<String> feedIds = ids(app.getFaveImageList());
		// Stopping the feed means the later restart runs onRestart, which brings the feed's state
		// back.
		feed.pause().stop();

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Only create() runs while online, and the network is cut before start. The checks show
		// the first 8 rows still arrive while the next request is refused with a toast.
		ActivityController<FaveUserImageActivity> opening = Robolectric.buildActivity(FaveUserImageActivity.class,
				new Intent().putExtra("user_id", "12")).create();
		shadowOf(network).setActiveNetworkInfo(null);
		FaveUserImageActivity user = opening.start().postCreate(null).resume().visible().get();
		waitFor(() -> "Network connection failure".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(8, app.getFaveUserImageList().size());
		shadowOf(network).setActiveNetworkInfo(online);
		// Laying the list out again fires its scroll listener, and with the network back that
		// sends the page request.
		user.findViewById(R.id.listview_u).requestLayout();
		waitFor(() -> app.getFaveUserImageList().size() == 10);
		// Ten rows over the user's two pages, ids falling in steps of 3.
		assertEquals("[1029, 1026, 1023, 1020, 1017, 1014, 1011, 1008, 1005, 1002]", ids(app.getFaveUserImageList()).toString());
		assertEquals("ben", app.userInfo.owner_username);
		android.widget.ListView rows = (android.widget.ListView) user.findViewById(R.id.listview_u);
		rows.getChildAt(0).performClick();
		Intent image = shadowOf(user).getNextStartedActivity();
		assertEquals("1029", image.getStringExtra("id"));
		FaveSingleImageActivity single = Robolectric.buildActivity(FaveSingleImageActivity.class, image).setup().get();
		// Opened while the user screen is current (activity 1), the image screen finds the item in
		// the user list. It also hides the owner and shows the counter without the " - " prefix.
		assertEquals(View.GONE, single.findViewById(R.id.username).getVisibility());
		assertEquals(app.getFaveById("1029").fave_count + " faves", text(single, R.id.faveCounter));

		// A second user screen opens on top of the first. saveMainData does nothing while activity
		// is already 1, so the feed's saved category and after_id survive.
		FaveUserImageActivity again = open(FaveUserImageActivity.class, "user_id", "11");
		waitFor(() -> app.getFaveUserImageList().size() > 0);
		again.finish();
		user.finish();
		// restart runs onRestart: restoreMainData puts the feed's position back, and setupLayout
		// builds a new adapter over the unchanged feed list.
		feed.restart().start().resume();
		assertEquals(feedIds, ids(app.getFaveImageList()));
		assertEquals(16, app.getImageAdapter().getCount());
		// The next feed request continues after the 16th feed row, not after the last user page.
		assertEquals(base + "/api/popular?after_id=" + feedIds.get(15), app.getApiUrl(false));
	}

	FaveSingleImageActivity stillImage() throws InterruptedException {
		feed();
		String url = app.getFaveById("1004").image_path;
		// Waits until the full image's cached file has bytes, since the share and save checks
		// below look at the length of the file they get.
		waitFor(() -> new AQuery(app).getCachedFile(url) != null && new AQuery(app).getCachedFile(url).length() > 0);
		return open(FaveSingleImageActivity.class, "id", "1004");
	}

	@Test
	public void shareSendsCachedImageThroughChooser() throws Exception {
		FaveSingleImageActivity single = stillImage();
		single.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The stream URI names a file on disk, and its length must be above zero.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void saveWritesFileAndAsksMediaScan() throws Exception {
		FaveSingleImageActivity single = stillImage();
		single.findViewById(R.id.save).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The scan request is the last broadcast sent.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File file = new File(scan.getData().getPath());
		assertEquals("imgfave_1004.png", file.getName());
		assertTrue(file.length() > 0);
		assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
	}

	static MoPubView banner(android.app.Activity activity) {
		return (MoPubView) activity.findViewById(R.id.adViewMopub);
	}

	@Test
	public void bannersFollowEventShowAdsAndScreenWidth() throws Exception {
		MyApp.bannerAdsEvent = 1;
		// Event 1 leaves the feed's banner without an ad unit (null) but gives the image screen
		// the phone unit at the default screen width.
		assertNull(banner(feed().get()).getAdUnitId());
		assertEquals(MyApp.PHONE_UNIT_ID, banner(open(FaveSingleImageActivity.class, "id", "1004")).getAdUnitId());

		MyApp.bannerAdsEvent = 0;
		// Event 0 is the reverse here: the image screen gets no ad unit.
		assertNull(banner(open(FaveSingleImageActivity.class, "id", "1004")).getAdUnitId());
		MyApp.stretchAds = true;
		// At 800 dp the tablet unit is chosen, and with stretchAds the banner is scaled by width
		// over 728: 800 / 728 ≈ 1.099.
		RuntimeEnvironment.setQualifiers("w800dp-mdpi");
		MoPubView tablet = banner(open(FaveUserImageActivity.class, "user_id", "12"));
		assertEquals(MyApp.TABLET_UNIT_ID, tablet.getAdUnitId());
		assertEquals(800f / 728, tablet.getScaleX(), 0.001);

		MyApp.showAds = false;
		// With showAds off there is no ad unit, whatever the event and the width.
		assertNull(banner(open(FaveUserImageActivity.class, "user_id", "12")).getAdUnitId());
	}

	FaveSingleImageActivity withAd(int event) {
		MyApp.videoAdsEvent = event;
		FaveSingleImageActivity single = open(FaveSingleImageActivity.class, "id", "1004");
		// Runs what the screen posted during setup before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return single;
	}

	static boolean adReady(FaveSingleImageActivity single) {
		// Reads the private interstitial field by name, so renaming that field breaks these
		// checks.
		return ((MoPubInterstitial) ReflectionHelpers.getField(single, "mMoPubInterstitial")).isReady();
	}

	@Test
	public void interstitialPreRollThenBackByEventAndUpAlways() throws Exception {
		feed();
		MyApp.videoAdsPreRoll = true;
		FaveSingleImageActivity noAd = open(FaveSingleImageActivity.class, "id", "1004");
		// With pre-roll on and no ad yet, the counter view is absent until the interstitial
		// reports a failure.
		assertNull(noAd.findViewById(R.id.faveCounter));
		noAd.onInterstitialFailed(null, MoPubErrorCode.NO_FILL);
		assertEquals(" - 336 faves", text(noAd, R.id.faveCounter));
		MyApp.videoAds = true;
		// With videoAds also on, content is present right after setup, and the interstitial
		// reports not ready.
		FaveSingleImageActivity preRoll = withAd(0);
		assertFalse(adReady(preRoll));
		assertEquals(" - 336 faves", text(preRoll, R.id.faveCounter));

		MyApp.videoAdsPreRoll = false;
		// Without pre-roll, event 1 leaves a ready ad after back is pressed and event 0 does not.
		// The home item leaves none ready and finishes the screen.
		FaveSingleImageActivity back = withAd(1);
		back.onBackPressed();
		assertTrue(adReady(back));
		back = withAd(0);
		back.onBackPressed();
		assertFalse(adReady(back));
		FaveSingleImageActivity up = withAd(1);
		shadowOf(up).clickMenuItem(android.R.id.home);
		assertFalse(adReady(up));
		assertTrue(up.isFinishing());
	}

	@Test
	public void offlineShowsToastAndAsksNothing() throws Exception {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the feed's first request is refused with a toast. After a pause
		// and a looper pass, nothing has been parsed or added.
		shadowOf(network).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Network connection failure", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.onParsingStatus);
		assertEquals(0, app.getFaveImageList().size());
	}
}
