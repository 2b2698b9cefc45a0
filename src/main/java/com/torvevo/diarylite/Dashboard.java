/*
 * Shows the app's home screen and routes each button or action bar click to an analytics event
 * plus an activity launch, with this activity as the only listener for all of them. A background
 * task reads the task reminder text from the tasks store when the screen is created and again on
 * every restart. While that task runs, the action bar's progress indicator is visible. The
 * analytics session is opened in onCreate and closed in onDestroy, so the two calls bracket the
 * activity's life.
 */
package com.torvevo.diarylite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.locationmanagement.MapDiary;
import com.torvevo.diarylite.manageentries.AddNewEntry;
import com.torvevo.diarylite.manageentries.DisplayEntries;
import com.torvevo.diarylite.managetasks.AddNewTask;
import com.torvevo.diarylite.managetasks.ManageTasks;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

public class Dashboard extends Activity implements ActionBarView.OnDispatchClickListener, View.OnClickListener {
	
	private ActionBarView actionBar;
	private Button openDiary;
	private Button openTasks;
	private Button openSettings;
	private TextView tasksReminder;
	private TextView tasksReminderLabel;
	private Button rateApp;
	private Button openMapDiary;
	private ImageButton facebookPage;

	/**
	 * Shared tracker instance; startNewSession and stopSession are paired with onCreate and
	 * onDestroy.
	 */
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	
	/**
	 * Placeholder shown until the reminder task finishes; doInBackground writes it on a worker
	 * thread and onPostExecute reads it on the UI thread.
	 */
	private String tasksReminderText = "Loading tasks..";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsTracker.startNewSession(this);
        setContentView(R.layout.dashboard_layout);
        
        actionBar = (ActionBarView) findViewById(R.id.actionBar);
        actionBar.hideHomeButton();
        // The indicator starts hidden; RetrieveTasksTitles shows it in onPreExecute and hides it
        // again in onPostExecute.
        actionBar.hideProgressIndicator();
        actionBar.setTitle(getResources().getString(R.string.app_name));
        
        openDiary = (Button) findViewById(R.id.openDiary);
        openTasks = (Button) findViewById(R.id.openTasksList);
        openSettings = (Button) findViewById(R.id.openSettings);
        openMapDiary = (Button) findViewById(R.id.openMapDiary);
        rateApp = (Button) findViewById(R.id.rateApplication);
        tasksReminder = (TextView) findViewById(R.id.dashboardTasksReminder);
        tasksReminderLabel = (TextView) findViewById(R.id.tasksReminderLabel);
        
        facebookPage = (ImageButton) findViewById(R.id.facebookPage);
        
        // Every text control uses the handwriting typeface kept statically in Utils; the image
        // button facebookPage gets none.
        openDiary.setTypeface(Utils.handwriting);
        openTasks.setTypeface(Utils.handwriting);
        openSettings.setTypeface(Utils.handwriting);
        rateApp.setTypeface(Utils.handwriting);
        tasksReminder.setTypeface(Utils.handwriting);
        tasksReminderLabel.setTypeface(Utils.handwriting);
        openMapDiary.setTypeface(Utils.handwriting);
        
        // All clicks come back to this activity: onDispatchClick tells action bar buttons apart by
        // id, and onClick tells views apart by reference.
        actionBar.setOnDispatchClickListener(this);
        openDiary.setOnClickListener(this);
        openTasks.setOnClickListener(this);
        openSettings.setOnClickListener(this);
        rateApp.setOnClickListener(this);
        openMapDiary.setOnClickListener(this);
        facebookPage.setOnClickListener(this);

		// Load the task reminder in the background
        RetrieveTasksTitles retrieveTasksTitles = new RetrieveTasksTitles(this);
        // An AsyncTask instance can be executed only once, so each load builds a new one, here and
        // in onRestart.
        retrieveTasksTitles.execute();
    }
    
    @Override
    protected void onDestroy() {
    	analyticsTracker.stopSession();
    	System.gc();
    	super.onDestroy();
    }

	@Override
	protected void onRestart() {
		// Load the task reminder in the background
        RetrieveTasksTitles retrieveTasksTitles = new RetrieveTasksTitles(this);
        // onRestart runs when the user comes back from another screen, so the reminder is reloaded
        // to reflect tasks changed there.
        retrieveTasksTitles.execute();
		super.onRestart();
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
		System.gc();
    	// StateSaver has no fields, so nothing is carried across a configuration change.
    	StateSaver state = new StateSaver();
        return state;
    }
    
    private class StateSaver {}
    
    /**
     * The data source is opened on the UI thread, queried in the background, then closed on the UI
     * thread before the text is shown; open and close bracket the single query.
     */
    private class RetrieveTasksTitles extends AsyncTask<Void, Void, Void>{

		private TasksDataSource tasksDataSource;
		
		public RetrieveTasksTitles(Context context) {
			tasksDataSource = new TasksDataSource(context);
		}
		
		@Override
		protected void onPreExecute() {
			actionBar.showProgressIndicator();
			// Opening here, before doInBackground starts, means the query always runs on an open
			// source.
			tasksDataSource.open();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			tasksReminderText = tasksDataSource.retrieveTaskReminder();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			tasksDataSource.close();
    		tasksReminder.setText(tasksReminderText);
    		// A TextView scrolls as a marquee only while selected, so this starts scrolling a long
    		// reminder when the layout uses marquee ellipsizing.
    		tasksReminder.setSelected(true);
    		actionBar.hideProgressIndicator();
			super.onPostExecute(result);
		}
    }
    
    @Override
	public void onDispatchClick(int id) {
		// Only the new-task and new-entry buttons are handled; any other id does nothing.
		switch (id) {
			case R.id.ab_newTask:
				analyticsTracker.trackAddNewTask();
				Intent addTaskIntent = new Intent(this, AddNewTask.class);
				startActivity(addTaskIntent);
				break;
				
			case R.id.ab_newEntry:
				// Entry creation is capped: with 19 entries the editor opens, with 20 or more the
				// limit prompt is shown instead. The stored entries are counted first.
				EntriesDataSource entriesDataSource = new EntriesDataSource(this);
				entriesDataSource.open();
				entriesDataSource.getListEntries();
				entriesDataSource.close();
				if(Utils.currentEntriesNumber < 20){
					analyticsTracker.trackAddNewEntry();
					Intent addEntryIntent = new Intent(this, AddNewEntry.class);
					// Started for a result under Utils.ADD_NEW_ENTRY_REQUEST_CODE rather than with
					// a plain startActivity.
					startActivityForResult(addEntryIntent, Utils.ADD_NEW_ENTRY_REQUEST_CODE);
				}
				else
					Utils.showGoToGooglePlay(this, R.string.entryLimitReachedLabel);
				
				break;
		}
	}

	public void onClick(View view) {
		// Views are compared by identity with the fields found in onCreate.
		if(view == openDiary){
			analyticsTracker.trackDisplayDiary();
			Intent intent = new Intent(this, DisplayEntries.class);
			startActivity(intent);
		} else if(view == openTasks){
			analyticsTracker.trackManageTasks();
			Intent intent = new Intent(this, ManageTasks.class);
			startActivity(intent);
		} else if(view == openSettings){
			analyticsTracker.trackSettings();
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		} else if(view == rateApp){
			// Open app rating in Play Store
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// The market: scheme needs an app that can handle it; when none exists, startActivity
			// throws ActivityNotFoundException and a toast is shown instead.
			try{
			  startActivity(goToMarket);
			}catch (ActivityNotFoundException e){
			  Toast.makeText(this, "No Market Application Found!", Toast.LENGTH_LONG).show();
			}
		} else if(view == openMapDiary){
			analyticsTracker.trackMapDiary();
			Intent intent = new Intent(this, MapDiary.class);
			startActivity(intent);
		} else if(view == facebookPage){
			analyticsTracker.trackGoToFacebook();
			// The https link is opened by whichever app handles ACTION_VIEW for it.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"));
			startActivity(browserIntent);
		}
	}
}
