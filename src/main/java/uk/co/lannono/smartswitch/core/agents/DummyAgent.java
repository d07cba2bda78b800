/*
 * Maps each hint to a fixed low-priority change, ignoring the parent agent and any preferences.
 * proposeChanges walks the hint set: data-volume hints switch Wi-Fi on or off, performance and
 * power-saving hints set the delayable scheduler to despatch or collect, and a preferred-network
 * hint either selects a Wi-Fi SSID or disables Wi-Fi. Unrecognised hint types add nothing, so an
 * empty set gives an empty list.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

public class DummyAgent implements SupportingAgentIfc
{

	public DummyAgent(TopLevelAgent parent)
	{
	}

	public String getName()
	{
		return "DummyAgent";
	}

	public List<ChangeInfo> proposeChanges(Set<AgentHint> hints)
	{
		List<ChangeInfo> changes = new ArrayList<ChangeInfo>();
		// Output order follows the set's iteration order, and opposing hints such as high and low
		// data volume each add a change.
		for (AgentHint h : hints)
		{
			if (h.getHintType() == AgentHint.HintType.HIGH_DATA_VOLUME)
			{
				ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.WIFI_ENABLED, ChangeInfo.ChangeState.ENABLED);
				ch.setDescription("Suited to High Data");
				// This flag makes ChangeTrackingHelper record the current Wi-Fi enabled state, so
				// removal restores it.
				ch.setReversedOnRemoval(true);
				changes.add(ch);
			}
			else if (h.getHintType() == AgentHint.HintType.LOW_DATA_VOLUME)
			{
				ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.WIFI_ENABLED, ChangeInfo.ChangeState.DISABLED);
				ch.setDescription("Suited to Low Data");
				ch.setReversedOnRemoval(true);
				changes.add(ch);
			}
			else if (h.getHintType() == AgentHint.HintType.SEEK_PERFORMANCE)
			{
				ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeInfo.ChangeState.SCHEDULER_DESPATCH);
				ch.setDescription("Suited to High Performance");
				ch.setReversedOnRemoval(true);
				changes.add(ch);
			}
			else if (h.getHintType() == AgentHint.HintType.SEEK_POWER_SAVING)
			{
				ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeInfo.ChangeState.SCHEDULER_COLLECT);
				ch.setReversedOnRemoval(true);
				ch.setDescription("Suited to Power Saving");
				changes.add(ch);
			}
			else if (h.getHintType() == AgentHint.HintType.PREFERRED_NETWORK)
			{
				// The interface property must be non-null or equals throws; any value other than
				// "wifi" is treated as a mobile preference.
				if (h.getProperty("interface").equals("wifi"))
				{
					String ssid = h.getProperty("ssid");
					// Not flagged reversed-on-removal; ChangeUnimplementer has no WIFI_NET_SELECT
					// case, so its removal does nothing there.
					ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.WIFI_NET_SELECT, ChangeInfo.ChangeState.NETWORK_SELECT);
					ch.setProperty("ssid", ssid);
					ch.setDescription("Preferred Wi-Fi Network");
					changes.add(ch);
				}
				else
				{
					ChangeInfo ch = new ChangeInfo(ChangeInfo.ChangeSource.AGENT_LOW_PRIORITY, ChangeInfo.ChangeTarget.WIFI_ENABLED, ChangeInfo.ChangeState.DISABLED);
					ch.setDescription("Preferred Mobile Network"); 
					ch.setReversedOnRemoval(true);
					changes.add(ch);
				}
				
			}

		}
		return changes;
	}

}
