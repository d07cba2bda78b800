/*
 * Sends the Android broadcasts that answer third-party apps. They cover data availability, ping
 * replies, delayed-send grants and responses to data requests. Each method builds a fresh Intent
 * with a fixed action string and its extras, then sends it through the context given at
 * construction, so no state carries over between calls. sendDelayedSend also reads the current
 * WiFi and peak-time state from the application's input manager, so every request it grants
 * carries the same snapshot.
 */
package uk.co.lannono.smartswitch.core.tpapi;

import android.content.Context;
import android.content.Intent;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.library.common.GeneralEnums;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

public class ThirdPartyAPIBroadcaster {
	
	private static final String TAG = ThirdPartyAPIBroadcaster.class.getSimpleName();
	/**
	 * Context used for every sendBroadcast call; sendDelayedSend casts it to SmartSwitchApp, so
	 * that method requires the application object here.
	 */
	private Context context;
    /**
     * Creates a broadcaster that sends through the given context.
     * @param context context used to send broadcasts
     */
    public ThirdPartyAPIBroadcaster(Context context){
        this.context = context;
    }

    /**
     * Broadcast to indicate to all registered callers waiting for data
     * whether data is available.
     */
    public void sendDataAvailabilityBroadcast(boolean enabled) {
    	SSLogger.verbose(TAG, "SmartSwitch TPAPI: sendinguk.co.roke.smartswitch.DATA_AVAILABILITY");
    	Intent i = new Intent();
    	i.setAction("uk.co.lannono.smartswitch.DATA_AVAILABILITY");
    	// The boolean is carried as the "enabled" extra so a receiver can tell that data became
    	// available apart from it being withdrawn.
    	i.putExtra("enabled", enabled);
    	context.sendBroadcast(i);
    }
    
    /**
     * Broadcast a reply to a ping.
     */
    public void sendPong() {
    	SSLogger.verbose(TAG, "SmartSwitch TPAPI: sendinguk.co.roke.smartswitch.PONG");
    	Intent i = new Intent();
    	i.setAction("uk.co.lannono.smartswitch.PONG");
    	context.sendBroadcast(i);
    }
    
    /**
     * Broadcast to indicate to a caller that their delayed request has been granted.
     * @param requestIDs the request IDs that may now send
     */
    public void sendDelayedSend(int[] requestIDs) {
    	SSLogger.verbose(TAG, "SmartSwitch TPAPI: sendinguk.co.roke.smartswitch.DATA_DELAYED_SEND");
    	SmartSwitchApp app = (SmartSwitchApp)context;
    	// WiFi and peak state are read once before the loop, so all parcels in one broadcast share
    	// the same values; peak is a boxed Boolean, which the service code treats as unknown when
    	// null.
    	boolean wifi = app.getInputManager().isWifiConnected();
    	Boolean peak = app.getInputManager().isPeakTime();
    	// One parcel per request ID, in the same order: IDs {4, 9} give two SEND parcels for 4 and
    	// 9, and an empty array still sends a broadcast with an empty "requests" array.
    	ScheduleResponseParcel[] parcels = new ScheduleResponseParcel[requestIDs.length];
    	int i = 0;
    	for(int req : requestIDs) {
    		// Pack a request ID and a response from the schedule request
    		// (which is SEND)
    		ScheduleResponseParcel parcel = new ScheduleResponseParcel(
    				ScheduleEnums.ScheduleResponse.SEND, req, peak);
    		// The interface comes from the WiFi snapshot: WIFI when connected, otherwise MOBILE.
    		parcel.setNetworkInterface(
				(wifi ? GeneralEnums.NetworkInterface.WIFI : GeneralEnums.NetworkInterface.MOBILE));
    		parcels[i++] = parcel;
    	}
    	Intent intent = new Intent();
    	intent.setAction("uk.co.lannono.smartswitch.DATA_DELAYED_SEND");
    	intent.putExtra("requests", parcels);
    	context.sendBroadcast(intent);
    }
    
    /**
     * Broadcast to indicate to a caller that the request has been processed.
     * @param originID the caller's origin ID
     * @param response the scheduler's response
     */
    public void sendDataRequestResponse(int originID, ScheduleResponseParcel response) {
    	SSLogger.verbose(TAG, "SmartSwitch TPAPI: sendinguk.co.roke.smartswitch.DATA_REQ_RESPONSE");
    	Intent i = new Intent();
    	i.setAction("uk.co.lannono.smartswitch.DATA_REQ_RESPONSE");
    	// The origin ID is echoed back so the caller can match this response to its request;
    	// ThirdPartyAPIReceiver passes -1 here when the request carried none.
    	i.putExtra("originID", originID);
    	i.putExtra("response", response);
    	context.sendBroadcast(i);
    }
}
