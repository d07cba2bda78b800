package uk.co.lannono.smartswitch.event.process;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

/**
 * Class to facilitate communication between the app and the application monitor
 * service
 */
public class ProcessMonitorServiceConnection implements ServiceConnection
{
	private static final String TAG = ProcessMonitorServiceConnection.class.getSimpleName();

	private static final String NO_SERVICE = "No service running";

	private IProcessMonitorService mService = null;

	private List<ServiceReadyListener> readyListeners = new ArrayList<ServiceReadyListener>();

	/**
	 * Add a listener which will be notified once the service is ready
	 * 
	 * @param readyListener
	 */
	public void addReadyListener(ServiceReadyListener readyListener)
	{
		SSLogger.debug(TAG, "Process service is " + mService);

		// When already connected, the listener fires at once on the caller's thread and is not
		// stored. Otherwise it waits until onServiceConnected.
		if (mService != null)
		{
			SSLogger.debug(TAG, "Firing ready listener");
			readyListener.serviceReady();
		}
		else
		{
			SSLogger.debug(TAG, "Adding ready listener to set");
			this.readyListeners.add(readyListener);
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		SSLogger.debug(TAG, "Service connected");
		mService = IProcessMonitorService.Stub.asInterface(service);

		SSLogger.debug(TAG, "Firing all listeners");

		for (ServiceReadyListener r : readyListeners)
		{
			SSLogger.debug(TAG, "-- listener firing");
			r.serviceReady();
		}

		// Cleared after firing, so each queued listener fires once and a later reconnect does not
		// notify it again.
		readyListeners.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		// If we lose service then the service has crashed so just null off the
		// service.
		mService = null;
	}

	/**
	 * Adds a listener object so that it can be notified when a process start/
	 * stop has occured on the device
	 * 
	 * @param callback
	 * @throws RemoteException
	 */
	public void addListener(IProcessMonitorServiceCallback callback) throws RemoteException
	{
		// With no connection the callback is not registered. Only an error is logged and no
		// exception is thrown.
		if (null == mService)
		{
			SSLogger.error(TAG, NO_SERVICE);
		}
		else
		{
			mService.registerCallback(callback);
		}
	}

	/**
	 * Removes a listener which has been previously registered with the
	 * processes service
	 * 
	 * @param serviceCallback
	 * @throws RemoteException
	 */
	public void removeListener(IProcessMonitorServiceCallback serviceCallback)
			throws RemoteException
	{
		if (null == mService)
		{
			SSLogger.error(TAG, NO_SERVICE);
		}
		else
		{
			mService.unregisterCallback(serviceCallback);
		}
	}

	/**
	 * Request that the processes service starts
	 * 
	 * @throws RemoteException
	 */
	public void start() throws RemoteException
	{
		// Needs a connected service, so call this only after serviceReady has fired.
		mService.start();
	}

	/**
	 * Request that the processes service stops
	 * 
	 * @throws RemoteException
	 */
	public void stop() throws RemoteException
	{
		// Same precondition as start; after a disconnect mService is null again.
		mService.stop();
	}
}
