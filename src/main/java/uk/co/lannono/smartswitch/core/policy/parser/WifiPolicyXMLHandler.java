/*
 * Turns a WiFi configuration document into three outputs read after parsing: generated Policy
 * objects for networks in policy mode, SSID-to-password entries for other networks, and lists of
 * SSIDs and policy IDs to remove. Each network, update and removal element is handled on its own
 * in startElement, with no nesting state, and endElement adds nothing. Policy IDs are the
 * WifiPolicyParser prefix plus the SSID, which lets a later update or removal name a generated
 * policy by its SSID alone.
 */
package uk.co.lannono.smartswitch.core.policy.parser;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.Policy;
import uk.co.lannono.smartswitch.core.policy.conditions.ConditionIfc;
import uk.co.lannono.smartswitch.core.policy.conditions.GsmCellLocationCondition;
import uk.co.lannono.smartswitch.core.policy.outputs.ExplicitAction;

/**
 * Parser for a XML document describing WiFi policies.
 * 
 * Example of Policy XML:
 *
 *     <?xml version="1.0"?>
 *     <wifi-policy>
       <update ssid="defgh" newMode="policy" oldMode="standalone" />
       <removal ssid="abcde" mode="standalone"/>
       <removal ssid="abcdf" mode="policy"/>
       <network ssid="yeohay" password="PASSWORD_PLACEHOLDER" mode="standalone" cid="1111" lac="2222" />
       <network ssid="defgh" password="PASSWORD_PLACEHOLDER" mode="policy" cid="9213" lac="127" />
 *     </wifi-policy>
 *
 */
class WifiPolicyXMLHandler extends DefaultHandler {
	
	/**
	 * Attribute, element and value names are matched case-sensitively against the document.
	 */
	private static final String ATTRIB_NET_CID = "cid";
	private static final String ATTRIB_NET_LAC = "lac";
	private static final String ATTRIB_NET_MODE = "mode";
	private static final String ATTRIB_NET_OLDMODE = "oldMode";
	private static final String ATTRIB_NET_NEWMODE = "newMode";
	private static final String ATTRIB_NET_PASS = "password";
	private static final String ATTRIB_NET_SSID = "ssid";
	private static final String ELEMENT_NETWORK = "network";
	private static final String ELEMENT_UPDATE = "update";
	private static final String ELEMENT_REMOVAL = "removal";
	private static final String VALUE_MODE_POLICY = "policy";
	private static final String VALUE_MODE_STANDALONE = "standalone";
	
	private Context context;
	/**
	 * These collections accumulate across the whole document, and the getters return them directly
	 * rather than copies.
	 */
	private List<Policy> allPolicies = new ArrayList<Policy>();
	
	private List<String> nonPolicySSIDsToRemove = new ArrayList<String>();
	private List<String> policyIDsToRemove = new ArrayList<String>();
	private Map<String, String> nonPolicyAdditions = new HashMap<String, String>();
	
	public WifiPolicyXMLHandler(Context context) {
		this.context = context;
	}
	
	public List<Policy> getPolicies() {
		return this.allPolicies;
	}
	
	public List<String> getNonPolicySSIDsToRemove() {
		return this.nonPolicySSIDsToRemove;
	}	
	
	public List<String> getPolicyIDsToRemove() {
		return this.policyIDsToRemove;
	}	
	
	public Map<String, String> getNonPolicyAdditions() {
		return this.nonPolicyAdditions;
	}	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if (ELEMENT_NETWORK.equals(localName)) {
			
			String modeStr = getString(attributes, ATTRIB_NET_MODE);
			String ssid = getString(attributes, ATTRIB_NET_SSID);
			String pass = getString(attributes, ATTRIB_NET_PASS);
			
			// Only the exact value "policy" selects a generated policy; any other mode, including
			// a missing one, is treated as a plain network.
			boolean isPolicy = VALUE_MODE_POLICY.equals(modeStr);
			if (isPolicy)
			{
				String lacStr = getString(attributes, ATTRIB_NET_LAC);
				String cidStr = getString(attributes, ATTRIB_NET_CID);
				
				// This is a configuration of a GSM cell policy
				int lac;
				int cid;
				try
				{
					// Integer.parseInt throws NumberFormatException for a missing or non-numeric
					// lac or cid; it is rethrown as SAXException, so the parse fails instead of
					// producing a policy without a cell condition.
					lac = Integer.parseInt(lacStr);
					cid = Integer.parseInt(cidStr);
				}
				catch (NumberFormatException e)
				{
					throw new SAXException(e);
				}
				
				Policy pol = new Policy("Generated WiFi Policy", this.context);
				// The ID ties the policy to its SSID, e.g. ssid defgh gives GenWifiPolSSID_defgh,
				// the same ID that update and removal build to remove it.
				pol.setID(WifiPolicyParser.POLICY_ID_PREFIX + ssid);
				ConditionIfc cond = new GsmCellLocationCondition(cid, lac);
				pol.addCondition(cond);
				
				// Make the action
				ChangeInfo change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.WIFI_NET_AUTH, ChangeInfo.ChangeState.NETWORK_AUTH);
				// The change carries the SSID and password as properties and is flagged for
				// reversal when the policy is removed.
				change.setProperty("ssid", ssid);
				change.setProperty("auth", pass);
				change.setReversedOnRemoval(true);
				ExplicitAction action = new ExplicitAction(change);
				action.setDescription("Authenticate " + ssid);
				pol.addApplicationAction(action);
				
				allPolicies.add(pol);
			}
			else
			{
				// This is a basic manual network
				this.nonPolicyAdditions.put(ssid, pass);
			}
			
		} else if(ELEMENT_UPDATE.equals(localName)) {
			
			String ssid = getString(attributes, ATTRIB_NET_SSID);
			String newModeStr = getString(attributes, ATTRIB_NET_NEWMODE);
			String oldModeStr = getString(attributes, ATTRIB_NET_OLDMODE);
			
			// Only a change into or out of policy mode is accepted: policy to anything else queues
			// the generated policy ID for removal, and anything else to policy queues the SSID for
			// removal from the plain list; equal modes, including both missing, throw the
			// unchecked IllegalArgumentException.
			boolean isPolicy = VALUE_MODE_POLICY.equals(newModeStr);
			boolean wasPolicy = VALUE_MODE_POLICY.equals(oldModeStr);
			if (wasPolicy && !isPolicy)
			{
				this.policyIDsToRemove.add(WifiPolicyParser.POLICY_ID_PREFIX + ssid);
			}
			else if (!wasPolicy && isPolicy)
			{
				this.nonPolicySSIDsToRemove.add(ssid);
			}
			else
			{
				throw new IllegalArgumentException("Can't be an update if mode hasn't changed");
			}
			
		} else if(ELEMENT_REMOVAL.equals(localName)) {

			String modeStr = getString(attributes, ATTRIB_NET_MODE);
			String ssid = getString(attributes, ATTRIB_NET_SSID);
			
			// Same split as for network: mode "policy" removes the prefixed policy ID, and any
			// other mode removes the bare SSID.
			boolean isPolicy = VALUE_MODE_POLICY.equals(modeStr);
			if (isPolicy)
			{
				this.policyIDsToRemove.add(WifiPolicyParser.POLICY_ID_PREFIX + ssid);
			}
			else
			{
				this.nonPolicySSIDsToRemove.add(ssid);
			}
			
		}
		// Always pass on to the superclass
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * No closing work is needed because no state spans elements.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Always pass on to the superclass
		super.endElement(uri, localName, qName);
	}
	
	// Gets a string attribute, or null if it is missing or empty after trimming
	private static String getString(Attributes attributes, String name) {
		
		String s = attributes.getValue(name);
		if (null == s)
		{
			return null;
		}
		// For example " abc " becomes "abc", and a value that is blank after trimming returns
		// null.
		s = s.trim();
		
		return (s.length() == 0 ? null : s);
	}
}
