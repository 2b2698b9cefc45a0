/*
 * Binds tasks to list rows showing title, description and a priority icon, plus the reminder date
 * and an alarm icon when a reminder is set. Rows are recycled through a ViewHolder kept in the
 * view's tag. The list passed in is the one the superclass adapts, so addToDo appends to it and
 * then refreshes the rows.
 */
package com.torvevo.diarylite.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.model.Task;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskAdapter extends ArrayAdapter<Task> {
    private Activity context;
    private ArrayList<Task> tasksList = new ArrayList<Task>();

    public TaskAdapter(Activity context, int textviewresourceid, ArrayList<Task> list)
    {
        super(context, textviewresourceid, list);

        this.context = context;
        this.tasksList = list;
    }

    public class ViewHolder
    {
        public ImageView priority, alarmThumbnail;
        public TextView title, description, date;
    }

    public void addToDo(Task task)
    {
        // Appends without sorting, so new tasks show at the end in the order they were added.
        tasksList.add(task);
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is offered; its child views are cached in
        // the holder so later bindings skip the lookups.
        if(convertView == null)
        {
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.task_cell_layout, null);

            holder = new ViewHolder();
            holder.priority = (ImageView)convertView.findViewById(R.id.taskPriorityThumbnail);
            holder.alarmThumbnail = (ImageView)convertView.findViewById(R.id.taskAlarmThumbnail);
            holder.title = (TextView)convertView.findViewById(R.id.taskTitle);
            holder.description = (TextView)convertView.findViewById(R.id.taskDescription);
            holder.date = (TextView)convertView.findViewById(R.id.taskDate);

	    	//Change font.
	    	holder.title.setTypeface(Utils.handwriting);
	    	holder.description.setTypeface(Utils.handwriting);
	    	holder.date.setTypeface(Utils.handwriting);
	    	
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        Task task = tasksList.get(position);
        if(task != null)
        {
            holder.title.setText(task.title);
            holder.description.setText(task.description);

            // The date is shown only with a reminder and is otherwise set to GONE, so the row
            // takes no space for it.
            if(task.hasReminder) {
            	Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(task.reminderDate);
                holder.date.setVisibility(View.VISIBLE);
            	// The reminder time is formatted as a full date through Utils.fullDateFormat.
            	holder.date.setText(Utils.fullDateFormat.format(cal.getTime()));
            }
            else
                holder.date.setVisibility(View.GONE);
            
            // The priorities array needs at least three elements, since indexes 0 to 2 are read
            // below.
            String[] listPriorities = context.getResources().getStringArray(R.array.priorities);
            // Priorities are matched by array index: 2 gives the high icon, 1 medium and 0 low;
            // e.g. a priority equal to element 1 gets the medium icon.
            if(task.priority.equals(listPriorities[2])) {
            	holder.priority.setImageResource(R.drawable.high_priority_icon);
            } else if(task.priority.equals(listPriorities[1])){
            	holder.priority.setImageResource(R.drawable.medium_priority_icon);
            } else if(task.priority.equals(listPriorities[0])){
            	holder.priority.setImageResource(R.drawable.low_priority_icon);
            }

            // The alarm icon follows the same hasReminder test as the date, so the two always
            // appear or disappear together.
            if(task.hasReminder) {
            	holder.alarmThumbnail.setVisibility(View.VISIBLE);
            } else {
            	holder.alarmThumbnail.setVisibility(View.GONE);
            }
            
        }

        return convertView;
    }

}
