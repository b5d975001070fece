/*
 * STAND-IN, not the real thing: replaces the Google Maps CameraUpdate of Play services, which is
 * not available to this build. It only carries a new camera target or zoom level to the stand-in
 * GoogleMap. Made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
