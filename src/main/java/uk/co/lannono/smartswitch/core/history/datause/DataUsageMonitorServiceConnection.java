/*
 * Holds the client side of the binding to the data-usage service and forwards calls to the
 * IDataUsageMonitorService it receives in onServiceConnected. Ready listeners added before
 * connection are queued, fired once on connect, then discarded. Listeners added while connected
 * fire at once. addListener and removeListener log and do nothing while unbound, but the other
 * forwarders dereference mService directly, so they need a live connection.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;

public class DataUsageMonitorServiceConnection
implements ServiceConnection{

    private static final String TAG = DataUsageMonitorServiceConnection.class.getSimpleName();
    private static final String NO_SERVICE = "No service running";
    private IDataUsageMonitorService mService = null;
    /**
     * Listeners waiting for the first connection. Nothing checks for duplicates, so a listener
     * added twice fires twice.
     */
    private List<ServiceReadyListener> readyListeners = new ArrayList<>();
    /**
     * Set on connect and cleared on disconnect.
     */
    private boolean isReady = false;

    /**
     * When a service is already connected, the listener fires immediately and is never stored.
     * Otherwise it waits in readyListeners until onServiceConnected runs.
     */
    public void addReadyListener(ServiceReadyListener readyListener) {
        SSLogger.debug(TAG,"Data monitor service is " + mService);
        if (mService!=null){
            SSLogger.debug(TAG,"Firing ready listener");
            readyListener.serviceReady();
        } else {
            SSLogger.debug(TAG,"Adding ready listener to set");
            readyListeners.add(readyListener);
        }
    }

    public void removeReadyListener(ServiceReadyListener readyListener) {
        readyListeners.remove(readyListener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SSLogger.debug(TAG, "Data monitor service connected");
        // asInterface returns the service's own stub when it is in the same process, and a Proxy
        // otherwise.
        mService = IDataUsageMonitorService.Stub.asInterface(service);

        // Notify the listeners ...
        SSLogger.debug(TAG, "Firing all listeners");
        for (ServiceReadyListener r : readyListeners) {
            SSLogger.debug(TAG, "-- listener firing");
            r.serviceReady();
        }
        // The list is cleared so that a later reconnect does not fire the same listeners again.
        readyListeners.clear();
        isReady = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a disconnect, addReadyListener queues listeners again until the next connect.
        mService = null;
        isReady = false;
    }

    public void addListener(IDataUsageMonitorServiceCallback callback) throws RemoteException {
        if(mService==null){
            SSLogger.error(TAG,NO_SERVICE);

        } else {
            mService.registerCallback(callback);
        }
    }

    public void removeListener(IDataUsageMonitorServiceCallback serviceCallback) throws RemoteException {
        if(mService==null){
            SSLogger.error(TAG,NO_SERVICE);

        } else {
            mService.unregisterCallback(serviceCallback);
        }    }


    public List<DataUsageRecord> getDatabaseEvents() throws RemoteException {
        return mService.getDatabaseEvents();
    }

    public DataUsageRecord getLastRecord() throws RemoteException {
        return mService.getLastRecord();
    }

    public long getMobileTimespan() throws RemoteException {
        return mService.getMobileTimespan();
    }

    public long getWifiTimespan() throws RemoteException {
        return mService.getWifiTimespan();
    }

    public double getMobileBytesPerMsec() throws RemoteException {
        return mService.getMobileBytesPerMsec();
    }

    public double getWifiBytesPerMsec() throws RemoteException {
        return mService.getWifiBytesPerMsec();
    }

    public DataUsageRecord getFirstRecord() throws RemoteException {
        return mService.getFirstRecord();
    }

    public void updateRecords() throws RemoteException {
        mService.updateRecords();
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

    public boolean isReady() {
        return isReady;
    }

    /**
     * Unlike the other forwarders, this one catches RemoteException and only prints it, so callers
     * never see the failure.
     */
    public void databaseMaintenance(){
        try {
            mService.databaseMaintenance();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
