/*
 * STAND-IN, not the real thing: replaces the Google Maps CameraUpdateFactory of Play services,
 * which is not available to this build. It holds only the factories GPSLocator calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves the camera's centre to the given position. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		// Works without any Maps initialisation, unlike the real factory, which throws until Maps
		// is initialised.
		return new CameraUpdate(latLng, null);
	}

	/** Sets the zoom level. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, Float.valueOf(zoom));
	}
}
