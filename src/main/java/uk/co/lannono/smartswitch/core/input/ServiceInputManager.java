package uk.co.lannono.smartswitch.core.input;

import java.util.List;

/**
 * The service input manager. Maintains the last known device state reported by the service.
 * 
 */
public class ServiceInputManager {

	/**
	 * Null until the first update. Until then no application counts as foreground.
	 */
	private List<String> foregroundAppNames = null;

	/**
	 * Before the first report, the screen is assumed on, the phone not charging, and the battery
	 * level unknown (-1).
	 */
	private boolean isScreenOn = true;

	private boolean isCharging = false;

	private int batteryLevel = -1;


	// ================================================================================
	// public methods
	// ================================================================================

	public ServiceInputManager(InputManager inputMgr) {
	}


	/**
	 * Set the current active battery level (0-100)
	 * 
	 * @param batteryLevel
	 */
	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}


	/**
	 * Get the current active battery level. Returns 100 if the device is charged 0 if battery empty. -1 if not set.
	 * Example, if the device is fully charged but the state is not updated you might receive 75 (for example)
	 * 
	 * @return the battery level 0-100 or -1 if not set
	 */
	public int getBatteryLevel() {
		return batteryLevel;
	}


	/**
	 * Set the current list of foreground applications
	 * 
	 * @param appNames
	 */
	public void setForegroundApplications(List<String> appNames) {
		// The list passed in is kept itself and not copied, so later changes by the caller show up
		// in isForegroundApplication.
		foregroundAppNames = appNames;
	}


	/**
	 * Return true if the named package is the foreground application based on the last known state
	 * 
	 * @param appName
	 * @return
	 */
	public boolean isForegroundApplication(String appName) {
		// A null list means no application is in the foreground.
		return (foregroundAppNames == null) ? false : foregroundAppNames.contains(appName);
	}


	/**
	 * Set whether the display is switched on
	 * 
	 * @param active
	 */
	public void setDisplayActive(boolean active) {
		isScreenOn = active;
	}


	/**
	 * Returns true if the display is currently switched on based on the last known state
	 * 
	 * @return
	 */
	public boolean isDisplayActive() {
		return isScreenOn;
	}


	/**
	 * Set charging state of the phone
	 * 
	 * @param charging
	 *            , true if charging
	 */
	public void setCharging(boolean charging) {
		isCharging = charging;
	}


	/**
	 * @return true if the phone is currently fully charged (or charging, who knows exactly)
	 */
	public boolean isCharging() {
		return isCharging;
	}
}
