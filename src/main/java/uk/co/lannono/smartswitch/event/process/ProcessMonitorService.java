/*
 * Android service whose Binder lets clients register callbacks and start or stop an
 * ApplicationMonitor. Each ProcessEvent the monitor raises reaches MonitorActionListener, which
 * broadcasts it to every registered callback. Binding succeeds only when the intent action is the
 * IProcessMonitorService class name.
 */
package uk.co.lannono.smartswitch.event.process;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.util.ProcessEventListener;

public class ProcessMonitorService extends Service
{
	private static final String TAG = ProcessMonitorService.class.getSimpleName();

	private ApplicationMonitor mAppMonitor = null;
	private MonitorActionListener mActionListener = new MonitorActionListener();

	/**
	 * RemoteCallbackList drops callbacks whose hosting process dies and supports the
	 * beginBroadcast/finishBroadcast snapshot used below.
	 */
	private final RemoteCallbackList<IProcessMonitorServiceCallback> mCallbacks = new RemoteCallbackList<IProcessMonitorServiceCallback>();

	private final IProcessMonitorService.Stub mBinder = new IProcessMonitorService.Stub() {
		@Override
		public void registerCallback(IProcessMonitorServiceCallback cb)
		{
			// Null callbacks are ignored rather than registered.
			if (cb != null)
			{
				mCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IProcessMonitorServiceCallback cb)
		{
			if (cb != null)
			{
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public void start() throws RemoteException
		{
			ProcessMonitorService.this.start();
		}

		@Override
		public void stop() throws RemoteException
		{
			ProcessMonitorService.this.stop();
		}
	};

	public ProcessMonitorService()
	{
		super();
	}

	@Override
	public IBinder onBind(Intent i)
	{
		// The action must equal the fully qualified IProcessMonitorService name. Any other action
		// gets null, so that bind produces no connection.
		return (IProcessMonitorService.class.getName().equals(i.getAction())) ? mBinder : null;
	}

	private void start()
	{
		SSLogger.debug(TAG, "Starting Application Monitor");
		// A monitor already running is stopped first, so that only one polls.
		stop();

		mAppMonitor = new ApplicationMonitor(getApplicationContext());
		mAppMonitor.addListener(mActionListener);

		mAppMonitor.start();
	}

	/**
	 * The listener is removed before the timer is cancelled, so a pass still running delivers no
	 * further events to clients. mAppMonitor is kept, and a later start replaces it.
	 */
	private void stop()
	{
		if (null != mAppMonitor)
		{
			mAppMonitor.removeListener(mActionListener);
			mAppMonitor.cancel();
		}
	}

	/**
	 * Listens for a process event and then passes this back to any listeners
	 * attached to the service
	 */
	private class MonitorActionListener implements ProcessEventListener
	{
		/**
		 * beginBroadcast and finishBroadcast must pair up and cannot be nested, so synchronizing
		 * keeps concurrent events from overlapping broadcasts.
		 */
		@Override
		public synchronized void processEventOccured(Event event)
		{
			int count = mCallbacks.beginBroadcast();

			for (int i = 0; i < count; i++)
			{
				try
				{
					// A callback that fails is logged and skipped, and the remaining callbacks
					// still receive the event.
					mCallbacks.getBroadcastItem(i).newEvent(event);
				}
				catch (RemoteException e)
				{
					SSLogger.debug(TAG, "Could not send callback");
				}
			}

			mCallbacks.finishBroadcast();
		}
	}
}
