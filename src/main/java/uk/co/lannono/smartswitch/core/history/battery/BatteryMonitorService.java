package uk.co.lannono.smartswitch.core.history.battery;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.List;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.history.HistoryStateChangeReceiver;
import uk.co.lannono.smartswitch.core.input.ServiceInputManager;

/**
 * Uh, monitors the battery
 * 
 */
public class BatteryMonitorService extends Service
{
	private static final String TAG = BatteryMonitorService.class.getSimpleName();

	/**
	 * RemoteCallbackList drops callbacks whose client process dies. Every beginBroadcast must be
	 * paired with finishBroadcast before another can start.
	 */
	private final RemoteCallbackList<IBatteryMonitorServiceCallback> mCallbacks = 
									new RemoteCallbackList<IBatteryMonitorServiceCallback>();
	
	private BatteryDBAdapter databaseAdapter = null;
	
	private Date serviceStartTime = null;
	/**
	 * Once true, onStart ignores every event, and cleanUp and handleShutdownEvent do nothing.
	 * Nothing here sets it back to false.
	 */
	private boolean shutdownService = false;
	/**
	 * Makes handleBootEvent read the stored shutdown record at most once per service instance.
	 */
	private boolean bootEventChecked = false;
	
	// Some thingys to track stuff between changes
	private Boolean charging = null;
	/**
	 * Set when a 99 to 100 step closes the ongoing event. Cleared on disconnect so the next full
	 * charge is caught again.
	 */
	private boolean charged = false;
	/**
	 * Stays -1 until a battery-change intent carries both level and plugged. A shutdown event is
	 * ignored while it is still -1.
	 */
	private int currentBatteryLevel = -1;
	/**
	 * Holds the last plugged value. handlePowerConnect does nothing while this is -1, so a connect
	 * that arrives before any battery-change intent is dropped and later inferred from plugged
	 * instead.
	 */
	private int currentChargeMode = -1;
	/**
	 * The ongoing event has no end time and lives only in memory until it is replaced or cleanUp
	 * writes it.
	 */
	private BatteryEvent currentEvent = null;
	
	// Broadcast receiver to receive battery events
	private HistoryStateChangeReceiver battRecvr = new HistoryStateChangeReceiver();
	
	/** Binder to access the service */
	private final IBatteryMonitorService.Stub mBinder = new IBatteryMonitorService.Stub()
	{
		@Override
		public void registerCallback(final IBatteryMonitorServiceCallback cb)
		{
			if (cb != null)
			{
				mCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(final IBatteryMonitorServiceCallback cb)
		{
			if (cb != null)
			{
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public List<BatteryEvent> getDatabaseEvents() throws RemoteException
		{
			return BatteryMonitorService.this.getDatabaseEvents();
		}

		@Override
		public List<BatteryEvent> getVisibleDatabaseEvents() throws RemoteException
		{
			return BatteryMonitorService.this.getVisibleDatabaseEvents();
		}

		@Override
		public void resetDB() throws RemoteException
		{
			BatteryMonitorService.this.resetDB();
		}

		@Override
		public BatteryEvent getOngoingEvent() throws RemoteException
		{
			return BatteryMonitorService.this.getOngoingEvent();
		}

		@Override
		public void start() throws RemoteException
		{
			BatteryMonitorService.this.start();
		}

		@Override
		public void stop() throws RemoteException
		{
			BatteryMonitorService.this.stop();
		}

		/**
		 * 	Get usage pattern info
		 */
		@Override
		public PowerUsagePattern getUsagePattern() throws RemoteException
		{
			return BatteryMonitorService.this.getUsagePattern();
		}
		
		@Override
		public void databaseMaintenance() throws RemoteException
		{
			BatteryMonitorService.this.databaseMaintenance();
		}
	};
	
	/**
	 * Called from the Binder to tidy up the database
	 */
	protected void databaseMaintenance()
	{
		databaseAdapter.cleanUpDB();
	}
	
	/**
	 * Again, called from Binder
	 */
	public void start()
	{
	}
	
	/**
	 * Again, called from Binder
	 */
	public void stop()
	{
	}
	
	/**
	 * Provide a list of database entries to the calling code
	 */
	protected List<BatteryEvent> getDatabaseEvents()
	{
		return databaseAdapter.getAllRecords();
	}
	
	/**
	 * Provide a list of database entries to the calling code
	 */
	protected List<BatteryEvent> getVisibleDatabaseEvents()
	{
		return databaseAdapter.getVisibleRecords();
	}
	
	/**
	 * Get all the events from the database that show battery level with time,
	 * which is essentially all entries of type "powerConnected" or "powerDisconnected"
	 * - this is used for calculating an average
	 */
	private List<BatteryEvent> getBatteryLevelRecords()
	{
		return databaseAdapter.getBatteryLevelRecords();
	}
	
	
	/**
	 * Return the ongoing event, which we have kept track of internally anyway. Should possibly
	 * get more info from the device when it's asked for.
	 * @return The ongoing event (e.g. "charging")
	 */
	protected BatteryEvent getOngoingEvent()
	{
		if (currentEvent != null)
		{
			// Refreshes the end value in place on each call so callers see the latest level; the
			// end time stays unset. Returns null until the first event exists.
			currentEvent.setEndValue(currentBatteryLevel);
		}
		
		return currentEvent;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding with any other action returns null, so the client gets no connection.
		return IBatteryMonitorService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}
	
	/**
	 * Just create the adapter object
	 */
	public void onCreate()
	{
		super.onCreate();
		// The adapter is opened before the receivers are registered because handling their events
		// inserts records.
		databaseAdapter = new BatteryDBAdapter(this);
		databaseAdapter.open();
		
		// Used as the end time of the power-off record made on boot.
		serviceStartTime = new Date();
		
		// Now register the receivers for battery and power connection change
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		IntentFilter powerConFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		IntentFilter powerDisconFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);

		// ACTION_BATTERY_CHANGED is sticky, so this registration delivers the last battery state
		// straight away.
		registerReceiver(battRecvr, batteryLevelFilter);
		registerReceiver(battRecvr, powerConFilter);
		registerReceiver(battRecvr, powerDisconFilter);
	}
	
	/**
	 * On destroy, we want to 
	 *  - update the database before it's closed;
	 *  - close the database, obviously (and turn off the data service);
	 *  - record the shutdown event (from mem - this is effectively "last known state" value)
	 */
	@Override
	public void onDestroy()
	{
		cleanUp();
		
		super.onDestroy();
	}
	
	/**
	 * Used in destroy and just when we receive notice of a shutdown
	 */
	private synchronized void cleanUp()
	{
		SSLogger.verbose(TAG, "cleanUp - cleaning up battery service");
		
		// cleanUp can be reached from both a shutdown event and onDestroy. The flag and the lock
		// make it run once.
		if (shutdownService)
		{
			SSLogger.verbose(TAG, "cleanUp - nothing to do, already shutdown");
		}
		else
		{
			if (currentEvent != null)
			{
				// The ongoing event is written with the current level and time before the database
				// closes; otherwise it exists only in memory and is lost.
				currentEvent.setEndValue(currentBatteryLevel);
				currentEvent.setEndTime(new Date());
				databaseAdapter.insertRecord(currentEvent);
			}
			
			databaseAdapter.close();
			
			// One call removes the receiver from all three filters.
			unregisterReceiver(battRecvr);
			
			shutdownService = true;
		}
	}
	
	/**
	 * This is where everything is handled out of. An intent comes into here and is handled accordingly
	 * from the field "event" that we specified in extra. If the event isn't recognised, nothing is done.
	 * 
	 * This is essentially a piped system - the broadcast receivers drop data into intents, and the service
	 * deals with it.
	 * @param intent The data intent. It's important to note that ongoing events are present in memory, and we
	 * need to store shutdown events here before closing the db, and this is used to decide which event has just
	 * happened.
	 * @param startId The ID of the intent to help with shutdown (will be passed if needed)
	 */
	public void onStart(final Intent intent, final int startId)
	{
		super.onStart(intent, startId);
	
		// After cleanUp the database is closed, so no event may reach the handlers.
		if (shutdownService)
		{
			SSLogger.debug(TAG, "Not handling event as we've shutdown");
		}
		else if ((intent != null) && 
				(intent.hasExtra("event")))
		{
			// Only these exact strings are handled; any other value is ignored.
			String value = intent.getStringExtra("event");
			SSLogger.debug(TAG, "Detected battery event of type "+value);
			
			if (value.equals("batteryChange"))
			{
				handleBatteryChange(intent);
			}
			else if (value.equals("powerConnected"))
			{
				handlePowerConnect(intent);
			}
			else if (value.equals("powerDisconnected"))
			{
				handlePowerDisconnect(intent);
			}
			else if (value.equals("bootEvent"))
			{
				handleBootEvent();
			}
			else if (value.equals("shutdownEvent"))
			{
				handleShutdownEvent();
			}
		}
	}
	
	/**
	 * Handles a shutdown request by storing the current battery level.
	 */
	private synchronized void handleShutdownEvent()
	{
		if (shutdownService)
		{
			SSLogger.verbose(TAG, "handleShutdownEvent - nothing to do, already shutdown");
		}
		else if (currentBatteryLevel == -1)
		{
			// Cannot do this if we don't have the level yet
			SSLogger.verbose(TAG, "handleShutdownEvent - can't store battery level so ignoring shutdown");
		}
		else
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			
			Date date = new Date();
			
			SSLogger.verbose(TAG, "Storing shutdown battery level "+currentBatteryLevel+" and time");
			
			// commit writes synchronously, so both values are stored before cleanUp runs.
			// handleBootEvent needs both keys to build a record.
			editor.putLong("lastShutdownDate", date.getTime());
			editor.putInt("lastShutdownBattery", currentBatteryLevel);
			editor.commit();
			
			// After this the service handles no more events until a new instance is created.
			cleanUp();
		}
	}

	/**
	 * Detects a boot event and retrieves the last shutdown time
	 */
	private synchronized void handleBootEvent()
	{
		if (bootEventChecked)
		{
			SSLogger.verbose(TAG, "handleBootEvent - already done");
		}
		else if (currentBatteryLevel == -1)
		{
			// The first battery-change intent checks again once the level is known
			SSLogger.verbose(TAG, "handleBootEvent - no battery level yet, so waiting for it");
		}
		else
		{
			// Set before reading, so it stays set even when nothing was stored.
			bootEventChecked = true;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// -1 means no record. A record needs both keys.
			long sdDate = settings.getLong("lastShutdownDate", -1);
			
			if (sdDate != -1)
			{
				int batVal = settings.getInt("lastShutdownBattery", -1);
				
				if (batVal != -1)
				{
					SSLogger.verbose(TAG, "Read shutdown battery level "+batVal+" and time "+sdDate);
					Date shutdownDate = new Date(sdDate);
					
					// Create an event from the shutdown date and battery level to bootup number time and bat. level
					BatteryEvent shutdownEvent = new BatteryEvent("Power Off",
							BatteryEvent.TYPE_SHUTDOWN,
							shutdownDate,
							serviceStartTime,
							batVal,
							currentBatteryLevel);
					
					// The record is type 4 and runs from the stored shutdown time and level to
					// serviceStartTime and the current level.
					databaseAdapter.insertRecord(shutdownEvent);
					
					// We do not want to catch this shutdown again if we restart
					SharedPreferences.Editor editor = settings.edit();
					
					editor.remove("lastShutdownDate");
					editor.remove("lastShutdownBattery");
					editor.commit();
				}
			}
		}
	}

	/**
	 * On a change of power status (disconnected for instance) we kill off any current session,
	 * add it to the database and start a new event with no end time
	 * @param intent The intent from the broadcast (unused for this one)
	 */
	private synchronized void handlePowerDisconnect(final Intent intent)
	{
		// We have only been disconnected if the startup was due to a connection, or we didn't start till connection
		if ((charging == null) ||
			(charging))
		{
			// Were not charging before, heavy loading commences after disconnect
			if (currentEvent != null)
			{
				// Useless to do this event with this level of info (But possible when we persist)
				currentEvent.setEndValue(currentBatteryLevel);
				currentEvent.setEndTime(new Date());
				databaseAdapter.insertRecord(currentEvent);
			}
			
			// The disconnect path runs only when charging was true or unknown, so repeated
			// disconnects are ignored. charging must be false before the level record below so
			// that record is written as type 5 (usage).
			charging = false;
			// The new usage event is type 3, starting at the current level with end value -1 until
			// it is closed.
			currentEvent = new BatteryEvent("Battery Usage", BatteryEvent.TYPE_BATTERY_USAGE, new Date(),
											null, currentBatteryLevel, -1);
			charged = false;
			
			// Also need to stick in a wee record to say we're now disconnected from power
			createAndInsertBatteryLevelRecord(currentBatteryLevel);
			
			// The application object must be a SmartSwitchApp or this cast throws.
			SmartSwitchApp ssApp = (SmartSwitchApp) getApplication();
			ssApp.getInputManager().getServiceInputManager().setCharging(false);
			
			pushOngoingChangeEvent();
		}
	}
	
	/**
	 * On a change of power status (connected for instance) we kill off any current session,
	 * and create a new event with a start time. Also, load the type from the intent's "plugged" value.
	 * @param intent The intent from the broadcast (about the charge type)
	 */
	private synchronized void handlePowerConnect(final Intent intent)
	{
		// If we haven't just charged and whatever happened before, charging = false and currentEvent still exists...
		if (((charging == null) ||
				(!charging)) &&
			(currentChargeMode != -1))
		{
			if (currentEvent != null)
			{
				// Otherwise useless, kill it off
				currentEvent.setEndValue(currentBatteryLevel);
				currentEvent.setEndTime(new Date());
				databaseAdapter.insertRecord(currentEvent);
			}
			
			// Label and type come from the plugged value of the last battery-change intent, not
			// from this intent. If that value was 0, the event is "Charging" with type 2.
			currentEvent = new BatteryEvent(getChargeStringFromMode(currentChargeMode), 
											getEventTypeFromMode(currentChargeMode),
											new Date(),
											null, currentBatteryLevel, -1);
			// Set before the level record below so that record is written as type 6 (charging).
			charging = true;
			
			// Also need to stick in a wee record to say we're now connected to power
			createAndInsertBatteryLevelRecord(currentBatteryLevel);
			
			SmartSwitchApp ssApp = (SmartSwitchApp) getApplication();
			ssApp.getInputManager().getServiceInputManager().setCharging(true);
			
			pushOngoingChangeEvent();
		}
	}

	/**
	 * Convenience method to return the event type given the charge mode
	 * (Could be put in the adapter as static)
	 * @param chargeMode Charge mode from battery service
	 * @return The string (AC/USB/Charging)
	 */
	private String getChargeStringFromMode(final int chargeMode)
	{
		String currentAction;
		
		// Any plugged value other than AC or USB falls through to "Charging".
		if (chargeMode == BatteryManager.BATTERY_PLUGGED_AC)
		{
			currentAction = "AC Charging";
		}
		else if (chargeMode == BatteryManager.BATTERY_PLUGGED_USB)
		{
			currentAction = "USB Charging";
		}
		else
		{
			// Wireless and the rest, or a connect before its plugged value is known
			currentAction = "Charging";
		}
		
		return currentAction;
	}
	
	/**
	 * Convenience method to return the event type given the charge mode
	 * (Could be put in the adapter as static)
	 * @param chargeMode Charge mode from battery service
	 * @return The int
	 */
	private int getEventTypeFromMode(final int chargeMode)
	{
		int eventType;
		
		switch (chargeMode)
		{
			case BatteryManager.BATTERY_PLUGGED_AC:
			case BatteryManager.BATTERY_PLUGGED_USB:
				// AC and USB both map to type 2; only the label tells them apart.
				eventType = BatteryEvent.TYPE_CHARGING;
				break;
			default:
				// Any other plugged value, or the 0 of a connect that came before its
				// battery-change intent, is charging all the same.
				eventType = BatteryEvent.TYPE_CHARGING;
				break;
		}
		
		return eventType;
	}
	
	/**
	 * On battery change, we have a few things to look for. 
	 *  - If we charged between broadcast messages, a power disconnect is generated before the fully charged;
	 *  - On a full charge, a fully charged message is generated.
	 * These need to be treated appropriately
	 * @param intent The intent from the broadcast (what's the level and charge mode?)
	 */
	private synchronized void handleBatteryChange(final Intent intent)
	{
		// "level" and "plugged" are the BatteryManager extra names, and plugged is 0 on battery.
		// The intent is ignored when either extra is missing.
		int newBatteryLevel = intent.getIntExtra("level", -1);
		int chargeMode = intent.getIntExtra("plugged", -1);
		
		// Inside, a full charge is caught only on a step from exactly 99 to 100. A jump such as 98
		// to 100, or a first reading of 100, closes nothing.
		if ((newBatteryLevel != -1) && (chargeMode != -1))
		{
			// Deal with a full battery
			if ((!charged) &&
				(currentBatteryLevel == 99) &&
				(newBatteryLevel == 100))
			{
				// Well, we can end the battery thing...
				if (currentEvent != null)
				{
					// Whatever happened before, power and that is a start thing
					currentEvent.setEndValue(currentBatteryLevel);
					currentEvent.setEndTime(new Date());
					databaseAdapter.insertRecord(currentEvent);
					// Only set when an event was actually closed.
					charged = true;
				}
				
				// We get a battery level broadcast event, then a charged message, then a battery one.
				// This first one is effectively useless
				currentEvent = new BatteryEvent("Fully Charged, On Power", BatteryEvent.TYPE_FULL_CHARGE,
						new Date(), null, newBatteryLevel, -1);
			}
			
			// Deal with cases where the new battery level is 1% or more different - 
			// avoid storing too many events here
			if (currentBatteryLevel != newBatteryLevel)
			{
				// Onto an event if battery level changes - only want to log it roughly
				createAndInsertBatteryLevelRecord(newBatteryLevel);
			}
			
			// Let everyone know we have new event to show
			pushOngoingChangeEvent();
			
			// This update must come after the full-charge and level-change checks, which read the
			// previous level. It must come before the boot check and the connect/disconnect
			// handling, which read the new one.
			currentBatteryLevel = newBatteryLevel;
			currentChargeMode = chargeMode;
			
			// Checked here, after the level is set, so a power-off record created this way gets a
			// real end level.
			if (!bootEventChecked)
			{
				handleBootEvent();
			}
			
			// Now we need to see what happened
			// Any plugged value but 0 (AC, USB, wireless, ...) is charging.
			boolean nowCharging = (chargeMode != 0);
			
			// A plugged change is treated as a connect or disconnect even when no power broadcast
			// arrived. currentChargeMode is already set, so handlePowerConnect passes its check.
			// On the first intent charging is null, so one of these two branches always runs.
			if (nowCharging && ((charging == null) || (!charging)))
			{
				// This is a "fake" power connected thing
				handlePowerConnect(intent);
			}
			else if (!nowCharging && ((charging == null) || (charging)))
			{
				// This is a "fake" power disconnected thing
				handlePowerDisconnect(intent);
			}
			else 
			{
				// We just have a normal usage thing to deal with
				if (currentEvent == null)
				{
					// We need to just create one, this is possibly the first thing after start
					if (nowCharging)
					{
						currentEvent = new BatteryEvent(getChargeStringFromMode(chargeMode),
														getEventTypeFromMode(chargeMode),
														new Date(),
														null, newBatteryLevel, -1);
					}
					else
					{
						currentEvent = new BatteryEvent("Battery Usage",
														BatteryEvent.TYPE_BATTERY_USAGE,
														new Date(),
														null, newBatteryLevel, -1);
					}
				}
				
				// Pass the new level on to the input manager
				SmartSwitchApp ssApp = (SmartSwitchApp) getApplication();
				ServiceInputManager siMgr = ssApp.getInputManager().getServiceInputManager(); 
				// The input manager gets the level only when the power state is unchanged.
				siMgr.setBatteryLevel(currentBatteryLevel);
			}
		}
	}
	
	/**
	 * The logging method for battery level changes
	 * @param newBatteryLevel The battery level with which to fill the db record.
	 */
	private void createAndInsertBatteryLevelRecord(final int newBatteryLevel)
	{
		// No level record is written while the power state is unknown, as on the first
		// battery-change intent.
		if (charging != null)
		{
			// 6 = charging level record, 5 = usage level record
			int type;
			if (charging)
			{
				type = BatteryEvent.TYPE_LOG_CHARGING;
			}
			else
			{
				type = BatteryEvent.TYPE_LOG_DISCHARGING;
			}
				
			// Start and end share one time and level, making this a point sample.
			BatteryEvent batteryLogEvent = new BatteryEvent("", type,
					new Date(), new Date(), newBatteryLevel, newBatteryLevel);
			databaseAdapter.insertRecord(batteryLogEvent);
		}
	}
	
	/**
	 * DB reset
	 */
	private void resetDB()
	{
		// The in-memory ongoing event survives and is written at the next transition.
		databaseAdapter.clearAll();
		
		// The ongoing event is still valid...
	}
	
	/**
	 * Pushes notification to callbacks saying the database has changed
	 */
	public synchronized void pushDatabaseChangeEvent()
	{
		// Send this info down
		final int n = mCallbacks.beginBroadcast();
		
		// Notify everyone on the callback list
		for (int i=0; i<n; i++) 
		{
			// A failing callback is logged and skipped so the rest are still notified.
			try
			{
				mCallbacks.getBroadcastItem(i).databaseChanged();
			}
			catch (RemoteException e)
			{
				SSLogger.error(TAG, "Push database update error", e);
			}
		}
		
		// Clean up
		mCallbacks.finishBroadcast();
	}
	
	/**
	 * Pushes notification to callbacks saying the current event has changed
	 */
	public synchronized void pushOngoingChangeEvent()
	{
		// Send this info down
		final int n = mCallbacks.beginBroadcast();
		
		// Synchronized on the service, like the handlers, so two broadcasts never overlap;
		// beginBroadcast cannot be nested.
		for (int i=0; i<n; i++) 
		{
			try
			{
				mCallbacks.getBroadcastItem(i).currentEventChanged();
			}
			catch (RemoteException e)
			{
				SSLogger.error(TAG, "Push database update error", e);
			}
		}
		
		// Clean up
		mCallbacks.finishBroadcast();
	}
	
	/**
	 * This gets the elapsed time and battery usage over all
	 * the discharge events. Should get a value for average
	 * over the last discharge if there is no charging period yet
	 */
	public PowerUsagePattern getUsagePattern()
	{
		// The pattern is seeded with the current level, which is -1 if no level is known yet.
		PowerUsagePattern pattern = new PowerUsagePattern(currentBatteryLevel);
		
		// Get the records - all battery events, these get filtered
		List<BatteryEvent> allEvents = getBatteryLevelRecords();
		
		// Average since the last charge, then the overall average
		getAverageUsageRate(allEvents, pattern);
		getOverallUsageRate(allEvents, pattern);
		
		return pattern;
	}
	
	/**
	 * The first method, which is "battery used from last recharge" method. Should work by
	 * looking back from the last entry for:
	 *  - the first entry that shows higher than current battery level. The current battery
	 *    level is determined from the ongoing event.
	 *  
	 *  - If the first entry goes below current battery level, we've been turned off and we shouldn't
	 *    work this out anyway - return -2.
	 *    
	 *  - If we reach the end of the list, we should also return -2.
	 *  
	 *  - While charging, -1 is returned.
	 * @param allEvents The list of all battery level events (used for total pattern)
	 * @param pattern The average usage rate holder
	 */
	private void getAverageUsageRate(final List<BatteryEvent> allEvents, PowerUsagePattern pattern)
	{
		SSLogger.debug(TAG,  "Scanning for events to average");
		
		// Get the currents 
		if ((charging != null) &&
				(charging))
		{
			// Cannot find time since charge, so return -1
			pattern.setAverageUsageRateSinceLastCharge(PowerUsagePattern.NO_AVERAGE_BC_CHARGING);
		}
		else
		{
			BatteryEvent firstEvent = null;
			
			// Browse for the first event like this
			int checked = 0;
			
			// Scans in list order. Usage records (type 5) at or above the current level are
			// candidates; the highest end value wins, and ties go to the later record. The scan
			// stops at the first record below the current level or at any charge record (type 6).
			// Other records are skipped.
			for (BatteryEvent ev : allEvents)
			{
				checked++;
				
				// Examine the entries and filter by the two specific requirements
				if ((ev.getEndValue() >= currentBatteryLevel) &&
					(ev.getEventType() == BatteryEvent.TYPE_LOG_DISCHARGING))
				{
					// Just save this step if we haven't done already this time round
					if ((firstEvent != null) &&
						(ev.getEndValue() < firstEvent.getEndValue()))
					{
						// Convenience step - we don't want to accidentally save
						// an entry that has a more recent level
					}
					else
					{
						firstEvent = ev;
					}
				}
				else if ((ev.getEndValue() < currentBatteryLevel) ||
						 (ev.getEventType() == BatteryEvent.TYPE_LOG_CHARGING))
				{
					// We've markedly gone below the battery level in the last event or we did a full charge...
					// Effectively nothing useful this time round
					break;
				}
			}
			
			SSLogger.debug(TAG,  "Checked " + checked + " and answer was "+firstEvent+" whilst CBL is "+currentBatteryLevel);
			
			// The first event defines where we've dipped back to
			// If was based on, e.g. a boot up at 50%, we dropped to 46% and are now on 39%, we'd find 46
			if ((firstEvent != null) &&
				(firstEvent.getEndValue() > currentBatteryLevel))
			{
				long nowTime = (new Date()).getTime();
				// Time is measured from the chosen record's end time to now.
				long thenTime = firstEvent.getEndTime().getTime();
				
				long elapsed = nowTime - thenTime;
				
				// Can't have less than a minute of elapsed time
				if (elapsed < MathAndStringUtils.MSEC_IN_A_MINUTE)
				{
					SSLogger.debug(TAG,  "Elapsed time too small ("+elapsed+" msec)");
					// -1 means charging; -2 means no usable data, including less than a minute of
					// it.
					pattern.setAverageUsageRateSinceLastCharge(PowerUsagePattern.NO_AVERAGE_BC_NO_DATA);
					return;
				}

				long powerDiff = firstEvent.getEndValue() - currentBatteryLevel;
				
				SSLogger.debug(TAG,  "Elapsed: "+elapsed+", Diff:"+powerDiff);
				
				// Now we should have the time in miliseconds since the last "originator" value was seen,
				// and the times min value is < current battery level
				double rate = (powerDiff / (double)elapsed);
				pattern.setAverageUsageRateSinceLastCharge(rate);
				pattern.setTimeSinceLastCharge(elapsed);
				pattern.setLevelAfterLastCharge(firstEvent.getEndValue());
			}
			else
			{
				SSLogger.debug(TAG,  "No data");
				// Also reached when the best record equals the current level, since no drop can be
				// measured.
				pattern.setAverageUsageRateSinceLastCharge(PowerUsagePattern.NO_AVERAGE_BC_NO_DATA);
			}
		}
	}
	
	/**
	 * Method two calculates the overall average power usage. We do this by: 
	 *  - Finding the first instance of a usage level entry (type 5);
	 *  - Finding the first charge level entry (type 6) that comes after the first one found
	 *    (don't have to do this pair after a usage entry, e.g. we have 2 usage entries
	 *     followed by a single charge entry);
	 *  - Effectively we have a discharge interval bound by an end and start value and ultimately
	 *    a start and stop time;
	 *  - Thus we can get a single running average for all usage;
	 *  - This method excludes the "recent" ongoing event, which might have been active for some time.
	 *    We might well want a session average, but that would need to include start time of this app's service
	 *    The service should be started immediately, or these patterns deleted on boot maybe..
	 *    ...currently up for discussion
	 */
	private void getOverallUsageRate(final List<BatteryEvent> allEvents, final PowerUsagePattern pattern)
	{
		SSLogger.debug(TAG,  "Scanning for overall average");

		BatteryEvent newestEvent = null;
		long totalTime = 0;
		long totalUsagePct = 0;
		
		// Each usage record (5) is paired with the next charge record (6) in list order. Further
		// usage records before that charge record are skipped, and records of other types are
		// ignored.
		for (BatteryEvent ev : allEvents)
		{
			if ((newestEvent == null) &&
				(ev.getEventType() == BatteryEvent.TYPE_LOG_DISCHARGING))
			{
				// We have got the first event for a processing period
				newestEvent = ev;
			}
			else if ((newestEvent != null) &&
					(ev.getEventType() == BatteryEvent.TYPE_LOG_CHARGING))
			{
				// We have found the next charge event
				long firstTime = ev.getEndTime().getTime();
				long lastTime = newestEvent.getEndTime().getTime();
				
				// Elapsed is usage time minus charge time, and usage is charge level minus usage
				// level. A pair counts only when the charge record is more than a minute older and
				// over 5 points higher. For example, a charge record at 80 and a usage record at
				// 60 three hours later give 20 points over 10,800,000 ms.
				long elapsed = lastTime - firstTime;
				long usage = ev.getEndValue() - newestEvent.getEndValue();
				
				// Only count it if it's more than 1 minute and more than 5% usage, anything smaller is wrong
				if ((elapsed > MathAndStringUtils.MSEC_IN_A_MINUTE) &&
					(usage > 5))
				{
					// Add these to the total
					totalTime += elapsed;
					totalUsagePct += usage;
				}
				
				// Null to go again...
				newestEvent = null;
			}
		}
		
		// -2 when no pair passed the thresholds. Otherwise the rate is total points over total
		// milliseconds across all counted pairs.
		if ((totalTime == 0) || (totalUsagePct == 0))
		{
			pattern.setAverageUsageRateSinceStart(PowerUsagePattern.NO_AVERAGE_BC_NO_DATA);
		}
		else
		{
			double rate = (totalUsagePct / (double) totalTime);
			pattern.setAverageUsageRateSinceStart(rate);
			pattern.setTimeSinceRecordStart(totalTime);
		}		
	}

	
}
