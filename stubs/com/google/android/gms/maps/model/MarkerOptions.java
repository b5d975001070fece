/*
 * STAND-IN, not the real thing: replaces the Google Maps MarkerOptions of Play services, which is
 * not available to this build. It holds only the setters GPSLocator calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	/**
	 * Position may stay null here; the real addMarker rejects options that have no position.
	 */
	LatLng position = null;
	String title = null;
	String snippet = null;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
