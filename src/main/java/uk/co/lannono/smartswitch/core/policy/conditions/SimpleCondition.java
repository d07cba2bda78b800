/*
 * Tests one device state, chosen by ConditionType, against a string value. isSatisfied fetches the
 * InputManager through the application context and compares its reading with matchingValue.
 * serialiseXML writes the type and value as the target and value attributes plus the base
 * properties. ACTIVE_APP reads the value as a semicolon-separated list of app names, while the
 * other types parse it as a boolean.
 */
package uk.co.lannono.smartswitch.core.policy.conditions;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

public class SimpleCondition extends ConditionBase 
{
	public enum ConditionType
	{
		ACTIVE_APP,
		WIFI_ENABLED,
		WIFI_CONNECTED,
		DISPLAY_ACTIVE,
		IS_ROAMING
	}
	
	private ConditionType conditionType;
	private String matchingValue;
	private String description;
		
	public SimpleCondition(ConditionType conditionType, String matchingVal)
	{
		super();
		
		this.conditionType = conditionType;
		this.matchingValue = matchingVal;
	}

	@Override
	public String getDescription() 	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	
	@Override
	public boolean isSatisfied(Context appContext) 
	{
		SmartSwitchApp app = (SmartSwitchApp) appContext.getApplicationContext();
		InputManager inputMgr = app.getInputManager();

		switch(conditionType)
		{
			case ACTIVE_APP:
			{
				// Handle multiple possible options:
				String[] appNames = matchingValue.split(";");

				// Returns true on the first name that is in the foreground; e.g. "a;b" checks a
				// then b, and "a;;b" also passes an empty name to isForegroundApp.
				for(String appName : appNames)
				{
					if(inputMgr.isForegroundApp(appName))
						return true;
				}
				
				return false;
			}
	
			case WIFI_CONNECTED:
			{
				Boolean wifiConnected = inputMgr.isWifiConnected();
			
				// parseBoolean gives true only for "true" in any letter case, so any other value,
				// null included, requires wifi to be disconnected.
				Boolean reqConnectedValue = Boolean.parseBoolean(matchingValue);
				
				return (wifiConnected==reqConnectedValue);
			}
			
			case WIFI_ENABLED:
			{
				Boolean wifiEnabled = inputMgr.isWifiEnabled();
			
				Boolean reqEnabledValue = Boolean.parseBoolean(matchingValue);
				
				return (wifiEnabled==reqEnabledValue);
			}
			
			case DISPLAY_ACTIVE:
			{
				Boolean displayActive = inputMgr.isDisplayActive();
				
				Boolean reqValue = Boolean.parseBoolean(matchingValue);
				return (displayActive==reqValue);
			}
			
			case IS_ROAMING:
			{
				Boolean isRoaming = inputMgr.isRoaming();
				
				Boolean reqRoamingValue = Boolean.parseBoolean(matchingValue);
				return (isRoaming==reqRoamingValue);
			}
		}
		
		// Reached only if no case matches; each of the five current types returns inside the
		// switch.
		return false;
	}

	public void serialiseXML(XmlSerializer serializer) throws IOException 
	{
		serializer.startTag("", "condition");			

		serializer.attribute("", "xsi:type", "SimpleCondition");
		
		if( description != null )
		{
			serializer.attribute("", "description", description);
		}
		
		// toString gives the enum constant's name, e.g. WIFI_ENABLED.
		serializer.attribute("", "target", conditionType.toString());			

		serializer.attribute("", "value", matchingValue);			

		PolicyXMLConstants.serialiseProperties(serializer, getProperties());
		
		serializer.endTag("", "condition");			
	}
}
