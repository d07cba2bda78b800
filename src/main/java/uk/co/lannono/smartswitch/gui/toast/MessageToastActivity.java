package uk.co.lannono.smartswitch.gui.toast;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.messaging.CommonMessagingHelper;

/**
 * A class to handle the toast that should be displayed when a message is sent.
 */
public class MessageToastActivity extends CustomToastActivity
{
	/**
	 * Extra keys written by CustomToastFactory.showMessageToast and read in doLayout.
	 */
	public final static String TYPE_ID = "typeID";
	public final static String BODY = "body";
	public final static String TITLE = "title";
	public final static String CUSTOM_ICON = "customIcon";
	

	@Override
	public void doLayout()
	{
		// ID references
		TextView headingTV = (TextView)findViewById(R.id.ToastHeading);
		TextView messageTV = (TextView)findViewById(R.id.ToastMessage);
		ImageView appIconIV = (ImageView)findViewById(R.id.ToastAppIcon);
		Resources res = getResources();
		
		// Get the parameters
		Bundle b = getIntent().getExtras();
		int toastIndex = b.getInt(TYPE_ID);
		// A missing extra reads as 0 and selects the first constant. An index past the end of
		// values() throws ArrayIndexOutOfBoundsException.
		CommonMessagingHelper.DisplayMessageType type = CommonMessagingHelper.DisplayMessageType.values()[toastIndex];
		
		String title = b.getString(TITLE);
		
		String body = b.getString(BODY);


		// Display the message; the heading is hidden.
		headingTV.setText(title);
		// The title is still set, so making the heading visible again shows it.
		headingTV.setVisibility(View.GONE);
		messageTV.setText(body);
		
		Bitmap customIcon = (Bitmap) b.getParcelable(CUSTOM_ICON);
		
		// A supplied bitmap always wins over the stock icon chosen by message type.
		if(customIcon == null){
			switch(type){
			
			// Video
			case VIDEO1:
				appIconIV.setImageDrawable(res.getDrawable(R.drawable.video));// Video
				break;
				
			// Roaming
			case ROAMING1:
				appIconIV.setImageDrawable(res.getDrawable(R.drawable.alert_64));// Roaming
				break;

			// Else - used if there is no stock icon for the given message.
			default:
				appIconIV.setImageDrawable(res.getDrawable(R.drawable.toast_message));
				break;
			}
		} else {
			BitmapDrawable bd = new BitmapDrawable(customIcon);
			appIconIV.setImageDrawable(bd);
		}

		LinearLayout imgView = (LinearLayout)findViewById(R.id.toast_background);
		// Only message toasts get this grey border. Policy toasts keep the layout's own
		// background.
		imgView.setBackgroundDrawable(res.getDrawable(R.drawable.toast_grey_border));
	}
}
