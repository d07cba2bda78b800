package uk.co.lannono.smartswitch.core.history;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorService;
import uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorService;

/**
 * This receiver gets events from the Android system that relate to handsets status. It
 * forwards them to the battery and hardware monitor services.
 */
public class HistoryStateChangeReceiver extends BroadcastReceiver
{
  
  /**
   * Every forwarded intent has the target service's interface name as its action, so the "event"
   * extra is the only record of which broadcast caused the start. Actions not listed here are
   * ignored.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Get the action from the intent
    String action = intent.getAction();
    SSLogger.verbose(HistoryStateChangeReceiver.class.getName(), "SmartSwitch Event: "+action);

    // Depending on the type of intent, perform a different action
    if (Intent.ACTION_BATTERY_CHANGED.equals(action))
    {
      handleBatteryChanged(context, intent);
    }
    else if (Intent.ACTION_POWER_CONNECTED.equals(action))
    {
      handlePowerConnected (context,intent);
    }
    else if (Intent.ACTION_POWER_DISCONNECTED.equals(action))
    {
      handlePowerDisconnected (context, intent);
    }
    else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
    {
      handleBluetoothChange (context, intent);
    }
    else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
    {
      handleWifiChange (context,intent);
    }
    else if (Intent.ACTION_SCREEN_OFF.equals(action))
    {
      handleScreenOff (context,intent);
    }
    else if (Intent.ACTION_SCREEN_ON.equals(action))
    {
      handleScreenOn (context,intent);
    }
    else if (Intent.ACTION_SHUTDOWN.equals(action))
    {
      handleShutdown (context,intent);
    }
    else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
    {
      // On boot both services are started with no "event" extra, unlike every other branch.
      Intent batSvcIntent = new Intent(IBatteryMonitorService.class.getName());
      Intent hwSvcIntent  = new Intent(IHardwareMonitorService.class.getName());

      context.startService(batSvcIntent);
      context.startService(hwSvcIntent);
    }
  }

  /**
   * Shutdown is the one event sent to both services, each on its own new intent.
   */
  private void handleShutdown (Context context,Intent intent)
  {
    Intent newIntent = new Intent(IBatteryMonitorService.class.getName());
    // putExtras runs after "event" is set, so the broadcast's extras are copied across, and an
    // incoming extra also named "event" would replace the marker.
    newIntent.putExtra("event", "shutdownEvent");
    newIntent.putExtras(intent);
    context.startService(newIntent);

    newIntent = new Intent(IHardwareMonitorService.class.getName());
    newIntent.putExtra("event", "shutdownEvent");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Screen, Wi-Fi and Bluetooth events go only to the hardware monitor.
   */
  private void handleScreenOn (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IHardwareMonitorService.class.getName());
    newIntent.putExtra("event", "screenOn");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  private void handleScreenOff (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IHardwareMonitorService.class.getName());
    newIntent.putExtra("event", "screenOff");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Deal with the WIFI state changing
   * 
   * @param context the context of the receiver
   * @param intent the intent that has the changes in it
   */
  private void handleWifiChange (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IHardwareMonitorService.class.getName());
    newIntent.putExtra("event", "wifiState");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Deal with the Bluetooth state changing
   * 
   * @param context the context of the receiver
   * @param intent the intent that has the changes in it
   */
  private void handleBluetoothChange (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IHardwareMonitorService.class.getName());
    newIntent.putExtra("event", "bluetoothState");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Deal with the power being disconnected
   * 
   * @param context the context of the receiver
   * @param intent the intent that has the changes in it
   */
  private void handlePowerDisconnected (Context context, Intent intent)
  {
    // Power and battery events go only to the battery monitor.
    Intent newIntent = new Intent(IBatteryMonitorService.class.getName());
    newIntent.putExtra("event", "powerDisconnected");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Deal with the fact that the power was connected
   * 
   * @param context the context of the receiver
   * @param intent the intent that has the changes in it
   */
  private void handlePowerConnected (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IBatteryMonitorService.class.getName());
    newIntent.putExtra("event", "powerConnected");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }

  /**
   * Deal with the fact that the battery level was changed
   * 
   * @param context the context of the receiver
   * @param intent the intent that has the changes in it
   */
  private void handleBatteryChanged (Context context, Intent intent)
  {
    Intent newIntent = new Intent(IBatteryMonitorService.class.getName());
    newIntent.putExtra("event", "batteryChange");
    newIntent.putExtras(intent);
    context.startService(newIntent);
  }
}
