/*
 * Resets the app's static flag and cache by reflection and through the helpers' reset methods. It
 * then lists the app's process with the shadow activity manager, and only after that calls
 * SmartSwitchApp.onCreate. The app therefore starts from the state a new process would give it.
 */
package uk.co.lannono.smartswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import java.lang.reflect.Field;
import java.util.List;

import uk.co.lannono.smartswitch.core.LocalServer;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;
import uk.co.lannono.smartswitch.core.history.battery.BatteryDBAdapter;
import uk.co.lannono.smartswitch.event.system.SystemEventBroadcastReceiver;

/**
 * The host's part of a run, not app code. Android starts the app in a new process, with its static
 * state fresh; Robolectric keeps one class loader for many tests and makes this class (found by
 * its name) the application of each. It clears the app's static state, lists the app's own
 * process as running (Android always does; Robolectric lists none until told), has the process
 * trust the local TLS server's certificate, then starts the app as is.
 */
public class TestSmartSwitchApp extends SmartSwitchApp
{
	@Override
	public void onCreate()
	{
		try
		{
			// The fields are looked up by name, so renaming one in the app makes every test fail
			// here with IllegalStateException.
			setStatic(SystemEventBroadcastReceiver.class, "subscribed", false);
			setStatic(BatteryDBAdapter.class, "cachedBatteryRecords", null);
			LocalServer.trustLocalhost();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		CostHelper.resetCache();
		PowerHelper.resetCache();
		// The entry uses the test JVM's own pid from Process.myPid and a null package list.
		// Importance is set afterwards because this constructor does not take it.
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(getPackageName(), android.os.Process.myPid(), null);
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(List.of(own));
		super.onCreate();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
