/*
 * STAND-IN, not the real thing: replaces the Google Maps Marker of Play services, which is not
 * available to this build. It keeps the options it was added with and whether its info window is
 * shown; it holds only the member GPSLocator calls.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown = false;

	/** Made by the stand-in GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	/**
	 * Only sets a flag; the real marker shows its window on the map.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
