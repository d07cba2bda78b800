/*
 * Runs an Android bound service that exposes a store of data-usage records to clients through
 * Binder IPC. Clients bind with an intent whose action is the IDataUsageMonitorService interface
 * name. Each stub method forwards to the service method of the same name, and most of those
 * delegate to a DataUsageDBAdapter opened in onCreate. Timespans and byte rates are derived from
 * the first and last stored records. The service also listens for battery and power intents from
 * onCreate until cleanUp closes the adapter and unregisters the receiver, once only, guarded by
 * shutdownService.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.history.HistoryStateChangeReceiver;

public class DataUsageMonitorService
        extends Service {

    private static final String TAG = DataUsageMonitorService.class.getSimpleName();

    /**
     * Holds the client callbacks registered over IPC. RemoteCallbackList drops an entry when its
     * hosting process dies, so nothing here prunes it.
     */
    private final RemoteCallbackList<IDataUsageMonitorServiceCallback> mCallbacks =
            new RemoteCallbackList<IDataUsageMonitorServiceCallback>();
    /**
     * Null until onCreate opens it. Every data method dereferences it without a check, so it must
     * be set before any call reaches them.
     */
    private DataUsageDBAdapter databaseAdapter = null;
    /**
     * Set to true by cleanUp. It stops a second cleanUp from closing or unregistering again, and
     * it makes onStart ignore later intents.
     */
    private boolean shutdownService = false;
    /**
     * Registered in onCreate for three power-related actions and unregistered in cleanUp.
     */
    private HistoryStateChangeReceiver battRecvr = new HistoryStateChangeReceiver();

    /**
     * The binder handed out by onBind. Calls from other processes run on Binder threads, so the
     * outer methods it forwards to can be entered by several clients at once.
     */
    private final IDataUsageMonitorService.Stub mBinder = new IDataUsageMonitorService.Stub() {

        public void registerCallback(IDataUsageMonitorServiceCallback cb) {
            // A null callback is ignored rather than passed to the list.
            if (cb != null) mCallbacks.register(cb);
        }

        public void unregisterCallback(IDataUsageMonitorServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }

        public List<DataUsageRecord> getDatabaseEvents() throws RemoteException {
            return DataUsageMonitorService.this.getDatabaseEvents();
        }

        public void resetDB() throws RemoteException {
            DataUsageMonitorService.this.resetDB();

        }

        public DataUsageRecord getLastRecord() throws RemoteException {
            return DataUsageMonitorService.this.getLastRecord();
        }

        public DataUsageRecord getFirstRecord() throws RemoteException {
            return DataUsageMonitorService.this.getFirstRecord();
        }

        public void start() throws RemoteException {
            DataUsageMonitorService.this.start();
        }

        public void stop() throws RemoteException {
            DataUsageMonitorService.this.stop();
        }

        public void updateRecords() throws RemoteException {
            DataUsageMonitorService.this.updateRecords();
        }

        public long getMobileTimespan() throws RemoteException {

            return DataUsageMonitorService.this.getMobileTimespan();

        }

        public long getWifiTimespan() throws RemoteException {

            return DataUsageMonitorService.this.getWifiTimespan();

        }

        public double getMobileBytesPerMsec() throws RemoteException {

            return DataUsageMonitorService.this.getMobileBytesPerMsec();

        }

        public double getWifiBytesPerMsec() throws RemoteException {

            return DataUsageMonitorService.this.getWifiBytesPerMsec();
        }

        public void databaseMaintenance() throws RemoteException{
            DataUsageMonitorService.this.databaseMaintenance();
        }

    };

    public void start() {
        // Nothing needs to happen here
    }

    public void stop() {
        // Ignore this
    }

    protected List<DataUsageRecord> getDatabaseEvents() {
        return databaseAdapter.getAllRecords();
    }

    protected DataUsageRecord getLastRecord() {
        return databaseAdapter.getLastRecord();
    }

    protected DataUsageRecord getFirstRecord() {
        return databaseAdapter.getFirstRecord();
    }

    /**
     * The result is in milliseconds, because timestamps are epoch milliseconds. For example, a
     * first record at 1000 and a last record at 61000 give 60000. With a single record, first and
     * last are the same, so the result is 0. With no records it is -1.
     */
    protected long getMobileTimespan() {
        DataUsageRecord firstRecord = databaseAdapter.getFirstRecord();
        DataUsageRecord lastRecord = databaseAdapter.getLastRecord();
        long result = -1L;
        if (firstRecord != null && lastRecord != null) {
            result = (lastRecord.getTimestamp() - firstRecord.getTimestamp());
        }
        return result;
    }

    protected long getWifiTimespan() {
        // Mobile and wifi share the same records, so the timespan is the same
        return getMobileTimespan();
    }

    /**
     * Returns the average mobile rate as the change in combined RX+TX bytes divided by the
     * timespan. For example, totals of 5000 and 125000 over 60000 ms give 2.0. The float -1f
     * widens to -1.0 as the "no rate" value.
     */
    public double getMobileBytesPerMsec() {

        DataUsageRecord firstRecord = databaseAdapter.getFirstRecord();
        DataUsageRecord lastRecord = databaseAdapter.getLastRecord();
        // Without a record there is no rate, as without a timespan below.
        if (firstRecord == null || lastRecord == null) {
            return -1f;
        }
        long timespan = lastRecord.getTimestamp() - firstRecord.getTimestamp();
        long bytesUsed = lastRecord.getMobileTotalBytes() - firstRecord.getMobileTotalBytes();

        double result;
        // A timespan of zero, as with one record, would otherwise divide by zero, so that case
        // returns -1 instead.
        if (timespan > 0) {
            result = bytesUsed / (double) timespan;
        } else {
            result = -1f;
        }

        return result;

    }

    /**
     * Works the same way as getMobileBytesPerMsec, but on the wifi RX+TX totals.
     */
    public double getWifiBytesPerMsec() {

        DataUsageRecord firstRecord = databaseAdapter.getFirstRecord();
        DataUsageRecord lastRecord = databaseAdapter.getLastRecord();
        if (firstRecord == null || lastRecord == null) {
            return -1f;
        }
        long timespan = lastRecord.getTimestamp() - firstRecord.getTimestamp();
        long bytesUsed = lastRecord.getWifiTotalBytes() - firstRecord.getWifiTotalBytes();

        double result;
        if (timespan > 0) {
            result = bytesUsed / (double) timespan;
        } else {
            result = -1f;
        }

        return result;

    }

    protected void updateRecords() {
        databaseAdapter.recordUsage();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action equals the interface's fully qualified name gets the binder.
        // Any other action gets null, so that bind yields no interface.
        return IDataUsageMonitorService.class.getName().equals(intent.getAction()) ? mBinder : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The adapter must be open before any IPC call arrives. cleanUp is the only place that
        // closes it.
        databaseAdapter = new DataUsageDBAdapter(this);
        databaseAdapter.open();

        // Register for power state changes
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        IntentFilter powerConFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        IntentFilter powerDisconFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(battRecvr, batteryLevelFilter);
        registerReceiver(battRecvr, powerConFilter);
        registerReceiver(battRecvr, powerDisconFilter);
    }

    @Override
    public void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    /**
     * Synchronized so that two concurrent callers cannot both close the adapter and unregister the
     * receiver. The first call does the work and sets the flag, and later calls only log.
     */
    private synchronized void cleanUp(){
        SSLogger.verbose(TAG,"cleanUp - cleaning up data usage service");
        if(shutdownService){
            SSLogger.verbose(TAG,"cleanUp - nothing to do, already shutdown");
        } else {
            databaseAdapter.close();
            unregisterReceiver(battRecvr);
            shutdownService=true;
        }

    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if(shutdownService){
            SSLogger.debug(TAG, "Not handling event as we've shutdown");

        } else {
            // The "event" extra is only logged; no other action is taken on it. A sticky restart
            // brings a null intent.
            if (intent != null && intent.hasExtra("event")) {

                String event = intent.getStringExtra("event");
                SSLogger.debug(TAG, "Detected data usage event of type " + event);


            }

        }

    }


    private void resetDB() {
        databaseAdapter.clearAll();
    }

    protected void databaseMaintenance(){
        databaseAdapter.cleanUpDB();
    }

    /**
     * Notifies all registered callbacks that the data usage has changed.
     */
    public synchronized void pushUsageChangeEvent() {
        // beginBroadcast returns the callback count for this pass and must be paired with
        // finishBroadcast. The method is synchronized because RemoteCallbackList allows only one
        // broadcast at a time.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).usageChanged();
            } catch (RemoteException e) {
                SSLogger.error(TAG,"Push database update error",e);
            }
        }
        mCallbacks.finishBroadcast();
    }

}
