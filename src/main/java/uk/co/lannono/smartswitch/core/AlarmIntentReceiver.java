/*
 * Handles the broadcasts that AlarmController's pending intents deliver. It reads the reason name
 * from the extra, reports the event to the core service connection, then runs the action for that
 * reason. Maintenance registers a ready listener on each of the four history service connections,
 * so each one runs its database maintenance once its service is ready. Data tracking runs only if
 * its connection is already ready, and remote failures in tracking or policy re-evaluation are
 * printed.
 */
package uk.co.lannono.smartswitch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.history.HistoryManager;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.logging.LoggingServiceConnection;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;

public class AlarmIntentReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmIntentReceiver.class.getSimpleName();

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the application class to be SmartSwitchApp.
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        if (intent == null) {
            SSLogger.error(TAG, "Null intent to alarm receiver");
        } else {
            String reasonStr = intent.getStringExtra(AlarmController.REASON_KEY);
            if (reasonStr == null) {
                SSLogger.error(TAG, "Null reason to alarm receiver");
            } else {
                SSLogger.debug(TAG, "Alarm received intent with reason: " + reasonStr);
                // valueOf throws IllegalArgumentException for a name that is not an AlarmReason
                // constant. Names written by produceIntent round-trip because AlarmReason does not
                // override toString.
                AlarmReason reason = AlarmReason.valueOf(reasonStr);

                // Every valid reason is reported to the core service before its own action runs.
                app.getCoreServiceConnection().informOfAlarmEvent(reason);

                switch(reason) {
                case REEVALUATE_BEHAVIOUR:
                    SSLogger.info(TAG, "Calling policy re-eval via CS because of alarm, reason: "
                            + reasonStr);
                    reevaluatePolicy(app);
                    break;
                case DATA_TRACKING:
                    trackData(app);
                    break;
                // AlarmController's system alarms do not include this reason, but the receiver
                // still dispatches it if it arrives.
                case REEVALUATE_DUTY_CYCLER:
                    reevaluateDutyCycler(app);
                    break;
                case NOTIFICATION_UPDATE:
                    app.getNotificationHandler().updateNotifications();
                    break;
                case MAINTENANCE:
                    doMaintenance(app);
                    break;
                }
            }
        }
    }

    /**
     * Maintenance does not run here directly. Each connection runs its maintenance from its ready
     * listener, so a connection that is still binding does its work later.
     */
    private void doMaintenance(SmartSwitchApp app) {
        HistoryManager hist = app.getHistoryManager();
        final DataUsageMonitorServiceConnection dumsc = hist.getDataUsageMonitorConnection();
        final BatteryMonitorServiceConnection bmsc = hist.getBatteryMonitorConnection();
        final HardwareMonitorServiceConnection hmsc = hist.getHardwareMonitorConnection();
        final LoggingServiceConnection lsc = hist.getLoggingConnection();

        dumsc.addReadyListener(new ServiceReadyListener() {

            @Override
            public void serviceReady() {
                dumsc.databaseMaintenance();
            }
        });

        bmsc.addReadyListener(new ServiceReadyListener() {

            @Override
            public void serviceReady() {
                bmsc.databaseMaintenance();

            }
        });

        hmsc.addReadyListener(new ServiceReadyListener() {

            @Override
            public void serviceReady() {
                hmsc.databaseMaintenance();
            }
        });

        lsc.addReadyListener(new ServiceReadyListener() {

            @Override
            public void serviceReady() {
                lsc.databaseMaintenance();
            }
        });

    }

    private void reevaluateDutyCycler(SmartSwitchApp app) {
        NetworkAccessController netController = app.getOutputManager().getNetworkAccessController();
        netController.reevaluate();
    }

    /**
     * Unlike maintenance, this does not wait: if the connection is not ready, this period's update
     * is skipped.
     */
    private void trackData(SmartSwitchApp app) {
        DataUsageMonitorServiceConnection con = app.getHistoryManager()
                .getDataUsageMonitorConnection();
        try {
            if (con.isReady()) {
                con.updateRecords();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A RemoteException is only printed, and the repeating alarm stays registered, so
     * re-evaluation is tried again on the next firing.
     */
    private void reevaluatePolicy(SmartSwitchApp app) {
        try {
            app.getCoreServiceConnection().reevaluatePolicy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
