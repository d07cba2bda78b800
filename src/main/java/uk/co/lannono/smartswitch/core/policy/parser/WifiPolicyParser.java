package uk.co.lannono.smartswitch.core.policy.parser;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses XML describing WiFi networks into policies and network changes.
 */
public class WifiPolicyParser {

	/**
	 * Passed to each generated Policy.
	 */
	private Context context;
	/**
	 * This is replaced on every parse() call. All getters read from the latest handler, and they
	 * need parse() to have been called first.
	 */
	private WifiPolicyXMLHandler policyHandler;
	
	/**
	 * The policy ID is this prefix plus the SSID, e.g. "GenWifiPolSSID_defgh". Creation and
	 * removal both build IDs this way, so changing it leaves earlier generated policies unmatched.
	 */
	public static final String POLICY_ID_PREFIX = "GenWifiPolSSID_";

	/**
	 * Constructor.
	 * 
	 * @param context
	 *     Context required for some context-specific elements like ConditionIfc.
	 */
	public WifiPolicyParser(Context context) {
		this.context = context;
	}

	/**
	 * Attempts to parse an {@link InputSource} to a set of policies via a 
	 * {@link WifiPolicyXMLHandler}.
	 * 
	 * @param inSource
	 *     Input source to parse.
	 *     
	 * @throws SAXException
	 *     If parsing fails.
	 */
	public void parse(InputSource inSource) throws SAXException {

		Exception error = null;
		// Parse the file...
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			try {
				// This stops the document from pulling in outside files or URLs through entity
				// declarations while it is parsed.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Feature not supported by this parser; carry on
			}
			this.policyHandler = new WifiPolicyXMLHandler(this.context);
			xr.setContentHandler(this.policyHandler);

			/* Parse the XML data. */
			xr.parse(inSource);
		} catch (IOException e) {
			error = e;
		} catch (SAXException e) {
			error = e;
		} catch (ParserConfigurationException e) {
			error = e;
		}

		if (null != error) {
			error.printStackTrace();
			// Parse failures of these three kinds leave here as one SAXException, with the
			// original cause attached.
			throw new SAXException("Failed", error);
		}
	}
	
	/**
	 * Get complete policy set.
	 * 
	 * @return
	 *     Get complete policy set.
	 */
	public PolicySet getPolicySet() {
	
		// The generated policies carry IDs built from POLICY_ID_PREFIX, so they are merged by ID.
		return new PolicySet(this.policyHandler.getPolicies(), PolicyParser.PolicyIntegrationMode.MERGE_BY_ID);
	}
		
	/**
	 * Get list of SSID names to be removed from non-GSM configured list.
	 * 
	 * @return
	 *     Get list of non-policy SSIDs to be removed.
	 */
	public List<String> getNonPolicySSIDsToRemove() {
		
	
		return this.policyHandler.getNonPolicySSIDsToRemove();
		
	}
	
	/**
	 * Get list of policy IDs to be removed from PM.
	 * 
	 * @return
	 *     Get list of policy IDs to be removed.
	 */
	public List<String> getPolicyIDsToRemove() {
		
	
		return this.policyHandler.getPolicyIDsToRemove();
		
	}
	
	/**
	 * Get complete list of SSIDs & passwords to commission.
	 * 
	 * @return
	 *     Get list of non-policy SSID additions.
	 */
	public Map<String, String> getNonPolicyAdditions() {
		
	
		return this.policyHandler.getNonPolicyAdditions();
		
	}
	
}
