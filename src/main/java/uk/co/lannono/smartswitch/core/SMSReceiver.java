/*
 * Intercepts incoming SMS broadcasts, picks out messages whose body starts with the "*SS:" prefix,
 * and turns a policy-fetch instruction in them into a load of policy XML from a URL. Each prefixed
 * message is handled on a new thread, which asks the network access controller whether the fetch
 * may go now. If the answer is to queue, the instruction is kept in a static map keyed by request
 * ID. A later DATA_DELAYED_SEND broadcast carrying ScheduleResponseParcels releases matching
 * entries, which are fetched on the broadcast thread and removed. Prefixed messages are kept out
 * of normal SMS delivery by aborting the broadcast.
 */
package uk.co.lannono.smartswitch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

public class SMSReceiver extends BroadcastReceiver {

	private static final String TAG = SMSReceiver.class.getSimpleName();
	private static final String INTENT_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_PREFIX = "*SS:";
	private static final String INSTR_POLICY_FETCH = "POL-GET:";
	
	/**
	 * Static lock, so onReceive bodies run one at a time across all receiver instances, not just
	 * this one.
	 */
	private static final Object syncToken = new Object();
	
	/**
	 * Shared by all instances because a queued request and its later release arrive in different
	 * broadcasts; an entry stays until a matching request ID comes back.
	 */
	private static Map<Integer, SMSAction> scheduledRequests = new HashMap<Integer, SMSAction>();
		

	@Override
	public void onReceive(Context context, Intent intent) {
		
		synchronized(syncToken) {
		
			SSLogger.info(TAG, "SMSReceiver got action " + intent.getAction());
			
			if (INTENT_SMS_RECEIVED.equals(intent.getAction())) {
				
				handleSMSIntent(context, intent);
				
			} else if ("uk.co.lannono.smartswitch.DATA_DELAYED_SEND".equals(intent.getAction())) {
				
				handleDataScheduling(context, intent);
				
			} else {
				// do nothing
			}
		
		}
	}
	
	private synchronized void handleDataScheduling(Context context, Intent intent) {
		
		// Each element is expected to be a ScheduleResponseParcel; the cast below fails on any
		// other type.
		Parcelable[] requests = intent.getParcelableArrayExtra("requests");
		
		
		for (Parcelable parcel : requests) {
			
			ScheduleResponseParcel p = (ScheduleResponseParcel) parcel;
			int rid = p.getTPAPIRequestID();
			
			SSLogger.info(TAG, "Handle scheduled data for request " + rid);
			
			// Request IDs that are not in the map are skipped.
			if (scheduledRequests.containsKey(rid)) {

				
				SMSAction action = scheduledRequests.get(rid);
				
				/* Process according to action type */
				if (action.getType() == SMSActionType.FETCH_POLICY) {
					
					handlePolicyFetchSMS(context, action.getMessage());
				}
				
				// Removed after handling, so a repeated release of the same ID does nothing.
				scheduledRequests.remove(rid);
			}
			
		}
		
	}
	
	public synchronized void handleSMSIntent(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			
			final List<byte[]> ignoredPDUs = new ArrayList<byte[]>();
			int ssMessageCount = 0;
				
			// The raw PDUs are kept alongside the parsed messages so that the non-prefixed ones
			// can be forwarded unchanged.
			Object[] pdus = (Object[]) bundle.get("pdus");
			final SmsMessage[] msgs = new SmsMessage[pdus.length];
				
			for (int i = 0; i < msgs.length; i++) {
				
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	            
				final String messageText = msgs[i].getMessageBody().toString();
	            
	            // Only messages whose body starts with the prefix are handled here; all others are
	            // collected for forwarding.
	            if (messageText.startsWith(SMS_PREFIX)) {
	            	
	            	ssMessageCount++;
	            	
	            	/* Handle in a separate thread, so
	            	 * that we don't block the SMS/Android
	            	 * on a policy load (possibly from URL) */
	            	Thread handleSMSThread = new Thread() {
	            		
	            		public void run() {
	            			handleSmartSwitchSMS(context, messageText);
	            		}
	            	};
	            	
	            	// The thread captures the context and the message text; handleSmartSwitchSMS
	            	// synchronizes on this receiver instance, so threads started from one instance
	            	// run one at a time.
	            	handleSMSThread.start();

	            } else {
	            	ignoredPDUs.add((byte[]) pdus[i]);
	            }
			}
			
			// Example: three PDUs, one of them prefixed. The intent is rewritten to carry the
			// other two, the original broadcast is stopped, and the rewritten intent is sent
			// again. If that re-sent intent reaches this receiver, it holds no prefixed message
			// and lands in the final do-nothing branch.
			if (ignoredPDUs.size()>0 && ssMessageCount > 0) {
				/* Some SS messages, some non-SS messages, so forward on the other messages */
				
				byte[][] replacementPDUs = ignoredPDUs.toArray(new byte[][] {});
				
				// Replaces the PDU array in the same intent object, so the re-sent broadcast keeps
				// its action and other extras.
				intent.putExtra("pdus", replacementPDUs);
	            abortBroadcast();
	            context.sendBroadcast(intent);
				
			} else if (ignoredPDUs.size() == 0) {
				
				/* All messages are SS-prefixed, so abort the entire broadcast so that we don't
				    see these in the SMS inbox */
				abortBroadcast();
			} else {
				/* All messages are ignored, eg not SS-prefixed, so do nothing */
			}
		}
		
	}

	
	private synchronized void handleSmartSwitchSMS(Context context, String messageText) {
		
		SSLogger.info(TAG, "Handling SS-SMS: " + messageText);
		
		SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();
		
		
		/* Format of message: *SS:<instruction text>
		 * (instruction part defined above). */
		
		/* Check instructions */
		String instructionPart = messageText.substring(SMS_PREFIX.length(), messageText.length());
		
		// Example: "*SS:POL-GET:s:host/p" leaves "POL-GET:s:host/p" here, which starts with the
		// fetch instruction. Any other instruction is ignored.
		if (instructionPart.startsWith(INSTR_POLICY_FETCH)) {
			
			/* Ask the scheduler whether the policy fetch may be sent,
			 * using origin ID 0 at realtime priority */
			NetworkAccessController netcon = app.getOutputManager()
					.getNetworkAccessController();
			
			// The response decides the path: SEND fetches at once on this thread, and QUEUE stores
			// the instruction under the request ID for handleDataScheduling. Any other response
			// drops the message.
			ScheduleResponseParcel resp = netcon.schedulerRequestWithOriginID(0, ScheduleEnums.SchedulePriority.REALTIME);
			
			/* If this request is immediately sent, carry on.
			 * Otherwise, wait for the delayed data broadcast to come through.
			 */
			if (resp.getResponse() == ScheduleEnums.ScheduleResponse.SEND) {
				
				SSLogger.info(TAG, "Sending policy request now");
				
				handlePolicyFetchSMS(context, instructionPart);
				
			} else if (resp.getResponse() == ScheduleEnums.ScheduleResponse.QUEUE) {
				
				SSLogger.info(TAG, "Policy request is queued with ID " + resp.getTPAPIRequestID());
				
				SMSAction action = new SMSAction(SMSActionType.FETCH_POLICY, instructionPart);
				
				// Only the instruction part is stored, because handlePolicyFetchSMS expects text
				// that starts with the fetch instruction.
				scheduledRequests.put(resp.getTPAPIRequestID(), action);
				
			}
			
		} 

	}
	
	/*
	 * Executes a policy fetch in the current thread
	 */
	private void handlePolicyFetchSMS(Context context, String messageText) {
	
		SSLogger.info(TAG, "Fetching policy as per msg " + messageText);
		
		// Strips the fetch instruction; the split limit of 2 keeps any later colons, such as one
		// before a port, inside the URL part.
		String urlPart = messageText.substring(INSTR_POLICY_FETCH.length(), messageText.length());
		String[] urlPieces = urlPart.split(":", 2);
				
		/*
		 * Format is: a:l
		 * 
		 * where 'a' is scheme: 's' for https:// or 'h' for http://
		 * 		'l' is the rest of the URL (no protocol schema)
		 */
		
		if (urlPieces.length < 2) {
			// No ':' after the scheme letter, so there is no URL to fetch
			return;
		}
		
		String realURL = new String();
		
		if ("h".equals(urlPieces[0])) {
			realURL += "http://";
		} else if ("s".equals(urlPieces[0])) {
			realURL += "https://";
		}
		
		realURL+= urlPieces[1];
		
		SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();
		
		
		Uri uri = Uri.parse(realURL);
		
		SSLogger.info(TAG, "Fetching policy from " + realURL);
		
		// Failures from the load are logged and swallowed, so they never propagate to the SMS
		// thread or the broadcast thread.
		try {
			app.getCoreServiceConnection().loadPolicyFromURL(uri);
		} catch (Exception e) {
			SSLogger.error(TAG, "SMSR: failed to get policy XML from URL " + realURL, e);
		}
	}

	private enum SMSActionType {
		FETCH_POLICY,
	}
	
	/**
	 * Holds a queued instruction and its action type until the scheduler releases its request ID.
	 */
	private class SMSAction {
		
		private SMSActionType action;
		private String message;
		
		public SMSAction(SMSActionType action, String message) {
			this.action = action;
			this.message = message;
		}
		
		public SMSActionType getType() {
			return action;
		}
		
		public String getMessage() {
			return message;
		}
	}
}
