/*
 * Runs when the broadcast arrives, reads the scheduled tasks from the database and splits them by
 * reminder time. A task whose reminder time has passed is posted at once as a notification. The
 * ids of the rest are added to the shared list Utils.scheduledTasksIds, and ScheduleService is
 * then started; it registers alarms for the ids in that list and then clears it. The list is
 * filled before startService so the service finds those ids when it starts.
 */
package com.torvevo.diarylite.notificationcenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.managetasks.ViewTask;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.Utils;

import java.util.ArrayList;

public class BootUpReceiver extends BroadcastReceiver {

	private NotificationManager notificationManager;
	private TasksDataSource tasksDataSource;
	private ArrayList<Task> tasksList;
	private ArrayList<Task> upcomingTasks = new ArrayList<Task>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Load scheduled tasks
		tasksDataSource = new TasksDataSource(context);
		tasksDataSource.open();
		tasksList = tasksDataSource.getScheduledTasks();
		tasksDataSource.close();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Show only those which alarm date already past
		for(Task task: tasksList){
			// A reminder equal to the current time counts as past, so it is notified now rather
			// than scheduled for a moment already gone.
			if(task.reminderDate <= System.currentTimeMillis())
				showNotif(context, task);
			else
				upcomingTasks.add(task);
		}

		// Other tasks, get their id's
		for(Task task: upcomingTasks){
			// Narrowed to int to fit the shared id list.
			Utils.scheduledTasksIds.add((int) task.id);
		}
		
		// Now, load ScheduleService and run it, to schedule remaining alarms
		Intent serviceIntent = new Intent(context, ScheduleService.class);
		context.startService(serviceIntent);
		
	}
	
	private void showNotif(Context context, Task task) {
		// The task id cast to int serves as both the notification id and the pending intent
		// request code, so each task gets its own notification slot and its own content intent.
		int notificationId = (int) task.id;
		CharSequence title = task.title;
		
		String[] listPriorities = context.getResources().getStringArray(R.array.priorities);
		int icon = 0;
		if(task.priority.equals(listPriorities[2]))
			icon = R.drawable.high_priority_icon;
		else if(task.priority.equals(listPriorities[1]))
			icon = R.drawable.medium_priority_icon;
		else if(task.priority.equals(listPriorities[0]))
			icon = R.drawable.low_priority_icon;
		
		CharSequence text = task.description;
	    long time = System.currentTimeMillis();
	    
	    Notification notification = new Notification(icon, title, time);
	    notification.defaults = Notification.DEFAULT_ALL;
	    
	    // ViewTask loads the task named by the intent's id, so each notification opens its own.
	    ViewTask.task = task;
	    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, new Intent(context, ViewTask.class).putExtra("id", task.id),
                PendingIntent.FLAG_ONE_SHOT);
	    
	    notification.setLatestEventInfo(context, title, text, contentIntent);

	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    notificationManager.notify(notificationId, notification);
		
	}
}
