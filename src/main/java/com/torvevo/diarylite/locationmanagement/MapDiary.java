package com.torvevo.diarylite.locationmanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.manageentries.AddNewEntry;
import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.AnalyticsTracker;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;
import com.torvevo.diarylite.widgets.bubbleview.BubbleOverlayItem;
import com.torvevo.diarylite.widgets.bubbleview.CustomItemizedOverlay;
import com.torvevo.diarylite.widgets.bubbleview.OnSingleTapListener;
import com.torvevo.diarylite.widgets.bubbleview.TapControlledMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MapDiary extends MapActivity implements ActionBarView.OnDispatchClickListener {
	private TapControlledMapView mapView;

	private MapController mapController;

	private GeoPoint currentPoint;

	private BubbleOverlayItem overlayitem;

	private ArrayList<Entry> listEntries;
	private List<Overlay> mapOverlays;
	private Drawable drawable;
	private CustomItemizedOverlay<BubbleOverlayItem> diaryOverlay;
	// Google analytics object.
	private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
	private ActionBarView actionBar;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		analyticsTracker.startNewSession(this);
		setContentView(R.layout.map_diary_layout);

		mapView = (TapControlledMapView) findViewById(R.id.mapDiaryView);

		actionBar = (ActionBarView) findViewById(R.id.actionBarMapDiary);
		actionBar.setTitle(getResources().getString(R.string.mapDiaryLabel));
		actionBar.hideAddTaskButton();
		actionBar.hideAddEntryButton();
		actionBar.showPlus();

		mapView.setBuiltInZoomControls(true);

		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			public boolean onSingleTap(MotionEvent e) {
				// A tap on the map closes every open balloon, and returning true consumes the tap.
				diaryOverlay.hideAllBalloons();
				return true;
			}

		});

		mapController = mapView.getController();

		mapController.setZoom(12); // Zoom 1 is world view

		drawable = this.getResources().getDrawable(R.drawable.marker);
		diaryOverlay = new CustomItemizedOverlay<BubbleOverlayItem>(this,
				drawable, mapView);
		diaryOverlay.setShowClose(false);
		diaryOverlay.setShowDisclosure(true);
		diaryOverlay.setSnapToCenter(false);
		// Overview of diary entries
		mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		mapOverlays.add(diaryOverlay);
		// After a configuration change the retained entries and focus are reused, so markers are
		// rebuilt without querying the database again. Entries still loading are loaded again.
		SavedInstance sInst = (SavedInstance) getLastNonConfigurationInstance();
		if (sInst != null && sInst._listEntries != null) {
			listEntries = sInst._listEntries;
			if (listEntries.size() != 0) {
				for (Entry entry : listEntries) {
					Log.e("markers", (int) entry.location.latitude + ", "
							+ (int) entry.location.longitude);
					currentPoint = new GeoPoint((int) entry.location.latitude,
							(int) entry.location.longitude);
					overlayitem = new BubbleOverlayItem(currentPoint, entry);
					diaryOverlay.addOverlay(overlayitem);
				}
				// currentPoint still holds the last entry's point from the loop, so the map
				// centres on that entry.
				mapController.animateTo(currentPoint);
				int focused = sInst._lastFocus;
				// A negative index means no item was focused when the state was retained, so focus
				// is left unset.
				if (focused >= 0)
					diaryOverlay.setFocus(diaryOverlay.getItem(focused));
			} else {
				Toast.makeText(this,getResources().getString(R.string.noMapEntriesLabel), Toast.LENGTH_LONG).show();
				// With no located entries the overlay is removed and the map zooms out to 4
				// instead of staying at 12.
				mapOverlays.clear();
				mapController.setZoom(4); // Zoom 1 is world view
			}

		} else {
			LoadLocatedEntries loadLocatedEntries = new LoadLocatedEntries(this);
			loadLocatedEntries.execute();
		}
		actionBar.setOnDispatchClickListener(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// IMPORTANT: This method must return true if a route is displayed.
		// It is used by the system to know whether to display
		// the blue location dot or the blue arrow, as well as
		// dealing with battery usage optimization. If your activity
		// does not show a route, return false instead.
		return false;
	}

	/**
	 * Loads all located entries off the UI thread and redraws the markers from scratch.
	 */
	private class LoadLocatedEntries extends
			AsyncTask<Void, Void, Void> {

		private EntriesDataSource entriesDataSource;
		private MapActivity context;

		public LoadLocatedEntries(MapActivity context) {
			// The constructor runs on the calling thread and swaps in a fresh overlay, so a reload
			// never stacks new markers on top of old ones.
			entriesDataSource = new EntriesDataSource(context);

			// empty the map.
			mapOverlays.clear();
			// Create a new overlay
			diaryOverlay = new CustomItemizedOverlay<BubbleOverlayItem>(context,
					drawable, mapView);
			mapOverlays.add(diaryOverlay);
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The source is opened before the background query and closed only in onPostExecute,
			// after the query has finished.
			entriesDataSource.open();
			actionBar.showProgressIndicator();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The result replaces the listEntries field, which onPostExecute then reads back on
			// the UI thread.
			listEntries = entriesDataSource.getLocatedEntries();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			entriesDataSource.close();
			actionBar.hideProgressIndicator();
			if (listEntries.size() != 0) {
				for (Entry entry : listEntries) {
					Log.e("markers", (int) entry.location.latitude + ", "
							+ (int) entry.location.longitude);
					currentPoint = new GeoPoint((int) entry.location.latitude,
							(int) entry.location.longitude);
					overlayitem = new BubbleOverlayItem(currentPoint, entry);
					diaryOverlay.addOverlay(overlayitem);
				}

				mapController.animateTo(currentPoint);
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.noMapEntriesLabel), Toast.LENGTH_LONG).show();
				mapOverlays.clear();
				mapController.setZoom(4); // Zoom 1 is world view
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onDispatchClick(int id) {
		switch (id) {
		case R.id.ab_plus:
			analyticsTracker.trackAddNewEntry();
			Intent addEntryIntent = new Intent(this, AddNewEntry.class);
			// This request code must match the one checked in onActivityResult, or the map is not
			// reloaded after an entry is added.
			startActivityForResult(addEntryIntent,
					Utils.ADD_NEW_ENTRY_REQUEST_CODE);
			break;

		case R.id.ab_home:
			Intent goHome = new Intent(this, Dashboard.class);
			startActivity(goHome);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		System.gc();
		analyticsTracker.stopSession();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Add, edit and view entry results all trigger the same full reload, and only when the
		// result is OK and carries data.
		if (requestCode == Utils.ADD_NEW_ENTRY_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK && data != null) {
			LoadLocatedEntries loadLocatedEntries = new LoadLocatedEntries(MapDiary.this);
			loadLocatedEntries.execute();
		} else if (requestCode == Utils.EDIT_ENTRY_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK && data != null) {
			LoadLocatedEntries loadLocatedEntries = new LoadLocatedEntries(MapDiary.this);
			loadLocatedEntries.execute();
		} else if (requestCode == Utils.VIEW_ENTRY_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK && data != null) {
			LoadLocatedEntries loadLocatedEntries = new LoadLocatedEntries(MapDiary.this);
			loadLocatedEntries.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds a reference to the loaded entries and the focused marker index while the activity is
	 * recreated.
	 */
	private class SavedInstance {
		final ArrayList<Entry> _listEntries;

		final int _lastFocus; // only single selection supported so far

		public SavedInstance() {
			_listEntries = listEntries;
			_lastFocus = diaryOverlay.getLastFocusedIndex();
		}
	}

	@Override
	public SavedInstance onRetainNonConfigurationInstance() {
		return new SavedInstance();
	}
}
