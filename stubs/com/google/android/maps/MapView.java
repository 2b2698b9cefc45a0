package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's MapView (the add-on library is not available): no tiles
 * are drawn. It keeps a centre and a zoom level, draws its overlays, lays out its child views at
 * their points, and hands a tap to its overlays, topmost first, until one takes it. Points map to
 * pixels linearly (equirectangular), 256 * 2^zoom pixels for 360 degrees.
 */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Nothing is drawn for the zoom controls in this stand-in. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public Projection getProjection() {
		final double pixelsPerE6 = 256 * Math.pow(2, zoom) / 360E6;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
				out.y = (int) Math.round(getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2) / pixelsPerE6),
						(int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2) / pixelsPerE6));
			}
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Point at = getProjection().toPixels(((LayoutParams) child.getLayoutParams()).point, null);
			int left = at.x - child.getMeasuredWidth() / 2;
			int top = at.y - child.getMeasuredHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return true;
		}
		// A press released where it began is a tap; anything else is ignored, as the map does not pan.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
			return onSingleTap(event);
		return false;
	}

	/** Hands the tap to the overlays, topmost first; returns true once one takes it. */
	protected boolean onSingleTap(MotionEvent event) {
		GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTap(point, this))
				return true;
		return false;
	}

	/** Places a child view with its bottom centre on a point of the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;

		final GeoPoint point;

		/** @param alignment only BOTTOM_CENTER is known to this stand-in */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
