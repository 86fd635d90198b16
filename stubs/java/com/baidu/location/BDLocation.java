/*
 * Stand-in for Baidu Location SDK's BDLocation: one fix as the LocationClient stand-in reports
 * it (latitude/longitude from Android's LocationManager, city from Android's Geocoder).
 */
package com.baidu.location;

public class BDLocation {

	/** getLocType() values of this stand-in: where the fix came from. */
	public static final int TYPE_GPS = 1;
	public static final int TYPE_NETWORK = 2;
	public static final int TYPE_OTHER = 3;

	private final double latitude;
	private final double longitude;
	private final String city;
	private final String time;
	private final int locType;

	BDLocation(double latitude, double longitude, String city, String time, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.time = time;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The city name from the Geocoder, or "" when it found none. */
	public String getCity() {
		return city;
	}

	/** The fix's time, "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return time;
	}

	/** TYPE_GPS, TYPE_NETWORK or TYPE_OTHER. */
	public int getLocType() {
		return locType;
	}
}
