package uk.co.lannono.smartswitch.core.policy;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.core.policy.conditions.ConditionIfc;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionIfc;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.gui.ToastHandler;

/**
 * A class that describes how a policy, once applied, should affect the device
 *
 */
public class Policy {

    /**
     * Context to provide to conditions
     */
    private Context context = null;

    /**
     * The title of this policy
     */
    private String title = null;

    /**
     * The description of this policy
     */
    private String description = null;

    /**
     * The ID of this policy, if one is assigned
     */
    private String id = null;

    /**
     * The current effect worker for this policy, if one is assigned
     */
    private PolicyEffectWorker currentWorker = null;

    /**
     * The kind of toast to show when applied
     */
    private ToastHandler.PrebakedToastID applicationToastID = null;

    /**
     * The conditions that activate this policy
     */
    private List<ConditionIfc> conditions = null;

    /**
     * The actions to perform on policy activation
     */
    private List<ActionIfc> actionsOnApply = null;

    /**
     * The agent hints to set on policy activation
     */
    private List<AgentHint> hintsOnApply = null;

    /**
     * The actions to perform on policy deactivation
     */
    private List<ActionIfc> actionsOnRemoval = null;

    /**
     * Whether this policy is enabled and can be applied
     */
    private boolean enabled = true;

    /**
     * The priority information for this policy, if it has priority set
     */
    private PriorityInfo priorityInfo = null;

    /**
     * The expiry date of this policy, if it has one set
     */
    private Date expiryDate = null;

    /**
     * Construct a policy with the given title and context
     *
     * @param title the policy title
     * @param context the policy context
     */
    public Policy(String title, Context context) {
        // The lists are created here so the add methods and loops never see null. The description,
        // ID, priority and expiry start as null, and enabled starts true.
        this.context = context;

        // Set the title
        this.title = title;

        // Initialise lists
        this.conditions = new ArrayList<>();
        this.actionsOnApply = new ArrayList<>();
        this.actionsOnRemoval = new ArrayList<>();
        this.hintsOnApply = new ArrayList<>();
    }

    /**
     * Set the priority information relating to this policy
     *
     * @param priority the priority information
     */
    public void setPriority(PriorityInfo priority) {
        // A null priority makes this policy lose any conflict against a policy that has a priority
        // (see PolicyConflictResolver.chooseWinner).
        this.priorityInfo = priority;
    }

    /**
     * Get the priority information relating to this policy
     * @return the priority information
     */
    public PriorityInfo getPriority() {
        return this.priorityInfo;
    }

    /**
     * Get the title of this policy
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the description of this policy
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description for this policy
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the ID of this policy
     * @return the ID, or null if none is assigned
     */
    public String getID() {
        return id;
    }

    /**
     * Set the ID of this policy
     *
     * @param id An ID to assign to this policy
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Returns <tt>true</tt> if enabled, otherwise <tt>false</tt>
     *
     * @return a Boolean representing if this policy is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this policy is enabled
     *
     * @param enabled the state of enabled to be set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get a list of actions to be performed on policy activation
     * @return the list of actions
     */
    protected List<ActionIfc> getApplicationActions() {
        // Returns the live list, so changes a caller makes alter this policy's actions.
        return actionsOnApply;
    }

    /**
     * Get a list of agent hints to be set on policy activation
     * @return the list of hints
     */
    protected List<AgentHint> getApplicationHints() {
        return hintsOnApply;
    }

    /**
     * Get a list of actions to be performed on policy deactivation
     * @return the list of actions
     */
    protected List<ActionIfc> getRemovalActions() {
        return actionsOnRemoval;
    }

    /**
     * Check that if all conditions specified for this policy are satisfied
     *
     * @return a Boolean, set to <em>true</em> if all are satisfied
     */
    public boolean checkConditions() {
        // Loop through each condition, stopping as soon as we encounter an unsatisfied one
        boolean passed = true;

        // With no conditions the loop never runs and the policy counts as satisfied. Evaluation
        // stops at the first unsatisfied condition, so later conditions are not called.
        for (ConditionIfc c : conditions) {
            // This reads as "condition is not satisfied".
            if (!c.isSatisfied(context) == true) {
                passed = false;
                break;
            }
        }

        return passed;
    }

    /**
     * Produce a "worker" object for this policy which knows how to implement this policy
     * @return the worker for this policy
     */
    public PolicyEffectWorker produceWorker() {
        // Each call replaces the stored worker. getDisplayInfo reports the applied state of the
        // most recent worker only.
        currentWorker = new PolicyEffectWorker(this);
        return currentWorker;
    }

    /**
     * Add an activation condition to this policy
     * @param cond the condition
     */
    public void addCondition(ConditionIfc cond) {
        this.conditions.add(cond);
    }

    /**
     * Add an agent hint to be set when this policy is active
     * @param hint the hint
     */
    public void addHint(AgentHint hint) {
        this.hintsOnApply.add(hint);
    }

    /**
     * Add an action to perform on policy activation
     * @param action the action
     */
    public void addApplicationAction(ActionIfc action) {
        this.actionsOnApply.add(action);
    }

    /**
     * Add an action to perform on policy deactivation
     * @param action the action
     */
    public void addRemovalAction(ActionIfc action) {
        this.actionsOnRemoval.add(action);
    }

    /**
     * Get the prebaked toast ID used for toast notifications specified to pop up on application of this policy
     * @return The toast identifier
     */
    public ToastHandler.PrebakedToastID getApplicationToastID() {
        return applicationToastID;
    }

    /**
     * Set the prebaked toast ID used for toast notifications specified to pop up on application of this policy
     * @param applicationToastID The toast identifier
     */
    public void setApplicationToastID(ToastHandler.PrebakedToastID applicationToastID) {
        this.applicationToastID = applicationToastID;
    }

    /**
     * Generate and return an object capturing user-consumable information relating to this policy
     *
     * @return the information object
     */
    public PolicyDisplayInfo getDisplayInfo() {
        // Policy does not override hashCode, so this is the identity hash. Two policies with the
        // same title still get different display IDs.
        PolicyDisplayInfo result = new PolicyDisplayInfo(hashCode());

        result.setTitle(this.title);

        // Conditions
        List<String> condTexts = new ArrayList<>();
        for (ConditionIfc cond : conditions) {
            condTexts.add(cond.getDescription());
        }

        result.setConditionText(condTexts);

        // Application actions
        List<String> addActionTexts = new ArrayList<>();
        for (ActionIfc action : actionsOnApply) {
            // Actions with a null title are left out. A multi-line title becomes one entry per
            // line, e.g. "A\nB" gives "A" and "B". Trailing empty lines are dropped by split.
            String title = action.getTitle();

            if (title != null) {
                String[] lines = title.split("\n");

                for (String line : lines) {
                    addActionTexts.add(line);
                }
            }
        }

        result.setApplicationActionText(addActionTexts);

        // Removal actions
        List<String> remActionTexts = new ArrayList<>();
        for (ActionIfc action : actionsOnRemoval) {
            String title = action.getTitle();

            if (title != null) {
                String[] lines = title.split("\n");

                for (String line : lines) {
                    remActionTexts.add(line);
                }
            }
        }

        result.setRemovalActionText(remActionTexts);

        // Hints
        List<String> hintTexts = new ArrayList<>();

        for (AgentHint hint : hintsOnApply) {
            // Hint titles are added as they are, one entry per hint, without splitting.
            hintTexts.add(hint.getTitle());
        }

        result.setHintText(hintTexts);

        result.setEnabled(this.enabled);

        // The policy reports not applied until produceWorker has been called at least once.
        result.setApplied(currentWorker != null && currentWorker.isApplied());

        return result;
    }

    /**
     * Get a String representation of this policy
     * @return the String
     */
    @Override
    public String toString() {
        // Uses the same hash that getDisplayInfo uses as the display ID.
        return "Policy:" + hashCode() + ":" + title;
    }

    /**
     * Serialise this policy to XML using the given XmlSerializer
     *
     * @param serializer XmlSerializer for use in serialisation
     * @return boolean indicating success
     * @throws IOException
     */
    public boolean serialiseXML(XmlSerializer serializer) throws IOException {
        // XmlSerializer only accepts attributes straight after startTag, so every attribute must
        // be written before the first child list.
        serializer.startTag("", "policy");
        serializer.attribute("", "name", title);
        serializer.attribute("", "enabled", Boolean.toString(enabled));

        // Optional attributes are left out entirely when unset, rather than being written as empty
        // values.
        if (this.description != null) {
            serializer.attribute("", "description", description);
        }

        if (this.id != null) {
            serializer.attribute("", "id", id);
        }

        if (this.applicationToastID != null) {
            serializer.attribute("", "toastID", applicationToastID.toString());
        }

        // A list with no entries writes no wrapper element at all.
        if (this.conditions != null && this.conditions.size() > 0) {
            serializer.startTag("", "conditionList");

            for (ConditionIfc cond : conditions) {
                cond.serialiseXML(serializer);
            }

            serializer.endTag("", "conditionList");
        }

        if (this.actionsOnApply != null && this.actionsOnApply.size() > 0) {
            serializer.startTag("", "addActions");

            for (ActionIfc action : actionsOnApply) {
                action.serialiseXML(serializer);
            }

            serializer.endTag("", "addActions");
        }

        if (this.actionsOnRemoval != null && this.actionsOnRemoval.size() > 0) {
            serializer.startTag("", "removeActions");

            for (ActionIfc action : actionsOnRemoval) {
                action.serialiseXML(serializer);
            }

            serializer.endTag("", "removeActions");
        }

        if (this.hintsOnApply != null && this.hintsOnApply.size() > 0) {
            serializer.startTag("", "agentHints");

            for (AgentHint hint : hintsOnApply) {
                hint.serialiseXML(serializer);
            }

            serializer.endTag("", "agentHints");
        }

        // Priority is the last child, written just before the policy element closes.
        if (priorityInfo != null) {
            priorityInfo.serialiseXML(serializer);
        }

        serializer.endTag("", "policy");

        // Always returns true. Write failures surface only as IOException.
        return true;
    }

    /**
     * Set the policy expiry date
     * @param expiryDate the expiry date
     */
    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Get the policy expiry date
     * @return the expiry date
     */
    public Date getExpiryDate() {
        return expiryDate;
    }
}
