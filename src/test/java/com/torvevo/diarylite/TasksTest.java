/*
 * Tests tasks and reminders: adding, editing, viewing and deleting tasks through ManageTasks and
 * its child screens, and the alarm path from AlarmTask, the boot broadcast and ScheduleService to
 * NotifyService. Tasks are written and read directly through TasksDataSource, so each test
 * compares the database with what the screens show. ManageTasks starts child screens for result;
 * child launches them from the recorded intent, and AppTest's returnResult delivers their result
 * so the list refreshes. Alarms are read from ShadowAlarmManager and fired by hand, by building
 * NotifyService with the alarm's saved intent.
 */
package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevo.diarylite.managetasks.AddNewTask;
import com.torvevo.diarylite.managetasks.EditTask;
import com.torvevo.diarylite.managetasks.ManageTasks;
import com.torvevo.diarylite.managetasks.ViewTask;
import com.torvevo.diarylite.notificationcenter.AlarmTask;
import com.torvevo.diarylite.notificationcenter.NotifyService;
import com.torvevo.diarylite.notificationcenter.ScheduleService;
import com.torvevo.diarylite.sqlite.TasksDataSource;
import com.torvevo.diarylite.sqlite.model.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

public class TasksTest extends AppTest {

	/**
	 * One hour in milliseconds, used to place dates before and after now.
	 */
	private static final long HOUR = 3600000L;
	private final Context app = RuntimeEnvironment.getApplication();

	private Task store(String title, long date, boolean hasReminder, long reminderDate) {
		Task task = new Task();
		task.title = title;
		task.description = title + " text";
		task.date = date;
		// Every stored task gets the third entry of the priorities array, and assertNotified
		// expects high_priority_icon for these tasks.
		task.priority = app.getResources().getStringArray(R.array.priorities)[2];
		task.hasReminder = hasReminder;
		task.reminderDate = reminderDate;
		TasksDataSource ds = new TasksDataSource(app);
		ds.open();
		// The returned task carries the id that the tests later match against alarms and
		// notifications.
		task = ds.addTask(task);
		ds.close();
		return task;
	}

	private ArrayList<Task> stored() {
		TasksDataSource ds = new TasksDataSource(app);
		ds.open();
		// Reads every task in the order the data source returns, opening and closing it around the
		// read.
		ArrayList<Task> tasks = ds.getAllTasks();
		ds.close();
		return tasks;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ManageTasks openTasks() {
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openTasksList).performClick();
		return follow(dashboard, ManageTasks.class);
	}

	private String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The started-for-result child of parent, launched as the called screen. */
	private <T extends android.app.Activity> T child(android.app.Activity parent, Class<T> type, int requestCode) {
		// Takes the parent's next start-for-result, checks its request code and target class, and
		// then launches that same intent.
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		T child = launch(type, next.intent);
		// The child's calling activity is set to the parent, as it would be after a real start for
		// result.
		shadowOf(child).setCallingActivity(parent.getComponentName());
		return child;
	}

	private void pickDate(android.app.Activity a, int button, Calendar c) {
		a.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Only year, month and day are set. The positive button applies them, and the looper idle
		// runs the callbacks that follow.
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asserts the alarm starts NotifyService for the task and returns the service start it makes. */
	private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm, long when, long id) {
		// The alarm must be due exactly at when, and its PendingIntent must start NotifyService
		// with the task id under "id" (-1 if absent).
		assertEquals(when, alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotifyService.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getLongExtra("id", -1));
		// Returned so the caller can start NotifyService with the intent the alarm would deliver.
		return intent;
	}

	private void assertNotified(Task task) {
		// Notifications are posted under the task id cast to int.
		Notification n = notifications().getNotification((int) task.id);
		assertEquals(R.drawable.high_priority_icon, n.icon);
		assertEquals(task.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(task.description, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification opens its own task, also once the app's process was gone.
		ViewTask.task = null;
		// The notification's saved content intent is launched directly, and the description shown
		// proves that it names this task.
		ViewTask view = launch(ViewTask.class, shadowOf(n.contentIntent).getSavedIntent());
		assertEquals(task.description, text(view, R.id.taskDescription));
	}

	@Test
	public void dashboardShowsTaskTitlesInDateOrder() {
		long now = System.currentTimeMillis();
		// "b" is stored first but is due later. The Dashboard orders titles by date and joins them
		// with " - ", giving "a - b".
		store("b", now + 2 * HOUR, false, 0);
		store("a", now + HOUR, false, 0);
		assertEquals("a - b", text(launchApp(), R.id.dashboardTasksReminder));
	}

	@Test
	public void myTasksListsStoredTasksWithCount() {
		store("a", System.currentTimeMillis() + HOUR, false, 0);
		store("b", System.currentTimeMillis() + 2 * HOUR, true, System.currentTimeMillis() + HOUR);
		ManageTasks tasks = openTasks();
		ListView list = (ListView) tasks.findViewById(R.id.listTasks);
		assertEquals(2 + 1, list.getAdapter().getCount()); // rows + footer
		assertEquals("a", ((Task) list.getAdapter().getItem(0)).title);
		assertEquals("2 tasks", text(tasks, R.id.list_header_title));
		// Only "b" has a reminder, so only its row, child 1, shows the bell drawable.
		ImageView alarm = (ImageView) list.getChildAt(1).findViewById(R.id.taskAlarmThumbnail);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		assertEquals(R.drawable.bell, shadowOf(alarm.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.taskAlarmThumbnail).getVisibility());

		// A tap on the footer does nothing; a tap on a task opens it.
		tap(list, 2);
		assertNull(shadowOf(tasks).getNextStartedActivity());
		tap(list, 0);
		assertEquals(ViewTask.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());

		// Item 0 of the long-press menu deletes the first row's task, leaving "b" and changing the
		// header to "1 task".
		longPressMenu(tasks, list, 0);
		assertEquals("b", stored().get(0).title);
		assertEquals(1, stored().size());
		assertEquals("1 task", text(tasks, R.id.list_header_title));
	}

	/** Touches the list's row at its middle, as a finger does. */
	private static void tap(ListView list, int row) {
		View child = list.getChildAt(row);
		// Row bounds are relative to the list, which is the coordinate space dispatchTouchEvent on
		// the list expects.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP comes 50 ms after DOWN, well below the long-press timeout, so the list sees a click;
		// 200 ms of idling runs the posted click.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The long-press menu's item on the list's first task: 0 deletes, 1 edits. */
	private void longPressMenu(ManageTasks tasks, final ListView list, int item) {
		// Calls onContextItemSelected directly with a RoboMenuItem, without showing the context
		// menu.
		tasks.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info names row 0 at position 0 with id 0, so the chosen item always
				// acts on the first task.
				return new android.widget.AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
	}

	@Test
	public void addChecksRequiredFieldsThenStoresTaskAndSetsItsAlarm() {
		ManageTasks tasks = openTasks();
		tasks.findViewById(R.id.ab_plus).performClick();
		// The ab_plus button starts AddNewTask for result with request code 3000.
		AddNewTask add = child(tasks, AddNewTask.class, 3000);

		// Saving an empty form marks title and description "Required", turns the date button red
		// and stores nothing.
		add.findViewById(R.id.saveNewTask).performClick();
		assertEquals("Required", ((EditText) add.findViewById(R.id.newTaskTitle)).getError().toString());
		assertEquals("Required", ((EditText) add.findViewById(R.id.newTaskDescription)).getError().toString());
		assertEquals(Color.RED, ((Button) add.findViewById(R.id.newTaskDateSelector)).getCurrentTextColor());
		settle();
		assertEquals(0, stored().size());

		CheckBox hasReminder = (CheckBox) add.findViewById(R.id.hasReminderDate);
		View panel = add.findViewById(R.id.reminderInformation);
		hasReminder.setChecked(true);
		// Each toggle animates the reminder panel, and one second of looper time lets it finish
		// showing or hiding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, panel.getVisibility());
		hasReminder.setChecked(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());
		hasReminder.setChecked(true);

		((EditText) add.findViewById(R.id.newTaskTitle)).setText("Call");
		((EditText) add.findViewById(R.id.newTaskDescription)).setText("Call home");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(add, R.id.newTaskDateSelector, tomorrow);
		// The day and the reminder day are picked but no reminder time, so the next save is
		// refused and the time button turns red.
		pickDate(add, R.id.reminderDateSelector, tomorrow);
		add.findViewById(R.id.saveNewTask).performClick();
		settle();
		assertEquals(0, stored().size());
		assertEquals(Color.RED, ((Button) add.findViewById(R.id.reminderTimeSelector)).getCurrentTextColor());
		add.findViewById(R.id.reminderTimeSelector).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 9:30 on tomorrow's date is always in the future, which the reminderDate > now check
		// below relies on.
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.saveNewTask).performClick();
		settle();

		Task task = stored().get(0);
		assertEquals("Call", task.title);
		assertTrue(task.hasReminder && task.reminderDate > System.currentTimeMillis());
		// The result intent carries the new task's id under "id".
		assertEquals(task.id, shadowOf(add).getResultIntent().getLongExtra("id", -1));
		// Saving scheduled an alarm at the reminder time that starts NotifyService for this task.
		fire(alarms().getNextScheduledAlarm(), task.reminderDate, task.id);
		// Delivers the result to the list, which then counts the new task.
		returnResult(tasks, add);
		assertEquals("1 task", text(tasks, R.id.list_header_title));
	}

	@Test
	public void editStoresChangesAndSchedulesReminderAgainThroughTurnsOfTheDevice() {
		final long now = System.currentTimeMillis();
		Task old = store("old", now + HOUR, true, now + HOUR);
		// The app's bind to ScheduleService is answered with this instance's binder, so scheduling
		// runs in the test process.
		ScheduleService service = Robolectric.setupService(ScheduleService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, ScheduleService.class), service.onBind(null));
		// The list is turned while its tasks still load.
		Dashboard dashboard = launchApp();
		dashboard.findViewById(R.id.openTasksList).performClick();
		ManageTasks tasks = launchTurned(ManageTasks.class, shadowOf(dashboard).getNextStartedActivity());
		assertEquals("1 task", text(tasks, R.id.list_header_title));
		ListView list = (ListView) tasks.findViewById(R.id.listTasks);
		// Menu item 1 edits the task, starting EditTask with request code 3001.
		longPressMenu(tasks, list, 1);
		EditTask edit = child(tasks, EditTask.class, 3001);
		assertEquals("old", text(edit, R.id.newTaskTitle));

		// Each date button's picker opens at its own date; picked dates survive a turn.
		Calendar later = Calendar.getInstance();
		later.setTimeInMillis(old.date);
		later.add(Calendar.DAY_OF_MONTH, 3);
		// The new task date is the old date plus three days.
		pickDate(edit, R.id.newTaskDateSelector, later);
		edit.findViewById(R.id.reminderDateSelector).performClick();
		Calendar reminder = Calendar.getInstance();
		reminder.setTimeInMillis(old.reminderDate);
		// The reminder picker opens at the reminder's own day, not at the task date just picked.
		assertEquals(reminder.get(Calendar.DAY_OF_MONTH),
				((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
		pickDate(edit, R.id.reminderDateSelector, later);
		// Rotation gives a new activity instance, so the calling activity must be set again before
		// saving.
		edit = rotate(edit);
		shadowOf(edit).setCallingActivity(tasks.getComponentName());
		((EditText) edit.findViewById(R.id.newTaskTitle)).setText("new");
		edit.findViewById(R.id.saveNewTask).performClick();
		settle();

		Task edited = stored().get(0);
		assertEquals("new", edited.title);
		assertEquals(1, stored().size());
		// Both dates must move by 3 * 24 * HOUR = 259,200,000 ms, with a tolerance of one hour.
		assertEquals(old.date + 3 * 24 * HOUR, edited.date, HOUR);
		assertEquals(old.reminderDate + 3 * 24 * HOUR, edited.reminderDate, HOUR);
		// The rescheduled alarm still targets the original task id.
		fire(alarms().getNextScheduledAlarm(), edited.reminderDate, old.id);
		returnResult(tasks, edit);
		// The adapter count minus the footer row is 1, so the edit replaced the task instead of
		// adding one.
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals("new", ((Task) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void viewOfPastTaskOffersRemovalAndOkDeletesIt() {
		store("gone", System.currentTimeMillis() - HOUR, false, 0);
		ManageTasks tasks = openTasks();
		ListView list = (ListView) tasks.findViewById(R.id.listTasks);
		// Clicking row 0 opens ViewTask for result with request code 3002.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ViewTask view = child(tasks, ViewTask.class, 3002);
		assertEquals("gone text", text(view, R.id.taskDescription));

		// For a past task, back raises a prompt. Its positive button deletes the task and finishes
		// with result code 3003.
		view.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.positive).performClick();

		assertEquals(0, stored().size());
		assertEquals(3003, shadowOf(view).getResultCode());
		returnResult(tasks, view);
		// With no tasks left, the list shows its empty view.
		assertEquals(View.VISIBLE, tasks.findViewById(R.id.emptyTasksView).getVisibility());
	}

	@Test
	public void dueAlarmNotifiesReminderAndNothingForDeletedTask() {
		long when = System.currentTimeMillis() + HOUR;
		Task task = store("pay", when, true, when);
		Task other = store("call", when, true, when);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(when);
		// AlarmTask.run sets an alarm for the task at time c. fire checks that alarm, and the
		// NotifyService built from its intent posts the notification.
		new AlarmTask(app, c, task.id).run();
		Robolectric.buildService(NotifyService.class, fire(alarms().getNextScheduledAlarm(), when, task.id))
				.create().startCommand(0, 1);
		// The second task goes the same way; both notifications stay, each under its own id.
		new AlarmTask(app, c, other.id).run();
		Robolectric.buildService(NotifyService.class, fire(alarms().getNextScheduledAlarm(), when, other.id))
				.create().startCommand(0, 1);
		assertNotified(task);
		assertNotified(other);

		// The alarm is set again, but the task is deleted before NotifyService runs, so no
		// notification exists for its id.
		new AlarmTask(app, c, task.id).run();
		TasksDataSource ds = new TasksDataSource(app);
		ds.open();
		ds.deleteTask(task);
		ds.close();
		Robolectric.buildService(NotifyService.class, fire(alarms().getNextScheduledAlarm(), when, task.id))
				.create().startCommand(0, 2);
		assertNull(notifications().getNotification((int) task.id));
	}

	@Test
	public void bootNotifiesPastRemindersAndSchedulesTheOthers() {
		long now = System.currentTimeMillis();
		// "past" and "due" have reminders an hour ago and "later" an hour ahead. "none" has a past
		// reminder date but no reminder.
		Task past = store("past", now, true, now - HOUR);
		Task due = store("due", now, true, now - HOUR);
		Task later = store("later", now, true, now + HOUR);
		store("none", now, false, now - HOUR);

		// The boot broadcast notifies the two tasks with passed reminders and starts
		// ScheduleService, but sets no alarm itself.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotified(past);
		assertNotified(due);
		assertEquals(2, notifications().size());
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ScheduleService.class.getName(), start.getComponent().getClassName());
		assertNull(alarms().peekNextScheduledAlarm());
		org.robolectric.android.controller.ServiceController<ScheduleService> schedule =
				Robolectric.buildService(ScheduleService.class, start).create().startCommand(0, 1);
		fire(alarms().getNextScheduledAlarm(), later.reminderDate, later.id);
		// Started again, it registers no second alarm.
		schedule.startCommand(0, 2);
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
