/*
 * Collects a new task's title, description, priority, task date and optional reminder date and
 * time, then hands a filled Task to the CreateTask background job. One date dialog, rebuilt on
 * each tap, serves two buttons; its listener writes into date or reminder depending on
 * selectTaskDate. The time dialog writes only into reminder. The set flags record which values the
 * user actually picked. checkTask marks missing ones and starts CreateTask only when nothing is
 * missing. Form state survives configuration changes through SavedInstance, an analytics session
 * spans onCreate to onDestroy, and finish returns the created task's fields to a caller that asked
 * for a result.
 */
package com.torvevo.diarylite.managetasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.asynctasks.CreateTask;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.ExpandAnimation;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * AddNewTask is used to get the information about the task from the user
 * and then passes it to the CreateTask AsyncTask
 * @see CreateTask
 * 
 * */

public class AddNewTask extends Activity implements ActionBarView.OnDispatchClickListener,View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Replaced by a fresh Task on each successful check and read by finish to build the result
	 * extras. Being static, it is shared by every instance of this activity.
	 */
	public static Task newTask = new Task();
	
	private EditText title;
	private EditText description;
	
	private Button taskDate;
	private Button reminderDate;
	private Button reminderTime;
	
	private CheckBox hasReminder;
	
	private LinearLayout reminderInformation;
	
	private ImageView expandIndicator;
	
	private ArrayAdapter<String> priorityAdapter;
    private Spinner prioritySelector;
	
	private Button save;
	private ActionBarView actionBar;
	
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	
	/**
	 * Both calendars start at the current time, so the pickers open at now until the user chooses
	 * a value.
	 */
	private Calendar date = Calendar.getInstance();
	private Calendar reminder = Calendar.getInstance();
	
	/**
	 * Points at either date or reminder while the date dialog is being built.
	 */
	private Calendar tempCalendar;
	
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	
	/**
	 * True makes the date listener write the task date; false makes it write the reminder date.
	 */
	private boolean selectTaskDate;
	
	/**
	 * Needed because the calendars always hold some time, so these flags are the only record that
	 * the user actually picked a value.
	 */
	private boolean isTaskDateSet = false;
	private boolean isReminderDateSet = false;
	private boolean isReminderTimeSet = false;
	private boolean missingFound = false;
	/**
	 * Set only after CreateTask has been started; finish consumes it once and clears it.
	 */
	private boolean sendTask = false;
	
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	
	/**
	 * The initializers read the views when constructed, so an instance can only be built after
	 * onCreate has found them.
	 */
	private class SavedInstance{
		public String _title = title.getText().toString();
		public String _description = description.getText().toString();
		public long _date = date.getTimeInMillis();
		public long _reminder = reminder.getTimeInMillis();
		public boolean _hasReminder = hasReminder.isChecked();
		public boolean _isTaskDateSet = isTaskDateSet;
		public boolean _isReminderDateSet = isReminderDateSet;
		public boolean _isReminderTimeSet = isReminderTimeSet;
		
		public int _selectedPriority = prioritySelector.getSelectedItemPosition();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analyticsTracker.startNewSession(this);
		
		setContentView(R.layout.new_task_layout);
		
		title = (EditText)findViewById(R.id.newTaskTitle);
		description = (EditText)findViewById(R.id.newTaskDescription);
		taskDate = (Button)findViewById(R.id.newTaskDateSelector);
		reminderDate = (Button)findViewById(R.id.reminderDateSelector);
		reminderTime = (Button)findViewById(R.id.reminderTimeSelector);
		save = (Button)findViewById(R.id.saveNewTask);
		hasReminder = (CheckBox)findViewById(R.id.hasReminderDate);
		actionBar = (ActionBarView)findViewById(R.id.actionBarAddTask);
		
		expandIndicator = (ImageView)findViewById(R.id.expandIndicator);
		
		reminderInformation = (LinearLayout)findViewById(R.id.reminderInformation);
		
		String[] prioritiesList = getResources().getStringArray(R.array.priorities);
		// Both the closed spinner and its drop-down rows get the handwriting typeface at text size
		// 22.
		priorityAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,prioritiesList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(Utils.handwriting);
				((TextView) v).setTextSize(22);
				return v;
			}
			
			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				View v = super.getDropDownView(position, convertView,parent);
				((TextView) v).setTypeface(Utils.handwriting);
				((TextView) v).setTextSize(22);
				return v;
			}
		};
		
		priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		prioritySelector = (Spinner)findViewById(R.id.prioritySelector);
		prioritySelector.setAdapter(priorityAdapter);
		// New tasks default to the first priority in the array.
		prioritySelector.setSelection(0);
		
		actionBar.hideAddTaskButton();
		actionBar.hideAddEntryButton();
		actionBar.setTitle(getResources().getString(R.string.newTaskLabel));
		
		title.setTypeface(Utils.handwriting);
		description.setTypeface(Utils.handwriting);
		taskDate.setTypeface(Utils.handwriting);
		reminderDate.setTypeface(Utils.handwriting);
		reminderTime.setTypeface(Utils.handwriting);
		save.setTypeface(Utils.handwriting);
		hasReminder.setTypeface(Utils.handwriting);
		
		SavedInstance sInst = (SavedInstance)getLastNonConfigurationInstance();
		
		if(sInst != null){
			title.setText(sInst._title);
			description.setText(sInst._description);
			date.setTimeInMillis(sInst._date);
			reminder.setTimeInMillis(sInst._reminder);
			hasReminder.setChecked(sInst._hasReminder);
			// The checked-change listener is attached only later in onCreate, so restoring the box
			// animates nothing by itself. This call expands the reminder area at once, with
			// duration 0.
			if(sInst._hasReminder)
				animate(reminderInformation,expandIndicator,false,0);
			isTaskDateSet = sInst._isTaskDateSet;
			isReminderDateSet = sInst._isReminderDateSet;
			isReminderTimeSet = sInst._isReminderTimeSet;
			// Button labels are restored only for values the user had picked; the others keep
			// their layout text.
			if(isTaskDateSet)
				taskDate.setText(Utils.dateFormat.format(date.getTime()));
			if(isReminderDateSet)
				reminderDate.setText(Utils.shortDateFormat.format(reminder.getTime()));
			if(isReminderTimeSet)
				reminderTime.setText(""+Utils.decimalFormat.format(reminder.get(Calendar.HOUR_OF_DAY))+":"+Utils.decimalFormat.format(reminder.get(Calendar.MINUTE)));
			prioritySelector.setSelection(sInst._selectedPriority);
		}
		
		actionBar.setOnDispatchClickListener(this);
		taskDate.setOnClickListener(this);
		reminderDate.setOnClickListener(this);
		reminderTime.setOnClickListener(this);
		save.setOnClickListener(this);
		hasReminder.setOnCheckedChangeListener(this);
		
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if(selectTaskDate){
					// set(year, month, day) changes only those fields, so the calendar keeps its
					// time of day.
					date.set(year, monthOfYear, dayOfMonth);
					isTaskDateSet = true;
					taskDate.setText(Utils.dateFormat.format(date.getTime()));
				} else {
					reminder.set(year, monthOfYear, dayOfMonth);
					isReminderDateSet = true;
					reminderDate.setText(Utils.shortDateFormat.format(reminder.getTime()));
				}
				
			}
		};
		
		timeSetListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				reminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
				reminder.set(Calendar.MINUTE, minute);
				// Seconds are zeroed so the reminder falls on the picked minute.
				reminder.set(Calendar.SECOND, 0);
				isReminderTimeSet = true;
				reminderTime.setText(""+Utils.decimalFormat.format(reminder.get(Calendar.HOUR_OF_DAY))+":"+Utils.decimalFormat.format(reminder.get(Calendar.MINUTE)));
			}
			
		};
	}
	
	@Override
	protected void onDestroy() {
		// Closes the session opened in onCreate.
		analyticsTracker.stopSession();
		super.onDestroy();
	}
	
	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}
	
	/**
	 * Animates the layout with the given parameters
	 * @param view is the view to expand/collapse
	 * @param imageView is the view to rotate when expanding/collapsing
	 * @param state indicates whether to expand or collapse
	 * @param duration is how long the animation will take
	 * */
	private void animate(View view,ImageView imageView,boolean state,int duration){
		// A state of false rotates the indicator from 0 to 180 degrees, and true rotates it back
		// from 180 to 0. Fill-after keeps the final angle, while ExpandAnimation receives the view
		// and the same duration.
		ExpandAnimation expandAnimation = new ExpandAnimation(view,duration);
		RotateAnimation anim;
		if(!state)
			anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		else 
			anim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setDuration(duration);
		imageView.startAnimation(anim);
		view.startAnimation(expandAnimation);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
			case DATE_DIALOG_ID : 
				// The date picker opens at whichever calendar selectTaskDate chooses.
				if(selectTaskDate)
					tempCalendar = date;
				else 
					tempCalendar = reminder;
				
				// Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog
				// expects.
				dialog = new DatePickerDialog(this,dateSetListener,tempCalendar.get(Calendar.YEAR),tempCalendar.get(Calendar.MONTH),tempCalendar.get(Calendar.DAY_OF_MONTH));
				break;
				
			case TIME_DIALOG_ID :
				// The final true asks for a 24-hour picker.
				dialog = new TimePickerDialog(this,timeSetListener,reminder.get(Calendar.HOUR_OF_DAY),reminder.get(Calendar.MINUTE),true);
				break;
		}
		return dialog;
	}
	
	@Override
	public void onDispatchClick(int id) {
		switch(id){
			case R.id.ab_home :
				Intent goHome = new Intent(this,Dashboard.class);
				startActivity(goHome);
				break;
		}
		
	}

	@Override
	public void onClick(View view) {
		
		// The date dialog is built anew each time, so it opens at the tapped button's calendar.
		if(view == taskDate){
			selectTaskDate = true;
			removeDialog(DATE_DIALOG_ID);
			showDialog(DATE_DIALOG_ID);
		} else if(view == reminderDate){
			selectTaskDate = false;
			removeDialog(DATE_DIALOG_ID);
			showDialog(DATE_DIALOG_ID);
		} else if(view == reminderTime){
			// Not removed first, so after its first showing the activity reuses the cached dialog
			// instead of rebuilding it from reminder.
			showDialog(TIME_DIALOG_ID);
		} else if(view == save){
			// The save press is tracked before validation, so it is counted even when fields are
			// missing.
			analyticsTracker.trackAddingTask();
			checkTask();
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if(view == hasReminder){
			// Checking passes state false, which expands the area; unchecking passes true, which
			// collapses it. Both take 700 ms.
			animate(reminderInformation,expandIndicator,!isChecked,700);
		}
		
	}
	
	/**
	 * Checks the task for required information
	 * if the information is not complete it doesn't call the CreateTask AsyncTask
	 * except if information is complete it starts the AsyncTask
	 * @see CreateTask
	 * */
	private void checkTask(){
		// Cleared so each save attempt judges only the current input.
		if(missingFound)
			missingFound = false;
		
		// Whitespace-only text counts as empty, because it is trimmed first.
		if(title.getText().toString().trim().length() == 0){
			missingFound = true;
			title.setError(getResources().getString(R.string.requiredLabel));
		}
		
		if(description.getText().toString().trim().length() == 0){
			missingFound = true;
			description.setError(getResources().getString(R.string.requiredLabel));
		}
		
		if(!isTaskDateSet){
			missingFound = true;
			taskDate.setTextColor(Color.RED);
		}
		
		// A reminder needs both its date and its time picked.
		if(hasReminder.isChecked() && !isReminderDateSet){
			missingFound = true;
			reminderDate.setTextColor(Color.RED);
		}
		
		if(hasReminder.isChecked() && !isReminderTimeSet){
			missingFound = true;
			reminderTime.setTextColor(Color.RED);
		}
		
		if(!missingFound){
			// A fresh object per save, so an earlier task's id or fields are not carried over.
			newTask = new Task();
			newTask.title = title.getText().toString();
			newTask.description = description.getText().toString();
			newTask.date = date.getTimeInMillis();
			// The priority is stored as the displayed string, not as its position.
			newTask.priority = prioritySelector.getItemAtPosition(prioritySelector.getSelectedItemPosition()).toString();
			newTask.hasReminder = hasReminder.isChecked();
			// Reminder millis are stored whether or not a reminder is checked; for example, they
			// hold the current time if no reminder was ever picked.
			newTask.reminderDate =reminder.getTimeInMillis();
			
			sendTask = true;
			
			CreateTask createTask = new CreateTask(this,newTask,actionBar);
			createTask.execute();
		}
		
	}

	/**
	 * If a task was created and the activity was started for a result,
	 * the task data is sent back to the calling activity
	 * */
	@Override
	public void finish() {
		// getCallingActivity is non-null only when this activity was started for a result.
		if(getCallingActivity() != null && sendTask){
			sendTask = false;
			Intent addedTask = new Intent();
			addedTask.putExtra("id",newTask.id);
			addedTask.putExtra("title",newTask.title);
			addedTask.putExtra("description",newTask.description);
			addedTask.putExtra("hasReminder",newTask.hasReminder);
			addedTask.putExtra("date",newTask.date);
			addedTask.putExtra("reminderDate",newTask.reminderDate);
			addedTask.putExtra("priority",newTask.priority);
			
			setResult(RESULT_OK, addedTask);
		}
		
		super.finish();
	}
	
}
