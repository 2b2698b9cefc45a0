package com.torvevo.diarylite.locationmanagement;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvevo.diarylite.Dashboard;
import com.torvevo.diarylite.R;
import com.torvevo.diarylite.utils.Utils;
import com.torvevo.diarylite.widgets.ActionBarView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;

/**
 * Picks the place of an entry. The device's last known location is picked first when there is
 * one, and a tap on the map picks another point; a marker shows the picked point and the hint its
 * address. Done returns RESULT_OK with the point in currentPoint and its address in
 * locationAddress; leaving without Done, or with no point picked, returns RESULT_CANCELED.
 */
public class LocationSelector extends MapActivity implements ActionBarView.OnDispatchClickListener, View.OnClickListener {
	// Read by AddNewEntry and EditEntry after RESULT_OK. The point is in microdegrees.
	public static GeoPoint currentPoint;
	public static String locationAddress;

	private MapView mapView;
	private TextView addressHint;
	private Button done;
	private ActionBarView actionBar;
	private PointOverlay pointOverlay;
	private Geocoder geocoder;
	private GeoPoint selectedPoint;
	private String selectedAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_layout);

		actionBar = (ActionBarView) findViewById(R.id.actionBarLocation);
		actionBar.setTitle(getResources().getString(R.string.myLocationLabel));
		actionBar.hideAddEntryButton();
		actionBar.hideAddTaskButton();
		actionBar.setOnDispatchClickListener(this);

		mapView = (MapView) findViewById(R.id.mapView);
		addressHint = (TextView) findViewById(R.id.addLocationHint);
		done = (Button) findViewById(R.id.doneSelectingLocation);
		addressHint.setTypeface(Utils.handwriting);
		done.setTypeface(Utils.handwriting);
		done.setOnClickListener(this);

		geocoder = new Geocoder(this);
		pointOverlay = new PointOverlay();
		mapView.getOverlays().add(pointOverlay);
		mapView.getController().setZoom(15);

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location lastKnown = null;
		for (String provider : locationManager.getProviders(true))
			if (lastKnown == null)
				lastKnown = locationManager.getLastKnownLocation(provider);
		if (lastKnown != null) {
			GeoPoint point = new GeoPoint((int) Math.round(lastKnown.getLatitude() * 1E6), (int) Math.round(lastKnown.getLongitude() * 1E6));
			selectPoint(point);
			mapView.getController().animateTo(point);
		} else {
			Toast.makeText(this, getResources().getString(R.string.noLocationProviderLabel), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void selectPoint(GeoPoint point) {
		selectedPoint = point;
		selectedAddress = findAddress(point);
		addressHint.setText(selectedAddress);
		pointOverlay.setPoint(point);
		mapView.invalidate();
	}

	/**
	 * Joins the address lines that the Geocoder finds for the point; without an address the
	 * point's coordinates in degrees stand for it.
	 */
	private String findAddress(GeoPoint point) {
		double latitude = point.getLatitudeE6() / 1E6;
		double longitude = point.getLongitudeE6() / 1E6;
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() != 0) {
				Address address = addresses.get(0);
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
					text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
				if (text.length() != 0)
					return text.toString();
			}
		} catch (IOException e) {
			Log.e("LocationSelector", "no address for " + latitude + ", " + longitude, e);
		}
		return latitude + ", " + longitude;
	}

	@Override
	public void onClick(View view) {
		if (selectedPoint != null) {
			currentPoint = selectedPoint;
			locationAddress = selectedAddress;
			setResult(RESULT_OK);
		}
		finish();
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

	/**
	 * Shows the picked point as a marker; a tap anywhere on the map picks the tapped point.
	 */
	private class PointOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem item;

		public PointOverlay() {
			super(boundCenter(getResources().getDrawable(R.drawable.marker)));
			populate();
		}

		void setPoint(GeoPoint point) {
			item = new OverlayItem(point, selectedAddress, null);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return item;
		}

		@Override
		public int size() {
			return item == null ? 0 : 1;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			selectPoint(p);
			return true;
		}
	}
}
