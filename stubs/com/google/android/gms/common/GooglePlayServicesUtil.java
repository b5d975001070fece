/*
 * STAND-IN, not the real thing: replaces Google Play services' GooglePlayServicesUtil, which is
 * not available to this build. It always reports the services missing, so the app takes its
 * no-Play-services paths: the licence check instead of in-app billing (ServiceMessageHandler), the
 * no-Google-Play dialog on the donate screen (DonationGPlay), no map on the GPS locator
 * (GPSLocator) and no legal-notices menu item (ClusterClientMainHD).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Always ConnectionResult.SERVICE_MISSING. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * The open source licence text of Play services; null, as the real call answers when the
	 * services are not installed. Its only caller (the legal notices dialog) is reached only when
	 * the services are reported available, which this stand-in never does.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
