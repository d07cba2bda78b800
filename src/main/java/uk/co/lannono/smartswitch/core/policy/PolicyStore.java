/*
 * Loads, builds and saves the app's policy set, whose single persistent copy is the policy.xml
 * file under the smartswitch folder of external storage. Every call to getPolicies reads and
 * parses that file again through PolicyParser, with no cache. A parse that resolved placeholders
 * is written straight back as re-serialised XML. Policies fetched from a URI are downloaded as
 * text and parsed; only a successful parse saves that text over the same file, so the next
 * getPolicies sees it. A fixed set of example policies can also be built in memory without
 * touching storage, and all failures are printed and turned into null or false rather than thrown.
 */
package uk.co.lannono.smartswitch.core.policy;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.output.firewall.FirewallProfiles;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface;
import uk.co.lannono.smartswitch.core.policy.conditions.LocationCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.SimpleCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionSequence;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.core.policy.outputs.ExplicitAction;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyParser;
import uk.co.lannono.smartswitch.core.policy.parser.PolicySet;
import uk.co.lannono.smartswitch.core.policy.parser.WifiPolicyParser;
import uk.co.lannono.smartswitch.gui.ToastHandler;

public class PolicyStore {

    /**
     * Handed to every parser and example Policy this store creates.
     */
    private Context context;
    
    private static final String TAG = PolicyStore.class.getSimpleName();
    
    public PolicyStore(final Context context, PolicyManager owner) {
        this.context = context;
    }

    /**
     * Returns a new PolicySet built from the current file on each call, or null when the file is
     * missing or fails to parse.
     */
    public PolicySet getPolicies() {
    	// Read from the SD card XML file
    	return readPoliciesFromSDCard();
    }
    
    /**
     * Builds seven example policies fresh on each call without reading or writing storage; list
     * order follows the order of the produce calls.
     */
    public List<Policy> generatePoliciesInMemory() {
        List<Policy> results = new ArrayList<Policy>();
        results.add(produceDummyBrowserPolicy());
        results.add(produceDummyLocationPolicy());
        results.add(produceDummySchedulingPolicy1());
        results.add(produceDummySchedulingPolicy2());
        results.add(produceDummyTimeBasedPolicy());
        results.add(produceDummyCellularPolicy());
        results.add(produceDummyYouTubePolicy());
        
        return results;
    }
    
    /**
     * Returns null on any failure, including a missing file, because every exception is caught and
     * only printed.
     */
    private PolicySet readPoliciesFromSDCard() {
    	
		PolicyParser parser = new PolicyParser(context);
		PolicySet result = null;
		try (FileReader reader = new FileReader(getPolicySDFile())) {  // DON'T BOTHER WITH POSSIBILITY STORAGE IS UNAVAILABLE
			InputSource input = new InputSource(reader);
			parser.parse(input);
			
			result = parser.getPolicySet();
			// Placeholders were resolved while parsing, so write the completed policies back
			if (parser.hasPlaceholders()) {
				// Copying into a HashSet collapses policies that are equal under Policy's equals
				// and hashCode before the file is rewritten.
				Set<Policy> writeSet = new HashSet<Policy>();
				writeSet.addAll(result.getPolicies());
				writePolicyToSDCard(writeSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }

   
    /**
     * Round-trips the file through the parser and serialiser, replacing its text with the XML that
     * each Policy's serialiseXML produces.
     */
    public void writePoliciesToSDCard() {
		PolicySet stored = getPolicies();
		// A missing or unreadable policy file leaves nothing to write back.
		if (stored == null)
			return;
		Set<Policy> policies = new HashSet<Policy>();
		policies.addAll(stored.getPolicies());
		writePolicyToSDCard(policies);
    }

    private Policy produceDummyTimeBasedPolicy() {
        Policy policy = new Policy("Time Based Policy", context);
        // Overnight
        TimeOfDayCondition c1 = new TimeOfDayCondition(0,0,6,0);
        policy.addCondition(c1);
        // And our screen must be off!
        SimpleCondition c2 = new SimpleCondition(SimpleCondition.ConditionType.DISPLAY_ACTIVE, Boolean.toString(false));
        c2.setDescription("Display Off");
        policy.addCondition(c2);
        // The action is to switch airplane mode on, reversed when the policy is removed
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.AIRPLANE_MODE, ChangeInfo.ChangeState.IRRELEVANT);
        a1Change.setReversedOnRemoval(true);
        ExplicitAction a1 = new ExplicitAction(a1Change);
        a1.setDescription("Radios Off");
        policy.addApplicationAction(a1);
        
        return policy;
    }
    
    /**
     * Adds only a hint and a toast and no explicit action, so this policy changes no device
     * setting directly.
     */
    private Policy produceDummyBrowserPolicy() {
        Policy policy = new Policy("Browser Policy", context);
        // Browser Active
        SimpleCondition c1 = new SimpleCondition(SimpleCondition.ConditionType.ACTIVE_APP, "com.android.browser");
        c1.setDescription("Browser Active");
        policy.addCondition(c1);
        // The action is to hint that we will have a high data requirement
        AgentHint h1 = new AgentHint(null, AgentHint.HintType.HIGH_DATA_VOLUME, 1.0);
        h1.setDescription("Typical internet usage");
        policy.addHint(h1);
        // Attach toast
        policy.setApplicationToastID(ToastHandler.PrebakedToastID.BROWSER);
        
        return policy;
    }

    private Policy produceDummyYouTubePolicy() {
        Policy policy = new Policy("YouTube Policy", context);
        // YouTube Active
        SimpleCondition c1 = new SimpleCondition(SimpleCondition.ConditionType.ACTIVE_APP, "com.google.android.youtube");
        c1.setDescription("YouTube Active");
        policy.addCondition(c1);
        // Turn on wifi - this will revert when we stop
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.WIFI_ENABLED, ChangeInfo.ChangeState.ENABLED);
        a1Change.setReversedOnRemoval(true);
        ExplicitAction a1 = new ExplicitAction(a1Change);
        a1.setDescription("Enable Wi-Fi");
        policy.addApplicationAction(a1);
        // Attach toast
        policy.setApplicationToastID(ToastHandler.PrebakedToastID.YOUTUBE);
        return policy;
    }
    
    /**
     * The two firewall changes go into one ActionSequence so they are titled and added as a single
     * action, while the toast change gets its own ExplicitAction.
     */
    private Policy produceDummyCellularPolicy() {
        Policy policy = new Policy("Mobile Data Policy", context);
        // Using mobile data
        SimpleCondition c1 = new SimpleCondition(SimpleCondition.ConditionType.WIFI_CONNECTED, Boolean.toString(false));
        c1.setDescription("Using Mobile Data");
        policy.addCondition(c1);
        
        List<ChangeInfo> components = new ArrayList<ChangeInfo>();        
        
        // Firewall us in low-ish data mode
        ChangeInfo a0Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.MOBILE_DATA_FIREWALL, ChangeInfo.ChangeState.FIREWALL_MODE);
        a0Change.setReversedOnRemoval(true);
        a0Change.setProperty("mode", IptablesInterface.FirewallMode.COMBINED_PRIORITY_BLACK.toString()); 
        components.add(a0Change);
        // Fiddle the lists
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.MOBILE_DATA_FIREWALL, ChangeInfo.ChangeState.FIREWALL_CONFIGURE);
        a1Change.setReversedOnRemoval(true);
        a1Change.setProperty("blacklistApps", "com.google.android.youtube");
        a1Change.setProperty("blacklistUsers", "media");
        // The protocol whitelist is flattened into one string through ProtocolInfo.serialiseList
        // so it can be stored like the other string properties.
        List<IptablesInterface.ProtocolInfo> allowProts = new ArrayList<IptablesInterface.ProtocolInfo>();
        allowProts.addAll(FirewallProfiles.getEmailProtocols());
        allowProts.addAll(FirewallProfiles.getWebProtocols());
        allowProts.add(FirewallProfiles.XMPP);
        allowProts.add(FirewallProfiles.MQTT);
        a1Change.setProperty("whitelistProtocols", IptablesInterface.ProtocolInfo.serialiseList(allowProts));
        components.add(a1Change);

        // Now wrap it all in a sequence
        ActionSequence seq = new ActionSequence(components);
        seq.setTitle("Firewall: Allow Web & Email\nFirewall: Block YouTube App");
        
        
        // Option 2: Display a toast if user runs YouTube 
        ChangeInfo a2Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.TOAST_ON_APP_SELECT, ChangeInfo.ChangeState.IRRELEVANT);
        a2Change.setProperty("packageName", "com.google.android.youtube");
        a2Change.setProperty("title", "Data Unavailable");
        a2Change.setProperty("message", "Sorry! Your data plan does not allow YouTube access.");
        // The toast change is appended to components as well as being wrapped in its own action
        // below.
        components.add(a2Change);
        ExplicitAction a2 = new ExplicitAction(a2Change);
        a2.setDescription("YouTube: No Data In Plan");
        policy.addApplicationAction(a2);
        
        // Added after the toast action, so the application actions are held toast first, then the
        // firewall sequence.
        policy.addApplicationAction(seq);
        return policy;
    }
    
    /**
     * Pairs an application action that stores credentials for the SSID with a removal action that
     * forgets the same SSID, alongside a hint preferring that network.
     */
    private Policy produceDummyLocationPolicy() {
        Policy policy = new Policy("Location-Based Policy", context);
        LocationCondition c1 = new LocationCondition(51.000057220458984, -1.5206940174102783, 500.0, 500.0);
        c1.setDescription("Location is Head Office");
        policy.addCondition(c1);
        // The action is to hint use of AppNet network
        AgentHint h1 = new AgentHint(null, AgentHint.HintType.PREFERRED_NETWORK, 1.0);
        h1.setProperty("interface", "wifi");
        h1.setProperty("ssid", "AppNetOnAir");
        h1.setDescription("AppNetOnAir Wi-Fi Network");
        policy.addHint(h1);
        // Now we add provisioning actions - when the condition exists
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.WIFI_NET_AUTH, ChangeInfo.ChangeState.NETWORK_AUTH);
        a1Change.setProperty("ssid", "AppNetOnAir");
        a1Change.setProperty("auth", "YOUR_WIFI_PASSWORD");
        ExplicitAction a1 = new ExplicitAction(a1Change);
        a1.setDescription("Authenticate AppNet");
        policy.addApplicationAction(a1);
        // On removal, forget the network
        ChangeInfo a2Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.WIFI_NET_AUTH, ChangeInfo.ChangeState.NETWORK_FORGET);
        a2Change.setProperty("ssid", "AppNetOnAir");
        ExplicitAction a2 = new ExplicitAction(a2Change);
        a2.setDescription("Remove AppNet Authentication");
        policy.addRemovalAction(a2);
        
        return policy;
    }

    /**
     * Has no conditions, only two scheduler actions and a numeric priority.
     */
    private Policy produceDummySchedulingPolicy1() {
        final Policy policy = new Policy("Scheduling Active", context);
        
        // Despatch realtime traffic
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeInfo.ChangeState.SCHEDULER_DESPATCH);
        ExplicitAction a1 = new ExplicitAction(a1Change);
        policy.addApplicationAction(a1);
        
        // Collect delayable traffic
        ChangeInfo a2Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeInfo.ChangeState.SCHEDULER_COLLECT);
        ExplicitAction a2 = new ExplicitAction(a2Change);
        policy.addApplicationAction(a2);
        
        // Under SimpleNumericPriorityInfo.compareTo, which puts higher numbers first, this 98
        // orders after the Hold policy's 99.
        final SimpleNumericPriorityInfo priority = new SimpleNumericPriorityInfo(98);
        policy.setPriority(priority);
        
        return policy;
    }

    /**
     * Uses the same targets as the Active policy but collects realtime and rejects delayable
     * traffic; its 99 compares ahead of 98.
     */
    private Policy produceDummySchedulingPolicy2() {
        final Policy policy = new Policy("Scheduling Hold", context);
        
        // Collect realtime traffic
        ChangeInfo a1Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeInfo.ChangeState.SCHEDULER_COLLECT);
        ExplicitAction a1 = new ExplicitAction(a1Change);
        policy.addApplicationAction(a1);
        
        // Reject delayable traffic
        ChangeInfo a2Change = new ChangeInfo(ChangeInfo.ChangeSource.POLICY, ChangeInfo.ChangeTarget.SCHEDULER_DELAYABLE_MODE, ChangeInfo.ChangeState.SCHEDULER_REJECT);
        ExplicitAction a2 = new ExplicitAction(a2Change);
        policy.addApplicationAction(a2);
        
        final SimpleNumericPriorityInfo priority = new SimpleNumericPriorityInfo(99);
        policy.setPriority(priority);
        
        return policy;
    }

	/**
	 * A failed download gives a null page, so parsePoliciesFromXMLString hits a
	 * NullPointerException on page.getBytes inside its try, returns null and writes nothing.
	 */
	public PolicySet getPoliciesFromURI(Uri uri) {		
		String page = getXMLPageFromURI(uri);
		PolicySet results = parsePoliciesFromXMLString(context, page);
		return results;
	}
	
	/**
	 * Returns the parser itself for the caller to query; unlike getPoliciesFromURI it never writes
	 * to storage.
	 */
	public WifiPolicyParser buildUsingWifiPolicyFromURI(Uri uri) {		
		String page = getXMLPageFromURI(uri);
		
		WifiPolicyParser parser = new WifiPolicyParser(context);
		try {
			InputStream is = new ByteArrayInputStream(page.getBytes("UTF-8")); 
			InputSource input = new InputSource(is);
			parser.parse(input);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null page from a failed download, yields null instead of a
			// partly filled parser.
			parser = null;
		}
		return parser;
	}
	
	// Downloads the page at the given URI as a string; null on failure
	private static String getXMLPageFromURI(Uri uri){  
        String url = uri.toString();  
       
        // Create an instance of HttpClient.
        HttpClient httpclient = new DefaultHttpClient();  
        // Declared outside the try so the finally block can close it on every path.
        BufferedReader in = null;  
        try {  
           
           String result = "";  
            
           // Create a method instance.
           HttpGet get = new HttpGet(url);  
            
           // Execute the method.
            HttpResponse response = httpclient.execute(get);  
            in = new BufferedReader  
            (new InputStreamReader(response.getEntity().getContent()), 8192);          
           
            StringBuffer sb = new StringBuffer("");  
            String line = "";  
            // readLine strips line endings, so each line is re-terminated with the platform
            // separator and the text always ends with one; lines "a" and "b" give "a\nb\n" on
            // Android.
            String NL = System.getProperty("line.separator"); 
            while (true) {
            	line = in.readLine(); 
            	if (line == null) break;
                sb.append(line + NL); 
            }  
            in.close();
            result = sb.toString(); 
            httpclient.getConnectionManager().shutdown();  
            return result;  
        } 
        catch(ClientProtocolException e) {  
           e.printStackTrace();
        }  
        catch(IOException e){  
           e.printStackTrace();
        }  
        finally {  
           if (in != null) {  
              try {  
                 in.close();  
              }   
              catch(IOException e) {  
                 e.printStackTrace();  
              }  
           }  
        }  
        // Reached only after an exception was caught and printed.
        return null;
	}
	
	/**
	 * Saves the raw downloaded text, not re-serialised policies, and only when parsing produced a
	 * PolicySet, so a page that fails to parse never overwrites the stored file.
	 */
	private static PolicySet parsePoliciesFromXMLString(Context context, String page) {
		PolicyParser parser = new PolicyParser(context);
		PolicySet results = null;
		try {
			InputStream is = new ByteArrayInputStream(page.getBytes("UTF-8")); 
			InputSource input = new InputSource(is);
			parser.parse(input);
			results = parser.getPolicySet();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (results != null) {
			// This actually successfully parsed the new policies, so write
			// the retrieved page to the SDcard as "policy.xml"
			boolean written = writePolicyToSDCard(page);
			if (!written) {
				SSLogger.error(TAG, "Couldn't write policy to SD");
			}
		}
		return results;
	}

	/**
	 * The result of delete is ignored, so a missing file is not reported.
	 */
	public static void deleteSDCardPolicy() {
		File pFile = getPolicySDFile();
		pFile.delete();
	}
	
	/**
	 * Builds the whole document in a StringWriter first, so the file is opened only after every
	 * policy has serialised; an IOException during serialisation returns false and leaves the
	 * stored file untouched.
	 */
	public static boolean writePolicyToSDCard(Set<Policy> policies) {
		XmlSerializer serializer	= Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
		    serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", true);

		    serializer.startTag("", "policies");

		    // Namespace declarations are emitted as ordinary attributes with an empty namespace
		    // rather than through setPrefix.
		    serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		    serializer.attribute("", "xmlns:policy", "http://nowhere/policy policy.xsd");
		    serializer.attribute("", "xsi:noNamespaceSchemaLocation", "policy.xsd");
		    serializer.attribute("", "integration", "replaceAll");

		    // HashSet iteration order is unspecified, so the order of policies in the file can
		    // change between writes.
		    for (Policy p : policies) {
		    	p.serialiseXML(serializer);
		    }
		    
		    serializer.endTag("", "policies");
		    serializer.endDocument();
		    return writePolicyToSDCard(writer.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
    /**
     * FileWriter truncates any existing file, so the page fully replaces it; an IOException
     * returns false.
     */
    private static boolean writePolicyToSDCard(String page) {
    	File pFile = getPolicySDFile();
		// Creates the smartswitch folder on first write, without which FileWriter would fail with
		// FileNotFoundException.
		if (!pFile.getParentFile().exists()) {
			pFile.getParentFile().mkdirs();
		}
    	
		boolean success;
    	try {
       	 FileWriter writer = new FileWriter(pFile);
			BufferedWriter out = new BufferedWriter(writer);
			out.write(page);
			out.close();
			success = true;
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Only builds the path and checks neither that external storage is mounted nor that the file
	 * exists; every read, write and delete in this class goes through it.
	 */
	public static File getPolicySDFile() {
		File root = Environment.getExternalStorageDirectory();    
		File ssDir = new File (root, "smartswitch");
		File policyFile = new File(ssDir, "policy.xml");
		return policyFile;	
	}

}
