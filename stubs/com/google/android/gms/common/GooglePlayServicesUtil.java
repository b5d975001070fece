/*
 * STAND-IN, not the real thing: replaces Google Play services' GooglePlayServicesUtil, which is
 * not available to this build. It reports the services missing, so the app takes its
 * no-Play-services paths: the licence check instead of in-app billing (ServiceMessageHandler), the
 * no-Google-Play dialog on the donate screen (DonationGPlay), no map on the GPS locator
 * (GPSLocator) and no legal-notices menu item (ClusterClientMainHD).
 *
 * Only a test's own call to setTestAvailable(true) reports them available (and false missing
 * again), so the app's Play-present paths run: in-app billing against the billing stand-in, the
 * legal notices with this stand-in's own text, and the map of the stand-in SupportMapFragment.
 * Nothing in the app calls it.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	/** False (services missing) unless a test has called setTestAvailable(true). */
	private static volatile boolean available = false;

	private GooglePlayServicesUtil() {
	}

	/** For tests only: reports the services available (true) or missing (false). */
	public static void setTestAvailable(boolean available) {
		GooglePlayServicesUtil.available = available;
	}

	/** ConnectionResult.SERVICE_MISSING, or SUCCESS while a test has set the services available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored, unlike the real call, which checks the services installed on the
		// device; only the test flag decides the answer.
		return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * The open source licence text of Play services: null while they are missing, as the real
	 * call answers when they are not installed; when available, a plain text of this stand-in's
	 * own that says what it is.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return available ? "Google Play services stand-in of this build: it holds no third-party"
				+ " software, so there are no open source licences to show." : null;
	}
}
