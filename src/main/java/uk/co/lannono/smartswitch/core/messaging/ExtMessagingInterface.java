/*
 * Common start and stop calls for a push messaging mechanism.
 */
package uk.co.lannono.smartswitch.core.messaging;

public interface ExtMessagingInterface {
		
	public void register();
	
	public void unregister();

}
