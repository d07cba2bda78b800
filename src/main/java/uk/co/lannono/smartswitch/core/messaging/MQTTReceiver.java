/*
 * Handles broadcasts from the MQTT client. Status updates are only logged. Received messages are
 * parsed by MQTTMessage and sent on by their messageType property to the same
 * CommonMessagingHelper actions that the C2DM path uses. Unlike C2DMReceiver, this work runs
 * directly inside onReceive, not on a separate thread.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import uk.co.lannono.smartswitch.SSLogger;

public class MQTTReceiver extends BroadcastReceiver {
	
	private static final String TAG = MQTTReceiver.class.getSimpleName(); 
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if (intent.getAction().equals("com.dalelane.mqtt.STATUS")) {
			handleStatusUpdate(context, intent);
		} else if (intent.getAction().equals("com.dalelane.mqtt.MSGRECVD")) {
			handleNewMessage(context, intent);
		}
		
	}
	
	private void handleStatusUpdate(Context context, Intent intent) {
		String newStatus
			= intent.getExtras().getString("com.dalelane.mqtt.STATUS_MSG");
		
		Log.i(TAG, "MQTT subscriber status: " + newStatus);
	}
	
	
	private void handleNewMessage(Context context, Intent intent) {
		
		Bundle notificationData = intent.getExtras();
		// The topic appears only in the log line below; routing depends solely on the properties
		// in the body.
		String newTopic     = notificationData.getString("com.dalelane.mqtt.MSGRECVD_TOPIC");
		String newData      = notificationData.getString("com.dalelane.mqtt.MSGRECVD_MSGBODY");

		MQTTMessage msg = new MQTTMessage(newData);
		
		Log.i(TAG, "Received topic: " + newTopic + " with message: " + newData);
		
		String messageType = msg.getProperty("messageType");
		
		// A new Handler is made for each message on the thread running onReceive and is handed
		// through to the toast code.
		CommonMessagingHelper h = new CommonMessagingHelper(context,new Handler());
		
		// A missing or unknown messageType matches no branch, and the message is dropped after
		// logging.
		if ("POLICY".equals(messageType)) {
			String url = msg.getProperty("url");
			SSLogger.verbose(TAG, "Received MQTT message: URL is "+url);
			h.getPolicyXML(url);
		} else if ("MESSAGE".equals(messageType)) {
			String title = msg.getProperty("title");
			String toast = msg.getProperty("toast");
			String notif = msg.getProperty("notif");
			String pmsg = msg.getProperty("pmsg");
			String typeStr = msg.getProperty("type");
			String urlStr = msg.getProperty("displayURL");
			String iconStr = msg.getProperty("icon");
			h.handleDisplayMessage(title, toast, notif, pmsg, iconStr, typeStr, urlStr);
		} else if ("WIFI_SCAN_REQ".equals(messageType)) {
			String url = msg.getProperty("url");
			h.handleWifiScanRequest(url);
		} else if ("WIFI_POLICY".equals(messageType)) {
			String url = msg.getProperty("url");
			h.getWifiXML(url);
		}
		
	}
	
	/**
	 * Holds the same constant names as CommonMessagingHelper.DisplayMessageType.
	 */
	public enum C2DMMessageType {
		CUSTOM,
		VIDEO1,
		ROAMING1, 
		UNKNOWN;
	}
	
}
