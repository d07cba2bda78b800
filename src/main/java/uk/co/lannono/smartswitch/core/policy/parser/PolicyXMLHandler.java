/*
 * Builds a list of Policy objects from a SAX stream of policy XML. startElement creates a Policy
 * for each policy element and attaches later conditions, actions, hints, priorities and
 * placeholder conditions to the most recent one. A stack of ParsingFocus values records which
 * container elements are open, so that actions and property elements land in the right place.
 * endElement pops that stack for exactly the elements that pushed onto it and clears the matching
 * last-built object. After parsing, callers read the policies, the integration mode taken from the
 * root element and whether any placeholder appeared.
 */
package uk.co.lannono.smartswitch.core.policy.parser;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.policy.Policy;
import uk.co.lannono.smartswitch.core.policy.SimpleNumericPriorityInfo;
import uk.co.lannono.smartswitch.core.policy.conditions.ConditionIfc;
import uk.co.lannono.smartswitch.core.policy.conditions.GsmCellLocationCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.LocationCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.SimpleCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionIfc;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionSequence;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.core.policy.outputs.ExplicitAction;
import uk.co.lannono.smartswitch.gui.ToastHandler;

/**
 * Helper class for parsing policies in XML format.
 */
class PolicyXMLHandler extends DefaultHandler {

	/**
	 * Log tag; it takes PolicyParser's simple name, so messages from this handler appear under
	 * that parser's tag.
	 */
	private static final String TAG = PolicyParser.class.getSimpleName();
	
	// Member variables
	private ChangeInfo lastActionChange = null;
	/**
	 * Together with lastActionChange above, these hold the most recently built objects so nested
	 * elements can attach to them; endElement sets the sequence, change and hint back to null, but
	 * lastPolicy and lastCondition keep their values after their elements close.
	 */
	private ActionSequence lastActionSequence = null;
	private Policy lastPolicy;
	private AgentHint lastHint = null;
	private ConditionIfc lastCondition = null;
	
	private Context context;
	/**
	 * Stays null until a policies element is read, then set from its integration attribute.
	 */
	private PolicyParser.PolicyIntegrationMode integrationMode;
	/**
	 * Policies in document order; getPolicies hands out this list itself rather than a copy.
	 */
	private List<Policy> allPolicies = new ArrayList<Policy>();
	/**
	 * The innermost open container is on top; property elements look only at the top, while action
	 * placement searches the whole stack with contains.
	 */
	private Stack<ParsingFocus> parsingStack = new Stack<ParsingFocus>();
	
	// Whether any <placeholder> elements occurred
	private boolean usedPlaceholders = false; 
	
	public PolicyXMLHandler(Context context) {
		this.context = context;
	}
	
	public List<Policy> getPolicies() {
		return this.allPolicies;
	}
	
	public PolicyParser.PolicyIntegrationMode getIntegrationMode() {
		return this.integrationMode;
	}
	
	public boolean hasPlaceholders() {
		return this.usedPlaceholders;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if ("policies".equals(localName)) {
			
			// getString returns null for a missing or blank attribute, so modeFromXMLString may
			// receive null here.
			String integrationStr = getString(attributes,"integration");
			this.integrationMode = PolicyParser.PolicyIntegrationMode.modeFromXMLString(integrationStr);
			
		} else if("policy".equals(localName)) {
			
			String title = getString(attributes, "name");
			String enabledStr = getString(attributes, "enabled");
			String toastStr = getString(attributes, "toastID");
			String expiryDateStr = getString(attributes, "expiryDate");
			String idStr = getString(attributes, "id");
			
			// Each policy element starts a new current policy, and it is added to allPolicies only
			// at the end of this branch, after its attributes are applied; nested elements then
			// mutate the listed object.
			this.lastPolicy = new Policy(title, context);
			if (null != idStr) {
				this.lastPolicy.setID(idStr);
			}
			if (toastStr != null) {
				// Enum valueOf throws IllegalArgumentException for a name that is not a constant,
				// which ends the parse.
				ToastHandler.PrebakedToastID toast = ToastHandler.PrebakedToastID.valueOf(toastStr);
				if (toast != null) {
					this.lastPolicy.setApplicationToastID(toast);
				}
			}
			if (null != enabledStr) {
				// Boolean.valueOf gives true only for a case-insensitive "true", so a value such
				// as "yes" or "1" disables the policy.
				boolean enabled = Boolean.valueOf(enabledStr);
				this.lastPolicy.setEnabled(enabled);
			}
			if (null != expiryDateStr) {
				// An unparseable expiry date is logged and skipped rather than failing the parse,
				// leaving the policy without an expiry date.
				Date expiryDate = MathAndStringUtils.parseXSDDateTime(expiryDateStr);
				if (null != expiryDate) {
					this.lastPolicy.setExpiryDate(expiryDate);
				} else {
					SSLogger.error(TAG, "couldn't parse XSD datetime: " + expiryDateStr);
				}
			}
			allPolicies.add(this.lastPolicy);
					
		} else if("condition".equals(localName)) {
			
			// add on a Stack appends to the top, the same as push, so endElement's pop removes
			// this entry.
			this.parsingStack.add(ParsingFocus.CONDITION);
			ConditionIfc condition = null;	
			String type = getString(attributes, "xsi:type");
			String description = getString(attributes, "description");
			// Dispatch on xsi:type; an unrecognised or missing type leaves condition null, so
			// nothing is added to the policy and property elements under it are ignored by the
			// null check in the property branch.
			if("LocationCondition".equals(type)) {
				Double lat = getDouble(attributes,"latitude");
				Double lon = getDouble(attributes,"longitude");
				Double range = getDouble(attributes,"rangeMetres");
				Double reqAcc = getDouble(attributes,"requiredAccMetres");
				condition = new LocationCondition(lat,lon,range,reqAcc);
			} else if("SimpleCondition".equals(type)) {
				String conTypeStr = getString(attributes,"target");
				String conValueStr = getString(attributes,"value");
				// A target that is not a ConditionType constant makes valueOf throw
				// IllegalArgumentException, and a missing target throws NullPointerException.
				SimpleCondition.ConditionType conType =  SimpleCondition.ConditionType.valueOf(conTypeStr);
				condition = new SimpleCondition(conType,conValueStr);
			} else if("TimeOfDayCondition".equals(type)) {
				String startHrStr = getString(attributes, "startHour");
				String startMinStr = getString(attributes, "startMinute"); 
				String endHrStr = getString(attributes, "endHour"); 
				String endMinStr = getString(attributes, "endMinute");
				// Integer.valueOf throws NumberFormatException on a missing or non-numeric value,
				// so all four time attributes are required.
				int startHr = Integer.valueOf(startHrStr);
				int startMin = Integer.valueOf(startMinStr);
				int endHr = Integer.valueOf(endHrStr);
				int endMin = Integer.valueOf(endMinStr);
				condition = new TimeOfDayCondition(startHr, startMin, endHr, endMin);
			} else if("GsmCellLocationCondition".equals(type)) {
				String cidStr = getString(attributes, "cid");
				String lacStr = getString(attributes, "lac");
				// Both cid and lac are required here for the same reason: a missing or non-numeric
				// value throws NumberFormatException.
				int cid = Integer.valueOf(cidStr);
				int lac = Integer.valueOf(lacStr);
				condition = new GsmCellLocationCondition(cid, lac);
			}
			// Assigned even when null, so a property after an unknown condition type is not
			// applied to the previous condition.
			this.lastCondition = condition;
			if (null != condition) {
				condition.setDescription(description);
				// Attaches to the most recent policy, so a condition needs a policy element before
				// it.
				this.lastPolicy.addCondition(condition);
			}
				    
		} else if("action-sequence".equals(localName)) {
			
			this.parsingStack.push(ParsingFocus.ACTION_SEQ);
			this.lastActionSequence = new ActionSequence();
			String description = getString(attributes, "description");
			String title = getString(attributes, "name");
			this.lastActionSequence.setDescription(description);
			this.lastActionSequence.setTitle(title);
			// contains searches the whole stack, so an action-sequence anywhere inside addActions
			// becomes an application action; one inside neither container is still built and
			// filled with changes but never attached to the policy.
			if(this.parsingStack.contains(ParsingFocus.ADD_ACTIONS)) {
				this.lastPolicy.addApplicationAction(lastActionSequence);
			} else if(this.parsingStack.contains(ParsingFocus.REM_ACTIONS)) {
				this.lastPolicy.addRemovalAction(lastActionSequence);
			}
			
		} else if("action".equals(localName)) {
					
			this.parsingStack.push(ParsingFocus.ACTION);
			String actStateStr = getString(attributes, "state");
			String actTargetStr = getString(attributes, "target");
			String description = getString(attributes, "description");
			// Both target and state must be exact ChangeInfo enum constant names, otherwise
			// valueOf throws and the parse stops.
			ChangeInfo.ChangeTarget actTarget = ChangeInfo.ChangeTarget.valueOf(actTargetStr);
			ChangeInfo.ChangeState actState = ChangeInfo.ChangeState.valueOf(actStateStr);
			this.lastActionChange = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, actTarget, actState);
			this.lastActionChange.setDescription(description);
			// getBoolean returns false when the attribute is absent, so reversal is only ever
			// switched on here, never explicitly off.
			if (getBoolean(attributes, "reversalOnRemoval")) {
				this.lastActionChange.setReversedOnRemoval(true);
			}
			// Inside a sequence the change joins that sequence rather than the policy; otherwise
			// it is wrapped alone in an ExplicitAction and placed by the enclosing addActions or
			// removeActions, and dropped if there is neither.
			if(this.parsingStack.contains(ParsingFocus.ACTION_SEQ)) {
				this.lastActionSequence.addChange(this.lastActionChange);
			} else {
				ActionIfc action = new ExplicitAction(this.lastActionChange);
				if(this.parsingStack.contains(ParsingFocus.ADD_ACTIONS)) {
					this.lastPolicy.addApplicationAction(action);
				} else if(this.parsingStack.contains(ParsingFocus.REM_ACTIONS)) {
					this.lastPolicy.addRemovalAction(action);
				}
			}
			
		} else if("addActions".equals(localName)) {
			
			this.parsingStack.push(ParsingFocus.ADD_ACTIONS);
			
		} else if("removeActions".equals(localName)) {
			
			this.parsingStack.push(ParsingFocus.REM_ACTIONS);
			
		} else if("hint".equals(localName)) {
		
			this.parsingStack.push(ParsingFocus.HINT);
			double importance = getDouble(attributes, "importance");
			String agentName = getString(attributes, "agentName");
			String typeStr = getString(attributes, "hint");
			String description = getString(attributes, "description");
			// The hint attribute must name a HintType constant exactly.
			AgentHint.HintType type = AgentHint.HintType.valueOf(typeStr);
			this.lastHint = new AgentHint(agentName,type,importance);
			if (null != description) {
				this.lastHint.setDescription(description);
			}
			this.lastPolicy.addHint(this.lastHint);
		
		} else if("property".equals(localName)) {
			
			String key = getString(attributes, "key");
			String val = getString(attributes,"value");
			// Only the innermost open container is checked, so a property directly inside
			// action-sequence, addActions or removeActions matches none of these branches and is
			// dropped.
			if(this.parsingStack.peek() == ParsingFocus.ACTION) {
				this.lastActionChange.setProperty(key, val);
			} else if(this.parsingStack.peek() == ParsingFocus.HINT) {
				this.lastHint.setProperty(key, val);
			} else if(this.parsingStack.peek() == ParsingFocus.CONDITION && this.lastCondition != null) {
				this.lastCondition.setProperty(key, val);
			}
			
		} else if("priority".equals(localName)) {

			String type = getString(attributes, "xsi:type");
			
			// Only SimpleNumericPriorityInfo is recognised, compared by the class's simple name;
			// other types leave the priority unchanged, and a missing or non-numeric
			// numericPriority becomes 0 through getInt.
			if(SimpleNumericPriorityInfo.class.getSimpleName().equals(type)) {
				int numPriority = getInt(attributes, "numericPriority");
				SimpleNumericPriorityInfo priority = new SimpleNumericPriorityInfo(numPriority);
				this.lastPolicy.setPriority(priority);
			}
			

		} else if ("placeholder".equals(localName)) {
			
			String type = getString(attributes, "type");
			// Limit 2 splits only at the first colon, so "condition:currentCellLocation" gives
			// ["condition", "currentCellLocation"] and any later colons stay in the second part.
			String[] placeholderParts = type.split(":", 2);
			// Deal with a condition placeholder
			if ("condition".equals(placeholderParts[0])) {
				ConditionIfc condition = this.handlePlaceholderCondition(placeholderParts[1]);
				this.lastPolicy.addCondition(condition);
			}
			
			// Set for every placeholder element whatever its type, so hasPlaceholders reports true
			// even when no condition was resolved.
			this.usedPlaceholders = true;
		}
		// Always pass on to the superclass
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Default behaviour is don't pop the parsing stack
		boolean stackRemoval = false;
		// Pops only for the six elements that push in startElement; policies, policy, property,
		// priority and placeholder push nothing, so popping for them would unbalance the stack.
		if("addActions".equals(localName)) {
			stackRemoval = true;
		} else if("removeActions".equals(localName)) {
			stackRemoval = true;
		} else if("condition".equals(localName)) {
			stackRemoval = true;
		} else if("action".equals(localName)) {
			stackRemoval = true;
			this.lastActionChange = null;
		}  else if("action-sequence".equals(localName)) {
			stackRemoval = true;
			this.lastActionSequence = null;		
		} else if("hint".equals(localName)) {
			stackRemoval = true;
			this.lastHint = null;
		}
		if (stackRemoval) {
			this.parsingStack.pop();
		}
		
		// Always pass on to the superclass
		super.endElement(uri, localName, qName);
	}

	/**
	 * Helper to get string attribute defaulting to null if not present or empty after trimming.
	 * 
	 * @return
	 *     Returns attribute's value or null.
	 */
	private static String getString(Attributes attributes, String name) {
		
		String s = attributes.getValue(name);
		if (null == s)
		{
			return null;
		}
		// Whitespace-only values count as absent: "  " trims to an empty string and yields null.
		s = s.trim();
		
		return (s.length() == 0 ? null : s);
	}

	/**
	 * Helper to get integer attribute defaulting to 0 if not present or parseable.
	 * 
	 * @return
	 *     Returns attribute's value or 0.
	 */
	private static int getInt(Attributes attributes, String name) {
		String v = getString(attributes, name);
		int i = 0;
		try
		{
			// parseInt also throws NumberFormatException for null, so "12" gives 12 while "abc" or
			// a missing attribute gives 0.
			i = Integer.parseInt(v);
		}
		catch (NumberFormatException e) {
			// leave as 0
		}
		
		return i;
	}
	
	/**
	 * Helper to get boolean attribute defaulting to false if not present.
	 * 
	 * @return
	 *     Returns attribute's value or false.
	 */
	private static Boolean getBoolean(Attributes attributes, String string) {
		String v = getString(attributes, string);
		// Boolean.valueOf(null) is false, so an absent attribute reads as false; the result is
		// boxed and unboxed by callers.
		return Boolean.valueOf(v);
	}

	/**
	 * Helper to get double attribute defaulting to null if not present or parseable.
	 * 
	 * @return
	 *     Returns attribute's value or null.
	 */
	private static Double getDouble(Attributes attributes, String name) {
		String v = getString(attributes, name);
		Double d = null;
		try
		{
			d = Double.valueOf(v);
		}
		catch (NumberFormatException e) {
			// leave as null
		}

		return d;
	}
	
	/**
	 * Handle resolving placeholders for condition elements.
	 * 
	 * @param type
	 *     Placeholder type following the "condition:" prefix.
	 * 
	 * @return
	 *     Returns ConditionIfc or null
	 */
	private ConditionIfc handlePlaceholderCondition(String type) {
		ConditionIfc cond = null;
		// Dealing with a current position placeholder
		if ("currentCellLocation".equals(type)) {
			// Get cell position data
			SmartSwitchApp app = (SmartSwitchApp) this.context.getApplicationContext();
			InputManager inputMgr = app.getInputManager();
			int cid = inputMgr.getMobileCellID();
			int lac = inputMgr.getMobileCellLAC();
			cond = new GsmCellLocationCondition(cid, lac);
			cond.setDescription("Cell ID " + cid + " & LAC " + lac);
		}
		// Any type other than currentCellLocation returns null.
		return cond;
	}
		
	/****************************************************************************/
	
	/**
	 * Part of the parsing stack, keeps track of what's being parsed on the stack.
	 */
	private static enum ParsingFocus
	{
		/**
		 * Values pushed by startElement for open container elements; the policy element itself is
		 * tracked through lastPolicy instead.
		 */
		ADD_ACTIONS,
		REM_ACTIONS,
		ACTION,
		ACTION_SEQ,
		CONDITION,
		HINT
	}
}
