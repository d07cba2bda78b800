/*
 * Client-side ServiceConnection for the logging service: it holds the ILoggingService proxy once
 * bound and forwards log, callback and maintenance calls to it. Ready listeners added before
 * binding are queued and fired on connection; those added while bound fire at once.
 */
package uk.co.lannono.smartswitch.core.history.logging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

public class LoggingServiceConnection implements ServiceConnection {

	private static final String TAG = LoggingServiceConnection.class.getSimpleName();
	private static final String NO_SERVICE = "No service running";

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; addListener,
	 * removeListener and logEvent check it before use.
	 */
	private ILoggingService mService = null;

	private List<ServiceReadyListener> readyListeners = new ArrayList<ServiceReadyListener>();


	public LoggingServiceConnection() {
	}


	/**
	 * When already bound, serviceReady runs at once on the caller's thread and no reference is
	 * kept, so removeReadyListener only affects queued listeners.
	 */
	public void addReadyListener(ServiceReadyListener readyListener) {
		SSLogger.debug(TAG, "HW service is " + mService);
		if (mService != null) {
			// If already ready, fire now
			SSLogger.debug(TAG, "Firing ready listener");
			readyListener.serviceReady();
		} else {
			// Add the listener to receive an event when we're ready
			SSLogger.debug(TAG, "Adding ready listener to set");
			readyListeners.add(readyListener);
		}
	}


	public void removeReadyListener(ServiceReadyListener readyListener) {
		readyListeners.remove(readyListener);
	}


	// ================================================================================
	// overridden methods
	// ================================================================================

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder arg1) {
		SSLogger.debug(TAG, "Service connected");
		mService = ILoggingService.Stub.asInterface(arg1);

		// Fire off the connected event to any listeners
		SSLogger.debug(TAG, "Firing all listeners");
		for (ServiceReadyListener r : readyListeners) {
			SSLogger.debug(TAG, "-- listener firing");
			r.serviceReady();
		}
		// Clearing after firing means each queued listener runs once; a listener that must hear of
		// a later reconnect has to be added again.
		readyListeners.clear();

	}


	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Queued listeners are left alone here, so later addReadyListener calls queue until the
		// next onServiceConnected.
		mService = null;
	}


	public void addListener(ILoggingServiceCallback callback) throws RemoteException {
		if (mService == null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else
			this.mService.registerCallback(callback);
	}


	public void removeListener(ILoggingServiceCallback serviceCallback) throws RemoteException {
		if (mService == null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else
			this.mService.unregisterCallback(serviceCallback);
	}


	public List<LoggingEvent> getLoggingEvents() throws RemoteException {
		return this.mService.getLoggingEvents();
	}


	public void start() throws RemoteException {
		this.mService.start();
	}


	public void stop() throws RemoteException {
		this.mService.stop();
	}


	/**
	 * While unbound the event is dropped without a log entry, unlike addListener and
	 * removeListener, which log NO_SERVICE.
	 */
	public void logEvent(LoggingEvent event) throws RemoteException {
		if (mService != null) {
			this.mService.logEvent(event);
		}
	}


	public void databaseMaintenance() {
		try {
			this.mService.databaseMaintenance();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
