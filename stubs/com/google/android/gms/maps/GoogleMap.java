/*
 * STAND-IN, not the real thing: replaces the Google Maps GoogleMap of Play services, which is not
 * available to this build. It holds only the members GPSLocator calls and draws nothing; it keeps
 * the markers added to it and the camera target and zoom set on it. The stand-in
 * SupportMapFragment hands out its one map while the services are reported available.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	/** Called when an animated camera move ends or is cancelled. */
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget = null;
	private float cameraZoom = 2f;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom != null) {
			cameraZoom = update.zoom.floatValue();
		}
	}

	/** Applied at once; the callback, if any, is told the move finished. */
	public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		// The real map moves the camera over durationMs and calls back later; here durationMs is
		// ignored and onFinish runs before animateCamera returns.
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}
}
