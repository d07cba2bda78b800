package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import uk.co.lannono.smartswitch.R;

/**
 * Houses the icons for use with messaging. Pass an ID from the messaging interface and get an icon out.
 */
public class MessagingIcons
{	
	public enum MessagingIconID
	{
		/**
		 * The main SmartSwitch logo.
		 */
		SS_LOGO,
		
		/**
		 * A SmartSwitch warning.
		 */
		SS_WARN,
		
		/**
		 * A SmartSwitch failure.
		 */
		SS_FAILURE,
		
		/**
		 * An alert message.
		 */
		ALERT,
		
		/**
		 * A battery thingy.
		 */
		BATTERY,
		
		/**
		 * The android browser icon.
		 */
		BROWSER,
		
		/**
		 * The Facebook application icon.
		 */
		FACEBOOK,
		
		/**
		 * A notes thingy.
		 */
		INFO,

		/**
		 * A speech bubble
		 */
		SPEECH,
		
		/**
		 * A two-reeled movie camera.
		 */
		VIDEO,
		
		/**
		 * A WiFi icon.
		 */
		WIFI,
		
		/**
		 * The YouTube application icon
		 */
		YOUTUBE
		;
		
		/**
		 * checks for an associated package icon in case there is one present in the Android system.
		 * @param c
		 * @return
		 */
		public Drawable getIconForID(Context c)
		{
			PackageManager pkgMgr = c.getPackageManager();
			int drawableID = 0;
			String packageName = null;
			// Each ID sets either a bundled drawable or a package name, never both.
			switch(this)
			{
				case SS_LOGO: drawableID = R.drawable.toast_logo; break;
				case SS_WARN: drawableID = R.drawable.toast_logo_warn; break;
				case SS_FAILURE: drawableID = R.drawable.toast_logo_fail; break;
				case ALERT: drawableID = R.drawable.alert_64; break;
				case BATTERY: drawableID = R.drawable.toast_battery; break;
				case BROWSER: packageName = "com.android.browser"; break;
				case FACEBOOK: packageName = "com.facebook.katana"; break;
				case INFO: drawableID = R.drawable.toast_message; break;
				case SPEECH: drawableID = R.drawable.history_call64; break;
				case VIDEO: drawableID = R.drawable.video; break;
				case WIFI: drawableID = R.drawable.history_wifi64; break;
				case YOUTUBE: packageName = "com.google.android.youtube"; break;
			}
			
			Drawable theDrawable = null;
			// An installed app's own icon is used first. If the package is missing, the error is
			// swallowed and theDrawable stays null.
			if(packageName != null)
			{
				try
				{
					theDrawable = pkgMgr.getApplicationIcon(packageName);
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}
			if(theDrawable == null)
			{
				// IDs that only name a package have no bundled fallback, so the result is null
				// when that app is not installed.
				if(drawableID != 0)
				{
					Resources res = c.getResources();
					theDrawable = res.getDrawable(drawableID);
				}
			}
				
			return theDrawable;
		}
	}
}
