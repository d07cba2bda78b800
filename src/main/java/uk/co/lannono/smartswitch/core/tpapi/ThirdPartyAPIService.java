/*
 * Bound service that exposes the data scheduler to third-party apps through an AIDL binder.
 * onCreate caches the application, its NetworkAccessController and that controller's
 * DataScheduler, and every binder method delegates to these fields, so the binder depends on
 * onCreate having run first. Apps register by package name to get an app ID. They then pass that
 * ID to ask for queue counts or for DELAYABLE and REALTIME data requests. Callback registrations
 * are held separately in a RemoteCallbackList.
 */
package uk.co.lannono.smartswitch.core.tpapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.output.DataScheduler;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums;
import uk.co.lannono.smartswitch.library.tpapi.IThirdPartyAPICallback;
import uk.co.lannono.smartswitch.library.tpapi.IThirdPartyAPIService;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

public class ThirdPartyAPIService extends Service {
    
	private SmartSwitchApp app;
	private NetworkAccessController netController;
	private DataScheduler dataScheduler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = (SmartSwitchApp)getApplication();
		netController = app.getOutputManager().getNetworkAccessController();
		dataScheduler = netController.getDataScheduler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * RemoteCallbackList holds the registered callbacks and drops an entry when the process that
	 * owns it dies.
	 */
	private final RemoteCallbackList<IThirdPartyAPICallback> mCallbacks =
			new RemoteCallbackList<IThirdPartyAPICallback>();
	
	
	private final IThirdPartyAPIService.Stub mBinder = new
			IThirdPartyAPIService.Stub () {
				
		public void registerCallback(IThirdPartyAPICallback cb)	{
			// Null callbacks are ignored rather than registered.
			if (cb != null) 
				mCallbacks.register(cb);
		}
		
		public void unregisterCallback(IThirdPartyAPICallback cb) {
			if (cb != null) 
			    mCallbacks.unregister(cb);
		}
		
		public int registerApplication(String packageName) throws RemoteException {
			// The returned app ID is what the other binder methods expect as appID.
			return dataScheduler.registerApplication(packageName);
		}
		
		public void unregisterApplication(String packageName) throws RemoteException {
			dataScheduler.unregisterApplication(packageName);
		}
		
		public int getDelayableQueueCount(int appID) throws RemoteException {
			// Both count methods use the same scheduler query and differ only in the priority they
			// filter on.
			return dataScheduler.countQueueForAppAndPriority(appID, ScheduleEnums.SchedulePriority.DELAYABLE);
		}
		
		public int getRealtimeQueueCount(int appID) throws RemoteException {
			return dataScheduler.countQueueForAppAndPriority(appID, ScheduleEnums.SchedulePriority.REALTIME);
		}
		
		public ScheduleResponseParcel requestDelayableData(int appID) throws RemoteException {
			ScheduleResponseParcel resp = netController.schedulerRequestWithAppID(appID, ScheduleEnums.SchedulePriority.DELAYABLE);
			return resp;
		}
		
		public ScheduleResponseParcel requestRealtimeData(int appID) throws RemoteException {
			ScheduleResponseParcel resp = netController.schedulerRequestWithAppID(appID, ScheduleEnums.SchedulePriority.REALTIME);
			return resp;
		}
		
		// Returns -1 when unknown, 1 for peak time, 0 otherwise
		public int isPeakTime() throws RemoteException {
			// A boxed Boolean is used so that a null result can be reported as the unknown value
			// -1.
			Boolean peak = app.getInputManager().isPeakTime();
			if(peak == null) return -1;
			return peak ? 1 : 0;
		}

		public void resetDemoTime() throws RemoteException {
			app.getDemoTiming().resetDemoTime();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is handed out only when the intent action equals the AIDL interface's fully
		// qualified name; any other action gets null, which refuses the bind.
		return IThirdPartyAPIService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}

}
