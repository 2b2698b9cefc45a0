package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on's MapActivity (the add-on library is not available; no
 * tiles are drawn): the activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {
	/** Tells whether the activity shows a route; the stand-in draws none either way. */
	protected abstract boolean isRouteDisplayed();
}
