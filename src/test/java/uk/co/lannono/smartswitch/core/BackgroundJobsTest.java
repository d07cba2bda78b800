/*
 * Drives the running app through Host and checks its background work: the intervals of the four
 * repeating alarms while the screen is on and while it is off, that firing the notification alarm
 * posts the ongoing notification, and that process and system events reach a core-service listener
 * exactly once per change. That last check runs after a plain start, after a boot broadcast and
 * after the enabled setting is toggled quickly. Each test starts from Host.app() followed by
 * Host.idle(), and every broadcast is followed by Host.idle(), so the app's receivers have run
 * before the next assertion reads any state.
 */
package uk.co.lannono.smartswitch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.process.ProcessEvent;
import uk.co.lannono.smartswitch.event.system.SystemEvent;
import uk.co.lannono.smartswitch.gui.NotificationHandler;

/**
 * J21 periodic alarms, J23 event monitoring with sleep and wake, J24 boot.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest
{
	/**
	 * One minute in milliseconds, the unit of the alarm intervals; for example 12 * 60 * MINUTE is
	 * 43,200,000 ms, twelve hours.
	 */
	private static final long MINUTE = 60 * 1000L;

	private SmartSwitchApp app;

	@Before
	public void startApp() throws Exception
	{
		app = Host.app();
		// Lets the startup work queued on the main looper finish before a test reads alarms or
		// sends broadcasts.
		Host.idle();
	}

	@Test
	public void alarmsRunAwakeFastAsleepSlowAndDoTheirWork() throws Exception
	{
		// While the screen is on, behaviour re-evaluation and data tracking run every 5 minutes,
		// notifications every 2 and maintenance every 12 hours.
		assertIntervals(5 * MINUTE, 5 * MINUTE, 2 * MINUTE, 12 * 60 * MINUTE);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared first, so the check below passes only if the fired alarm itself posted the
		// ongoing notification.
		notifications.cancelAll();
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		assertNotNull(shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_TAG, NotificationHandler.ONGOING_ID));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		// Asleep, the first three alarms slow to 15, 30 and 15 minutes, and maintenance stays at
		// 12 hours.
		assertIntervals(15 * MINUTE, 30 * MINUTE, 15 * MINUTE, 12 * 60 * MINUTE);

		// Awake again, maintenance keeps its phase: next due 12 h after its last run, not now
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertIntervals(5 * MINUTE, 5 * MINUTE, 2 * MINUTE, 12 * 60 * MINUTE);
		// A trigger time still in the future shows that waking did not run maintenance again.
		assertTrue(Host.alarm(AlarmReason.MAINTENANCE).triggerAtTime > SystemClock.elapsedRealtime());
	}

	@Test
	public void foregroundAppAndScreenOffReachCoreListenersAndScreenOffSleeps() throws Exception
	{
		assertOneEventPerChangeAndNoneAsleep();
	}

	@Test
	public void bootCompletedLeavesTheMachineryRunningOnce() throws Exception
	{
		// The boot broadcast reaches an app that is already running, and the helper then fails on
		// any duplicated event, so boot must not start a second monitor.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertOneEventPerChangeAndNoneAsleep();
	}

	@Test
	public void enabledAgainTwiceQuicklyLeavesTheMachineryRunningOnce() throws Exception
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// commit writes synchronously, so the receiver of the broadcast that follows reads the new
		// value.
		settings.edit().putBoolean("smartswitchEnabled", false).commit();
		app.sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		Host.idle();
		// Ticked off and on again quickly: both changes are read once it is on
		settings.edit().putBoolean("smartswitchEnabled", true).commit();
		app.sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		// The same change is announced twice; a second running monitor would report the foreground
		// app again and fail the helper's two-second empty poll.
		app.sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		Host.idle();
		assertOneEventPerChangeAndNoneAsleep();
	}

	/**
	 * A foreground app gives one STARTED process event, and one STOPPED when its process exits;
	 * the screen going off gives one system event; asleep, the process monitor is stopped, so
	 * another foreground app goes unseen.
	 */
	private void assertOneEventPerChangeAndNoneAsleep() throws Exception
	{
		// Events arrive on threads other than the test's, so a blocking queue lets the test wait
		// with timeouts; a missing event makes poll return null and the test fail.
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		// Both callbacks feed the one queue, so process and system events are checked in the order
		// they arrive.
		app.getCoreServiceConnection().addEventListener(new ICoreServiceEventCallback.Stub()
		{
			@Override
			public void newSystemEvent(Event event)
			{
				events.add(event);
			}

			@Override
			public void newProcessEvent(Event event)
			{
				events.add(event);
			}
		});

		Host.foreground("com.example.mail");
		// Five seconds leaves the process monitor time for at least one poll.
		ProcessEvent started = (ProcessEvent) events.poll(5, TimeUnit.SECONDS);
		assertEquals("com.example.mail", started.getPackageName());
		assertEquals(ProcessEvent.STATE_STARTED, started.getState());
		// One process monitor runs: its next polls see no change.
		assertEquals(null, events.poll(2, TimeUnit.SECONDS));

		// The mail app's process exits and leaves the running list.
		ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A copy of the running list, without the mail process, replaces the shadow's list, and
		// the monitor reads that list on its next poll.
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>(activities.getRunningAppProcesses());
		processes.removeIf(process -> process.processName.equals("com.example.mail"));
		shadowOf(activities).setProcesses(processes);
		ProcessEvent stopped = (ProcessEvent) events.poll(5, TimeUnit.SECONDS);
		assertEquals("com.example.mail", stopped.getPackageName());
		assertEquals(ProcessEvent.STATE_STOPPED, stopped.getState());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		// The screen turning off arrives as a DISPLAY_ACTIVE system event.
		assertEquals(SystemEvent.EventType.DISPLAY_ACTIVE, ((SystemEvent) events.poll(1, TimeUnit.SECONDS)).getType());

		Host.foreground("com.example.maps");
		// Two quiet seconds after a new foreground app show the process monitor stopped while
		// asleep.
		assertEquals(null, events.poll(2, TimeUnit.SECONDS));
	}

	/**
	 * Compares each alarm's interval, as Host reports it, in the order re-evaluation, data
	 * tracking, notifications, maintenance.
	 */
	private void assertIntervals(long reevaluate, long dataTracking, long notifications, long maintenance)
	{
		assertEquals(reevaluate, Host.alarm(AlarmReason.REEVALUATE_BEHAVIOUR).interval);
		assertEquals(dataTracking, Host.alarm(AlarmReason.DATA_TRACKING).interval);
		assertEquals(notifications, Host.alarm(AlarmReason.NOTIFICATION_UPDATE).interval);
		assertEquals(maintenance, Host.alarm(AlarmReason.MAINTENANCE).interval);
	}
}
