/*
 * Lets tests drive the app under Robolectric as the platform would. idle and waitFor alternate
 * between running the main looper and delivering recorded startService intents to service
 * instances, which runningService finds or creates in Robolectric's bound-service records. alarm
 * and fire find and send the app's pending alarms. The other helpers fake the foreground task
 * list, tap list rows and menu items, and start activities or tab contents by the component an
 * intent names. All state is static, so every caller shares one startId counter.
 */
package uk.co.lannono.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

import uk.co.lannono.smartswitch.core.AlarmController;
import uk.co.lannono.smartswitch.core.AlarmReason;

/**
 * The host's part of a run, not app code. Robolectric records startService calls and never runs
 * them; Android would hand each intent to the running instance of the service that the manifest
 * resolves it to, creating the service if none runs, and call its onStartCommand. This helper does
 * that, using the instances Robolectric's real-service binding made. Its TabHost, likewise, records
 * each tab's content intent and does not launch it: startTab starts it as the platform would.
 */
public final class Host
{
	/**
	 * Counts up across every start that idle delivers, so each onStartCommand gets a distinct ID;
	 * this class never resets it.
	 */
	private static int startId = 0;

	private Host()
	{
	}

	public static SmartSwitchApp app()
	{
		return (SmartSwitchApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper and the started-service intents until neither has work left. Returns
	 * the started-service intents that no service of the app takes (for an outside service).
	 */
	public static List<Intent> idle()
	{
		List<Intent> unresolved = new ArrayList<Intent>();
		Application app = RuntimeEnvironment.getApplication();
		while (true)
		{
			// The looper runs before each intent is taken, because work posted there may start
			// more services. The loop ends only when no recorded start is left right after the
			// looper has gone idle.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return unresolved;
			}
			// An intent that resolves outside the app is collected instead of delivered, so a test
			// can check what was sent to another package.
			Service service = runningService(app, intent);
			if (service == null)
			{
				unresolved.add(intent);
			}
			else
			{
				// Flags 0 as for a plain start; startId rises by one per delivery. Example: if
				// nothing was delivered before, the third intent here gets 3.
				service.onStartCommand(intent, 0, ++startId);
			}
		}
	}

	/**
	 * Polls, running the main looper and the started services as idle does, until the app's own
	 * threads have made the condition hold (thirty seconds at most).
	 */
	public static void waitFor(String what, BooleanSupplier done)
	{
		waitFor(what, done, new ArrayList<Intent>());
	}

	/**
	 * As waitFor, keeping in outside the started-service intents for services outside the app
	 * that idle returns meanwhile.
	 */
	public static void waitFor(String what, BooleanSupplier done, List<Intent> outside)
	{
		// The deadline is checked only after done fails, so a condition that holds at the last
		// poll still passes. Each round sleeps 20 ms to let the app's threads move on.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			outside.addAll(idle());
			if (done.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The running instance of the app's service that the intent resolves to, created if none runs,
	 * or null when no service of the app takes the intent.
	 */
	public static Service runningService(Application app, Intent intent)
	{
		ComponentName component = intent.getComponent();
		// An implicit intent is resolved through the package manager. A result from another
		// package, or none at all, counts as outside the app.
		if (component == null)
		{
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
			{
				return null;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		try
		{
			// Reaches Robolectric's private realBoundServices and its records map by reflection,
			// so these field and class names must match Robolectric's internals. A mismatch
			// surfaces as the IllegalStateException below.
			ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field bound = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			bound.setAccessible(true);
			Object services = bound.get(instrumentation);
			Field recordsField = services.getClass().getDeclaredField("records");
			recordsField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<ComponentName, Object> records = (Map<ComponentName, Object>) recordsField.get(services);
			// The lock on the services object is held across lookup, insert and create, so two
			// callers here cannot make two records or two services for one component.
			synchronized (services)
			{
				Object record = records.get(component);
				if (record == null)
				{
					Class<?> recordClass = Class.forName(services.getClass().getName() + "$ServiceRecord");
					Constructor<?> make = recordClass.getDeclaredConstructor(ComponentName.class);
					make.setAccessible(true);
					record = make.newInstance(component);
					records.put(component, record);
				}
				Field serviceField = record.getClass().getDeclaredField("service");
				serviceField.setAccessible(true);
				// create is invoked only when the record holds no service, so an instance made by
				// an earlier bind or start is reused and the app sees one service per component.
				if (serviceField.get(record) == null)
				{
					Method create = record.getClass().getDeclaredMethod("create");
					create.setAccessible(true);
					create.invoke(record);
				}
				return (Service) serviceField.get(record);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Robolectric's service records could not be read", e);
		}
	}

	/**
	 * The alarm the app set with the alarm manager for the reason.
	 */
	public static ScheduledAlarm alarm(AlarmReason reason)
	{
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
		{
			// Matches the reason's string form against the extra the app put in the alarm's
			// intent. The first match wins, and no match fails the test.
			if (reason.toString().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmController.REASON_KEY)))
			{
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + reason);
	}

	/**
	 * Fires the alarm the app set for the reason, as the alarm manager would, and lets the app
	 * handle it.
	 */
	public static void fire(AlarmReason reason)
	{
		try
		{
			alarm(reason).operation.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			throw new AssertionError(e);
		}
		idle();
	}

	/**
	 * The broadcasts the app has sent with the action, oldest first.
	 */
	public static List<Intent> broadcasts(String action)
	{
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				sent.add(intent);
			}
		}
		return sent;
	}

	/**
	 * Puts the package's app in the foreground beside the app's own process, as the activity
	 * manager lists them.
	 */
	public static void foreground(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(packageName, packageName + ".Main");
		task.numRunning = 1;
		ActivityManager activities = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activities).setTasks(List.of(task));
		// The app's own process is listed first, so the app still shows as running beside the
		// foreground package; both get foreground importance.
		shadowOf(activities).setProcesses(List.of(process(app().getPackageName()), process(packageName)));
	}

	private static ActivityManager.RunningAppProcessInfo process(String name)
	{
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = name;
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return process;
	}

	/**
	 * Waits for the threads the app's class started (its anonymous Thread subclasses) to end.
	 */
	public static void joinThreadsOf(Class<?> owner) throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// Anonymous Thread subclasses are named Owner$1, Owner$2 and so on, so this prefix
			// picks them up. Each join waits at most 10 seconds and does not fail if the thread is
			// still running.
			if (thread.getClass().getName().startsWith(owner.getName() + "$"))
			{
				thread.join(10000);
			}
		}
	}

	/**
	 * Picks the row of the activity's list, as a tap on it does.
	 */
	public static void choose(Activity activity, int list, int row)
	{
		ListView view = (ListView) activity.findViewById(list);
		// populateItems turns the adapter's rows into child views first, so that getChildAt can
		// reach the row.
		shadowOf(view).populateItems();
		view.getChildAt(row).performClick();
	}

	/**
	 * Builds the activity's options menu and selects the item with the given title, as the window
	 * does. Returns whether the activity handled it.
	 */
	public static boolean selectOption(Activity activity, String title)
	{
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built fresh on each call, so the items reflect the activity's state when the
		// option is selected.
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findMenuItem(title);
		if (item == null)
		{
			throw new AssertionError("no menu item " + title);
		}
		return activity.onOptionsItemSelected(item);
	}

	/**
	 * Selects the tab and starts the activity its content intent names, as the platform's TabHost
	 * would inside the tab activity.
	 */
	public static Activity startTab(TabActivity tabs, int index)
	{
		tabs.getTabHost().setCurrentTab(index);
		// Shadow.extract gives the shadow of the current tab spec, which holds the content intent
		// that was recorded but not launched.
		ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getCurrentTabSpec());
		return start(spec.getContentAsIntent());
	}

	/**
	 * Starts the activity of the given type with an intent naming it, as Android would.
	 */
	public static <T extends Activity> T start(Class<T> type)
	{
		return start(new Intent(app(), type), type);
	}

	/**
	 * Starts the activity that the intent names, which must be of the given type.
	 */
	public static <T extends Activity> T start(Intent intent, Class<T> type)
	{
		// Only exact class names are compared, so an intent for a subclass of type fails. The
		// intent must name a component, or getComponent() is null and this throws.
		if (!type.getName().equals(intent.getComponent().getClassName()))
		{
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		return type.cast(start(intent));
	}

	/**
	 * Starts the activity that the intent names, as Android would on startActivity.
	 */
	public static Activity start(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup drives the activity through create, start, resume and visible; idle then runs
			// the posted work and any services the activity started.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
