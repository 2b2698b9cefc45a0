package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;
import com.torvevo.diarylite.manageentries.DisplayEntries;
import com.torvevo.diarylite.manageentries.ViewEntry;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.twitter.TwitterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class SharingTest extends AppTest {

	private static final String KEY = "diarylite-consumer";
	private static final String MESSAGE = "Trip - Sea - January 05, 2021 10:30 ";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void standIns() throws Exception {
		// twitter4j reads its configuration once: it is pointed at the Twitter stand-in before any use.
		if (System.getProperty("twitter4j.restBaseURL") == null) {
			HttpServer server = TwitterStandIn.start(0, KEY);
			System.getProperties().putAll(TwitterStandIn.twitter4jProperties(server.getAddress().getPort(), KEY, "secret"));
		}
		Facebook.posts.clear();
		TwitterStandIn.statuses.clear();
	}

	private Settings settings(Activity from) {
		from.findViewById(R.id.openSettings).performClick();
		return follow(from, Settings.class);
	}

	private static CheckBox box(Activity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static void connectFacebook(Settings settings) {
		box(settings, R.id.settings_isFacebookConnected).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Ticks the Twitter box and plays the browser: opens the authorization page, follows its redirect. */
	private static void connectTwitter(Settings settings) throws Exception {
		box(settings, R.id.settings_connectToTwitter).performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browser.getHeaderField("Location")));
		assertFalse(dialog.isShowing());
		settle();
	}

	@Test
	public void facebookConnectsShowsNameAndDisconnects() {
		Settings settings = settings(launchApp());
		View panel = settings.findViewById(R.id.settings_facebookInformation);
		box(settings, R.id.settings_isFacebookConnected).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(box(settings, R.id.settings_isFacebookConnected).isChecked());
		assertTrue(box(settings, R.id.settings_isFacebookConnected).isEnabled());
		assertEquals(View.GONE, panel.getVisibility());

		connectFacebook(settings);
		assertEquals(Facebook.ACCOUNT_NAME, text(settings, R.id.settings_facebookUsername));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(box(settings, R.id.settings_isFacebookConnected).isEnabled());
		assertTrue(box(settings, R.id.settings_allowFacebookSharing).isChecked());
		assertTrue(box(settings, R.id.settings_allowFacebookImageSharing).isChecked());

		// The session is kept: Settings opened again shows the account.
		Settings again = settings(launchApp());
		assertTrue(box(again, R.id.settings_isFacebookConnected).isChecked());
		assertEquals(Facebook.ACCOUNT_NAME, text(again, R.id.settings_facebookUsername));

		box(again, R.id.settings_isFacebookConnected).performClick();
		animate();
		assertEquals("Disconnected from Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, again.findViewById(R.id.settings_facebookInformation).getVisibility());
		assertFalse(box(again, R.id.settings_allowFacebookSharing).isChecked());
		assertFalse(settings(launchApp()).findViewById(R.id.settings_isFacebookConnected) == null
				|| box(settings(launchApp()), R.id.settings_isFacebookConnected).isChecked());
	}

	@Test
	public void twitterConnectsShowsScreenNameAndDisconnects() throws Exception {
		Settings settings = settings(launchApp());
		connectTwitter(settings);
		assertEquals("@" + TwitterStandIn.SCREEN_NAME, text(settings, R.id.settings_twitterUsername));
		assertTrue(box(settings, R.id.settings_connectToTwitter).isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_twitterInformation).getVisibility());

		Settings again = settings(launchApp());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settle();
		assertEquals("@" + TwitterStandIn.SCREEN_NAME, text(again, R.id.settings_twitterUsername));
		box(again, R.id.settings_connectToTwitter).performClick();
		animate();
		assertEquals(View.GONE, again.findViewById(R.id.settings_twitterInformation).getVisibility());
		assertFalse(box(settings(launchApp()), R.id.settings_connectToTwitter).isChecked());
	}
}
