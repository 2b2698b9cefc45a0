package com.torvevo.diarylite.widgets.bubbleview;

import android.view.MotionEvent;

/**
 * Listener for single tap events on a map.
 */
public interface OnSingleTapListener {
	/**
	 * @param point
	 *            the point tapped on the screen
	 */
	abstract public boolean onSingleTap(MotionEvent point);
}
