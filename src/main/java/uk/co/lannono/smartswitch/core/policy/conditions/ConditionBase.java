/*
 * Holds the string key/value properties shared by all conditions, while subclasses supply the test
 * and XML output and serialise this map via getProperties.
 */
package uk.co.lannono.smartswitch.core.policy.conditions;

import java.util.HashMap;
import java.util.Map;

public abstract class ConditionBase implements ConditionIfc
{
	private Map<String,String> properties;
	
	public ConditionBase()
	{
		properties = new HashMap<String,String>();
	}
	
	public ConditionBase(Map<String,String> properties)
	{
		// The given map itself is kept and written to by setProperty, so a null map makes
		// setProperty and getProperty throw.
		this.properties = properties;
	}
	
	public Map<String,String> getProperties()
	{
		return properties;
	}
	
	@Override
	public void setProperty(String key, String val) 
	{
		properties.put(key, val);
	}

	@Override
	public String getProperty(String key) 
	{
		return properties.get(key);
	}
}
