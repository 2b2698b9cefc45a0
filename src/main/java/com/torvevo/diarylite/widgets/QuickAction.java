package com.torvevo.diarylite.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvevo.diarylite.R;

/**
 * Popup anchored under a view, listing its action items in the order they were added. A tap on an
 * item closes the popup and passes the item's position to the listener.
 */
public class QuickAction {
	private LayoutInflater inflater;
	private PopupWindow window;
	private ViewGroup tracks;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = tracks.getChildCount();
		View item = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.icon);
		((TextView) item.findViewById(R.id.tv_title)).setText(action.title);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				listener.onItemClick(pos);
			}
		});
		tracks.addView(item);
	}

	/**
	 * Style 1 grows the popup down from the anchor's left.
	 */
	public void setAnimStyle(int animStyle) {
		if (animStyle == 1)
			window.setAnimationStyle(R.style.Animations_QuickAction_PopDownMenu_Left);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		public void onItemClick(int pos);
	}
}
