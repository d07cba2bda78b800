/*
 * Callback interface through which implementers are handed an Event when a process event occurs.
 */
package uk.co.lannono.smartswitch.event.util;

import uk.co.lannono.smartswitch.event.Event;

public interface ProcessEventListener
{
    void processEventOccured(Event processDescription);
}
