/*
 * Checks the app's start-up: the splash's timed hand-off to the Dashboard, and that it happens
 * once and only while the splash is in the foreground. It also checks the Dashboard's buttons for
 * rating, the Facebook page, new entries and new tasks. Analytics page views are read from
 * ShadowLog entries under the GoogleAnalytics tag.
 */
package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torvevo.diarylite.manageentries.AddNewEntry;
import com.torvevo.diarylite.managetasks.AddNewTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

	@Test
	public void launcherShowsSplashThenDashboardWithNoTasks() {
		SplashScreen splash = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		assertEquals("V. 1.0 ", ((TextView) splash.findViewById(R.id.applicationVersion)).getText().toString());

		// After 3500 ms the Dashboard must not have started yet, while 100 ms more must start it.
		// This pins the splash delay to between 3500 and 3600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Dashboard dashboard = follow(splash, Dashboard.class);

		assertEquals("No Tasks...",
				((TextView) dashboard.findViewById(R.id.dashboardTasksReminder)).getText().toString());
	}

	@Test
	public void splashOpensDashboardOnceAndNotWhileTheUserIsAway() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The splash is recreated partway through the wait and then stopped. During 3600 ms away,
		// neither the first instance nor the recreated one starts anything.
		splash.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());

		// Once the splash is back in the foreground, the Dashboard starts exactly once; the second
		// getNextStartedActivity must be null.
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertEquals(Dashboard.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.pause().stop().destroy();
	}

	@Test
	public void rateAppAndFacebookPageOpenTheirPagesAndAreTracked() {
		Dashboard dashboard = launchApp();
		assertTrue(pageViews().contains("page view /TheapplicationWaslaunched_freeV.1.0"));

		dashboard.findViewById(R.id.rateApplication).performClick();
		assertEquals("market://details?id=com.torvevo.diarylite",
				shadowOf(dashboard).getNextStartedActivity().getData().toString());
		// Without a market app the user is told so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		dashboard.findViewById(R.id.rateApplication).performClick();
		assertEquals("No Market Application Found!", ShadowToast.getTextOfLatestToast());
		// Activity checking is switched off again so the browser intent for the Facebook page is
		// recorded without needing an activity that resolves it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		dashboard.findViewById(R.id.facebookPage).performClick();
		Intent browser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https", browser.getData().getScheme());
		assertTrue(pageViews().contains("page view /openingFacebookOnBrowser"));
	}

	@Test
	public void actionBarOpensNewEntryAndNewTask() {
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.ab_newEntry).performClick();
		follow(dashboard, AddNewEntry.class);
		dashboard.findViewById(R.id.ab_newTask).performClick();
		follow(dashboard, AddNewTask.class);
	}

	/**
	 * Collects the messages logged under the GoogleAnalytics tag, in log order, so tests can look
	 * for the page views sent.
	 */
	private static List<String> pageViews() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics"))
			messages.add(item.msg);
		return messages;
	}
}
