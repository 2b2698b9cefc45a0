package com.torvevo.diarylite.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.torvevo.diarylite.notificationcenter.AlarmTask;
import com.torvevo.diarylite.notificationcenter.ScheduleClient;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * Stores a new task off the UI thread, gives it its stored id, schedules its reminder and
 * finishes the calling activity.
 */
public class CreateTask extends AsyncTask<Void, Void, Void> {

	private Activity context;
	protected Task task;
	private ActionBarView actionBar;
	protected TasksDataSource tasksDataSource;

	public CreateTask(Activity context, Task task, ActionBarView actionBar) {
		this.context = context;
		this.task = task;
		this.actionBar = actionBar;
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
		task.id = tasksDataSource.addTask(task).id;
		tasksDataSource.close();

		if(task.hasReminder){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(task.reminderDate);
			// A reminder already due is shown at once; a later one gets an alarm that starts
			// NotifyService.
			if(task.reminderDate <= System.currentTimeMillis())
				new ScheduleClient(context).setAlarmForNotification(c, task.id);
			else
				new AlarmTask(context, c, task.id).run();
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
