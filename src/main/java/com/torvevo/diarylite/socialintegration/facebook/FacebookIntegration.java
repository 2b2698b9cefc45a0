package com.torvevo.diarylite.socialintegration.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Facebook.FacebookError;
import com.torvevo.diarylite.Settings;
import com.torvevo.diarylite.utils.ExpandAnimation;
import com.torvevo.diarylite.widgets.ActionBarView;

/**
 * Facebook through the SDK client: signs in and out (the session is kept by SessionStore), shows
 * the account's name on the Settings screen and posts entries, with a photo when one is given.
 */
public class FacebookIntegration {

	public Facebook facebook = new Facebook();
	private Activity activity;

	public FacebookIntegration(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Loads the account's name off the UI thread, shows it and opens the account panel. Settings
	 * disables its Facebook box while this runs; it is enabled again at the end.
	 */
	public void whoAmI(final ActionBarView actionBar, final TextView username, final LinearLayout information) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return facebook.getUserName();
				} catch (FacebookError e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String name) {
				actionBar.hideProgressIndicator();
				if (name != null) {
					username.setText(name);
					if (information.getVisibility() != View.VISIBLE)
						information.startAnimation(new ExpandAnimation(information, 500));
				}
				Settings.isFacebookConnected.setEnabled(true);
			}
		}.execute();
	}

	public void authorize(final ActionBarView actionBar, final TextView username, final LinearLayout information, final CheckBox connected) {
		final int layoutHeight = information.getLayoutParams().height;
		facebook.authorize(activity, new Facebook.DialogListener() {
			public void onComplete() {
				SessionStore.save(facebook, activity);
				actionBar.showProgressIndicator();
				whoAmI(actionBar, username, information);
			}

			public void onCancel() {
				// Unticking runs Settings' disconnect branch, which turns sharing off but toggles
				// the closed account panel open at no height: it is closed again here, with its
				// own height, so that the next sign-in opens it full size.
				connected.setChecked(false);
				information.clearAnimation();
				information.getLayoutParams().height = layoutHeight;
				information.setVisibility(View.GONE);
				connected.setEnabled(true);
			}
		});
	}

	public void logOut() {
		facebook.logout();
		SessionStore.clear(activity);
	}

	public void share(String message) {
		share(message, null);
	}

	public void share(final String message, final Bitmap photo) {
		SessionStore.restore(facebook, activity);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					facebook.post(message, photo);
					return true;
				} catch (FacebookError e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean posted) {
				Toast.makeText(activity, posted ? "Posted to Facebook" : "Could not post to Facebook", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
}
