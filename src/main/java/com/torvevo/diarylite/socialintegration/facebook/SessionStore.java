/*
 * Saves, restores and removes the Facebook access token and its expiry under two keys of the
 * default shared preferences. FacebookIntegration saves them after sign-in, restores them before
 * each post and clears them on logout.
 */
package com.torvevo.diarylite.socialintegration.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and expiry) in the app's preferences.
 */
public class SessionStore {

	private static final String TOKEN = "FB_ACCESS_TOKEN";
	private static final String EXPIRES = "FB_ACCESS_EXPIRES";

	public static void save(Facebook session, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString(TOKEN, session.getAccessToken())
			.putLong(EXPIRES, session.getAccessExpires())
			.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing saved, the session gets a null token and an expiry of 0.
		session.setAccessToken(preferences.getString(TOKEN, null));
		session.setAccessExpires(preferences.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		// With both keys gone, restore falls back to those same defaults.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(TOKEN).remove(EXPIRES).commit();
	}
}
