/*
 * Callback PolicyManager invokes whenever the policy list or applied set changes.
 */
package uk.co.lannono.smartswitch.core.policy;

public interface PolicyStateListener {

	public void policyChange();

}
