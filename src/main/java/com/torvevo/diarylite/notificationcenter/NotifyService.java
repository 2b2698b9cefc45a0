package com.torvevo.diarylite.notificationcenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.managetasks.ViewTask;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;

/**
 * Started by the alarm from AlarmTask. It shows one task's notification, then stops itself.
 */
public class NotifyService extends Service {
    // Check this Service's inbox for an Intent to notify us, when we are called  
    public static final String INTENT_NOTIFY = "com.blundell.tut.service.INTENT_NOTIFY";
    
    private TasksDataSource taskDataSource = new TasksDataSource(this);

    // Id of the last shown notification
    private static int NOTIFICATION = 0;

    /**
     * Class for clients to access. Because we know this service always runs in
     * the same process as its clients, we don't need to deal with IPC.
     */
    public class ServiceBinder extends Binder {
    	NotifyService getService() 
        {
            return NotifyService.this;
        }
    }
    
    private NotificationManager notificationManager;

    @Override
    public void onCreate() 
    {
        Log.i("NotifyService", "onCreate()");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
       
        // With START_NOT_STICKY the system does not restart this service with a null intent, which
        // this line reads directly.
        if( intent.getBooleanExtra( INTENT_NOTIFY, false ) )
        {
            // A missing "id" extra reads as 0.
            showNotification(intent.getLongExtra("id", 0));
        }
        return START_NOT_STICKY; // Not restarted by the system once killed
    }

    /**
     * Reloads the task so a reminder that was deleted or turned off after scheduling shows
     * nothing. Any notification already posted under that id is removed.
     */
    private void showNotification(long id) {
    	// Get selected task from its id
    	taskDataSource.open();
    	Task task = taskDataSource.getTask(id);
    	taskDataSource.close();
    	if(task != null && task.hasReminder){ // No notification for a deleted task or a task whose reminder is disabled
    		// Task id doubles as the notification id and request code, keeping one notification
    		// per task.
    		NOTIFICATION = (int) task.id;
	        CharSequence title = task.title;
	        
	        String[] listPriorities = getResources().getStringArray(R.array.priorities);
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
	        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION, new Intent(this, ViewTask.class).putExtra("id", task.id),
	                PendingIntent.FLAG_ONE_SHOT);
	        
	        notification.setLatestEventInfo(this, title, text, contentIntent);
	
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        notificationManager.notify(NOTIFICATION, notification);   
    	}else
    	{
    		notificationManager.cancel((int) id);
    	}
        // Each start is handled in full before stopping; a later alarm creates the service again.
        stopSelf();
    }

    private final IBinder _binder = new ServiceBinder();

}
