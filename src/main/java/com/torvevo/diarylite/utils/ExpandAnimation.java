package com.torvevo.diarylite.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Toggles a view between shown and collapsed: a hidden view is made visible and grows from no
 * height to its own; a visible one shrinks to no height and is then hidden.
 */
public class ExpandAnimation extends Animation {

	private View view;
	private boolean wasVisible;
	private int height;
	private int layoutHeight;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		this.view = view;
		wasVisible = view.getVisibility() == View.VISIBLE;
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height = view.getMeasuredHeight();
		layoutHeight = view.getLayoutParams().height;
		if(!wasVisible){
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(interpolatedTime < 1){
			view.getLayoutParams().height = (int) (height * (wasVisible ? 1 - interpolatedTime : interpolatedTime));
		} else {
			view.getLayoutParams().height = layoutHeight;
			if(wasVisible)
				view.setVisibility(View.GONE);
		}
		view.requestLayout();
	}
}
