/*
 * Drives the battery, hardware and data-usage history services under Robolectric. Each test either
 * sends system broadcasts or sets battery and traffic values through the Profiles helpers, then
 * lets the main looper run with Host.idle. It reads back what the services' connections or
 * database adapters recorded. The rule tests call the pattern calculators and clean-up routines
 * directly on rows they insert, so each test builds its own history. Battery events are compared
 * as sorted "type title start-end" strings from describe and describeAll, so the order rows come
 * back in never matters.
 */
package uk.co.lannono.smartswitch.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.HOUR;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.battery;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.counters;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.helpers.Profiles;
import uk.co.lannono.smartswitch.core.history.battery.BatteryDBAdapter;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorService;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorService;
import uk.co.lannono.smartswitch.core.history.battery.PowerUsagePattern;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageDBAdapter;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorService;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;
import uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorService;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareDBAdapter;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent.HardwareEventType;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorService;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareUsagePattern;
import uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorService;

/**
 * J22: the history services record what the system broadcasts and the traffic counters report,
 * then the rules the recorded history rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRecordingTest
{
	/**
	 * Plugged state passed as the second argument of battery; 0 is used for running on battery.
	 */
	private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

	@Test
	public void chargerAndBatteryBroadcastsRecordBatteryEvents() throws Exception
	{
		// Lets the app start its history services before any broadcast, since everything is read
		// back through their connections.
		Host.idle();
		battery(98, 0);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		battery(99, AC);
		battery(100, AC);
		broadcast(Intent.ACTION_POWER_DISCONNECTED);

		BatteryMonitorServiceConnection bmsc = Host.app().getHistoryManager().getBatteryMonitorConnection();
		// After unplugging at 100 the open event is a Battery Usage run, so both its values are
		// 100.
		assertEquals("3 Battery Usage 100-100", describe(bmsc.getOngoingEvent()));
		// Beside the closed runs (type 3 usage at 98, type 2 charging 98 to 99, type 1 full on
		// power at 100), the database holds untitled type 5 rows at 98 and 100 and untitled type 6
		// rows at 98, 99 and 100.
		assertEquals(sorted("3 Battery Usage 98-98", "2 Charging 98-99", "1 Fully Charged, On Power 100-100",
				"5  98-98", "6  98-98", "6  99-99", "6  100-100", "5  100-100"), describeAll(bmsc.getDatabaseEvents()));

		// On a wireless charger: charging all the same.
		battery(100, BatteryManager.BATTERY_PLUGGED_WIRELESS);
		// Unlike AC at 100, which gave Fully Charged, On Power, a wireless plug at 100 opens a
		// Charging run.
		assertEquals("2 Charging 100-100", describe(bmsc.getOngoingEvent()));
	}

	@Test
	public void screenOffAndOnRecordDisplayOn() throws Exception
	{
		Host.idle();
		broadcast(Intent.ACTION_SCREEN_OFF);
		broadcast(Intent.ACTION_SCREEN_ON);

		HardwareMonitorServiceConnection hmsc = Host.app().getHistoryManager().getHardwareMonitorConnection();
		List<HardwareEvent> recorded = hmsc.getVisibleDatabaseEvents();
		// Screen off then on leaves exactly one closed SCREEN_ENABLED row, whose end is not before
		// its start.
		assertEquals(1, recorded.size());
		assertEquals(HardwareEventType.SCREEN_ENABLED, recorded.get(0).getEventType());
		assertTrue(recorded.get(0).getEndTime() >= recorded.get(0).getStartTime());
		HardwareEvent ongoing = hmsc.getOngoingEvents().get(0);
		assertEquals("Display On", ongoing.getTitle());
		// The new Display On event stays open, with -1 as its end, the same value the open 3G
		// record carries in the hardware pattern test.
		assertEquals(-1L, ongoing.getEndTime());
	}

	/** The hardware monitor's network log goes to the smartswitch folder of external storage. */
	@Test
	public void wifiStateChangeIsLoggedToTheSmartSwitchFolder() throws Exception
	{
		Host.idle();
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Both files sit in a smartswitch folder under Robolectric's external storage root; the
		// .inc file must hold a wifi-state-log element and the .xml file must exist beside it.
		File folder = new File(Environment.getExternalStorageDirectory(), "smartswitch");
		String log = new String(Files.readAllBytes(new File(folder, "smartswitch_network.inc").toPath()));
		assertTrue(log, log.contains("<wifi-state-log"));
		assertTrue(new File(folder, "smartswitch_network.xml").exists());
	}

	@Test
	public void counterStepGivesDataSampleOnTrackingAlarm() throws Exception
	{
		// The arguments are mobile rx, mobile tx, total rx and total tx, taken as the baseline
		// when the app starts on the next line.
		counters(1000, 100, 5000, 500);
		Host.idle();
		counters(1300, 120, 9000, 700);
		Host.fire(AlarmReason.DATA_TRACKING);

		DataUsageRecord last = Host.app().getHistoryManager().getDataUsageMonitorConnection().getLastRecord();
		// Mobile figures are plain steps, 300 and 20; Wi-Fi is total minus mobile, so rx gives
		// (9000-1300)-(5000-1000) = 3700 and tx gives (700-120)-(500-100) = 180.
		assertEquals(Arrays.asList(300L, 20L, 3700L, 180L), Arrays.asList(last.getMobileRxBytes(), last.getMobileTxBytes(),
				last.getWifiRxBytes(), last.getWifiTxBytes()));
	}

	// ---- rules ----

	/** Shutdown stores the level and closes both services; the next start records the Power Off. */
	@Test
	public void shutdownStoresLevelAndNextStartRecordsPowerOff() throws Exception
	{
		Host.idle();
		// Not sticky, as the next start stands for a new boot that must not see this level.
		Host.app().sendBroadcast(Profiles.batteryIntent(40, 0));
		Host.idle();
		broadcast(Intent.ACTION_SHUTDOWN);
		// The shutdown broadcast stored the last level seen, 40, in the default preferences.
		assertEquals(40, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("lastShutdownBattery", -1));

		// A fresh service instance plays the next boot: it is built by hand and sees level 35
		// before it gets its start commands.
		BatteryMonitorService next = Robolectric.buildService(BatteryMonitorService.class).create().get();
		Host.app().sendBroadcast(Profiles.batteryIntent(35, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent bind = new Intent(IBatteryMonitorService.class.getName());
		// Drains every queued service start and passes on only those whose action is the battery
		// interface's name.
		for (Intent started; (started = shadowOf(Host.app()).getNextStartedService()) != null;)
		{
			if (bind.getAction().equals(started.getAction()))
			{
				next.onStartCommand(started, 0, 1);
			}
		}
		// Reads the events through the binder as a client would; the Power Off row spans 40 at
		// shutdown to 35 at the next start.
		List<BatteryEvent> events = IBatteryMonitorService.Stub.asInterface(next.onBind(bind)).getVisibleDatabaseEvents();
		assertTrue(describeAll(events).toString(), describeAll(events).contains("4 Power Off 40-35"));
	}

	@Test
	public void powerUsagePatternEstimates() throws Exception
	{
		PowerUsagePattern pattern = new PowerUsagePattern(50);
		pattern.setAverageUsageRateSinceLastCharge(1.0 / 1024);
		// Rate 1/1024 per ms: 100 levels take 100 x 1024 = 102400 ms, and the remaining 50 levels
		// take 51200 ms.
		assertEquals(102400L, pattern.getLifetimeBasedOnLastCharge());
		assertEquals(51200L, pattern.getRemainingTimeBasedOnLastCharge());
		pattern.setAverageUsageRateSinceStart(0);
		// A zero average since start gives the no-data marker instead of an estimate.
		assertEquals(PowerUsagePattern.NO_AVERAGE_BC_NO_DATA, pattern.getRemainingTimeBasedOnTotalUsage());
		pattern.setAverageUsageRateSinceStart(PowerUsagePattern.NO_AVERAGE_BC_CHARGING);
		assertEquals(PowerUsagePattern.NO_AVERAGE_BC_CHARGING, pattern.getLifetimeBasedOnTotalUsage());

		// From the history: since the last charge, from the highest usage level back to the charge
		// record; overall, each usage level paired with the charge before it (over 5 points only).
		Host.idle();
		long now = new Date().getTime();
		Profiles.batteryRecords(level(6, 97, now - 31 * HOUR), level(5, 95, now - 30 * HOUR), level(6, 90, now - 21 * HOUR),
				level(5, 80, now - 20 * HOUR));
		battery(60, 0);
		BatteryMonitorServiceConnection bmsc = Host.app().getHistoryManager().getBatteryMonitorConnection();
		pattern = bmsc.getUsagePattern();
		// Since the last charge: 80 twenty hours ago down to the current 60, so 20 levels in 20
		// hours.
		assertEquals(20.0 / (20 * HOUR), pattern.getAverageUsageRateSinceLastCharge(), 1e-9);
		assertEquals(80, pattern.getLevelAfterLastCharge());
		// Overall: 90 twenty-one hours ago down to 60, so 30 levels in 21 hours; the 97 to 95 drop
		// is too small to count.
		assertEquals(30.0 / (21 * HOUR), pattern.getAverageUsageRateSinceStart(), 1e-9);
		// At one level an hour, the 60 levels left last about 60 hours, allowed a minute either
		// way.
		assertEquals(60 * HOUR, pattern.getRemainingTimeBasedOnLastCharge(), 60000);

		battery(60, AC);
		// Plugging in, then unplugging at 59, each replace the since-charge rate with a negative
		// value instead of an average.
		assertEquals(-1, bmsc.getUsagePattern().getAverageUsageRateSinceLastCharge(), 0);
		battery(59, 0);
		assertEquals(-2, bmsc.getUsagePattern().getAverageUsageRateSinceLastCharge(), 0);
	}

	@Test
	public void hardwareUsagePatternCountsTimeInsideTheRange()
	{
		long now = new Date().getTime();
		List<HardwareEvent> records = Arrays.asList(
				new HardwareEvent("", HardwareEventType.SCREEN_ENABLED, 1200L, 1500L),
				new HardwareEvent("", HardwareEventType.WIFI_ENABLED, 500L, 1300L),
				new HardwareEvent("", HardwareEventType.GPS_ENABLED, 1800L, 2500L),
				new HardwareEvent("", HardwareEventType.PHONE_CALL, 100L, 900L),
				new HardwareEvent("", HardwareEventType.BLUETOOTH_ENABLED, 500L, 2500L),
				new HardwareEvent("", HardwareEventType.MOBILE_NETWORK_3G, now - 100, -1L));
		// For the range 1000 to 2000: screen 1200-1500 gives 300, Wi-Fi 500-1300 is cut to
		// 1000-1300 for 300, GPS 1800-2500 is cut to 200, the call ends before the range for 0,
		// Bluetooth covers it all for 1000, and 3G starts after it for 0.
		HardwareUsagePattern range = HardwareMonitorService.getPatternFromRecords(records, 1000, 2000);
		assertEquals(Arrays.asList(300L, 300L, 200L, 0L, 1000L, 0L), Arrays.asList(range.getTimeWithScreenOn(),
				range.getTimeWithWifiOn(), range.getTimeWithGPSOn(), range.getTimeInCalls(), range.getTimeWithBluetoothOn(),
				range.getTimeOn3G()));
		HardwareUsagePattern ongoing = HardwareMonitorService.getPatternFromRecords(records, now - 50, now + HOUR);
		// An open record, with end -1, counts up to the present, so from now-50 the 3G time is at
		// least 50 ms, and it is below an hour because the range ends in the future.
		assertTrue(ongoing.getTimeOn3G() >= 50 && ongoing.getTimeOn3G() < HOUR);
	}

	@Test
	public void batteryCleanUpDropsRowsInsideARunOfOneType() throws Exception
	{
		Host.idle();
		long now = new Date().getTime();
		BatteryDBAdapter db = new BatteryDBAdapter(batteryService()).open();
		for (int i = 0; i < 5; i++)
		{
			// Five rows a millisecond apart with types 1, 3, 3, 3, 1 and levels 50 to 54.
			db.insertRecord(new BatteryEvent("", i == 0 || i == 4 ? 1 : 3, new Date(now - 6 + i), new Date(now - 5 + i), 50 + i, 50 + i));
		}
		db.cleanUpDB();
		// Only 52 goes: it lies inside the type 3 run, while the run's ends 51 and 53 and both
		// type 1 rows stay.
		assertEquals(sorted("1  54-54", "3  53-53", "3  51-51", "1  50-50"), describeAll(db.getAllRecords()));
		db.close();
	}

	@Test
	public void hardwareCleanUpFoldsRowsOlderThanThreeDaysIntoHiddenTotals() throws Exception
	{
		Host.idle();
		long now = new Date().getTime();
		HardwareDBAdapter db = new HardwareDBAdapter(hardwareService()).open();
		// This row ended 98 hours ago, past three days, while the next one ended an hour ago.
		db.insertRecord(new HardwareEvent("Display On", HardwareEventType.SCREEN_ENABLED, now - 100 * HOUR, now - 98 * HOUR));
		db.insertRecord(new HardwareEvent("Display On", HardwareEventType.SCREEN_ENABLED, now - 2 * HOUR, now - HOUR));
		db.cleanUpDB();

		List<HardwareEvent> visible = db.getVisibleRecords();
		assertEquals(1, visible.size());
		assertEquals(now - HOUR, visible.get(0).getEndTime());
		long folded = -1;
		for (HardwareEvent ev : db.getAllRecords())
		{
			if (ev.isConsolidated() && ev.getEventType() == HardwareEventType.SCREEN_ENABLED)
			{
				// A consolidated row's span is its folded total, which here must equal the old
				// row's 100 - 98 = 2 hours.
				folded = ev.getEndTime() - ev.getStartTime();
			}
		}
		assertEquals(2 * HOUR, folded);
		db.close();
	}

	@Test
	public void dataUsageCleanUpKeepsRowsNearEndsAndResets() throws Exception
	{
		Host.idle();
		DataUsageDBAdapter db = new DataUsageDBAdapter(dataUsageService()).open();
		// A reset row and a first sample, which may share a timestamp and so sort either way.
		db.clearAll();
		// An hour ahead, so these samples follow the reset row that clearAll leaves and can be
		// picked out by timestamp.
		long later = new Date().getTime() + HOUR;
		for (int i = 1; i <= 6; i++)
		{
			db.insertRecord(new DataUsageRecord(later + i, i, 0, 0, 0));
		}
		db.cleanUpDB();

		List<Long> kept = new ArrayList<Long>();
		boolean resetKept = false;
		for (DataUsageRecord r : db.getAllRecords())
		{
			resetKept |= r.isDBResetEntry();
			if (r.getTimestamp() > later)
			{
				kept.add(r.getMobileRxBytes());
			}
		}
		// The two newest samples and the first after the reset survive; 4 and 3 are dropped, and 2
		// is not checked either way.
		assertTrue(kept.containsAll(Arrays.asList(6L, 5L, 1L)));
		assertFalse(kept.contains(4L) || kept.contains(3L));
		assertTrue(resetKept);

		// A counter reset between plain samples stays: the counts after it build on it.
		DataUsageRecord reset = new DataUsageRecord(later + 7, 6, 0, 0, 0);
		reset.setSysResetMobileEntry();
		db.insertRecord(reset);
		db.insertRecord(new DataUsageRecord(later + 8, 8, 0, 0, 0));
		db.insertRecord(new DataUsageRecord(later + 9, 9, 0, 0, 0));
		db.cleanUpDB();
		resetKept = false;
		for (DataUsageRecord r : db.getAllRecords())
		{
			resetKept |= r.isSystemResetEntry();
		}
		assertTrue(resetKept);
		db.close();
	}

	/** Counts run from the Clear DB baseline; a counter drop (reboot) carries the count on. */
	@Test
	public void dataUsageResetAndCounterDrop() throws Exception
	{
		counters(1000, 100, 6000, 600);
		Host.idle();
		DataUsageMonitorServiceConnection dumsc = Host.app().getHistoryManager().getDataUsageMonitorConnection();
		// The app took 1000 as its baseline at startup, so the first sample counts 0 and the next
		// 500.
		assertEquals(0, sample(dumsc, 1000, 100));
		assertEquals(500, sample(dumsc, 1500, 100));
		// A drop from 1500 to 200 is taken as a restarted counter: the 200 adds onto the 500
		// already counted, giving 700, then 800 at 300.
		assertEquals(700, sample(dumsc, 200, 10));
		assertEquals(800, sample(dumsc, 300, 20));
		// Tx runs the same way: 100 to 100 counts 0, the drop to 10 adds 10, and 20 gives 20.
		assertEquals(20, dumsc.getLastRecord().getMobileTxBytes());

		dumsc.resetDB();
		assertEquals(0, dumsc.getLastRecord().getMobileRxBytes());
		// After resetDB the count starts again from the last counter value, 300, so 350 gives 50,
		// and the first row is the zero reset row.
		assertEquals(50, sample(dumsc, 350, 25));
		assertEquals(0, dumsc.getFirstRecord().getMobileRxBytes());
	}

	// ---- helpers ----

	private static void broadcast(String action)
	{
		// Runs the main looper after sending so every receiver has finished before the caller
		// checks.
		Host.app().sendBroadcast(new Intent(action));
		Host.idle();
	}

	/** Sets the mobile counters (Wi-Fi unchanged), samples as Force Update does; the mobile rx count. */
	private static long sample(DataUsageMonitorServiceConnection dumsc, int mobileRx, int mobileTx) throws Exception
	{
		// Totals are mobile plus a fixed 5000 and 500, so total minus mobile never moves and only
		// the mobile counts change.
		counters(mobileRx, mobileTx, mobileRx + 5000, mobileTx + 500);
		dumsc.updateRecords();
		return dumsc.getLastRecord().getMobileRxBytes();
	}

	private static BatteryEvent level(int type, int level, long time)
	{
		// A zero-length event at one level, used to seed history through batteryRecords.
		return new BatteryEvent("", type, new Date(time), new Date(time), level, level);
	}

	private static String describe(BatteryEvent e)
	{
		// Untitled events leave two spaces, as in "5  98-98".
		return e.getEventType() + " " + e.getTitle() + " " + e.getStartValue() + "-" + e.getEndValue();
	}

	private static List<String> describeAll(List<BatteryEvent> events)
	{
		List<String> result = new ArrayList<String>();
		for (BatteryEvent e : events)
		{
			result.add(describe(e));
		}
		// Sorting lets lists be compared whatever order the database returns.
		Collections.sort(result);
		return result;
	}

	private static List<String> sorted(String... items)
	{
		List<String> result = new ArrayList<String>(Arrays.asList(items));
		Collections.sort(result);
		return result;
	}

	private static BatteryMonitorService batteryService()
	{
		// The running service instance serves as the context for a database adapter opened outside
		// the service.
		return (BatteryMonitorService) Host.runningService(Host.app(), new Intent(IBatteryMonitorService.class.getName()));
	}

	private static HardwareMonitorService hardwareService()
	{
		return (HardwareMonitorService) Host.runningService(Host.app(), new Intent(IHardwareMonitorService.class.getName()));
	}

	private static DataUsageMonitorService dataUsageService()
	{
		return (DataUsageMonitorService) Host.runningService(Host.app(), new Intent(IDataUsageMonitorService.class.getName()));
	}
}
