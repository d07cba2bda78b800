package uk.co.lannono.smartswitch.core.policy.parser;

import android.content.Context;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parser for <policy id="x" name="name" description="description" priority="x">
 * content xml files. In practice an instance of PolicyXMLHandler will be used
 * but that is insulated from the actual use by this class.<br>
 * 
 * This class goes hand in hand with {@link PolicyXMLHandler} which does the
 * heavy lifting of parsing. These are separated to make the parser as easy to
 * understand as possible
 * 
 */
public class PolicyParser {

	private Context context;

	/**
	 * The handler used
	 */
	private PolicyXMLHandler policyHandler;

	/**
	 * Create a new Parser
	 * 
	 * @param context
	 */
	public PolicyParser(Context context) {
		this.context = context;
	}

	/**
	 * Parse the input
	 * 
	 * @param inputSource
	 * @throws SAXException
	 */
	public void parse(InputSource inputSource) throws SAXException {

		// All three checked failures are collected here so they leave as a single SAXException
		// that wraps the cause.
		Exception e = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
			disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
			// The handler is made fresh on each parse, so getPolicySet and hasPlaceholders report
			// only the latest input.
			policyHandler = new PolicyXMLHandler(context);
			xr.setContentHandler(policyHandler);
			// The features above must be set before this call. Setting them afterwards has no
			// effect on this input.
			xr.parse(inputSource);
		} catch (IOException e1) {
			e = e1;
		} catch (SAXException e2) {
			e = e2;
		} catch (ParserConfigurationException e3) {
			e = e3;
		}

		if (e != null) {
			e.printStackTrace();
			throw new SAXException("Failed", e); //$NON-NLS-1$
		}
	}

	/**
	 * Turn off a reader feature, ignoring readers which do not support it
	 */
	private static void disableFeature(XMLReader reader, String feature) {
		try {
			// A reader that does not know or support the feature throws a SAXException subclass.
			// That exception is ignored so the parse still goes ahead, with this setting left at
			// the reader's default.
			reader.setFeature(feature, false);
		} catch (SAXException ignored) {
		}
	}

	/**
	 * parse must have been called first. Until then policyHandler is null and this method and
	 * hasPlaceholders throw NullPointerException.
	 */
	public PolicySet getPolicySet() {
		return new PolicySet(policyHandler.getPolicies(),
				policyHandler.getIntegrationMode());
	}
	
	public boolean hasPlaceholders() {
		return policyHandler.hasPlaceholders();
	}
	
	public static enum PolicyIntegrationMode {
		/**
		 * All policies should be replaced by all contained in the set
		 */
		REPLACE_ALL,
		/**
		 * All contained policies should be merged with existing policies. Do not
		 * remove anything
		 */
		APPEND,
		/**
		 * For each of the policies contained in the set:
		 * If the name of any of the policies is the same as any already
		 * contained, remove this and all duplicated policies before adding the
		 * newly created policy.
		 * Do not change anything if there are no duplicates.
		 */
		MERGE_BY_NAME,
		/**
		 * For each of the policies contained in the set:
		 * If the ID of any of the policies is the same as any already
		 * contained, remove this and all duplicated policies before adding the
		 * newly created policy.
		 * Do not change anything if there are no duplicates. 
		 */
		MERGE_BY_ID;
		
		/**
		 * Utility method to map string identity to a PolicyIntegrationMode
		 * instance, where relevant
		 * 
		 * @param s
		 * @return
		 */
		public static PolicyIntegrationMode modeFromXMLString(String s) {
			// A null, unknown or differently cased value such as "mergebyid" falls through to
			// REPLACE_ALL. The literal-first equals calls do not throw on null.
			if ("replaceAll".equals(s)) {
				return PolicyIntegrationMode.REPLACE_ALL;
			}
			else if ("append".equals(s)) {
				return PolicyIntegrationMode.APPEND;
			}
			else if ("mergeByName".equals(s)) {
				return PolicyIntegrationMode.MERGE_BY_NAME;
			}
			else if ("mergeByID".equals(s)) {
				return PolicyIntegrationMode.MERGE_BY_ID;
			}
			else {
				return PolicyIntegrationMode.REPLACE_ALL;
			}
		}

	}

}
