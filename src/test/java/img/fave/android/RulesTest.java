/*
 * Checks the rules the jobs tests rely on, using a real MyApp and FaveHelper with no activity
 * around them. page builds an answer in the server's JSON shape from a list of ids, so page
 * merging and field parsing can be fed directly to jsonImagesCb and extractInfo. The ad checks set
 * screen qualifiers, and the scroll check calls the listener with chosen numbers. Private fields
 * are read or set through ReflectionHelpers, so renaming up or loading breaks these tests.
 */
package img.fave.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ArrayAdapter;

import com.androidquery.callback.AjaxStatus;

import img.fave.android.util.Ads;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that the jobs rest on: how pages merge, which fields are optional, the ad sizes and the
 * scroll threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ApiTestBase {
	/**
	 * Every item field besides id and image_path_thumb, which page adds itself.
	 */
	static final String FIELDS = "\"cached_image\":\"1\",\"source_image\":\"s\",\"width\":\"4\",\"height\":\"3\","
			+ "\"fave_count\":\"2\",\"file_size\":\"9\",\"animated\":\"0\",\"image_path\":\"p\"";
	/**
	 * The last count passed to the load callback; -1 means none since it was reset.
	 */
	int loaded = -1;

	static String page(String owner, String... ids) {
		String items = "";
		for (String id : ids) {
			items += (items.isEmpty() ? "" : ",") + "{\"Item\":{\"id\":\"" + id + "\"," + FIELDS + ",\"image_path_thumb\":\"t\"}}";
		}
		// after_id is the page's last id; with no ids the index would be -1 and throw.
		return "{" + owner + "\"items\":[" + items + "],\"after_id\":\"" + ids[ids.length - 1] + "\"}";
	}

	@Test
	public void pagesGoOnTopInOrderOrAtTheEndSkippingKnownIds() throws Exception {
		FaveHelper fh = new FaveHelper(app);
		fh.setOnImagesLoaded(count -> loaded = count);
		// MyApp's adapter is set, as the screens do, before any page is merged.
		app.setImageAdapter(new ArrayAdapter<FaveImage>(app, 0, app.getFaveImageList()));
		FaveImage known = new FaveImage();
		known.id = "5";
		// Id 5 is already in the list, so both pages below must skip it.
		app.pullUpAdd(known);

		ReflectionHelpers.setField(fh, "up", true);
		// With up true the page goes on top in its own order: 1 and 2 come before 5, and 5 is not
		// added twice. loaded is 3 here and again below: the page's item count, not the 2 rows
		// that are new each time.
		fh.jsonImagesCb("u", page("", "1", "2", "5"), new AjaxStatus(200, "OK"));
		assertEquals("[1, 2, 5]", JobsTest.ids(app.getFaveImageList()).toString());
		assertEquals(3, loaded);
		// A page without a User object leaves owner_id unset.
		assertNull(app.userInfo.owner_id);

		ReflectionHelpers.setField(fh, "up", false);
		fh.jsonImagesCb("u", page("\"User\":{\"id\":\"12\",\"username\":\"ben\"},", "2", "3", "4"), new AjaxStatus(200, "OK"));
		assertEquals("[1, 2, 5, 3, 4]", JobsTest.ids(app.getFaveImageList()).toString());
		assertEquals(3, loaded);
		assertEquals("ben", app.userInfo.owner_username);
		// The page's after_id becomes the position for the next request.
		assertTrue(app.getApiUrl(false).endsWith("?after_id=4"));

		loaded = -1;
		// A non-200 status merges nothing and skips the callback, even with a valid body.
		fh.jsonImagesCb("u", page("", "9"), new AjaxStatus(404, "Not Found"));
		assertEquals(5, app.getFaveImageList().size());
		assertEquals(-1, loaded);
	}

	@Test
	public void extractInfoTakesOptionalFieldsAndDropsItemMissingOne() throws Exception {
		FaveHelper fh = new FaveHelper(app);
		FaveImage gif = fh.extractInfo(new JSONObject("{\"Item\":{\"id\":\"1\"," + FIELDS + ",\"image_path_animated\":\"a\","
				+ "\"image_path_thumb\":\"t\"},\"User\":{\"id\":\"11\",\"username\":\"anna\",\"fullname\":\"Anna\"}}"));
		assertEquals("a", gif.image_path_animated);
		assertEquals("anna", gif.user_name);
		FaveImage still = fh.extractInfo(new JSONObject(page("", "2")).getJSONArray("items").getJSONObject(0));
		assertNull(still.image_path_animated);
		assertNull(still.user_id);
		assertEquals("t", still.image_path_thumb);
		// An item that lacks a required field yields null rather than a partly filled object.
		assertNull(fh.extractInfo(new JSONObject("{\"Item\":{\"id\":\"3\",\"cached_image\":\"1\",\"width\":\"4\"}}")));
	}

	@Test
	public void isIntegerOnlyForWholeIntValues() {
		FaveHelper fh = new FaveHelper(app);
		// The whole string must parse as an int. A sign is allowed, spaces and decimals are not,
		// and 2147483648 is one past Integer.MAX_VALUE.
		assertTrue(fh.isInteger("-42"));
		assertFalse(fh.isInteger(null));
		assertFalse(fh.isInteger(" 1"));
		assertFalse(fh.isInteger("1.5"));
		assertFalse(fh.isInteger("2147483648"));
	}

	@Test
	public void adsFitAndScaleInDensityPixels() {
		// At 400 dp xhdpi a 320 dp ad fits and a 401 dp one does not, and the scale is 400 / 320 =
		// 1.25.
		RuntimeEnvironment.setQualifiers("w400dp-xhdpi");
		assertTrue(Ads.adsCanFit(app, 320));
		assertFalse(Ads.adsCanFit(app, 401));
		assertEquals(1.25f, Ads.adsScaleX(app, 320), 0.0001);
		RuntimeEnvironment.setQualifiers("w800dp-mdpi");
		assertTrue(Ads.adsCanFit(app, 728));
		// 800 / 728 ≈ 1.0989 rounds to 1.1 at two places. 1.125 rounds half up to 1.13, and 1.1249
		// rounds down to 1.12.
		assertEquals(1.1f, Ads.round(Ads.adsScaleX(app, 728), 2), 0);
		assertEquals(1.13f, Ads.round(1.125f, 2), 0);
		assertEquals(1.12f, Ads.round(1.1249f, 2), 0);
	}

	static boolean loading(Object listener) {
		return ReflectionHelpers.getField(listener, "loading");
	}

	@Test
	public void userScrollAsksNextPageAtThresholdDoubledInGrid() {
		FaveUserImageActivity user = Robolectric.buildActivity(FaveUserImageActivity.class,
				new Intent().putExtra("user_id", "12")).setup().get();
		// Built directly and fed numbers, so no view scrolls. The first call with 30 rows records
		// them and clears loading before the threshold check.
		FaveUserImageActivity.EndlessScrollListener list = user.new EndlessScrollListener();
		// List mode: 30 - 5 = 25 > 7 + 17 = 24, so no request. At 18, 25 <= 25 and loading turns
		// true.
		list.onScroll(null, 17, 5, 30);
		assertFalse(loading(list));
		list.onScroll(null, 18, 5, 30);
		assertTrue(loading(list));

		// Grid mode doubles the threshold to 14: 25 > 14 + 10, then 25 <= 14 + 11.
		app.toggleLayout();
		FaveUserImageActivity.EndlessScrollListener grid = user.new EndlessScrollListener();
		grid.onScroll(null, 10, 5, 30);
		assertFalse(loading(grid));
		grid.onScroll(null, 11, 5, 30);
		assertTrue(loading(grid));
	}
}
