/*
 * Opens the entries data source on the UI thread before the background add and closes it
 * afterwards, with the action bar's progress shown for the whole task. ModifyEntry keeps this
 * order and only replaces the background call.
 */
package com.torvevo.diarylite.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.widgets.ActionBarView;

/**
 * Stores a new entry off the UI thread, then finishes the activity, whose finish() hands the
 * result back.
 */
public class CreateEntry extends AsyncTask<Void, Void, Void> {

	private Activity _context;
	protected Entry _entry;
	private ActionBarView _actionBar;
	protected EntriesDataSource entriesDataSource;

	public CreateEntry(Activity context, Entry entry, ActionBarView actionBar) {
		_context = context;
		_entry = entry;
		_actionBar = actionBar;
		entriesDataSource = new EntriesDataSource(context);
	}

	@Override
	protected void onPreExecute() {
		_actionBar.showProgressIndicator();
		// The source is opened here rather than in doInBackground, so ModifyEntry's override,
		// which only calls editEntry, finds it already open.
		entriesDataSource.open();
	}

	@Override
	protected Void doInBackground(Void... params) {
		entriesDataSource.addEntry(_entry);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		entriesDataSource.close();
		_actionBar.hideProgressIndicator();
		_context.finish();
	}
}
