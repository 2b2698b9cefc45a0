/*
 * Holds one task row; its natural order is ascending date, which every sorted task list in
 * TasksDataSource uses.
 */
package com.torvevo.diarylite.sqlite.model;

public class Task implements Comparable<Task>{

	public long id;
	public String title;
	public String description;
	public long date;
	public String priority;
	public boolean hasReminder;
	public long reminderDate;

	@Override
	public int compareTo(Task obj) {
		return Long.compare(date, obj.date);
	}

}
