/*
 * Holds one location fix as fixed values: the constructor sets latitude, longitude and accuracy,
 * and the getters only read them back, since there are no setters.
 */
package uk.co.lannono.smartswitch.core.input;

/**
 * A location fix: latitude and longitude in degrees, and its accuracy radius in metres.
 */
public class SSLocation {

	private double latitude;
	private double longitude;
	private float accuracy;

	public SSLocation(double latitude, double longitude, float accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}
}
