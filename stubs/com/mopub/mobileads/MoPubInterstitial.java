/*
 * Stand-in for the MoPub ads SDK's interstitial, which is not served here: it shows nothing. load()
 * reports loaded on the main thread; show() reports shown, then dismissed, and is ready no more.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		public void onInterstitialLoaded(MoPubInterstitial interstitial);
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		public void onInterstitialShown(MoPubInterstitial interstitial);
		public void onInterstitialClicked(MoPubInterstitial interstitial);
		public void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private boolean ready;

	/**
	 * Ignores both arguments; the SDK's interstitial uses the unit id to request ads.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					ready = true;
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Shows nothing and reports dismissal at once; the SDK reports dismissed only when the user
	 * closes the ad.
	 */
	public void show() {
		if (ready && listener != null) {
			ready = false;
			listener.onInterstitialShown(this);
			listener.onInterstitialDismissed(this);
		}
	}

	public void destroy() {
		ready = false;
		listener = null;
	}
}
