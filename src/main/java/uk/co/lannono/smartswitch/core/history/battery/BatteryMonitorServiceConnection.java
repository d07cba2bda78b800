package uk.co.lannono.smartswitch.core.history.battery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

/**
 * This class is simla to the WiFi service connection.
 * 
 * It wraps the IPC calls down to the service. Call the service interface methods
 * via this class.
 *
 */
public class BatteryMonitorServiceConnection implements ServiceConnection
{
	private static final String TAG = BatteryMonitorServiceConnection.class
			.getSimpleName();

	private static final String NO_SERVICE = "No service running";

	/**
	 * Service provided by the monitor service
	 */
	private IBatteryMonitorService mService = null;
	
	/**
	 * The set of services that are waiting for the binding to work
	 */
	private List<ServiceReadyListener> readyListeners = 
							new ArrayList<ServiceReadyListener>();
	
	/**
	 * Gets called to add a listener when the connection isn't ready yet;
	 * most of the time users of this class will assume "service not ready"
	 * if they can't immediately get the connection. They should really add a
	 * listener and wait for the be-ready.
	 * 
	 * If the service isn't ready immediately, we add it to a list. When the 
	 * service is ready, it will call the serviceReady method for all these listeners.
	 * 
	 * @param readyListener The listener to add to the list
	 */
	public void addReadyListener(final ServiceReadyListener readyListener)
	{
		SSLogger.debug(TAG, "Battery service is "+mService);
		
		// Fires at once when already bound; otherwise the listener is queued until
		// onServiceConnected.
		if (mService != null)
		{
			SSLogger.debug(TAG, "Firing ready listener");
			readyListener.serviceReady();
		}
		else
		{
			SSLogger.debug(TAG, "Adding ready listener to set");
			readyListeners.add(readyListener);
		}
	}

	public void removeReadyListener(final ServiceReadyListener readyListener)
	{
		readyListeners.remove(readyListener);
	}

	@Override
	/**
	 * Sets the service object. When connected we are now able to get the object.
	 */
	public void onServiceConnected(ComponentName componentName, IBinder service)
	{
		SSLogger.debug(TAG, "Battery service connected");

		mService = IBatteryMonitorService.Stub.asInterface(service);

		SSLogger.debug(TAG, "Firing all listeners");

		// Queued listeners fire once and the list is cleared. Listeners added after a disconnect
		// wait for the next connection.
		for (ServiceReadyListener r : readyListeners)
		{
			SSLogger.debug(TAG, "-- listener firing");
			r.serviceReady();
		}

		readyListeners.clear();
	}

	@Override
	/**
	 * Then on disconnect, we null the object
	 */
	public void onServiceDisconnected(ComponentName componentName)
	{
		// From here until a reconnect, the unchecked calls below throw NullPointerException.
		mService = null;
	}

	/**
	 * Allows callers to register a callback to be notified of service events
	 * @param callback The object on which to call the interface callbacks
	 * @throws RemoteException On errors with the service link
	 */
	public void addListener(IBatteryMonitorServiceCallback callback)
			throws RemoteException
	{
		// When unbound, the callback is only logged and never registered, so it will receive no
		// notifications.
		if (mService == null)
		{
			SSLogger.error(TAG, NO_SERVICE);
		}
		else
		{
			mService.registerCallback(callback);
		}
	}

	public void removeListener(IBatteryMonitorServiceCallback serviceCallback)
			throws RemoteException
	{
		if (mService == null)
		{
			SSLogger.error(TAG, NO_SERVICE);
		}
		else
		{
			mService.unregisterCallback(serviceCallback);
		}
	}

	/**
	 * Like the other calls below without a null check, this needs a bound service. mService is
	 * null before onServiceConnected and after a disconnect.
	 */
	public List<BatteryEvent> getDatabaseEvents() throws RemoteException
	{
		// Cannot know whether there are any events, so just return
		return mService.getDatabaseEvents();
	}
	
	public List<BatteryEvent> getVisibleDatabaseEvents() throws RemoteException
	{
		return mService.getVisibleDatabaseEvents();
	}
	
	public BatteryEvent getOngoingEvent() throws RemoteException
	{
		return mService.getOngoingEvent();
	}
	
	/**
	 * Will reset the application database
	 * @throws RemoteException On error
	 */
	public void resetDB() throws RemoteException
	{
		mService.resetDB();
	}

	/**
	 * Tells the service component to start the battery monitoring.
	 * @throws RemoteException On error
	 */
	public void start() throws RemoteException
	{
		mService.start();
	}
	
	/**
	 * Tells the service to stop the battery monitoring.
	 * @throws RemoteException On error
	 */
	public void stop() throws RemoteException
	{
		mService.stop();
	}

	/**
	 * Get the usage pattern from the service
	 * @return The object representing power usage pattern
	 * @throws RemoteException On error
	 */
	public PowerUsagePattern getUsagePattern() 
		throws RemoteException
	{
		// Returns null instead of calling when unbound.
		return (mService == null) ? null : mService.getUsagePattern();
	}

	/**
	 * Causes the database to do a little cleaning up
	 * Covers the case where we can get the remote exception
	 */
	public void databaseMaintenance()
	{
		try
		{
			// A RemoteException is swallowed here; an unbound service is not checked.
			mService.databaseMaintenance();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
