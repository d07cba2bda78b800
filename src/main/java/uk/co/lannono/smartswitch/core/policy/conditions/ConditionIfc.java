package uk.co.lannono.smartswitch.core.policy.conditions;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface ConditionIfc 
{
	public String getDescription();
	public void setDescription(String description);
	
	/**
	 * Determine whether or not this condition has been satisfied
	 * @return True if and only if this condition has been satisfied.
	 */
	public boolean isSatisfied(Context applicationContext);
	
	public void setProperty(String key, String val);
	public String getProperty(String key);
	
	/**
	 * Implementations here each write one condition element, with an xsi:type attribute naming the
	 * concrete class.
	 */
	public void serialiseXML(XmlSerializer xmlSerializer) throws IOException;
}
