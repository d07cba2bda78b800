package uk.co.lannono.smartswitch.gui.toast;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.ToastHandler;

/**
 * A class to handle the toast that should be displayed when a policy has been acted upon.
 */
public class PolicyToastActivity extends CustomToastActivity
{
	/**
	 * Key for the ordinal of ToastHandler.PrebakedToastID.
	 */
	public final static String PREBAKED_ID = "prebakedID";
	

	@Override
	public void doLayout()
	{
		// ID references
		TextView headingTV = (TextView)findViewById(R.id.ToastHeading);
		TextView messageTV = (TextView)findViewById(R.id.ToastMessage);
		ImageView appIconIV = (ImageView)findViewById(R.id.ToastAppIcon);
		Resources res = getResources();
		
		// PackageManager is used to check whether certain apps (like the default browser) exist
		//  on this device and if so to obtain their icons for display.
		PackageManager pk = getPackageManager();
		
		// Get the parameters
		Bundle b = getIntent().getExtras();
		int toastIndex = b.getInt(PREBAKED_ID);
		// Same ordinal decoding as the factory uses: a missing extra selects the first constant.
		ToastHandler.PrebakedToastID demoToastID = ToastHandler.PrebakedToastID.values()[toastIndex];

		// Depending on the ID, display the toast.
		switch(demoToastID){
		
			// Youtube
			case YOUTUBE:
				headingTV.setText("Video Streaming");
				messageTV.setText("Enabling Wi-Fi For Performance");
				appIconIV.setImageDrawable(res.getDrawable(R.drawable.youtube_logo));// Youtube
				break;
				
			// Browser
			case BROWSER:
				Drawable browserIcon = null;
				// getApplicationIcon throws NameNotFoundException when the package is not
				// installed. That case is only logged, and the bundled browser drawable is used
				// instead.
				try
				{
					// Try to get the default browser icon
					browserIcon = pk.getApplicationIcon("com.android.browser");
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				// If the default browser couldn't be found, use this logo.
				if(browserIcon == null){
					browserIcon = res.getDrawable(R.drawable.browser);
				}
				
				headingTV.setText("Internet Browsing");
				messageTV.setText("Enabling Wi-Fi For Performance");
				appIconIV.setImageDrawable(browserIcon);// Browser
				break;

			// Any other ID leaves the texts and icon defined in toast_policy unchanged.
			default:
				break;
		}
	}
}
