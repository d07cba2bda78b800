/*
 * Tests the policy engine end to end. writePolicies writes the policy file, the app loads it on
 * the following Host.idle, and the test then changes device state through broadcasts, alarms or
 * shadows and checks the applied changes and their effects. When a policy has no condition to
 * trigger it, the test fires REEVALUATE_BEHAVIOUR to apply it. appliedTargets reduces the
 * service's applied changes to their targets, so they can be compared as sets.
 */
package uk.co.lannono.smartswitch.core.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.gui.PopupDialogActivity;
import uk.co.lannono.smartswitch.gui.toast.MessageToastActivity;
import uk.co.lannono.smartswitch.gui.toast.PolicyToastActivity;

/**
 * J18, J16 and J17: policies load from the policy file at start, apply and are removed through
 * the agents as their conditions change, and show their toasts and the roaming dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEngineJobsTest
{
	/** Authenticates the Office network on application and forgets it on removal. */
	private static final String OFFICE_ACTIONS = "<addActions><action target='WIFI_NET_AUTH' state='NETWORK_AUTH'><property key='ssid' value='Office'/>"
			+ "<property key='auth' value='secret'/></action></addActions>"
			+ "<removeActions><action target='WIFI_NET_AUTH' state='NETWORK_FORGET'><property key='ssid' value='Office'/></action></removeActions>";

	private final SmartSwitchApp app = Host.app();

	@Test
	public void policyFromTheFileAppliesWhileItsConditionHolds() throws Exception
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on, so the policy's disable action has something to change and its removal
		// can show Wi-Fi restored.
		wifi.setWifiEnabled(true);
		writePolicies("<policy name='Screen Off'><conditionList><condition xsi:type='SimpleCondition' target='DISPLAY_ACTIVE' value='false'/></conditionList>"
				+ "<addActions><action target='AIRPLANE_MODE' state='IRRELEVANT' reversalOnRemoval='true'/>"
				+ "<action target='WIFI_ENABLED' state='DISABLED' reversalOnRemoval='true'/></addActions></policy>"
				+ "<policy name='Office Wi-Fi'><conditionList><condition xsi:type='SimpleCondition' target='DISPLAY_ACTIVE' value='false'/>"
				// A condition of a type this app does not know is left out, with its properties.
				+ "<condition xsi:type='BluetoothCondition'><property key='device' value='Car'/></condition></conditionList>"
				+ OFFICE_ACTIONS + "</policy>");
		Host.idle();
		// Screen Off is found at index 1 of the loaded list, and nothing is applied while the
		// display is active.
		assertEquals("Screen Off", app.getCoreServiceConnection().getPolicyDisplayInfos().get(1).getTitle());
		assertTrue(app.getCoreServiceConnection().getAppliedChanges().isEmpty());

		// Screen off satisfies both policies; because the unknown Bluetooth condition is dropped,
		// Office Wi-Fi applies too and adds WIFI_NET_AUTH.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertEquals(Set.of(ChangeInfo.ChangeTarget.AIRPLANE_MODE, ChangeInfo.ChangeTarget.WIFI_ENABLED, ChangeInfo.ChangeTarget.WIFI_NET_AUTH), appliedTargets());
		assertFalse(wifi.isWifiEnabled());
		assertTrue(app.getInputManager().isWifiNetKnown("Office"));
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		// Airplane mode is set in system settings and announced by a broadcast; the default of
		// false makes a missing state extra fail the check.
		assertTrue(Host.broadcasts(Intent.ACTION_AIRPLANE_MODE_CHANGED).get(0).getBooleanExtra("state", false));

		// Screen on removes both policies: reversal restores Wi-Fi and airplane mode.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertEquals(Set.of(), appliedTargets());
		assertTrue(wifi.isWifiEnabled());
		// The policy's removal action, Drop Authentication, has run.
		assertFalse(app.getInputManager().isWifiNetKnown("Office"));
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		// The second airplane broadcast carries state false; here the default of true makes a
		// missing extra fail.
		assertFalse(Host.broadcasts(Intent.ACTION_AIRPLANE_MODE_CHANGED).get(1).getBooleanExtra("state", true));
	}

	@Test
	public void switchingPolicyInfluenceOffRemovesAppliedPolicies() throws Exception
	{
		writePolicies("<policy name='Office Wi-Fi'>" + OFFICE_ACTIONS + "</policy>");
		Host.idle();
		// A policy with no conditions applies on the next behaviour reevaluation, which this alarm
		// triggers.
		Host.fire(AlarmReason.REEVALUATE_BEHAVIOUR);
		assertTrue(app.getInputManager().isWifiNetKnown("Office"));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		settings.edit().putBoolean("policyInfluenceEnabled", false).commit();
		// The broadcast follows the commit, so the app reads the new value when it removes or
		// reapplies the policies.
		app.sendBroadcast(new Intent("SmartSwitch_Policy_Influence_Changed"));
		Host.idle();
		assertFalse(app.getInputManager().isWifiNetKnown("Office"));

		settings.edit().putBoolean("policyInfluenceEnabled", true).commit();
		app.sendBroadcast(new Intent("SmartSwitch_Policy_Influence_Changed"));
		Host.idle();
		assertTrue(app.getInputManager().isWifiNetKnown("Office"));
	}

	@Test
	public void policyToastAndAppToastWhenTheAppComesForward() throws Exception
	{
		// A toast action tied to the YouTube package, and a policy with the YOUTUBE toast ID whose
		// ACTIVE_APP condition lists two packages separated by a semicolon.
		writePolicies("<policy name='YouTube Toast'><addActions><action target='TOAST_ON_APP_SELECT' state='IRRELEVANT'>"
				+ "<property key='packageName' value='com.google.android.youtube'/><property key='title' value='Data Unavailable'/>"
				+ "<property key='message' value='No YouTube in your plan'/></action></addActions></policy>"
				+ "<policy name='YouTube' toastID='YOUTUBE'><conditionList>"
				+ "<condition xsi:type='SimpleCondition' target='ACTIVE_APP' value='com.android.browser;com.google.android.youtube'/>"
				+ "</conditionList></policy>");
		Host.idle();
		Host.fire(AlarmReason.REEVALUATE_BEHAVIOUR);
		try
		{
			// YouTube comes to the foreground: the process monitor reports it.
			Host.foreground("com.google.android.youtube");

			Map<String, Intent> started = new HashMap<String, Intent>();
			Host.waitFor("the app and policy toasts", () -> {
				// Drains every started activity on each poll, keyed by class name, until both
				// toasts have started; the order they start in does not matter.
				for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
				{
					started.put(i.getComponent().getClassName(), i);
				}
				return started.size() == 2;
			});
			Intent appToastIntent = started.get(MessageToastActivity.class.getName());
			MessageToastActivity appToast = Host.start(appToastIntent, MessageToastActivity.class);
			assertEquals("No YouTube in your plan", ((TextView) appToast.findViewById(R.id.ToastMessage)).getText().toString());
			Intent policyToastIntent = started.get(PolicyToastActivity.class.getName());
			PolicyToastActivity policyToast = Host.start(policyToastIntent, PolicyToastActivity.class);
			// The heading comes from the YOUTUBE toast ID, not from the policy's name.
			assertEquals("Video Streaming", ((TextView) policyToast.findViewById(R.id.ToastHeading)).getText().toString());
		}
		finally
		{
			// Disabling stops the process monitor's timer thread.
			app.getCoreServiceConnection().stop();
		}
	}

	@Test
	public void enteringRoamingWithPcrfAndMonitorAsksAndYesOpensRoamingSettings() throws Exception
	{
		writePolicies("<policy name='Roaming Guard'><addActions>"
				+ "<action target='ROAMING_ASSISTANCE' state='ROAMING_BLOCK_AND_MONITOR'/></addActions></policy>");
		// Data roaming is off, so entering roaming prompts about it.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
		Host.idle();
		Host.fire(AlarmReason.REEVALUATE_BEHAVIOUR);

		PopupDialogActivity dialog = enterRoaming(true);
		assertEquals("Data Roaming", ((TextView) dialog.findViewById(R.id.TitleText)).getText().toString());
		// OK opens the phone app's data roaming settings and finishes the dialog.
		dialog.findViewById(R.id.OKButton).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals("android.settings.DATA_ROAMING_SETTINGS", settings.getAction());
		assertEquals(new ComponentName("com.android.phone", "com.android.phone.Settings"), settings.getComponent());
		assertTrue(dialog.isFinishing());

		// Leaving and entering roaming again asks again; No opens nothing.
		enterRoaming(false);
		// Cancel starts nothing.
		enterRoaming(true).findViewById(R.id.CancelButton).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private PopupDialogActivity enterRoaming(boolean roaming)
	{
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setIsNetworkRoaming(roaming);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		Intent popup = shadowOf(app).getNextStartedActivity();
		// Leaving roaming must start no dialog, so there is nothing to return.
		if (!roaming)
		{
			assertNull(popup);
			return null;
		}
		// Host.start creates the activity from the intent, so its views can be read and clicked.
		return Host.start(popup, PopupDialogActivity.class);
	}

	private Set<ChangeInfo.ChangeTarget> appliedTargets() throws Exception
	{
		Set<ChangeInfo.ChangeTarget> targets = new HashSet<ChangeInfo.ChangeTarget>();
		for (ChangeInfo change : app.getCoreServiceConnection().getAppliedChanges())
		{
			targets.add(change.getTarget());
		}
		return targets;
	}

	/**
	 * Writes the policy file the app reads at start, in the format its writer uses.
	 */
	static void writePolicies(String policies) throws Exception
	{
		File file = PolicyStore.getPolicySDFile();
		// Parent directories are created before the write, which would fail without them.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), policies("replaceAll", policies));
	}

	/**
	 * A policies document with the integration mode.
	 */
	static String policies(String integration, String policies)
	{
		// The XML Schema instance namespace is declared so the conditions' xsi:type attributes
		// parse.
		return "<?xml version='1.0' encoding='UTF-8'?><policies xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' integration='"
				+ integration + "'>" + policies + "</policies>";
	}
}
