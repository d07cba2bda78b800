/*
 * Turns the user's power-management preference into at most one proposed change, ignoring hints
 * and the parent agent. proposeChanges matches the stored int against PowerMethodOption ordinals:
 * MINIMUM yields a firewall change covering all data, LIMITED a mobile-data duty-cycling change,
 * and anything else an empty list.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * Top level policy agent that intends to manage the power implications of network access.
 * 
 */
public class PowerAgent implements SupportingAgentIfc
{

	public PowerAgent(TopLevelAgent parent)
	{

	}

	public String getName()
	{
		return "PowerAgent";
	}

	public List<ChangeInfo> proposeChanges(Set<AgentHint> hints)
	{
		List<ChangeInfo> emptyResults = new ArrayList<ChangeInfo>();

		Prefs prefs = PrefsManager.getPrefs();

		int powerModeInt = prefs.getPowerMgmtMode();

		// Reordering PowerMethodOption changes which branch a stored value selects.
		return powerModeInt == PowerManagementConstants.PowerMethodOption.MINIMUM.ordinal() ? produceMinimalPowerChanges() 
				: powerModeInt == PowerManagementConstants.PowerMethodOption.LIMITED.ordinal() ? produceManagedPowerChanges() 
				: emptyResults;

	}

	private List<ChangeInfo> produceManagedPowerChanges()
	{
		List<ChangeInfo> results = new ArrayList<ChangeInfo>();
		// Being reversed-on-removal, ChangeTrackingHelper records whether mobile data was enabled;
		// removal restores that and turns the power duty cycler off.
		ChangeInfo ci = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY , ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_POWER, ChangeInfo.ChangeState.IRRELEVANT); 
		ci.setDescription("Cycle Mobile Data For Power");
		ci.setReversedOnRemoval(true);
		results.add(ci);
		return results;
	}

	private List<ChangeInfo> produceMinimalPowerChanges()
	{
		List<ChangeInfo> results = new ArrayList<ChangeInfo>();
		// ALL_DATA_FIREWALL maps to the BOTH interface, so removal clears the profile on Wi-Fi and
		// mobile when the firewall is enabled.
		ChangeInfo ci = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.ALL_DATA_FIREWALL, ChangeInfo.ChangeState.FIREWALL_MINIMAL); 
		ci.setDescription("Power Reduction");
		ci.setReversedOnRemoval(true);
		results.add(ci);
		
		return results;
	}
}
