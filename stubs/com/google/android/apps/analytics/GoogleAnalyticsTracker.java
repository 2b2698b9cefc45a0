package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics (v1) tracker, whose service can't be reached here. It keeps
 * only the members AnalyticsTracker calls and logs every session, custom variable and page view
 * under the tag "GoogleAnalytics", so a run shows what was tracked.
 */
public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalytics";
	private static GoogleAnalyticsTracker instance;

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.i(TAG, "session started for " + accountId);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped");
	}

	public boolean setCustomVar(int index, String name, String value) {
		Log.i(TAG, "custom var " + index + ": " + name + " = " + value);
		return true;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public boolean dispatch() {
		return true;
	}
}
