package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on's Projection (the add-on library is not available; no tiles
 * are drawn): converts between points on the earth and pixels of a MapView.
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
