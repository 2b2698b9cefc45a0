package com.torvevo.diarylite.widgets.bubbleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * MapView that reports a single tap to its OnSingleTapListener when none of its overlays took it,
 * so a tap on a marker still opens its balloon.
 */
public class TapControlledMapView extends MapView {
	private OnSingleTapListener singleTapListener;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	@Override
	protected boolean onSingleTap(MotionEvent event) {
		return super.onSingleTap(event) || singleTapListener.onSingleTap(event);
	}
}
