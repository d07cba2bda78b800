/*
 * Coordinates the supporting agents: it registers them by name, keeps hints in pending and applied
 * sets, and on reevaluate turns the conflict-resolved proposals into concrete device changes.
 * Hints are staged by addHint and removeHint and take effect only when applyHintChanges merges
 * them. reevaluate diffs the accepted changes against appliedChanges, undoes those no longer
 * accepted, applies new ones and records the result; removeOnDisable undoes everything applied.
 * The methods that change hints or changes synchronize on the instance, so hint staging and
 * evaluation do not interleave.
 */
package uk.co.lannono.smartswitch.core.agents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.CoreService;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.PolicyManager;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

public class TopLevelAgent {

	private static final String TAG = TopLevelAgent.class.getSimpleName();

	private CoreService parentSvc;
	/**
	 * Keyed by getName(); an agent whose name matches an earlier one replaces it.
	 */
	private Map<String, SupportingAgentIfc> supportingAgents;

	private Set<AgentHint> pendingAdditionHints;
	private Set<AgentHint> pendingRemovalHints;
	private Set<AgentHint> appliedHints;
	/**
	 * Null until the first reevaluate that implements changes; null means nothing has been applied
	 * yet, which forces reevaluate to implement even an empty accepted set.
	 */
	private Set<ChangeInfo> appliedChanges;


	public TopLevelAgent(final CoreService parentSvc) {
		this.parentSvc = parentSvc;
		this.supportingAgents = new HashMap<String, SupportingAgentIfc>();
		this.pendingAdditionHints = new HashSet<AgentHint>();
		this.pendingRemovalHints = new HashSet<AgentHint>();
		this.appliedHints = new HashSet<AgentHint>();

		DummyAgent agent1 = new DummyAgent(this);
		this.supportingAgents.put(agent1.getName(), agent1);

		CostAgent agent2 = new CostAgent(this);
		this.supportingAgents.put(agent2.getName(), agent2);

		PowerAgent agent3 = new PowerAgent(this);
		this.supportingAgents.put(agent3.getName(), agent3);

		RoamingAgent agent4 = new RoamingAgent(this);
		this.supportingAgents.put(agent4.getName(), agent4);
	}

	/**
	 * Returns a fresh set, so callers can modify it without altering the map; HashSet gives no
	 * particular order.
	 */
	public Set<SupportingAgentIfc> getSupportingAgents() {
		Set<SupportingAgentIfc> results = new HashSet<SupportingAgentIfc>();
		for (SupportingAgentIfc agent : this.supportingAgents.values()) {
			results.add(agent);
		}
		return results;
	}

	public synchronized List<ChangeInfo> getAppliedChanges() {
		List<ChangeInfo> result = new ArrayList<ChangeInfo>();
		if (this.appliedChanges != null) {
			result.addAll(this.appliedChanges);
		}
		return result;
	}

	public synchronized void addHint(final AgentHint hint) {
		this.pendingAdditionHints.add(hint);
	}

	public synchronized void removeHint(final AgentHint hint) {
		this.pendingRemovalHints.add(hint);
	}

	/**
	 * Drops staged and applied hints at once, without the hints-changed callback that
	 * applyHintChanges sends.
	 */
	public synchronized void clearHints() {
		this.pendingAdditionHints.clear();
		this.pendingRemovalHints.clear();
		this.appliedHints.clear();
	}

	/**
	 * Merges the pending hint additions and removals into the applied hints
	 * and notifies the core service that the hints have changed.
	 */
	public synchronized void applyHintChanges() {
		Set<AgentHint> newApplied = new LinkedHashSet<AgentHint>();
		newApplied.addAll(this.appliedHints);
		newApplied.addAll(this.pendingAdditionHints);
		// Removals are applied after additions, so a hint both added and removed in the same batch
		// ends up absent: applied {A}, add {B}, remove {B} gives {A}.
		newApplied.removeAll(this.pendingRemovalHints);
		// A new set is assigned rather than the old one being modified, so a set returned earlier
		// by getHints keeps its old contents.
		this.appliedHints = newApplied;
		this.pendingAdditionHints.clear();
		this.pendingRemovalHints.clear();
		parentSvc.pushHintsChangedCB();
	}

	/**
	 * Resolves the agents' proposed changes against policy and applies the
	 * difference from the previously applied changes. Returns true if the
	 * applied changes were updated.
	 */
	public synchronized boolean reevaluate() {

		boolean enabled = PrefsManager.getPrefs().isSmartSwitchEnabled();
		if (enabled) {

			PolicyManager policyManager = parentSvc.getPolicyManager();
			Set<ChangeInfo> policyChanges = policyManager.getAllAppliedChanges();

			// do agent conflict resolution
			AgentConflictResolver resolver = new AgentConflictResolver();
			resolver.resolveAgentConflicts(this);
			resolver.resolveAgainstPolicy(policyChanges);

			Set<ChangeInfo> acceptedChanges = resolver.getAcceptedChanges();

			ChangeImplementer changeImpl = new ChangeImplementer(parentSvc.getApplicationContext());
			ChangeUnimplementer changeUnimpl = new ChangeUnimplementer(parentSvc.getApplicationContext());

			// firstly decide what to do
			Set<ChangeInfo> removedChanges = new LinkedHashSet<ChangeInfo>();
			if (this.appliedChanges != null) {
				removedChanges.addAll(this.appliedChanges);
				removedChanges.removeAll(acceptedChanges);
			}

			Set<ChangeInfo> reappliedChanges = new LinkedHashSet<ChangeInfo>();
			if (this.appliedChanges != null) {
				reappliedChanges.addAll(this.appliedChanges);
				reappliedChanges.retainAll(acceptedChanges);
			}

			Set<ChangeInfo> newChanges = new LinkedHashSet<ChangeInfo>();
			newChanges.addAll(acceptedChanges);
			if (this.appliedChanges != null) {
				newChanges.removeAll(this.appliedChanges);
			}

			// secondly notify ChangeImplementer about ones to be reapplied
			for (ChangeInfo ch : reappliedChanges) {
				changeImpl.reapplyChange(ch);
			}

			// True only when a previous applied set exists and the accepted set matches it
			// exactly; on the first run appliedChanges is null, so this is false even when nothing
			// is accepted.
			boolean noDifferentChanges = newChanges.isEmpty() &&
					removedChanges.isEmpty() &&
					(this.appliedChanges != null) &&
					reappliedChanges.equals(this.appliedChanges);

			if (noDifferentChanges) {
				// the accepted changes are the same as those already applied, so do nothing
				SSLogger.verbose(TAG, "Applied changes the same so doing nothing");
				this.getParentApplication().fireChangeEvent();

				// nothing changed, so return false (not signalling an update)
				return false;
			} else {
				// so now, really apply
				SSLogger.verbose(TAG, "Different or no previously applied changes so must implement");

				// Removals run before new applications, so on a shared target the newly applied
				// change is the last to act.
				for (ChangeInfo ch : removedChanges) {
					changeUnimpl.removeChange(ch);
				}

				for (ChangeInfo ch : newChanges) {
					changeImpl.applyChange(ch);
				}

				if (this.appliedChanges != null) {
					this.appliedChanges.clear();
				} else {
					this.appliedChanges = new LinkedHashSet<ChangeInfo>();
				}
				this.appliedChanges.addAll(reappliedChanges);
				this.appliedChanges.addAll(newChanges);
				parentSvc.pushActionsChangedCB();
				this.getParentApplication().fireChangeEvent();
				return true;
			}
		}
		// Reached only when Smart Switch is disabled; no change is touched and no callback is
		// fired.
		return false;
	}

	/**
	 * Undoes every applied change and clears applied hints, but leaves pending hints staged and
	 * leaves appliedChanges as an empty non-null set, so a later reevaluate with nothing accepted
	 * counts as unchanged and returns false.
	 */
	public synchronized void removeOnDisable() {
		ChangeUnimplementer changeUnimpl = new ChangeUnimplementer(parentSvc.getApplicationContext());
		if (this.appliedChanges != null) {
			for (ChangeInfo ch : this.appliedChanges) {
				changeUnimpl.removeChange(ch);
			}
			this.appliedChanges.clear();
		}
		this.appliedHints.clear();
	}

	public synchronized Set<AgentHint> getHints() {
		// Returns the field itself rather than a copy; see applyHintChanges for when it is
		// replaced.
		return this.appliedHints;
	}

	protected SmartSwitchApp getParentApplication() {
		// Relies on the service's application context being the SmartSwitchApp instance; otherwise
		// the cast throws ClassCastException.
		return (SmartSwitchApp) parentSvc.getApplicationContext();
	}
}
