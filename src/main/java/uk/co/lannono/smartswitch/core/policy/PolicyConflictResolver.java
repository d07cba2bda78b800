package uk.co.lannono.smartswitch.core.policy;

import java.util.HashSet;
import java.util.Set;

import uk.co.lannono.smartswitch.core.common.ChangeConflictResolution;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * A class inserted into the policy processing workflow particularly to resolve conflicts between policies
 *
 */
public class PolicyConflictResolver {
    /**
     * A set to hold accepted new additions to policy
     */
    private Set<PolicyEffectWorker> additionsAccepted;

    /**
     * A set to hold rejected new additions to policy
     */
    private Set<PolicyEffectWorker> additionsRejected;

    /**
     * A set to hold accepted current policies
     */
    private Set<PolicyEffectWorker> currentAccepted;

    /**
     * A set to hold rejected current policies
     */
    private Set<PolicyEffectWorker> currentRejected;

    /**
     * A set to hold accepted removals in a policy change
     */
    private Set<PolicyEffectWorker> removalsAccepted;

    /**
     * A set to hold rejected removals in a policy change
     */
    private Set<PolicyEffectWorker> removalsRejected;

    /**
     * Method responsible for potential policy conflicts
     *
     * @param additions a Set of policies that we would like to add
     * @param current a Set of the current policies running
     * @param removals A Set of policies to be removed
     */
    public synchronized void resolveConflicts(Set<PolicyEffectWorker> additions, Set<PolicyEffectWorker> current, Set<PolicyEffectWorker> removals) {
        // = = = = CONFLICT RESOLUTION STRATEGY = = = = //

        // Aggregate together what changes we would like to make
        Set<ChangeInfo> allChangesToConsider = new HashSet<ChangeInfo>();
        // Hints are collected into a set, so duplicate hints across additions count once.
        Set<AgentHint> allHintsToConsider = new HashSet<AgentHint>();

        for (PolicyEffectWorker pw : additions) {
            for (ChangeInfo change : pw.getTentativeChanges()) {
                allChangesToConsider.add(change);
            }

            for (AgentHint hint : pw.getTentativeHints()) {
                allHintsToConsider.add(hint);
            }
        }

        // We need to iterate over to find conflicts
        // First, make some containers for where to put policies depending on their fate
        additionsAccepted = new HashSet<>();
        // The result sets are recreated on every call, so the getters only reflect the latest
        // resolution.
        additionsRejected = new HashSet<>();
        currentAccepted = new HashSet<>();
        currentRejected = new HashSet<>();
        removalsAccepted = new HashSet<>();
        removalsRejected = new HashSet<>();

        // Once a worker has been fully scanned as pew1, it is skipped as pew2. Each unordered pair
        // is therefore compared once. A rejected worker is added too, and compares with no other.
        Set<PolicyEffectWorker> completedScan = new HashSet<>();

        // Because this is a set, a worker that appears in both additions and current is a single
        // entry.
        Set<PolicyEffectWorker> policiesToResolve = new HashSet<>();
        policiesToResolve.addAll(additions);
        policiesToResolve.addAll(current);

        // The loops iterate this merged copy, so removing losers from the caller's additions and
        // current sets below is allowed. Those caller sets are changed in place.
        for (PolicyEffectWorker pew1 : policiesToResolve) {

            for (PolicyEffectWorker pew2 : policiesToResolve) {
                // TODO: Need to handle overlapping policies of the same priority (don't allow if same priority?)
                if (pew1 != pew2 && !completedScan.contains(pew1) && !completedScan.contains(pew2)) {
                    boolean conflict = isAConflict(pew1, pew2);

                    if (conflict == true) {
                        PolicyEffectWorker chosen = chooseWinner(pew1, pew2);
                        PolicyEffectWorker rejected;

                        // With equal or missing priorities, the winner depends on which worker is
                        // pew1. That order comes from HashSet iteration.
                        if (chosen == pew1) {
                            rejected = pew2;
                        } else {
                            rejected = pew1;
                        }


                        // A winner not found in additions is counted as a current policy.
                        if (additions.contains(chosen)) {
                            additionsAccepted.add(chosen);
                        } else {
                            currentAccepted.add(chosen);
                        }

                        if (additions.contains(rejected)) {
                            additions.remove(rejected);
                            additionsAccepted.remove(rejected);
                            additionsRejected.add(rejected);
                        } else {
                            current.remove(rejected);
                            currentAccepted.remove(rejected);
                            currentRejected.add(rejected);
                        }
                        completedScan.add(rejected);
                    }
                }
            }

            completedScan.add(pew1);
        }

        // add the remainder of the unrejected policies to the applied containers
        for (PolicyEffectWorker pw : additions) {
            // Whatever is still in additions and current after rejections is accepted.
            additionsAccepted.add(pw);
        }

        for (PolicyEffectWorker pw : current) {
            currentAccepted.add(pw);
        }

        // Removals are accepted unconditionally. Nothing in this method adds to removalsRejected.
        for (PolicyEffectWorker pw : removals) {
            removalsAccepted.add(pw);
        }
    }

    /**
     * Method to choose the winner between two conflicting policies
     *
     * @param pew1 The first PEW to consider
     * @param pew2 The second PEW to consider
     */
    private PolicyEffectWorker chooseWinner(PolicyEffectWorker pew1, PolicyEffectWorker pew2) {
        PolicyEffectWorker worker;

    	// Get the priorities of the two workers
        PriorityInfo prior1 = pew1.getOwnerPolicy().getPriority();
        PriorityInfo prior2 = pew2.getOwnerPolicy().getPriority();

        // If both priorities are null, pew1 wins, because prior2 is checked first.
        if (prior2 == null) {
            // Choose pew1, as pew2 has no priority
            worker = pew1;
        } else if (prior1 == null) {
            // Choose pew2 as pew1 has no priority
            worker = pew2;
        } else {
            // Compare the priorities. If the call returns 0 then equal priority, so
            // simply choose pew1 so some behaviour is default, otherwise choose the pew with
            // the highest priority
            int comparison = prior1.compareTo(prior2);
            // Equal priorities pick pew1. Otherwise the worker whose priority compares greater
            // wins, e.g. a positive comparison picks pew1.
            worker = (comparison == 0) ? pew1 : ((comparison < 0) ? pew2 : pew1);
        }

        return worker;
    }

    /**
     * Detect a conflict between two policies
     *
     * @param pew1 A policy
     * @param pew2 Another potentially conflicting policy
     */
    private boolean isAConflict(PolicyEffectWorker pew1, PolicyEffectWorker pew2) {
        // A conflict is when, for instance, one policy disables Wi-Fi,
        // and another enables Wi-Fi.
        // We need to compare each tentative change against one another
        boolean conflict = false;

        // Two policies conflict as soon as any one pair of their tentative changes conflicts.
        Set<ChangeInfo> p1Changes = pew1.getTentativeChanges();
        Set<ChangeInfo> p2Changes = pew2.getTentativeChanges();


        for (ChangeInfo c1 : p1Changes) {
            // Inner Loop
            for (ChangeInfo c2 : p2Changes) {
                // This is a reference check, so a ChangeInfo instance shared by both workers is
                // never compared with itself.
                if (c1 != c2) {
                    conflict = ChangeConflictResolution.isAConflict(c1, c2) || ChangeConflictResolution.isAConflict(c2, c1);

                    if (conflict == true) {
                        break;
                    }
                }
            }

            if (conflict == true) {
                return true;
            }
        }

        return conflict; // false
    }

    /**
     * Get the accepted additions
     *
     * @return A Set of PolicyEffectWorkers that have been added
     */
    public synchronized Set<PolicyEffectWorker> getAcceptedAdditions() {
        return additionsAccepted;
    }

    /**
     * Get the rejected additions
     *
     * @return A Set of PolicyEffectWorkers that have been rejected
     */
    public synchronized Set<PolicyEffectWorker> getRejectedAdditions() {
        return additionsRejected;
    }

    /**
     * Get the accepted current policies
     *
     * @return A Set of PolicyEffectWorkers that have been accepted
     */
    public synchronized Set<PolicyEffectWorker> getAcceptedCurrent() {
        return currentAccepted;
    }

    /**
     * Get the rejected current policies
     *
     * @return A Set of PolicyEffectWorkers that have been rejected
     */
    public synchronized Set<PolicyEffectWorker> getRejectedCurrent() {
        return currentRejected;
    }


    /**
     * Get the accepted removals
     *
     * @return A Set of PolicyEffectWorkers that have been accepted for removal
     */
    public synchronized Set<PolicyEffectWorker> getAcceptedRemovals() {
        return removalsAccepted;
    }

    /**
     * Get the rejected removals
     *
     * @return A Set of PolicyEffectWorkers that have been rejected for removal
     */
    public synchronized Set<PolicyEffectWorker> getRejectedRemovals() {
        return removalsRejected;
    }
}
