/*
 * Holds the stored integer cost modes and the enums whose ordinals the wizard and preferences use.
 */
package uk.co.lannono.smartswitch.constants;

/**
 * Cost management modes. The wizard stores the chosen list row, a CostMethodOption ordinal, as
 * the mode, so each COST_MODE_ value must equal the ordinal of its option.
 */
public class CostManagementConstants {

	public static final int COST_MODE_MINIMUM = 0;
	public static final int COST_MODE_LIMITED = 1;
	public static final int COST_MODE_UNMANAGED = 2;

	/**
	 * The cost modes offered by the wizard, in list order.
	 */
	public enum CostMethodOption {
		MINIMUM, LIMITED, UNMANAGED
	}

	/**
	 * What a limited cost profile aims at: a spend or a data volume. Stored by ordinal.
	 */
	public enum CostTargetOption {
		/**
		 * Reordering these constants would change what stored ordinals mean.
		 */
		PRICE, BANDWIDTH
	}
}
