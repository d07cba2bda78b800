package uk.co.lannono.smartswitch.core.policy.conditions;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.input.SSLocation;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

public class LocationCondition extends ConditionBase 
{
	private double posLatitude;
	private double posLongitude;
	private double posRange;
	private Double requiredAccuracy;
	private String description;
	
	/**
	 * Construct a LocationCondition satisfied only within a given range of a given latitude/longitude, 
	 * and with an optional minimum accuracy requirement. 
	 * 
	 * Be aware that the location functionality in android devices is not always reliable.
	 * @param latitude
	 * @param longitude
	 * @param range The maximum range to the target, in metres.
	 * @param requiredAccuracy The minimum required accuracy for the GPS reading in metres, or null to don't care.
	 */
	public LocationCondition(double latitude, double longitude, double range, Double requiredAccuracy)
	{
		super();
		
		this.posLatitude = latitude;
		this.posLongitude = longitude;
		this.posRange = range;
		this.requiredAccuracy = requiredAccuracy;		
	}
	
	@Override
	public String getDescription() 
	{
		// This may be null; no default text is built, unlike the cell location condition.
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
		SSLocation loc = inputMgr.getLocation();
		
		// With no location known, the condition is not met.
		if(loc==null)
			return false;
	
		double currentLat = loc.getLatitude();
		double currentLon = loc.getLongitude();
		double currentAcc = loc.getAccuracy();
		
		// A reading less precise than required fails outright, e.g. 50 m accuracy against a 20 m
		// requirement.
		if(requiredAccuracy != null && currentAcc > requiredAccuracy)
			return false;		
		
		double avgRangeToTarget = MathAndStringUtils.greatCircleDistance(posLatitude, posLongitude, 
																         currentLat, currentLon);
		
		// Subtracting the accuracy radius tests the closest point the device could be at, floored
		// at 0. E.g. 120 m away with 30 m accuracy gives 90 m, which passes a 100 m range.
		double minRangeToTarget = Math.max(avgRangeToTarget - currentAcc, 0);
										
		// The comparison is strict, so a minimum range exactly equal to posRange fails.
		return (minRangeToTarget < posRange);	
	}
	
	public void serialiseXML(XmlSerializer serializer) throws IOException
	{
		serializer.startTag("", "condition");			

		serializer.attribute("", "xsi:type", "LocationCondition");
				
		if( description != null )
			serializer.attribute("", "description", description);				

		// Store the latitude
		serializer.attribute("", "latitude", Double.toString(posLatitude));				

		// Store the longitude
		serializer.attribute("", "longitude", Double.toString(posLongitude));				

		// Store the range
		String rangeInMetres = Integer.toString((int) posRange);
		// The range is truncated to whole metres, so 99.9 is written as 99 and does not read back
		// the same.
		serializer.attribute("", "rangeMetres", rangeInMetres);				

		if(requiredAccuracy != null)
		{
			// This is truncated the same way, so 15.7 is written as 15.
			String accuracy = Integer.toString(requiredAccuracy.intValue()); 
			serializer.attribute("", "requiredAccMetres", accuracy);								
		}
		
		PolicyXMLConstants.serialiseProperties(serializer, getProperties());

		serializer.endTag("", "condition");			
	}	
}
