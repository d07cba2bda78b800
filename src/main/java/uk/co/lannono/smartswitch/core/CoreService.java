/*
 * Hosts the core modules (an event manager, a top-level agent, a policy manager and an alarm
 * controller), builds them in onCreate and exposes them to bound clients through an ICoreService
 * binder. Most binder methods simply forward to a same-named method here, which in turn forwards
 * to one module. Clients register ICoreServiceCallback objects that are broadcast to when
 * policies, hints or actions change, and ICoreServiceEventCallback objects that in-process code
 * reaches through getEventListeners. A listener registered with the policy manager turns its
 * policy changes into broadcasts. Most methods use the modules without null checks, so they rely
 * on onCreate having run first.
 */
package uk.co.lannono.smartswitch.core;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.agents.TopLevelAgent;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.event.EventManager;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;
import uk.co.lannono.smartswitch.core.policy.PolicyManager;
import uk.co.lannono.smartswitch.core.policy.PolicyStateListener;
import uk.co.lannono.smartswitch.core.policy.WifiScanProvider;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * A service with the purpose of hosting 'core' functionality.
 * 
 * This class is responsible for hosting a number of functional modules and exposing their functionality through a common interface.
 * 
 * This class implements the AIDL interface for server side binding, and also exposes an API to the other components
 * in the platform for easier access.
 */
public class CoreService extends Service {
	private static final String TAG = CoreService.class.getSimpleName();
	
	/**
	 * Filled through the binder's registerCallback and read only by doParameterlessCallback;
	 * RemoteCallbackList drops entries whose client process has died.
	 */
	private final RemoteCallbackList<ICoreServiceCallback> mCallbacks = new RemoteCallbackList<ICoreServiceCallback>();

	/**
	 * Nothing here broadcasts to these; the list is only stored and handed out by
	 * getEventListeners.
	 */
	private final RemoteCallbackList<ICoreServiceEventCallback> mEventCallbacks = new RemoteCallbackList<ICoreServiceEventCallback>();
	
	/**
	 * This and the three module fields below stay null until onCreate assigns them.
	 */
	private EventManager eventManager = null;
	
	private PolicyManager policyManager = null;
	
	private TopLevelAgent topLevelAgent = null;
	
	private AlarmController alarmController = null;
	
	/**
	 * Starts true so the alarm subscription made in onCreate uses awake mode; sleep and wake set
	 * it before passing it to subscribeSystemAlarms.
	 */
	private boolean awake = true;

	/**
	 * Added to the policy manager in onCreate and removed in onDestroy, so policy changes reach
	 * bound clients as policiesChanged broadcasts.
	 */
	private PolicyStateListener policyStateListener = new PolicyStateListener() {

		@Override
		public synchronized void policyChange() {
			pushPolicyChangedCB();
		}
	};
	
	/**
	 * Returned by onBind; remote calls run on binder threads, so these forwards can reach the
	 * service concurrently with each other.
	 */
	private final ICoreService.Stub mBinder = new ICoreService.Stub() {

		@Override
		public void registerCallback(ICoreServiceCallback cb) {
			// A null callback is ignored rather than passed to the list; the same guard appears in
			// the other three register and unregister methods.
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(ICoreServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		@Override
		public void registerEventCallback(ICoreServiceEventCallback cb) throws RemoteException {
			if (cb != null)
				mEventCallbacks.register(cb);
		}

		@Override
		public void unregisterEventCallback(ICoreServiceEventCallback cb) throws RemoteException {
			if (cb != null)
				mEventCallbacks.unregister(cb);
		}

		@Override
		public void start() throws RemoteException {
			CoreService.this.start();
		}
		
		@Override
		public void stop() throws RemoteException {
			CoreService.this.stop();
		}

		@Override
		public void addAgentHint(AgentHint hint) throws RemoteException {
			CoreService.this.addAgentHint(hint);
		}

		@Override
		public void removeAgentHint(AgentHint hint) throws RemoteException {
			CoreService.this.removeAgentHint(hint);
		}

		@Override
		public void applyAgentHintChanges() throws RemoteException {
			CoreService.this.applyAgentHintChanges();
		}

		@Override
		public boolean reevaluateAgent() throws RemoteException {
			return CoreService.this.reevaluateAgent();
		}

		@Override
		public void reevaluatePolicy() throws RemoteException {
			CoreService.this.reevaluatePolicy();
		}

		@Override
		public List<PolicyDisplayInfo> getPolicyDisplayInfos() throws RemoteException {
			return CoreService.this.getPolicyDisplayInfos();
		}

		@Override
		public List<ChangeInfo> getAppliedChanges() throws RemoteException {
			return CoreService.this.getAppliedChanges();
		}

		@Override
		public List<AgentHint> getAppliedHints() throws RemoteException {
			return CoreService.this.getAppliedHints();
		}

		@Override
		public void removePolicyEffects() throws RemoteException {
			CoreService.this.removePolicyEffects();
		}

		@Override
		public void loadPolicyFromURL(Uri uri) throws RemoteException {
			CoreService.this.loadPolicyFromURL(uri);
		}

		@Override
		public void loadWifiPolicyUpdates(Uri uri) throws RemoteException {
			CoreService.this.loadWifiPolicyUpdates(uri);			
		}

		@Override
		public void wipePolicies() throws RemoteException {
			CoreService.this.wipePolicies();
		}

		@Override
		public void restoreDemoPolicies() throws RemoteException {
			CoreService.this.restoreDemoPolicies();			
		}

		@Override
		public void sleep() throws RemoteException {
			CoreService.this.sleep();			
		}

		@Override
		public void wake() throws RemoteException {
			CoreService.this.wake();			
		}

		@Override
		public void informOfAlarmEvent(String alarmReason) throws RemoteException {
			// The string must equal the name of an AlarmReason constant, or valueOf throws
			// IllegalArgumentException before the service is told anything.
			AlarmReason reason = AlarmReason.valueOf(alarmReason);
			CoreService.this.informOfAlarmEvent(reason);		
		}

		@Override
		public void enableOrDisablePolicy(int policyID, boolean enabled) throws RemoteException {
			CoreService.this.enableOrDisablePolicy(policyID, enabled);
		}

		@Override
		public void scanAndPublishWifiInfo(Uri uri) throws RemoteException {
			CoreService.this.scanAndPublishWifiInfo(uri);
		}
		
	};

	public PolicyManager getPolicyManager() {
		return policyManager;
	}

	protected void scanAndPublishWifiInfo(Uri uri) {
		// A new provider is made for each request; uri must be non-null because toString is called
		// on it.
		WifiScanProvider wsp = new WifiScanProvider(this, uri.toString());
		wsp.scanAndPublish();
	}


	protected void enableOrDisablePolicy(int policyID, boolean enabled) {
		policyManager.enableOrDisablePolicy(policyID, enabled);
	}


	/**
	 * The flag is set before the alarm call so subscribeSystemAlarms receives true; sleep mirrors
	 * this with false.
	 */
	protected void wake() {
		awake = true;
		eventManager.wake();
		alarmController.subscribeSystemAlarms(awake);
	}


	protected void sleep() {
		awake = false;
		eventManager.sleep();
		alarmController.subscribeSystemAlarms(awake);
	}


	protected void informOfAlarmEvent(AlarmReason reason) {
		alarmController.updateAlarmRuntime(reason);
	}


	protected void restoreDemoPolicies() {
		policyManager.restoreDemoPolicies();
	}


	protected void wipePolicies() {
		policyManager.wipePolicies();
	}


	protected void loadPolicyFromURL(Uri uri) {
		// A notification is sent only when integrateNewPolicies reports success; a failed load is
		// silent here.
		boolean success = policyManager.integrateNewPolicies(uri);
		if(success) {
			// The cast requires the application object to be a SmartSwitchApp, otherwise it throws
			// ClassCastException.
			SmartSwitchApp app = (SmartSwitchApp)getApplication();
			app.getNotificationHandler().sendPolicyUpdateNotification();
		}
	}


	protected void loadWifiPolicyUpdates(Uri uri) {
		policyManager.integrateWifiPolicy(uri);
	}

	public TopLevelAgent getTopLevelAgent() {
		return topLevelAgent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Event manager, agent and policy manager are all built before the listener is registered
		// and before any binder call can use them.
		eventManager = new EventManager(this);

		topLevelAgent = new TopLevelAgent(this);
		
		policyManager = new PolicyManager(this);
		
		policyManager.addPolicyStateListener(policyStateListener );
		
		SmartSwitchApp appContext = (SmartSwitchApp)getApplication();
		alarmController = new AlarmController(appContext);
		
		// Uses the initial awake value, true, so the first subscription is in awake mode.
		alarmController.subscribeSystemAlarms(awake);

	}

	@Override
	public void onDestroy() {
		// Null checks let onDestroy run even when onCreate did not assign these fields.
		if(policyManager!=null) {
			if(policyStateListener!=null) {
				policyManager.removePolicyStateListener(policyStateListener);
			}
		}
		
		if(alarmController!=null) {
			alarmController.unsubscribeSystemAlarms();
		
		}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds only when the intent action is the fully qualified name of ICoreService; any other
		// action gets null and so no interface.
		return ICoreService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}
	
	// ---- SERVICE MANAGEMENT METHODS ----
	
	/**
	 * Start all background processes called from the UI.
	 */
	private void start() {
		eventManager.startEventMonitors();
	}
	
	/**
	 * Stop all background services and threads after the user has selected the stop option from the UI.
	 */
	private void stop() {
		
		eventManager.stopEventMonitors();

		// Besides stopping monitors, stop also removes applied policy effects through the same
		// call removePolicyEffects uses.
		policyManager.removeOnDisable();
	}
	
	// ---- PUBLIC METHODS FOR IN-PLATFORM USE ----
	
	/**
	 * Method to force removal of policy changes.
	 */
	protected void removePolicyEffects() {
		// Unlike stop, this leaves the event monitors running.
		policyManager.removeOnDisable();
	}

	public void addAgentHint(AgentHint hint) {
		topLevelAgent.addHint(hint);
	}
	
	public void removeAgentHint(AgentHint hint) {
		topLevelAgent.removeHint(hint);
	}
	
	public void applyAgentHintChanges() {
		topLevelAgent.applyHintChanges();
	}
	
	/**
	 * Tell the agent(s) that something locally has changed and that execution should be restarted.
	 */
	public boolean reevaluateAgent() {
		return topLevelAgent.reevaluate();
	}

	public void reevaluatePolicy() {
		SSLogger.info(TAG, "Calling policy re-eval from core service");
		policyManager.reevaluate();
	}
	
	/**
	 * Return a List<> of POJO information about the active policies.
	 */
	protected List<PolicyDisplayInfo> getPolicyDisplayInfos() {
		return policyManager.getPolicyDisplayInfos();
	}

	public List<ChangeInfo> getAppliedChanges() {
		return topLevelAgent.getAppliedChanges();
	}

	public List<AgentHint> getAppliedHints() {
		Set<AgentHint> set = topLevelAgent.getHints();
		// Copied into a list so it can be returned through the binder; the order is whatever the
		// set iterates in.
		List<AgentHint> list = new ArrayList<AgentHint>(set);
		return list;
	}

	public RemoteCallbackList<ICoreServiceEventCallback> getEventListeners() {
		return mEventCallbacks;
	}
	
	public void pushPolicyChangedCB() {
		doParameterlessCallback(ParameterlessCallbackType.POLICY_CHANGE);
	}
	
    public void pushHintsChangedCB() {
    	doParameterlessCallback(ParameterlessCallbackType.HINT_CHANGE);
    }
    
    public void pushActionsChangedCB() {
    	doParameterlessCallback(ParameterlessCallbackType.ACTION_CHANGE);
    }
    
    private enum ParameterlessCallbackType {
		POLICY_CHANGE, HINT_CHANGE, ACTION_CHANGE
	}
	
    /**
     * Synchronized because RemoteCallbackList throws IllegalStateException if beginBroadcast is
     * called while another broadcast on it is still open.
     */
    private synchronized void doParameterlessCallback(final ParameterlessCallbackType type) {
    	// Broadcast to all clients.
    	final int N = mCallbacks.beginBroadcast();
    	for (int i=0; i<N; i++) {
    		try {
    			ICoreServiceCallback cb = mCallbacks.getBroadcastItem(i);
    			switch(type) {
    			case POLICY_CHANGE:
    				cb.policiesChanged();
    				break;
    			case HINT_CHANGE:
    				cb.hintsChanged();
    				break;
    			case ACTION_CHANGE:
    				cb.actionsChanged();
    				break;
    			default:
    				break;
    			}
    	
    		} catch (RemoteException e) {
    			// The RemoteCallbackList will take care of removing the dead object for us.
    			SSLogger.debug(TAG, "Could not send callback");
    		}
    	}
    	// Closes the broadcast so the next beginBroadcast on this list can start.
    	mCallbacks.finishBroadcast();
    }

	public AlarmController getAlarmController() {
		return alarmController;
	}
	
	
}
