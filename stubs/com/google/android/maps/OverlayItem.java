package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's OverlayItem (the add-on library is not available; no
 * tiles are drawn): a point with a title and a snippet, shown by an ItemizedOverlay.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
