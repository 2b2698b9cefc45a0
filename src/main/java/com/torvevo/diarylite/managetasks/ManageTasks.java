/*
 * Lists all stored tasks, loading them off the UI thread with RetrieveTasks and showing a loading
 * view, an empty view, or the list with a footer count. Tapping a row opens ViewTask, the plus
 * button opens AddNewTask, and the long-press menu deletes a task or opens EditTask; each of these
 * children is started for a result. onActivityResult merges a returned task into tasksList,
 * re-sorts it and refreshes the adapter, or reloads everything when ViewTask returns
 * VIEW_TASK_RESULT_CODE. The task field remembers the row last tapped or long-pressed so an edit
 * result can replace it, and tasksList, adapter and task survive configuration changes through
 * SavedInstance.
 */
package com.torvevo.diarylite.managetasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.TaskAdapter;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This activity holds and manages tasks
 */
public class ManageTasks extends Activity implements ActionBarView.OnDispatchClickListener {
	// ///////////////////////////////////////////////////////////////////////////
	// Controllers and Widgets------
	// ///////////////////////////////////////////////////////////////////////////
	private TextView emptyView;
	private ListView listView;
	private LinearLayout loadingView;
	private TextView footerLabel;
	private ActionBarView actionBar;
	

	// ///////////////////////////////////////////////////////////////////////////
	// Objects------
	// ///////////////////////////////////////////////////////////////////////////
	private ArrayList<Task> tasksList;
	private TaskAdapter adapter;
	/**
	 * Replaced by each RetrieveTasks constructor and by each delete.
	 */
	private TasksDataSource tasksDataSource;
	private RetrieveTasks retrieveTasks;
	/**
	 * The task last tapped or long-pressed; an edit result removes this object from tasksList.
	 */
	private Task task;

	// ///////////////////////////////////////////////////////////////////////////
	// Analytics
	// ///////////////////////////////////////////////////////////////////////////
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with stopSession in onDestroy.
		analyticsTracker.startNewSession(this);

		setContentView(R.layout.display_tasks_layout);
		listView = (ListView) findViewById(R.id.listTasks);
		emptyView = (TextView) findViewById(R.id.emptyTasksView);

		loadingView = (LinearLayout) findViewById(R.id.loadingTasksView);
		actionBar = (ActionBarView) findViewById(R.id.actionBarDisplayTasks);
		actionBar.hideProgressIndicator();
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.showPlus();
		actionBar.setTitle(getResources().getString(R.string.myTasksLabel));

		View footer = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_header, null);

		footerLabel = (TextView) footer.findViewById(R.id.list_header_title);
		footerLabel.setTypeface(Utils.handwriting);
		footerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		// The footer is not selectable and shows the task count, and it is added before any
		// adapter is set on the list.
		listView.addFooterView(footer, null, false);

		emptyView = (TextView) findViewById(R.id.emptyTasksView);
		emptyView.setTypeface(Utils.handwriting);

		((TextView) loadingView.findViewById(R.id.loadingViewLabel))
				.setTypeface(Utils.handwriting);

		// Built even when it will not run; its constructor already replaces tasksDataSource.
		retrieveTasks = new RetrieveTasks(this);
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();

		// Without a retained adapter the tasks were still loading, so they are loaded again.
		if (sInst != null && sInst._adapter != null) {
			tasksList = sInst._tasksList;
			adapter = sInst._adapter;
			task = sInst._task;

			// With an empty retained list the adapter is not attached and the empty view shows
			// instead.
			if (tasksList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				listView.setAdapter(adapter);
				footerLabel.setText(Utils.getCurrentTasksNumberLabel(this));
			}
		} else {
			retrieveTasks.execute();
		}

		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long itemId) {

				// ViewTask receives the Task object through its static field; only the id travels
				// as an extra.
				ViewTask.task = adapter.getItem(position);
				task = adapter.getItem(position);

				Intent viewTask = new Intent(ManageTasks.this, ViewTask.class);
				viewTask.putExtra("id", task.id);
				startActivityForResult(viewTask, Utils.VIEW_TASK_REQUEST_CODE);
			}
		});

		actionBar.setOnDispatchClickListener(this);
	}

	@Override
	protected void onDestroy() {
		analyticsTracker.stopSession();
		System.gc();
		super.onDestroy();
	}

	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A new task arrives as extras with the same keys EditTask uses; missing numbers default
		// to 0 and hasReminder to false, and the sort uses Task's own ordering.
		if (requestCode == Utils.ADD_NEW_TASK_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				Task _task = new Task();
				_task.id = data.getLongExtra("id", 0);
				_task.title = data.getStringExtra("title");
				_task.description = data.getStringExtra("description");
				_task.date = data.getLongExtra("date", 0);
				_task.hasReminder = data.getBooleanExtra("hasReminder", false);
				_task.reminderDate = data.getLongExtra("reminderDate", 0);
				_task.priority = data.getStringExtra("priority");
				tasksList.add(_task);
				Collections.sort(tasksList);

				// A size of 1 means the list was empty before, so the empty view was showing and
				// no adapter was attached; one is built and attached now.
				if (tasksList.size() == 1) {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter = new TaskAdapter(this, R.layout.task_cell_layout,
							tasksList);
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();

				footerLabel.setText(Utils.getCurrentTasksNumberLabel(this));
			}
		} else if (requestCode == Utils.EDIT_TASK_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				Task _task = new Task();
				_task.id = data.getLongExtra("id", 0);
				_task.title = data.getStringExtra("title");
				_task.description = data.getStringExtra("description");
				_task.date = data.getLongExtra("date", 0);
				_task.hasReminder = data.getBooleanExtra("hasReminder", false);
				_task.reminderDate = data.getLongExtra("reminderDate", 0);
				_task.priority = data.getStringExtra("priority");
				// Replaces the long-pressed task with a new object built from the result; the
				// count does not change, so the footer and the empty view are left alone.
				tasksList.remove(task);
				tasksList.add(_task);
				Collections.sort(tasksList);
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == Utils.VIEW_TASK_REQUEST_CODE) {
			if (resultCode == Utils.VIEW_TASK_RESULT_CODE) {
				// An AsyncTask runs only once, so each reload needs a new one.
				retrieveTasks = new RetrieveTasks(this);
				retrieveTasks.execute();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDispatchClick(int id) {

		switch (id) {
		case R.id.ab_home:
			Intent goHome = new Intent(ManageTasks.this, Dashboard.class);
			startActivity(goHome);
			break;
		case R.id.ab_plus:
			analyticsTracker.trackAddNewTask();

			Intent addNewTask = new Intent(ManageTasks.this, AddNewTask.class);
			startActivityForResult(addNewTask, Utils.ADD_NEW_TASK_REQUEST_CODE);
			break;
		default:
			// Do nothing
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (view == listView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Each menu item's id equals its index in longClickMenu, and onContextItemSelected
			// switches on it: 0 deletes and 1 edits.
			menu.setHeaderTitle(adapter.getItem(info.position).title);
			String[] menuItems = getResources().getStringArray(R.array.longClickMenu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		// Stored in the field so the EDIT_TASK_REQUEST_CODE result can find the task to replace.
		task = adapter.getItem(info.position);
		

		switch (menuItemIndex) {
		case 0:
			// The delete runs on the UI thread; then the row is dropped and any notification
			// posted under the task id, cast to int, is cancelled.
			tasksDataSource = new TasksDataSource(ManageTasks.this);
			tasksDataSource.open();
			tasksDataSource.deleteTask(task);
			tasksDataSource.close();
			tasksList.remove(task);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel((int) task.id);
			
			if (tasksList.size() == 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				adapter.notifyDataSetChanged();
			}
			
			footerLabel.setText(Utils.getCurrentTasksNumberLabel(this));
			

			break;
		case 1:
			// Extras use the keys EditTask.onCreate reads.
			Intent editTask = new Intent(ManageTasks.this, EditTask.class);
			editTask.putExtra("id",task.id);
			editTask.putExtra("title", task.title);
			editTask.putExtra("description", task.description);
			editTask.putExtra("priority", task.priority);
			editTask.putExtra("date", task.date);
			editTask.putExtra("hasReminder", task.hasReminder);
			editTask.putExtra("reminderDate", task.reminderDate);

			startActivityForResult(editTask, Utils.EDIT_TASK_REQUEST_CODE);
			break;
		default:
			break;
		}
		// Returning true marks every selection as handled.
		return true;
	}

	/**
	 * This async task holds the retrieving of all tasks including creating the
	 * data source and attach adapter to list
	 * 
	 */
	private class RetrieveTasks extends AsyncTask<Void, Void, Void> {
		/**
		 * Opens the data source on the UI thread in onPreExecute, reads all tasks in the
		 * background, then closes it and attaches a fresh adapter in onPostExecute.
		 */
		private Activity _context;

		public RetrieveTasks(Activity context) {
			_context = context;
			tasksDataSource = new TasksDataSource(_context);
		}

		@Override
		protected void onPreExecute() {
			actionBar.showProgressIndicator();
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			tasksDataSource.open();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Assigns the activity field directly from the worker thread; onPostExecute reads it
			// afterwards on the UI thread.
			tasksList = tasksDataSource.getAllTasks();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			tasksDataSource.close();
			actionBar.hideProgressIndicator();
			loadingView.setVisibility(View.GONE);
			// An adapter is made even for an empty result but attached only when there are tasks.
			adapter = new TaskAdapter(_context, R.layout.task_cell_layout,
					tasksList);
			if (tasksList.size() != 0) {
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
				footerLabel.setText(Utils.getCurrentTasksNumberLabel(_context));
			} else {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Retain the instance of the activity to save the state of data and
	 * controllers.
	 * 
	 */
	private class SavedInstance {
		/**
		 * adapter stays null until the first load finishes, which is what onCreate tests to decide
		 * whether to reload.
		 */
		ArrayList<Task> _tasksList = tasksList;
		TaskAdapter _adapter = adapter;
		Task _task = task;

	}
}
