/*
 * STAND-IN, not the real thing: replaces Google Play services' ConnectionResult, which is not
 * available to this build. It holds only the status codes the app compares with (SUCCESS) and the
 * one the stand-in GooglePlayServicesUtil gives (SERVICE_MISSING).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	/** Google Play services are present and usable. */
	public static final int SUCCESS = 0;

	/** Google Play services are missing on this device. */
	public static final int SERVICE_MISSING = 1;

	/**
	 * The real ConnectionResult has public constructors; this one only holds constants.
	 */
	private ConnectionResult() {
	}
}
