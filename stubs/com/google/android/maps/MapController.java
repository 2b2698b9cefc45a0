package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's MapController (the add-on library is not available; no
 * tiles are drawn): moves and zooms a MapView, at once and without animation.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Zoom 1 shows the whole world 512 pixels wide; each level doubles it. */
	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}
}
