/*
 * STAND-IN, not the real thing: replaces the Google Maps SupportMapFragment of Play services,
 * which is not available to this build. It is a plain support-v4 Fragment whose view is an empty
 * frame (so a layout may still declare it), and getMap() answers null, as the real call does when
 * Play services are not available. GPSLocator asks for the map only when the services are
 * reported available and works without one.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Always null: there is no map without Play services. */
	public final GoogleMap getMap() {
		return null;
	}
}
