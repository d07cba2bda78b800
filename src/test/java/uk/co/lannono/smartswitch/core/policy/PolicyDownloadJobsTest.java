/*
 * Exercises the core service's download and upload calls against a LocalServer that is started
 * before each test and closed after it. Each load is followed by Host.idle so the service's work
 * completes. The results are then read back from the service, WifiManager and NotificationManager.
 * The scan test instead waits on the server for the body that was posted.
 */
package uk.co.lannono.smartswitch.core.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.LocalServer;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * J19: policies and Wi-Fi policies are fetched from a URL through the bound core service, and
 * Wi-Fi scans are published to one, against a local web server.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyDownloadJobsTest
{
	private SmartSwitchApp app;
	private CoreServiceConnection core;
	private LocalServer server;

	@Before
	public void start() throws Exception
	{
		app = Host.app();
		Host.idle();
		core = app.getCoreServiceConnection();
		server = new LocalServer();
	}

	@After
	public void stop()
	{
		server.close();
	}

	@Test
	public void downloadedPoliciesAreMergedAppliedAndNotified() throws Exception
	{
		// Demo policies are restored first so the count before the download is known; the download
		// must add exactly one.
		core.restoreDemoPolicies();
		int before = core.getPolicyDisplayInfos().size();

		core.loadPolicyFromURL(Uri.parse(server.url("/policies.xml")));
		Host.idle();

		List<String> titles = new ArrayList<String>();
		for (PolicyDisplayInfo info : core.getPolicyDisplayInfos())
		{
			titles.add(info.getTitle());
		}
		assertEquals(before + 1, titles.size());
		// Both the new Remote Policy and the existing Browser Policy must be present, a merge
		// rather than a replacement, with the downloaded hint applied and a notification shown.
		assertTrue(titles.toString(), titles.contains("Remote Policy") && titles.contains("Browser Policy"));
		List<String> hints = new ArrayList<String>();
		for (AgentHint hint : core.getAppliedHints())
		{
			hints.add(hint.getDescription());
		}
		assertTrue(hints.toString(), hints.contains("Remote hint"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(manager).getAllNotifications())
		{
			// String.valueOf turns a missing text into the string "null" instead of failing.
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(texts.toString(), texts.contains("Policies updated"));
	}

	@Test
	public void wifiPolicyGeneratesCellPoliciesAndConfiguresNetworks() throws Exception
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration old = new WifiConfiguration();
		old.SSID = "\"oldnet\"";
		// An existing network that the file's removal entry must delete.
		wifi.addNetwork(old);
		server.serve("/wifi.xml", "<wifi-policy>"
				+ "<removal ssid=\"oldnet\" mode=\"standalone\"/>"
				+ "<network ssid=\"homenet\" password=\"secret\" mode=\"standalone\"/>"
				+ "<network ssid=\"worknet\" password=\"secret2\" mode=\"policy\" cid=\"9213\" lac=\"127\"/>"
				+ "</wifi-policy>");

		core.loadWifiPolicyUpdates(Uri.parse(server.url("/wifi.xml")));
		Host.idle();

		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration conf : wifi.getConfiguredNetworks())
		{
			ssids.add(conf.SSID + "/" + conf.preSharedKey);
		}
		// Only homenet remains: oldnet is removed, and worknet, in policy mode, is not configured
		// directly but becomes a generated policy.
		assertEquals(List.of("\"homenet\"/\"secret\""), ssids);
		List<String> titles = new ArrayList<String>();
		for (PolicyDisplayInfo info : core.getPolicyDisplayInfos())
		{
			titles.add(info.getTitle() + ": " + String.join(",", info.getConditionText()));
		}
		// The generated policy for the policy-mode network is the only one listed.
		assertEquals(1, titles.size());
		assertTrue(titles.toString(), titles.get(0).startsWith("Generated WiFi Policy"));
	}

	@Test
	public void wifiScanIsPublished() throws Exception
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("cafe", "00:11:22:33:44:55", "[WPA2-PSK]", -60, 2412)));

		core.scanAndPublishWifiInfo(Uri.parse(server.url("/scans")));

		// Blocks until the server records a POST to /scans and returns its body.
		String post = server.await("POST /scans");
		assertTrue(post, post.contains("<wifi-scan-log timestamp=")
				&& post.contains("<scan-result ssid=\"cafe\" bssid=\"00:11:22:33:44:55\" capabilities=\"[WPA2-PSK]\" frequency=\"2412\" level=\"-60\" />"));
	}
}
