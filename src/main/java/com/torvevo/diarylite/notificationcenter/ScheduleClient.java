/*
 * Lets callers request a reminder for a task at a given time. setAlarmForNotification posts the
 * notification itself when the time is now or earlier, reading the task by id. For a later time it
 * hands the request to ScheduleService, which is reached through the binding made by doBindService
 * and recorded by the ServiceConnection callback. doUnbindService releases that binding only if
 * doBindService has marked it as bound.
 */
package com.torvevo.diarylite.notificationcenter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.managetasks.ViewTask;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;

import java.util.Calendar;

public class ScheduleClient 
{
    
    private ScheduleService _boundService;
    private Context _context;
    private boolean _isBound;
    private NotificationManager notificationManager;
    private TasksDataSource taskDataSource;
    /**
     * Static, so it keeps the id of the last immediate notification across all instances.
     */
    private static int NOTIFICATION = 0;
    
    public ScheduleClient(Context context) 
    {
    	this._context = context;
    	taskDataSource = new TasksDataSource(_context);
    	notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ServiceConnection _serviceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Binding is asynchronous: the service reference exists only after this callback runs,
            // and it is null before that or after a disconnect.
            _boundService = ((ScheduleService.ServiceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            _boundService = null;
        }
    };

    public void doBindService() 
    {
        // Establish a connection with the service.
        _context.bindService(new Intent(_context, ScheduleService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
        _isBound = true;
    }

    public void setAlarmForNotification(Calendar c, long id) 
    {
        // A calendar time of 5000 ms with the clock at 6000 ms takes this branch and notifies at
        // once, with no alarm registered.
        if(c.getTimeInMillis() <= System.currentTimeMillis())
        {
        	// fire a notification immediately
        	taskDataSource.open();
        	Task task = taskDataSource.getTask(id);
        	taskDataSource.close();
        	NOTIFICATION = (int) task.id;
	        CharSequence title = task.title;
	        
	        String[] listPriorities = _context.getResources().getStringArray(R.array.priorities);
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
	        
	        // No "id" extra is put on this intent, so ViewTask shows the task stored here in its
	        // static field.
	        ViewTask.task = task;
	        PendingIntent contentIntent = PendingIntent.getActivity(_context, NOTIFICATION, new Intent(_context, ViewTask.class),
	                PendingIntent.FLAG_ONE_SHOT);
	        
	        notification.setLatestEventInfo(_context, title, text, contentIntent);
	
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        notificationManager.notify(NOTIFICATION, notification);  
        }else
        {
        	// While unbound, this call starts the binding and does not reach setAlarm.
        	if(_boundService == null)
        		doBindService();
        	else
        		_boundService.setAlarm(c, id);
        }
    }
    
    public void doUnbindService() 
    {
        // The flag prevents unbinding a connection that was never bound.
        if (_isBound) 
        {
            // Detach existing connection.
            _context.unbindService(_serviceConnection);
            _isBound = false;
        }
    }
}
