package uk.co.lannono.smartswitch.event.system;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

/**
 * Service connection to the system monitor service. Ready listeners added
 * before the service is bound are queued and fired once it connects.
 */
public class SystemMonitorServiceConnection implements ServiceConnection {
	private static final String NO_SERVICE = "No service running";
	/**
	 * TAG for this class.
	 */
	private static final String TAG = SystemMonitorServiceConnection.class
			.getSimpleName();

	/**
	 * Cached service interface reference.
	 */
	private ISystemMonitorService mService = null;

	/**
	 * Ready listeners to be fired once the service has bound.
	 */
	private List<ServiceReadyListener> readyListeners = null;

	public SystemMonitorServiceConnection() {
		super();
		this.readyListeners = new ArrayList<ServiceReadyListener>();
	}

	/**
	 * If the service is already connected, the listener fires at once on the caller's thread.
	 * Otherwise it waits for onServiceConnected.
	 */
	public void addReadyListener(ServiceReadyListener readyListener) {
		SSLogger.debug(TAG,"Process service is " + mService);
		if (mService != null) {
			SSLogger.debug(TAG,"Firing ready listener");
			readyListener.serviceReady();
		} else {
			SSLogger.debug(TAG,"Adding ready listener to set");
			readyListeners.add(readyListener);
		}
	}

	/**
	 * Called when the binding to the system monitor service is successful.
	 * 
	 * @param className
	 *            : The name of the component connection.
	 * @param binder
	 *            : The IBinder used to identify the service.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		SSLogger.debug(TAG,"Service connected");
		// mService is set before the listeners fire, so a listener can call addListener or start
		// right away.
		mService = ISystemMonitorService.Stub.asInterface(binder);
		
		SSLogger.debug(TAG,"Firing all listeners");
		for (ServiceReadyListener r : readyListeners) {
			SSLogger.debug(TAG,"-- listener firing");
			r.serviceReady();
		}
		// Clearing makes each queued listener fire at most once. After a disconnect and reconnect,
		// none of them fire again.
		readyListeners.clear();
	}

	/**
	 * Called when the connection to the system monitor service is lost.
	 * 
	 * @param className
	 *            : The name of the component connection.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Afterwards addListener and removeListener only log. start and stop have no null check,
		// so they need a live connection.
		mService = null;
	}

	/**
	 * Add a listener to the list of system monitor service listeners. If there
	 * is no service running, an error is logged and nothing is added.
	 * 
	 * @param callback
	 *            : The ISystemMonitorServiceCallback object to be added.
	 * @throws RemoteException
	 *             : If remote process fails.
	 */
	public void addListener(ISystemMonitorServiceCallback callback)
			throws RemoteException {
		// Nothing is thrown here: the callback is not registered, and only the log shows it.
		if (mService == null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.registerCallback(callback);
		}
	}

	/**
	 * Remove a system monitor listener from the current active service.
	 * 
	 * @param serviceCallback
	 *            : The ISystemMonitorServiceCallback to be removed.
	 * @throws RemoteException
	 *             : If remote process fails.
	 */
	public void removeListener(ISystemMonitorServiceCallback serviceCallback)
			throws RemoteException {
		if (mService == null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.unregisterCallback(serviceCallback);
		}
	}

	public void start() throws RemoteException {
		mService.start();
	}

	/**
	 * Stop the service.
	 * 
	 * @throws RemoteException
	 *             : If remote process fails.
	 */
	public void stop() throws RemoteException {
		mService.stop();
	}
}
