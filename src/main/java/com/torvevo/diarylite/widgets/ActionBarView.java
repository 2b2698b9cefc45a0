/*
 * Custom action bar that inflates its layout into itself, finds its five image buttons, title and
 * progress area, and exposes methods that hide or show them and set a title drawn in the
 * handwriting typeface. Every button shares one click handler, which passes the tapped view's id
 * to a single OnDispatchClickListener. The owner must register that listener before any button is
 * tapped.
 */
package com.torvevo.diarylite.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.utils.Utils;

public class ActionBarView extends LinearLayout implements View.OnClickListener {

	private RelativeLayout progressIndicator;
	private TextView mTitle;
	private ImageButton homeButton;
	private ImageButton newEntryButton;
	private ImageButton newTaskButton;
	private ImageButton shareButton;
	private ImageButton plusButton;
	private View mConvertView;
	private OnDispatchClickListener mListenerClick;
	private Utils utils = Utils.getInstance();

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflate actionbar and get buttons
		mConvertView = LayoutInflater.from(context).inflate(R.layout.actionbar,
				this);
		this.homeButton = (ImageButton) mConvertView
				.findViewById(R.id.ab_home);
		this.newEntryButton = (ImageButton) mConvertView
				.findViewById(R.id.ab_newEntry);
		this.newTaskButton = (ImageButton) mConvertView
				.findViewById(R.id.ab_newTask);
		this.shareButton = (ImageButton) mConvertView
				.findViewById(R.id.ab_share);
		this.progressIndicator = (RelativeLayout) mConvertView
				.findViewById(R.id.ab_progress);
		this.plusButton = (ImageButton) mConvertView.findViewById(R.id.ab_plus);
		this.mTitle = (TextView) mConvertView.findViewById(R.id.ab_title);
		homeButton.setOnClickListener(this);
		newEntryButton.setOnClickListener(this);
		newTaskButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		// Runs before the title reads the static Utils.handwriting, so the fonts are set up from
		// this context first.
		utils.setFonts(context);
		mTitle.setTypeface(Utils.handwriting);
	}

	/**
	 * GONE takes the button out of layout, so the remaining buttons close the gap rather than
	 * leaving an empty slot.
	 */
	public void hideAddEntryButton() {
		this.newEntryButton.setVisibility(View.GONE);
	}

	public void hideAddTaskButton() {
		this.newTaskButton.setVisibility(View.GONE);
	}

	public void hideHomeButton() {
		this.homeButton.setVisibility(View.GONE);
	}

	public void showProgressIndicator() {
		this.progressIndicator.setVisibility(View.VISIBLE);
	}

	public void hideProgressIndicator() {
		this.progressIndicator.setVisibility(View.GONE);
	}

	public void showShareFeature() {
		this.shareButton.setVisibility(View.VISIBLE);
	}
	
	public void showPlus() {
		this.plusButton.setVisibility(View.VISIBLE);
	}

	public void setTitle(String title) {
		this.mTitle.setText(title);
		// Selecting the title lets a marquee ellipsize, if the layout declares one, scroll a title
		// too long to fit.
		this.mTitle.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		// The id is one of the R.id.ab_* values, which the listener compares against; with no
		// listener registered this throws NullPointerException.
		mListenerClick.onDispatchClick(v.getId());
	}

	public interface OnDispatchClickListener {
		public void onDispatchClick(int id);
	}

	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void setOnDispatchClickListener(OnDispatchClickListener listener) {
		this.mListenerClick = listener;
	}

}
