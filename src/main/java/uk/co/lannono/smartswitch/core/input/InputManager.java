package uk.co.lannono.smartswitch.core.input;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.List;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.agents.RoamingAgent;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;

/**
 * Wrapper for service and non-service (activity bound) event collectors
 * 
 * 
 */
public class InputManager {

	/**
	 * All the android mobile network types
	 */

	public static enum MobileNetworkType {
		GSM, GPRS, EDGE, UMTS, HSPA, HSDPA, HSUPA, UNKNOWN;

		/**
		 * Only the UMTS and HSPA family counts as 3G. GSM, GPRS, EDGE and UNKNOWN do not.
		 */
		public boolean is3G() {
			switch (this) {
			case HSDPA:
				return true;
			case HSUPA:
				return true;
			case HSPA:
				return true;
			case UMTS:
				return true;
			default:
				return false;
			}
		}


		/**
		 * Any Android network type not listed here maps to UNKNOWN, including newer types. GSM is
		 * never returned by this mapping.
		 */
		public static MobileNetworkType getTypeFromAndroidID(int id) {
			switch (id) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return GPRS;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return EDGE;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return UMTS;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return HSDPA;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return HSUPA;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return HSPA;
			default:
				return UNKNOWN;
			}
		}
	}; // MobileNetworkType

	// ================================================================================
	// data members
	// ================================================================================

	private SmartSwitchApp parentApp = null;

	/**
	 * Created with the field, so it exists before the constructor runs and lives as long as this
	 * manager.
	 */
	private ServiceInputManager serviceInputMgr = new ServiceInputManager(this);


	// ================================================================================
	// public methods
	// ================================================================================

	/**
	 * Constructor for the public input manager
	 * 
	 * @param parentApp
	 */
	public InputManager(SmartSwitchApp parentApp) {
		this.parentApp = parentApp;
	}


	/**
	 * Return true if the named package is the foreground application based on the last known state
	 * 
	 * @param appName
	 * @return
	 */
	public boolean isForegroundApp(String appName) {
		return serviceInputMgr.isForegroundApplication(appName);
	}


	/**
	 * @return Boolean is true if we're in Airplane mode
	 */
	public boolean isInAirplaneMode() {
		boolean result = false;
		try {
			// The global airplane key is read through Settings.System. If the setting is missing,
			// the exception leaves the result false.
			int apMode =
					Settings.System.getInt(parentApp.getApplicationContext().getContentResolver(),
							Settings.Global.AIRPLANE_MODE_ON);
			result = apMode != 0;
		} catch (Settings.SettingNotFoundException e) {
		}
		return result;
	}


	/**
	 * Return the current battery level 0-100 or -1 if no knowledge
	 * 
	 * @return
	 */
	public int getBatteryLevel() {
		return serviceInputMgr.getBatteryLevel();
	}


	/**
	 * Returns true if the display is currently switched on based on the last known state
	 * 
	 * @return
	 */
	public boolean isDisplayActive() {
		return serviceInputMgr.isDisplayActive();
	}


	/**
	 * Return a reference to the service managed input manager. Should only be called from the user policy manager
	 * 
	 * @return the servicen manged interface
	 */
	public ServiceInputManager getServiceInputManager() {
		return this.serviceInputMgr;
	}


	/**
	 * Return the current firewall state & APN manager
	 * 
	 * @return
	 */
	public Boolean isMobileDataEnabled() {
		IptablesInterface firewall = parentApp.getOutputManager().getFirewall();
		// The source of the answer depends on whether the firewall is on: the firewall override
		// mode when enabled, otherwise the APN manager.
		if (firewall.isEnabled()) {
			return isMobileDataEnabledViaFirewall();
		} else {
			return isMobileDataEnabledViaAPN();
		}
	}


	/**
	 * Return the current state of the mobile data connection by querying the firewall interface
	 * 
	 * @return
	 */
	public Boolean isMobileDataEnabledViaFirewall() {
		IptablesInterface firewall = parentApp.getOutputManager().getFirewall();
		// Every firewall mode except CLOSED counts as mobile data being enabled.
		return firewall.getMobileOverrideMode() != IptablesInterface.FirewallMode.CLOSED;
	}


	/**
	 * Return the current APN status from the APN manager
	 * 
	 * @return
	 */
	public Boolean isMobileDataEnabledViaAPN() {
		return parentApp.getAPNManager().isDataConnectionEnabled();
	}


	public Boolean isWifiEnabled() {
		WifiManager wMgr = (WifiManager) parentApp.getSystemService(Context.WIFI_SERVICE);
		return wMgr.isWifiEnabled();
	}


	public Boolean isWifiConnected() {
		ConnectivityManager cMgr =
				(ConnectivityManager) parentApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		// Counts only when the active network is wifi. A wifi link that is not the active network
		// reports false.
		if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			return netInfo.isConnected();
		} else {
			return false;
		}
	}


	/**
	 * The ssid must not be null, and it is compared exactly with the string WifiManager reports.
	 */
	public Boolean isWifiConnected(String ssid) {
		WifiManager wMgr = (WifiManager) parentApp.getSystemService(Context.WIFI_SERVICE);
		if (isWifiConnected() == false)
			return false;
		String currentSSID = wMgr.getConnectionInfo().getSSID();
		return ssid.equals(currentSSID);
	}


	public String getConnectedWifiNetworkSSID() {
		WifiManager wMgr = (WifiManager) parentApp.getSystemService(Context.WIFI_SERVICE);
		// Returns null when wifi is not the connected active network.
		if (isWifiConnected() && (wMgr.getConnectionInfo() != null)) {
			return wMgr.getConnectionInfo().getSSID();
		} else {
			return null;
		}
	}


	public SSLocation getLocation() {
		LocationManager locMgr =
				(LocationManager) parentApp.getSystemService(Context.LOCATION_SERVICE);
		// Asks for the best enabled provider with fine accuracy. Only its last known fix is read;
		// no new fix is requested.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String providerName = locMgr.getBestProvider(criteria, true);
		if (providerName != null) {
			Location loc = locMgr.getLastKnownLocation(providerName);
			if (loc != null) {
				return new SSLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
			}
		}
		// Null when no provider is enabled or the provider has no fix yet.
		return null;
	}


	public boolean isWifiNetKnown(String ssid) {
		// Configured networks store the SSID in double quotes, so a bare name such as Home must be
		// matched as "Home" with the quotes.
		String s = "\"" + ssid + "\"";
		WifiManager wMgr = (WifiManager) parentApp.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configured = wMgr.getConfiguredNetworks();
		// The list is null while Wi-Fi is off, and then no network is known.
		if (configured == null) {
			return false;
		}
		for (WifiConfiguration w : configured) {
			if (w.SSID != null) {
				if (w.SSID.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Return the ID of the mobile cell currently connected to, or -1 if we're not bound to a cell
	 * 
	 * @return
	 */
	public int getMobileCellID() {
		TelephonyManager telemgr = (TelephonyManager) parentApp.getSystemService(Context.TELEPHONY_SERVICE);
		int cellID;
		// GSM phones give the cell id, and CDMA phones give the base station id. Any other phone
		// type, or no cell location, gives -1.
		if (telemgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation cellLocation = (GsmCellLocation) telemgr.getCellLocation();
			cellID = cellLocation == null ? -1 : cellLocation.getCid();
		} else if (telemgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			CdmaCellLocation cellLocation = (CdmaCellLocation) telemgr.getCellLocation();
			cellID = cellLocation == null ? -1 : cellLocation.getBaseStationId();
		} else {
			cellID = -1;
		}
		return cellID;
	}


	/**
	 * Return the LAC (Local Area Code) of the mobile cell currently connected to, or -1 if we're not bound to a cell
	 * 
	 * @return
	 */
	public int getMobileCellLAC() {
		TelephonyManager telemgr = (TelephonyManager) parentApp.getSystemService(Context.TELEPHONY_SERVICE);
		int lac;
		if (telemgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation cellLocation = (GsmCellLocation) telemgr.getCellLocation();
			lac = cellLocation == null ? -1 : cellLocation.getLac();
		} else {
			lac = -1; // only supported on GSM
		}
		return lac;
	}


	/**
	 * Return the current mobile network type state
	 * 
	 * @return
	 */
	public MobileNetworkType getMobileNetworkType() {
		TelephonyManager telemgr = (TelephonyManager) parentApp.getSystemService(Context.TELEPHONY_SERVICE);
		int androidNetType = telemgr.getNetworkType();
		return MobileNetworkType.getTypeFromAndroidID(androidNetType);
	}


	/**
	 * Return true if the phone is a HTC Sense phone
	 * 
	 * @return
	 */
	public boolean isHTCSense() {
		PackageManager packageManager = parentApp.getPackageManager();
		// Sense is detected by searching the installed packages for the HTC launcher. This scans
		// the whole package list on every call.
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("com.htc.launcher")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * @return Return the charging state of the phone (true = charging, I suppose)
	 */
	public boolean isCharging() {
		return serviceInputMgr.isCharging();
	}


	/**
	 * @return true if it's peak time
	 */
	public Boolean isPeakTime() {
		TimeOfDayCondition timings = getPeakTimings();
		// Returns null, not false, when no peak timings are set. Callers that unbox the result
		// must handle this case.
		if (timings == null) {
			return null;
		}

		String demoCondition = timings.getProperty("demoTiming");
		// Demo mode is on only when the property parses as true, which means the text "true" in
		// any case.
		if ((demoCondition != null) && Boolean.parseBoolean(demoCondition)) {
			// Override time with demo mode
			Calendar fakeTime = parentApp.getDemoTiming().getFakeTime();
			return timings.isSatisfied(parentApp, fakeTime);
		} else {
			// use system time
			return timings.isSatisfied(parentApp);
		}
	}


	/**
	 * @return the current peak timings
	 */
	public TimeOfDayCondition getPeakTimings() {
		return parentApp.getOutputManager().getPeakTimings();
	}


	/**
	 * Return a unique device id (note: could be null if there's no mobile radio on the device)
	 * 
	 * @return
	 */
	public String getUniqueDeviceID() {
		TelephonyManager telemgr = (TelephonyManager) parentApp.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telemgr.getDeviceId();
		return deviceID;
	}


	/**
	 * Current state of Roaming Assistance (manual, on or off)
	 * 
	 * @return
	 */
	public RoamingAgent.RoamingManagementMode getRoamingAssistanceState() {
		return parentApp.getOutputManager().getRoamingAssistanceState();
	}


	/**
	 * Return true if Google is reachable within five seconds
	 * 
	 * @return
	 */
	public boolean hasNetworkConnectivity() {
		boolean reachable = false;
		try {
			// Blocks for the name lookup plus up to 5000 ms. Any exception, including a failed
			// lookup, gives false, so a slow network reads as no connectivity.
			reachable = InetAddress.getByName("google.com").isReachable(5000);
		} catch (Exception e) {
		}
		return reachable;
	}


	/**
	 * @return Boolean if the phone is roaming
	 */
	public Boolean isRoaming() {
		TelephonyManager telemgr = (TelephonyManager) parentApp.getSystemService(Context.TELEPHONY_SERVICE);
		// The result is boxed from the primitive, so it is never null.
		return telemgr.isNetworkRoaming();
	}
} // InputManager
