/*
 * Asks the platform's C2DM service to register or unregister this app by starting a service with
 * the REGISTER or UNREGISTER action. Neither method returns a result; the outcome arrives later as
 * a broadcast, so callers must not expect a registration id when register returns.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.app.PendingIntent;
import android.content.Intent;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;

public class C2DMConfigurator implements ExtMessagingInterface {

	private static final String TAG = C2DMConfigurator.class.getSimpleName();
	
	// The account the app server sends C2DM messages from
	private static final String SENDER_ID = "sender@example.com";
	
	private SmartSwitchApp app;
	
	public C2DMConfigurator(SmartSwitchApp app) {
		this.app = app;
	}

	@Override
	public void register() {
		// The registration id comes back to C2DMReceiver as a REGISTRATION broadcast
		SSLogger.verbose(TAG, "Requesting C2DM registration");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The "app" extra is a PendingIntent that tells the C2DM service which application is
		// asking; the empty Intent inside it carries no data of its own.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SENDER_ID);
		app.startService(registrationIntent);
	}

	@Override
	public void unregister() {
		SSLogger.verbose(TAG, "Requesting C2DM unregistration");
		// Unregistering names only the app, so no sender account is passed here.
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), 0));
		app.startService(unregIntent);
	}
	
}
