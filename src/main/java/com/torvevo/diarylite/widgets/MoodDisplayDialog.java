/*
 * Shows a title-less dialog listing the moods whose ids it is given. Each id is an index into the
 * string array R.array.moods for its label and into Utils.moods for its icon. The constructor
 * builds the labels in id order and hands them to an inner ArrayAdapter, which reuses row views
 * through a ViewHolder tag. Row i always matches moodIds entry i, and getView relies on this to
 * pick the icon.
 */
package com.torvevo.diarylite.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevo.diarylite.R;
import com.torvevo.diarylite.utils.Utils;

import java.util.ArrayList;

public class MoodDisplayDialog extends Dialog {
	private MoodsAdapter adapter;
	private ListView listView;
	private String[] moodsList;
	private String[] displayedList;
	private TextView moodsLabel;
	private ArrayList<Long> moodIds;

	public MoodDisplayDialog(Context context, ArrayList<Long> moodIds) {
		super(context);
		// Android requires window features to be requested before content is set, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mood_display_layout);
		this.moodIds = moodIds;
		moodsLabel = (TextView) findViewById(R.id.moodDisplayLabel);
		listView = (ListView) findViewById(R.id.moodsDisplayList);
		moodsLabel.setTypeface(Utils.handwriting);
		moodsList = context.getResources().getStringArray(R.array.moods);
		// Every id must be a valid index into the moods array or this loop throws; for ids [2, 0],
		// displayedList becomes [moods[2], moods[0]].
		displayedList = new String[moodIds.size()];
		for (int i = 0; i < moodIds.size(); i++) {
			displayedList[i] = moodsList[moodIds.get(i).intValue()];
		}
		adapter = new MoodsAdapter(context, R.layout.mood_display_item,
				displayedList);
		listView.setAdapter(adapter);
	}

	private class MoodsAdapter extends ArrayAdapter<String> {
		/**
		 * The same array given to the superclass, read directly by getView.
		 */
		private String data[] = null;
		private Context context;

		public MoodsAdapter(Context context, int textViewResourceId,
				String[] data) {
			super(context, textViewResourceId, data);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the adapter's list lays out the row.
				v = inflater.inflate(R.layout.mood_display_item, null);

				viewHolder = new ViewHolder();
				viewHolder.moodLabel = (TextView) v
						.findViewById(R.id.moodDisplayLabel);
				viewHolder.thumbnail = (ImageView) v
						.findViewById(R.id.moodDisplayThumbnail);
				viewHolder.moodLabel.setTypeface(Utils.handwriting);
				// Storing the holder as the tag lets a recycled row skip the findViewById calls.
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			String moodName = data[position];
			Log.e("moodName", moodName);
			viewHolder.moodLabel.setText(moodName);

			// Looks up the outer moodIds at the same position, since data[position] was built from
			// moodIds.get(position).
			viewHolder.thumbnail.setImageResource(Utils.moods[moodIds
					.get(position).intValue()]);

			return v;

		}

		public class ViewHolder {
			TextView moodLabel;
			ImageView thumbnail;
		}
	}

}
