/*
 * Opens the History dashboard's battery, hardware, power statistics and data usage screens under
 * Robolectric and checks what they show. The history behind them is recorded through broadcasts,
 * Profiles counters and direct database inserts. The screens load on their own threads and post
 * back to the main looper, so every check goes through await or awaitTitles, which poll through
 * Host.waitFor until the views match or time runs out. Export DB is checked by reading the log
 * file in the smartswitch folder on external storage, and Clear DB by waiting for the list or
 * total to fall back.
 */
package uk.co.lannono.smartswitch.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.HOUR;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.battery;
import static uk.co.lannono.smartswitch.core.helpers.Profiles.counters;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.Profiles;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareDBAdapter;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent.HardwareEventType;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorService;
import uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorService;
import uk.co.lannono.smartswitch.gui.cost.CostUsageActivity;
import uk.co.lannono.smartswitch.gui.history.BatteryTrackingActivity;
import uk.co.lannono.smartswitch.gui.history.HardwareTrackingActivity;
import uk.co.lannono.smartswitch.gui.power.PowerUsageSinceLastChargeActivity;

/**
 * J10, J11, J12: the history, power statistics and data usage screens, opened from the History
 * dashboard's buttons, show what the history services recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest
{
	/** J10: recorded events listed, ongoing first; Export DB writes them; Clear DB empties the list. */
	@Test
	public void historyTabsListExportAndClearEvents() throws Exception
	{
		Host.idle();
		// The battery reports 98% with no plug. Power connected then opens a charging event, and
		// the screen off/on pair records a finished Display On event.
		battery(98, 0);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		TabActivity tabs = (TabActivity) open(R.id.home_hbtn_bathist);

		Activity battery = Host.startTab(tabs, 0);
		// After Clear DB only Charging, the event still open, remains.
		awaitTitles(battery, "Charging", "Battery Usage");
		exported(battery, "smartswitch_battery.log", "Type: 3, B1: 98, B2: 98");
		Host.selectOption(battery, "Clear DB");
		awaitTitles(battery, "Charging");

		Activity hardware = Host.startTab(tabs, 1);
		List<String> shown = new ArrayList<String>();
		// The expected hardware list is built from the monitor's own ongoing events, with the
		// recorded Display On appended. That keeps the check independent of which other events
		// happen to be ongoing.
		for (HardwareEvent ev : Host.app().getHistoryManager().getHardwareMonitorConnection().getOngoingEvents())
		{
			shown.add(ev.getTitle());
		}
		assertEquals("Display On", shown.get(0));
		shown.add("Display On");
		awaitTitles(hardware, shown.toArray(new String[0]));
		exported(hardware, "smartswitch_hardware.log", "SCREEN_ENABLED;Display On;");
		Host.selectOption(hardware, "Clear DB");
		// Clearing removes only the recorded entry, the last one, leaving the ongoing events.
		awaitTitles(hardware, shown.subList(0, shown.size() - 1).toArray(new String[0]));
	}

	/** J11: use per hour, lifetime, remaining time and up-times from the recorded history. */
	@Test
	public void powerStatisticsFromRecordedHistory() throws Exception
	{
		Host.idle();
		long now = new Date().getTime();
		// Worked numbers: two records at 100%, twelve and ten hours back, with the level now 50%.
		// Since the later one, 50% over 10 h is 5% per hour, giving a 20 h lifetime and 10 h left.
		// Since the first, 50% over 12 h is 4.17% per hour, giving 1d 0h 0m and 12 h left.
		Profiles.batteryRecords(new BatteryEvent("", 6, new Date(now - 12 * HOUR), new Date(now - 12 * HOUR), 100, 100),
				new BatteryEvent("", 5, new Date(now - 10 * HOUR), new Date(now - 10 * HOUR), 100, 100));
		HardwareDBAdapter hardwareDB = new HardwareDBAdapter((HardwareMonitorService) Host.runningService(Host.app(),
				new Intent(IHardwareMonitorService.class.getName()))).open();
		// The adapter writes into the running hardware monitor service's database. A display-on
		// span from three hours ago to one hour ago gives the 2h 0m display time on both tabs.
		hardwareDB.insertRecord(new HardwareEvent("Display On", HardwareEventType.SCREEN_ENABLED, now - 3 * HOUR, now - HOUR));
		battery(50, 0);
		TabActivity tabs = (TabActivity) open(R.id.home_hbtn_calc);

		Activity sinceCharge = Host.startTab(tabs, 0);
		assertEquals(Arrays.asList("Since Last Charge", "5% per hour", "20h 0m", "10h 0m", "10h 0m", "2h 0m"),
				texts(sinceCharge, R.id.title_text, R.id.text_batuse, R.id.text_lifetime, R.id.text_remaining,
						R.id.text_rectime, R.id.text_display_time));
		Activity allTime = Host.startTab(tabs, 1);
		assertEquals(Arrays.asList("Since Records Began", "4.17% per hour", "1d 0h 0m", "12h 0m", "12h 0m", "2h 0m"),
				texts(allTime, R.id.title_text, R.id.text_batuse, R.id.text_lifetime, R.id.text_remaining,
						R.id.text_rectime, R.id.text_display_time));

		// Once on AC power, the use rate and remaining time both read N/A - Charging.
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(Arrays.asList("N/A - Charging", "N/A - Charging"),
				texts(sinceCharge, R.id.text_batuse, R.id.text_remaining));
		hardwareDB.close();
	}

	/** J12: byte counts and rates from two samples, the required rate from Prefs; Export, Clear DB. */
	@Test
	public void dataUsageShowsCountsAndRatesFromTwoSamples() throws Exception
	{
		counters(1000, 100, 6000, 600);
		// Worked numbers: 360 MB over a window of 100 hours gives the required rate of 3.6
		// MB/hour.
		PrefsManager.getPrefs().setCostDataVolume(360L * 1024 * 1024);
		PrefsManager.getPrefs().setCostStartDate(0);
		PrefsManager.getPrefs().setCostEndDate(100 * HOUR);
		Host.idle();
		Activity usage = open(R.id.home_hbtn_costhist);

		// Second sample: the first two figures rise by 2048 and 1024, giving a 3 KB mobile total.
		// The last two rise by the mobile amounts plus 10240 and plus 0, and the screen shows
		// Wi-Fi as 10 KB and 0 B with the mobile part taken out.
		counters(1000 + 2048, 100 + 1024, 6000 + 2048 + 10240, 600 + 1024);
		Host.selectOption(usage, "Force Update");
		await(() -> "3 KB".equals(text(usage, R.id.mobile_total_text)));
		DataUsageMonitorServiceConnection dumsc = Host.app().getHistoryManager().getDataUsageMonitorConnection();
		DataUsageRecord first = dumsc.getFirstRecord();
		DataUsageRecord last = dumsc.getLastRecord();
		// The rates divide each byte delta by the span in milliseconds between the first and last
		// records.
		long span = last.getTimestamp() - first.getTimestamp();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		assertEquals(Arrays.asList("2 KB", "1 KB", "10 KB", "0 B", "10 KB", format.format(new Date(first.getTimestamp())),
				format.format(new Date(last.getTimestamp())), perHour(3072.0 / span), perHour(10240.0 / span), "3.6 MB/hour"),
				texts(usage, R.id.mobile_rx_text, R.id.mobile_tx_text, R.id.wifi_rx_text, R.id.wifi_tx_text,
						R.id.wifi_total_text, R.id.start_date_text, R.id.last_update_text, R.id.mobile_rate_text,
						R.id.wifi_rate_text, R.id.mobile_req_rate_text));

		exported(usage, "smartswitch_datause.log", "MR: 2048, MT: 1024, WR: 10240, WT: 0");
		Host.selectOption(usage, "Clear DB");
		// After Clear DB the mobile total falls back to 0 B.
		await(() -> "0 B".equals(text(usage, R.id.mobile_total_text)));
	}

	/** J10, J11, J12: a screen destroyed and made anew, as on a turn of the screen, is updated no more; its successor is. */
	@Test
	public void recreatedScreensAreUpdatedNoMore() throws Exception
	{
		counters(1000, 100, 6000, 600);
		Host.idle();
		battery(98, 0);
		List<ActivityController<? extends Activity>> screens = Arrays.asList(Robolectric.buildActivity(BatteryTrackingActivity.class).setup(),
				Robolectric.buildActivity(HardwareTrackingActivity.class).setup(),
				Robolectric.buildActivity(PowerUsageSinceLastChargeActivity.class).setup(),
				Robolectric.buildActivity(CostUsageActivity.class).setup());
		List<Activity> old = new ArrayList<Activity>();
		List<Activity> now = new ArrayList<Activity>();
		// Each controller is recreated as on a turn of the screen; the old instance and its
		// successor are kept side by side.
		for (ActivityController<? extends Activity> screen : screens)
		{
			old.add(screen.get());
			now.add(screen.recreate().get());
		}
		List<Object> oldShown = shown(old);
		List<Object> nowShown = shown(now);

		// The battery, display and counter changes touch all four screens, and Force Update makes
		// the new data usage screen fetch at once.
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		counters(1000 + 2048, 100 + 1024, 6000, 600);
		Host.selectOption(now.get(3), "Force Update");
		// The wait ends only when every successor shows something other than before. The old
		// instances must then still show exactly what they did.
		await(() -> {
			List<Object> shown = shown(now);
			return IntStream.range(0, shown.size()).noneMatch(i -> shown.get(i).equals(nowShown.get(i)));
		});
		assertEquals(oldShown, shown(old));
	}

	// ---- helpers ----

	/**
	 * What the battery history, hardware history, power statistics and data usage screens show: the
	 * list or the figure that an update replaces, once their threads are done.
	 */
	private static List<Object> shown(List<Activity> screens) throws InterruptedException
	{
		// Joins the screens' worker threads, then idles so their posts reach the views before
		// anything is read.
		Host.joinThreadsOf(BatteryTrackingActivity.class);
		Host.joinThreadsOf(HardwareTrackingActivity.class);
		Host.joinThreadsOf(CostUsageActivity.class);
		Host.idle();
		return Arrays.asList(list(screens.get(0)), list(screens.get(1)), text(screens.get(2), R.id.text_batuse),
				text(screens.get(3), R.id.mobile_total_text));
	}

	private static ListAdapter list(Activity activity)
	{
		// The adapter object itself is what the before-and-after comparisons use.
		return ((ListView) activity.findViewById(R.id.taskListView)).getAdapter();
	}

	/** Opens the History dashboard and starts the screen its button's intent names. */
	private static Activity open(int button)
	{
		// The dashboard's button only records an intent; Host.start launches the intent
		// Robolectric captured.
		Activity dashboard = Robolectric.buildActivity(HistoryDashboardActivity.class).setup().get();
		dashboard.findViewById(button).performClick();
		return Host.start(shadowOf(dashboard).getNextStartedActivity());
	}

	/** Selects Export DB and waits for the file in the smartswitch folder to hold the expected line. */
	private static void exported(Activity activity, String name, String expected) throws Exception
	{
		// Polling covers both the export running on another thread and the file existing before
		// the expected line is written.
		File file = new File(Environment.getExternalStorageDirectory(), "smartswitch/" + name);
		Host.selectOption(activity, "Export DB");
		await(() -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains(expected));
	}

	/** The screens fetch on their own threads and post to the main looper: run both until done. */
	private static void await(Callable<Boolean> done)
	{
		Host.waitFor("the screen's data", () -> {
			try
			{
				return done.call();
			}
			catch (Exception e)
			{
				// A failing check becomes an AssertionError so the Callable can be used as
				// Host.waitFor's condition.
				throw new AssertionError(e);
			}
		});
	}

	private static void awaitTitles(Activity activity, String... titles) throws Exception
	{
		List<String> expected = Arrays.asList(titles);
		List<String> shown = new ArrayList<String>();
		try
		{
			await(() -> {
				shown.clear();
				ListAdapter adapter = ((ListView) activity.findViewById(R.id.taskListView)).getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				{
					Object item = adapter.getItem(i);
					// The battery and hardware lists hold different event types; any other item
					// would fail the cast.
					shown.add(item instanceof BatteryEvent ? ((BatteryEvent) item).getTitle() : ((HardwareEvent) item).getTitle());
				}
				return expected.equals(shown);
			});
		}
		catch (AssertionError e)
		{
			// When the wait times out, comparing against the last titles seen reports the actual
			// list rather than a bare timeout.
			assertEquals(expected, shown);
		}
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> texts(Activity activity, int... ids)
	{
		// Idling first applies any posted updates before the texts are read.
		Host.idle();
		List<String> result = new ArrayList<String>();
		for (int id : ids)
		{
			result.add(text(activity, id));
		}
		return result;
	}

	private static String perHour(double bytesPerMsec)
	{
		// The span is in milliseconds, as HOUR is, so bytes per millisecond times HOUR gives bytes
		// per hour, truncated before formatting.
		return MathAndStringUtils.formatDataUseToString((long) (bytesPerMsec * HOUR)) + "/hour";
	}

}
