/*
 * Runs as an Android service that records how long the screen, Wi-Fi, Bluetooth, GPS, mobile
 * network type and phone calls spend in each state, storing each finished period as a
 * HardwareEvent through HardwareDBAdapter. onCreate opens the database, registers the screen,
 * location, telephony and Wi-Fi listeners, and reads the current states. After that, changes
 * arrive through those listeners or through onStart intents that carry an "event" extra. Each
 * handle method compares the new state with a cached flag: a switch-on opens an ongoing event, and
 * a switch-off stamps its end time and inserts it. Bound clients use the AIDL binder to read
 * events, total them over a time range into a HardwareUsagePattern, and receive callbacks when an
 * ongoing event starts. Mobile and Wi-Fi details are also appended as XML fragments to a file on
 * external storage, and cleanUp closes every open event before shutting the database and
 * listeners.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.history.HistoryStateChangeReceiver;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent.HardwareEventType;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.input.ServiceInputManager;

/**
 * Hardware monitoring service - monitors hardware states such as screen on & off etc
 * and calls to database adapter to save time spent in these states.
 * 
 */
public class HardwareMonitorService extends Service 
{
	private static final String TAG = HardwareMonitorService.class.getSimpleName();

	/**
	 * The callback RPC list
	 */
	private final RemoteCallbackList<IHardwareMonitorServiceCallback> mCallbacks =
		new RemoteCallbackList<IHardwareMonitorServiceCallback>();
	
	///TODO: Write proper javadoc for mobile network type
	//also may need a boolean for whether smartswitch is using these events or not
	public enum MobileNetworkType
	{
		/**
		 * Of these constants, getTypeFromAndroidID only ever yields EDGE, GPRS, THREE_G or
		 * UNKNOWN; NONE and AIRPLANE are chosen by handleMobileNetEvent from the phone type and
		 * the airplane setting, and GSM comes from neither path in this class.
		 */
		GSM,
		GPRS,
		EDGE,
		THREE_G,
		UNKNOWN,
		AIRPLANE,
		NONE;
		
		/**
		 * Converts an Android network type ID into SmartSwitch's
		 * own mobile network type enum.
		 * 
		 * @param id the android id
		 * @return the SmartSwitch enum
		 */
		public static MobileNetworkType getTypeFromAndroidID(int id)
		{
			// Several Android 3G ids share one branch, so HSPA, HSDPA, HSUPA and UMTS all give
			// THREE_G. Every id not listed, including CDMA types, falls to UNKNOWN, which
			// isConnected reports as not connected and getHardwareEventCode files as
			// MOBILE_NETWORK_NONE.
			MobileNetworkType type;
			
			switch (id)
			{
				case TelephonyManager.NETWORK_TYPE_EDGE:
					type = EDGE;
					break;
					
				///TODO: differentiate between GSM and GPRS?
				case TelephonyManager.NETWORK_TYPE_GPRS:
					type = GPRS;
					break;
					
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					type = THREE_G;
					break;
					
				default:
					type = UNKNOWN;
					break;
			}
			
			return type;
		}
		
		/**
		 * Returns whether a mobile network type is "connected", as distinct from
		 * "no service".
		 * 
		 * @return true if connected
		 */
		public boolean isConnected()
		{
			// UNKNOWN counts as disconnected here, so writeMobileLog leaves out signal, operator
			// and cell attributes for any network id that getTypeFromAndroidID could not map.
			boolean result;
			
			switch (this)
			{
				case NONE:
				case AIRPLANE:
				case UNKNOWN:
					result = false;
					break;
					
				default:
					result = true;
					break;
			}
			
			return result;
		}
		
		/**
		 * Returns the HW event code for the given net type.
		 * 
		 * @return the HardwareEventType (MOBILE_NETWORK_2G, etc)
		 */
		public HardwareEventType getHardwareEventCode()
		{
			// Collapses the network types into the HardwareEventType buckets that
			// getPatternFromRecords totals, so GSM, EDGE and GPRS time all ends up in the 2G sum,
			// and NONE and UNKNOWN both count as time without a cell network.
			HardwareEventType code;
			
			switch (this)
			{
				case GSM:
				case EDGE:
				case GPRS:
					code = HardwareEventType.MOBILE_NETWORK_2G;
					break;
					
				case THREE_G:
					code = HardwareEventType.MOBILE_NETWORK_3G;
					break;
					
				case AIRPLANE:
					code = HardwareEventType.MOBILE_NETWORK_AIRPLANE;
					break;
					
				case NONE:
				case UNKNOWN:
					code = HardwareEventType.MOBILE_NETWORK_NONE;
					break;
					
				default:
					code = HardwareEventType.UNKNOWN;
					break;
			}
			
			return code;
		}
		
		/**
		 * Returns a display string suitable for use in the UI.
		 * 
		 * @return the UI string
		 */
		public String getDisplayString()
		{
			// The string also becomes the title of each new mobile network event in
			// handleMobileNetEvent, so it is what the UI shows for stored records.
			String s;
			
			switch (this)
			{
				case GSM:
					s = "2G";
					break;
					
				case EDGE:
					s = "EDGE";
					break;
					
				case GPRS:
					s = "GPRS";
					break;
					
				case THREE_G:
					s = "3G";
					break;
					
				case NONE:
				case UNKNOWN:
					s = "No Network Service";
					break;
					
				case AIRPLANE:
					s = "Airplane Mode";
					break;
					
				default:
					s = "Unknown";
					break;
			}
			
			// A second pass adds a prefix only for connected types, so GSM becomes "Mobile
			// Network: 2G", while NONE stays "No Network Service" and AIRPLANE stays "Airplane
			// Mode".
			switch (this)
			{
				case NONE:
				case AIRPLANE:
				case UNKNOWN:
					break;
					
				default:
					s = "Mobile Network: " + s;
			}
			
			return s;
		}
	}
	
	/**
	 * Opened in onCreate and closed in cleanUp. Every handler and binder call reaches it, so none
	 * of them can run before onCreate or after cleanUp.
	 */
	private HardwareDBAdapter databaseAdapter = null;

	/**
	 * Flag to prevent further receiver-invoked actions; e.g. on service shutdown.
	 */
	private boolean shutdownService = false;
	
	// keeps track of whether wifi, gps and bluetooth was on the last time we checked in, and used to 
	// log activation and deactivation events to the analytics DB.
	private boolean wifiEnabled = false;
	/**
	 * Like wifiEnabled and gpsEnabled, this flag starts false. The first handle call in onCreate
	 * therefore opens an event if the hardware is already on, and logs "no change" if it is off.
	 */
	private boolean bluetoothEnabled = false;
	private boolean gpsEnabled = false;
	/**
	 * Null means no screen broadcast has arrived yet. handleScreenEvent treats that case
	 * specially, because the screen state at service start is never read.
	 */
	private Boolean screenOn = null;
	/**
	 * Starts as NONE, so a device that first reports NONE gets no ongoing mobile network event
	 * until its type changes to something else.
	 */
	private MobileNetworkType mobileNetType = MobileNetworkType.NONE;
	
	// Current "event clocks" for each of the things we keep track of
	private HardwareEvent currentWifiEvent = null;
	/**
	 * Each current event is non-null only while its state is on. It holds an event with no end
	 * time, which is inserted into the database only when it is closed, so stored and ongoing
	 * events never overlap.
	 */
	private HardwareEvent currentMobileNetworkEvent = null;
	private HardwareEvent currentGPSEvent = null;
	private HardwareEvent currentScreenEvent = null;
	private HardwareEvent currentBluetoothEvent = null;
	private HardwareEvent currentCallEvent = null;
	
	
	/**
	 * One receiver instance is registered twice in onCreate, once for each screen action, and a
	 * single unregisterReceiver call in cleanUp removes both registrations.
	 */
	private HistoryStateChangeReceiver screenRecvr = new HistoryStateChangeReceiver();
		
	private LocationListener locListener = null;
	private PhoneStateListener mobileNetListener = null;
	private PhoneStateListener phoneCallListener = null;
	private BroadcastReceiver wifiListener = null;
	/**
	 * Holds the dBm value converted from the last GSM signal report, or null before the first
	 * report; writeMobileLog omits the signal attribute while it is null.
	 */
	private Integer lastMobileSignalStrength = null;

	/** The time this service started */
	private Date serviceStartTime = null;
	
	// Implementation of the AIDL method declares in IHardwareMonitorService
	private final IHardwareMonitorService.Stub mBinder = new IHardwareMonitorService.Stub()
	{
		// Binder calls arrive on binder threads rather than the main thread. Each stub method only
		// forwards to the matching service method, and null callbacks are dropped before they
		// reach the RemoteCallbackList.
		@Override
		public void registerCallback(IHardwareMonitorServiceCallback cb) 
		{
			if (cb != null) mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IHardwareMonitorServiceCallback cb) 
		{
			if (cb != null) mCallbacks.unregister(cb);
		}

		@Override
		public List<HardwareEvent> getDatabaseEvents() throws RemoteException
		{
			return HardwareMonitorService.this.getDatabaseEvents();
		}
		
		@Override
		public List<HardwareEvent> getVisibleDatabaseEvents() throws RemoteException
		{
			return HardwareMonitorService.this.getVisibleDatabaseEvents();
		}

		@Override
		public void resetDB() throws RemoteException 
		{
			HardwareMonitorService.this.resetDB();
		}
		
		@Override
		public List<HardwareEvent> getOngoingEvents() throws RemoteException 
		{
			return HardwareMonitorService.this.getOngoingEvents();
		}
		
		@Override
		public void start() throws RemoteException 
		{
			HardwareMonitorService.this.start();
		}

		@Override
		public void stop() throws RemoteException 
		{
			HardwareMonitorService.this.stop();
		}

		@Override
		public HardwareUsagePattern getUsagePattern(long startTime, long endTime)
				throws RemoteException 
		{
			return HardwareMonitorService.this.getUsagePattern(startTime, endTime);
		}
		
		@Override
		public void databaseMaintenance() throws RemoteException 
		{
			HardwareMonitorService.this.databaseMaintenance();
		}
	};
	
	/**
	 * Returns all the recorded hardware events.
	 * @return a list of events
	 */
	protected List<HardwareEvent> getDatabaseEvents()
	{
		// The adapter builds this list, and getUsagePattern then inserts ongoing events at its
		// front.
		return databaseAdapter.getAllRecords();
	}
	
	/**
	 * Returns the visible database events: that is, events suitable for
	 * display in UIs.
	 * 
	 * @return a list of events
	 */
	protected List<HardwareEvent> getVisibleDatabaseEvents()
	{
		return databaseAdapter.getVisibleRecords();
	}
	
	// get the time-frozen ongoing events
	protected List<HardwareEvent> getOngoingEvents()
	{
		// The list holds the live event objects, which were created with a null end. The fixed
		// order is calls, screen, mobile network, Wi-Fi, Bluetooth, GPS, and absent events are
		// skipped, so an idle device with everything off returns an empty list.
		List<HardwareEvent> results = new ArrayList<HardwareEvent>();
		
		if (currentCallEvent != null)
		{
			results.add(currentCallEvent);
		}
		
		if (currentScreenEvent != null)
		{
			results.add(currentScreenEvent);
		}
		
		if (currentMobileNetworkEvent != null)
		{
			results.add(currentMobileNetworkEvent);
		}
		
		if (currentWifiEvent != null)
		{
			results.add(currentWifiEvent);
		}
		
		if (currentBluetoothEvent != null)
		{
			results.add(currentBluetoothEvent);
		}
		
		if (currentGPSEvent != null)
		{
			results.add(currentGPSEvent);
		}

		return results;
	}
	
	/**
	 * Merges stored and ongoing events before totalling. This counts nothing twice, because an
	 * event reaches the database only when a handler closes it, at which point it is no longer
	 * current.
	 */
	protected HardwareUsagePattern getUsagePattern(long startTime, long endTime)
	{
		// get all the db events
		List<HardwareEvent> allEvents = getDatabaseEvents();
		
		// add in the ongoing events
		allEvents.addAll(0, getOngoingEvents());
		
		// get all the bits that we want
		
		return getPatternFromRecords(allEvents, startTime, endTime );
	}
	
	/**
	 * Converts a list of hardware records into a suitable HardwareUsagePattern.
	 * This is done by trawling through all records and totalling up times.
	 * @param records the list of hardware records
	 * @param startTime the start time of the range to be analyzed
	 * @param endTime the end time
	 * @return the usage pattern
	 */
	public static HardwareUsagePattern getPatternFromRecords(List<HardwareEvent> records,
			                                                 long startTime, long endTime)
	{
		// Each total is in the same units as the event timestamps, which are millisecond values
		// from Date.getTime in this class. Event types with no case below, such as UNKNOWN, are
		// ignored.
		long screenUpTime = 0;
		long wifiUpTime = 0;
		long twoGUpTime = 0;
		long threeGUpTime = 0;
		long callUpTime = 0;
		long gpsUpTime = 0;
		long airplaneTime = 0;
		long bluetoothTime = 0;
		long noCellNetworkTime = 0;
		HardwareUsagePattern pattern = new HardwareUsagePattern();
		// Taken once before the loop, so every ongoing event in a single call is clipped at the
		// same instant.
		long now = Calendar.getInstance().getTime().getTime();
		
		// right hang on. What do we want to do here,
		// we've got to remove or set to zero stuff that was switched on
		// outside of these events... that's actually quite a trick
		for (HardwareEvent ev : records)
		{
			// The test keeps any event that overlaps the range at all. With a range of 1000–2000,
			// an event from 500 to 1500 passes because its end is in range, an event from 500 to
			// 2500 passes through the spanning clause, and one from 100 to 900 is skipped.
			long evStartTime = ev.getStartTime();
			// an end time of -1 marks an ongoing event
			long evEndTime = (ev.getEndTime() == -1L) ? now : ev.getEndTime();
			
			// if the start or end is within our range, or the event spans it, put it into the
			// consideration set
			boolean startInRange = 	(evStartTime >= startTime && evStartTime <= endTime);
			boolean endInRange = 	(evEndTime >= startTime && evEndTime <= endTime);
			
			if (startInRange || endInRange || (evStartTime < startTime && evEndTime > endTime))
			{
				// since the event overlaps our range, include the part inside it.
				long actualStart = Math.max(startTime, evStartTime);
				// Clipping to the range means that the 500–1500 event in a 1000–2000 range adds
				// 1000 to 1500, which is 500 ms, and the 500–2500 event adds the full 1000 ms of
				// the range.
				long actualEnd = Math.min(endTime, evEndTime);
				long actualDuration = actualEnd - actualStart;
				
				// Overlapping events of one type are each added separately. Different types freely
				// overlap, so the screen, Wi-Fi and 3G totals can each approach the full range
				// length.
				switch (ev.getEventType())
				{
					case BLUETOOTH_ENABLED:
						bluetoothTime += actualDuration;
						break;
						
					case WIFI_ENABLED:
						wifiUpTime += actualDuration;
						break;
						
					case PHONE_CALL:
						callUpTime += actualDuration;
						break;
						
					case SCREEN_ENABLED:
						screenUpTime += actualDuration;
						break;
						
					case GPS_ENABLED:
						gpsUpTime += actualDuration;
						break;
						
					case MOBILE_NETWORK_2G:
						twoGUpTime += actualDuration;
						break;
						
					case MOBILE_NETWORK_3G:
						threeGUpTime += actualDuration;
						break;
						
					case MOBILE_NETWORK_AIRPLANE:
						airplaneTime += actualDuration;
						break;
						
					case MOBILE_NETWORK_NONE:
						noCellNetworkTime += actualDuration;
						break;
				}
			}
		}

		pattern.setTimeWithScreenOn(screenUpTime);
		pattern.setTimeWithWifiOn(wifiUpTime);
		pattern.setTimeInCalls(callUpTime);
		pattern.setTimeOn2G(twoGUpTime);
		pattern.setTimeOn3G(threeGUpTime);
		pattern.setTimeWithGPSOn(gpsUpTime);
		pattern.setTimeInAirplaneMode(airplaneTime);
		pattern.setTimeWithoutCellNetwork(noCellNetworkTime);
		pattern.setTimeWithBluetoothOn(bluetoothTime);

		return pattern;
	}
	
	/**
	 * From a hardware usage pattern, constructs a hardware event list, with
	 * each event summed into one, for each type of event that was detected. This
	 * is useful for calculating the breakdown in energy consumption
	 * per hardware type.    
	 * 
	 * @param pattern the pattern to convert
	 * @return a list of hardware usage events.
	 */
	public static List<HardwareEvent> createConsolidatedEventsFromPattern(HardwareUsagePattern pattern)
	{
		// Always returns nine events, one per counted type, even when a total is zero. Each event
		// is built from 0 and the pattern's total for that type rather than from real timestamps,
		// and is marked as consolidated.
		List<HardwareEvent> results = new ArrayList<HardwareEvent>();
		
		// For each hardware event type, add an event to the pattern but ensuring that the 
		// summed event is actually a single event of the right ms length. Not a series of 
		// teeny events that also happen to add up to the right time.
		
		HardwareEvent twoGEvent = new HardwareEvent("Consolidated 2G", 
				HardwareEvent.HardwareEventType.MOBILE_NETWORK_2G,
				0,
				pattern.getTimeOn2G());
		// Bluetooth appears here, but only nine types are consolidated. The list has no UNKNOWN
		// entry, which matches getPatternFromRecords having no total for it.
		twoGEvent.setConsolidated(true);
		results.add(twoGEvent);
		
		HardwareEvent threeGEvent = new HardwareEvent("Consolidated 3G",
				HardwareEvent.HardwareEventType.MOBILE_NETWORK_3G,
				0,
				pattern.getTimeOn3G());
		threeGEvent.setConsolidated(true);
		results.add(threeGEvent);
		
		HardwareEvent btEvent = new HardwareEvent("Consolidated Bluetooth",
				HardwareEvent.HardwareEventType.BLUETOOTH_ENABLED,
				0,
				pattern.getTimeWithBluetoothOn());
		btEvent.setConsolidated(true);
		results.add(btEvent);
		
		HardwareEvent gpsEvent = new HardwareEvent("Consolidated GPS",
				HardwareEvent.HardwareEventType.GPS_ENABLED,
				0,
				pattern.getTimeWithGPSOn());
		gpsEvent.setConsolidated(true);
		results.add(gpsEvent);
		
		HardwareEvent apmEvent = new HardwareEvent("Consolidated Airplane",
				HardwareEvent.HardwareEventType.MOBILE_NETWORK_AIRPLANE,
				0,
				pattern.getTimeInAirplaneMode());
		apmEvent.setConsolidated(true);
		results.add(apmEvent);
		
		HardwareEvent noNetEvent = new HardwareEvent("Consolidated No Network",
				HardwareEvent.HardwareEventType.MOBILE_NETWORK_NONE,
				0,
				pattern.getTimeWithoutCellNetwork());
		noNetEvent.setConsolidated(true);
		results.add(noNetEvent);
		
		HardwareEvent callsEvent = new HardwareEvent("Consolidated Calls",
				HardwareEvent.HardwareEventType.PHONE_CALL,
				0,
				pattern.getTimeInCalls());
		callsEvent.setConsolidated(true);
		results.add(callsEvent);
		
		HardwareEvent screenEvent = new HardwareEvent("Consolidated Display On",
				HardwareEvent.HardwareEventType.SCREEN_ENABLED,
				0,
				pattern.getTimeWithScreenOn());
		screenEvent.setConsolidated(true);
		results.add(screenEvent);
		
		HardwareEvent wifiEvent = new HardwareEvent("Consolidated Wi-Fi On",
				HardwareEvent.HardwareEventType.WIFI_ENABLED,
				0,
				pattern.getTimeWithWifiOn());
		wifiEvent.setConsolidated(true);
		results.add(wifiEvent);
		
		return results;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// A null or different action fails the equals test and returns null, so only clients whose
		// bind intent action is the fully qualified IHardwareMonitorService name receive the
		// binder.
		String intentClassName = intent.getAction();
		
		return (IHardwareMonitorService.class.getName().equals(intentClassName)) ? mBinder : null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Recorded before any listener is registered. handleScreenEvent uses it as the start of
		// the display-on period when the first screen broadcast is a screen-off.
		serviceStartTime = new Date();
		
		// Create database adapter for hardware events..
		databaseAdapter = new HardwareDBAdapter(this);
		// Must be open before the handle calls at the end of onCreate, because any of them may
		// insert a record.
		databaseAdapter.open();
		
		// need to subscribe to the screen on and off events
		IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Only screen-on and screen-off broadcasts reach screenRecvr from this registration;
		// Bluetooth and Wi-Fi on/off changes come through onStart intents instead.
		IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenRecvr, screenOnFilter);
		registerReceiver(screenRecvr, screenOffFilter);
		
		// subscribe to state changes on GPS
		subscribeToGPS();
		
		// Subscribe to call state changes, mobile network type changes (2g versus 3g) etc
		subscribeToTelephony();
		
		// handle an initial change event so we know the wifi/bt/etc status
		handleWifiEvent();
		// These calls seed the cached flags from the current hardware state. No screen call is
		// made because no screen query is available here, so screenOn stays null until the first
		// broadcast.
		handleBluetoothEvent();
		handleGPSEvent();
		handleMobileNetEvent();
	}
	
	@Override
	public void onDestroy() 
	{
		cleanUp();
		super.onDestroy();
	}
	
	public void start()
	{
		
	}
	
	public void stop()
	{
		
	}

	/**
	 * Synchronized and guarded by shutdownService, so a "shutdownEvent" intent followed by
	 * onDestroy runs the body only once. Later onStart calls then see the flag and do nothing.
	 */
	private synchronized void cleanUp()
	{
		SSLogger.verbose(TAG, "cleanUp - cleaning up hardware service");
		
		if (shutdownService)
		{
			SSLogger.verbose(TAG, "cleanUp - nothing to do, already shutdown");
		}
		else
		{
			// All open events are closed at one shared timestamp and inserted before the adapter
			// is closed; moving the close earlier would make these inserts reach a closed
			// database.
			long now = new Date().getTime();
			
			// close down any open events at the end of the ones that were on...
			if (currentWifiEvent != null)
			{
				currentWifiEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentWifiEvent);
			}

			if (currentBluetoothEvent != null)
			{
				currentBluetoothEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentBluetoothEvent);
			}
			
			if (currentMobileNetworkEvent != null)
			{
				currentMobileNetworkEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentMobileNetworkEvent);
			}

			if (currentGPSEvent != null)
			{
				currentGPSEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentGPSEvent);
			}
			
			if (currentScreenEvent != null)
			{
				currentScreenEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentScreenEvent);
			}
			
			if (currentCallEvent != null)
			{
				currentCallEvent.setEndTime(now);
				databaseAdapter.insertRecord(currentCallEvent);
			}

			databaseAdapter.close();
			
			// Listeners are removed only after the database is closed. A telephony or location
			// callback that arrives in between could still call a handler.
			unsubscribeFromGPS();
			unsubscribeFromTelephony();
	     	unregisterReceiver(screenRecvr);
			
			// Set last, so if an exception escapes from an earlier step, a later cleanUp call will
			// try the whole sequence again.
			shutdownService = true;
		}
	}
	
	private void subscribeToGPS()
	{
        // The listener discards location fixes. Its provider and status callbacks only trigger
        // handleGPSEvent, which re-reads whether the GPS provider is enabled and records a change
        // if there is one.
        LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        locListener = new LocationListener()
        {
			@Override
			public void onLocationChanged(Location location)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				
				SSLogger.verbose(TAG, "GPS onProviderDisabled");
				doUpdate();
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				SSLogger.verbose(TAG, "GPS onProviderEnabled");
				doUpdate();
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				SSLogger.verbose(TAG, "GPS onStatusChanged");
				doUpdate();
				
			}
			
			// Every callback funnels here, so repeated status reports while GPS stays on change
			// nothing, because handleGPSEvent acts only when the enabled flag flips.
			private void doUpdate()
			{
				// if we're some a switch-on event
				// save the state in our currentEvent
				// and the time (= starttime)
				// if there's already an event, keep it going unless
				// it was an ON and now it's off /it's now off
				handleGPSEvent();
			}
        };
        
        // Asks for GPS updates no more than every 5000 ms and at any distance; the registration is
        // what makes the provider enable and disable callbacks arrive.
        locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0f, locListener);
	}
	
	private void unsubscribeFromGPS()
	{
        LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        
        // A null locListener means subscribeToGPS never got as far as creating it.
        if (locMgr != null && locListener != null)
        {
        	locMgr.removeUpdates(locListener);
        }
	}
	
	private void subscribeToTelephony()
	{
		// One listener handles network state and signal strength. The listen call below passes
		// only service-state and signal-strength flags for it.
		mobileNetListener = new PhoneStateListener()
		{
			@Override
			public void onServiceStateChanged(ServiceState serviceState)
			{
				// The network type is updated first so that the mobile log written next records
				// the new net-type, not the old one.
				handleMobileNetEvent();
				writeMobileLog();
			}

			@Override public void onSignalStrengthsChanged(
					SignalStrength signalStrength)
			{
				// The raw GSM value is converted to dBm by MathAndStringUtils and only cached. It
				// is written out later by writeMobileLog rather than logged on each report.
				int gsmSS = signalStrength.getGsmSignalStrength();
				lastMobileSignalStrength = MathAndStringUtils.dbmFromGsmSignal(gsmSS);
			}
			
			@Override public void onCellLocationChanged(CellLocation location)
			{
				writeMobileLog();
			}
			
		};
		
		// A separate listener tracks call state, so each listener can be registered with its own
		// flags and cleared on its own in unsubscribeFromTelephony.
		phoneCallListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state,
					String incomingNumber) 
			{
				handleCallEvent(state);
			}
		};
		
		// this receives the wifi state messages and scan results,
		// and writes them to the network log
		wifiListener = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{				
				String action = intent.getAction();
				
				if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
				{
					writeWifiStateLog();
				}
				else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
				{
					writeWifiNetsLog();
				}
			}
		};
		
		// Network-state broadcasts produce a Wi-Fi state log and scan-result broadcasts produce a
		// scan log. Neither one updates wifiEnabled, which changes only through onStart's
		// "wifiState" event.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(wifiListener, intentFilter);
        
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephonyMgr.listen(mobileNetListener,
				PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// The current call state is read right after this, so a call already in progress when the
		// service starts opens a call event. handleCallEvent ignores any repeat of the same state.
		telephonyMgr.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// and see what happening with the calls right now.
		// It's what you might call a bit awkward if Google doesn't tell you.
		handleCallEvent(telephonyMgr.getCallState());
	}
	
	private void unsubscribeFromTelephony()
	{
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephonyMgr.listen(mobileNetListener, PhoneStateListener.LISTEN_NONE);
		telephonyMgr.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		
		// Pairs with the registration in subscribeToTelephony. Unregistering a receiver that was
		// never registered throws, so this method must only run after that subscription.
		unregisterReceiver(wifiListener);
	}
	
	private void writeMobileLog()
	{
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // No startDocument is called, so each record is written as a bare element without an XML
        // declaration. The cover file created by writeAnyLogToFile wraps these fragments into one
        // document.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
		try
		{
			serializer.setOutput(writer);
			serializer.startTag("", "mobile-log");
			
			// timestamp, net type, operator, signal, cell
			serializer.attribute("", "timestamp", new Date().toString());
			serializer.attribute("", "net-type", mobileNetType.toString());
			
			// Only the timestamp and net-type attributes are written when mobileNetType is NONE,
			// AIRPLANE or UNKNOWN.
			if (mobileNetType.isConnected())
			{
				if (lastMobileSignalStrength != null)
				{
					serializer.attribute("", "signal", Integer.toString(lastMobileSignalStrength));
				}
				
				serializer.attribute("", "opcode",telephonyMgr.getNetworkOperator());
				serializer.attribute("", "opname", telephonyMgr.getNetworkOperatorName());
				serializer.attribute("", "roaming", Boolean.toString(telephonyMgr.isNetworkRoaming()));
		        // Cell attributes depend on the location's class, GSM or CDMA. A null location or
		        // any other subclass fails both instanceof tests and adds no cell attributes.
		        CellLocation cellLocation = telephonyMgr.getCellLocation();
			
				if (cellLocation instanceof GsmCellLocation)
		        {
		        	GsmCellLocation gsmLoc = (GsmCellLocation)cellLocation;
		        	
		        	serializer.attribute("", "cid", Integer.toString(gsmLoc.getCid()));
		        	serializer.attribute("", "lac", Integer.toString(gsmLoc.getLac()));
		        }
				else if (cellLocation instanceof CdmaCellLocation)
				{
					CdmaCellLocation cdmaLoc = (CdmaCellLocation)cellLocation;
					
					serializer.attribute("", "baseid", Integer.toString(cdmaLoc.getBaseStationId()));
					serializer.attribute("", "netid", Integer.toString(cdmaLoc.getNetworkId()));
					serializer.attribute("", "sysid",Integer.toString(cdmaLoc.getSystemId()));
				}
			}
			
			serializer.endTag("", "mobile-log");
			// endDocument flushes the serializer into the StringWriter, and it must run before
			// toString or the text may be incomplete.
			serializer.endDocument();
			writeAnyLogToFile( writer.toString() );
		}
		catch (Exception e)
		{
			// Any failure, serializer or telephony, drops this one record and leaves the service
			// running.
			e.printStackTrace();
		}
	}
	
	private void writeWifiStateLog()
	{
        WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE); 
        SmartSwitchApp app = (SmartSwitchApp)getApplication();
        InputManager inputMgr = app.getInputManager();
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
		try
		{
			serializer.setOutput(writer);
			serializer.startTag("", "wifi-state-log");
			serializer.attribute("", "timestamp", new Date().toString());
			serializer.attribute("", "enabled", Boolean.toString(wifiMgr.isWifiEnabled()));
			// The connected flag comes from the app's InputManager, not from WifiManager, and it
			// alone decides whether the connection details below are written.
			boolean connected = inputMgr.isWifiConnected();
			serializer.attribute("", "connected", Boolean.toString(connected));
			
			if (connected)
			{				
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				serializer.attribute("", "ssid", wifiInfo.getSSID());
				
				// BSSID is the only connection field checked for null. When it is null, the
				// attribute is left out rather than written.
				if (wifiInfo.getBSSID() != null)
					serializer.attribute("", "bssid", wifiInfo.getBSSID());
				
				serializer.attribute("", "mac", wifiInfo.getMacAddress());
				serializer.attribute("", "link", Integer.toString(wifiInfo.getLinkSpeed()));
				serializer.attribute("", "rssi", Integer.toString(wifiInfo.getRssi()));
				serializer.attribute("", "hidden", Boolean.toString(wifiInfo.getHiddenSSID()));
			}
			
			serializer.endTag("", "wifi-state-log");
			serializer.endDocument();
			writeAnyLogToFile( writer.toString() );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void writeWifiNetsLog()
	{
        WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE); 
        List<ScanResult> scan = wifiMgr.getScanResults();
        
		try
		{
			// The scan list is used as returned. A null list throws inside buildWifiScanLog's
			// loop, and the catch here absorbs it, so no scan log is written.
			writeAnyLogToFile( buildWifiScanLog(scan) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The scan results as a wifi-scan-log XML document. WifiScanProvider posts the same document.
	 */
	public static String buildWifiScanLog(List<ScanResult> scan) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		// Like the other logs, this is a fragment without an XML declaration, with one scan-result
		// child for each access point in list order; an empty list gives an element with only a
		// timestamp.
		serializer.setOutput(writer);
		serializer.startTag("", "wifi-scan-log");
		serializer.attribute("", "timestamp", new Date().toString());
		
		for (ScanResult res : scan)
		{
			serializer.startTag("", "scan-result");
			// Null string fields are written as the literal text "null", so every scan-result
			// always has all five attributes.
			serializer.attribute("", "ssid", (res.SSID == null ? "null" : res.SSID));
			serializer.attribute("", "bssid", (res.BSSID == null ? "null" : res.BSSID));
			serializer.attribute("", "capabilities", (res.capabilities == null ? "null" : res.capabilities));
			serializer.attribute("", "frequency", Integer.toString(res.frequency));
			serializer.attribute("", "level", Integer.toString(res.level));
			serializer.endTag("", "scan-result");
		}
		
		serializer.endTag("", "wifi-scan-log");
		serializer.endDocument();
		return writer.toString();
	}
	
	/**
	 * Write whatever log description we have to a file located in the SD card
	 * @param log the XML log fragment to append
	 */
	private synchronized void writeAnyLogToFile(String log)
	{
		// get the include file
		File outFile = new File(Environment.getExternalStorageDirectory(), "smartswitch/smartswitch_network.inc");
		// mkdirs creates the smartswitch directory on external storage the first time. If it
		// already exists, the call does nothing.
		outFile.getParentFile().mkdirs();

		try
		{
			// Opened in append mode, and each record is preceded by a newline, so the file grows
			// by one fragment per call. Closing the BufferedWriter flushes it before the
			// FileWriter is closed.
			FileWriter fw = new FileWriter(outFile, true);		
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("\n" + log);
			bw.close();
			fw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	
		
		// also write a template so it works.
		File coverFile = new File(outFile.getParentFile(), "smartswitch_network.xml");
		
		// The cover file is written only once, when it is missing. It declares the .inc file as an
		// external entity and expands it inside a logfile root, so the appended fragments parse as
		// one document.
		if (!coverFile.exists())
		{
			try
			{
				StringBuilder builder = new StringBuilder();
				
				builder.append("<?xml version=\"1.0\"?>\n");
				builder.append("<!DOCTYPE logfile [\n");
				builder.append("<!ENTITY events \n");
				builder.append("SYSTEM \"smartswitch_network.inc\">\n");
				builder.append("]>\n");
				builder.append("<logfile>\n");
				builder.append("&events;\n");
				builder.append("</logfile>\n");

				FileWriter fw = new FileWriter(coverFile, true);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(builder.toString());
				bw.close();
				fw.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected void databaseMaintenance()
	{
		// Delegates to the adapter. Ongoing events are not touched, so they are still inserted
		// when they close.
		databaseAdapter.cleanUpDB();
	}
	
	
	private boolean isInAirplaneMode()
	{	
		boolean apModeOn = false;
		//
		// check if phone is in airplane mode. If it is,
		// not connected.??
		
		try
		{
			// Reads the system airplane-mode setting with a default of 0, so any nonzero value
			// counts as on.
			int apm = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.AIRPLANE_MODE_ON,
					0);
		
			// If the content resolver lookup throws a NullPointerException, apModeOn keeps its
			// initial false, and the network is then classified by phone and network type instead.
			apModeOn = (apm != 0);
		}
		catch (NullPointerException e)
		{
			// okay whatever. Assume we're not in airplane mode...
		}
		
		return apModeOn;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// handle potential invocation by service
		// this is the mother of most of the processing really.
		// Sort out what kind of thing happened.
		
		if (shutdownService)
		{
			// After cleanUp the listeners and database are gone, so every later intent is dropped
			// here before any handler can touch the closed adapter.
			SSLogger.debug(TAG, "Not handling event as we've shutdown");
		}
		else if (intent == null)
		{
			SSLogger.error(TAG, "Not handling null intent");
		}
		else
		{
			SSLogger.debug(TAG, "Detected event #1");
			// super.onStart is reached only for non-null intents while the service is running.
			super.onStart(intent, startId);
			SSLogger.debug(TAG, "Detected event #2");
			
			if (intent.hasExtra("event"))
			{
				// The extra value selects a handler. Values not listed below are logged and
				// otherwise ignored. GPS and mobile network changes never come this way, because
				// their listeners call the handlers directly.
				String value = intent.getStringExtra("event");
				
				SSLogger.debug(TAG, "Detected HW event of type " + value);
				
				// each of these handles the "on" and "off" variant
				// of whatever thing it is
				if (value.equals("bluetoothState"))
				{
					handleBluetoothEvent();
				}
				else if (value.equals("screenOn"))
				{
					handleScreenEvent(true);
				}
				else if (value.equals("screenOff"))
				{
					handleScreenEvent(false);
				}
				else if (value.equals("wifiState"))
				{
					handleWifiEvent();
				}
				else if (value.equals("shutdownEvent"))
				{
					// Closes the open events and shuts down listeners and the database without
					// stopping the service; onDestroy then finds shutdownService set.
					cleanUp();
				}
			}
		}
	}
	
	/**
	 * Handle a change of phone state (call state, eh?) to idle, ringing or offhook
	 * we don't care whether it's ringing or ongoing, we just know that it's
	 * doing something and that the phone will not be idle.
	 * 
	 * @param state the new telephony state (TelephonyManager.CALL_STATE_IDLE
	 *        or whatever)
	 */
	protected synchronized void handleCallEvent(int state)
	{
		///FEATURE: maybe also collate phone numbers and 
		///total call times per number?
		
		// if we have a call event and it ended, turn it off.
		if (currentCallEvent != null && state == TelephonyManager.CALL_STATE_IDLE)
		{
			// Ringing and off-hook both open the same event, and only a return to idle closes it,
			// so ringing time before answering counts toward call time.
			currentCallEvent.setEndTime( (new Date()).getTime() );
			// The field is cleared before the insert, so getOngoingEvents no longer lists an event
			// that is about to be stored.
			HardwareEvent insertEvent = currentCallEvent;
			currentCallEvent = null;
			databaseAdapter.insertRecord(insertEvent);
		}
		else if (currentCallEvent == null && 
				(state == TelephonyManager.CALL_STATE_OFFHOOK || 
				state == TelephonyManager.CALL_STATE_RINGING))
		{
			// If we're starting a new call, then create it!
			currentCallEvent = new HardwareEvent("Phone Call",
					HardwareEvent.HardwareEventType.PHONE_CALL, new Date(), null);
			// Only the start of an event is broadcast to callbacks. A finished event that is
			// inserted sends no notification from this method.
			pushOngoingChangeEvent();
		}
	}
	
	private synchronized void handleMobileNetEvent()
	{
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Phone type is checked first, then airplane mode, then the network type. A device with no
        // phone radio is always NONE, whatever the airplane setting.
        int androidPhoneType = telephonyMgr.getPhoneType();
        int androidNetType = telephonyMgr.getNetworkType();
        MobileNetworkType newMobileNetType;
		
		if (androidPhoneType == TelephonyManager.PHONE_TYPE_NONE)
		{
			newMobileNetType = MobileNetworkType.NONE;
		}
		else if (isInAirplaneMode())
		{
			newMobileNetType = MobileNetworkType.AIRPLANE;
		}
		else
		{
			newMobileNetType = MobileNetworkType.getTypeFromAndroidID(androidNetType);
		}

		// Enum identity decides whether anything happens. A change from EDGE to GPRS closes one
		// event and opens another, even though both are filed as 2G.
		if (mobileNetType == newMobileNetType)
		{
			SSLogger.verbose(TAG, "No change in mobile net state - still " + mobileNetType);
		}
		else
		{
			// mobile network type changed
			String s = (currentMobileNetworkEvent == null) ? "nothing" : currentMobileNetworkEvent.getTitle();
			String newTypeName = newMobileNetType.getDisplayString();
			HardwareEventType hwEventType = newMobileNetType.getHardwareEventCode();
			SSLogger.verbose(TAG, "Mobile net change from " + s + " to " + newTypeName);
			
			// The old event ends and the new one starts at separate Date calls, so there may be a
			// gap of a few milliseconds between them.
			if (currentMobileNetworkEvent != null)
			{
				currentMobileNetworkEvent.setEndTime( (new Date()).getTime() );
				HardwareEvent insertEvent = currentMobileNetworkEvent;
				currentMobileNetworkEvent = null;
				databaseAdapter.insertRecord(insertEvent);
			}
			
			// Unlike the on/off handlers, a mobile network event is open in every state, including
			// NONE and AIRPLANE, once the first change has been seen.
			currentMobileNetworkEvent = new HardwareEvent(newTypeName,
					hwEventType, new Date(), null);
			pushOngoingChangeEvent();
			
			mobileNetType = newMobileNetType;
		}
	}
	
	private synchronized void handleWifiEvent()
	{
		WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		boolean newWifiEnabled = wifiMgr.isWifiEnabled();
		
		// wifiEnabled is updated only when the state changes. Repeated "wifiState" intents with
		// the same state just log.
		if (wifiEnabled == newWifiEnabled)
		{
			SSLogger.verbose(TAG, "No change in wifi - still " + wifiEnabled);
		}
		else
		{
			// On a switch-off with no current event, such as right after the initial state was
			// off, nothing is inserted, but the flag is still updated below.
			if (wifiEnabled && !newWifiEnabled)
			{
				// goin' down
				SSLogger.verbose(TAG, "Wifi switched off - CE is " + currentWifiEvent);
				
				if (currentWifiEvent != null)
				{
					currentWifiEvent.setEndTime((new Date()).getTime());
					HardwareEvent insertEvent = currentWifiEvent;
					currentWifiEvent = null;
					databaseAdapter.insertRecord(insertEvent);
				}
			}
			else if (!wifiEnabled && newWifiEnabled)
			{
				// goin' up (the country...)
				SSLogger.verbose(TAG, "Wifi switched on");
				
				currentWifiEvent = new HardwareEvent("Wireless Enabled",
						HardwareEvent.HardwareEventType.WIFI_ENABLED, new Date(), null);
				pushOngoingChangeEvent();
			}
			
			wifiEnabled = newWifiEnabled;
		}
	}
	
	private synchronized void handleBluetoothEvent()
	{
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        
        // A null default adapter means the device has no Bluetooth. The method then does nothing
        // and bluetoothEnabled stays false.
        if (bta != null)
        {
	        boolean newBTEnabled = bta.isEnabled();
	        
	        if (bluetoothEnabled == newBTEnabled)
	        {
	        	SSLogger.verbose(TAG, "No change in BT - still " + bluetoothEnabled);
	        }
	        else
	        {
	        	if (bluetoothEnabled && !newBTEnabled)
	        	{
	        		// goin' down
	        		SSLogger.verbose(TAG, "Bluetooth switched off - CE is " + currentBluetoothEvent);
	        		
	        		if (currentBluetoothEvent != null)
	        		{
	        			currentBluetoothEvent.setEndTime((new Date()).getTime());
	        			HardwareEvent insertEvent = currentBluetoothEvent;
	        			currentBluetoothEvent = null;
						databaseAdapter.insertRecord(insertEvent);
	        		}
	        	}
	        	else if (!bluetoothEnabled && newBTEnabled)
	        	{
	        		// goin' up (the country...)
	        		SSLogger.verbose(TAG, "Bluetooth switched on");

					currentBluetoothEvent = new HardwareEvent("Bluetooth Enabled",
						HardwareEvent.HardwareEventType.BLUETOOTH_ENABLED, new Date(), null);
					pushOngoingChangeEvent();
	        	}
	        	
	        	bluetoothEnabled = newBTEnabled;
	        }
        }
	}
	
	private synchronized void handleGPSEvent()
	{
        // Reads the provider's enabled setting, not whether a fix is being received, so the GPS
        // time measures how long the provider was switched on.
        boolean newGPSEnabled = 
			( (LocationManager)(getSystemService(LOCATION_SERVICE)) ).
				isProviderEnabled(LocationManager.GPS_PROVIDER);
        
        if (gpsEnabled == newGPSEnabled)
        {
        	SSLogger.verbose(TAG, "No change in GPS - still " + gpsEnabled);
        }
        else
        {
        	if (gpsEnabled && !newGPSEnabled)
        	{
        		// goin' down
        		SSLogger.verbose(TAG, "GPS switched off - CE is " + currentGPSEvent);
        		
        		if (currentGPSEvent != null)
        		{
        			currentGPSEvent.setEndTime((new Date()).getTime());
        			HardwareEvent insertEvent = currentGPSEvent;
            		currentGPSEvent = null;
					databaseAdapter.insertRecord(insertEvent);
        		}
        	}
        	else if (!gpsEnabled && newGPSEnabled)
        	{
        		// goin' up (the country...)
        		SSLogger.verbose(TAG, "GPS switched on");
        		
        		currentGPSEvent = new HardwareEvent("GPS Enabled",
        				HardwareEvent.HardwareEventType.GPS_ENABLED, new Date(), null);
        		pushOngoingChangeEvent();
        	}
        	
        	gpsEnabled = newGPSEnabled;
        }
	}
	
	private synchronized void handleScreenEvent(boolean newScreenOn)
	{
		// Unboxing screenOn is only reached when it is non-null, which keeps the startup case
		// apart from a repeated broadcast of the same state.
		if (screenOn != null && screenOn == newScreenOn)
		{
			SSLogger.verbose(TAG, "No change in screen - still " + screenOn);
		}
		else
		{
			// Start-up case: if the first broadcast is screen-off, the screen is assumed to have
			// been on since serviceStartTime. If it is screen-on, the previous state is taken as
			// off, so the usual on-branch opens an event.
			if (screenOn == null)
			{
				// Special case on startup: if the first event is the screen
				// going off, it has been on since the service started
				if (!newScreenOn)
				{
					// The event made here is closed and inserted at once by the off-branch below,
					// so no ongoing callback is pushed for it.
					screenOn = true;
					currentScreenEvent = new HardwareEvent("Display On",
						HardwareEvent.HardwareEventType.SCREEN_ENABLED, serviceStartTime, null);
				}
				else
				{
					screenOn = false;
				}
			}
			
			// Example: started at 10:00 and first screen-off at 10:05. The special case creates a
			// 10:00 event, and this branch ends it at 10:05 and stores it.
			if (screenOn && !newScreenOn)
			{
				// goin' down
				SSLogger.verbose(TAG, "Screen switched off - CE is " + currentScreenEvent);
				
				if (currentScreenEvent != null)
				{
					currentScreenEvent.setEndTime((new Date()).getTime());
					HardwareEvent insertEvent = currentScreenEvent;
					currentScreenEvent = null;
					databaseAdapter.insertRecord(insertEvent);
				}
			}
			else if (!screenOn && newScreenOn)
			{
				// goin' up (the country...)
				SSLogger.verbose(TAG, "Screen switched on");
				
				currentScreenEvent = new HardwareEvent("Display On",
						HardwareEvent.HardwareEventType.SCREEN_ENABLED, new Date(), null);
				pushOngoingChangeEvent();
			}
			
        	// The screen state is passed on to the app's ServiceInputManager on every real change,
        	// after the event bookkeeping.
        	SmartSwitchApp ssApp = (SmartSwitchApp)getApplication();
        	ServiceInputManager siMgr = ssApp.getInputManager().getServiceInputManager();
			siMgr.setDisplayActive(newScreenOn);
						
			// Assigned last, because both branches above compare the old screenOn value with
			// newScreenOn.
			screenOn = newScreenOn;
		}
	}
	
	private void resetDB()
	{
		// Only stored records are cleared. Current events stay in memory and are inserted when
		// they close, so they reappear after the reset.
		databaseAdapter.clearAll();
	}
	
	public synchronized void pushDatabaseChangeEvent()
	{
		// really not sure if broad-casting actually performs the callback on any particular thread.
		// may have to do this on a handler to the main thread or something??
		int n = mCallbacks.beginBroadcast();
		
		// beginBroadcast and finishBroadcast must come in pairs. n counts the live callbacks
		// captured at the start, and one that fails is logged without stopping the rest.
		for (int i = 0; i < n; i++) 
		{
			try 
			{
				mCallbacks.getBroadcastItem(i).databaseChanged();
			} 
			catch (RemoteException e) 
			{
				// can't notify current stat - nobody cares?
				SSLogger.error(TAG, "Push database update error", e);
			}
		}
		
		mCallbacks.finishBroadcast();
	}
	
	public synchronized void pushOngoingChangeEvent()
	{
		// Tells clients that an ongoing event has started, so they can call getOngoingEvents
		// again. Callbacks run while this service's lock is held, because the calling handlers are
		// synchronized.
		int n = mCallbacks.beginBroadcast();
		
		for (int i = 0; i < n; i++) 
		{
			try 
			{
				mCallbacks.getBroadcastItem(i).currentEventChanged();
			} 
			catch (RemoteException e) 
			{
				// can't notify current stat - nobody cares?
				SSLogger.error(TAG, "Push database update error", e);
			}
		}
		
		// Closes the broadcast started above. Skipping it would make the next beginBroadcast
		// throw.
		mCallbacks.finishBroadcast();
	}
}
