/*
 * Holds the stored integer power modes and the enum whose ordinals match them.
 */
package uk.co.lannono.smartswitch.constants;

/**
 * Power management modes. The wizard stores the chosen list row, a PowerMethodOption ordinal, as
 * the mode, so each POWER_MODE_ value must equal the ordinal of its option.
 */
public class PowerManagementConstants {

	public static final int POWER_MODE_MINIMUM = 0;
	public static final int POWER_MODE_LIMITED = 1;
	public static final int POWER_MODE_UNMANAGED = 2;

	/**
	 * The power modes offered by the wizard, in list order.
	 */
	public enum PowerMethodOption {
		/**
		 * Reordering changes what stored modes mean.
		 */
		MINIMUM, LIMITED, UNMANAGED
	}
}
