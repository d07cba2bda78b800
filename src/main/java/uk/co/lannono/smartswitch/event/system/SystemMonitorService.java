package uk.co.lannono.smartswitch.event.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.system.SystemEvent.EventType;

public class SystemMonitorService extends Service {
	/** Log tag. */
	private static final String TAG = SystemMonitorService.class
			.getSimpleName();

	/** Callback list; each callback corresponds to a client. */
	private final RemoteCallbackList<ISystemMonitorServiceCallback> mCallbacks = new RemoteCallbackList<ISystemMonitorServiceCallback>();

	/**
	 * Define the system monitor functionality provided by this class.
	 * 
	 * @see Stub
	 */
	private final ISystemMonitorService.Stub mBinder = new ISystemMonitorService.Stub() {
		@Override
		public void registerCallback(ISystemMonitorServiceCallback cb) {
			// Null callbacks are ignored. RemoteCallbackList keys entries by binder and drops them
			// when the client process dies.
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(ISystemMonitorServiceCallback cb) {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public void start() throws RemoteException {
			SystemMonitorService.this.start();
		}

		@Override
		public void stop() throws RemoteException {
			SystemMonitorService.this.stop();
		}
	};

	/**
	 * This is invoked when a client makes a call to the Service by calling
	 * Context.bindService() method. When the first client binds to the service,
	 * the system calls the service's onBind() method to retrieve the
	 * IBinder.Once the IBinder is given to client, it can then issue calls to
	 * the Service by e.g. registering callbacks etc. It has its own callback
	 * list and we need to manipulate the callback list to add and remove
	 * callbacks whenever clients register and unregister callbacks during the
	 * service lifecycle callbacks.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A binder is returned only when the bind intent's action is the interface class name. Any
		// other action gets null, so no connection is made.
		return (ISystemMonitorService.class.getName().equals(intent.getAction()) ? mBinder
				: null);
	}

	/**
	 * Start hook; currently does nothing.
	 */
	private void start() {
	}

	/**
	 * Stop hook; currently does nothing.
	 */
	private void stop() {
	}

	/**
	 * Pass an event to all of the monitor service callbacks.
	 * 
	 * @param eventToProduce
	 *            : The event to be passed.
	 */
	private synchronized void produceCallbackForEvent(
			Event eventToProduce) {
		// beginBroadcast must be paired with finishBroadcast, and only one broadcast may be active
		// at a time. The method is synchronized so that concurrent events cannot overlap.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				// For remote clients the Proxy sends one-way, so this loop does not wait on them.
				// A client in the same process runs its newEvent inline.
				mCallbacks.getBroadcastItem(i).newEvent(
						eventToProduce);
			} catch (RemoteException e) {
				// The RemoteCallbackList will take care of removing the dead
				// object for us.
				SSLogger.debug(TAG, "Could not send callback");
			}
		}
		mCallbacks.finishBroadcast();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The system can pass a null intent when it restarts the service.
		if (intent == null) {
			SSLogger
					.error(SystemMonitorService.TAG, "Null intent!");
		} else if (intent.hasExtra("event")) {
			String value = intent.getStringExtra("event");
			SSLogger.debug(SystemMonitorService.TAG,
					"Detected system event of type " + value);
			SystemEvent outputEvent = null;
			// Unrecognised "event" values leave outputEvent null, so nothing is broadcast.
			if (value.equals("batteryChange")) {
				// Generate the event here.
				outputEvent = new SystemEvent(
						EventType.BATTERY_LEVEL);
			} else if (value.equals("powerConnected")) {
				SmartSwitchApp app = (SmartSwitchApp) getApplicationContext();
				// The input state is updated before reconsiderSleepOrWake so that the decision
				// sees the new value.
				app.getInputManager().getServiceInputManager().setCharging(true);
				app.reconsiderSleepOrWake();
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.POWER_CONNECTION);
			} else if (value.equals("powerDisconnected")) {
				SmartSwitchApp app = (SmartSwitchApp) getApplicationContext();
				app.getInputManager().getServiceInputManager().setCharging(false);
				app.reconsiderSleepOrWake();
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.POWER_CONNECTION);
			} else if (value.equals("wifiState")) {
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.WIFI_ENABLE_STATE);
			} else if (value.equals("screenOn")) {
				SmartSwitchApp app = (SmartSwitchApp) getApplicationContext();
				app.getInputManager().getServiceInputManager().setDisplayActive(true);
				app.reconsiderSleepOrWake();
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.DISPLAY_ACTIVE);
			} else if (value.equals("screenOff")) {
				SmartSwitchApp app = (SmartSwitchApp) getApplicationContext();
				app.getInputManager().getServiceInputManager().setDisplayActive(false);
				app.reconsiderSleepOrWake();
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.DISPLAY_ACTIVE);
			} else if (value.equals("airplaneMode")) {
				// Generate event info here.
				outputEvent = new SystemEvent(
						EventType.AIRPLANE_MODE);
			}
			
			if (outputEvent != null) {
				// Pass the event to all registered callbacks.
				produceCallbackForEvent(outputEvent);
			}
		}
	}
}
