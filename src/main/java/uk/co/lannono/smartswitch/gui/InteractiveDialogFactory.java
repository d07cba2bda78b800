/*
 * Shows OK/Cancel popups as a separate activity and routes the user's choice back to a listener.
 * Each call takes a fresh numeric ID, stores the listener under it in a static map and passes the
 * ID in the intent. When PopupDialogActivity closes it calls sendResultFromDialog with that ID,
 * which removes and notifies the listener.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class InteractiveDialogFactory
{
	public static int OK_RESULT = 0;
	public static int CANCEL_RESULT = 1;
	public static final String DIALOG_ID_KEY = "dialogID";
	
	/**
	 * The counter starts at 1 and grows by one per dialog shown; for example, the first dialog
	 * gets ID 1 and the next gets 2.
	 */
	private static int LAST_DLG_ID = 1;
	
	/**
	 * Listeners stay here until their dialog reports a result. A dialog that never reports keeps
	 * its listener held in this static map.
	 */
	private static Map<Integer, InteractiveDialogResultListener> creationMap = new HashMap<Integer, InteractiveDialogResultListener>();
	
	public static void showOKCancelDialog(Context context, String title, String message,
			String okText, String cancelText, InteractiveDialogResultListener listener)
	{
		Intent popupIntent = new Intent(context.getApplicationContext(), PopupDialogActivity.class);
		popupIntent.putExtra(DIALOG_ID_KEY, LAST_DLG_ID);
		popupIntent.putExtra("title", title);
		popupIntent.putExtra("message", message);
		popupIntent.putExtra("okText", okText);
		popupIntent.putExtra("cancelText", cancelText);
		
		// The listener is stored under the ID before the counter is incremented, so it matches the
		// ID already placed in the intent.
		creationMap.put(LAST_DLG_ID, listener);
		LAST_DLG_ID++;
		
		// FLAG_ACTIVITY_NEW_TASK lets the popup start from a context that is not an Activity, such
		// as a service or the application.
		popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popupIntent);
	}
	
	/**
	 * Should be called from the popup dialog once it is terminated by the user.
	 * @param dialogID
	 * @param result
	 */
	public static void sendResultFromDialog(int dialogID, int result)
	{
		// An unknown ID, or one whose result was already delivered, finds no listener and is
		// ignored.
		InteractiveDialogResultListener listener = creationMap.get(dialogID);
		if(listener != null)
		{
			// The entry is removed before the callback runs, so each listener is notified at most
			// once for its dialog.
			creationMap.remove(dialogID);
			listener.dialogClosed(result);
		}
	}
}
