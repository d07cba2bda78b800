/*
 * Holds the client end of the bound hardware monitor service. When the platform connects, it keeps
 * the binder as an IHardwareMonitorService, and every other method forwards to it. Callers wait
 * for the connection through ServiceReadyListener: listeners added before it are queued and fired
 * together in onServiceConnected, while those added during a connection fire at once.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

public class HardwareMonitorServiceConnection implements ServiceConnection {

    private static final String TAG = HardwareMonitorServiceConnection.class.getSimpleName();
    private static final String NO_SERVICE = "No service running";
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; each
     * forwarding method reads it on every call.
     */
    private IHardwareMonitorService mService = null;
    /**
     * Listeners waiting for the next connection; the list is emptied after they fire, so each
     * queued listener is notified once.
     */
    private List<ServiceReadyListener> readyListeners = new ArrayList<ServiceReadyListener>();

    public void addReadyListener(ServiceReadyListener readyListener) {
        SSLogger.debug(TAG, "HW service is " + mService);

        if (mService != null) {
            SSLogger.debug(TAG, "Firing ready listener");
            readyListener.serviceReady();
        } else {
            SSLogger.debug(TAG, "Adding ready listener to set");
            readyListeners.add(readyListener);
        }
    }

    /**
     * Only affects listeners still queued; a listener that has already fired is no longer held
     * here.
     */
    public void removeReadyListener(ServiceReadyListener readyListener) {
        readyListeners.remove(readyListener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SSLogger.debug(TAG, "HW service connected");
        mService = IHardwareMonitorService.Stub.asInterface(service);

        SSLogger.debug(TAG, "Firing all listeners");
        for (ServiceReadyListener r : readyListeners) {
            SSLogger.debug(TAG, "-- listener firing");
            r.serviceReady();
        }

        // Clearing stops a later reconnection from firing the same listeners twice; listeners
        // added after a disconnect queue again for the next connection.
        readyListeners.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * When not connected, this logs and returns without registering instead of throwing.
     */
    public void addListener(IHardwareMonitorServiceCallback callback) throws RemoteException {
        if (mService == null)
            SSLogger.error(TAG, NO_SERVICE);
        else mService.registerCallback(callback);
    }

    public void removeListener(IHardwareMonitorServiceCallback serviceCallback) throws RemoteException {
        if (mService == null)
            SSLogger.error(TAG, NO_SERVICE);
        else mService.unregisterCallback(serviceCallback);
    }

    /**
     * Calls the service directly, so it needs a live connection; call it only after serviceReady
     * has fired.
     */
    public List<HardwareEvent> getDatabaseEvents() throws RemoteException {
        return mService.getDatabaseEvents();
    }

    public List<HardwareEvent> getVisibleDatabaseEvents() throws RemoteException {
        return mService.getVisibleDatabaseEvents();
    }

    public List<HardwareEvent> getOngoingEvents() throws RemoteException {
        return mService.getOngoingEvents();
    }

    public HardwareUsagePattern getUsagePattern(long startTime, long endTime) throws RemoteException {
        return mService.getUsagePattern(startTime, endTime);
    }

    public void resetDB() throws RemoteException {
        mService.resetDB();
    }

    public void start() throws RemoteException {
        mService.start();
    }

    public void stop() throws RemoteException {
        mService.stop();
    }

    /**
     * Unlike the other forwarders, a remote failure here is printed and swallowed rather than
     * thrown to the caller.
     */
    public void databaseMaintenance() {
        try {
            mService.databaseMaintenance();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
