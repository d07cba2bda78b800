/*
 * Groups enums both sides share; NetworkInterface names the two ways data can go out, Wi-Fi and
 * mobile.
 */
package uk.co.lannono.smartswitch.library.common;

/**
 * Enums shared between SmartSwitch and the applications that use its third-party API.
 */
public class GeneralEnums {

	/**
	 * The network interface that data goes out on.
	 */
	public enum NetworkInterface {
		WIFI,
		MOBILE
	}
}
