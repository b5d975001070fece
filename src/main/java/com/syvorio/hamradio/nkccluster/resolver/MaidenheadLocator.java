/*
 * Converts between Maidenhead grid locators and latitude/longitude by keeping the position in an
 * android Location with no provider. One constructor parses a locator string and the other takes
 * coordinates. toLocatorString goes back the other way. Accuracy, altitude, bearing and speed are
 * always reported as absent.
 */
package com.syvorio.hamradio.nkccluster.resolver;

import android.location.Location;

public class MaidenheadLocator extends Location {
	
	public MaidenheadLocator(String locator) {
		super((String) null);
		parseLocator(locator);
		this.setTime(System.currentTimeMillis());
	}

	public MaidenheadLocator(double lat, double lng) {
		super((String) null);
		this.setLatitude(lat);
		this.setLongitude(lng);
		this.setTime(System.currentTimeMillis());
	}
	
	private void parseLocator(String rawLocator) {
		// Locator is between 2 and 8 chars (multiple of 2)
		String locator = rawLocator.toUpperCase();
		if ((locator.length() < 2) || (locator.length() > 8) || ((locator.length() % 2) != 0)) {
			throw new IllegalArgumentException("Invalid locator: " + rawLocator);
		}
		// Field letters must not go past 'R'
		if (('R' - locator.charAt(0) < 0) || ('R' - locator.charAt(1) < 0)) {
			throw new IllegalArgumentException("Invalid locator: " + rawLocator);
		}
		
		// Fields are 20° of longitude by 10° of latitude and squares are 2° by 1°, both counted
		// from -180/-90. For example, "JO62" gives 9*20+6*2=192 and 14*10+2=142, so the result is
		// longitude 12, latitude 52.
		double longitude = 20 * (locator.charAt(0) - 'A');
		double latitude = 10 * (locator.charAt(1) - 'A');
		if (locator.length() >= 4) {
			longitude += 2 * (locator.charAt(2) - '0');
			latitude += (locator.charAt(3) - '0');
		}
		// Subsquares are 5' by 2.5', and the +0.5 puts the point at the subsquare's centre.
		// Characters after the sixth pass the length check but do not change the position.
		if (locator.length() >= 6) {
			if (('X' - locator.charAt(4) < 0) || ('X' - locator.charAt(5) < 0)) {
				throw new IllegalArgumentException("Invalid locator: " + rawLocator);
			}		
			longitude += (5.0 / 60 * (locator.charAt(4) + 0.5 - 'A'));
			latitude += (2.5 / 60 * (locator.charAt(5) + 0.5 - 'A'));
		}
		this.setLatitude(latitude - 90.0);
		this.setLongitude(longitude - 180.0);		
	}

	@Override
	public boolean hasAccuracy() {
		return false;
	}

	@Override
	public boolean hasAltitude() {
		return false;
	}

	@Override
	public boolean hasBearing() {
		return false;
	}

	@Override
	public boolean hasSpeed() {
		return false;
	}
	
	/**
	 * bearingTo returns -180..180, so shifting by 360 and taking the remainder maps it to 0..360;
	 * for example, -90 becomes 270.
	 */
	public double getBearingDegrees(MaidenheadLocator to) {
		return (this.bearingTo(to) + 360.0) % 360.0;
	}

	/**
	 * Always builds six characters from the offsets. For example, latitude 52, longitude 12 gives
	 * offsets 142/192, so majors 14/9 ("O"/"J"), minors 2/6 and extras 0, which produces "JO62AA".
	 */
	public String toLocatorString () {
		int lonMajor = (int) (this.getLongitudeOffset() / 20);
		int latMajor = (int) (this.getLatitudeOffset() / 10);
		int lonMinor = (int) ((this.getLongitudeOffset() - lonMajor * 20) / 2);
		int latMinor = (int) (this.getLatitudeOffset() - latMajor * 10);
		double lonExtra = this.getLongitudeOffset() - lonMajor * 20 - lonMinor * 2;
		double latExtra = this.getLatitudeOffset() - latMajor * 10 - latMinor;
		char[] locatorArray = {	(char) ('A' + lonMajor),
								(char) ('A' + latMajor),
							   	(char) ('0' + lonMinor),
								(char) ('0' + latMinor),
								(char) ('A' + (int) (lonExtra* 60 / 5)),
								(char) ('A' + (int) (latExtra * 60 / 2.5))
								};
		return new String(locatorArray);
	}
	
	public double getLatitudeOffset () {
		return this.getLatitude() + 90;
	}

	public double getLongitudeOffset () {
		return this.getLongitude() + 180;
	}
		
}
