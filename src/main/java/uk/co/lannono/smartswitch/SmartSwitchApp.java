/*
 * Sets up the process-wide state. On create it starts the logger and preferences, builds one of
 * each manager and handler for the rest of the app to fetch through the getters, binds the core
 * service and starts history monitoring. Two runtime receivers bring changes in: screen and power
 * broadcasts go to a BackgroundForegroundReceiver, and the settings screen's broadcasts start,
 * stop or re-evaluate the core, then refresh the widget and notifications through fireChangeEvent.
 * Work that needs the bound service is queued on the connection as ServiceReadyListeners. The root
 * check, the awake state and the activity listeners are guarded by this object's monitor.
 */
package uk.co.lannono.smartswitch;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.BackgroundForegroundReceiver;
import uk.co.lannono.smartswitch.core.CoreService;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.ICoreService;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.HistoryManager;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.input.ServiceInputManager;
import uk.co.lannono.smartswitch.core.messaging.ExtMessagingInterface;
import uk.co.lannono.smartswitch.core.messaging.MessagingDBAdapter;
import uk.co.lannono.smartswitch.core.messaging.MessengerFactory;
import uk.co.lannono.smartswitch.core.output.ApnManager;
import uk.co.lannono.smartswitch.core.output.OutputManager;
import uk.co.lannono.smartswitch.gui.ActivityControlListenerIfc;
import uk.co.lannono.smartswitch.gui.NotificationHandler;
import uk.co.lannono.smartswitch.gui.ToastHandler;
import uk.co.lannono.smartswitch.gui.widget.DesktopWidget;

/**
 * The application object. It creates the managers that the rest of the app reaches through it,
 * binds the core service and starts the history services.
 */
public class SmartSwitchApp extends Application
{
	private static final String TAG = SmartSwitchApp.class.getSimpleName();

	/**
	 * Sent by the settings screen.
	 */
	private static final String ENABLED_STATE_CHANGED = "SmartSwitch_Enabled_State_Changed";
	private static final String POLICY_INFLUENCE_CHANGED = "SmartSwitch_Policy_Influence_Changed";

	private CoreServiceConnection coreServiceConnection;
	private InputManager inputManager;
	private OutputManager outputManager;
	private HistoryManager historyManager;
	private NotificationHandler notificationHandler;
	private ToastHandler toastHandler;
	private ApnManager apnManager;
	private MessagingDBAdapter messagingAdapter;
	private ExtMessagingInterface messagingConfigurator;
	private DemoTiming demoTiming;

	/**
	 * Null until the first root check; after that it holds the cached answer.
	 */
	private Boolean rooted = null;
	/**
	 * Starts true, so the first reconsiderSleepOrWake does something only if the phone is already
	 * asleep.
	 */
	private boolean awake = true;

	/**
	 * Activities register here so they can be ended by type or all at once.
	 */
	private final List<ActivityControlListenerIfc> activityControlListeners = new ArrayList<ActivityControlListenerIfc>();

	/**
	 * Starts or stops the core when the settings screen changes the enabled state, and
	 * re-evaluates policy when that or the policy influence changes; the widget and notifications
	 * then show the new state.
	 */
	private final BroadcastReceiver settingsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Only the enabled-state action starts or stops the core; both actions then
				// re-evaluate policy.
				if (ENABLED_STATE_CHANGED.equals(intent.getAction()))
				{
					if (isEnabled())
					{
						coreServiceConnection.start();
					}
					else
					{
						coreServiceConnection.stop();
					}
				}
				coreServiceConnection.reevaluatePolicy();
			}
			catch (RemoteException e)
			{
				// A failed call is logged, and the widget and notifications are still refreshed
				// below.
				SSLogger.error(TAG, "Could not reach the core service", e);
			}
			fireChangeEvent();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Logger and preferences come first, as isEnabled and the logging threshold both read
		// preferences.
		SSLogger.init(this);
		PrefsManager.init(this);

		// The output manager uses the preferences and the core service connection as it is made.
		coreServiceConnection = new CoreServiceConnection();
		inputManager = new InputManager(this);
		outputManager = new OutputManager(this);
		historyManager = new HistoryManager(this);
		notificationHandler = new NotificationHandler(this);
		toastHandler = new ToastHandler(this);
		apnManager = new ApnManager(this);
		messagingAdapter = new MessagingDBAdapter(this).open();
		demoTiming = new DemoTiming();

		startMachinery();

		IntentFilter displayAndPower = new IntentFilter();
		displayAndPower.addAction(Intent.ACTION_SCREEN_ON);
		displayAndPower.addAction(Intent.ACTION_SCREEN_OFF);
		displayAndPower.addAction(Intent.ACTION_POWER_CONNECTED);
		displayAndPower.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// Screen on and off broadcasts reach only receivers registered at run time, as here, and
		// only while this process lives.
		registerReceiver(new BackgroundForegroundReceiver(), displayAndPower);

		IntentFilter settingsChanges = new IntentFilter(ENABLED_STATE_CHANGED);
		settingsChanges.addAction(POLICY_INFLUENCE_CHANGED);
		registerReceiver(settingsReceiver, settingsChanges);
	}

	/**
	 * Binds the core service, starting it once connected if the app is enabled, and starts the
	 * history services. Run once per process: a second run would start the event monitors again.
	 */
	private void startMachinery()
	{
		coreServiceConnection.addReadyListener(new ServiceReadyListener()
		{
			@Override
			public void serviceReady()
			{
				// Enabled is checked when the service is ready, so a setting changed during
				// binding is honoured.
				if (isEnabled())
				{
					try
					{
						coreServiceConnection.start();
					}
					catch (RemoteException e)
					{
						SSLogger.error(TAG, "Could not start the core service", e);
					}
				}
				// Notifications are refreshed whether or not the core was started.
				notificationHandler.updateNotifications();
			}
		});
		Intent coreIntent = new Intent(this, CoreService.class);
		coreIntent.setAction(ICoreService.class.getName());
		// BIND_AUTO_CREATE creates the core service if it is not running and keeps it while bound.
		bindService(coreIntent, coreServiceConnection, Context.BIND_AUTO_CREATE);

		historyManager.startEventMonitors();
	}

	public void handleBootEvent()
	{
		// The broadcast reaches a running process, whose onCreate has started the machinery.
		SSLogger.info(TAG, "Boot completed");
	}

	public boolean isEnabled()
	{
		return PrefsManager.getPrefs().isSmartSwitchEnabled();
	}

	public boolean isRooted()
	{
		return isRooted(false);
	}

	/**
	 * Whether a command runs through su, as the root scripts are run. The answer is kept unless
	 * a recheck is asked for.
	 */
	public synchronized boolean isRooted(boolean recheck)
	{
		// Synchronized, so concurrent callers wait for one check instead of each starting an su
		// process.
		if (rooted == null || recheck)
		{
			boolean result = false;
			try
			{
				Process proc = Runtime.getRuntime().exec("su -c ls");
				// Closing stdin keeps su from waiting for input; waitFor then blocks the caller
				// until su exits, and only exit code 0 counts as rooted.
				proc.getOutputStream().close();
				result = (proc.waitFor() == 0);
			}
			catch (IOException e)
			{
				SSLogger.debug(TAG, "No su: " + e.getMessage());
			}
			catch (InterruptedException e)
			{
				SSLogger.debug(TAG, "Interrupted checking su");
			}
			// After either exception result is still false, and that false is cached too.
			rooted = result;
		}
		return rooted;
	}

	/**
	 * Awake while the display is on or the phone is charging.
	 */
	public boolean isAwake()
	{
		ServiceInputManager sim = inputManager.getServiceInputManager();
		// E.g. screen off but charging still counts as awake.
		return sim.isDisplayActive() || sim.isCharging();
	}

	/**
	 * Tells the core service to sleep or wake when the awake state has changed.
	 */
	public synchronized void reconsiderSleepOrWake()
	{
		final boolean nowAwake = isAwake();
		// Acts only on a change, so repeated calls in the same state send nothing.
		if (nowAwake != awake)
		{
			awake = nowAwake;
			SSLogger.info(TAG, nowAwake ? "Waking" : "Going to sleep");
			// The wake or sleep call waits for the service to be ready; nowAwake is captured, so a
			// later change does not alter this queued call.
			coreServiceConnection.addReadyListener(new ServiceReadyListener()
			{
				@Override
				public void serviceReady()
				{
					if (nowAwake)
					{
						coreServiceConnection.wake();
					}
					else
					{
						coreServiceConnection.sleep();
					}
				}
			});
		}
	}

	/**
	 * Called after each re-evaluation: the widget and notifications show the new state.
	 */
	public void fireChangeEvent()
	{
		// The widget redraws on this broadcast; notifications are updated directly.
		sendBroadcast(new Intent(DesktopWidget.ACTION_DESKTOP_WIDGET_UPDATE));
		notificationHandler.updateNotifications();
	}

	public synchronized void addActivityControlListener(ActivityControlListenerIfc listener)
	{
		activityControlListeners.add(listener);
	}

	public synchronized void removeActivityControlListener(ActivityControlListenerIfc listener)
	{
		activityControlListeners.remove(listener);
	}

	public synchronized void endActivitiesOfType(ActivityControlListenerIfc.ActivityType type)
	{
		// Iterates over a copy, so a listener may remove itself while being told without breaking
		// the loop.
		for (ActivityControlListenerIfc listener : new ArrayList<ActivityControlListenerIfc>(activityControlListeners))
		{
			listener.endActivitiesOfType(type);
		}
	}

	public synchronized void endAllActivities()
	{
		for (ActivityControlListenerIfc listener : new ArrayList<ActivityControlListenerIfc>(activityControlListeners))
		{
			listener.endAllActivities();
		}
	}

	public CoreServiceConnection getCoreServiceConnection()
	{
		return coreServiceConnection;
	}

	public InputManager getInputManager()
	{
		return inputManager;
	}

	public OutputManager getOutputManager()
	{
		return outputManager;
	}

	public HistoryManager getHistoryManager()
	{
		return historyManager;
	}

	public NotificationHandler getNotificationHandler()
	{
		return notificationHandler;
	}

	public ToastHandler getToastHandler()
	{
		return toastHandler;
	}

	public ApnManager getAPNManager()
	{
		return apnManager;
	}

	public MessagingDBAdapter getMessagingAdapter()
	{
		return messagingAdapter;
	}

	/**
	 * Made on first use, for the comms mechanism chosen in the settings at that time.
	 */
	public synchronized ExtMessagingInterface getMessagingConfigurator()
	{
		if (messagingConfigurator == null)
		{
			messagingConfigurator = MessengerFactory.createMessenger(this);
		}
		return messagingConfigurator;
	}

	public DemoTiming getDemoTiming()
	{
		return demoTiming;
	}
}
