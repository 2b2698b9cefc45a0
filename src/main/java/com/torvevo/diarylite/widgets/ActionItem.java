package com.torvevo.diarylite.widgets;

import android.graphics.drawable.Drawable;

/**
 * One choice of a QuickAction: its title and icon.
 */
public class ActionItem {
	String title;
	Drawable icon;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
