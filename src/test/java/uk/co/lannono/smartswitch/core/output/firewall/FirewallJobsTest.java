/*
 * Checks the iptables commands the app's firewall produces by reading iptables.log, which holds
 * one line of arguments per iptables call. The first test drives the firewall through preferences
 * and cost mode, and it waits on the log because those scripts run on the app's own threads. The
 * other tests build an IptablesInterface directly, set a mobile mode and protocols, and read the
 * log right after applyRules returns. applied reads the log and then deletes it, so each call sees
 * only its own apply, and a missing log after applyRules shows that no script ran.
 */
package uk.co.lannono.smartswitch.core.output.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface.FirewallInterface;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface.FirewallMode;

/**
 * J28 firewall, then the rules its scripts are made of. Root is the run's stand-in su (stubs/su,
 * first on the PATH), and the scripts call the deployed stand-ins of the raw resources, whose
 * iptables logs each call's arguments to iptables.log in the cache: the lines read here.
 */
@RunWith(RobolectricTestRunner.class)
public class FirewallJobsTest
{
	private SmartSwitchApp app;
	private File log;

	@Before
	public void startApp()
	{
		app = Host.app();
		Host.idle();
		// The log is deleted after each read, so whether it exists shows whether a script has run
		// since then.
		log = new File(app.getCacheDir(), "iptables.log");
	}

	@Test
	public void minimalCostProfileWithRootWhitelistsMailXmppAndMqttOnMobileOnly() throws Exception
	{
		assertTrue("su must run: the test run puts stubs/ first on the PATH", app.isRooted());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// The firewall needs both this preference and root; minimum cost mode then selects the
		// mobile rules checked below.
		settings.edit().putBoolean("firewallAllowed", true).commit();
		PrefsManager.getPrefs().setCostMgmtMode(CostManagementConstants.COST_MODE_MINIMUM);
		app.getCoreServiceConnection().reevaluatePolicy();

		// The reject rule for incoming mobile traffic is awaited before the rest of the rule set
		// is checked.
		List<String> rules = awaitLog("-A ss-mobile-in -j ss-reject");
		// The mail ports, the 5222:5228 range and 1883 are each allowed in both directions on
		// mobile.
		for (String port : new String[] { "110", "143", "993", "25", "5222:5228", "1883" })
		{
			assertTrue(port, rules.contains("-A ss-mobile-out -p tcp --dport " + port + " -j RETURN"));
			assertTrue(port, rules.contains("-A ss-mobile-in -p tcp --sport " + port + " -j RETURN"));
		}
		// Web traffic stays blocked on mobile, and Wi-Fi gets no reject rule.
		assertFalse(rules.contains("-A ss-mobile-out -p tcp --dport 80 -j RETURN"));
		assertFalse(rules.contains("-A ss-wifi-out -j ss-reject"));
		// Incoming jumps match the incoming interface, outgoing ones the outgoing interface.
		assertTrue(rules.contains("-A ss-chain-in -i rmnet+ -j ss-mobile-in"));
		assertTrue(rules.contains("-A ss-chain-out -o rmnet+ -j ss-mobile-out"));
		assertTrue(rules.contains("-A ss-chain-in -i wlan+ -j ss-wifi-in"));
		// The app's own traffic is let through, not root's.
		int uid = app.getApplicationInfo().uid;
		assertTrue(uid > 0);
		assertTrue(rules.contains("-A ss-chain-out -m owner --uid-owner " + uid + " -j RETURN"));
		// The owner match is for outgoing packets only; incoming DHCP replies come from port 67.
		assertFalse(rules.contains("-A ss-chain-in -m owner --uid-owner " + uid + " -j RETURN"));
		assertTrue(rules.contains("-A ss-chain-in -p udp --sport 67 -j RETURN"));

		// Clearing the log first means the awaited flush lines come only from turning the firewall
		// off, and every line of that run must be a flush.
		log.delete();
		settings.edit().putBoolean("firewallAllowed", false).commit();
		for (String rule : awaitLog("-F ss-wifi-in"))
		{
			assertTrue(rule, rule.startsWith("-F "));
		}
	}

	@Test
	public void eachModeMakesItsMobileRules() throws Exception
	{
		// The expected mobile-out rules for each mode, in order, with one allowed protocol (POP3,
		// port 110) and one blocked (SMTP, port 25); the two combined modes differ in which list
		// comes first.
		String allowMail = "-A ss-mobile-out -p tcp --dport 110 -j RETURN";
		String blockSmtp = "-A ss-mobile-out -p tcp --dport 25 -j REJECT";
		String rejectRest = "-A ss-mobile-out -j ss-reject";
		Object[][] modes = {
			{ FirewallMode.OPEN, Collections.emptyList() },
			{ FirewallMode.CLOSED, Arrays.asList(rejectRest) },
			{ FirewallMode.WHITELIST, Arrays.asList(allowMail, rejectRest) },
			{ FirewallMode.BLACKLIST, Arrays.asList(blockSmtp) },
			{ FirewallMode.COMBINED_PRIORITY_BLACK, Arrays.asList(blockSmtp, allowMail, rejectRest) },
			{ FirewallMode.COMBINED_PRIORITY_WHITE, Arrays.asList(allowMail, blockSmtp) } };
		for (Object[] mode : modes)
		{
			// A new interface on each pass, so no rules or last-applied script carry over between
			// modes.
			IptablesInterface firewall = new IptablesInterface(app);
			firewall.setMobileMode((FirewallMode) mode[0]);
			firewall.addProtocol(true, FirewallInterface.MOBILE, FirewallProfiles.POP3);
			firewall.addProtocol(false, FirewallInterface.MOBILE, FirewallProfiles.SMTP);
			List<String> calls = applied(firewall);
			assertEquals(mode[0].toString(), mode[1], mobileOut(calls));
			// DNS stays open ahead of every mode
			assertTrue(calls.contains("-A ss-chain-out -p udp --dport 53 -j RETURN"));
		}
	}

	@Test
	public void closedOverrideWinsAndAnUnchangedScriptIsNotRunAgain() throws Exception
	{
		IptablesInterface firewall = new IptablesInterface(app);
		firewall.setMobileMode(FirewallMode.WHITELIST);
		firewall.addProtocol(true, FirewallInterface.MOBILE, FirewallProfiles.POP3);
		applied(firewall);

		// The closed override replaces the whitelist's rules with a single reject.
		firewall.setMobileOverrideMode(FirewallMode.CLOSED);
		assertEquals(Arrays.asList("-A ss-mobile-out -j ss-reject"), mobileOut(applied(firewall)));
		// Applying unchanged rules runs no script, so no log is written.
		firewall.applyRules();
		assertFalse(log.exists());

		// An open override brings back the underlying whitelist rules rather than opening
		// everything.
		firewall.setMobileOverrideMode(FirewallMode.OPEN);
		assertEquals(Arrays.asList("-A ss-mobile-out -p tcp --dport 110 -j RETURN", "-A ss-mobile-out -j ss-reject"),
				mobileOut(applied(firewall)));
	}

	@Test
	public void aNoisyIptablesDoesNotStallTheScriptAndAFailedOneIsRunAgain() throws Exception
	{
		IptablesInterface firewall = new IptablesInterface(app);
		firewall.setMobileMode(FirewallMode.CLOSED);
		// Deploying the tools puts the iptables script in the cache directory, where it can be
		// read and wrapped.
		firewall.deployTools();
		File iptables = new File(app.getCacheDir(), "iptables");
		String standIn = new String(Files.readAllBytes(iptables.toPath()));

		// Each call warns on standard error, more in all than a pipe holds.
		Files.write(iptables.toPath(), ("#!/bin/sh\nprintf '%4096s\\n' warning >&2\n" + standIn).getBytes());
		Thread apply = new Thread(firewall::applyRules);
		apply.start();
		// Waits at most 30 seconds; a thread still alive afterwards means the apply hung.
		apply.join(30000);
		assertFalse("the script never ended", apply.isAlive());
		assertTrue(Files.readAllLines(log.toPath()).contains("-A ss-mobile-in -j ss-reject"));
		log.delete();

		// A refused call fails the script; the same rules run again on the next apply.
		firewall.setMobileMode(FirewallMode.WHITELIST);
		firewall.addProtocol(true, FirewallInterface.MOBILE, FirewallProfiles.POP3);
		// An iptables that always exits with status 1 fails the script before anything is logged.
		Files.write(iptables.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
		firewall.applyRules();
		assertFalse(log.exists());
		// Once the original is restored, the same rules apply and are logged, showing that the
		// failed script was not recorded as applied.
		Files.write(iptables.toPath(), standIn.getBytes());
		assertTrue(applied(firewall).contains("-A ss-mobile-out -p tcp --dport 110 -j RETURN"));
	}

	/**
	 * Applies the rules and returns the iptables calls logged.
	 */
	private List<String> applied(IptablesInterface firewall) throws Exception
	{
		firewall.applyRules();
		List<String> calls = Files.readAllLines(log.toPath());
		// Deleting the log after each read keeps the lines of each apply separate.
		log.delete();
		return calls;
	}

	private static List<String> mobileOut(List<String> calls)
	{
		List<String> rules = new ArrayList<String>();
		for (String call : calls)
		{
			// Keeps only the appends to ss-mobile-out, in their logged order, so the mode
			// comparisons check order too.
			if (call.startsWith("-A ss-mobile-out"))
			{
				rules.add(call);
			}
		}
		return rules;
	}

	/**
	 * The app runs some scripts on threads of its own: waits until the log holds the line.
	 */
	private List<String> awaitLog(String line)
	{
		List<String> lines = new ArrayList<String>();
		// Re-reads the whole log on each poll, clearing the list first so it holds only the latest
		// contents; a missing log counts as not there yet.
		Host.waitFor("\"" + line + "\" in " + log, () -> {
			lines.clear();
			try
			{
				if (log.exists())
				{
					lines.addAll(Files.readAllLines(log.toPath()));
				}
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			return lines.contains(line);
		});
		return lines;
	}
}
