package com.torvevo.diarylite.widgets.bubbleview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvevo.diarylite.R;
import com.google.android.maps.OverlayItem;

/**
 * Balloon shown over a map item: the bubble_overlay frame with a close control and a disclosure
 * control, holding the content that a subclass builds in setupView and fills in setBalloonData.
 * Its bottom padding keeps it balloonBottomOffset pixels above the item's point, clear of the
 * marker.
 */
public abstract class BubbleOverlayView<Item extends OverlayItem> extends FrameLayout {
	private LinearLayout layout;
	private ViewGroup content;
	private View close;
	private ImageView disclosure;

	public BubbleOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		View v = LayoutInflater.from(context).inflate(R.layout.bubble_overlay, this);
		layout = (LinearLayout) v.findViewById(R.id.bubble_main_layout);
		content = (ViewGroup) v.findViewById(R.id.bubble_inner_layout);
		close = v.findViewById(R.id.bubble_close);
		disclosure = new ImageView(context);
		disclosure.setImageResource(R.drawable.bubble_disclosure);
		layout.addView(disclosure, 1);
		setupView(context, content);
	}

	/** Builds the balloon's content inside parent; called once, from the constructor. */
	protected abstract void setupView(Context context, ViewGroup parent);

	/** Shows the item in the content built by setupView. */
	protected abstract void setBalloonData(Item item, ViewGroup parent);

	void setData(Item item, boolean showClose, boolean showDisclosure) {
		close.setVisibility(showClose ? VISIBLE : GONE);
		disclosure.setVisibility(showDisclosure ? VISIBLE : GONE);
		setBalloonData(item, content);
	}

	/** The balloon's body: a tap on it is a tap on the balloon. */
	View getBalloon() {
		return layout;
	}

	View getCloseControl() {
		return close;
	}
}
