/*
 * Fetches pages of image items from the URL that MyApp builds, parses the JSON reply and adds new
 * items to MyApp's lists, then refreshes MyApp's current adapter and calls the registered
 * FaveListeners. getItem or getUserItem sends a request only when a network is up, and the reply
 * comes back on the UI thread into jsonImagesCb, which reads each item with extractInfo. The
 * direction flag given to getItem is kept in a field and read again when the reply arrives. That
 * flag decides both the order the items are walked in and whether they go to pullDownAdd or
 * pullUpAdd.
 */
package img.fave.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaveHelper {

	private Context context;
	private List<FaveImage> image;
	private AQuery aq;
	private MyApp g;
	public FaveListeners listener;
	private boolean up;

	public void setOnImagesLoaded(FaveListeners listener) {
		this.listener = listener;
	}

	public FaveHelper(Context context) {
		aq = new AQuery(context);
		this.context = context;
		g = (MyApp) context.getApplicationContext();
	}

	/**
	 * Returns false, with a long toast, when there is no active network or it isn't both connected
	 * and available; an exception from the lookup also gives false, but with no toast.
	 */
	public boolean isOnline() {
		boolean result = true;
		try {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
				Toast.makeText(context, "Network connection failure",
						Toast.LENGTH_LONG).show();

				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * True only when Integer.parseInt accepts the text: "42" and "-7" pass, while "4.2", null and
	 * "3000000000" (beyond int range) give false.
	 */
	public boolean isInteger(String input) {
		boolean result = false;
		try {
			Integer.parseInt(input);
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	public void getUserItem(boolean up, String userId) {
		g.setCategory(userId);
		getItem(up);
	}

	public void getItem(boolean up) {
		// jsonImagesCb reads this field when the reply arrives, so it reflects the most recent
		// getItem call.
		this.up = up;
		String apiUrl = g.getApiUrl(up);

		if (isOnline()) {
			aq.ajax(apiUrl, String.class, new AjaxCallback<String>() {

				@Override
				public void callback(String url, String json, AjaxStatus status) {
					// Set before parsing; jsonImagesCb clears it only after the adapter and
					// listener have run, so a parse that fails leaves it true.
					g.onParsingStatus = true;
					jsonImagesCb(url, json, status);
				}

			}.uiCallback(true));
		}

	}

	public void jsonImagesCb(String url, String json, AjaxStatus status) {
		JSONObject jo = null;
		Integer itemCount = 0;

		// Any other status code leaves the lists untouched and calls no listener.
		if (status.getCode() == 200) {
			if (MyApp.DEBUG) {
				Log.i("imgfave", json);
			}
			
			try {
				jo = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject owner = jo.getJSONObject("User");
				g.userInfo.owner_id = owner.getString("id");
				g.userInfo.owner_username = owner.getString("username");
			} catch (Exception e) {
			}

			// A missing items array or after_id ends the whole page: nothing is added, the adapter
			// is not refreshed and the listener is not called.
			try {
				JSONArray items = jo.getJSONArray("items");
				String after_id = jo.getString("after_id");

				g.setAfterId(after_id);
				itemCount = items.length();
				// With up, items are walked last to first into pullDownAdd, so a reply [A, B, C]
				// gives the calls C, B, A; otherwise the order is A, B, C into pullUpAdd.
				if (up) {
					for (int i = items.length() - 1; i >= 0; i--){
						JSONObject ji = items.getJSONObject(i);

						FaveImage fi = extractInfo(ji);
						// Items that lack a field or whose id is already known are skipped, but
						// itemCount still counts them.
						if (fi != null && !g.isExist(fi.id)) {
							g.pullDownAdd(fi);
						}
					}
				} else {
					for (int i = 0; i < items.length(); i++) {
						JSONObject ji = items.getJSONObject(i);

						FaveImage fi = extractInfo(ji);
						if (fi != null && !g.isExist(fi.id)) {
							g.pullUpAdd(fi);
						}
					}
				}
				g.getImageAdapter().notifyDataSetChanged();

				listener.onImagesLoaded(itemCount);
				g.onParsingStatus = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A missing field gives null instead of a half-filled item. image_path_animated and User are
	 * optional. The thumbnail is cached ahead so views can use it as a preset.
	 */
	public FaveImage extractInfo(JSONObject ji) {		
		FaveImage fi = new FaveImage();
		if (!ji.isNull("Item")) {
			Log.i("imgfave", "exist id: wewewe");
		}
		
		try {
			JSONObject item = ji.getJSONObject("Item");
			fi.id = item.getString("id");
			fi.cached_image = item.getString("cached_image");
			fi.source_image = item.getString("source_image");
			fi.width = item.getString("width");
			fi.height = item.getString("height");
			fi.fave_count = item.getString("fave_count");
			fi.file_size = item.getString("file_size");
			fi.animated = item.getString("animated");
			fi.image_path = item.getString("image_path");
			if (item.has("image_path_animated")) {
				fi.image_path_animated = item.getString("image_path_animated");
			}
			fi.image_path_thumb = item.getString("image_path_thumb");
			aq.cache(fi.image_path_thumb, 0);
			
			// When User is present, id, username and fullname are all required; one missing voids
			// the whole item, even though its thumbnail has already been cached.
			if (!ji.isNull("User")) {
				JSONObject user = ji.getJSONObject("User");
				fi.user_id = user.getString("id");
				fi.user_name = user.getString("username");
				fi.user_fullname = user.getString("fullname");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			fi = null;
		}
		return fi;
	}

}
