/*
 * Single callback for code that waits until the core service is available.
 */
package uk.co.lannono.smartswitch.core;

/**
 * Interface for notifying those interested that
 * the core service is ready and available
 */
public interface ServiceReadyListener {
	
	public void serviceReady();

}
