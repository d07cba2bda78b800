package uk.co.lannono.smartswitch.gui.toast;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.messaging.CommonMessagingHelper;
import uk.co.lannono.smartswitch.gui.ToastHandler;

/**
 * A class to simplify the display of the toasts.
 */
public class CustomToastFactory
{
	/**
	 * Display a generic toast.
	 * 
	 * @param context
	 * @param layout The layout ID to display. This places a generic 
	 * 			{@link CustomToastActivity} on the screen.
	 * 			
	 * @param delay The length of time in ms before the toast is dismissed.
	 */
	public static void showGenericToast(Context context, int layout, int delay, int voffset)
	{
		// Using the application context with FLAG_ACTIVITY_NEW_TASK lets callers that are not
		// activities, such as services, start the toast.
		Intent toastIntent = new Intent(context.getApplicationContext(),
				CustomToastActivity.class); 
		toastIntent.putExtra(CustomToastActivity.LAYOUT_ID_KEY, layout);
		toastIntent.putExtra(CustomToastActivity.DELAY_KEY, delay);
		toastIntent.putExtra(CustomToastActivity.VERTICAL_OFFSET_KEY, voffset);
		toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(toastIntent);
	}
	
	
	/**
	 * The layout is fixed to toast_policy. The toast ID travels as its ordinal and
	 * PolicyToastActivity decodes it with values()[ordinal], so both sides rely on the same enum
	 * order.
	 */
	public static void showPolicyToast(Context context, int delay, int voffset
			, ToastHandler.PrebakedToastID toastID)
	{
		Intent toastIntent = new Intent(context.getApplicationContext(),
				PolicyToastActivity.class); 
		toastIntent.putExtra(CustomToastActivity.LAYOUT_ID_KEY, R.layout.toast_policy);
		toastIntent.putExtra(CustomToastActivity.DELAY_KEY, delay);
		toastIntent.putExtra(CustomToastActivity.VERTICAL_OFFSET_KEY, voffset);
		toastIntent.putExtra(PolicyToastActivity.PREBAKED_ID, toastID.ordinal());
		toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(toastIntent);
	}
	

	/**
	 * Reuses the toast_policy layout. A non-null icon must be a BitmapDrawable, or the cast throws
	 * ClassCastException. The message type is sent as its ordinal and decoded with
	 * values()[ordinal].
	 */
	public static void showMessageToast(Context context
			,int delay
			,int voffset
			,String title
			,String message
			,Drawable icon
			, CommonMessagingHelper.DisplayMessageType type)
			{

		Intent toastIntent = new Intent(context.getApplicationContext(),
		MessageToastActivity.class); 
		toastIntent.putExtra(CustomToastActivity.LAYOUT_ID_KEY, R.layout.toast_policy);
		toastIntent.putExtra(CustomToastActivity.DELAY_KEY, delay);
		toastIntent.putExtra(CustomToastActivity.VERTICAL_OFFSET_KEY, voffset);
		toastIntent.putExtra(MessageToastActivity.TYPE_ID, type.ordinal());
		toastIntent.putExtra(MessageToastActivity.BODY, message);
		toastIntent.putExtra(MessageToastActivity.TITLE, title);
		// Without an icon the toast falls back to a stock one for the message type.
		toastIntent.putExtra(MessageToastActivity.CUSTOM_ICON, icon == null ? null : ((BitmapDrawable) icon).getBitmap());
		toastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(toastIntent);
	}
	
}
