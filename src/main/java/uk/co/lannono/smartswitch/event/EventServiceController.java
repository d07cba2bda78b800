/*
 * Connects SmartSwitch's internal event sources to the EventManager. It binds to the process and
 * system monitor services, attaches a callback stub to each that forwards every Event to the
 * manager, and subscribes a system broadcast receiver. startEventMonitors registers ready
 * listeners before binding, so each monitor gets its listener and is started only once its
 * connection reports ready. stopEventMonitors reverses this. sleep and wake only stop and restart
 * the process monitor, and only while the monitors are marked as started.
 */
package uk.co.lannono.smartswitch.event;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.event.EventManager;
import uk.co.lannono.smartswitch.event.process.IProcessMonitorService;
import uk.co.lannono.smartswitch.event.process.IProcessMonitorServiceCallback;
import uk.co.lannono.smartswitch.event.process.ProcessMonitorServiceConnection;
import uk.co.lannono.smartswitch.event.system.ISystemMonitorService;
import uk.co.lannono.smartswitch.event.system.ISystemMonitorServiceCallback;
import uk.co.lannono.smartswitch.event.system.SystemEventBroadcastReceiver;
import uk.co.lannono.smartswitch.event.system.SystemMonitorServiceConnection;

/**
 * This class is responsible for starting and removing event listeners internal to SmartSwitch
 * and ensuring they forward events to the EventManager.
 */
public class EventServiceController {
    /** Android logging tag for this class */
    private static final String TAG = EventServiceController.class.getSimpleName();

    /** The EventManager used for processing events */
    private EventManager mManager;

    /** Application context for binding to services */
    private Context mContext;

    /**
     * Gates sleep and wake, so they do nothing before startEventMonitors or after
     * stopEventMonitors.
     */
    private boolean mMonitorsStarted = false;
    
    /**
     * These flags record a successful bindService so the create methods bind only once; nothing in
     * this class clears them, so a later start reuses the existing binding.
     */
    private boolean mProcessMonitorCreated = false;
    private boolean mSystemMonitorCreated = false;

    /** Intent used to bind to the ProcessService */
    private Intent mProcessServiceIntent = new
            Intent(IProcessMonitorService.class.getName());

    /** Intent used to bind to the SystemService */
    private Intent mSystemServiceIntent = new
            Intent(ISystemMonitorService.class.getName());

    /** Connection to the ProcessService */
    private ProcessMonitorServiceConnection processMonitor =
            new ProcessMonitorServiceConnection();

    /**
     * Callback stub handed to the process monitor; its events go straight to mManager.
     */
    private ProcessMonitorListener processListener = new ProcessMonitorListener();

    /** Connection to the SystemService */
    private SystemMonitorServiceConnection systemMonitor =
            new SystemMonitorServiceConnection();

    private SystemMonitorListener systemListener = new SystemMonitorListener();
    
    /**
     * Subscribed in startEventMonitors and unsubscribed in stopEventMonitors, both with mContext.
     */
    private SystemEventBroadcastReceiver sysEventRcvr = new SystemEventBroadcastReceiver();


    /**
     *
     * @param manager The EventManager used for processing events
     * @param context Application context for binding to services
     */
    public EventServiceController(EventManager manager, Context context) {
        mManager = manager;
        mContext = context;
    }

    /**
     * Starts the event monitors.
     */
    public void startEventMonitors() {
    	// The flag is set before any binding, so sleep and wake act on the process monitor even
    	// while its connection is still pending.
    	mMonitorsStarted = true;
        // Add listeners to ProcessService and start service once it's ready
        processMonitor.addReadyListener(new ServiceReadyListener() {
            @Override
            public void serviceReady() {
                // The listener is attached before start so the monitor already has a recipient
                // when it begins; on RemoteException this is only logged and the monitor is not
                // started.
                try {
                    processMonitor.addListener(processListener);
                    processMonitor.start();
                } catch (RemoteException rex) {
                    SSLogger.debug(TAG, "Could not add process monitor listener");
                }
            }
        });
        // Create connection
        createProcessMonitor();
        // Add listeners to SystemService and start service once it's ready
        systemMonitor.addReadyListener(new ServiceReadyListener() {
            @Override
            public void serviceReady() {
                try {
                    systemMonitor.addListener(systemListener);
                    systemMonitor.start();
                } catch (RemoteException rex) {
                    SSLogger.debug(TAG, "Could not add system monitor listener");
                }
            }
        });
        // Create connection
        createSystemMonitor();
        // bindService is asynchronous, so the receiver is usually subscribed before either ready
        // callback has run.
        sysEventRcvr.subscribeToSystem(mContext);
    }

    /**
     * Stops the event monitors.
     */
    public void stopEventMonitors() {
    	mMonitorsStarted = false;
        // Remove listener from ProcessService and stop service
        try {
            // Each monitor has its own try, so a failure on the process monitor neither skips the
            // system monitor nor the receiver unsubscription.
            processMonitor.removeListener(processListener);
            processMonitor.stop();
        } catch (RemoteException rex) {
            SSLogger.debug(TAG, "Could not remove process listener");
        }
        // Remove listener from SystemService and stop service
        try {
            systemMonitor.removeListener(systemListener);
            systemMonitor.stop();
        } catch (RemoteException rex) {
            SSLogger.debug(TAG, "Could not remove system listener");
        }

        sysEventRcvr.unsubscribeFromSystem(mContext);
    }

    public void createProcessMonitor() {
        if(mProcessMonitorCreated) {
            SSLogger.debug(TAG, "Process monitor service already exists");
            return;
        }
        // Start ProcessService and bind to it
        SSLogger.debug(TAG, "Creating process monitor service");
        // BIND_AUTO_CREATE starts the service if needed; a false result leaves the flag false, so
        // a later call tries to bind again.
        boolean success = mContext.bindService(mProcessServiceIntent, processMonitor,
                Context.BIND_AUTO_CREATE);
        SSLogger.debug(TAG, "Created process monitor service: " + success);
        mProcessMonitorCreated = success;
    }

    public void createSystemMonitor() {
        if(mSystemMonitorCreated) {
            SSLogger.debug(TAG, "System monitor service already exists");
            return;
        }
        // Start SystemService and bind
        SSLogger.debug(TAG, "Creating system monitor service");
        boolean success = mContext.bindService(mSystemServiceIntent, systemMonitor,
                Context.BIND_AUTO_CREATE);
        SSLogger.debug(TAG, "Created system monitor service: " + success);
        mSystemMonitorCreated = success;
    }
    
    /**
     * Restart listeners after a sleep
     */
	public void wake() {
		// Only the process monitor is restarted; the system monitor and the broadcast receiver
		// keep running across sleep and wake.
		if(this.mMonitorsStarted) {
			try {
				processMonitor.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Stop listeners before sleeping
     */
	public void sleep() {
		if(this.mMonitorsStarted) {
			try {
				processMonitor.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    /** Listener class which handles events from the ProcessService */
    private class ProcessMonitorListener extends IProcessMonitorServiceCallback.Stub {

        @Override
        public void newEvent(Event event) throws RemoteException {
            // Binder callbacks arrive on a binder thread, so EventManager.newEvent is called from
            // that thread rather than the main thread.
            mManager.newEvent(event);
        }
    }

    /** Listener class which handles events from the SystemService */
    private class SystemMonitorListener extends ISystemMonitorServiceCallback.Stub {

        @Override
        public void newEvent(Event event) throws RemoteException {
            mManager.newEvent(event);
        }
    }
}
