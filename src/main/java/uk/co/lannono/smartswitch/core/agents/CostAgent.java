/*
 * Turns the user's cost-management preference into at most one proposed change, ignoring both the
 * hints passed in and the parent agent given to the constructor. proposeChanges reads the stored
 * mode as an int and matches it against CostMethodOption ordinals: MINIMUM yields a mobile-data
 * firewall change, LIMITED a mobile-data duty-cycling change, and any other value an empty list.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * Top level policy agent that intends to manage the cost implications of network access.
 * 
 */
public class CostAgent implements SupportingAgentIfc
{

	public CostAgent(TopLevelAgent parent)
	{

	}

	public String getName()
	{
		return "CostAgent";
	}

	public List<ChangeInfo> proposeChanges(Set<AgentHint> hints)
	{
		List<ChangeInfo> emptyResults = new ArrayList<ChangeInfo>();

		Prefs prefs = PrefsManager.getPrefs();

		int costModeInt = prefs.getCostMgmtMode();

		// The mode is compared with enum ordinals, so reordering CostMethodOption changes which
		// branch a stored value selects.
		return costModeInt == CostManagementConstants.CostMethodOption.MINIMUM.ordinal() ? produceMinimalCostChanges() 
				: costModeInt == CostManagementConstants.CostMethodOption.LIMITED.ordinal() ? produceManagedCostChanges() 
				: emptyResults;

	}

	private List<ChangeInfo> produceManagedCostChanges()
	{
		List<ChangeInfo> results = new ArrayList<ChangeInfo>();
		// On removal, ChangeUnimplementer turns the cost duty cycler off and switches mobile data
		// on only if nothing else manages it and no reversal info was recorded.
		ChangeInfo ci = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY , ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_COST, ChangeInfo.ChangeState.IRRELEVANT); 
		ci.setDescription("Cycle Mobile Data For Cost");
		ci.setReversedOnRemoval(true);
		results.add(ci);
											
		return results;
	}

	private List<ChangeInfo> produceMinimalCostChanges()
	{
		List<ChangeInfo> results = new ArrayList<ChangeInfo>();
		// On removal, the MOBILE firewall profile is cleared only if the firewall is enabled.
		ChangeInfo ci = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.MOBILE_DATA_FIREWALL, ChangeInfo.ChangeState.FIREWALL_MINIMAL); 
		ci.setDescription("Cost Reduction");
		ci.setReversedOnRemoval(true);
		
		results.add(ci);
		return results;
	}
}
