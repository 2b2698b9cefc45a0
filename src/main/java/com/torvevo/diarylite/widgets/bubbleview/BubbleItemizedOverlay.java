package com.torvevo.diarylite.widgets.bubbleview;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * ItemizedOverlay that opens a balloon over the tapped item and calls onBalloonTap when the
 * balloon is tapped. One balloon is open on the map at a time.
 */
public abstract class BubbleItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private MapView mapView;
	private BubbleOverlayView<Item> balloonView;
	private int balloonBottomOffset;
	private int lastFocusedIndex = -1;
	private boolean showClose = true;
	private boolean showDisclosure = false;
	private boolean snapToCenter = true;

	public BubbleItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// The balloon's bottom sits on the top edge of the marker, whose bounds are relative to the point.
		balloonBottomOffset = -defaultMarker.getBounds().top;
	}

	protected abstract boolean onBalloonTap(int index, Item item);

	protected abstract BubbleOverlayView<Item> createBalloonOverlayView();

	public MapView getMapView() {
		return mapView;
	}

	public int getBalloonBottomOffset() {
		return balloonBottomOffset;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	/** When set, the map centres on an item whose balloon opens. */
	public void setSnapToCenter(boolean snapToCenter) {
		this.snapToCenter = snapToCenter;
	}

	/** Index of the item whose balloon is open, or -1. */
	public int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	/** Opens the balloon over the item. */
	public void setFocus(Item item) {
		for (int i = 0; i < size(); i++)
			if (getItem(i) == item)
				showBalloon(i);
	}

	@Override
	protected boolean onTap(int index) {
		showBalloon(index);
		return true;
	}

	/** Closes every balloon on the map, including those of overlays no longer on it. */
	public void hideAllBalloons() {
		for (int i = mapView.getChildCount() - 1; i >= 0; i--)
			if (mapView.getChildAt(i) instanceof BubbleOverlayView)
				mapView.removeViewAt(i);
		lastFocusedIndex = -1;
	}

	private void showBalloon(int index) {
		hideAllBalloons();
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			balloonView.getBalloon().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(lastFocusedIndex, getItem(lastFocusedIndex));
				}
			});
			balloonView.getCloseControl().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideAllBalloons();
				}
			});
		}
		Item item = getItem(index);
		balloonView.setData(item, showClose, showDisclosure);
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		lastFocusedIndex = index;
		if (snapToCenter)
			mapView.getController().animateTo(item.getPoint());
	}
}
