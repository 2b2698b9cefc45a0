/*
 * Creates, updates, deletes and reads to-do tasks in the task table, and keeps the shared counter
 * Utils.currentTasksNumber near the row count. open must run before any other call, since database
 * is only set there. Writes copy Task fields into ContentValues, with hasReminder stored as 1 or
 * 0. Reads map rows back through cursorToTask by column position. The list methods sort with
 * Task.compareTo, which orders by ascending date.
 */
package com.torvevo.diarylite.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvevo.diarylite.sqlite.model.Task;
import com.torvevo.diarylite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class TasksDataSource {

	private SQLiteDatabase database;
	private DiarySQLiteHelper dbHelper;
	/**
	 * This order must match the indexes read in cursorToTask; getTask selects * and so also
	 * depends on the table's own column order.
	 */
	private String[] allColumns = { "_id",
			"title",
			"description",
			"date_time",
			"priority",
			"has_reminder",
			"reminder_date" };

	public TasksDataSource(Context context) {
		dbHelper = new DiarySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts the row, then reads it back by the returned id, so the result carries the _id the
	 * database assigned; the task passed in is not given that id.
	 */
	public Task addTask(Task task) {

		ContentValues values = new ContentValues();
		values.put("title", task.title);
		values.put("description", task.description);
		values.put("date_time", task.date);
		values.put("priority", task.priority);
		values.put("has_reminder", (task.hasReminder) ? 1 : 0);
		values.put("reminder_date", task.reminderDate);
		long insertId = database.insert("task", null,
				values);
		Cursor cursor = database.query("task", allColumns,
				"_id = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		Task newToDo = cursorToTask(cursor);
		cursor.close();

		// The counter is adjusted step by step here and in deleteTask; getAllTasks and
		// retrieveTaskReminder set it to the real count.
		Utils.currentTasksNumber++;
		
		return newToDo;
	}

	/**
	 * Only task.id picks the row; the other fields are ignored.
	 */
	public void deleteTask(Task task) {
		long id = task.id;
		System.out.println("ToDo deleted with id: " + id);
		database.delete("task", "_id = " + id, null);

		Utils.currentTasksNumber--;
	}

	/**
	 * Overwrites every stored column of the row whose _id equals task.id, then returns the same
	 * object it was given, not a fresh read.
	 */
	public Task editTask(Task task) {

		ContentValues values = new ContentValues();
		values.put("title", task.title);
		values.put("description", task.description);
		values.put("date_time", task.date);
		values.put("priority", task.priority);
		values.put("has_reminder", ((task.hasReminder) ? 1 : 0));
		values.put("reminder_date", task.reminderDate);
		
		String where = "_id=" + task.id;

		int updatedRows = database.update("task", values, where, null);

		Log.e("e", "**" + updatedRows);

		return task;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public Task getTask(long id) {
		Task task = new Task();

		String selectQuery = "select * from task where _id = ?";
		String[] selectionArgs = { id + "" };

		Cursor cursor = database.rawQuery(selectQuery, selectionArgs);

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			task = cursorToTask(cursor);
			cursor.close();
		}

		return task;
	}

	public ArrayList<Task> getAllTasks() {
		ArrayList<Task> listOfTasks = new ArrayList<Task>();

		Cursor cursor = database.query("task", allColumns,
				null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Task task = cursorToTask(cursor);
			listOfTasks.add(task);
			cursor.moveToNext();
		}
		cursor.close();
		Collections.sort(listOfTasks);
		
		// The counter is set to the number of rows just read.
		Utils.currentTasksNumber = listOfTasks.size();
		
		return listOfTasks;
	}
	
	/**
	 * Joins the titles of all tasks in date order with " - ": titles A, B, C give "A - B - C", one
	 * task gives its title alone, and no tasks give "No Tasks...". It also sets the shared
	 * counter.
	 */
	public String retrieveTaskReminder() {
		ArrayList<Task> listOfTasks = new ArrayList<Task>();
		String s = "No Tasks...";

		Cursor cursor = database.query("task", allColumns,
				null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Task task = cursorToTask(cursor);
			listOfTasks.add(task);
			cursor.moveToNext();
		}
		cursor.close();
		Collections.sort(listOfTasks);
		
		Utils.currentTasksNumber = listOfTasks.size();
		
		if(listOfTasks.size() == 1) {
			s = listOfTasks.get(0).title;
		} else if (listOfTasks.size() > 1) {
			s = "";
			// Every title but the last gets the separator, so the text never ends with " - ".
			for(int i = 0; i < listOfTasks.size() - 1; i++)
				s += listOfTasks.get(i).title + " - ";
			s += listOfTasks.get(listOfTasks.size() - 1).title;
		}
		
		return s;
	}

	/**
	 * Keeps only tasks whose has_reminder is 1, sorted by date; unlike the other list methods it
	 * leaves the counter unchanged.
	 */
	public ArrayList<Task> getScheduledTasks() {
		ArrayList<Task> listOfTasks = new ArrayList<Task>();

		Cursor cursor = database.query("task", allColumns,
				null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Task task = cursorToTask(cursor);
			if(task.hasReminder)
				listOfTasks.add(task);
			cursor.moveToNext();
		}
		cursor.close();
		Collections.sort(listOfTasks);
		
		return listOfTasks;
	}
	
	private Task cursorToTask(Cursor cursor) {
		Task task = new Task();

		task.id = cursor.getLong(0);
		task.title = cursor.getString(1);
		task.description = cursor.getString(2);
		task.date = cursor.getLong(3);
		task.priority = cursor.getString(4);
		// Any stored value other than 1 reads as false.
		task.hasReminder = (cursor.getInt(5) == 1);
		task.reminderDate = cursor.getLong(6);

		return task;
	}

}
