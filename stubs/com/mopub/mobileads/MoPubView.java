/*
 * Stand-in for the MoPub ads SDK's banner view, which is not served here: a plain FrameLayout that
 * layouts can hold. It keeps the unit id it is given and loads no ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		public void onBannerLoaded(MoPubView banner);
		public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		public void onBannerClicked(MoPubView banner);
		public void onBannerExpanded(MoPubView banner);
		public void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
	}

	/**
	 * Empty, so no banner or listener callback ever comes; the SDK's loadAd requests a banner for
	 * the unit id.
	 */
	public void loadAd() {
	}

	public void destroy() {
	}
}
