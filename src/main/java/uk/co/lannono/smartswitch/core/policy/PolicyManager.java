/*
 * Keeps every known policy together with the effect workers currently applied, and works out again
 * on each reevaluate call which workers should apply. The import paths (demo generation, a policy
 * URI, a wifi policy URI) change allPolicies, write the set back to storage, notify listeners and
 * then call reevaluate. reevaluate splits workers into additions, maintained and removals, has
 * additions and removals fill their proposed sets, and hands all three to PolicyConflictResolver.
 * applyAndTrackChanges acts on the verdict and rebuilds appliedPolicyWorkers, after which the
 * applied hints are pushed to the top-level agent.
 */
package uk.co.lannono.smartswitch.core.policy;

import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.CoreService;
import uk.co.lannono.smartswitch.core.agents.ChangeImplementer;
import uk.co.lannono.smartswitch.core.agents.TopLevelAgent;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.output.OutputManager;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyParser;
import uk.co.lannono.smartswitch.core.policy.parser.PolicySet;
import uk.co.lannono.smartswitch.core.policy.parser.WifiPolicyParser;
import uk.co.lannono.smartswitch.gui.toast.CustomToastActivity;
import uk.co.lannono.smartswitch.gui.toast.CustomToastFactory;

public class PolicyManager {
	private static final String TAG = PolicyManager.class.getSimpleName();
	
	/**
	 * Notified both by informOfPolicyChange and at the end of applyAndTrackChanges; as a plain
	 * list, a listener added twice is notified twice.
	 */
	private List<PolicyStateListener> stateListeners;
		
	/**
	 * The conflict resolution phase sorts all policy workers into three categories.
	 * The following set is essentially the current set of applied policy workers.
	 * It will get rebuilt every time the conflict resolver delivers new updates.
	 */
	private Set<PolicyEffectWorker> appliedPolicyWorkers;
	
	/**
	 * All known policies, whether applied or not.
	 */
	private Set<Policy> allPolicies;
	
	private Handler updateHandler;
	
	private CoreService parentSvc;
	
	
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be constructed on a thread
	 * that has one. No workers are applied here; effects start only when reevaluate runs.
	 */
	public PolicyManager(CoreService parentSvc) {
		updateHandler = new Handler();
		
		this.parentSvc = parentSvc;
		stateListeners = new ArrayList<PolicyStateListener>();
		
		// read / initialise the policies
		PolicyStore policyStore = new PolicyStore(parentSvc.getApplicationContext(), this);
		appliedPolicyWorkers = new LinkedHashSet<PolicyEffectWorker>();
		allPolicies = new LinkedHashSet<Policy>();
		
		PolicySet parsedPolicies = policyStore.getPolicies();
		// A null PolicySet from the store leaves allPolicies empty rather than failing.
		if (parsedPolicies != null) {
			for (Policy p : parsedPolicies.getPolicies())
				allPolicies.add(p);
		}
	}
	
	public void wipePolicies() {
		wipePolicies(true);
	}
	
	/**
	 * Import paths pass false so they can add the new policies first and then run a single
	 * reevaluate themselves. The stored policy file is deleted either way.
	 */
	private void wipePolicies(boolean reevaluate) {
		// remove all applied effects from policies, then wipe policies
		for (PolicyEffectWorker pew : appliedPolicyWorkers)
			remove(pew);
		appliedPolicyWorkers.clear();
		allPolicies.clear();
		
		if (reevaluate) {
			informOfPolicyChange();
			// policy rm'd.. reevaluate
			SSLogger.info(TAG, "Calling policy re-eval because pols wiped");
			reevaluate();
		}
		
		PolicyStore.deleteSDCardPolicy();
	}

	
	public void restoreDemoPolicies() {
		PolicyStore newStore = new PolicyStore(parentSvc, this);
		
		List<Policy> newPolicies = newStore.generatePoliciesInMemory();
		// A null result leaves the current policies untouched; wiping happens only once
		// replacements exist.
		if (newPolicies != null) {
			wipePolicies(false);
			for (Policy p : newPolicies)
				allPolicies.add(p);

			PolicyStore.writePolicyToSDCard(allPolicies);
			
			informOfPolicyChange();
			// new policies added.. reevaluate
			SSLogger.info(TAG, "Calling policy re-eval because demo pols reset");
			reevaluate();
		}
	}
	
	/**
	 * Returns true if the policy integration was successful, false if not
	 * @param uri
	 * @return true if successful, false if not
	 */
	public boolean integrateNewPolicies(Uri uri) {
		PolicyStore newStore = new PolicyStore(parentSvc, this);		
		PolicySet newPolicies = newStore.getPoliciesFromURI(uri);

		if (newPolicies != null) {
			PolicyParser.PolicyIntegrationMode integration = newPolicies.getIntegrationMode();

			if (integration == PolicyParser.PolicyIntegrationMode.REPLACE_ALL) {
				// After REPLACE_ALL, addOrReplacePolicy finds no match for that mode and simply
				// adds each policy.
				wipePolicies(false);
			}
			
			for (Policy p : newPolicies.getPolicies()) {
				addOrReplacePolicy(p, integration);
			}
		
			PolicyStore.writePolicyToSDCard(allPolicies);

			informOfPolicyChange();

			// new policies added.. reevaluate
			SSLogger.info(TAG, "Calling policy re-eval because new pols were integrated");
			reevaluate();
			return true;
		} else
			return false;
	}
	
	/**
	 * Returns true if the wifi policy integration was successful, false if not
	 * @param uri
	 * @return true if successful, false if not
	 */
	public boolean integrateWifiPolicy(Uri uri) {
		PolicyStore newStore = new PolicyStore(parentSvc, this);		
		WifiPolicyParser wifiParser = newStore.buildUsingWifiPolicyFromURI(uri);

		if (wifiParser != null) {
			// Only drops the policy from allPolicies; if its worker is applied, the next
			// reevaluate removes it because the policy is no longer applicable.
			for (String polName : wifiParser.getPolicyIDsToRemove()) {
				Policy p = findPolicyWithSameID(polName);
				if (p != null)
					allPolicies.remove(p);
			}

			PolicySet newPolicies = wifiParser.getPolicySet();
				
			for (Policy p : newPolicies.getPolicies())
				addOrReplacePolicy(p, PolicyParser.PolicyIntegrationMode.MERGE_BY_ID);
			
			SmartSwitchApp app = (SmartSwitchApp) parentSvc.getApplication();
			OutputManager outMgr = app.getOutputManager();

			// These SSIDs and credentials belong to no policy, so they go straight to the
			// OutputManager.
			for (String ssid : wifiParser.getNonPolicySSIDsToRemove())
				outMgr.forgetWifiNetwork(ssid);
			
			for (Map.Entry<String, String> entry : wifiParser.getNonPolicyAdditions().entrySet())
				outMgr.authenticateNetwork(entry.getKey(), entry.getValue());

			PolicyStore.writePolicyToSDCard(allPolicies);
			informOfPolicyChange();

			// new policies added.. reevaluate
			SSLogger.info(TAG, "Calling policy re-eval because wifi pols were integrated");
			reevaluate();
			return true;
		}
		
		return false;
	}
	
	/**
	 * With MERGE_BY_ID, a new policy whose ID matches an existing one replaces it; with
	 * MERGE_BY_NAME the title is matched instead; any other mode adds without looking. The
	 * replacement goes to the end of the LinkedHashSet's iteration order.
	 */
	private void addOrReplacePolicy(Policy p, PolicyParser.PolicyIntegrationMode mode) {
		Policy replaceTarget = null;
		if (mode == PolicyParser.PolicyIntegrationMode.MERGE_BY_ID)
			replaceTarget = findPolicyWithSameID(p);
		else if (mode == PolicyParser.PolicyIntegrationMode.MERGE_BY_NAME)
			replaceTarget = findPolicyWithSameName(p);

		if (replaceTarget != null)
			allPolicies.remove(replaceTarget);

		allPolicies.add(p);
	}
	
	public Policy findPolicyWithSameID(Policy search) {
		return findPolicyWithSameID(search.getID());
	}
	
	/**
	 * Stored policies with a null ID never match, and neither does a null search ID. The first
	 * match in insertion order wins.
	 */
	public Policy findPolicyWithSameID(String id) {
		for (Policy p : allPolicies)
			if (p.getID() != null && p.getID().equals(id))
				return p;
		return null;
	}
	
	public Policy findPolicyWithSameName(Policy search) {
		return findPolicyWithSameName(search.getTitle());
	}

	/**
	 * Exact, case-sensitive title match; first in insertion order wins.
	 */
	public Policy findPolicyWithSameName(String title) {
		for (Policy p : allPolicies)
			if (p.getTitle().equals(title))
				return p;
		return null;
	}

	public List<Policy> getAllPolicies() {
		// A copy, so callers cannot change allPolicies through the returned list.
		List<Policy> results = new ArrayList<Policy>();
		for (Policy p : allPolicies)
			results.add(p);
		return results;
	}
	
	/**
	 * Also removes expired policies from allPolicies for good, through the iterator so iteration
	 * stays valid. Example: expiry yesterday means dropped; expiry tomorrow, enabled, with
	 * conditions met, means included.
	 */
	private Set<Policy> getAllApplicablePolicies() {
		Set<Policy> results =  new LinkedHashSet<Policy>();
		Policy p;

		Iterator<Policy> policyIt = allPolicies.iterator();
		while (policyIt.hasNext()) {
			p = policyIt.next();
			
			// drop policies whose expiry date has passed
			Date expiryDate = p.getExpiryDate();
			if (expiryDate != null && expiryDate.before(new Date())) {
				policyIt.remove();
			}
			else if (p.isEnabled() && p.checkConditions())
				results.add(p);
		}

		return results;
	}
	
	/**
	 * Applicable policies minus the owners of applied workers, using Policy equality.
	 */
	private Set<Policy> getNewPolicies(Set<Policy> applicablePolicies) {
		Set<Policy> results = new LinkedHashSet<Policy>();
		// start with all new applicable polices
		results.addAll(applicablePolicies);
		
		// and remove any that are currently applied
		for (PolicyEffectWorker w : appliedPolicyWorkers)
			results.remove(w.getOwnerPolicy());
		
		return results;
	}
	
	/**
	 * Picks up workers whose policy stopped being applicable for any reason: expired, disabled,
	 * conditions failing or deleted.
	 */
	private Set<PolicyEffectWorker> getPoliciesToRemove(Set<Policy> applicablePolicies) {
		Set<PolicyEffectWorker> results = new LinkedHashSet<PolicyEffectWorker>();
		for (PolicyEffectWorker w : appliedPolicyWorkers) {
			Policy owner = w.getOwnerPolicy(); 
			if (!applicablePolicies.contains(owner))
				results.add(w);
		}

		return results;
	}
	
	private Set<PolicyEffectWorker> getWorkersFromPolicySet(Set<Policy> policies) {
		Set<PolicyEffectWorker> workers = new LinkedHashSet<PolicyEffectWorker>();
		// Each call builds a fresh worker, so addition candidates carry no state from earlier
		// evaluations.
		for(Policy p : policies)
			workers.add(p.produceWorker());
		return workers;
	}


	/**
	 * Undoes every applied effect, then clears agent hints before the agent's own disable step.
	 */
	public synchronized void removeOnDisable() {
		for (PolicyEffectWorker pew : appliedPolicyWorkers)
			remove(pew);
		appliedPolicyWorkers.clear();

		// remove hints (to be careful)
		TopLevelAgent agent = parentSvc.getTopLevelAgent();
		agent.clearHints();
		
		agent.removeOnDisable();
	}

	
	/**
	 * Does nothing at all when SmartSwitch is disabled. When only policy influence is off, all
	 * effects are undone but the agent still gets its (now empty) hints refreshed.
	 */
	public synchronized void reevaluate() {
		SSLogger.info(TAG, "POLICY RE-EVALUATION");
		Prefs prefs = PrefsManager.getPrefs();
		boolean ssEnabled = prefs.isSmartSwitchEnabled();
		boolean policyEnabled = prefs.isPolicyInfluenceEnabled();
		// Construct Application Sets
		
		// 1. Get current applicables and acquire new workers and the old workers to be removed
		if (ssEnabled) {
			if (policyEnabled) {
				Set<Policy> allApplicables = getAllApplicablePolicies();
				Set<Policy> newApplicables = getNewPolicies(allApplicables);
				Set<PolicyEffectWorker> workersToAdd = getWorkersFromPolicySet(newApplicables);
				Set<PolicyEffectWorker> workersToRemove = getPoliciesToRemove(allApplicables);
				// Example: applied owners {A,B}, applicable {B,C} gives add {C}, remove {A},
				// maintain {B}.
				Set<PolicyEffectWorker> workersToMaintain =  new LinkedHashSet<PolicyEffectWorker>();
				
				workersToMaintain.addAll(appliedPolicyWorkers);
				workersToMaintain.removeAll(workersToRemove);
				
				// Fills the proposed change and hint sets of additions and removals before the
				// resolver is called; maintained workers keep their existing actual sets.
				prepareChanges(workersToAdd, workersToRemove);

				// Run the conflict resolver
				PolicyConflictResolver cr = new PolicyConflictResolver();
				cr.resolveConflicts(workersToAdd, workersToMaintain, workersToRemove);
				applyAndTrackChanges(cr);
				
				// The pushed callback fires only when something was actually added or removed.
				// Toasts are shown only for accepted additions whose policy has a toast ID.
				if (cr.getAcceptedAdditions().size() > 0 || cr.getAcceptedRemovals().size() > 0) {
					if (PrefsManager.getPrefs().isToastsEnabled())
						for (PolicyEffectWorker w : cr.getAcceptedAdditions()) {
							Policy p = w.getOwnerPolicy();
							if (p.getApplicationToastID() != null)
								CustomToastFactory.showPolicyToast(parentSvc, CustomToastActivity.DEFAULT_DELAY, Gravity.BOTTOM, p.getApplicationToastID());
						}
					
					parentSvc.pushPolicyChangedCB();					
				}
			}
			else {
				// In this branch no listener is notified and no callback is pushed.
				for (PolicyEffectWorker pew : appliedPolicyWorkers)
					remove(pew);
				appliedPolicyWorkers.clear();
			}
			
			// Convey the hint's to agent
			TopLevelAgent agent = parentSvc.getTopLevelAgent();
			agent.clearHints();
			for (AgentHint hint : getAllAppliedHints())
				agent.addHint(hint);
			
			agent.applyHintChanges();
			agent.reevaluate();
		}
	}
	
	private void prepareChanges(Set<PolicyEffectWorker> toAdd, Set<PolicyEffectWorker> toRemove) {
		for (PolicyEffectWorker w : toAdd)
			w.preApply();
		for (PolicyEffectWorker w : toRemove)
			w.preRemove();
	}
	
	/**
	 * Union of the actual changes; equal ChangeInfo values from different workers collapse into
	 * one.
	 */
	public Set<ChangeInfo> getAllAppliedChanges() {
		Set<ChangeInfo> results = new LinkedHashSet<ChangeInfo>();
		for (PolicyEffectWorker w : appliedPolicyWorkers)
			results.addAll(w.getActualChanges());
		return results;
	}
	
	public Set<AgentHint> getAllAppliedHints() {
		Set<AgentHint> results = new LinkedHashSet<AgentHint>();
		for (PolicyEffectWorker w : appliedPolicyWorkers)
			results.addAll(w.getActualHints());
		return results;
	}
	
	/**
	 * Outcome mapping: accepted additions are applied; accepted current and rejected removals stay
	 * applied; rejected current and accepted removals are undone; rejected additions are
	 * discarded. The new applied set holds exactly the applied and maintained workers.
	 */
	private void applyAndTrackChanges(PolicyConflictResolver cr) {
		Set<PolicyEffectWorker> newAppliedSet = new LinkedHashSet<PolicyEffectWorker>();
		
		for (PolicyEffectWorker w : cr.getAcceptedAdditions()) {
			w.apply();
			newAppliedSet.add(w);
		}
		
		Set<PolicyEffectWorker> maintains = new LinkedHashSet<PolicyEffectWorker>();
		maintains.addAll(cr.getAcceptedCurrent());
		maintains.addAll(cr.getRejectedRemovals());
		for (PolicyEffectWorker w : maintains) {
			w.maintain();
			newAppliedSet.add(w);
		}
		
		Set<PolicyEffectWorker> removals = new LinkedHashSet<PolicyEffectWorker>();
		removals.addAll(cr.getRejectedCurrent());
		removals.addAll(cr.getAcceptedRemovals());
		for (PolicyEffectWorker w : removals)
			remove(w);
		
		for (PolicyEffectWorker w : cr.getRejectedAdditions())
			w.discard();
		
		// Replaced rather than mutated, so later readers see only this round's result.
		appliedPolicyWorkers = newAppliedSet;
		
		// update listeners
		for (PolicyStateListener listener : stateListeners)
			listener.policyChange();
	}

	/**
	 * Removes the worker and carries out, once, the removal changes its policy gives.
	 */
	private void remove(PolicyEffectWorker w) {
		// w.remove() overwrites actualChanges with the removal actions' changes, and those are
		// what get carried out next.
		w.remove();
		ChangeImplementer changeImpl = new ChangeImplementer(parentSvc.getApplicationContext());
		for (ChangeInfo change : w.getActualChanges())
			changeImpl.applyChange(change);
	}

	public List<PolicyDisplayInfo> getPolicyDisplayInfos() {
		List<PolicyDisplayInfo> results = new ArrayList<PolicyDisplayInfo>();
		for (Policy p : allPolicies)
			results.add(p.getDisplayInfo());
		
		// Uses PolicyDisplayInfo's natural ordering.
		Collections.sort(results);
		return results;
	}
	

	public void addPolicyStateListener(PolicyStateListener listener) {
		stateListeners.add(listener);
	}

	public void removePolicyStateListener(PolicyStateListener listener) {
		stateListeners.remove(listener);
	}
	
	private void informOfPolicyChange() {
		for (PolicyStateListener listener : stateListeners)
			listener.policyChange();
	}
	
	
	/**
	 * policyID is compared with each policy's hashCode, so callers must pass that value; the first
	 * match wins.
	 */
	public void enableOrDisablePolicy(int policyID, boolean enabled) {
		Policy target = null;
		for (Policy p : allPolicies) {
			if (p.hashCode() == policyID) {
				target = p;
				break;
			}
		}
		if (target != null) {
			target.setEnabled(enabled);
			// Pushed before reevaluate, which may push again if workers change.
			parentSvc.pushPolicyChangedCB();

			// policy state change.. reevaluate
			SSLogger.info(TAG, "Calling policy re-eval because a policy was enabled/disabled");
			reevaluate();
			
			// Writing after reevaluate means policies dropped as expired during it are left out of
			// storage.
			PolicyStore.writePolicyToSDCard(allPolicies);
		} else {
			SSLogger.error(TAG, "Couldn't find policy");
		}
	}
}
