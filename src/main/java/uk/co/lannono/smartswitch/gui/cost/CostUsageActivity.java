/*
 * Shows mobile and wifi byte totals, the first and last record times, measured hourly rates and a
 * required mobile rate from preferences, all read from the data usage monitor service through the
 * application's history manager. onCreate registers the activity as a ready listener, and
 * serviceReady then registers a callback and does the first fetch. Each fetch calls the remote
 * getters on the calling thread, caches the results in fields, then posts updateUI through a
 * Handler so the views are set on the activity's thread. Menu actions run on new threads, and
 * onDestroy removes both registrations.
 */
package uk.co.lannono.smartswitch.gui.cost;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;
import uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorServiceCallback;
import uk.co.lannono.smartswitch.gui.SSActivity;

/**
 * Displays mobile and wifi data usage figures fetched from the data usage
 * monitor service, with menu options to update, clear and export the usage
 * database.
 * 
 * @see SSActivity
 * 
 */
public class CostUsageActivity extends SSActivity implements ServiceReadyListener
{
    /**
     * Created in serviceReady and registered with the connection so the service can report usage
     * changes; onDestroy passes it to removeListener.
     */
    private IDataUsageMonitorServiceCallback serviceCallback = null;

    /**
     * Built while the activity is constructed, so it is bound to that thread's looper;
     * fetchDataThenUpdateUI posts updateUI here because it may run on worker or binder threads
     * that must not touch views.
     */
    private final Handler updateHandler = new Handler();

    /**
     * Distinct IDs offset from Menu.FIRST; onOptionsItemSelected matches on these values, not on
     * the order the items were added.
     */
    private static final int MENU_UPDATE = Menu.FIRST;
    private static final int MENU_RESET = Menu.FIRST + 1;
    private static final int MENU_DUMP = Menu.FIRST + 2;

    /**
     * Day, month and two-digit year with 24-hour time to the second, used for both the first and
     * last record timestamps.
     */
    private static final String DATE_FORMAT = "dd/MM/yy HH:mm:ss";

    /**
     * Cached by the last fetch; while lastRecord is null nothing has been fetched and updateUI
     * leaves the layout untouched.
     */
    private DataUsageRecord firstRecord = null;
    private DataUsageRecord lastRecord = null;

    /**
     * A timespan of zero or less makes the matching rate show "Unknown" instead of the rate value.
     */
    private long mobileTimespan = 0;
    private long wifiTimespan = 0;

    /**
     * Start at -1 and are displayed only when the matching timespan is above zero.
     */
    private double mobileBytesPerMsec = -1;
    private double wifiBytesPerMsec = -1;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cost_usage);

        SmartSwitchApp app = (SmartSwitchApp) getApplication();
        DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
        // serviceReady runs once this connection reports the service ready; until then the screen
        // has no figures.
        dumsc.addReadyListener(this);

    }

    @Override
    protected void onDestroy()
    {
        // A destroyed screen is neither made ready nor updated any more.
        SmartSwitchApp app = (SmartSwitchApp) getApplication();
        DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
        dumsc.removeReadyListener(this);
        try
        {
            // Failure to unregister is only printed, so super.onDestroy still runs.
            dumsc.removeListener(serviceCallback);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, MENU_RESET, 0, "Clear DB").setIcon(R.drawable.icon_delete_48);
        menu.add(0, MENU_DUMP, 0, "Export DB").setIcon(R.drawable.icon_save_48);
        menu.add(0, MENU_UPDATE, 0, "Force Update").setIcon(R.drawable.icon_reload_48);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for unknown IDs so the framework can handle those items itself.
        boolean itemHandled = false;
        switch (item.getItemId())
        {
            case MENU_UPDATE:
                forceUpdate();
                itemHandled = true;
                break;

            case MENU_RESET:
                resetDB();
                itemHandled = true;
                break;

            case MENU_DUMP:
                dumpDB();
                itemHandled = true;
                break;
        }

        return itemHandled;
    }

    private void resetDB()
    {

        // The remote reset runs off the UI thread; the refetch after it makes the screen show the
        // cleared figures, and is skipped if the reset throws.
        Thread t1 = new Thread()
        {
            public void run()
            {
                SmartSwitchApp app = (SmartSwitchApp) getApplication();
                DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();

                try
                {
                    dumsc.resetDB();
                    fetchDataThenUpdateUI();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            };
        };
        t1.start();
    }

    private void forceUpdate()
    {
        // Only asks the service to update its records; the screen changes later, through a fetch
        // such as the one triggered by usageChanged.
        Thread t1 = new Thread()
        {
            public void run()
            {
                SmartSwitchApp app = (SmartSwitchApp) getApplication();
                DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
                try
                {
                    dumsc.updateRecords();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            };
        };
        t1.start();
    }

    /**
     * The lock is held only while the thread is created and started; the export itself runs on the
     * new thread.
     */
    private synchronized void dumpDB()
    {

        Thread t1 = new Thread()
        {
            public void run()
            {
                // try to dump all the database records to a file
                SmartSwitchApp app = (SmartSwitchApp) getApplication();
                DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
                try
                {
                    List<DataUsageRecord> records = dumsc.getDatabaseEvents();
                    StringBuilder b = new StringBuilder();
                    for (DataUsageRecord r : records)
                    {
                        // One record per line via its toString, ended with a CR LF pair.
                        b.append(r.toString() + "\r\n");
                    }

                    // FileWriter is opened without append, so each export replaces the previous
                    // contents of this file.
                    File outFile = new File(Environment.getExternalStorageDirectory(), "smartswitch/smartswitch_datause.log");
                    // Creates the smartswitch folder under external storage when it is not there
                    // yet.
                    outFile.getParentFile().mkdirs();
                    FileWriter fw = new FileWriter(outFile);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(b.toString());
                    // Closing the BufferedWriter flushes its buffered text into the FileWriter.
                    bw.close();
                    fw.close();

                }
                catch (Exception e)
                {
                    // Any failure, such as an I/O error, is only printed and the user gets no
                    // message.
                    e.printStackTrace();
                }
            };
        };
        t1.start();
    }

    /**
     * Called from serviceReady, from the reset thread and from the service callback.
     */
    private void fetchDataThenUpdateUI()
    {
        SmartSwitchApp app = (SmartSwitchApp) getApplication();
        DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();

        try
        {
            // If any getter throws, the method returns without posting; fields already assigned
            // keep the new values and the rest keep older ones.
            this.lastRecord = dumsc.getLastRecord();
            this.firstRecord = dumsc.getFirstRecord();
            this.mobileTimespan = dumsc.getMobileTimespan();
            this.wifiTimespan = dumsc.getWifiTimespan();
            this.mobileBytesPerMsec = dumsc.getMobileBytesPerMsec();
            this.wifiBytesPerMsec = dumsc.getWifiBytesPerMsec();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            return;
        }

        Runnable updateTask = new Runnable()
        {
            @Override
            public void run()
            {
                updateUI();
            }
        };
        // The Handler runs updateUI on the activity's thread, so the cached fields are read there
        // after being written here.
        updateHandler.post(updateTask);
    }

    private void updateUI()
    {
        if (this.lastRecord == null)
        {
            return;
        }

        // fetch the UI elements
        TextView mobileRxTV = (TextView) findViewById(R.id.mobile_rx_text);
        TextView mobileTxTV = (TextView) findViewById(R.id.mobile_tx_text);
        TextView mobileTotalTV = (TextView) findViewById(R.id.mobile_total_text);
        TextView wifiRxTV = (TextView) findViewById(R.id.wifi_rx_text);
        TextView wifiTxTV = (TextView) findViewById(R.id.wifi_tx_text);
        TextView wifiTotalTV = (TextView) findViewById(R.id.wifi_total_text);
        TextView lastUpdateTV = (TextView) findViewById(R.id.last_update_text);
        TextView startDateTV = (TextView) findViewById(R.id.start_date_text);
        TextView mobileRateTV = (TextView) findViewById(R.id.mobile_rate_text);
        TextView wifiRateTV = (TextView) findViewById(R.id.wifi_rate_text);
        TextView requiredMobileRateTV = (TextView) findViewById(R.id.mobile_req_rate_text);

        // Totals are receive plus transmit; for example 3000 received and 1000 sent shows a total
        // of 4000 bytes, formatted by formatDataUseToString.
        long mobileRxB = lastRecord.getMobileRxBytes();
        long mobileTxB = lastRecord.getMobileTxBytes();
        long wifiRxB = lastRecord.getWifiRxBytes();
        long wifiTxB = lastRecord.getWifiTxBytes();

        mobileRxTV.setText(MathAndStringUtils.formatDataUseToString(mobileRxB));
        mobileTxTV.setText(MathAndStringUtils.formatDataUseToString(mobileTxB));
        mobileTotalTV.setText(MathAndStringUtils.formatDataUseToString(mobileRxB + mobileTxB));

        wifiRxTV.setText(MathAndStringUtils.formatDataUseToString(wifiRxB));
        wifiTxTV.setText(MathAndStringUtils.formatDataUseToString(wifiTxB));
        wifiTotalTV.setText(MathAndStringUtils.formatDataUseToString(wifiRxB + wifiTxB));
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        long timestamp = this.lastRecord.getTimestamp();
        String timestampString = sdf.format(new Date(timestamp).getTime());
        lastUpdateTV.setText(timestampString);

        timestamp = this.firstRecord.getTimestamp();
        timestampString = sdf.format(new Date(timestamp).getTime());
        startDateTV.setText(timestampString);

        // do the rates
        if (mobileTimespan > 0)
        {
            // Bytes per millisecond times 3,600,000 gives bytes per hour; for example 0.5 bytes/ms
            // gives 1,800,000, truncated to a long before formatting.
            double mobileBytesPerHour = mobileBytesPerMsec * 1000 * 60 * 60;
            String mobileRateStr = MathAndStringUtils.formatDataUseToString((long) mobileBytesPerHour) + "/hour";
            mobileRateTV.setText(mobileRateStr);
        }
        else
        {
            mobileRateTV.setText("Unknown");
        }

        if (wifiTimespan > 0)
        {
            double wifiBytesPerHour = wifiBytesPerMsec * 1000 * 60 * 60;
            String wifiRateStr = MathAndStringUtils.formatDataUseToString((long) wifiBytesPerHour) + "/hour";
            wifiRateTV.setText(wifiRateStr);
        }
        else
        {
            wifiRateTV.setText("Unknown");
        }

        // A value of -1 means no required rate is stored; any other value is converted with the
        // same hourly factor as the measured rates.
        double mobileRequiredRate = PrefsManager.getPrefs().getDerivedDataUsageRate();
        if (mobileRequiredRate == -1)
        {
            requiredMobileRateTV.setText("Not Set");
        }
        else
        {
            mobileRequiredRate = mobileRequiredRate * 1000 * 60 * 60;
            String rateStr = MathAndStringUtils.formatDataUseToString((long) mobileRequiredRate) + "/hour";
            requiredMobileRateTV.setText(rateStr);
        }
    }

    @Override
    public void serviceReady()
    {
        // Before the first fetch lastRecord is null, so this call does nothing.
        updateUI();
        this.serviceCallback = new DataUsageMonitorServiceCallback();

        try
        {
            SmartSwitchApp app = (SmartSwitchApp) getApplication();
            DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
            // If registration throws, the first fetch below is skipped as well.
            dumsc.addListener(serviceCallback);

            // fetch data;
            fetchDataThenUpdateUI();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    class DataUsageMonitorServiceCallback extends IDataUsageMonitorServiceCallback.Stub
    {
        public DataUsageMonitorServiceCallback()
        {
        }

        /**
         * Runs in the binder call from the service; the fetch posts its UI work through
         * updateHandler.
         */
        @Override
        public void usageChanged() throws RemoteException
        {
            // update the UI
            fetchDataThenUpdateUI();
        }
    }

}
