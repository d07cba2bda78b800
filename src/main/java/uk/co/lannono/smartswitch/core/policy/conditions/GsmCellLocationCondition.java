/*
 * Matches the phone's current GSM cell: isSatisfied reads the cell ID and LAC from the app's
 * InputManager and holds only when both equal the stored pair. serialiseXML writes the pair, an
 * optional description and the base properties as one condition element.
 */
package uk.co.lannono.smartswitch.core.policy.conditions;

import android.content.Context;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyXMLConstants;

public class GsmCellLocationCondition extends ConditionBase 
{
	private int cellID;
	private int lac;
	private String description;
	
	public GsmCellLocationCondition(int cellID, int lac)
	{
		super();
		
		this.cellID = cellID;
		this.lac = lac;
	}
	
	@Override
	public String getDescription() 
	{
		// With no description set, one is built from the pair, e.g. cellID 1234 and lac 56 give
		// "Cell ID 1234 and LAC 56".
		if(description!=null)
			return description;
		else
			return "Cell ID " + cellID + " and LAC " + lac;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public boolean isSatisfied(Context appContext) 
	{
		// The cast requires the application context to be a SmartSwitchApp, otherwise it throws
		// ClassCastException.
		SmartSwitchApp app = (SmartSwitchApp) appContext.getApplicationContext();
		InputManager inputMgr = app.getInputManager();
		
		int currentCid = inputMgr.getMobileCellID();
		int currentLac = inputMgr.getMobileCellLAC();
		
		return cellID==currentCid && lac==currentLac;
	}
	
	public void serialiseXML(XmlSerializer serializer) throws IOException
	{
		serializer.startTag("", "condition");			

		serializer.attribute("", "xsi:type", "GsmCellLocationCondition");
				
		// Only an explicitly set description is written, so the generated fallback text is never
		// stored.
		if( description != null )
		{
			serializer.attribute("", "description", description);
		}
		
		// Store the cell ID
		serializer.attribute("", "cid", Integer.toString(cellID));
		
		// Store the LAC
		serializer.attribute("", "lac", Integer.toString(lac));
		
		PolicyXMLConstants.serialiseProperties(serializer, getProperties());
		
		serializer.endTag("", "condition");			
	}
}
