package com.torvevo.diarylite.notificationcenter;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.Utils;

import java.util.Calendar;

/**
 * Registers alarms for the ids queued in Utils.scheduledTasksIds, and single alarms for bound
 * clients through setAlarm.
 */
public class ScheduleService extends Service
{
	private TasksDataSource tasksDataSource;
	private Calendar calendar = Calendar.getInstance();
    /**
     * Class for clients to access. Because we know this service always runs in
     * the same process as its clients, we don't need to deal with IPC.
     */
    public class ServiceBinder extends Binder 
    {
        ScheduleService getService() 
        {
            return ScheduleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) 
    {
        return _binder;
    }

    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.i("ScheduleService", "Received start id " + startId + ": " + intent);
        // The ids are taken out of the list once registered, so a later start adds no duplicates.
        if(Utils.scheduledTasksIds.size() != 0){
        	tasksDataSource = new TasksDataSource(this);
        	tasksDataSource.open();
        	for(int id : Utils.scheduledTasksIds){
        		// Each id must still name a task; the result is used directly.
        		Task task = tasksDataSource.getTask(id);
            	// Reusing one Calendar works because AlarmTask.run reads its time before setAlarm
            	// returns.
            	calendar.setTimeInMillis(task.reminderDate);
            	setAlarm(calendar, task.id);
            }
        	Utils.scheduledTasksIds.clear();
        	tasksDataSource.close();
            // START_STICKY asks the system to restart the service after it is killed.
            return START_STICKY; // Run until explicitly stopped.
        }else
        {
        	Log.e("TEMP", "No scheduled tasks");
        	return START_STICKY;
        }
    }
    
    public void setAlarm(Calendar c, long id)
    {
    	new AlarmTask(this, c, id).run();
    }
    
    private final IBinder _binder = new ServiceBinder();
    
}
