package com.torvevo.diarylite.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.sqlite.model.Entry;

import java.util.ArrayList;
import java.util.Map;

/**
 * One header row per day of the map, in the map's order, each followed by that day's entries.
 * Header rows are not enabled, so only entry rows can be tapped.
 */
public class SectionedAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ENTRY = 1;

	private Activity context;
	private Map<String, ArrayList<Entry>> sections;
	private HeaderAdapter headers;
	private ArrayList<EntryAdapter> entryAdapters = new ArrayList<EntryAdapter>();

	public SectionedAdapter(Activity context, Map<String, ArrayList<Entry>> sections) {
		this.context = context;
		this.sections = sections;
		headers = new HeaderAdapter(context, R.layout.list_header);
		fill();
	}

	private void fill() {
		headers.clear();
		entryAdapters.clear();
		for (Map.Entry<String, ArrayList<Entry>> section : sections.entrySet()) {
			headers.add(section.getKey());
			entryAdapters.add(new EntryAdapter(context, R.layout.entry_cell_layout, section.getValue()));
		}
	}

	/**
	 * Removes the entry from its day in the map, and the day too when it was its last entry.
	 */
	public void removeEntry(Entry entry) {
		for (Map.Entry<String, ArrayList<Entry>> section : sections.entrySet()) {
			if (section.getValue().remove(entry)) {
				if (section.getValue().size() == 0)
					sections.remove(section.getKey());
				break;
			}
		}
		fill();
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = 0;
		for (EntryAdapter adapter : entryAdapters)
			count += adapter.getCount() + 1;
		return count;
	}

	/**
	 * Gives the day index of a row and the row's place among that day's entries, -1 for the
	 * day's header.
	 */
	private int[] locate(int position) {
		int section = 0;
		while (position > entryAdapters.get(section).getCount()) {
			position -= entryAdapters.get(section).getCount() + 1;
			section++;
		}
		return new int[] { section, position - 1 };
	}

	/**
	 * Returns the day's name for a header row and the Entry for an entry row.
	 */
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.getItem(at[0]) : entryAdapters.get(at[0]).getItem(at[1]);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_ENTRY;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ENTRY;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] < 0)
			return headers.getView(at[0], convertView, parent);
		return entryAdapters.get(at[0]).getView(at[1], convertView, parent);
	}
}
