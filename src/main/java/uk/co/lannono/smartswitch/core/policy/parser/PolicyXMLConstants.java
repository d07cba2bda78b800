/*
 * Names the elements, attributes and type values of the XML policy format, which serialisers such
 * as ActionSequence and AgentHint share. It also offers one helper that writes a string map as a
 * run of property elements. Element names come first, then general attribute names, then attribute
 * groups for location, GSM cell and time-of-day conditions, then the condition type names.
 */
package uk.co.lannono.smartswitch.core.policy.parser;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Constants used in the XML policy format.
 * 
 */
@SuppressWarnings("javadoc")
public class PolicyXMLConstants {

	public static final String ELEMENT_PLACEHOLDER = "placeholder";

	public static final String ELEMENT_POLICIES = "policies";
	public static final String ELEMENT_POLICY = "policy";
	public static final String ELEMENT_PRIORITY = "priority";
	public static final String ELEMENT_CONDITION = "condition";
	public static final String ELEMENT_CONDITION_LIST = "conditionList";
	public static final String ELEMENT_ACTION = "action";
	/**
	 * ActionSequence wraps its changes in this element.
	 */
	public static final String ELEMENT_ACTION_SEQ = "action-sequence";
	public static final String ELEMENT_ADD_ACTIONS = "addActions";
	public static final String ELEMENT_REM_ACTIONS = "removeActions";
	public static final String ELEMENT_HINT_LIST = "agentHints";
	/**
	 * AgentHint writes one such element per hint, with agentName, hint, description and importance
	 * attributes.
	 */
	public static final String ELEMENT_HINT = "hint";
	/**
	 * serialiseProperties writes one of these for each map entry, with key and value attributes.
	 */
	public static final String ELEMENT_PROPERTY = "property";

	public static final String ATTRIB_ENABLED = "enabled";
	public static final String ATTRIB_EXPIRY_DATE = "expiryDate";
	public static final String ATTRIB_INTEGRATION_MODE = "integration";
	public static final String ATTRIB_POLICY_ID = "id";
	public static final String ATTRIB_NUM_PRIORITY = "numericPriority";
	public static final String ATTRIB_NAME = "name";
	public static final String ATTRIB_DESCRIPTION = "description";
	public static final String ATTRIB_CONDITION_VALUE = "value";
	public static final String ATTRIB_CONDITION_TARGET = "target";
	public static final String ATTRIB_XSI_TYPE = "xsi:type";
	public static final String ATTRIB_TYPE = "type";
	public static final String ATTRIB_ACTION_STATE = "state";
	/**
	 * ATTRIB_CONDITION_TARGET and ATTRIB_ACTION_TARGET share the text target, so the same
	 * attribute name serves both conditions and actions.
	 */
	public static final String ATTRIB_ACTION_TARGET = "target";
	public static final String ATTRIB_ACTION_REVERSAL = "reversalOnRemoval";
	public static final String ATTRIB_HINT_AGENT_NAME = "agentName";
	public static final String ATTRIB_HINT_HINT = "hint";
	public static final String ATTRIB_HINT_IMPORTANCE = "importance";
	public static final String ATTRIB_PROP_KEY = "key";
	public static final String ATTRIB_PROP_VALUE = "value";
	public static final String ATTRIB_TOAST_ID = "toastID";

	// Location condition values.
	public static final String ATTRIB_LOCATION_LON = "longitude";
	public static final String ATTRIB_LOCATION_LAT = "latitude";
	/**
	 * These attribute names carry their unit, metres, in the text itself.
	 */
	public static final String ATTRIB_LOCATION_RANGE = "rangeMetres";
	public static final String ATTRIB_LOCATION_ACC = "requiredAccMetres";

	// Gsm Location condtion values.
	public static final String ATTRIB_GSM_LOC_CELLID = "cid";
	public static final String ATTRIB_GSM_LOC_LAC = "lac";
	
	// TimeOfDay values
	public static final String ATTRIB_TIME_START_HOUR = "startHour";
	public static final String ATTRIB_TIME_START_MINUTE = "startMinute";
	public static final String ATTRIB_TIME_END_HOUR = "endHour";
	public static final String ATTRIB_TIME_END_MINUTE = "endMinute";

	// Condition types
	public static final String TYPE_CONDITION_SIMPLE = "SimpleCondition";
	public static final String TYPE_CONDITION_LOCATION  = "LocationCondition";
	public static final String TYPE_CONDITION_TIME_OF_DAY = "TimeOfDayCondition";
	public static final String TYPE_CONDITION_GSM_CELL_LOCATION = "GsmCellLocationCondition";
	
	/**
	 * Helper method to serialise properties
	 * 
	 * @param s
	 *            the XML serializer
	 * @param properties
	 *            the set of properties
	 * @throws IOException
	 */
	public static void serialiseProperties(XmlSerializer s,
			Map<String, String> properties) throws IOException {
		// A null or empty map writes nothing. Otherwise entries are written in the map's iteration
		// order, which has no fixed order for a HashMap such as the one AgentHint passes.
		if (properties != null && properties.size() != 0) {

			for (Map.Entry<String, String> entry : properties.entrySet()) {
				// Each entry becomes a property element with no children. For example, key iface
				// and value wlan0 give key="iface" value="wlan0" on that element.
				s.startTag("",
						PolicyXMLConstants.ELEMENT_PROPERTY);
				s.attribute("",
						PolicyXMLConstants.ATTRIB_PROP_KEY, entry.getKey());
				s.attribute("",
						PolicyXMLConstants.ATTRIB_PROP_VALUE, entry.getValue());
				s.endTag("",
						PolicyXMLConstants.ELEMENT_PROPERTY);
			}

		}
	}
}
