/*
 * Shows a form prefilled from the launching Intent's extras for one task. The user can change the
 * title, description, priority, task date and an optional reminder date and time, and a save hands
 * the updated Task to ModifyTask along with the ScheduleClient. onCreate copies the extras into
 * the static task and into the date and reminder calendars, and the picker listeners write back
 * into those calendars. checkTask copies the widget values and calendars into task only when title
 * and description are non-blank, and it sets sendTask so a later finish() returns the task's
 * fields as extras with RESULT_OK. A new ScheduleClient is bound in each onStart and unbound in
 * onStop, and checkTask passes the current one to ModifyTask.
 */
package com.torvevo.diarylite.managetasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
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
import com.torvevo.diarylite.asynctasks.ModifyTask;
import com.torvevo.diarylite.notificationcenter.ScheduleClient;
import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.ExpandAnimation;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.Calendar;

/**
 * This Activity holds the task editing.
 */
public class EditTask extends Activity implements ActionBarView.OnDispatchClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// ///////////////////////////////////////////////////////////////////////////
	// Constants------
	// ///////////////////////////////////////////////////////////////////////////
	private static final int DATE_DIALOG_ID = 0;
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog to choose which
	 * picker to build.
	 */
	private static final int TIME_DIALOG_ID = 1;

	// ///////////////////////////////////////////////////////////////////////////
	// Widgets and controllers------
	// ///////////////////////////////////////////////////////////////////////////
	private EditText title;
	private EditText description;
	private Button taskDate;
	private Button reminderDate;
	private Button reminderTime;
	private Button save;
	private CheckBox hasReminder;
	private ActionBarView actionBar;
	private Spinner prioritySelector;
	private LinearLayout reminderInformation;
	private ImageView expandIndicator;
	/**
	 * Points at either date or reminder (the same object, not a copy) so the date dialog opens on
	 * the calendar chosen by selectTaskDate.
	 */
	private Calendar tempCalendar;

	// ///////////////////////////////////////////////////////////////////////////
	// Objects
	// ///////////////////////////////////////////////////////////////////////////
	public static Task task = new Task();
	/**
	 * Holds the picked task date, while reminder holds both the reminder date and its time of day;
	 * both are stored into task as epoch milliseconds on save.
	 */
	private Calendar date = Calendar.getInstance();
	private Calendar reminder = Calendar.getInstance();
	private boolean missingFound = false;
	/**
	 * Set by onClick before the date dialog opens; it tells onCreateDialog which calendar to show
	 * and tells dateSetListener which calendar and button to update.
	 */
	private boolean selectTaskDate;
	/**
	 * Becomes true only after a valid save, and finish() clears it once it has set the result.
	 */
	private boolean sendTask = false;
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	private ArrayAdapter<String> priorityAdapter;

	// ///////////////////////////////////////////////////////////////////////////
	// Reminder scheduling
	// ///////////////////////////////////////////////////////////////////////////
	private ScheduleClient scheduleClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_task_layout);

		title = (EditText) findViewById(R.id.newTaskTitle);
		description = (EditText) findViewById(R.id.newTaskDescription);
		taskDate = (Button) findViewById(R.id.newTaskDateSelector);
		reminderDate = (Button) findViewById(R.id.reminderDateSelector);
		reminderTime = (Button) findViewById(R.id.reminderTimeSelector);
		save = (Button) findViewById(R.id.saveNewTask);
		hasReminder = (CheckBox) findViewById(R.id.hasReminderDate);
		actionBar = (ActionBarView) findViewById(R.id.actionBarAddTask);
		expandIndicator = (ImageView) findViewById(R.id.expandIndicator);
		reminderInformation = (LinearLayout) findViewById(R.id.reminderInformation);
		String[] prioritiesList = getResources().getStringArray(
				R.array.priorities);
		// Applies the handwriting typeface at size 22 to both the closed spinner and its drop-down
		// rows; the casts rely on the platform simple_spinner layouts being plain TextViews.
		priorityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, prioritiesList) {

			@Override
			public View getView(int position,
					View convertView,
					ViewGroup parent) {

				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(Utils.handwriting);
				((TextView) v).setTextSize(22);
				return v;
			}

			@Override
			public View getDropDownView(int position,
					View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setTypeface(Utils.handwriting);
				((TextView) v).setTextSize(22);
				return v;
			}
		};

		priorityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prioritySelector = (Spinner) findViewById(R.id.prioritySelector);
		prioritySelector.setAdapter(priorityAdapter);
		// A placeholder choice; it is replaced with the task's own priority once the task has been
		// read.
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

		Bundle extras = getIntent().getExtras();
		// All fields come from extras under the same keys ManageTasks writes; dates travel as
		// epoch milliseconds.
		task.id = extras.getLong("id");
		task.title = extras.getString("title");
		task.description = extras.getString("description");
		task.priority = extras.getString("priority");
		task.hasReminder = extras.getBoolean("hasReminder");
		task.date = extras.getLong("date");
		task.reminderDate = extras.getLong("reminderDate");
		date.setTimeInMillis(task.date);
		reminder.setTimeInMillis(task.reminderDate);

		// On a configuration change, the retained Task and picked dates replace those just read
		// from the extras. The widgets below are then filled from them.
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();
		if (sInst != null) {
			task = sInst._task;
			date.setTimeInMillis(sInst._date);
			reminder.setTimeInMillis(sInst._reminder);
		}

		title.setText(task.title);
		description.setText(task.description);
		// The task date uses dateFormat, while the reminder date at the next line is shown again
		// with shortDateFormat further down, which replaces this text.
		taskDate.setText(Utils.dateFormat.format(date.getTime()));
		reminderDate.setText(Utils.dateFormat.format(reminder.getTime()));
		hasReminder.setChecked(task.hasReminder);
		// Runs before the checked-change listener is attached, so setChecked above fires no
		// animation; a duration of 0 opens the reminder section at once when the task already has
		// a reminder.
		if (hasReminder.isChecked()) {
			animate(reminderInformation, expandIndicator, false, 0);
		}

		reminderDate.setText(Utils.shortDateFormat.format(reminder.getTime()));
		// Hour (24-hour HOUR_OF_DAY) and minute are formatted separately through decimalFormat and
		// joined with a colon.
		reminderTime.setText(Utils.decimalFormat.format(reminder.get(Calendar.HOUR_OF_DAY))
				+ ":" + Utils.decimalFormat.format(reminder.get(Calendar.MINUTE)));

		// getPosition finds the priority string in the adapter's list; a priority missing from the
		// priorities array yields -1.
		prioritySelector.setSelection(priorityAdapter.getPosition(task.priority));

		actionBar.setOnDispatchClickListener(this);
		taskDate.setOnClickListener(this);
		reminderDate.setOnClickListener(this);
		reminderTime.setOnClickListener(this);
		save.setOnClickListener(this);
		hasReminder.setOnCheckedChangeListener(this);

		dateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				// Calendar.set(year, month, day) leaves the hour and minute untouched, so picking
				// a reminder date keeps its chosen time; the picker's month is zero-based like
				// Calendar's.
				if (selectTaskDate) {
					date.set(year, monthOfYear, dayOfMonth);
					taskDate.setText(Utils.dateFormat.format(date.getTime()));
				} else {
					reminder.set(year, monthOfYear, dayOfMonth);
					reminderDate.setText(Utils.shortDateFormat
							.format(reminder.getTime()));
				}
			}
		};

		timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only hour and minute change, so the seconds and milliseconds read from the
				// extras are kept in the saved reminder time.
				reminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
				reminder.set(Calendar.MINUTE, minute);

				reminderTime.setText(Utils.decimalFormat.format(reminder.get(Calendar.HOUR_OF_DAY))
						+ ":" + Utils.decimalFormat.format(reminder.get(Calendar.MINUTE)));
			}
		};
	}

	@Override
	protected void onStart() {
		// A new client is made on every start so the one unbound in onStop is never reused.
		scheduleClient = new ScheduleClient(this);
		scheduleClient.doBindService();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (scheduleClient != null) {
			scheduleClient.doUnbindService();
		}
		super.onStop();
	}

	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		// The field initialisers of SavedInstance capture the task reference and both calendars'
		// millis at this moment.
		return new SavedInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;

		switch (id) {
		case DATE_DIALOG_ID:
			// The date dialog is built from whichever calendar selectTaskDate names at creation
			// time.
			if (selectTaskDate) {
				tempCalendar = date;
			} else {
				tempCalendar = reminder;
			}
			dialog = new DatePickerDialog(this, dateSetListener,
					tempCalendar.get(Calendar.YEAR),
					tempCalendar.get(Calendar.MONTH),
					tempCalendar.get(Calendar.DAY_OF_MONTH));

			break;

		case TIME_DIALOG_ID:
			// The last argument asks for a 24-hour picker, matching the HOUR_OF_DAY display.
			dialog = new TimePickerDialog(this, timeSetListener,
					reminder.get(Calendar.HOUR_OF_DAY),
					reminder.get(Calendar.MINUTE), true);

			break;
		// Any other id yields no dialog.
		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Animate the expand and collapse of the reminder details including
	 * rotating the expand indicator
	 * 
	 * @param view
	 *            Reminder Information layout
	 * @param imageView
	 *            Expand indicator
	 * @param state
	 *            False for expand animation and true for collapse animation
	 * @param duration
	 *            Animation duration in milliseconds
	 */
	private void animate(final View view, final ImageView imageView,
			boolean state, final int duration) {

		// Both animations share one duration; the indicator turns 0 to 180 degrees about its
		// centre on expand and back on collapse.
		ExpandAnimation expandAnimation = new ExpandAnimation(view, duration);
		final RotateAnimation anim;

		if (!state) {
			anim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF,
					.5f, Animation.RELATIVE_TO_SELF, .5f);

		} else {
			anim = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF,
					.5f, Animation.RELATIVE_TO_SELF, .5f);
		}
		anim.setFillEnabled(true);
		// Keeps the indicator at its final angle after the animation ends instead of snapping
		// back.
		anim.setFillAfter(true);
		anim.setDuration(duration);

		imageView.startAnimation(anim);

		view.startAnimation(expandAnimation);
	}

	@Override
	public void onDispatchClick(int id) {
		switch (id) {
		case R.id.ab_home:
			// Opens the Dashboard without finishing this screen and without setting a result.
			Intent goHome = new Intent(EditTask.this, Dashboard.class);
			startActivity(goHome);
			break;
		default:
			// Do nothing
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// The date dialog is built anew each time, so it opens at the tapped button's calendar.
		if (view == taskDate) {
			selectTaskDate = true;
			removeDialog(DATE_DIALOG_ID);
			showDialog(DATE_DIALOG_ID);
		} else if (view == reminderDate) {
			selectTaskDate = false;
			removeDialog(DATE_DIALOG_ID);
			showDialog(DATE_DIALOG_ID);
		} else if (view == reminderTime) {
			// Not removed first, so the time dialog built on the first request is reused and keeps
			// the last picked time.
			showDialog(TIME_DIALOG_ID);
		} else if (view == save) {
			checkTask();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		if (view == hasReminder) {
			// An unchecked box gives state true, which collapses the section; checking expands it
			// over 700 ms.
			animate(reminderInformation, expandIndicator, !isChecked, 700);
		}
	}

	private void checkTask() {
		// Cleared before each check so a previous failed attempt cannot block a now-valid save.
		if (missingFound)
			missingFound = false;

		// Whitespace-only text counts as missing; both fields are checked so both can show an
		// error at once, though the untrimmed text is what gets saved.
		if (title.getText().toString().trim().length() == 0) {
			missingFound = true;
			title.setError(getResources().getString(R.string.requiredLabel));
		}
		if (description.getText().toString().trim().length() == 0) {
			missingFound = true;
			description.setError(getResources().getString(R.string.requiredLabel));
		}

		if (!missingFound) {
			task.title = title.getText().toString();
			task.description = description.getText().toString();
			task.date = date.getTimeInMillis();
			// Priority is stored as the selected item's display string, which is how onCreate
			// looks it up again.
			task.priority = prioritySelector.getItemAtPosition(
					prioritySelector.getSelectedItemPosition()).toString();
			task.hasReminder = hasReminder.isChecked();
			// The reminder time is stored even when hasReminder is unchecked.
			task.reminderDate = reminder.getTimeInMillis();
			sendTask = true;

			// The update runs asynchronously; this activity, the action bar and the schedule
			// client are handed to ModifyTask for that work.
			ModifyTask modifyTask = new ModifyTask(this, task, actionBar,
					scheduleClient);
			modifyTask.execute();
		}
	}

	@Override
	public void finish() {
		// getCallingActivity is non-null only when this screen was started for a result, as
		// ManageTasks does; clearing sendTask makes the result be set once.
		if (getCallingActivity() != null && sendTask) {
			sendTask = false;
			Intent addedTask = new Intent();
			addedTask.putExtra("id", task.id);
			addedTask.putExtra("title", task.title);
			addedTask.putExtra("description", task.description);
			addedTask.putExtra("hasReminder", task.hasReminder);
			addedTask.putExtra("date", task.date);
			addedTask.putExtra("reminderDate", task.reminderDate);
			addedTask.putExtra("priority", task.priority);
			setResult(RESULT_OK, addedTask);
		}

		super.finish();
	}

	/**
	 * Retain the instance of the activity to save the state of data and
	 * controllers.
	 * 
	 */
	private class SavedInstance {
		/**
		 * Initialisers run when onRetainNonConfigurationInstance constructs this object, so they
		 * capture the current values from the outer activity.
		 */
		public Task _task = task;
		public long _date = date.getTimeInMillis();
		public long _reminder = reminder.getTimeInMillis();

	}
}
