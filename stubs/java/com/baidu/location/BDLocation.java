/*
 * Stand-in for Baidu Location SDK's BDLocation: one fix as the LocationClient stand-in reports
 * it (latitude/longitude from Android's LocationManager, city from Android's Geocoder).
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String city;
	private final String time;
	private final String provider;

	BDLocation(double latitude, double longitude, String city, String time, String provider) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.time = time;
		this.provider = provider;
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

	/** Here the name of the Android provider the fix came from. */
	public String getLocType() {
		return provider;
	}
}
