/*
 * Passes every broadcast it receives to the application's boot handler without checking the
 * intent's action. It reaches the application by casting the application context to
 * SmartSwitchApp.
 */
package uk.co.lannono.smartswitch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.lannono.smartswitch.SmartSwitchApp;

public class BootEventReceiver extends BroadcastReceiver {
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        app.handleBootEvent();
    }
}
