package uk.co.lannono.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple empty class that provides an empty broadcast receiver to provide context.
 */
public class EmptyBroadcastReceiver extends BroadcastReceiver
{

	/**
	 * Does nothing, so any intent delivered here is dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{

	}

}
