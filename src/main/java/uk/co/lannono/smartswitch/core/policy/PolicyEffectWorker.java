package uk.co.lannono.smartswitch.core.policy;

import java.util.LinkedHashSet;
import java.util.Set;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionIfc;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * This class is dedicated to tracking what changes have been requested or applied by an individual
 * policy and calling its methods to apply / remove its settings.
 * 
 * This master policy class (Policy), does not track state (this class does).
 */
public class PolicyEffectWorker {
	
	/**
	 * Kept apart from state: maintain() and discard() flip this flag but leave state and all four
	 * sets unchanged.
	 */
	private boolean isApplied = false;
	private WorkerState state = WorkerState.INITIALISED;

	private Policy ownerPolicy;

	/**
	 * Any changes proposed by this worker. This is the set which will be used during conflict
	 * resolution for storing the actual changes this worker thinks should be made.
	 */
	private Set<ChangeInfo> proposedChanges;
	/**
	 * Any hints proposed by this worker. This is the set which will be used during conflict
	 * resolution for storing the actual hint suggestions this worker wishes to make.
	 */
	private Set<AgentHint> proposedHints;

	/**
	 * Any changes applied by this worker. This is the set which will be used during conflict
	 * resolution for storing the actual changes made/got agreed by this worker.
	 */
	private Set<ChangeInfo> actualChanges;
	/**
	 * Any hints applied by this worker. This is the set which will be used during conflict
	 * resolution for storing the actual hint suggestions this worker suggested and administered.
	 */
	private Set<AgentHint> actualHints;

	
	
	public PolicyEffectWorker(Policy owner) {
		ownerPolicy = owner;
		
		proposedChanges = new LinkedHashSet<ChangeInfo>();
		proposedHints = new LinkedHashSet<AgentHint>();
		actualChanges =  new LinkedHashSet<ChangeInfo>();
		actualHints = new LinkedHashSet<AgentHint >();
	}

	public Policy getOwnerPolicy() {
		return ownerPolicy;
	}

	/**
	 * Returns the live set rather than a copy, so the next preApply() or reset() clears what a
	 * caller is holding.
	 */
	public synchronized Set<AgentHint> getTentativeHints() {
		return proposedHints;
	}

	public synchronized Set<ChangeInfo> getTentativeChanges() {
		return proposedChanges;
	}

	public synchronized Set<AgentHint> getActualHints() {
		return actualHints;
	}

	public synchronized Set<ChangeInfo> getActualChanges() {
		return actualChanges;
	}

	public synchronized boolean isApplied() {
		return isApplied;
	}
	
	public synchronized void reset() {
		state = WorkerState.INITIALISED;
		actualChanges.clear();
		proposedChanges.clear();
		actualHints.clear();
		proposedHints.clear();
	}
	
	/**
	 * Rebuilds only the proposed sets from the owner's application actions and hints; the actual
	 * sets stay as they are until apply().
	 */
	public synchronized void preApply() {
		proposedChanges.clear();
		proposedHints.clear();
		
		for (ActionIfc action : ownerPolicy.getApplicationActions())
			proposedChanges.addAll(action.getChanges());

		for (AgentHint hint : ownerPolicy.getApplicationHints())
			proposedHints.add(hint);
		
		state = WorkerState.PRE_APPLIED;
	}
	
	/**
	 * Re-reads the owner's actions rather than copying the proposed sets, so the result reflects
	 * the policy as it stands now.
	 */
	public synchronized void apply() {
		actualChanges.clear();
		actualHints.clear();
		for (ActionIfc action : ownerPolicy.getApplicationActions())
			actualChanges.addAll(action.getChanges());

		for (AgentHint hint : ownerPolicy.getApplicationHints())
			actualHints.add(hint);
		
		state = WorkerState.APPLIED;
		isApplied = true;
	}
	
	/**
	 * Only changes are proposed for removal; proposedHints is left as it is.
	 */
	public synchronized void preRemove() {
		proposedChanges.clear();
		
		for (ActionIfc action : ownerPolicy.getRemovalActions())
			proposedChanges.addAll(action.getChanges());

		state = WorkerState.PRE_REMOVED;
	}
	
	/**
	 * After this, actualChanges holds the removal actions' changes. actualHints is kept, but the
	 * manager only gathers hints from applied workers.
	 */
	public synchronized void remove() {
		actualChanges.clear();
		for (ActionIfc action : ownerPolicy.getRemovalActions())
			actualChanges.addAll(action.getChanges());

		state = WorkerState.REMOVED;
		isApplied = false;
	}
	
	public synchronized void maintain() {
		isApplied = true;
	}
	
	public synchronized void discard() {
		isApplied = false;
	}
	
	@Override
	public String toString() {
		return ownerPolicy.toString();
	}
	
	public WorkerState getState() {
		return state;
	}
	
	protected enum WorkerState {
		INITIALISED,
		PRE_APPLIED,
		APPLIED,
		PRE_REMOVED,
		REMOVED;
	}
}
