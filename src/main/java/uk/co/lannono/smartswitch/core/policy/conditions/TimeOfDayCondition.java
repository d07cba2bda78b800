package uk.co.lannono.smartswitch.core.policy.conditions;

import android.content.Context;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

public class TimeOfDayCondition extends ConditionBase 
{
	private static DecimalFormat HOURS_FORMAT = new DecimalFormat("00");
	private static DecimalFormat MINS_FORMAT = new DecimalFormat("00");

	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;
	
	public TimeOfDayCondition(int startHour, int startMin, int endHour, int endMin)
	{
		super();
		this.startHour = startHour;
		this.startMin = startMin;
		this.endHour = endHour;
		this.endMin = endMin;		
	}
	
	@Override
	public String getDescription() 
	{
		// The text is always derived from the times, e.g. 9, 5, 17, 30 gives "From 09:05 to
		// 17:30".
		return ("From " + HOURS_FORMAT.format(startHour) + ":" + 
						  MINS_FORMAT.format(startMin) + 
					" to " + HOURS_FORMAT.format(endHour) + ":" + 
						  	 MINS_FORMAT.format(endMin));
	}

	/**
	 * This does nothing, so a description is never stored or written to XML.
	 */
	@Override
	public void setDescription(String description) 
	{
	}
	
	@Override
	public boolean isSatisfied(Context appContext) 
	{
		// The check uses the current moment in the default time zone.
		return isSatisfied(appContext, Calendar.getInstance());
	}

	public boolean isSatisfied(Context appContext, Calendar when)
	{
		// Cloning leaves the caller's calendar untouched and gives start and end the same date as
		// when.
		Calendar startCalendar = (Calendar) when.clone();
		startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
		startCalendar.set(Calendar.MINUTE, startMin);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		startCalendar.add(Calendar.MILLISECOND, -1); // allow exactly one millisecond before the start time

		Calendar endCalendar = (Calendar) when.clone();
		endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
		endCalendar.set(Calendar.MINUTE, endMin);
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);
		endCalendar.add(Calendar.MILLISECOND, 1); // allow exactly one millisecond after the end time 
		
		
		// Special case: Handle times that go from evening until the following morning. 
		// Here, the end point is *before* the starting point. 
		if( endCalendar.before(startCalendar) )
		{
			// Either, the time must be before the end time, or else after the start.
			if( when.before(endCalendar) )
			{
				// Put startCalendar in the past
				startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			}
			else
			{
				// Put the end time in the future
				endCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
				
		// With the 1 ms widening, strict after/before still match the exact start and end
		// instants. For 22:00 to 06:00, at 23:00 the end moves to tomorrow and at 02:00 the start
		// moves to yesterday. Equal start and end match only that single instant.
		boolean afterStart = when.after(startCalendar);
		boolean beforeEnd = when.before(endCalendar);
		
		return (afterStart && beforeEnd);	
	}

	public void serialiseXML(XmlSerializer serializer) throws IOException
	{
		serializer.startTag("", "condition");			

		serializer.attribute("", "xsi:type", "TimeOfDayCondition");
				
		// Store the start hour
		serializer.attribute("", "startHour", Integer.toString(startHour));

		// Store the start minute
		serializer.attribute("", "startMinute", Integer.toString(startMin));
			
		// Store the end hour
		serializer.attribute("", "endHour", Integer.toString(endHour));
						
		// Store the end minute
		serializer.attribute("", "endMinute", Integer.toString(endMin));
		
		PolicyXMLConstants.serialiseProperties(serializer, getProperties());
		
		serializer.endTag("", "condition");			
	}
}
