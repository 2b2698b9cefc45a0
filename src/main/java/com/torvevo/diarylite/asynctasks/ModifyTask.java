package com.torvevo.diarylite.asynctasks;

import android.app.Activity;

import com.torvevo.diarylite.notificationcenter.ScheduleClient;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * Stores an edited task off the UI thread, schedules its reminder again through the given
 * client and finishes the calling activity as CreateTask does.
 */
public class ModifyTask extends CreateTask {

	private ScheduleClient scheduleClient;

	public ModifyTask(Activity context, Task task, ActionBarView actionBar, ScheduleClient scheduleClient) {
		super(context, task, actionBar);
		this.scheduleClient = scheduleClient;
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
}
