/*
 * Static helpers that write profile preferences and push device state into the running app. A cost
 * profile uses both: the mobile counter is set and recorded through the data usage service, the
 * start baseline is read back from its last record, then the counter is raised by the amount used
 * and recorded again, so the use since the start is exactly usedMB. Battery state goes out as a
 * sticky ACTION_BATTERY_CHANGED broadcast followed by Host.idle, and a power profile reads the
 * level that broadcast left in the input manager, so battery must be called before managedPower.
 */
package uk.co.lannono.smartswitch.core.helpers;

import android.content.Intent;
import android.os.RemoteException;

import java.util.Date;

import org.robolectric.shadows.ShadowTrafficStats;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.battery.BatteryDBAdapter;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorService;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;

/**
 * Sets up the cost and power profiles of the helper, notification and widget tests: the
 * preferences as the wizards store them, the data counters through the data usage service and the
 * battery level through the system's battery broadcast. The history tests set the device's
 * counters and battery through it too.
 */
public final class Profiles
{
	public static final long HOUR = 60 * 60 * 1000L;
	public static final long DAY = 24 * HOUR;
	/**
	 * Taken from the app's own utility, so byte amounts here use the same megabyte as the app.
	 */
	public static final long MB = MathAndStringUtils.BYTES_IN_A_MEGABYTE;

	private Profiles()
	{
	}

	/**
	 * A managed-by-volume cost profile of volumeMB that started daysIn days ago and ends in
	 * daysLeft days, with usedMB used since its start.
	 */
	public static void managedCost(int volumeMB, double usedMB, double daysIn, double daysLeft) throws RemoteException
	{
		DataUsageMonitorServiceConnection usage = Host.app().getHistoryManager().getDataUsageMonitorConnection();
		// A nonzero baseline is recorded before the start bytes are read back from the last record
		// below.
		count(1000);
		long now = new Date().getTime();
		Prefs prefs = PrefsManager.getPrefs();
		prefs.startBulkUpdate();
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_LIMITED);
		prefs.setCostTargetMode(CostManagementConstants.CostTargetOption.BANDWIDTH.ordinal());
		prefs.setCostDataVolume(volumeMB * MB);
		// For daysIn 1 and daysLeft 9 the profile started 24 hours ago and ends in 216 hours.
		prefs.setCostStartDate(now - (long) (daysIn * DAY));
		prefs.setCostEndDate(now + (long) (daysLeft * DAY));
		prefs.setCostUsageBytesAtStart(usage.getLastRecord().getMobileTotalBytes());
		prefs.finishBulkUpdate();
		// For example usedMB 9.5 records 1000 + 9.5 MB bytes, so 9.5 MB have been used since the
		// start.
		count(1000 + (long) (usedMB * MB));
		// A result the notifications cached is for the profile before.
		CostHelper.resetCache();
	}

	/**
	 * The device's mobile byte total, all of it received, as the data usage service records it.
	 */
	public static void count(long mobileBytes) throws RemoteException
	{
		// All mobile traffic counts as received, and the total counters equal the mobile ones.
		counters((int) mobileBytes, 0, (int) mobileBytes, 0);
		// Makes the service record the new counters now, before any helper reads them.
		Host.app().getHistoryManager().getDataUsageMonitorConnection().updateRecords();
	}

	/**
	 * Battery history as the battery service records it.
	 */
	public static void batteryRecords(BatteryEvent... events)
	{
		// The running service instance serves as the context for the database adapter.
		BatteryMonitorService service = (BatteryMonitorService) Host.runningService(Host.app(), new Intent(Host.app(), BatteryMonitorService.class));
		// Opened before the inserts and closed after them.
		BatteryDBAdapter db = new BatteryDBAdapter(service).open();
		for (BatteryEvent event : events)
		{
			db.insertRecord(event);
		}
		db.close();
	}

	/** The device's traffic counters: mobile and all-interface totals. */
	public static void counters(int mobileRx, int mobileTx, int totalRx, int totalTx)
	{
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
	}

	/**
	 * A managed power profile of the given span ending in hoursLeft hours, started at the current
	 * level, with the average use measured before it (percent per hour).
	 */
	public static void managedPower(int spanHours, double hoursLeft, double averagePctPerHour)
	{
		long now = new Date().getTime();
		Prefs prefs = PrefsManager.getPrefs();
		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_LIMITED);
		prefs.setPowerTargetTimespan(spanHours);
		prefs.setPowerTargetDate(now + (long) (hoursLeft * HOUR));
		// The start is the target minus the span: a 10-hour span with 5 left started 5 hours ago.
		prefs.setPowerStartDate(now + (long) (hoursLeft * HOUR) - spanHours * HOUR);
		// The level the input manager last took from the battery broadcast.
		prefs.setPowerLevelAtStart(Host.app().getInputManager().getBatteryLevel());
		// Percent per hour becomes percent per millisecond: 12%/h is 12 / 3,600,000.
		prefs.setAveragePowerUseAtStart((float) (averagePctPerHour / HOUR));
	}

	/**
	 * The phone on battery at the given level, as the battery broadcast reports it.
	 */
	public static void battery(int level)
	{
		battery(level, 0);
	}

	/**
	 * The phone at the given level and plug state (0 for none), as the battery broadcast reports it.
	 */
	public static void battery(int level, int plugged)
	{
		// Sticky, so receivers registered later also get the latest battery state.
		Host.app().sendStickyBroadcast(batteryIntent(level, plugged));
		Host.idle();
	}

	/**
	 * The battery broadcast for the level and plug state.
	 */
	public static Intent batteryIntent(int level, int plugged)
	{
		// Carries only the level and plug-state extras.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("plugged", plugged);
	}
}
