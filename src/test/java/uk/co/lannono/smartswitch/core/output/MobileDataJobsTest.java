/*
 * Drives the app's mobile data switching against a TelephonyCarriersProvider registered for the
 * telephony authority, which holds three APN rows, with a simulated SIM operator; each test checks
 * both the APN rows and the input manager's view of data. Setup registers the provider, inserts
 * the rows, allows APN changes and seeds 600 mobile bytes of traffic. setCostProfile then writes a
 * limited cost profile. endCyclerPeriod makes the duty cycler's pending switch time already past,
 * so the next reevaluation moves to its next phase without waiting on the real clock. nacCycler
 * reaches the cycler held by the network access controller, so a test can drive the app's own
 * instance rather than a new one.
 */
package uk.co.lannono.smartswitch.core.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.DAY;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTrafficStats;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.TelephonyCarriersProvider;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.LocalServer;
import uk.co.lannono.smartswitch.core.output.CostAndBatteryDutyCycler.CPDCRequest;

/**
 * J20 duty cycling of mobile data and J29 mobile data through the APNs, then the duty cycler's
 * rules. The SIM is operator 23410 with two APNs; a row of operator 23415 is never touched.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDataJobsTest
{
	/**
	 * The content URI the provider is registered under in setup; apnRows counts rows here by their
	 * numeric column.
	 */
	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	/**
	 * Milliseconds in a minute: the cycler's on period is one of these and its off period thirty,
	 * and both are asserted to within 5000 ms.
	 */
	private static final long MINUTE = 60 * 1000L;

	private SmartSwitchApp app;

	@Before
	public void startAppWithSimAndApns()
	{
		app = Host.app();
		Host.idle();
		// Must come before the inserts below, since the resolver has no provider for the telephony
		// authority until it is registered.
		Robolectric.setupContentProvider(TelephonyCarriersProvider.class, "telephony");
		// Two rows of the SIM's operator and one of another, so the tests can show that only the
		// SIM operator's rows move.
		for (int numeric : new int[] { 23410, 23410, 23415 })
		{
			ContentValues row = new ContentValues();
			row.put("numeric", numeric);
			app.getContentResolver().insert(CARRIERS, row);
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23410");
		// APN changes are allowed for every test; the permission test turns this same key off to
		// show that the rows are then left alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("apnChangeEnabled", true).commit();
		// 600 mobile bytes used so far of the profile's day
		ShadowTrafficStats.setMobileRxBytes(400);
		ShadowTrafficStats.setMobileTxBytes(200);
	}

	@Test
	public void managedCostProfileCyclesMobileDataByAlarm() throws Exception
	{
		// Fires the data tracking alarm and turns the screen off, so usage is recorded and no
		// active display holds data on indefinitely.
		Host.fire(AlarmReason.DATA_TRACKING);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		// 600 of 1000 bytes used half way through: expected 1200, a Warning (High) result
		setCostProfile(1000);
		long now = new Date().getTime();
		// Usage of 600 is below the expected 1200, so reevaluation starts an on period: data stays
		// enabled and an RTC alarm is set one minute ahead to reevaluate the duty cycler.
		app.getCoreServiceConnection().reevaluatePolicy();
		assertTrue(app.getInputManager().isMobileDataEnabled());
		ScheduledAlarm alarm = Host.alarm(AlarmReason.REEVALUATE_DUTY_CYCLER);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(now + MINUTE, alarm.triggerAtTime, 5000);

		// Expiring the on period and firing the alarm turns data off, which here means both
		// SIM-operator rows are renumbered to 9999999; the next alarm is thirty minutes out, for
		// the off period.
		endCyclerPeriod(nacCycler());
		now = new Date().getTime();
		Host.fire(AlarmReason.REEVALUATE_DUTY_CYCLER);
		assertFalse(app.getInputManager().isMobileDataEnabled());
		assertEquals(2, apnRows(9999999));
		assertEquals(now + 30 * MINUTE, Host.alarm(AlarmReason.REEVALUATE_DUTY_CYCLER).triggerAtTime, 5000);

		// Expiring the off period turns data back on, and the two rows return to operator 23410.
		endCyclerPeriod(nacCycler());
		Host.fire(AlarmReason.REEVALUATE_DUTY_CYCLER);
		assertTrue(app.getInputManager().isMobileDataEnabled());
		assertEquals(2, apnRows(23410));
	}

	@Test
	public void removedChangesLeaveMobileDataAsTheUserHadIt() throws Exception
	{
		// Mobile data the user had off stays off when the managed cost profile ends.
		CoreServiceConnection core = app.getCoreServiceConnection();
		// Data is off before the cost profile is set, so the check after switching to unmanaged
		// shows the cycler's changes are reverted to the user's state rather than forced on.
		app.getOutputManager().setMobileDataEnabled(false);
		setCostProfile(1000);
		core.reevaluatePolicy();
		PrefsManager.getPrefs().setCostMgmtMode(CostManagementConstants.COST_MODE_UNMANAGED);
		core.reevaluatePolicy();
		assertFalse(app.getInputManager().isMobileDataEnabled());

		// and when a policy that turns it off, undone on removal, is disabled.
		try (LocalServer server = new LocalServer())
		{
			server.serve("/policies.xml", "<policies xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' integration='replaceAll'>"
					+ "<policy name='Data Off' enabled='false'><addActions><action target='MOBILE_DATA_ENABLED' state='DISABLED' reversalOnRemoval='true'/>"
					+ "</addActions></policy></policies>");
			// The load runs inside the try so the server is still up; the policy list is read
			// after the server closes.
			core.loadPolicyFromURL(Uri.parse(server.url("/policies.xml")));
		}
		// replaceAll integration replaces the stored policies, so the first entry is the
		// downloaded Data Off policy.
		int dataOff = core.getPolicyDisplayInfos().get(0).getPolicyID();
		// Off again just before: an earlier run's APN manager puts the APNs back when it is collected.
		app.getOutputManager().setMobileDataEnabled(false);
		// Enabling the policy applies its one action; disabling it removes that change, and with
		// reversalOnRemoval data goes back to the off state it had before, not on.
		core.enableOrDisablePolicy(dataOff, true);
		assertEquals(1, core.getAppliedChanges().size());
		core.enableOrDisablePolicy(dataOff, false);
		assertTrue(core.getAppliedChanges().isEmpty());
		assertFalse(app.getInputManager().isMobileDataEnabled());
	}

	@Test
	public void mobileDataOffAndOnMovesTheSimOperatorsApns()
	{
		// Turning data off renumbers only the SIM operator's two rows to 9999999, leaves the 23415
		// row alone, and saves 23410 as the original APN so that turning data on can restore it.
		app.getOutputManager().setMobileDataEnabled(false);
		assertEquals(0, apnRows(23410));
		assertEquals(2, apnRows(9999999));
		assertEquals(1, apnRows(23415));
		assertEquals(23410, PrefsManager.getPrefs().getOriginalAPN());
		assertFalse(app.getInputManager().isMobileDataEnabled());

		// Turning data on moves the rows back and clears the saved operator to -1.
		app.getOutputManager().setMobileDataEnabled(true);
		assertEquals(2, apnRows(23410));
		assertEquals(0, apnRows(9999999));
		assertEquals(-1, PrefsManager.getPrefs().getOriginalAPN());
	}

	@Test
	public void apnsStayWithoutPermissionAndReturnToTheirOperatorAfterASimChange()
	{
		// With APN changes disallowed, turning data off leaves the rows unchanged.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("apnChangeEnabled", false).commit();
		app.getOutputManager().setMobileDataEnabled(false);
		assertEquals(2, apnRows(23410));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("apnChangeEnabled", true).commit();
		// Data is turned off with the 23410 SIM, then the SIM changes to 23415. The input manager
		// then reports data on, and disabling again returns the two renumbered rows to 23410,
		// renumbers the new SIM's single row and records 23415 as the original.
		app.getOutputManager().setMobileDataEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("23415");
		assertTrue(app.getInputManager().isMobileDataEnabled());
		app.getAPNManager().disableDataConnection();
		assertEquals(2, apnRows(23410));
		assertEquals(1, apnRows(9999999));
		assertEquals(23415, PrefsManager.getPrefs().getOriginalAPN());
	}

	@Test
	public void shorterOnPeriodAndLongerOffPeriodWin() throws Exception
	{
		// A new cycler, not the controller's one, whose reevaluate results are read directly
		// instead of being applied.
		CostAndBatteryDutyCycler cycler = cyclerOffScreen();
		setCostProfile(1000);
		// Charging: the power side wants data on indefinitely and no off time
		app.getInputManager().getServiceInputManager().setCharging(true);
		cycler.startManagingCost();
		cycler.startManagingPower();
		long now = new Date().getTime();

		// Cost asks for an on period, while power, when charging, asks for data on with no off
		// time; the shorter on period wins, so the next off time is one minute away.
		assertEquals(CPDCRequest.ENABLE_FOR_PERIOD, cycler.reevaluate());
		assertEquals(now + MINUTE, cycler.getNextOffTime(), 5000);
		endCyclerPeriod(cycler);
		// After that period ends, cost's 30 minute off period beats power's none, and while data
		// is off there is no pending off time.
		assertEquals(CPDCRequest.DISABLE_FOR_PERIOD, cycler.reevaluate());
		assertEquals(now + 30 * MINUTE, cycler.getNextOnTime(), 5000);
		assertNull(cycler.getNextOffTime());

		// With only power managed, its indefinite on request is returned once the expired period
		// is reevaluated.
		cycler.stopManagingCost();
		endCyclerPeriod(cycler);
		assertEquals(CPDCRequest.ENABLE_INDEF, cycler.reevaluate());
	}

	@Test
	public void noOnTimeMeansNoPreferenceAndTheScreenKeepsDataOn() throws Exception
	{
		CostAndBatteryDutyCycler cycler = cyclerOffScreen();
		// Before either side is managed, reevaluate returns null.
		assertNull(cycler.reevaluate());
		// 600 bytes used of 100: the target is exceeded, so cost wants no on time
		setCostProfile(100);
		app.getInputManager().getServiceInputManager().setCharging(true);
		cycler.startManagingCost();
		cycler.startManagingPower();
		// With the target exceeded, the result is DONT_CARE even while charging; an active display
		// then gives ENABLE_INDEF.
		assertEquals(CPDCRequest.DONT_CARE, cycler.reevaluate());

		app.getInputManager().getServiceInputManager().setDisplayActive(true);
		assertEquals(CPDCRequest.ENABLE_INDEF, cycler.reevaluate());
	}

	private CostAndBatteryDutyCycler cyclerOffScreen() throws Exception
	{
		// Records are updated so the cycler sees the 600 bytes from setup, and the display is set
		// off so it does not force data on, before the cycler is built.
		app.getHistoryManager().getDataUsageMonitorConnection().updateRecords();
		app.getInputManager().getServiceInputManager().setDisplayActive(false);
		return new CostAndBatteryDutyCycler(app);
	}

	/**
	 * A managed cost profile as the wizard stores it: a day into a two-day span, counted from 0
	 * bytes.
	 */
	private static void setCostProfile(long bytes)
	{
		Prefs prefs = PrefsManager.getPrefs();
		long now = new Date().getTime();
		prefs.startBulkUpdate();
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_LIMITED);
		prefs.setCostStartDate(now - DAY);
		prefs.setCostEndDate(now + DAY);
		prefs.setCostDataVolume(bytes);
		prefs.setCostUsageBytesAtStart(0);
		prefs.finishBulkUpdate();
	}

	/**
	 * The cycler times its periods with java.util.Date, the host's clock, which a test can't move:
	 * its next switch time is set back instead, as if the period had run out.
	 */
	private static void endCyclerPeriod(CostAndBatteryDutyCycler cycler) throws Exception
	{
		// Only a time that is already set is moved, to 1 ms after the epoch, so a null meaning no
		// pending switch stays null, which the assertNull checks rely on.
		for (String name : new String[] { "nextOnTime", "nextOffTime" })
		{
			Field time = CostAndBatteryDutyCycler.class.getDeclaredField(name);
			time.setAccessible(true);
			if (time.get(cycler) != null)
			{
				time.set(cycler, 1L);
			}
		}
	}

	/**
	 * The duty cycler the app's network access controller runs, which it keeps to itself.
	 */
	private CostAndBatteryDutyCycler nacCycler() throws Exception
	{
		NetworkAccessController nac = app.getOutputManager().getNetworkAccessController();
		// cpdc is a private field read by reflection, so this name must match the controller's
		// field.
		Field held = NetworkAccessController.class.getDeclaredField("cpdc");
		held.setAccessible(true);
		return (CostAndBatteryDutyCycler) held.get(nac);
	}

	private int apnRows(int numeric)
	{
		// The numeric value goes straight into the selection, so the count is of rows with exactly
		// that operator number.
		try (Cursor rows = app.getContentResolver().query(CARRIERS, null, "numeric = " + numeric, null, null))
		{
			return rows.getCount();
		}
	}
}
