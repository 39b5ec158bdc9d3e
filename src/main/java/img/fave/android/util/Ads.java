/*
 * Sets up a banner ad view when MyApp.showAds is true. It converts dp widths to pixels to check
 * whether the 728dp leaderboard fits the screen, and picks the tablet or phone ad unit to match.
 * When MyApp.stretchAds is set, it also stretches the view horizontally by the screen-to-ad width
 * ratio, then loads the ad.
 */
package img.fave.android.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import img.fave.android.MyApp;

import java.math.BigDecimal;

public class Ads {
	public static final int BANNER_AD_WIDTH = 320;
	public static final int BANNER_AD_HEIGHT = 50;

	public static final int MED_BANNER_WIDTH = 480;
	public static final int MED_BANNER_HEIGHT = 60;

	// this is the standard 728 x 90 IAB tablet size
	public static final int IAB_LEADERBOARD_WIDTH = 728;
	public static final int IAB_LEADERBOARD_HEIGHT = 90;

	/**
	 * At density 2.0, 728dp becomes 1456px, so a 1280px-wide screen returns false.
	 */
	public static boolean adsCanFit(Context context, int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, context.getResources().getDisplayMetrics());

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.widthPixels >= adWidthPx)
			return true;

		return false;
	}

	/**
	 * At density 2.0, 320dp is 640px, so a 720px-wide screen gives 720 / 640 = 1.125.
	 */
	public static float adsScaleX(Context context, int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, context.getResources().getDisplayMetrics());

		// Find how much you need to enlarge or shrink your ad to fill the
		// phone's horizontal space
		return (float) context.getResources().getDisplayMetrics().widthPixels / (float) adWidthPx;
	}

	/**
	 * Rounds through the float's decimal string using half-up, so round(1.125f, 2) gives 1.13.
	 */
	public static float round(float f, int places) {
		BigDecimal bigDecimal = new BigDecimal(Float.toString(f));
		bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.floatValue();
	}

	public static void initAds(Context context, MoPubView moPubView) {
		if (MyApp.showAds) {
			// The width chosen here is used only to compute the horizontal scale.
			int placementWidth = BANNER_AD_WIDTH;

			if (adsCanFit(context, IAB_LEADERBOARD_WIDTH)) {
				placementWidth = IAB_LEADERBOARD_WIDTH;
				moPubView.setAdUnitId(MyApp.TABLET_UNIT_ID);
			} else {
				moPubView.setAdUnitId(MyApp.PHONE_UNIT_ID);
			}

			// Catches any exception from the scaling, so ad loading still goes ahead.
			try {
				// Only supported on API level 11+.  Only call this method on versions of Android that support it
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					if (MyApp.stretchAds)
						moPubView.setScaleX(adsScaleX(context, placementWidth));
			} catch (Exception e) {}

			moPubView.loadAd();
			// Every listener method is empty, so load, failure and click events are ignored.
			moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

				@Override
				public void onBannerLoaded(MoPubView banner) {
				}

				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				}

				@Override
				public void onBannerClicked(MoPubView banner) {
				}

				@Override
				public void onBannerExpanded(MoPubView banner) {
				}

				@Override
				public void onBannerCollapsed(MoPubView banner) {
				}
			});
		}
	}

}
