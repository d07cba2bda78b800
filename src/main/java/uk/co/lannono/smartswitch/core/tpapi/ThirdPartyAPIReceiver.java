/*
 * Receives broadcasts from third-party apps and answers each one through a new
 * ThirdPartyAPIBroadcaster. A PING is answered with a PONG. A DATA_REQUEST becomes a scheduling
 * request on the application's NetworkAccessController, and the scheduler's verdict is broadcast
 * back with the caller's origin ID. Any other action is only logged, and all work happens
 * synchronously inside onReceive.
 */
package uk.co.lannono.smartswitch.core.tpapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

/**
 * This class extends BroadcastReceiver to provide subscription methods for
 * third party apps to use to request when they would like to try and send
 * data.
 *  
 */
public class ThirdPartyAPIReceiver extends BroadcastReceiver {
	
	private static final String TAG = ThirdPartyAPIReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SSLogger.verbose(TAG, "SmartSwitch TPAPI: call to " + action);
		if("uk.co.lannono.smartswitch.PING".equals(action)) {
			handlePing(context, intent);
		} else if("uk.co.lannono.smartswitch.DATA_REQUEST".equals(action)) {
			handleDataRequestIntent(context, intent);
		}
	}
	
	private void handlePing(Context context, Intent intent) {
		ThirdPartyAPIBroadcaster bcast = new ThirdPartyAPIBroadcaster(context);
		bcast.sendPong();
	}
	
	private void handleDataRequestIntent(Context context, Intent intent) {
		// Create broadcaster
		ThirdPartyAPIBroadcaster bcast = new ThirdPartyAPIBroadcaster(context);
		// Get handle to network access controller
		SmartSwitchApp app = (SmartSwitchApp)context.getApplicationContext();
		// The controller is reached through the application object, so the received context is
		// first turned into the application context before the cast.
		NetworkAccessController netControl = app.getOutputManager()
				.getNetworkAccessController();
		// Fetch extras
		int originID = intent.getIntExtra("originID", -1);
		// Only an explicit true for "highPriority" gives REALTIME; a missing or false extra gives
		// DELAYABLE.
		boolean hipri = intent.getBooleanExtra("highPriority", false);
		ScheduleEnums.SchedulePriority priority = hipri ? 
				ScheduleEnums.SchedulePriority.REALTIME : ScheduleEnums.SchedulePriority.DELAYABLE;
		// Process request
		ScheduleResponseParcel response = netControl.schedulerRequestWithOriginID(originID, priority);
		// Respond
		bcast.sendDataRequestResponse(originID, response);
	}
}
