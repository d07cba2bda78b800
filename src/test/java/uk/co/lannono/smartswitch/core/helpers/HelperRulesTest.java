/*
 * Checks CostHelper and PowerHelper against profiles set up through Profiles: the expected-result
 * band each gives, the on and off periods in milliseconds that go with it, and how a managed
 * profile expires, becomes unmanaged and reports success or failure. The helpers are built over
 * Host.app() and read the shared Prefs together with the recorded data and battery state, so each
 * Profiles call in a test changes what the next getter returns.
 */
package uk.co.lannono.smartswitch.core.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.CostHelper.CostTargetExpectedResult;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper.PowerTargetExpectedResult;

/**
 * The rules the widget, the dialogs, the notifications and the duty cycler rest on: the results
 * of CostHelper and PowerHelper, the on and off periods they give, and the expiry of a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest
{
	private static final long MINUTE = 60 * 1000L;

	private CostHelper cost;
	private PowerHelper power;

	@Before
	public void startApp()
	{
		// Startup work runs before the helpers are built over the app.
		Host.idle();
		cost = new CostHelper(Host.app());
		power = new PowerHelper(Host.app());
	}

	@Test
	public void costResultProjectsUseToTheEndDateAndSetsThePeriods() throws Exception
	{
		// 100 MB over ten days, one day in: the use so far is projected tenfold.
		Object[][] cases = {
			{5.0, CostTargetExpectedResult.SUCCESS, Long.MAX_VALUE, 0L},
			{9.5, CostTargetExpectedResult.WARN_LOW, MINUTE, 15 * MINUTE},
			{20.0, CostTargetExpectedResult.WARN_HIGH, MINUTE, 30 * MINUTE},
			{150.0, CostTargetExpectedResult.FAILURE, 0L, Long.MAX_VALUE},
		};
		// Each row gives MB used, the result, the on period and the off period; for example 9.5 MB
		// projects to 95 of 100: WARN_LOW, on for a minute and off for fifteen, while 150 MB is
		// already over: FAILURE, never on.
		for (Object[] c : cases)
		{
			Profiles.managedCost(100, (Double) c[0], 1, 9);
			assertEquals("used " + c[0], c[1], cost.getResult());
			assertEquals(c[2], cost.getOnPeriod());
			assertEquals(c[3], cost.getOffPeriod());
		}

		// A negative volume leaves no target, so the result is UNKNOWN: on for a minute, never
		// off.
		PrefsManager.getPrefs().setCostDataVolume(-1);
		assertEquals(CostTargetExpectedResult.UNKNOWN, cost.getResult());
		assertEquals(MINUTE, cost.getOnPeriod());
		assertEquals(0L, cost.getOffPeriod());
	}

	@Test
	public void powerResultProjectsTheLevelToTheTargetTimeAndSetsThePeriods()
	{
		Profiles.battery(50);
		// 50% now, 5 of 10 hours left: 1%/h ends at 45%, on target; 12%/h runs out, but the
		// minimum rate would still leave 47.5%.
		Profiles.managedPower(10, 5, 1);
		assertEquals(PowerTargetExpectedResult.SUCCESS, power.getResult());
		assertEquals(MINUTE, power.getOnPeriod());
		// The 9%/h needed, met by 12%/h on and 0.5%/h off: 3/8.5 of the on period off.
		assertEquals(MINUTE * 3 / 8.5, power.getOffPeriod(), 1000);
		Profiles.managedPower(10, 5, 12);
		// An average of 12%/h before the start gives WARN_HIGH.
		assertEquals(PowerTargetExpectedResult.WARN_HIGH, power.getResult());
		// No drop recorded or known before: no end of the battery in sight.
		Profiles.managedPower(10, 5, 0);
		assertEquals(Long.MAX_VALUE, power.getExpectedEndMsec());
		// 100 hours left: even the minimum rate drains the 50% first.
		Profiles.managedPower(120, 100, 12);
		assertEquals(PowerTargetExpectedResult.FAILURE, power.getResult());

		// On mains power no target applies: on for good, never off.
		Profiles.battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(PowerTargetExpectedResult.UNKNOWN, power.getResult());
		assertEquals(Long.MAX_VALUE, power.getOnPeriod());
		assertEquals(0L, power.getOffPeriod());

		Prefs prefs = PrefsManager.getPrefs();
		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_MINIMUM);
		// Minimum mode with no target date is also UNKNOWN.
		prefs.setPowerTargetDate(-1);
		assertEquals(PowerTargetExpectedResult.UNKNOWN, power.getResult());
	}

	@Test
	public void managedProfilesExpireAtTheirEndAndBecomeUnmanaged() throws Exception
	{
		Prefs prefs = PrefsManager.getPrefs();
		// 150 MB used of 100, ten days in and one left: not expired yet.
		Profiles.managedCost(100, 150, 10, 1);
		assertFalse(cost.isProfileExpired());
		// The end was 0.001 of a day, about 86 seconds, ago, so the profile has expired.
		Profiles.managedCost(100, 150, 10, -0.001);
		assertTrue(cost.isProfileExpired());
		// A profile in minimum mode never counts as expired.
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_MINIMUM);
		assertFalse(cost.isProfileExpired());
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_LIMITED);
		// The expiry is handled: the profile becomes unmanaged and is flagged expired, and 150 MB
		// over a 100 MB limit reads as failure.
		cost.handleExpiry();
		assertEquals(CostManagementConstants.COST_MODE_UNMANAGED, prefs.getCostMgmtMode());
		assertTrue(prefs.isCostProfileExpired());
		assertEquals("Failed", cost.getAimDisplayText());
		// 50 MB of 100 at expiry reads as success.
		Profiles.managedCost(100, 50, 10, -0.001);
		cost.handleExpiry();
		assertEquals("Success!", cost.getAimDisplayText());

		Profiles.battery(50);
		Profiles.managedPower(10, 1, 1);
		assertFalse(power.isProfileExpired());
		// The target time was 0.01 hours, 36 seconds, ago.
		Profiles.managedPower(10, -0.01, 1);
		assertTrue(power.isProfileExpired());
		power.handleExpiry();
		assertEquals(PowerManagementConstants.POWER_MODE_UNMANAGED, prefs.getPowerMgmtMode());
		assertEquals("Success!", power.getAimDisplayText());
	}
}
