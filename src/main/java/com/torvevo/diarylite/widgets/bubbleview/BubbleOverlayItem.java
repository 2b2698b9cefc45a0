package com.torvevo.diarylite.widgets.bubbleview;

import com.torvevo.diarylite.sqlite.model.Entry;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map item of a diary entry: its title and snippet are the entry's title and text.
 */
public class BubbleOverlayItem extends OverlayItem {
	private Entry entry;

	public BubbleOverlayItem(GeoPoint point, Entry entry) {
		super(point, entry.title, entry.entry);
		this.entry = entry;
	}

	public Entry getEntry() {
		return entry;
	}
}
