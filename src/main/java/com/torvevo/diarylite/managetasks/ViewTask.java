/*
 * Shows one task's description, date, priority and reminder, and checks on leaving whether the
 * task is overdue. onCreate fills the static field task, either from the database row named by the
 * intent's "id" extra or from what a caller stored there beforehand, and every later method reads
 * that same field. Leaving through the home button or back key with a task date not in the future
 * opens a dialog that deletes or keeps the task.
 */
package com.torvevo.diarylite.managetasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * Shows the task named by the intent's "id" extra, loaded from the database, or else the task
 * held in the static field task.
 */
public class ViewTask extends Activity implements ActionBarView.OnDispatchClickListener{
	
	private TextView description;
	private TextView priority;
	private TextView alarmDate;
	private TextView alarmDateLabel;
    private ActionBarView actionBar;
	/**
	 * Must be non-null before onCreate runs when the intent names no task id.
	 */
	public static Task task;
	/**
	 * Reused for two conversions, first the task date and then the reminder date, so each format
	 * call must follow its own setTimeInMillis.
	 */
	private Calendar calendar = Calendar.getInstance();
	private TasksDataSource tasksDataSource;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_view_layout);
		
		description = (TextView) findViewById(R.id.taskDescription);
		priority = (TextView) findViewById(R.id.taskDatePriority);
		alarmDate = (TextView) findViewById(R.id.taskAlarmDate);
		alarmDateLabel = (TextView) findViewById(R.id.alarmDateLabel);
		actionBar = (ActionBarView) findViewById(R.id.actionBarViewTask);
		tasksDataSource = new TasksDataSource(this);
		
		// Without the extra, the static task stays as the caller set it, which is how an intent
		// with no id still gets a task shown.
		if (getIntent().hasExtra("id")) {
			tasksDataSource.open();
			task = tasksDataSource.getTask(getIntent().getLongExtra("id", 0));
			tasksDataSource.close();
		}
		
		actionBar.setTitle(task.title);
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		
		description.setTypeface(Utils.handwriting);
		priority.setTypeface(Utils.handwriting);
		alarmDate.setTypeface(Utils.handwriting);
		alarmDateLabel.setTypeface(Utils.handwriting);
		
		description.setText(task.description);
		
		calendar.setTimeInMillis(task.date);
		priority.setText(Utils.dateFormat.format(calendar.getTime()) + "\n" + task.priority);
		
		// The task's priority string is matched against the priorities resource by position: index
		// 2 gives the high icon, 1 medium, 0 low. A string matching none leaves icon at 0, and
		// passing 0 below draws no left image.
		String[] listPriorities = getResources().getStringArray(R.array.priorities);
		int icon = 0;
		if(task.priority.equals(listPriorities[2]))
			icon = R.drawable.high_priority_icon;
		else if(task.priority.equals(listPriorities[1]))
			icon = R.drawable.medium_priority_icon;
		else if(task.priority.equals(listPriorities[0]))
			icon = R.drawable.low_priority_icon;
		priority.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		
		if(task.hasReminder)
		{
			calendar.setTimeInMillis(task.reminderDate);
			alarmDate.setText(Utils.fullDateFormat.format(calendar.getTime()));
		}else
		{
			alarmDate.setText(getResources().getString(R.string.noAlarmLabel));
		}	
		
		actionBar.setOnDispatchClickListener(this);
	}

	@Override
	public void onDispatchClick(int id) {
		switch(id)
		{
			case R.id.ab_home:
				// A date equal to or before now counts as overdue. For example, a date of 1000 ms
				// against a clock of 2000 ms shows the removal dialog instead of opening the
				// dashboard.
				if(task.date <= System.currentTimeMillis()){
					showAutomaticRemoveWarning();
				}else{
					Intent goHome = new Intent(this, Dashboard.class);
					startActivity(goHome);
				}
				break;
			case R.id.ab_newTask:
				break;
			case R.id.ab_newEntry:
				break;
		}
		
	}
	
	/**
	 * Same overdue test as the home button: an overdue task goes through the dialog, which
	 * finishes the activity itself, instead of the normal back behaviour.
	 */
	public void onBackPressed() {
		if(task.date <= System.currentTimeMillis()){
			showAutomaticRemoveWarning();
		}else{
			super.onBackPressed();
		}
	};
	
	/**
	 * Both buttons dismiss the dialog and finish the activity, so the screen never stays open
	 * after a choice.
	 */
	private void showAutomaticRemoveWarning(){
		final Dialog warningDialog = new Dialog(this);
		warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		warningDialog.setContentView(R.layout.warning_dialog);
		TextView title = (TextView) warningDialog.findViewById(R.id.warningDialogTitle);
		TextView message = (TextView) warningDialog.findViewById(R.id.dialog_warning);
		title.setTypeface(Utils.handwriting);
		message.setTypeface(Utils.handwriting);
		message.setText(getResources().getString(R.string.taskRemovalStatement));
		
		Button ok = (Button) warningDialog.findViewById(R.id.positive);
		Button keepIt = (Button) warningDialog.findViewById(R.id.negative);
		ok.setTypeface(Utils.handwriting);
		keepIt.setTypeface(Utils.handwriting);
		ok.setText(getResources().getString(R.string.okLabel));
		keepIt.setText(getResources().getString(R.string.keepItLabel));
		
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
				tasksDataSource.open();
				tasksDataSource.deleteTask(task);
				tasksDataSource.close();
				// Set before finish so an activity that started this one for a result receives
				// VIEW_TASK_RESULT_CODE after the deletion.
				setResult(Utils.VIEW_TASK_RESULT_CODE);
				finish();
			}
			
		});
		
		keepIt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
				finish();
			}
			
		});
		
		warningDialog.show();
	}

}
