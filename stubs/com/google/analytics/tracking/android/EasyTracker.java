/*
 * Stand-in for the Google Analytics SDK's tracker, which is not served here: it logs the view name
 * and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class EasyTracker {
	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	/**
	 * Only logs the name, unlike the SDK's tracker, which sends the view to Google Analytics.
	 */
	public void sendView(String name) {
		Log.i("EasyTracker", "view: " + name);
	}
}
