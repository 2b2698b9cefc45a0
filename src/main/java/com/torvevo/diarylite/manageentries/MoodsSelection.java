/*
 * Lets the user tick moods in a grid and returns the ticked ones on leaving by back. One boolean
 * per drawable in Utils.moods holds the state. It starts from the "moods" index list in the
 * launching Intent, or from the retained array after a configuration change, and clicking a cell
 * toggles it. onBackPressed turns the true positions into a "selectedMoods" list with RESULT_OK,
 * which EditEntry reads back as mood ids.
 */
package com.torvevo.diarylite.manageentries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;

import java.util.ArrayList;

public class MoodsSelection extends Activity implements ActionBarView.OnDispatchClickListener {
	private GridView gridView;
	/**
	 * selection[i] is true when mood i is ticked. Its size is Utils.moods.length, so any incoming
	 * id must be below that.
	 */
	private boolean[] selection = new boolean[Utils.moods.length];
	private String[] moodsList;
	
	private MoodsImageAdapter moodsImageAdapter;
	private ActionBarView actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mood_selection_layout);

		gridView = (GridView) findViewById(R.id.moodsGridView);
		actionBar = (ActionBarView) findViewById(R.id.actionBarMoodsGallery);
		actionBar.setTitle(getResources().getString(R.string.moodsGalleryLabel));
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		
		moodsList = getResources().getStringArray(R.array.moods);
		
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();

		if (sInst == null) {
			for (int i=0; i<Utils.moods.length; i++) {
				selection[i] = false;
			}
		} else {
			// The retained array is reused as it is, and the Intent's moods are then skipped so
			// rotation does not undo the user's ticks.
			selection = sInst._selection;
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && sInst == null) {
			ArrayList<Integer> selectedMoods = extras.getIntegerArrayList("moods");
			
			Log.e("moods", selectedMoods.size()+"***");
			for(Integer id : selectedMoods) {
				// Each incoming id is an index: [0, 3] ticks the first and fourth mood.
				selection[id]=true;
			}
			
		}
		
		moodsImageAdapter = new MoodsImageAdapter();
		gridView.setAdapter(moodsImageAdapter);
		
		//************ add listener *************//
		actionBar.setOnDispatchClickListener(this);

	}
	
	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}

	private class SavedInstance {
		/**
		 * Captures the array reference at the moment the snapshot is made.
		 */
		public boolean[] _selection=selection;
	}

	@Override
	public void onBackPressed() {
		Intent selectedMoodsResult = new Intent();
		ArrayList<Integer> selectedMoods = new ArrayList<Integer>();
		// Collects the ticked indexes in ascending order; with nothing ticked an empty list is
		// still returned with RESULT_OK.
		for (int i=0; i<selection.length; i++) {
			if(selection[i]) {				
				selectedMoods.add(i);
			}
		}
		
		selectedMoodsResult.putIntegerArrayListExtra("selectedMoods", selectedMoods);
		setResult(Activity.RESULT_OK, selectedMoodsResult);
		super.onBackPressed();
	}
	
	@Override
	public void onDispatchClick(int id) {
		switch (id) {
		case R.id.ab_home:
			Intent goHome = new Intent(this, Dashboard.class);
			startActivity(goHome);
			break;
		}
	}
	
	public class MoodsImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MoodsImageAdapter() {
			super();
			mInflater = (LayoutInflater) MoodsSelection.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One cell per drawable in Utils.moods; names come from moodsList at the same
			// positions.
			return Utils.moods.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.moods_gallery_item, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
				holder.moodName = (TextView) convertView.findViewById(R.id.moodName);
				
				holder.moodName.setTypeface(Utils.handwriting);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The checkbox's view id carries the position and the click listener reads it back, so
			// a recycled cell toggles the mood it shows now.
			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			
			final ViewHolder capturedHolder = holder;
			// A click anywhere in the cell flips both the checkbox and selection.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = capturedHolder.checkbox.getId();
					if (selection[id]) {
						capturedHolder.checkbox.setChecked(false);
						selection[id] = false;
					} else {
						capturedHolder.checkbox.setChecked(true);
						selection[id] = true;
					}
				}
			});
			holder.imageview.setImageResource(Utils.moods[position]);
			holder.checkbox.setChecked(selection[position]);
			holder.moodName.setText(moodsList[position]);
			holder.id = position;
			
			return convertView;
		}
	}

	class ViewHolder {
		CheckBox checkbox;
		ImageView imageview;
		TextView moodName;
		int id;
	}
}
