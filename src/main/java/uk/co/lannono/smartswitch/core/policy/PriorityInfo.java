/*
 * Base type for policy priorities, each of which orders itself against others and writes its own
 * priority XML element.
 */
package uk.co.lannono.smartswitch.core.policy;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class PriorityInfo implements Comparable<PriorityInfo> {

	public abstract boolean serialiseXML(XmlSerializer serializer) throws IOException;
    
}
