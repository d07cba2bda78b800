package uk.co.lannono.smartswitch.event.system;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.agents.RoamingAgent;

/**
 * Broadcast receiver for system events.
 * 
 * 
 */
public class SystemEventBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Subscribed to the system or not.
	 */
	private static boolean subscribed = false;

	/**
	 * Subscribes the broadcast receiver to system intents.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 */
	public synchronized void subscribeToSystem(Context context) {
		// subscribed is static. Once any instance has subscribed, calls on other instances
		// register nothing until unsubscribeFromSystem resets the flag.
		if (!subscribed) {
			List<String> intentNamesToRegisterFor = new ArrayList<String>();
			intentNamesToRegisterFor.add(Intent.ACTION_BATTERY_CHANGED);
			intentNamesToRegisterFor
					.add(Intent.ACTION_POWER_CONNECTED);
			intentNamesToRegisterFor
					.add(Intent.ACTION_POWER_DISCONNECTED);
			intentNamesToRegisterFor
					.add(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentNamesToRegisterFor.add(Intent.ACTION_SCREEN_ON);
			intentNamesToRegisterFor.add(Intent.ACTION_SCREEN_OFF);
			intentNamesToRegisterFor
					.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentNamesToRegisterFor
					.add(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intentNamesToRegisterFor
					.add(ConnectivityManager.CONNECTIVITY_ACTION);
			// Each action gets its own IntentFilter, all for this same receiver. A single
			// unregisterReceiver(this) removes every one of them.
			for (Iterator<String> iter = intentNamesToRegisterFor.iterator(); iter
					.hasNext();) {
				String nextIntentName = iter.next();
				context.registerReceiver(this, new IntentFilter(nextIntentName));
			}
			subscribed = true;
		}
	}

	/**
	 * Unsubscribe the broadcast receiver from the system.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 */
	public synchronized void unsubscribeFromSystem(Context context) {
		// This receiver must already be registered with this context. Android's unregisterReceiver
		// throws IllegalArgumentException otherwise, and then subscribed stays unchanged.
		context.unregisterReceiver(this);
		subscribed = false;
	}

	/** Called when the BroadcastReceiver is receiving an Intent broadcast. */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions with no matching branch are ignored. ACTION_SHUTDOWN and ACTION_BOOT_COMPLETED
		// are not in subscribeToSystem's list, so they arrive only through some other
		// registration.
		String action = intent.getAction();

		SSLogger.verbose(SystemEventBroadcastReceiver.class.getName(),
				"SmartSwitch Event: " + action);

		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			handleBatteryChanged(context, intent);
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			handlePowerConnected(context, intent);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			handlePowerDisconnected(context, intent);
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// BLUETOOTH state changes are subscribed to, but the handler does nothing with them.
			handleBluetoothChange(context, intent);
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			handleWifiChange(context, intent);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			handleScreenOff(context, intent);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			handleScreenOn(context, intent);
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			handleShutdown(context, intent);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Boot completion needs no handling here.
		} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			handleAirplaneMode(context, intent);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			handleConnectivityChange(context, intent);
		}
	}
	
	/**
	 * If there is a connectivity change, a check for roaming is performed. If it has changed,
	 * the new device roaming status is stored via {@link PrefsManager}. If the new state indicates
	 * that the device is roaming, calls to {@link RoamingAgent#handleRoaming} are then made.
	 * 
	 * @param context The context used to obtain a handle on SmartSwitch services.
	 * @param intent The intent containing information required by the handler.
	 */
	private void handleConnectivityChange(Context context, Intent intent) {
		Prefs p = PrefsManager.getPrefs();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Only transitions are acted on. The stored flag changes whenever roaming changes, but
		// handleRoaming runs only when entering roaming, never when leaving it.
		boolean previousState = p.isDeviceRoaming();
		boolean newState = tm.isNetworkRoaming();
		
		if (previousState != newState) {
			p.setDeviceIsRoaming(newState);
			if (newState) {
				// This assumes the application object is a SmartSwitchApp. Any other application
				// class would throw ClassCastException here.
				SmartSwitchApp app = (SmartSwitchApp) context.getApplicationContext();
				RoamingAgent.handleRoaming(app);
			}
		}
	}

	/**
	 * Handle an airplane mode changed message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleAirplaneMode(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent amChangedIntent = new Intent(
				ISystemMonitorService.class.getName());
		// SystemMonitorService.onStart dispatches on this "event" string, so the value must match
		// its branch exactly.
		amChangedIntent.putExtra("event", "airplaneMode");
		// The broadcast's extras are copied after "event" is set. A broadcast extra also named
		// "event" would replace the value above.
		amChangedIntent.putExtras(intent);
		// The action is the ISystemMonitorService class name, the same string that
		// SystemMonitorService.onBind checks for.
		context.startService(amChangedIntent);
	}

	/**
	 * Handle a shutdown message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleShutdown(Context context, Intent intent) {
	}

	/**
	 * Handle a screen on message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleScreenOn(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent screenOnIntent = new Intent(ISystemMonitorService.class.getName());
		// The same pattern applies in each handler below: set the "event" key, copy the
		// broadcast's extras, then start the service.
		screenOnIntent.putExtra("event", "screenOn");
		screenOnIntent.putExtras(intent);
		context.startService(screenOnIntent);
	}

	/**
	 * Handle a screen off message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleScreenOff(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent screenOffIntent = new Intent(
				ISystemMonitorService.class.getName());
		screenOffIntent.putExtra("event", "screenOff");
		screenOffIntent.putExtras(intent);
		context.startService(screenOffIntent);
	}

	/**
	 * Handle a wifi state changed message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleWifiChange(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent wifiIntent = new Intent(ISystemMonitorService.class.getName());
		wifiIntent.putExtra("event", "wifiState");
		wifiIntent.putExtras(intent);
		context.startService(wifiIntent);
	}

	/**
	 * Handle a bluetooth state change message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleBluetoothChange(Context context, Intent intent) {
		// Bluetooth state changes are not mapped to events.
	}

	/**
	 * Handle a power disconnected message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handlePowerDisconnected(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent powerIntent = new Intent(ISystemMonitorService.class.getName());
		// "powerDisconnected" and "powerConnected" both become POWER_CONNECTION events in the
		// service. The service changes its charging state from the string itself.
		powerIntent.putExtra("event", "powerDisconnected");
		powerIntent.putExtras(intent);
		context.startService(powerIntent);
	}

	/**
	 * Handle a power connected message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handlePowerConnected(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent powerIntent = new Intent(ISystemMonitorService.class.getName());
		powerIntent.putExtra("event", "powerConnected");
		powerIntent.putExtras(intent);
		context.startService(powerIntent);
	}

	/**
	 * Handle a battery state changed message.
	 * 
	 * @param context
	 *            : The context to be used with the broadcast receiver.
	 * @param intent
	 *            : The intent sent by the invoking process.
	 */
	private void handleBatteryChanged(Context context, Intent intent) {
		// Create and set system monitor service intent.
		Intent batteryIntent = new Intent(ISystemMonitorService.class.getName());
		// The forwarded battery extras are not copied into the resulting SystemEvent.
		batteryIntent.putExtra("event", "batteryChange");
		batteryIntent.putExtras(intent);
		context.startService(batteryIntent);
	}
}
