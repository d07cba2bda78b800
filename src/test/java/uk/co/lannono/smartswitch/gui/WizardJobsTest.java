/*
 * Walks the cost and power wizards step by step as a user would. Each run starts from a fresh home
 * dashboard and follows every started intent with Host.start. Every activity built this way is
 * recorded in steps, so that finish can check that Finish closed all wizard steps. Presses go
 * through next and swipe, which both return the next step. The tests then read the values Prefs
 * stored and wait, bounded, for the core service's background re-evaluation to apply or remove the
 * expected change. Invalid entries go through refused, which expects the validation dialog and no
 * change of step.
 */
package uk.co.lannono.smartswitch.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.HOUR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.helpers.Profiles;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.gui.costwizard.ManagedCostConclusionActivity;
import uk.co.lannono.smartswitch.gui.costwizard.MinimalCostConclusionActivity;
import uk.co.lannono.smartswitch.gui.costwizard.SetTargetCostActivity;
import uk.co.lannono.smartswitch.gui.costwizard.SetTariffCostActivity;
import uk.co.lannono.smartswitch.gui.powerwizard.MinimalPowerConclusionActivity;

/**
 * J7 and J8: the cost and power wizards, from the dashboards' Wizard buttons to Finish.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardJobsTest
{
	/**
	 * Every activity built through started during one test, in order. JUnit makes a new instance
	 * for each test, so the list never carries steps from one test into another.
	 */
	private final List<Activity> steps = new ArrayList<Activity>();

	@Test
	public void costWizardManagedByPriceStoresProfileAndDutyCycles() throws Exception
	{
		// Drains pending startup work before the traffic counters are moved.
		Host.idle();
		// 2.5 MB of mobile data since the app started, recorded at the app's data-tracking alarm.
		ShadowTrafficStats.setMobileRxBytes((int) TrafficStats.getMobileRxBytes() + 2000000);
		ShadowTrafficStats.setMobileTxBytes((int) TrafficStats.getMobileTxBytes() + 500000);
		// Firing the alarm records the new counters: 2,000,000 bytes received plus 500,000 sent
		// gives the 2,500,000 later expected as usage at start.
		Host.fire(AlarmReason.DATA_TRACKING);
		Activity step = wizardFrom(CostDashboardActivity.class);
		// Index 1 of the method list is the managed path, which leads to a second list of target
		// kinds.
		Host.choose(step, R.id.cost_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		Host.choose(step, R.id.cost_method_list, 0);
		// Index 0 picks a price target, and a leftward swipe moves forward just as Next does,
		// landing on the tariff step.
		step = swipe(step, true);
		assertTrue(step instanceof SetTariffCostActivity);
		// A tariff of 0 units and 10 hundredths is later stored as a rate of 0.10.
		setPrice(step, "0", "10");
		step = next(step, R.id.wiz_next_button);
		// A spend of 5.00 at 0.10 gives the 50MB shown: 5.00 / 0.10 = 50.
		setPrice(step, "5", "00");
		assertEquals("50MB", text(step, R.id.TargetDataText));
		// Swiping right goes back to the tariff step, which must still show the 0 and 10 entered.
		step = swipe(step, false);
		assertEquals("0", ((EditText) step.findViewById(R.id.LargeUnitTextField)).getText().toString());
		assertEquals("10", ((EditText) step.findViewById(R.id.SmallUnitTextField)).getText().toString());
		step = next(step, R.id.wiz_next_button);
		assertTrue(step instanceof SetTargetCostActivity);
		// Passing through the tariff step again keeps the target and its 50MB figure.
		assertEquals("50MB", text(step, R.id.TargetDataText));
		step = next(step, R.id.wiz_next_button);

		// The end date is three days ahead. It is set in two dialogs, date and then time, and each
		// is confirmed.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 3);
		step.findViewById(R.id.date_set_button).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		confirm();
		step.findViewById(R.id.time_set_button).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
		confirm();
		end.set(Calendar.HOUR_OF_DAY, 9);
		end.set(Calendar.MINUTE, 30);
		// Only hours and minutes are shown, so the expected value is formatted the same way.
		assertEquals(new SimpleDateFormat("HH:mm").format(end.getTime()), text(step, R.id.time_text));
		// Taken just before the last Next, so the stored start date can be bounded from below.
		long before = System.currentTimeMillis();
		step = next(step, R.id.wiz_next_button);
		assertTrue(step instanceof ManagedCostConclusionActivity);

		Prefs prefs = PrefsManager.getPrefs();
		// Mode and target mode equal the list positions chosen, 1 and then 0. The 50 MB target is
		// stored in bytes as 50 * 1024 * 1024 = 52,428,800.
		assertEquals(1, prefs.getCostMgmtMode());
		assertEquals(0, prefs.getCostTargetMode());
		assertEquals(0.10f, prefs.getCostTariffRate(), 0.001f);
		assertEquals(5f, prefs.getCostTargetSpend(), 0.001f);
		assertEquals(50L * 1024 * 1024, prefs.getCostDataVolume());
		assertTrue(prefs.getCostStartDate() >= before);
		// Compared to the minute, because only hours and minutes were picked, while end still
		// carries the seconds it was created with.
		assertEquals(minute(end.getTimeInMillis()), minute(prefs.getCostEndDate()));
		assertEquals(2500000, prefs.getCostUsageBytesAtStart());
		// Storing the profile makes the core add a mobile-data duty cycle. It is applied in the
		// background, hence the wait.
		awaitChange(ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_COST, true);
		finish(step);
	}

	@Test
	public void powerWizardManagedStoresTargetAndDutyCycles() throws Exception
	{
		Host.idle();
		// The recorded battery history gives the first power step the figures it displays.
		batteryHistory();
		Activity step = wizardFrom(PowerDashboardActivity.class);
		Host.choose(step, R.id.power_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		// The expected texts include a trailing space, which must match exactly.
		assertEquals("80 hours ", text(step, R.id.max_time_text));
		assertEquals("2 hours ", text(step, R.id.avg_time_text));
		assertEquals("2", text(step, R.id.duration_text));
		((EditText) step.findViewById(R.id.duration_text)).setText("9");
		// Typing 9 and then pressing plus once makes 10.
		step.findViewById(R.id.TimePlusBtn).performClick();
		// Going back and then swiping forward rebuilds the step, which must still show 10.
		step = next(step, R.id.wiz_back_button);
		step = swipe(step, true);
		assertEquals("10", text(step, R.id.duration_text));
		// A press that a scrolling parent takes over is cancelled, and stops repeating.
		View plus = step.findViewById(R.id.TimePlusBtn);
		long t = SystemClock.uptimeMillis();
		// A press is followed by a cancel 10 ms later, then two seconds of main-looper time run; a
		// repeat that was still running would have raised the value above 10.
		plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("10", text(step, R.id.duration_text));
		// Taken just before the last Next, so the stored start date can be bounded from below.
		long before = System.currentTimeMillis();
		step = next(step, R.id.wiz_next_button);

		Prefs prefs = PrefsManager.getPrefs();
		assertEquals(1, prefs.getPowerMgmtMode());
		// The 10-hour span is stored, and the target date is the start plus 10 hours, within one
		// second.
		assertEquals(10, prefs.getPowerTargetTimespan());
		assertTrue(prefs.getPowerStartDate() >= before);
		assertEquals(prefs.getPowerStartDate() + 10 * HOUR, prefs.getPowerTargetDate(), 1000);
		// The level at start is the last reported battery level, 40. Average use is 10 percent per
		// hour, expressed per millisecond as 10.0 / HOUR.
		assertEquals(40, prefs.getPowerLevelAtStart());
		assertEquals(10.0 / HOUR, prefs.getAveragePowerUseAtStart(), 0.01 / HOUR);
		awaitChange(ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_POWER, true);
		finish(step);
	}

	@Test
	public void otherPathsStoreTheirModeAndPolicyFollows() throws Exception
	{
		Host.idle();
		Prefs prefs = PrefsManager.getPrefs();
		Activity step = wizardFrom(CostDashboardActivity.class);
		// Index 0 is the minimal path; it reaches its conclusion at once, with no target steps.
		Host.choose(step, R.id.cost_method_list, 0);
		step = next(step, R.id.wiz_next_button);
		assertTrue(step instanceof MinimalCostConclusionActivity);
		assertEquals(0, prefs.getCostMgmtMode());
		// Usage at start must equal the latest mobile total recorded by the data-usage monitor.
		assertEquals(Host.app().getHistoryManager().getDataUsageMonitorConnection().getLastRecord().getMobileTotalBytes(),
				prefs.getCostUsageBytesAtStart());
		// The minimal mode applies a mobile-data firewall, whose state must be FIREWALL_MINIMAL.
		assertEquals(ChangeInfo.ChangeState.FIREWALL_MINIMAL, awaitChange(ChangeInfo.ChangeTarget.MOBILE_DATA_FIREWALL, true).getState());
		finish(step);

		step = wizardFrom(CostDashboardActivity.class);
		Host.choose(step, R.id.cost_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		// Second-list index 1 picks a volume target, entered below as 200 MB.
		Host.choose(step, R.id.cost_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		((EditText) step.findViewById(R.id.bandwidth_field)).setText("200");
		step = next(step, R.id.wiz_next_button);
		// The date step is passed with its default end date, which the assert below expects to lie
		// more than 23 hours after the start.
		step = next(step, R.id.wiz_next_button);
		assertTrue(step instanceof ManagedCostConclusionActivity);
		assertEquals(1, prefs.getCostMgmtMode());
		assertEquals(1, prefs.getCostTargetMode());
		assertEquals(200L * 1024 * 1024, prefs.getCostDataVolume());
		assertTrue(prefs.getCostEndDate() > prefs.getCostStartDate() + 23 * HOUR);
		awaitChange(ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_COST, true);
		// Moving from the minimal mode to the managed mode adds the duty cycle and removes the
		// firewall that the minimal run applied.
		awaitChange(ChangeInfo.ChangeTarget.MOBILE_DATA_FIREWALL, false);
		finish(step);

		step = wizardFrom(CostDashboardActivity.class);
		// Index 2 stores mode 2 and removes the duty cycle that the managed run added.
		Host.choose(step, R.id.cost_method_list, 2);
		step = next(step, R.id.wiz_next_button);
		assertEquals(2, prefs.getCostMgmtMode());
		awaitChange(ChangeInfo.ChangeTarget.DUTY_CYCLE_MOBILE_DATA_FOR_COST, false);
		finish(step);

		long before = System.currentTimeMillis();
		step = wizardFrom(PowerDashboardActivity.class);
		Host.choose(step, R.id.power_method_list, 0);
		step = next(step, R.id.wiz_next_button);
		assertTrue(step instanceof MinimalPowerConclusionActivity);
		assertEquals(0, prefs.getPowerMgmtMode());
		assertTrue(prefs.getPowerStartDate() >= before);
		// The minimal power path applies an all-data firewall in its minimal state.
		assertEquals(ChangeInfo.ChangeState.FIREWALL_MINIMAL, awaitChange(ChangeInfo.ChangeTarget.ALL_DATA_FIREWALL, true).getState());
		finish(step);

		step = wizardFrom(PowerDashboardActivity.class);
		// Power mode 2 removes that firewall again.
		Host.choose(step, R.id.power_method_list, 2);
		step = next(step, R.id.wiz_next_button);
		assertEquals(2, prefs.getPowerMgmtMode());
		awaitChange(ChangeInfo.ChangeTarget.ALL_DATA_FIREWALL, false);
		finish(step);
	}

	@Test
	public void wrongEntriesAreRefusedWithTheReason() throws Exception
	{
		Host.idle();
		Activity step = wizardFrom(CostDashboardActivity.class);
		Host.choose(step, R.id.cost_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		// Next is refused while no target kind is chosen.
		refused(step, "No mode selected");
		Host.choose(step, R.id.cost_method_list, 0);
		step = next(step, R.id.wiz_next_button);
		// Empty price fields are refused as not positive.
		setPrice(step, "", "");
		refused(step, "Price must be a positive number");
		// Back returns to the target-kind step so the volume path can be tried.
		step = next(step, R.id.wiz_back_button);
		Host.choose(step, R.id.cost_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		EditText volume = (EditText) step.findViewById(R.id.bandwidth_field);
		volume.setText("0");
		// A zero volume and an empty volume are refused with different reasons.
		refused(step, "Volume must be a positive number");
		volume.setText("");
		refused(step, "No volume entered");
		volume.setText("100");
		step = next(step, R.id.wiz_next_button);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		step.findViewById(R.id.date_set_button).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		confirm();
		// An end date of yesterday is refused as lying in the past.
		refused(step, "Date/time is in the past");

		step = wizardFrom(PowerDashboardActivity.class);
		Host.choose(step, R.id.power_method_list, 1);
		step = next(step, R.id.wiz_next_button);
		EditText hours = (EditText) step.findViewById(R.id.duration_text);
		hours.setText("0");
		// Zero hours and empty hours give the same reason.
		refused(step, "Time must be a positive number");
		hours.setText("");
		refused(step, "Time must be a positive number");
		// Plus on an empty field yields 1, so empty counts as zero.
		step.findViewById(R.id.TimePlusBtn).performClick();
		assertEquals("1", hours.getText().toString());
	}

	/** Presses Next and checks the refusal: the dialog lists the reason and the step stays. */
	private static void refused(Activity step, String reason)
	{
		step.findViewById(R.id.wiz_next_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Input Not Valid", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// Reasons are listed one per line with a "* " prefix; matching both the prefix and the
		// newline stops one reason from matching inside a longer one.
		assertTrue(message, message.contains("* " + reason + "\n"));
		dialog.dismiss();
		// No started intent and an unfinished step show that the wizard stayed on this step.
		assertNull(shadowOf(step).getNextStartedActivity());
		assertFalse(step.isFinishing());
	}

	/**
	 * Battery history as the battery service records it: charged to 80% four hours ago, 60% an
	 * hour ago, and now on battery at 40%.
	 */
	private static void batteryHistory()
	{
		long now = System.currentTimeMillis();
		Profiles.batteryRecords(new BatteryEvent("", 6, new Date(now - 4 * HOUR), new Date(now - 4 * HOUR), 80, 80),
				new BatteryEvent("", 5, new Date(now - HOUR), new Date(now - HOUR), 60, 60));
		// The levels are reported as 41 and then 40, leaving 40 as the current level that the
		// power test expects at start.
		for (int level : new int[] { 41, 40 })
		{
			Profiles.battery(level);
		}
	}

	/** Opens the home dashboard, then the Cost or Power dashboard, and presses its Wizard button. */
	private Activity wizardFrom(Class<? extends Activity> dashboard)
	{
		// A new home dashboard for each run; it is never added to steps.
		Activity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Only the cost dashboard is told apart; any other class opens the power dashboard.
		home.findViewById(dashboard == CostDashboardActivity.class ? R.id.home_hbtn_cost : R.id.home_hbtn_battery).performClick();
		Activity dash = started(home);
		dash.findViewById(R.id.home_hbtn_wizard).performClick();
		return started(dash);
	}

	/** Builds the activity that the given one started last, with the intent it sent. */
	private Activity started(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The failure names the activity that started nothing.
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		Activity activity = Host.start(intent);
		// Recorded so that finish can later check whether it closed.
		steps.add(activity);
		return activity;
	}

	private Activity next(Activity step, int button)
	{
		step.findViewById(button).performClick();
		return started(step);
	}

	/** A fling as the gesture detector reports it: left goes forward, right goes back. */
	private Activity swipe(Activity step, boolean left)
	{
		long t = SystemClock.uptimeMillis();
		// The finger moves 350 px in 20 ms at a fixed height, fast and flat enough to count as a
		// horizontal fling; going from 400 to 50 is a leftward swipe.
		float from = left ? 400 : 50;
		float to = left ? 50 : 400;
		// The events go straight to the activity's onTouchEvent, where its gesture detection reads
		// them.
		step.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		step.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		step.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
		return started(step);
	}

	private static void setPrice(Activity step, String units, String hundredths)
	{
		((EditText) step.findViewById(R.id.LargeUnitTextField)).setText(units);
		((EditText) step.findViewById(R.id.SmallUnitTextField)).setText(hundredths);
	}

	private static String text(Activity step, int id)
	{
		return ((TextView) step.findViewById(id)).getText().toString();
	}

	private static String minute(long msec)
	{
		// Formats to the minute, so two times within the same minute compare equal.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(msec));
	}

	/** Confirms the dialog shown last, as its OK button does once the main looper runs. */
	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK click reaches the step through the main looper, hence the drain.
		Host.idle();
	}

	/** Waits (bounded) for the background re-evaluation to apply, or to remove, a change. */
	private static ChangeInfo awaitChange(ChangeInfo.ChangeTarget target, boolean applied)
	{
		// Waits until the presence of a change for the target matches applied: present when true,
		// absent when false.
		Host.waitFor(target + (applied ? " applied" : " removed"), () -> (appliedChange(target) != null) == applied);
		// Read again after the wait; the result is null when the wait was for removal.
		return appliedChange(target);
	}

	private static ChangeInfo appliedChange(ChangeInfo.ChangeTarget target)
	{
		ChangeInfo found = null;
		try
		{
			for (ChangeInfo change : Host.app().getCoreServiceConnection().getAppliedChanges())
			{
				// The loop runs to the end, so when several changes share a target the last one is
				// returned.
				if (change.getTarget() == target)
				{
					found = change;
				}
			}
		}
		catch (RemoteException e)
		{
			// A remote failure fails the test at once instead of looking like a missing change.
			throw new AssertionError(e);
		}
		return found;
	}

	/** Presses Finish and checks that every wizard step has closed. */
	private void finish(Activity conclusion)
	{
		// Finish must close the conclusion and every earlier step of the wizard.
		conclusion.findViewById(R.id.wiz_finish_button).performClick();
		Host.idle();
		for (Activity step : steps)
		{
			// Dashboards are also recorded in steps, but this check skips them.
			if (step instanceof AbstractWizardActivity)
			{
				assertTrue(step.getClass().getSimpleName() + " still open", step.isFinishing());
			}
		}
	}
}
