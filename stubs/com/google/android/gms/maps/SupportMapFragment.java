/*
 * STAND-IN, not the real thing: replaces the Google Maps SupportMapFragment of Play services,
 * which is not available to this build. It is a plain support-v4 Fragment whose view is an empty
 * frame (so a layout may still declare it). getMap() hands out its one stand-in GoogleMap while
 * the stand-in GooglePlayServicesUtil reports the services available (a test's own switch), and
 * null otherwise, as the real call does when Play services are not available.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** This fragment's map, or null while the services are reported missing. */
	public final GoogleMap getMap() {
		// The real getMap gives null until the fragment's view exists; here only the services flag
		// decides.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS ? map : null;
	}
}
