/*
 * Receives C2DM broadcasts and passes them to CommonMessagingHelper. A successful registration ID
 * is sent to the app server, and registration errors are only logged. Pushed messages are sent on
 * by their messageType extra to policy loading, user display, Wi-Fi scan or Wi-Fi policy handling.
 * Both kinds of work run on a new thread so onReceive returns at once. The shared Handler gives
 * the helper a way back to the thread that built this receiver.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import uk.co.lannono.smartswitch.SSLogger;

public class C2DMReceiver extends BroadcastReceiver {
	
	private static final String TAG = C2DMReceiver.class.getSimpleName(); 
	
	private Handler updateHandler;

	public C2DMReceiver() {
		// Handler() binds to the looper of the constructing thread, so the receiver must be
		// created on a thread that has one.
		this.updateHandler = new Handler();
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
	
		// Actions other than these two are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleC2DMReceive(context, intent);
		}
		
	}
	
	private void handleC2DMReceive(final Context context, final Intent intent) {
		
		Thread t = new Thread() {
			public void run() {
		
				// A missing or unknown messageType matches no branch and nothing happens; equals
				// is called on the literal, so a null extra does not throw here.
				String messageType = intent.getStringExtra("messageType");
				
				CommonMessagingHelper helper = new CommonMessagingHelper(context,updateHandler);
				
				if ("POLICY".equals(messageType)) {
					String url = intent.getStringExtra("url");
					SSLogger.verbose(TAG, "Received C2DM message: URL is "+url);
					helper.getPolicyXML(url);
				} else if ("MESSAGE".equals(messageType)) {
					String title = intent.getStringExtra("title");
					String toast = intent.getStringExtra("toast");
					String notif = intent.getStringExtra("notif");
					String pmsg = intent.getStringExtra("pmsg");
					String typeStr = intent.getStringExtra("type");
					String urlStr = intent.getStringExtra("displayURL");
					String iconStr = intent.getStringExtra("icon");
					helper.handleDisplayMessage(title, toast, notif, pmsg, iconStr, typeStr, urlStr);
				}  else if ("WIFI_SCAN_REQ".equals(messageType)) {
					String url = intent.getStringExtra("url");
					helper.handleWifiScanRequest(url);
				} else if ("WIFI_POLICY".equals(messageType)) {
					String url = intent.getStringExtra("url");
					helper.getWifiXML(url);
				}
				
			}
		};
		
		t.start();	
		
	}
	
	private void handleRegistration(final Context context, Intent intent) {
		final String registration = intent.getStringExtra("registration_id"); 
    	// The checks run in this order, so an error extra wins over unregistered, and the
    	// registration ID is used only when neither is present.
    	if (intent.getStringExtra("error") != null) {
    		SSLogger.error(TAG, "C2DM registration error: " + intent.getStringExtra("error"));
    	} else if (intent.getStringExtra("unregistered") != null) {
    		SSLogger.error(TAG, "C2DM error: unregistered");
    	} else if (registration != null) {
    		SSLogger.verbose(TAG, "C2DM registration OK:" + registration);
    		
    		Thread t = new Thread() {
    			public void run() {
    				CommonMessagingHelper helper = new CommonMessagingHelper(context,updateHandler);
    				helper.registerWithAppServer(registration);
    			}    			
    		};
    		
    		t.start();
    		
    	}
    }
	
}
