package com.torvevo.diarylite.asynctasks;

import android.app.Activity;

import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.widgets.ActionBarView;

/**
 * Stores the edited entry off the UI thread, then finishes the activity as CreateEntry does.
 */
public class ModifyEntry extends CreateEntry {

	public ModifyEntry(Activity context, Entry entry, ActionBarView actionBar) {
		super(context, entry, actionBar);
	}

	@Override
	protected Void doInBackground(Void... params) {
		entriesDataSource.editEntry(_entry);
		return null;
	}
}
