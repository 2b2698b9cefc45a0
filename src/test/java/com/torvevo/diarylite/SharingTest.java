/*
 * Drives the Settings screen and entry sharing end to end under Robolectric, with Facebook's
 * recording class and a local HTTP server from TwitterStandIn receiving what the app posts. Each
 * test launches the Dashboard through AppTest's launchApp and opens Settings with the openSettings
 * button. Accounts are connected by ticking checkboxes and confirming dialogs, and settle is
 * called after each step that waits on background work. Sharing goes through quickAction, which
 * opens the diary, taps the stored entry and picks a popup item. shareOn then picks an account row
 * in the chooser, 0 for Facebook and 1 for Twitter. Facebook.posts and TwitterStandIn.statuses are
 * static lists cleared before each test, so each assertion sees only that test's posts.
 */
package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;
import com.torvevo.diarylite.manageentries.DisplayEntries;
import com.torvevo.diarylite.manageentries.ViewEntry;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.Utils;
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

	/**
	 * The same consumer key goes to the server and to twitter4j's configuration, so both sides
	 * agree on it.
	 */
	private static final String KEY = "diarylite-consumer";
	/**
	 * The post text expected for the entry that store() creates: title, body and formatted time
	 * joined by " - ". The Twitter post appends a hashtag, and a Facebook post with a photo
	 * appends the photo's size.
	 */
	private static final String MESSAGE = "Trip - Sea - January 05, 2021 10:30 ";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void standIns() throws Exception {
		// twitter4j reads its configuration once: it is pointed at the Twitter stand-in before any use.
		if (System.getProperty("twitter4j.restBaseURL") == null) {
			// Port 0 lets the operating system pick a free port, which is then read back from the
			// server's address.
			HttpServer server = TwitterStandIn.start(0, KEY);
			System.getProperties().putAll(TwitterStandIn.twitter4jProperties(server.getAddress().getPort(), KEY, "secret"));
		}
		// Clearing both static lists keeps posts from earlier tests out of the singletonList
		// comparisons.
		Facebook.posts.clear();
		TwitterStandIn.statuses.clear();
	}

	/**
	 * Clicks the opener and returns the Settings activity it started, checked and launched by
	 * AppTest's follow.
	 */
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

	/**
	 * Advances the main looper 600 ms so the show and hide animations of the account panels finish
	 * before visibility or height is read.
	 */
	private static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Ticking the Facebook box raises a confirm dialog. Its positive button starts the connection,
	 * and settle waits for that to finish.
	 */
	private static void connectFacebook(Settings settings) {
		box(settings, R.id.settings_isFacebookConnected).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Ticks the Twitter box and plays the browser: opens the authorization page, follows its redirect. */
	private static void connectTwitter(Settings settings) throws Exception {
		box(settings, R.id.settings_connectToTwitter).performClick();
		// Lets background work finish so the authorization dialog and its page load are in place
		// before the dialog is read.
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The WebView is the first child of the dialog's content view.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be handed to the
		// app's WebViewClient the way a browser would navigate.
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		// The client must claim the redirect target by returning true and close the dialog; settle
		// then lets the app finish connecting.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browser.getHeaderField("Location")));
		assertFalse(dialog.isShowing());
		settle();
	}

	@Test
	public void facebookConnectsShowsNameAndDisconnects() {
		Settings settings = settings(launchApp());
		View panel = settings.findViewById(R.id.settings_facebookInformation);
		// Cancelling the confirm dialog must leave the box unticked and still enabled, with the
		// information panel hidden.
		box(settings, R.id.settings_isFacebookConnected).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(box(settings, R.id.settings_isFacebookConnected).isChecked());
		assertTrue(box(settings, R.id.settings_isFacebookConnected).isEnabled());
		assertEquals(View.GONE, panel.getVisibility());

		connectFacebook(settings);
		assertEquals(Facebook.ACCOUNT_NAME, text(settings, R.id.settings_facebookUsername));
		animate();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The cancel before left the panel its own height: it opens full size.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
		assertTrue(panel.getHeight() > 0);
		assertTrue(box(settings, R.id.settings_isFacebookConnected).isEnabled());
		assertTrue(box(settings, R.id.settings_allowFacebookSharing).isChecked());
		assertTrue(box(settings, R.id.settings_allowFacebookImageSharing).isChecked());

		// The session is kept: Settings opened again shows the account.
		Settings again = settings(launchApp());
		assertTrue(box(again, R.id.settings_isFacebookConnected).isChecked());
		assertEquals(Facebook.ACCOUNT_NAME, text(again, R.id.settings_facebookUsername));

		// Unticking disconnects without a dialog: it shows a toast, hides the panel and clears the
		// sharing permission. A third Settings screen then shows that the disconnect was kept.
		box(again, R.id.settings_isFacebookConnected).performClick();
		animate();
		assertEquals("Disconnected from Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, again.findViewById(R.id.settings_facebookInformation).getVisibility());
		assertFalse(box(again, R.id.settings_allowFacebookSharing).isChecked());
		assertFalse(box(settings(launchApp()), R.id.settings_isFacebookConnected).isChecked());
	}

	@Test
	public void twitterConnectsShowsScreenNameAndDisconnects() throws Exception {
		Settings settings = settings(launchApp());
		connectTwitter(settings);
		assertEquals("@" + TwitterStandIn.SCREEN_NAME, text(settings, R.id.settings_twitterUsername));
		assertTrue(box(settings, R.id.settings_connectToTwitter).isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_twitterInformation).getVisibility());

		Settings again = settings(launchApp());
		// The reopened screen loads the profile in the background; 200 ms of looper time and then
		// settle let the screen name arrive before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		settle();
		assertEquals("@" + TwitterStandIn.SCREEN_NAME, text(again, R.id.settings_twitterUsername));
		box(again, R.id.settings_connectToTwitter).performClick();
		animate();
		assertEquals(View.GONE, again.findViewById(R.id.settings_twitterInformation).getVisibility());
		assertFalse(box(settings(launchApp()), R.id.settings_connectToTwitter).isChecked());
	}

	/** Stores the entry "Trip" - "Sea" of January 5, 2021 10:30, with the given photos. */
	private void store(String... photos) {
		Calendar date = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January. Seconds and milliseconds keep the
		// current time's values, which MESSAGE does not show because it shows only hours and
		// minutes.
		date.set(2021, 0, 5, 10, 30);
		Entry entry = new Entry();
		entry.title = "Trip";
		entry.entry = "Sea";
		entry.date = date.getTimeInMillis();
		entry.listPhotos.addAll(Arrays.asList(photos));
		// Hands the filled entry to AppTest's store(Entry) overload.
		store(entry);
	}

	/** Opens the diary, taps the stored entry and its quick action's item (0 view ... 3 share). */
	private DisplayEntries quickAction(Dashboard dashboard, int item) {
		dashboard.findViewById(R.id.openDiary).performClick();
		DisplayEntries list = follow(dashboard, DisplayEntries.class);
		// The click at position 1 must land on the stored entry; the next line checks this through
		// the entry the app keeps in Utils.entry.
		shadowOf((ListView) list.findViewById(R.id.listEntries)).performItemClick(1);
		assertEquals("Trip", Utils.entry.title);
		// The quick action is the application's latest PopupWindow, and its items are the children
		// of the tracks group, picked by index.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		// Returned so callers can follow activities that the list starts.
		return list;
	}

	private static void shareOn(int account) {
		// Clicks the account row at the given index in the chooser dialog, then lets the post
		// complete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(account);
		settle();
	}

	@Test
	public void entrySharedFromTheListOnBothAccounts() throws Exception {
		store();
		Dashboard dashboard = launchApp();
		Settings settings = settings(dashboard);
		connectFacebook(settings);
		connectTwitter(settings);
		// Twitter sharing has to be allowed separately after connecting, while Facebook sharing is
		// already ticked once connected.
		box(settings, R.id.settings_allowTwitterSharing).performClick();

		// Item 3 of the quick action opens the share chooser.
		quickAction(dashboard, 3);
		shareOn(0);
		assertEquals(Collections.singletonList(MESSAGE), Facebook.posts);
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());
		quickAction(dashboard, 3);
		shareOn(1);
		// The Twitter status is MESSAGE with " #SmartDiary" appended.
		assertEquals(Collections.singletonList(MESSAGE + " #SmartDiary"), TwitterStandIn.statuses);
		assertEquals("Posted to Twitter", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void entryWithPhotoSharedFromViewEntryAndTwitterNotAllowed() throws Exception {
		File photo = new File(app.getFilesDir(), "sea.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A 400x300 PNG is written to the app's files directory. The Facebook post reports it as
		// 200x150, so the shared image is half size in each dimension.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		store(photo.getPath());
		Dashboard dashboard = launchApp();
		connectFacebook(settings(dashboard));
		// Item 0 of the quick action opens ViewEntry, whose action-bar share button offers the
		// same chooser.
		ViewEntry view = follow(quickAction(dashboard, 0), ViewEntry.class);

		view.findViewById(R.id.ab_share).performClick();
		shareOn(0);
		assertEquals(Collections.singletonList(MESSAGE + " [photo 200x150]"), Facebook.posts);
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());

		view.findViewById(R.id.ab_share).performClick();
		// Twitter is not connected in this test, so choosing it shows a warning. The warning's
		// positive button opens Settings, and nothing is posted.
		shareOn(1);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.twitterSharingNotAllowedLabel),
				((TextView) warning.findViewById(R.id.dialog_warning)).getText().toString());
		warning.findViewById(R.id.positive).performClick();
		assertFalse(warning.isShowing());
		follow(view, Settings.class);
		assertTrue(TwitterStandIn.statuses.isEmpty());
	}

	@Test
	public void notAllowedOrOfflineSharingAndConnectingAreRefused() {
		store();
		Dashboard dashboard = launchApp();
		DisplayEntries list = quickAction(dashboard, 3);
		// With no account connected, choosing Facebook shows the not-allowed warning, and its
		// positive button leads to Settings.
		shareOn(0);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.fbSharingNotAllowedLabel),
				((TextView) warning.findViewById(R.id.dialog_warning)).getText().toString());
		warning.findViewById(R.id.positive).performClick();
		follow(list, Settings.class);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network is made the active network, so the app's connectivity check
		// fails.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Offline, the share action itself is refused with the connection warning.
		quickAction(dashboard, 3);
		assertEquals(app.getString(R.string.checkInternetConnectionLabel), warningText());
		Settings settings = settings(dashboard);
		animate();
		// Settings cannot load the profiles offline and reports this in a toast.
		assertEquals(app.getString(R.string.profilesCantBeLoaded), ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.settings_isFacebookConnected, R.id.settings_connectToTwitter }) {
			// After the reset, getLatestDialog can only return a dialog raised by this click, not
			// one left over from the previous loop turn.
			ShadowDialog.reset();
			box(settings, id).performClick();
			assertFalse(box(settings, id).isChecked());
			assertEquals(app.getString(R.string.checkInternetConnectionLabel), warningText());
		}
		assertTrue(Facebook.posts.isEmpty());
	}

	@Test
	public void splashAndPasswordOptionsStayLocked() {
		Settings settings = settings(launchApp());
		box(settings, R.id.settings_showSplashScreen).performClick();
		// The click does not untick the splash option; a warning dialog appears instead.
		assertTrue(box(settings, R.id.settings_showSplashScreen).isChecked());
		assertEquals(app.getString(R.string.noSpalshScreenOptionWarning), warningText());
		box(settings, R.id.settings_isUsingPwd).performClick();
		// The password option likewise cannot be switched on and warns instead.
		assertFalse(box(settings, R.id.settings_isUsingPwd).isChecked());
		assertEquals(app.getString(R.string.noPasswordOptionWarning), warningText());
	}

	/**
	 * Text of the latest dialog's dialog_warning view. This fails with a NullPointerException if
	 * no dialog was shown since the last ShadowDialog reset.
	 */
	private static String warningText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_warning)).getText().toString();
	}
}
