/*
 * Holds state that must outlive single screens in the one Application instance. It keeps the
 * static ad and update flags, the two base URLs read from resources in onCreate, the paging
 * position (category and afterId), and the single adapter the visible screen registers. The
 * activity value decides which of the two lists the lookup and add methods work on. saveMainData
 * and restoreMainData bracket a visit to a user screen so the feed's paging position comes back
 * afterwards.
 */
package img.fave.android;

import android.app.Application;
import android.util.Base64;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the flags that Splash sets from the remote config, the API settings, and two
 * image lists, the feed's (activity 0) and one user's (activity 1). The current list is the one of
 * the screen that getActivity names.
 */
public class MyApp extends Application {
	public static boolean DEBUG = false;

	public static final String FULL_UNIT_ID = "YOUR_FULL_UNIT_ID";
	public static final String TABLET_UNIT_ID = "YOUR_TABLET_UNIT_ID";
	public static final String PHONE_UNIT_ID = "YOUR_PHONE_UNIT_ID";

	// Splash sets these from the remote config. Without an answer the defaults stay.
	public static int appVersion = 0;
	public static boolean needUpdate = false;
	public static boolean showAds = true;
	public static int bannerAdsEvent = 0;
	public static int videoAdsEvent = 0;
	public static boolean videoAds = false;
	public static boolean videoAdsPreRoll = false;
	public static boolean stretchAds = false;

	public String dataConfigUrl;
	public String apiUrl;
	public boolean onParsingStatus = false;
	public FaveUserInfo userInfo = new FaveUserInfo();

	private List<FaveImage> faveImageList = new ArrayList<FaveImage>();
	private List<FaveImage> faveUserImageList = new ArrayList<FaveImage>();
	private ArrayAdapter<FaveImage> imageAdapter;
	private int activity = 0;
	private boolean grid = false;
	private String category = "popular";
	/**
	 * Empty until setAfterId is called; getApiUrl appends it only to requests that are not up.
	 */
	private String afterId = "";
	private String mainCategory;
	private String mainAfterId;

	@Override
	public void onCreate() {
		super.onCreate();
		// Read after the base onCreate; the public fields can be overwritten afterwards, as the
		// tests do.
		dataConfigUrl = getString(R.string.data_config_url);
		apiUrl = getString(R.string.api_url);
	}

	/**
	 * The config answer comes Base64-encoded.
	 */
	public String decodeString(String encoded) {
		// Decodes into bytes and builds the string with the platform default charset;
		// Base64.decode throws IllegalArgumentException on malformed input.
		return new String(Base64.decode(encoded, Base64.DEFAULT));
	}

	/**
	 * up asks for the category's newest page, otherwise the page after the stored after_id.
	 */
	public String getApiUrl(boolean up) {
		// Example with apiUrl "X/api", category "popular" and afterId "1019": up gives
		// "X/api/popular", otherwise "X/api/popular?after_id=1019". afterId is appended as it
		// stands, with no escaping.
		return apiUrl + "/" + category + (up ? "" : "?after_id=" + afterId);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAfterId(String afterId) {
		this.afterId = afterId;
	}

	/**
	 * Any activity value other than 1 selects the feed list.
	 */
	private List<FaveImage> currentList() {
		return activity == 1 ? faveUserImageList : faveImageList;
	}

	public boolean isExist(String id) {
		return getFaveById(id) != null;
	}

	public FaveImage getFaveById(String id) {
		// Linear search in the current list; the first match wins, and with no match or an empty
		// list the result is null.
		for (FaveImage fi : currentList()) {
			if (fi.id.equals(id)) {
				return fi;
			}
		}
		return null;
	}

	public void pullDownAdd(FaveImage fi) {
		// Inserts one item at the head, so a caller adding a page on top must add its items from
		// last to first to keep their order.
		currentList().add(0, fi);
	}

	public void pullUpAdd(FaveImage fi) {
		currentList().add(fi);
	}

	public ArrayAdapter<FaveImage> getImageAdapter() {
		return imageAdapter;
	}

	public void setImageAdapter(ArrayAdapter<FaveImage> imageAdapter) {
		this.imageAdapter = imageAdapter;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	/**
	 * Keeps the feed's category and after_id while a user's list takes them over. A user screen
	 * opened again before the feed shows keeps the feed's, not the last user's.
	 */
	public void saveMainData() {
		if (activity == 0) {
			mainCategory = category;
			mainAfterId = afterId;
		}
	}

	/**
	 * Makes the feed current again with what saveMainData kept.
	 */
	public void restoreMainData() {
		// Does nothing when the feed is already current, so repeated onRestart calls leave the
		// feed's position alone.
		if (activity == 1) {
			activity = 0;
			category = mainCategory;
			afterId = mainAfterId;
		}
	}

	public void resetUserList() {
		faveUserImageList.clear();
	}

	public boolean isGrid() {
		return grid;
	}

	public void toggleLayout() {
		grid = !grid;
	}

	public List<FaveImage> getFaveImageList() {
		return faveImageList;
	}

	public List<FaveImage> getFaveUserImageList() {
		return faveUserImageList;
	}
}
