/*
 * Exercises the policy engine under Robolectric against the app from Host.app(). It covers
 * PolicyConflictResolver choosing between pre-applied effect workers, each condition type reading
 * shadowed device services, a Policy written by PolicyStore and read back by PolicyParser, and
 * policies downloaded from a LocalServer and merged through the core service connection. The
 * helpers at the end build single-change policies, ordered worker sets and serialised XML, so each
 * test states only its inputs and expected results. The download test leaves the policy file on
 * external storage holding whatever it integrated last.
 */
package uk.co.lannono.smartswitch.core.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;

import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.LocalServer;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeState;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeTarget;
import uk.co.lannono.smartswitch.core.policy.conditions.GsmCellLocationCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.LocationCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.SimpleCondition;
import uk.co.lannono.smartswitch.core.policy.conditions.SimpleCondition.ConditionType;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.core.policy.outputs.ActionSequence;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.core.policy.outputs.ExplicitAction;
import uk.co.lannono.smartswitch.core.policy.parser.PolicyParser;
import uk.co.lannono.smartswitch.gui.ToastHandler;

/**
 * The rules the policy engine rests on: conflict resolution, conditions, the policy file format
 * and the integration of downloaded policies.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest
{
	/**
	 * The single app instance that every test and helper reads device services and connections
	 * from.
	 */
	private final SmartSwitchApp app = Host.app();

	@Test
	public void conflictsGoToTheLowerPriorityNumberAndPriorityBeatsNone()
	{
		PolicyEffectWorker first = worker(1, change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED));
		PolicyEffectWorker ninth = worker(9, change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED));
		PolicyEffectWorker none = worker(null, change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED));
		PolicyEffectWorker scheduler = worker(null, change(ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeState.SCHEDULER_COLLECT));
		PolicyEffectWorker leaving = worker(5, change(ChangeTarget.AIRPLANE_MODE, ChangeState.ENABLED));

		// Two additions in conflict: priority 1 beats priority 9; others are untouched.
		PolicyConflictResolver resolver = new PolicyConflictResolver();
		// ninth is passed before first, so the outcome can't come from set order. Only the two
		// Wi-Fi changes clash, so scheduler keeps its place, and the removal of leaving has no
		// rival to block it.
		resolver.resolveConflicts(set(ninth, first, scheduler), set(), set(leaving));
		assertEquals(set(first, scheduler), resolver.getAcceptedAdditions());
		assertEquals(set(ninth), resolver.getRejectedAdditions());
		assertEquals(set(leaving), resolver.getAcceptedRemovals());

		// An applied policy without priority gives way to a new one with priority.
		resolver.resolveConflicts(set(ninth), set(none), set());
		// The same resolver is reused, so each call must replace the earlier result lists. These
		// exact-set checks would fail if anything from the first call stayed.
		assertEquals(set(ninth), resolver.getAcceptedAdditions());
		assertEquals(set(none), resolver.getRejectedCurrent());

		// An applied policy with the better priority stays; airplane mode on conflicts with Wi-Fi on.
		PolicyEffectWorker airplane = worker(2, change(ChangeTarget.AIRPLANE_MODE, ChangeState.ENABLED));
		// Both the priority-3 Wi-Fi-on worker and ninth clash with the applied airplane worker at
		// priority 2. Neither addition gets in, which makes the rejected count 2.
		resolver.resolveConflicts(set(ninth, worker(3, change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED))), set(airplane), set());
		assertEquals(set(airplane), resolver.getAcceptedCurrent());
		assertTrue(resolver.getAcceptedAdditions().isEmpty());
		assertEquals(2, resolver.getRejectedAdditions().size());

		// A policy that has lost is out: it wins against no other and is not accepted.
		PolicyEffectWorker second = worker(2, change(ChangeTarget.WIFI_ENABLED, ChangeState.DISABLED),
				change(ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeState.SCHEDULER_COLLECT));
		PolicyEffectWorker third = worker(3, change(ChangeTarget.SCHEDULER_REALTIME_MODE, ChangeState.SCHEDULER_DESPATCH));
		PolicyEffectWorker wifiOn = worker(1, change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED));
		// Trace: wifiOn at 1 beats second at 2 over Wi-Fi. Having lost, second's scheduler clash
		// with third then counts for nothing, and the last check requires second to be in neither
		// accepted list.
		resolver.resolveConflicts(set(third, second, wifiOn), set(), set());
		assertTrue(resolver.getAcceptedAdditions().contains(wifiOn));
		assertTrue(resolver.getRejectedAdditions().contains(second));
		assertFalse(resolver.getAcceptedAdditions().contains(second) || resolver.getAcceptedCurrent().contains(second));
	}

	@Test
	public void eachConditionTypeReadsTheDevice()
	{
		// ACTIVE_APP takes package names split by semicolons and holds when any of them is in the
		// foreground. With com.b in front, "com.a;com.b" holds and "com.a" does not.
		app.getInputManager().getServiceInputManager().setForegroundApplications(List.of("com.b"));
		assertTrue(simple(ConditionType.ACTIVE_APP, "com.a;com.b"));
		assertFalse(simple(ConditionType.ACTIVE_APP, "com.a"));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Boolean conditions compare the device state with the value string, so "false" holds
		// while Wi-Fi is off.
		assertTrue(simple(ConditionType.WIFI_ENABLED, "false"));
		assertFalse(simple(ConditionType.WIFI_ENABLED, "true"));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// WIFI_CONNECTED reads the active network, which must be connected and of TYPE_WIFI.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(simple(ConditionType.WIFI_CONNECTED, "true"));
		app.getInputManager().getServiceInputManager().setDisplayActive(false);
		assertTrue(simple(ConditionType.DISPLAY_ACTIVE, "false"));
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setIsNetworkRoaming(true);
		assertTrue(simple(ConditionType.IS_ROAMING, "true"));
		assertFalse(simple(ConditionType.IS_ROAMING, "false"));

		// Overnight ranges wrap midnight; the end minute itself is inside.
		TimeOfDayCondition night = new TimeOfDayCondition(22, 0, 6, 0);
		// 23:00 lies after the 22:00 start and 02:00 before the 06:00 end, so both fall in the
		// wrapped range, while noon is outside it.
		assertTrue(night.isSatisfied(app, at(23, 0)));
		assertTrue(night.isSatisfied(app, at(2, 0)));
		assertFalse(night.isSatisfied(app, at(12, 0)));
		TimeOfDayCondition day = new TimeOfDayCondition(9, 5, 17, 30);
		// 17:30 counts but 17:31 does not, and the description pads hours and minutes to two
		// digits.
		assertTrue(day.isSatisfied(app, at(17, 30)));
		assertFalse(day.isSatisfied(app, at(17, 31)));
		assertEquals("From 09:05 to 17:30", day.getDescription());

		// Location: the nearest point the reading allows must be inside the range.
		LocationCondition office = new LocationCondition(51.0, -1.5, 100, 50.0);
		// Until a GPS provider is enabled and has a last known fix there is no reading, and the
		// condition is false.
		assertFalse("no fix", office.isSatisfied(app));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Worked numbers: 0.0011 degrees of latitude is about 122 m. Less the 30 m accuracy that
		// leaves 92 m, which is within the 100 m range; with 10 m accuracy the nearest point is
		// 112 m away and fails.
		setLocation(locations, 51.0011, 30);
		assertTrue("about 122 m away, 30 m accuracy", office.isSatisfied(app));
		setLocation(locations, 51.0011, 10);
		assertFalse(office.isSatisfied(app));
		// At the centre itself, a 60 m accuracy still fails the 50.0 limit, so accuracy is checked
		// apart from distance.
		setLocation(locations, 51.0, 60);
		assertFalse("accuracy worse than required", office.isSatisfied(app));
		setLocation(locations, 51.74, 10);
		// A second condition centred on the fix shows that zero distance counts as inside.
		assertTrue("at the spot itself", new LocationCondition(51.74, -1.5, 100, 50.0).isSatisfied(app));

		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7, 42);
		shadowOf(telephony).setCellLocation(cell);
		// setLacAndCid takes the LAC first, while this condition takes cell ID 42 first and LAC 7
		// second. A different LAC alone is enough to fail it.
		assertTrue(new GsmCellLocationCondition(42, 7).isSatisfied(app));
		assertFalse(new GsmCellLocationCondition(42, 8).isSatisfied(app));
	}

	@Test
	public void policyFileRoundTripsThroughWriterAndParser() throws Exception
	{
		// One policy carries every part the format has: ID, disabled flag, toast, priority, each
		// condition type with descriptions, an action reversed on removal, a two-step firewall
		// sequence with a property, a removal action and an agent hint.
		Policy policy = new Policy("Everything", app);
		policy.setID("p1");
		policy.setEnabled(false);
		policy.setApplicationToastID(ToastHandler.PrebakedToastID.BROWSER);
		policy.setPriority(new SimpleNumericPriorityInfo(4));
		SimpleCondition simple = new SimpleCondition(ConditionType.WIFI_CONNECTED, "false");
		simple.setDescription("On mobile");
		policy.addCondition(simple);
		policy.addCondition(new TimeOfDayCondition(8, 15, 18, 45));
		LocationCondition location = new LocationCondition(51.5, -0.125, 250, 20.0);
		location.setDescription("Office");
		policy.addCondition(location);
		policy.addCondition(new GsmCellLocationCondition(9213, 127));
		ChangeInfo wifiOn = change(ChangeTarget.WIFI_ENABLED, ChangeState.ENABLED);
		wifiOn.setReversedOnRemoval(true);
		policy.addApplicationAction(new ExplicitAction(wifiOn));
		List<ChangeInfo> firewall = new ArrayList<ChangeInfo>();
		ChangeInfo mode = change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MODE);
		mode.setProperty("mode", "COMBINED_PRIORITY_BLACK");
		firewall.add(mode);
		firewall.add(change(ChangeTarget.MOBILE_DATA_FIREWALL, ChangeState.FIREWALL_MINIMAL));
		ActionSequence sequence = new ActionSequence(firewall);
		sequence.setTitle("Firewall");
		sequence.setDescription("Two steps");
		policy.addApplicationAction(sequence);
		ChangeInfo forget = change(ChangeTarget.WIFI_NET_AUTH, ChangeState.NETWORK_FORGET);
		forget.setProperty("ssid", "Office");
		forget.setDescription("Forget");
		policy.addRemovalAction(new ExplicitAction(forget));
		AgentHint hint = new AgentHint("Cost", AgentHint.HintType.PREFERRED_NETWORK, 0.5);
		hint.setProperty("ssid", "Office");
		hint.setDescription("Office Wi-Fi");
		policy.addHint(hint);

		// The policy is written as a set of one and parsed back from the same file. The file's
		// integration mode reads back as REPLACE_ALL.
		PolicyStore.writePolicyToSDCard(Set.of(policy));
		PolicyParser parser = new PolicyParser(app);
		parser.parse(new InputSource(new FileReader(PolicyStore.getPolicySDFile())));
		assertEquals(PolicyParser.PolicyIntegrationMode.REPLACE_ALL, parser.getPolicySet().getIntegrationMode());
		List<Policy> read = parser.getPolicySet().getPolicies();
		assertEquals(1, read.size());
		// Comparing the serialised XML of both policies checks every written field at once,
		// without needing an equals on Policy.
		assertEquals(xml(policy), xml(read.get(0)));
		assertEquals("p1", read.get(0).getID());

		// An expiry date with an offset is read in that offset.
		parser = new PolicyParser(app);
		parser.parse(new InputSource(new StringReader(PolicyEngineJobsTest.policies("replaceAll",
				"<policy name='Until' expiryDate='2030-01-01T12:00:00-1000'/>"))));
		// Worked numbers: 12:00 at an offset of minus ten hours is 22:00 UTC.
		assertEquals(Instant.parse("2030-01-01T22:00:00Z"), parser.getPolicySet().getPolicies().get(0).getExpiryDate().toInstant());
	}

	@Test
	public void downloadedPoliciesIntegrateByTheirMode() throws Exception
	{
		// The two stored policies, Alpha with ID a and Beta with ID b, form the set the downloads
		// are merged into. Idling lets the app take them in first.
		PolicyEngineJobsTest.writePolicies("<policy name='Alpha' id='a'/><policy name='Beta' id='b'/>");
		Host.idle();
		LocalServer server = new LocalServer();
		Uri uri = Uri.parse(server.url("/policy.xml"));
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM cell with LAC 127 and cell ID 9213 is what the placeholder later turns into a
		// condition.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(127, 9213);
		shadowOf(telephony).setCellLocation(cell);
		try
		{
			// append keeps both Alpha entries, the stored one and a2, and the shown list puts them
			// before Beta.
			server.serve("/policy.xml", PolicyEngineJobsTest.policies("append", "<policy name='Alpha' id='a2'/>"));
			assertEquals(List.of("Alpha", "Alpha", "Beta"), load(uri));
			// mergeByName swaps the stored Beta for the downloaded one with its Wi-Fi action, even
			// though the IDs b and b2 differ.
			server.serve("/policy.xml", PolicyEngineJobsTest.policies("mergeByName", "<policy name='Beta' id='b2'><addActions>"
					+ "<action target='WIFI_ENABLED' state='ENABLED'/></addActions></policy>"));
			assertEquals(List.of("Alpha", "Alpha", "Beta|Wi-Fi Enabled"), load(uri));
			// The download is parsed with the core service as context; its placeholder takes the current cell.
			server.serve("/policy.xml", PolicyEngineJobsTest.policies("mergeByID", "<policy name='Gamma' id='a'><conditionList>"
					+ "<placeholder type='condition:currentCellLocation'/></conditionList></policy>"));
			// mergeByID replaces the policy with ID a, the first Alpha, with Gamma, while a2 keeps
			// its Alpha title.
			assertEquals(List.of("Alpha", "Beta|Wi-Fi Enabled", "Gamma|Cell ID 9213 & LAC 127"), load(uri));
			// replaceAll drops everything that was stored, leaving only Delta.
			server.serve("/policy.xml", PolicyEngineJobsTest.policies("replaceAll", "<policy name='Delta'/>"));
			assertEquals(List.of("Delta"), load(uri));
		}
		finally
		{
			// Closing in finally stops the server even when an assertion above fails.
			server.close();
		}
		// Reading the file back shows the last integration was saved to storage as well as shown.
		PolicyParser saved = new PolicyParser(app);
		saved.parse(new InputSource(new FileReader(PolicyStore.getPolicySDFile())));
		assertEquals("Delta", saved.getPolicySet().getPolicies().get(0).getTitle());
	}

	private List<String> load(Uri uri) throws Exception
	{
		// Loads the URL through the core service, then flattens each shown policy into its title
		// followed by its condition and application action texts, joined by |. A policy with
		// neither shows as the bare title.
		app.getCoreServiceConnection().loadPolicyFromURL(uri);
		List<String> shown = new ArrayList<String>();
		for (PolicyDisplayInfo info : app.getCoreServiceConnection().getPolicyDisplayInfos())
		{
			StringBuilder text = new StringBuilder(info.getTitle());
			for (String line : info.getConditionText())
			{
				text.append('|').append(line);
			}
			for (String line : info.getApplicationActionText())
			{
				text.append('|').append(line);
			}
			shown.add(text.toString());
		}
		return shown;
	}

	private boolean simple(ConditionType type, String value)
	{
		// A fresh condition on each call reads the device state at that moment.
		return new SimpleCondition(type, value).isSatisfied(app);
	}

	private static Calendar at(int hour, int minute)
	{
		// Only hour and minute vary; the fixed date keeps the time checks apart from the day the
		// test runs.
		return new GregorianCalendar(2024, Calendar.MARCH, 5, hour, minute);
	}

	private static void setLocation(LocationManager locations, double latitude, float accuracy)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		// The longitude matches the conditions' -1.5, so only latitude and accuracy change the
		// distance.
		fix.setLongitude(-1.5);
		fix.setAccuracy(accuracy);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static ChangeInfo change(ChangeTarget target, ChangeState state)
	{
		// Every change made in these tests has the POLICY source.
		return new ChangeInfo(ChangeInfo.ChangeSource.POLICY, target, state);
	}

	private PolicyEffectWorker worker(Integer priority, ChangeInfo... changes)
	{
		// The title is "P" plus the priority, or "Pnull" when there is none. A null priority
		// leaves the policy with no priority set, which is the case that loses to any numbered
		// one.
		Policy policy = new Policy("P" + priority, app);
		if (priority != null)
		{
			policy.setPriority(new SimpleNumericPriorityInfo(priority));
		}
		for (ChangeInfo change : changes)
		{
			policy.addApplicationAction(new ExplicitAction(change));
		}
		// Each worker is pre-applied before any test hands it to the resolver.
		PolicyEffectWorker worker = policy.produceWorker();
		worker.preApply();
		return worker;
	}

	private static Set<PolicyEffectWorker> set(PolicyEffectWorker... workers)
	{
		// LinkedHashSet keeps the order given, so the resolver receives workers in the order the
		// test lists them.
		return new LinkedHashSet<PolicyEffectWorker>(List.of(workers));
	}

	private static String xml(Policy policy) throws Exception
	{
		// Serialises through Android's XmlSerializer into a string, which serves as the comparable
		// form of a Policy.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter out = new StringWriter();
		serializer.setOutput(out);
		policy.serialiseXML(serializer);
		serializer.flush();
		return out.toString();
	}
}
