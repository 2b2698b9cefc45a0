/*
 * Reports screen views and user actions to Google Analytics through one shared instance of this
 * class. getInstance builds that instance lazily, and its constructor stores the library's tracker
 * in a static field. startNewSession opens a session with the fixed tracking ID and a Context, and
 * stopSession closes it. Every track method writes custom variable slot 1 with a label, records a
 * page-view path, then calls dispatch.
 */
package com.torvevo.diarylite.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsTracker {

	/**
	 * Created on the first getInstance call and returned on every later call; nothing resets it.
	 */
	private static AnalyticsTracker instance = null;
	/**
	 * Static, so the library tracker fetched in the constructor is the one every method of every
	 * caller goes through.
	 */
	private static GoogleAnalyticsTracker tracker;
	private static final String TRACKING_ID = "UA-XXXXXXXX-X";

	private AnalyticsTracker() {
		tracker = GoogleAnalyticsTracker.getInstance();
	}

	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}
	

	public void startNewSession(Context context) {
		tracker.startNewSession(TRACKING_ID, context);
	}

	public void stopSession() {
		tracker.stopSession();
	}

	public void trackDisplayDiary() {
		//Custom var.
		tracker.setCustomVar(1, "DisplayDiary.class_freeV." + Utils.versionName, "Smart Diary Lite");
		// The version is appended to the page path, e.g. a versionName of "2.1" yields
		// "/viewingDiary_freeV.2.1", so views can be split by release.
		tracker.trackPageView("/viewingDiary_freeV." + Utils.versionName);
		// dispatch follows every hit, so no track method relies on a later call to send what it
		// recorded.
		tracker.dispatch();
	}
	
	public void trackManageTasks() {
		//Custom var.
		tracker.setCustomVar(1, "ManageTasks.class_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/viewingTasks_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackSettings() {
		//Custom var.
		tracker.setCustomVar(1, "Settings.class_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/displayingSettings_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackAddNewEntry() {
		//Custom var.
		tracker.setCustomVar(1, "AddNewEntry.class_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/addingEntry_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackAddNewTask() {
		//Custom var.
		tracker.setCustomVar(1, "AddNewTask.class_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/addingTask_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackAddingEntry() {
		//Custom var.
		tracker.setCustomVar(1, "AddedEntry_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/anEntryWasSubmited_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackAddingTask() {
		//Custom var.
		tracker.setCustomVar(1, "AddedTask_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/aTaskWasSubmited_freeV." + Utils.versionName);
		tracker.dispatch();
	}

	public void trackLaunchingApp() {
		//Custom var.
		tracker.setCustomVar(1, "LaunchingApp_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/TheapplicationWaslaunched_freeV." + Utils.versionName);
		tracker.dispatch();
	}

	public void trackMapDiary() {
		//Custom var.
		tracker.setCustomVar(1, "DisplayingMapDiary_freeV." + Utils.versionName, "Smart Diary Lite");
		tracker.trackPageView("/displayingMapDiary_freeV." + Utils.versionName);
		tracker.dispatch();
	}
	
	public void trackGoToFacebook() {
		//Custom var.
		tracker.setCustomVar(1, "goToFacebook_freeV." + Utils.versionName, "Smart Diary");
		// Unlike the other methods, this page path has no version suffix and the custom variable
		// value differs, so these hits share one path across releases.
		tracker.trackPageView("/openingFacebookOnBrowser");
		tracker.dispatch();
	}
}
