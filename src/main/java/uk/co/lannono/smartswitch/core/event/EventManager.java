package uk.co.lannono.smartswitch.core.event;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.CoreService;
import uk.co.lannono.smartswitch.core.ICoreServiceEventCallback;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.EventServiceController;
import uk.co.lannono.smartswitch.event.process.ProcessEvent;
import uk.co.lannono.smartswitch.event.system.SystemEvent;

/**
 * Creates the event service controller and forwards new events to the
 * registered listeners of the Core Service.
 *
 */
public class EventManager {
    private static final String TAG = EventManager.class.getSimpleName();
    private EventServiceController mController;
    private Context context = null;
    private CoreService parentSvc = null;

    /**
     * The controller is handed this manager, so it reports new events back through newEvent. Only
     * the parent service's application context is kept.
     */
    public EventManager(CoreService newParent) {
        parentSvc = newParent;
        context = parentSvc.getApplicationContext();

        mController = new EventServiceController(this, context);
    }

    /** Starts the event manager to watch for events. */
    public void startEventMonitors() {
        mController.startEventMonitors();
    }

    public void stopEventMonitors() {
        mController.stopEventMonitors();
    }

    public void wake() {
        mController.wake();
    }

    public void sleep() {
        mController.sleep();
    }

    /**
     * Called when a new event occurred.
     *
     * @param evt The new event.
     */
    public synchronized void newEvent(Event evt) {
        SSLogger.debug(TAG, "New Event!: ");

        // Process events go to listeners' newProcessEvent and system events to newSystemEvent. Any
        // other Event subtype reaches no listener, but still triggers the policy re-evaluation
        // below.
        if (evt instanceof ProcessEvent) {
            ProcessEvent pEvt = (ProcessEvent) evt;
            SSLogger.debug(TAG, "Activity: " + pEvt.getPackageName()
                    + " " + pEvt.getState());
            pushProcessEvent(pEvt);
        } else if (evt instanceof SystemEvent) {
            SystemEvent sEvt = (SystemEvent) evt;
            SSLogger.debug(TAG, "System Event: " + sEvt.getType());
            pushSystemEvent(sEvt);
        }

        // Reevaluate the policy as a result of the event
        SSLogger.info(TAG, "Calling policy re-eval via CS because of event type " + evt.getClass());
        // Runs for every event, after the listeners have been called, and while this manager's
        // monitor is still held.
        triggerPolicyReeval();
    }

    public synchronized void pushSystemEvent(SystemEvent evt) {
        final RemoteCallbackList<ICoreServiceEventCallback> mCallbacks =
                parentSvc.getEventListeners();

        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        // RemoteCallbackList rejects a second beginBroadcast until finishBroadcast is called. Both
        // push methods lock this manager, so their broadcasts never overlap. A RemoteException
        // from one listener is caught per item, so the loop still reaches finishBroadcast.
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).newSystemEvent(evt);
            } catch (RemoteException e) {
                SSLogger.error(TAG, "Error", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    public synchronized void pushProcessEvent(ProcessEvent evt) {
        final RemoteCallbackList<ICoreServiceEventCallback> mCallbacks =
                parentSvc.getEventListeners();

        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).newProcessEvent(evt);
            } catch (RemoteException e) {
                SSLogger.error(TAG, "Error", e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Ask the Core Service to re-evaluate the policy
     *
     */
    private void triggerPolicyReeval() {
        // Get a reference to the Application
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();
        try {
            // A failed call is only printed. Listeners have already received the event, and
            // nothing is retried.
            app.getCoreServiceConnection().reevaluatePolicy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
