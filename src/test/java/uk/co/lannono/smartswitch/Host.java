package uk.co.lannono.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;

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
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return unresolved;
			}
			Service service = runningService(app, intent);
			if (service == null)
			{
				unresolved.add(intent);
			}
			else
			{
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
			ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field bound = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			bound.setAccessible(true);
			Object services = bound.get(instrumentation);
			Field recordsField = services.getClass().getDeclaredField("records");
			recordsField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<ComponentName, Object> records = (Map<ComponentName, Object>) recordsField.get(services);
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
			if (reason.toString().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmController.REASON_KEY)))
			{
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + reason);
	}

	/**
	 * Builds the activity's options menu and selects the item with the given title, as the window
	 * does. Returns whether the activity handled it.
	 */
	public static boolean selectOption(Activity activity, String title)
	{
		RoboMenu menu = new RoboMenu(activity);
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
		ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getCurrentTabSpec());
		return start(spec.getContentAsIntent());
	}

	/**
	 * Starts the activity that the intent names, as Android would on startActivity.
	 */
	public static Activity start(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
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
