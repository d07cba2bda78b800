/*
 * Turns screen-on, screen-off, power-connected and power-disconnected broadcasts into the
 * display-active and charging flags of the service input manager. After each flag change it asks
 * the application to reconsider whether to sleep or wake. Any other action is ignored. Each
 * handler reaches the application by casting the context's application context to SmartSwitchApp.
 */
package uk.co.lannono.smartswitch.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.lannono.smartswitch.SmartSwitchApp;

public class BackgroundForegroundReceiver extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Comparing with the constant on the left means a null action fails every test and nothing
        // happens.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            handleScreenOff(context, intent);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            handleScreenOn(context, intent);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            handlePowerConnect(context, intent);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            handlePowerDisconnect(context, intent);
        }
    }

    private void handleScreenOff(Context context, Intent intent) {
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        // The flag is updated before reconsiderSleepOrWake, so that decision sees the new display
        // state; the other handlers keep the same order.
        app.getInputManager().getServiceInputManager().setDisplayActive(false);
        app.reconsiderSleepOrWake();
    }

    private void handleScreenOn(Context context, Intent intent) {
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        app.getInputManager().getServiceInputManager().setDisplayActive(true);
        app.reconsiderSleepOrWake();
    }

    private void handlePowerConnect(Context context, Intent intent) {
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        app.getInputManager().getServiceInputManager().setCharging(true);
        app.reconsiderSleepOrWake();
    }

    private void handlePowerDisconnect(Context context, Intent intent) {
        SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();

        app.getInputManager().getServiceInputManager().setCharging(false);
        app.reconsiderSleepOrWake();
    }
}
