/*
 * On start, requests a remote config URL with the current time and, when known, the app version
 * code appended. The response is passed through the application's decodeString, parsed as JSON,
 * and its values are copied into static MyApp fields. The callback then either shows an update
 * dialog or opens MainActivity and closes this screen.
 */
package img.fave.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

public class Splash extends Activity {
	private static final int SPLASH_DISPLAY_TIME = 1500;

	private AQuery aq;
	private MyApp app;
	/**
	 * Both start empty, so an empty updateUrl makes the dialog button fall back to a store link
	 * built from the package name.
	 */
	private String updateMsg = "", updateUrl = "";

	private void gotoMainActivity() {
		Intent mainIntent = new Intent(Splash.this, MainActivity.class);
		startActivity(mainIntent);
		// Finishing removes this screen, so pressing back in MainActivity does not return here.
		finish();
	}

	private void showUpdateAlert(String msg) {
		// set dialog message
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		// The dialog cannot be cancelled with back, and its single button opens a store page.
		alertDialogBuilder.setMessage(msg).setCancelable(false)
				.setPositiveButton("Goto Google Play", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(updateUrl.equals(""))
							Splash.this.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getPackageName())));
						else Splash.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		aq = new AQuery(Splash.this);
		app = (MyApp) this.getApplication();

		long cacheExpire = -1;
		// Reset to 0 first, so a failed package lookup leaves 0 and the appVersionCode parameter
		// is left off.
		MyApp.appVersion = 0;
		try {
			MyApp.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The millisecond timestamp makes each request URL different, e.g.
		// "&time=<millis>&appVersionCode=12".
		String addParamUrl = "&time=" + System.currentTimeMillis();
		if (MyApp.appVersion > 0)
			addParamUrl += "&appVersionCode=" + MyApp.appVersion;
		
		// uiCallback(true) runs the callback on the UI thread, which showing a dialog and starting
		// an activity require.
		aq.ajax(app.dataConfigUrl + addParamUrl, String.class, cacheExpire,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String response, AjaxStatus status) {
						// On a null response, parsing is skipped and the MyApp flags keep the
						// values they already had.
						if (response != null)
							try {
								JSONObject json = new JSONObject(app.decodeString(response));
								
								// Required keys are read in order, so a missing one throws. The
								// catch block then ignores the error, and later fields stay
								// unchanged.
								MyApp.needUpdate = json.getBoolean("needUpdate");
								
								MyApp.showAds = json.getBoolean("showAds");
								MyApp.bannerAdsEvent = json.getInt("bannerAdsEvent");
								MyApp.videoAdsEvent = json.getInt("videoAdsEvent");
								MyApp.videoAds = json.getBoolean("videoAds");
								MyApp.videoAdsPreRoll = json.getBoolean("videoAdsPreRoll");
								updateMsg = json.getString("updateMsg");
								
								if(!json.isNull("updateUrl"))
									updateUrl = json.getString("updateUrl");
								
								if(!json.isNull("stretchAds"))
									MyApp.stretchAds = json.getBoolean("stretchAds");
								
							} catch (Exception e) {
							}

						// needUpdate decides the path: an update dialog, or MainActivity.
						if (MyApp.needUpdate)
							showUpdateAlert(updateMsg);
						else gotoMainActivity();
					}
				}.uiCallback(true));
	}
}
