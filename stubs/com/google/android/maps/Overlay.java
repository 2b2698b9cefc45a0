package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Google Maps add-on's Overlay (the add-on library is not available; no tiles
 * are drawn): a layer of a MapView that draws over the map and may take taps on it.
 */
public abstract class Overlay {
	/** Called with the point tapped on the map; returns true if this overlay took the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Draws this layer; the MapView calls it in the overlays' order, before its child views. */
	public void draw(Canvas canvas, MapView mapView) {
	}
}
