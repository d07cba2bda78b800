/*
 * Carries out the actions that both push channels request. It loads policy or Wi-Fi policy from a
 * URL through the app's core service connection, starts a Wi-Fi scan, and shows a user message as
 * a toast, a notification and a stored history entry. It also registers the device with the app
 * server over HTTP. Each instance holds only a Context and a Handler; callers build one per
 * message and call a single method.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;
import uk.co.lannono.smartswitch.gui.MessagingIcons;
import uk.co.lannono.smartswitch.gui.NotificationHandler;
import uk.co.lannono.smartswitch.gui.ToastHandler;

public class CommonMessagingHelper {
	private static final String TAG = MQTTReceiver.class.getSimpleName();
	private Handler updateHandler;
	private Context context;
	
	public CommonMessagingHelper(Context ctx, Handler handler) {
		this.context = ctx;
		this.updateHandler = handler;
	}
	
	/**
	 * Each of toastText, notifText and pMsg drives its own output and is skipped when null, so one
	 * message may give any mix of toast, notification and stored record; url, when present,
	 * becomes a browsable view intent attached to the notification.
	 */
	public void handleDisplayMessage(String title, 
			String toastText, String notifText, String pMsg, String iconStr, 
			String type, String url) {
		
		//Turn escaped "\n" sequences in the message texts into real newlines
		
		if (toastText != null)
			toastText = toastText.replaceAll("\\\\n","\n");
		if (notifText != null)
			notifText = notifText.replaceAll("\\\\n","\n");
		if (pMsg != null)
			pMsg = pMsg.replaceAll("\\\\n","\n");
		
		Intent targetIntent = null;
		
		if (url != null){
			targetIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the intent be started from a context that is not an activity.
			targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			targetIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		}
		
		DisplayMessageType typeEnum;
		try {
			// valueOf is case sensitive: "VIDEO1" maps to VIDEO1, while "video1", an unlisted name
			// or a null type all end up as UNKNOWN.
			typeEnum = DisplayMessageType.valueOf(type);
		} catch (IllegalArgumentException | NullPointerException e) {
			typeEnum = DisplayMessageType.UNKNOWN;
		}

		MessagingIcons.MessagingIconID iconEnum = null;
		try {
			iconEnum = MessagingIcons.MessagingIconID.valueOf(iconStr);
		} catch (IllegalArgumentException | NullPointerException e) {
			// No icon, or one this app does not know: the toast shows the stock icon for the type
		}
		Drawable icon = (iconEnum == null) ? null : iconEnum.getIconForID(context);
		
		if (toastText != null)
			ToastHandler.createMessageToast(context, updateHandler, title, toastText, icon, typeEnum);
		
		SmartSwitchApp app = ((SmartSwitchApp)context.getApplicationContext());
		
		if (notifText != null)
			NotificationHandler.sendNotification(app, NotificationHandler.C2DM_MESSAGE_ID, 
					NotificationHandler.NotificationColour.MESSAGE, title, notifText,targetIntent);
		
		if (pMsg != null) {
			// The icon column takes no null, so a message without an icon stores an empty name
			UserMessage newMsg = new UserMessage(pMsg, new Date().getTime(), (iconStr == null) ? "" : iconStr, url);
			MessagingDBAdapter databaseAdapter = app.getMessagingAdapter();
			// open also prunes old rows and close releases the database, so each stored message
			// goes through a full open-insert-close cycle on the calling thread.
			databaseAdapter.open();
			databaseAdapter.insertRecord(newMsg);
			databaseAdapter.close();
		}	
		
	}
	
	public void handleWifiScanRequest(String url) {
		SmartSwitchApp app = ((SmartSwitchApp)context.getApplicationContext());
		Uri uri = Uri.parse(url);
		app.getCoreServiceConnection().scanAndPublishWifiInfo(uri);
		
	}
	
	public void getPolicyXML(String url) {
		SmartSwitchApp app = ((SmartSwitchApp)context.getApplicationContext());
		Uri uri = Uri.parse(url);
		try {
			app.getCoreServiceConnection().loadPolicyFromURL(uri);	
		} catch (RemoteException e) {
			SSLogger.error(TAG, "C2DM: failed to get policy XML from URL "+url, e);
		}	
	}

	public void getWifiXML(String url){
		SmartSwitchApp app = ((SmartSwitchApp)context.getApplicationContext());
		Uri uri = Uri.parse(url);
		try {
			app.getCoreServiceConnection().loadWifiPolicyUpdates(uri);	
		} catch (RemoteException e) {
			SSLogger.error(TAG, "C2DM: failed to get policy XML from URL "+url, e);
		}
	}
	
	/**
	 * Sends a GET to the configured registration URL with the device ID and registration ID as
	 * query parameters, for example base?device=D&id=R. Returns the response, or null when no URL
	 * is set or when anything in the request throws; the exception is logged and not passed on.
	 */
	public HttpResponse registerWithAppServer(String registrationID) {
		
		HttpClient httpclient = new DefaultHttpClient();  
        // prepare the HTTP request
		
        Prefs prefs = PrefsManager.getPrefs();
		String policyURL = prefs.getPolicyRegistrationURL();
		if (policyURL == null){
			SSLogger.verbose(TAG, "Messaging server registration failed; no URL");
			return null;
		}

		HttpResponse resp;

		try {
			String deviceID = ((SmartSwitchApp)context.getApplicationContext()).getInputManager().getUniqueDeviceID();
			HttpGet httpGet = new HttpGet( policyURL+"?device="+deviceID+"&id="+registrationID);  
		
			resp = httpclient.execute(httpGet);  
			// Each call creates its own client, so its connections are shut down straight after
			// execute.
			httpclient.getConnectionManager().shutdown();
			
        } catch (Exception e) {
        	SSLogger.error(TAG, "Couldn't register with app server", e);
        	resp = null;
        }
        return resp;
	}
	
	/**
	 * Constant names must match a message's type string exactly; UNKNOWN is the fallback that
	 * handleDisplayMessage uses.
	 */
	public enum DisplayMessageType {
		CUSTOM,
		VIDEO1,
		ROAMING1, 
		UNKNOWN;
	}
	
}
