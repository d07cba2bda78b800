/*
 * Decides pairwise whether two proposed changes are incompatible, with one rule per target of the
 * first change. The result depends on argument order: airplane mode ENABLED against Wi-Fi ENABLED
 * is a conflict, but Wi-Fi ENABLED against airplane mode is not, because the Wi-Fi rule only
 * compares changes with the same target.
 */
package uk.co.lannono.smartswitch.core.common;

import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeState;

public class ChangeConflictResolution {

	/**
	 * Returns true if the two changes cannot both be applied.
	 */
	public static boolean isAConflict(final ChangeInfo c1, final ChangeInfo c2) {
		switch (c1.getTarget()) {

		case WIFI_ENABLED:
		case MOBILE_DATA_ENABLED:
			if (c2.getTarget() == c1.getTarget()) {
				// Only an ENABLED/DISABLED pair conflicts; two equal states or any other state do
				// not.
				if (compareSameTargetPair(c1, c2, ChangeState.DISABLED, ChangeState.ENABLED)) {
					return true;
				}
			}
			return false;

		case WIFI_NET_SELECT:
			if (c2.getTarget() == c1.getTarget()) {
				String c1_ssid = c1.getProperty("ssid");
				String c2_ssid = c2.getProperty("ssid");
				// Any difference in the ssid property counts as a conflict.
				if (!c1_ssid.equals(c2_ssid)) {
					return true;
				}
			}
			return false;

		case AIRPLANE_MODE:
			switch (c2.getTarget()) {
			case WIFI_ENABLED:
			case MOBILE_DATA_ENABLED:
				if ((c1.getState() == ChangeState.ENABLED) && (c2.getState() == ChangeState.ENABLED)) {
					return true;
				}
				break;
			default:
				break;
			}
			return false;

		case ALL_DATA_FIREWALL:
			switch (c2.getTarget()) {
			case MOBILE_DATA_FIREWALL:
			case WIFI_DATA_FIREWALL:
				// Only the mobile and Wi-Fi firewalls are compared here; when their state matches,
				// control breaks out and the method returns false.
				if (c2.getState() != c1.getState()) {
					return true;
				}
				break;
			default:
				return false;
			}
			break;

		case SCHEDULER_REALTIME_MODE:
		case SCHEDULER_DELAYABLE_MODE:
			if (c2.getTarget() == c1.getTarget()) {
				if (c1.getState() != c2.getState()) {
					return true;
				}
			}
			return false;

		case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
		case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
			// A duty-cycle change conflicts with every mobile-data-enabled change, whatever that
			// change's state.
			switch (c2.getTarget()) {
			case MOBILE_DATA_ENABLED:
				// FIXME: check for case where mobile duty is on, 
				// but  c2.getState() = DISABLED
				return true;
			default:
				return false;
			}

		case ROAMING_ASSISTANCE:
			// Conflicts only when blocking-and-monitoring roaming meets a mobile or all-data
			// firewall change in the FIREWALL_MINIMAL, FIREWALL_MODE or FIREWALL_CONFIGURE state.
			if (c1.getState() == ChangeState.ROAMING_BLOCK_AND_MONITOR) {
				switch (c2.getTarget()) {
				case MOBILE_DATA_FIREWALL:
				case ALL_DATA_FIREWALL:
					switch (c2.getState()) {
					case FIREWALL_MINIMAL:
					case FIREWALL_MODE:
					case FIREWALL_CONFIGURE:
						return true;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;

		default:
			// return false for all others
			break;
		}

		return false;
	}

	/**
	 * Returns true if one change has state1 and the other has state2, in either order.
	 */
	private static boolean compareSameTargetPair(final ChangeInfo c1, final ChangeInfo c2, final ChangeState state1, final ChangeState state2) {
		// Targets are not checked here; callers compare them first.
		if ((c1.getState() == state1) && (c2.getState() == state2)) {
			return true;
		} else if ((c2.getState() == state1) && (c1.getState() == state2)) {
				return true;
			}
		return false;
	}
}
