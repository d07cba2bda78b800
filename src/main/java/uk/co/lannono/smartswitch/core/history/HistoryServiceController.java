/*
 * Binds four Android services (hardware, battery, data use and logging), finding each through an
 * implicit intent whose action is the service interface's class name. startEventMonitors first
 * registers a ready listener on each connection and then binds it. When the connection signals
 * readiness, the listener calls start(), and for data use it also calls updateRecords(). The
 * connection objects exist from construction and are the same instances the getters hand out, so
 * every caller shares them. A per-service flag records whether bindService succeeded, so a
 * repeated start does not bind a service twice.
 */
package uk.co.lannono.smartswitch.core.history;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorService;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorService;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorService;
import uk.co.lannono.smartswitch.core.history.logging.ILoggingService;
import uk.co.lannono.smartswitch.core.history.logging.LoggingServiceConnection;

/**
 * This class manages all the sub-services for the history of the application.
 *
 */
public class HistoryServiceController
{

  private static final String TAG = HistoryServiceController.class.getSimpleName();
  /**
   * Each flag is set only from bindService's return value, so a failed bind leaves it false and
   * the next startEventMonitors call tries again.
   */
  private boolean hardwareMonitorCreated = false;
  private boolean loggingConnCreated = false;
  private boolean batteryMonitorCreated = false;
  private boolean dataUsageMonitorCreated = false;
  /**
   * The action string is the fully qualified interface name, so bindService finds a service only
   * if one declares a matching intent filter.
   */
  private Intent hardwareServiceIntent = new Intent(IHardwareMonitorService.class.getName());
  private Intent loggingServiceIntent = new Intent(ILoggingService.class.getName());
  private Intent batteryServiceIntent = new Intent(IBatteryMonitorService.class.getName());
  private Intent dataUsageServiceIntent = new Intent (IDataUsageMonitorService.class.getName());
  /**
   * These are created with the controller rather than on bind, so the getters never return null.
   * Each instance is also the ServiceConnection passed to bindService.
   */
  private HardwareMonitorServiceConnection hardwareMonitor = new HardwareMonitorServiceConnection();
  private BatteryMonitorServiceConnection batteryMonitor = new BatteryMonitorServiceConnection();
  private DataUsageMonitorServiceConnection dataUsageMonitor = new DataUsageMonitorServiceConnection();
  private LoggingServiceConnection loggingConnection = new LoggingServiceConnection();
  private Context mContext;

  public HistoryServiceController(Context context)
  {
    this.mContext = context;
  }

  /**
   * This method is used to start all the event detection services running.  This
   * method will register ready listeners that start each service once it is bound.
   */
  public void startEventMonitors()
  {
    // The listener is registered before the bind below, so it is already in place whenever this
    // connection signals that the service is ready.
    hardwareMonitor.addReadyListener(new ServiceReadyListener() {
      @Override
      public void serviceReady() {
        try
        {
          hardwareMonitor.start();

        }
        catch (RemoteException e)
        {
          // A failed remote start is only logged. The created flag is already true, so a later
          // startEventMonitors call will not bind again.
          SSLogger.debug(TAG,"Could not add process monitor listener");
        }
      }
    });
    createHardwareMonitor();

    batteryMonitor.addReadyListener(new ServiceReadyListener() {
      @Override
      public void serviceReady() {
        try
        {
          batteryMonitor.start();
        }
        catch (RemoteException e)
        {
          SSLogger.debug(TAG, "Could not add system monitor listener");
        }
      }
    });
    createBatteryMonitor();

    dataUsageMonitor.addReadyListener(new ServiceReadyListener() {
      @Override
      public void serviceReady() {
        try
        {
          dataUsageMonitor.start();
          // updateRecords runs only if start did not throw, because a RemoteException from start
          // skips straight to the catch.
          dataUsageMonitor.updateRecords();
        }
        catch (RemoteException e)
        {
          SSLogger.debug(TAG, "Could not add data usage monitor listener");
        }
      }
    });
    createDataUsageMonitor();

    loggingConnection.addReadyListener(new ServiceReadyListener() {
      @Override
      public void serviceReady() {
        try
        {
          loggingConnection.start();
        }
        catch (RemoteException e)
        {
          SSLogger.debug (TAG, "Could not add logging service listener");
        }
      }
    });
    createLoggingConnection();

  }

  public void stopEventMonitors()
  {

  }

  private void createHardwareMonitor()
  {
    if (hardwareMonitorCreated)
      SSLogger.debug(TAG, "Hardware monitor service already exists");
    else
    {
      SSLogger.debug(TAG, "Creating hardware monitor service");
      // BIND_AUTO_CREATE creates the service if it is not running. A false result, for example
      // when no service matches the intent, leaves the flag false.
      boolean success = mContext.bindService(hardwareServiceIntent, hardwareMonitor, Context.BIND_AUTO_CREATE);
      SSLogger.debug(TAG, "Created hardware monitor service: " + success);
      hardwareMonitorCreated = success;
    }
  }

  private void createBatteryMonitor()
  {
    if (batteryMonitorCreated)
      SSLogger.debug(TAG, "Battery monitor service already exists");
    else
    {
      SSLogger.debug(TAG, "Creating battery monitor service");
      // This uses the same pattern as the hardware monitor: the flag is set only when binding
      // succeeds.
      boolean success = mContext.bindService(batteryServiceIntent, batteryMonitor, Context.BIND_AUTO_CREATE);
      SSLogger.debug(TAG, "Created battery monitor service: " + success);
      batteryMonitorCreated = success;
    }
  }

  private void createDataUsageMonitor ()
  {
    if (dataUsageMonitorCreated)
      SSLogger.debug(TAG,"Data usage service already exists");
    else
    {
      SSLogger.debug(TAG,"Creating data usage monitor service");
      boolean success = mContext.bindService(dataUsageServiceIntent,dataUsageMonitor,Context.BIND_AUTO_CREATE);
      SSLogger.debug(TAG,"Created data usage monitor service: " + success);
      dataUsageMonitorCreated = success;
    }
  }

  private void createLoggingConnection ()
  {
    if (loggingConnCreated)
      SSLogger.debug(TAG, "Logging service already exists");
    else
    {
      SSLogger.debug(TAG, "Creating logging service");
      boolean success = mContext.bindService(loggingServiceIntent, loggingConnection, Context.BIND_AUTO_CREATE);
      SSLogger.debug(TAG, "Created logging service: " + success);
      loggingConnCreated = success;
    }
  }

  /**
   * The connection is returned whether or not binding has succeeded or completed. Nothing here
   * tells the caller which of these is the case.
   */
  public HardwareMonitorServiceConnection getHardwareMonitorConnection ()
  {
    return hardwareMonitor;
  }

  public BatteryMonitorServiceConnection getBatteryMonitorConnection ()
  {
    return batteryMonitor;
  }

  public DataUsageMonitorServiceConnection getDataUsageMonitorConnection ()
  {
    return dataUsageMonitor;
  }

  public LoggingServiceConnection getLoggingConnection ()
  {
    return loggingConnection;
  }

}
