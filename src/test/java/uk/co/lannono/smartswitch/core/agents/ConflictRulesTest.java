/*
 * Tests the rules that decide when two ChangeInfo values conflict and how AgentConflictResolver
 * settles proposals. Among conflicting agent proposals the first is accepted and the rest are
 * rejected, and mobile and Wi-Fi firewall changes of the same state merge into one all-data
 * change. A policy change beats low-priority agent changes but loses to high-priority ones.
 * Proposals go through a TopLevelAgent with one supporting agent that returns a fixed list, and
 * resolveAgainstPolicy is then called on the same resolver. The assertions compare sets, so they
 * rely on ChangeInfo equality between changes built separately.
 */
package uk.co.lannono.smartswitch.core.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.core.common.ChangeConflictResolution;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeSource;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeState;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeTarget;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * The rules by which changes conflict (ChangeConflictResolution) and by which the agents'
 * proposals are resolved among themselves and against policy (AgentConflictResolver).
 */
@RunWith(RobolectricTestRunner.class)
public class ConflictRulesTest
{
	@Test
	public void changesConflictByTargetAndState()
	{
		// Opposite states of one target conflict; changes to unrelated targets do not.
		assertTrue(conflict(change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED), change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED)));
		assertFalse(conflict(change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED), change(ChangeTarget.MOBILE_DATA_ENABLED, ChangeState.DISABLED)));
		// Network selections conflict only when their ssid properties differ.
		assertTrue(conflict(ssid("home"), ssid("work")));
		assertFalse(conflict(ssid("home"), ssid("home")));
		// Airplane mode conflicts with mobile data turned on, but not with Wi-Fi turned off.
		assertTrue(conflict(change(ChangeTarget.AIRPLANE_MODE, ChangeState.ENABLED), change(ChangeTarget.MOBILE_DATA_ENABLED, ChangeState.ENABLED)));
		assertFalse(conflict(change(ChangeTarget.AIRPLANE_MODE, ChangeState.ENABLED), change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED)));
		// An all-data firewall conflicts with a mobile-data firewall in another state, but not
		// with a Wi-Fi firewall in the same state.
		assertTrue(conflict(change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_OFF), change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL)));
		assertFalse(conflict(change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL), change(ChangeTarget.WIFI_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL)));
		// Scheduler modes conflict within one target, never across the delayable and realtime
		// targets.
		assertTrue(conflict(change(ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeState.SCHEDULER_COLLECT), change(ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeState.SCHEDULER_DESPATCH)));
		assertFalse(conflict(change(ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeState.SCHEDULER_COLLECT), change(ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeState.SCHEDULER_DESPATCH)));
		// Duty cycling mobile data for cost conflicts with mobile data turned on; duty cycling it
		// for power does not conflict with Wi-Fi.
		assertTrue(conflict(change(ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_COST, ChangeState.IRRELEVANT), change(ChangeTarget.MOBILE_DATA_ENABLED, ChangeState.ENABLED)));
		assertFalse(conflict(change(ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_POWER, ChangeState.IRRELEVANT), change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED)));
		// Blocking roaming conflicts with a minimal mobile firewall but not with the firewall off,
		// and allowing roaming does not conflict with an all-data firewall.
		ChangeInfo blockRoaming = change(ChangeTarget.ROAMING_ASSISTANCE, ChangeState.ROAMING_BLOCK_AND_MONITOR);
		assertTrue(conflict(blockRoaming, change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL)));
		assertFalse(conflict(blockRoaming, change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_OFF)));
		assertFalse(conflict(change(ChangeTarget.ROAMING_ASSISTANCE, ChangeState.ROAMING_ALLOW), change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_MODE)));
	}

	@Test
	public void firstOfConflictingProposalsWinsAndFirewallChangesMerge()
	{
		ChangeInfo wifiOn = change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		ChangeInfo wifiOff = change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED);
		// The third proposal equals the first: it neither adds a second accepted entry nor appears
		// among the rejected.
		AgentConflictResolver resolver = resolve(wifiOn, wifiOff, change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED));
		assertEquals(Collections.singleton(wifiOn), resolver.getAcceptedChanges());
		assertEquals(Collections.singleton(wifiOff), resolver.getRejectedChanges());

		// The same firewall state for mobile and Wi-Fi becomes one change for all data
		resolver = resolve(change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL),
				change(ChangeTarget.WIFI_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL));
		// Mobile and Wi-Fi at FIREWALL_MINIMAL come out as a single ALL_DATA_FIREWALL change in
		// that state.
		assertEquals(Collections.singleton(change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL)), resolver.getAcceptedChanges());
		// and a change for all data replaces one for either
		resolver = resolve(change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_MODE),
				change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MODE));
		// The mobile change at the same state is absorbed by the all-data change already proposed.
		assertEquals(Collections.singleton(change(ChangeTarget.ALL_DATA_FIREWALL, ChangeState.FIREWALL_MODE)), resolver.getAcceptedChanges());
	}

	@Test
	public void policyBeatsAgentsExceptHighPriorityOnes()
	{
		ChangeInfo wifiOn = change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		ChangeInfo policyWifiOff = new ChangeInfo(ChangeSource.POLICY, ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED);
		AgentConflictResolver resolver = resolve(wifiOn);
		// A LinkedHashSet keeps the policy changes in the given order.
		resolver.resolveAgainstPolicy(new LinkedHashSet<ChangeInfo>(Arrays.asList(policyWifiOff)));
		// The low-priority agent change loses to policy: the policy change is accepted and the
		// agent's is rejected.
		assertEquals(Collections.singleton(policyWifiOff), resolver.getAcceptedChanges());
		assertEquals(Collections.singleton(wifiOn), resolver.getRejectedChanges());

		ChangeInfo urgentWifiOn = new ChangeInfo(ChangeSource.AGENT_HIGH_PRIORITY, ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		resolver = resolve(urgentWifiOn);
		resolver.resolveAgainstPolicy(new LinkedHashSet<ChangeInfo>(Arrays.asList(policyWifiOff)));
		// A high-priority agent change wins, and the policy change is rejected.
		assertEquals(Collections.singleton(urgentWifiOn), resolver.getAcceptedChanges());
		assertEquals(Collections.singleton(policyWifiOff), resolver.getRejectedChanges());

		// Once the policy change has lost, it beats no later agent change, urgent or not.
		ChangeInfo secondUrgentWifiOn = new ChangeInfo(ChangeSource.AGENT_HIGH_PRIORITY, ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		// Distinct property values keep these changes unequal to urgentWifiOn, which Set.of needs,
		// since it rejects duplicate elements.
		secondUrgentWifiOn.setProperty("agent", "second");
		ChangeInfo laterWifiOn = change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		laterWifiOn.setProperty("agent", "later");
		resolver = resolve(urgentWifiOn, secondUrgentWifiOn, laterWifiOn);
		resolver.resolveAgainstPolicy(new LinkedHashSet<ChangeInfo>(Arrays.asList(policyWifiOff)));
		// All three are accepted, including the low-priority one, because the policy change had
		// already been rejected.
		assertEquals(Set.of(urgentWifiOn, secondUrgentWifiOn, laterWifiOn), resolver.getAcceptedChanges());
		assertEquals(Collections.singleton(policyWifiOff), resolver.getRejectedChanges());
	}

	private static boolean conflict(ChangeInfo first, ChangeInfo second)
	{
		return ChangeConflictResolution.isAConflict(first, second);
	}

	private static ChangeInfo change(ChangeTarget target, ChangeState state)
	{
		// Low priority is the default source here; policy and high-priority changes are built
		// directly.
		return new ChangeInfo(ChangeSource.AGENT_LOW_PRIORITY, target, state);
	}

	private static ChangeInfo ssid(String name)
	{
		// Every network selection shares target and state, so only the ssid property tells two
		// apart.
		ChangeInfo change = change(ChangeTarget.WIFI_NET_SELECT, ChangeState.NETWORK_SELECT);
		change.setProperty("ssid", name);
		return change;
	}

	/**
	 * Resolves the changes as one agent's proposals, in the order given.
	 */
	private static AgentConflictResolver resolve(ChangeInfo... changes)
	{
		// The fixed list is returned whatever hints the supporting agent is given.
		final List<ChangeInfo> proposals = Arrays.asList(changes);
		TopLevelAgent topAgent = new TopLevelAgent(null)
		{
			@Override
			public Set<SupportingAgentIfc> getSupportingAgents()
			{
				return Collections.<SupportingAgentIfc> singleton(new SupportingAgentIfc()
				{
					@Override
					public String getName()
					{
						return "Proposals";
					}

					@Override
					public List<ChangeInfo> proposeChanges(Set<AgentHint> hints)
					{
						return proposals;
					}
				});
			}
		};
		AgentConflictResolver resolver = new AgentConflictResolver();
		// Only the agent-level resolution is done here; callers add resolveAgainstPolicy
		// themselves.
		resolver.resolveAgentConflicts(topAgent);
		return resolver;
	}
}
