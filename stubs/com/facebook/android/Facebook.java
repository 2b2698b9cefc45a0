package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK client (com.facebook.android.Facebook), which is served only as an
 * Android library bound to Facebook's servers. It plays the client and, in memory, the service
 * for one stand-in account: signing in through its login dialog grants a session (token,
 * expiry), asking who is signed in answers the account's name, and a post is kept in
 * {@link #posts} (the message, plus the photo's size when one came with it), logged under the
 * tag "Facebook" and answered with an id. A missing, expired or logged-out session is refused
 * with a FacebookError.
 */
public class Facebook {

	public static final String ACCOUNT_NAME = "Dana Writer";
	public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	private static final Set<String> grantedTokens = Collections.synchronizedSet(new HashSet<String>());
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete();
		void onCancel();
	}

	public static class FacebookError extends Exception {
		public FacebookError(String message) {
			super(message);
		}
	}

	public void authorize(Activity activity, final DialogListener listener) {
		new AlertDialog.Builder(activity)
			.setTitle("Facebook")
			.setMessage("Log in as " + ACCOUNT_NAME + "?")
			.setCancelable(false)
			.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accessToken = UUID.randomUUID().toString();
					accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
					grantedTokens.add(accessToken);
					listener.onComplete();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.show();
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public String getUserName() throws FacebookError {
		checkSession();
		return ACCOUNT_NAME;
	}

	public String post(String message, Bitmap photo) throws FacebookError {
		checkSession();
		String post = photo == null ? message : message + " [photo " + photo.getWidth() + "x" + photo.getHeight() + "]";
		posts.add(post);
		String id = "post_" + posts.size();
		Log.i("Facebook", id + ": " + post);
		return id;
	}

	public void logout() {
		grantedTokens.remove(accessToken);
		accessToken = null;
		accessExpires = 0;
	}

	private void checkSession() throws FacebookError {
		if (!isSessionValid() || !grantedTokens.contains(accessToken))
			throw new FacebookError("Error validating access token");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}
}
