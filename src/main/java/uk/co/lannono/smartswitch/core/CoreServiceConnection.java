/*
 * Client-side ServiceConnection that keeps the ICoreService interface once the system binds and
 * wraps its calls for the rest of the app. Ready listeners added before the connection are queued
 * and each fired once in onServiceConnected, while those added afterwards fire at once. After
 * onServiceDisconnected the interface is null again. The wrappers treat a missing connection
 * differently: the listener methods log an error, several others do nothing, and the rest call
 * through directly and so need a live connection.
 */
package uk.co.lannono.smartswitch.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * This class represents the interface to the core service.  Pretty much anything that needs to access the service should do so through this class.
 */
public class CoreServiceConnection implements ServiceConnection {
	private static final String TAG = CoreServiceConnection.class.getSimpleName();
	private static final String NO_SERVICE = "No service running";
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private ICoreService mService = null;
	
	/**
	 * Pending listeners only; the list is emptied after they fire.
	 */
	private List<ServiceReadyListener> readyListeners = new ArrayList<ServiceReadyListener>();
	
	public void addReadyListener(ServiceReadyListener readyListener) {
		SSLogger.debug(TAG, "Process service is " + mService);
		// When already connected the listener fires synchronously and is not stored, so a later
		// reconnect does not fire it again.
		if(mService!=null) {
			SSLogger.debug(TAG, "Firing ready listener");
			readyListener.serviceReady();
		} else {
			SSLogger.debug(TAG, "Adding ready listener to set");
			readyListeners.add(readyListener);
		}
	}

	public void removeReadyListener(ServiceReadyListener readyListener) {
		readyListeners.remove(readyListener);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		SSLogger.debug(TAG, "Service connected");
		// asInterface returns the service's own binder object when it lives in this process and a
		// proxy otherwise.
		mService = ICoreService.Stub.asInterface(service);
		SSLogger.debug(TAG, "Firing all listeners");
		for(ServiceReadyListener readyListener : readyListeners) {
			SSLogger.debug(TAG, "-- listener firing");
			readyListener.serviceReady();
		}
		
		// Cleared so each queued listener fires once; any listener added later is fired directly
		// by addReadyListener.
		readyListeners.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Listeners added from now on are queued again until the next connect.
		mService = null;
	}
	
	public void addListener(ICoreServiceCallback callback) throws RemoteException {
		// Without a connection the callback is not registered and no exception is thrown; only an
		// error is logged.
		if(mService==null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.registerCallback(callback);
		}
	}
	
	public void removeListener(ICoreServiceCallback serviceCallback) throws RemoteException {
		if(mService==null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.unregisterCallback(serviceCallback);
		}
	}
	
	public void addEventListener(ICoreServiceEventCallback callback) throws RemoteException {
		if(mService==null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.registerEventCallback(callback);
		}
	}
	
	public void removeEventListener(ICoreServiceEventCallback serviceCallback) throws RemoteException {
		if(mService==null) {
			SSLogger.error(TAG, NO_SERVICE);
		} else {
			mService.unregisterEventCallback(serviceCallback);
		}
	}
	
	public void start() throws RemoteException {
		// No null check here or in stop, the plain getters and enableOrDisablePolicy, so these
		// need a live connection.
		mService.start();
	}
	
	public void stop() throws RemoteException {
		mService.stop();
	}

	public List<PolicyDisplayInfo> getPolicyDisplayInfos() throws RemoteException {
		return mService.getPolicyDisplayInfos();
	}

	public void enableOrDisablePolicy(int policyID, boolean enabled) throws RemoteException {
		mService.enableOrDisablePolicy(policyID, enabled);
	}

	public void reevaluatePolicy() throws RemoteException {
		if(mService!=null) {
			mService.reevaluatePolicy();
		}
	}

	public void removePolicyEffects() throws RemoteException {
		if(mService!=null) {
			mService.removePolicyEffects();
		}
	}

	public void loadPolicyFromURL(Uri uri) throws RemoteException {
		if(mService!=null) {
			mService.loadPolicyFromURL(uri);
		}
	}

	public void loadWifiPolicyUpdates(Uri uri) throws RemoteException {
		if(mService!=null) {
			mService.loadWifiPolicyUpdates(uri);
		}
	}

	public List<ChangeInfo> getAppliedChanges() throws RemoteException {
		return mService.getAppliedChanges();
	}

	public List<AgentHint> getAppliedHints() throws RemoteException {
		return mService.getAppliedHints();
	}

	public void wipePolicies() throws RemoteException {
		if(mService!=null) {
			mService.wipePolicies();
		}
	}

	public void restoreDemoPolicies() throws RemoteException {
		if(mService!=null) {
			mService.restoreDemoPolicies();
		}
	}

	/**
	 * RemoteException is caught and printed here, so callers of sleep, wake, informOfAlarmEvent
	 * and scanAndPublishWifiInfo do not handle it.
	 */
	public void sleep() {
		if(mService!=null) {
			try {
				mService.sleep();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike sleep, wake has no null check.
	 */
	public void wake() {
		try {
			mService.wake();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	public void informOfAlarmEvent(AlarmReason alarmReason) {
		try {
			if(mService!=null) {
				// The enum crosses the binder as its toString text; CoreService turns it back with
				// valueOf, so the two must agree.
				mService.informOfAlarmEvent(alarmReason.toString());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	public void scanAndPublishWifiInfo(Uri uri) {
		try {
			if(mService!=null) {
				mService.scanAndPublishWifiInfo(uri);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
