/*
 * Holds an integer priority that orders higher numbers first and writes itself as a typed priority
 * XML element.
 */
package uk.co.lannono.smartswitch.core.policy;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SimpleNumericPriorityInfo extends PriorityInfo {

	private int priority = 0;
	
	public SimpleNumericPriorityInfo(int priority) {
		super();
		this.priority = priority;
	}
	
	/**
	 * Order is inverted: with this at 99 and other at 98 the result is -1, so 99 sorts first, and
	 * any other PriorityInfo subtype also yields -1.
	 */
	@Override
	public int compareTo(PriorityInfo other) {
		int result = -1;
		if (other instanceof SimpleNumericPriorityInfo) {
			SimpleNumericPriorityInfo otherp = (SimpleNumericPriorityInfo)other;
			int otherPriority = otherp.getPriority();
			if (otherPriority == priority) result = 0;
			else if (otherPriority < priority) result = -1;
			else result = 1;
		}
		return result;
	}
	
	public int getPriority() {
		return priority;
	}

	@Override
	public boolean serialiseXML(XmlSerializer serializer) throws IOException {
		serializer.startTag("", "priority");
		serializer.attribute("", "xsi:type", SimpleNumericPriorityInfo.class.getSimpleName());
		// The xsi:type value above is this class's simple name, and the number is written as a
		// string attribute.
		serializer.attribute("", "numericPriority", "" + priority);
		serializer.endTag("", "priority");
		return true;
	}

}
