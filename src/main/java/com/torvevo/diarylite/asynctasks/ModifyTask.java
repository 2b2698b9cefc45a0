package com.torvevo.diarylite.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.torvevo.diarylite.notificationcenter.ScheduleClient;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * Stores an edited task off the UI thread, schedules its reminder again through the given
 * client and finishes the calling activity.
 */
public class ModifyTask extends AsyncTask<Void, Void, Void> {

	private Activity context;
	private Task task;
	private ActionBarView actionBar;
	private ScheduleClient scheduleClient;
	private TasksDataSource tasksDataSource;

	public ModifyTask(Activity context, Task task, ActionBarView actionBar, ScheduleClient scheduleClient) {
		this.context = context;
		this.task = task;
		this.actionBar = actionBar;
		this.scheduleClient = scheduleClient;
		tasksDataSource = new TasksDataSource(context);
	}

	@Override
	protected void onPreExecute() {
		actionBar.showProgressIndicator();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		tasksDataSource.open();
		tasksDataSource.editTask(task);
		tasksDataSource.close();

		if(task.hasReminder){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(task.reminderDate);
			scheduleClient.setAlarmForNotification(c, task.id);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		actionBar.hideProgressIndicator();
		context.finish();
		super.onPostExecute(result);
	}
}
