/*
 * Wraps a HistoryServiceController built from the application's context and forwards every call to
 * it unchanged. Callers use this one object to start monitoring and to reach the hardware,
 * battery, data use and logging connections.
 */
package uk.co.lannono.smartswitch.core.history;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.logging.LoggingServiceConnection;

/**
 * This class manages access to the history services for the application through
 * a {@link HistoryServiceController}.
 *
 */
public class HistoryManager
{

  private static final String TAG = HistoryManager.class.getSimpleName();
  private HistoryServiceController controller;

  public HistoryManager (SmartSwitchApp parentApp)
  {
    // The controller binds its services through this context, so the application context, not a
    // shorter-lived component, holds those bindings.
    controller = new HistoryServiceController (parentApp.getApplicationContext());
  }

  public void startEventMonitors ()
  {
    controller.startEventMonitors();
  }

  public void stopEventMonitors ()
  {
    controller.stopEventMonitors();
  }

  public HardwareMonitorServiceConnection getHardwareMonitorConnection ()
  {
    return controller.getHardwareMonitorConnection();
  }

  public BatteryMonitorServiceConnection getBatteryMonitorConnection ()
  {
    return controller.getBatteryMonitorConnection();
  }

  public DataUsageMonitorServiceConnection getDataUsageMonitorConnection()
  {
    return controller.getDataUsageMonitorConnection();
  }

  public LoggingServiceConnection getLoggingConnection ()
  {
    return controller.getLoggingConnection();
  }


}
