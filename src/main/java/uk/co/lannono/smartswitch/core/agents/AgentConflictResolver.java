/*
 * Decides which proposed changes are applied and which are rejected, first among the supporting
 * agents and then against the policy. resolveAgentConflicts gathers every agent's proposals for
 * the top agent's hints and fills the two sets. resolveAgainstPolicy must run after it, because it
 * reads and edits those sets. Both methods end by dropping duplicates and folding the mobile and
 * Wi-Fi firewall changes into an all-data change. The getters return the live sets, not copies.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.co.lannono.smartswitch.core.common.ChangeConflictResolution;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;

public class AgentConflictResolver {

	/**
	 * Both are null until resolveAgentConflicts runs, and each call replaces them.
	 */
	private Set<ChangeInfo> changesToApply;
	private Set<ChangeInfo> changesToReject;
	

	public void resolveAgentConflicts(TopLevelAgent topAgent) {

		// The linked set keeps agent and proposal order, which decides who wins a conflict below,
		// and drops proposals equal to ones already added.
		Set<ChangeInfo> allChangesToConsider = new LinkedHashSet<ChangeInfo>();
		Set<SupportingAgentIfc> agents = topAgent.getSupportingAgents();

		
		for (SupportingAgentIfc agent : agents) {

			allChangesToConsider.addAll(agent.proposeChanges(topAgent.getHints()));
		}
	

		changesToApply = new LinkedHashSet<ChangeInfo>();
		changesToReject = new LinkedHashSet<ChangeInfo>();

		for (
				Iterator<ChangeInfo> outerIterator = allChangesToConsider.iterator();
				outerIterator.hasNext();
				) {

			ChangeInfo first = outerIterator.next();

			for (
					Iterator<ChangeInfo> innerIterator = allChangesToConsider.iterator();
					innerIterator.hasNext();
					) {

				ChangeInfo second = innerIterator.next();

				/* Default behaviour is to add a change to 'apply',
				 * unless a conflict is found 
				 */

				if (
							second != first &&
							!changesToReject.contains(first) &&
							!changesToReject.contains(second)
					) {

					// Example: if A comes before B and they conflict, the pass with first = A
					// rejects B, so A is applied. On B's turn it is already rejected and skipped,
					// so earlier proposals beat later ones.
					boolean conflict = ChangeConflictResolution.isAConflict(first, second);

					if(conflict) {
						changesToReject.add(second);
					}
				}
			}

			if (!changesToReject.contains(first)) {

				changesToApply.add(first);
			}
		}

		eliminateDuplicatesFromAppliedSet();

	}

	public void resolveAgainstPolicy(Set<ChangeInfo> policyChanges) {

		// policyChanges is edited in place: a policy change beaten by a high-priority agent change
		// is removed from the caller's set.
		for (Iterator<ChangeInfo> policyItr = policyChanges.iterator(); policyItr.hasNext();) {

			ChangeInfo policyChange = policyItr.next();

			for (Iterator<ChangeInfo> agentChangeItr = changesToApply.iterator(); agentChangeItr.hasNext(); ) {

				ChangeInfo agentChange = agentChangeItr.next();

				if (
						!changesToReject.contains(agentChange)
					) {

					boolean conflict = ChangeConflictResolution.isAConflict(policyChange, agentChange);

					if(conflict) {
						
						/* Where agent change and policy change conflict and the agent
						 * change is high priority, the agent change wins.
						 * This is an exception to the general rule that the policy has highest priority.
						 */
						
						if (agentChange.getSource() == ChangeInfo.ChangeSource.AGENT_HIGH_PRIORITY) {
							
							/* Keeps the agent change and rejects the policy change */
							
							policyItr.remove();
							changesToReject.add(policyChange);
							// One winning agent change settles this policy change, so the
							// remaining agent changes are not checked against it.
							break;
							
						} else {
						
							// A normal agent change loses to the policy and the loop goes on, so
							// one policy change can knock out several agent changes.
							agentChangeItr.remove();
							changesToReject.add(agentChange);
						}
					}
				}
			}

		}

		/* Add remaining - policy changes - to 'actual' changeset */
		for (ChangeInfo ch : policyChanges) {
			// The surviving policy changes join the agent changes that were not knocked out.
			changesToApply.add(ch);
		}

		eliminateDuplicatesFromAppliedSet();

	}


	/**
	 * Returns the live set, which is null if resolveAgentConflicts has not run.
	 */
	public Set<ChangeInfo> getAcceptedChanges() {

		return changesToApply;
	}

	public Set<ChangeInfo> getRejectedChanges() {
		return changesToReject;
	}
	
	private void eliminateDuplicatesFromAppliedSet() {
		
		/* Remove equal changes, then merge or drop the per-network
		 * firewall changes against ALL_DATA_FIREWALL */
		
		ChangeInfo mobileFirewall = null;
		ChangeInfo wifiFirewall = null;
		ChangeInfo allFirewall = null;
		
		for (
				Iterator<ChangeInfo> outerIterator = changesToApply.iterator();
				outerIterator.hasNext();
				) {

			ChangeInfo first = outerIterator.next();

			for (
					Iterator<ChangeInfo> innerIterator = changesToApply.iterator();
					innerIterator.hasNext();
					) {

				ChangeInfo second = innerIterator.next();
				
				// Records the last change seen for each firewall target while scanning; other
				// targets are ignored.
				switch(second.getTarget()) {
				
					case MOBILE_DATA_FIREWALL:
						mobileFirewall = second;
						break;
						
					case WIFI_DATA_FIREWALL:
						wifiFirewall = second;
						break;
						
					case ALL_DATA_FIREWALL:
						allFirewall = second;
						break;
						
					default:
				}

				if (
							first != second
					) {

					// For equal but distinct objects, the outer one is removed and the inner one
					// kept, with its description marking several sources. The break ends use of
					// the inner iterator right after the outer removal.
					boolean conflict = first.equals(second);

					if(conflict) {
						/* If 'first' and 'second' are duplicates, remove 'first'
						 * and mark 'second' as coming from multiple sources. */
						outerIterator.remove();
						
						second.setDescription("Multiple sources");
						
						break;
					}
				}
			}	
		}
		
		// An all-data firewall change makes the per-network ones redundant, so they are dropped.
		if (allFirewall != null) {
			
			if (mobileFirewall != null) {
				changesToApply.remove(mobileFirewall);
			}
			if (wifiFirewall != null ) {
				changesToApply.remove(wifiFirewall);
			}
			
		} else if (
				mobileFirewall != null &&
				wifiFirewall != null &&
				mobileFirewall.getState() == wifiFirewall.getState()
				) {
			
			// Example: mobile and Wi-Fi changes with the same state become one ALL_DATA_FIREWALL
			// change with that state and the mobile change's source; if their states differ, both
			// are left in place.
			changesToApply.remove(mobileFirewall);
			changesToApply.remove(wifiFirewall);
			
			ChangeInfo newAllFirewall = new ChangeInfo(mobileFirewall.getSource(), 
					ChangeInfo.ChangeTarget.ALL_DATA_FIREWALL,
					mobileFirewall.getState());
			
			changesToApply.add(newAllFirewall);
		}
		
	}

}
