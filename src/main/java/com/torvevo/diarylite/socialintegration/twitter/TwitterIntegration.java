/*
 * Connects, disconnects and posts to Twitter over OAuth. toggleTwitter fetches a request token in
 * the background and shows the authorization page; the redirect it catches leads getAccessToken to
 * trade the verifier for an access token. getAccessToken saves that token in preferences, and
 * whoAmI then confirms it. isTwitterConnected, whoAmI and share all depend on the stored token and
 * secret, and every network call runs in its own AsyncTask.
 */
package com.torvevo.diarylite.socialintegration.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.utils.ExpandAnimation;
import com.torvevo.diarylite.widgets.ActionBarView;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter through twitter4j, which takes the service's addresses and the app's consumer key and
 * secret from its own configuration (twitter4j.properties or twitter4j.* system properties). The
 * user authorizes the app on the service's page in a WebView dialog, which comes back to
 * CALLBACK_URL with the verifier; the access token is kept in the app's preferences.
 */
public class TwitterIntegration {

	/**
	 * The redirect target sent with the request token. shouldOverrideUrlLoading stops any load
	 * whose URL starts with it and reads the verifier from it.
	 */
	private static final String CALLBACK_URL = "diarylite://twitter";
	/**
	 * Preference keys for the access token pair. Whether ACCESS_TOKEN is present is all that
	 * isTwitterConnected checks.
	 */
	private static final String ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
	private static final String ACCESS_TOKEN_SECRET = "TWITTER_ACCESS_TOKEN_SECRET";

	private Activity activity;
	private SharedPreferences preferences;

	public TwitterIntegration(Activity activity) {
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public boolean isTwitterConnected() {
		// This checks only that a token was stored, not that Twitter still accepts it; whoAmI's
		// verifyCredentials call is what tests that.
		return preferences.contains(ACCESS_TOKEN);
	}

	private Twitter connectedTwitter() {
		// Each call builds a new client from the stored pair; when nothing is stored, both strings
		// are null.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthAccessToken(new AccessToken(preferences.getString(ACCESS_TOKEN, null), preferences.getString(ACCESS_TOKEN_SECRET, null)));
		return twitter;
	}

	/**
	 * Loads the screen name off the UI thread, shows it, opens the account panel and ticks the box.
	 */
	public void whoAmI(final Activity activity, final ActionBarView actionBar, final TextView username, final LinearLayout information, final CheckBox connect) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// verifyCredentials makes a network request, hence the background thread. Any
					// failure, including a missing or refused token, becomes null.
					return connectedTwitter().verifyCredentials().getScreenName();
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String screenName) {
				actionBar.hideProgressIndicator();
				// On failure only the progress is hidden; the box and the panel stay as they were.
				if (screenName == null) {
					Toast.makeText(activity, "Could not reach Twitter", Toast.LENGTH_SHORT).show();
					return;
				}
				username.setText("@" + screenName);
				// ExpandAnimation toggles the view, so it is started only on a hidden panel.
				// Starting it on a visible panel would collapse it instead.
				if (information.getVisibility() != View.VISIBLE)
					information.startAnimation(new ExpandAnimation(information, 500));
				connect.setChecked(true);
			}
		}.execute();
	}

	/**
	 * true: gets a request token, lets the user authorize the app, stores the access token, then
	 * as whoAmI. false: forgets the access token, closes the panel and unticks the box.
	 */
	public void toggleTwitter(boolean connect, final ActionBarView actionBar, final TextView username, final CheckBox connectBox, final LinearLayout information) {
		if (!connect) {
			// Removing both keys makes isTwitterConnected false at once, without sending any
			// request to Twitter.
			preferences.edit().remove(ACCESS_TOKEN).remove(ACCESS_TOKEN_SECRET).commit();
			// This is the same guard as in whoAmI, reversed: only a visible panel is animated,
			// which collapses it.
			if (information.getVisibility() == View.VISIBLE)
				information.startAnimation(new ExpandAnimation(information, 500));
			connectBox.setChecked(false);
			return;
		}
		actionBar.showProgressIndicator();
		// Final so that the WebView client and getAccessToken use the same instance that issued
		// the request token.
		final Twitter twitter = new TwitterFactory().getInstance();
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// A failure of any kind returns null, which onPostExecute reports in a toast.
					return twitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(final RequestToken requestToken) {
				if (requestToken == null) {
					actionBar.hideProgressIndicator();
					Toast.makeText(activity, "Could not connect to Twitter", Toast.LENGTH_SHORT).show();
					return;
				}
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WebView webView = new WebView(activity);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Pages of the authorization flow load normally in the WebView; only the
						// callback is taken over.
						if (!url.startsWith(CALLBACK_URL))
							return false;
						dialog.dismiss();
						// The verifier comes from the callback's oauth_verifier query parameter.
						getAccessToken(twitter, requestToken, Uri.parse(url).getQueryParameter("oauth_verifier"), actionBar, username, connectBox, information);
						return true;
					}
				});
				webView.loadUrl(requestToken.getAuthorizationURL());
				dialog.setContentView(webView);
				// Backing out of the dialog only hides the progress; the checkbox is left as it
				// is.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						actionBar.hideProgressIndicator();
					}
				});
				dialog.show();
			}
		}.execute();
	}

	private void getAccessToken(final Twitter twitter, final RequestToken requestToken, final String verifier, final ActionBarView actionBar, final TextView username, final CheckBox connectBox, final LinearLayout information) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// The pair is saved on the background thread before success is reported, so
					// whoAmI's connectedTwitter already reads the new token.
					preferences.edit().putString(ACCESS_TOKEN, accessToken.getToken()).putString(ACCESS_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean connected) {
				if (connected) {
					// The progress stays shown here, because whoAmI hides it when the name
					// arrives.
					whoAmI(activity, actionBar, username, information, connectBox);
				} else {
					actionBar.hideProgressIndicator();
					Toast.makeText(activity, "Could not connect to Twitter", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Posts the status off the UI thread, with the action bar's progress shown meanwhile.
	 */
	public void share(final String message, final ActionBarView actionBar) {
		// Shown here and hidden in onPostExecute on either outcome.
		actionBar.showProgressIndicator();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// This turns into false when no token is stored or when the post is refused.
					connectedTwitter().updateStatus(message);
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean posted) {
				actionBar.hideProgressIndicator();
				Toast.makeText(activity, posted ? "Posted to Twitter" : "Could not post to Twitter", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
}
