package com.torvevo.diarylite.notificationcenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Registers one RTC alarm that starts NotifyService for the task id. run() does this on the
 * calling thread; it does not start one.
 */
public class AlarmTask implements Runnable{
    
    // The date selected for the alarm
    private final Calendar date;
    // The android system alarm manager
    private final AlarmManager am;
    // Your context to retrieve the alarm manager from
    private final Context context;
    
    private long id;
    
    public AlarmTask(Context context, Calendar date, long id) {
        this.context = context;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = date;
        this.id = id;
    }
    // This method will be called when the alarm is run. 
    @Override
    public void run() {
        // Request to start are service when the alarm date is upon us
        // We don't start an activity as we just want to pop up a notification into the system bar not a full activity
        
        Intent intent = new Intent(context, NotifyService.class);
        // NotifyService shows a notification only when this flag is true. The "id" extra names the
        // task it reloads.
        intent.putExtra( NotifyService.INTENT_NOTIFY, true );
        intent.putExtra("id", id);
        PendingIntent pendingIntent = PendingIntent.getService(context,
                // Support multiple notifications by using a new request code every time
                (int) System.currentTimeMillis(),
                intent ,
                // The pending intent can be used only once
                PendingIntent.FLAG_ONE_SHOT);
            
        // Register the alarm with Android
        am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent );
    }

}
