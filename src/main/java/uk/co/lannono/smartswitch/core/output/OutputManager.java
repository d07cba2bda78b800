package uk.co.lannono.smartswitch.core.output;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.PreferenceListener;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.agents.RoamingAgent.RoamingManagementMode;
import uk.co.lannono.smartswitch.core.history.logging.LoggingEvent;
import uk.co.lannono.smartswitch.core.history.logging.LoggingServiceConnection;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;

/**
 * Single place where output actions are taken: firewall rules, mobile data, airplane mode, Wi-Fi
 * and history logging.
 */
public class OutputManager {
	private static final String TAG = OutputManager.class.getSimpleName();
	
	private IptablesInterface firewall;
	private NetworkAccessController netControl;
	
	private SmartSwitchApp parentApp = null;
	private TimeOfDayCondition peakTimings = null;
	private RoamingManagementMode roamingAssistMode = RoamingManagementMode.UNMANAGED;

	// Constructor
	public OutputManager(SmartSwitchApp parentApp) {
		this.parentApp = parentApp;
		
		this.firewall = new IptablesInterface(parentApp);
		this.netControl = new NetworkAccessController(parentApp);
		
		// Apply firewall prefs, and reapply them on change
		configureFirewall();
		PrefsManager.getPrefs().addPreferenceListener(new PreferenceListener() {
			@Override
			public void preferencesChanged(List<String> keys) {
				if (keys.contains("firewallAllowed")) {
					configureFirewall();
				}
			}
		});
		
	}
	
	/*
	 * Returns sub controllers
	 */
	public IptablesInterface getFirewall() {
		return firewall;
	}
	
	/*
	 * Manage Firewall behaviour according to Preferences
	 */
	public void configureFirewall() {
		boolean allowed = PrefsManager.getPrefs().isFirewallAllowed();
		boolean possible = parentApp.isRooted();
		// Needs both the preference and root. isEnabled() later picks the firewall or APN path for
		// mobile data.
		firewall.setEnabled(allowed && possible);
		
		// Rules change on background threads and may finish after this returns. Without root,
		// existing rules are neither applied nor cleared.
		if (allowed && possible) { // Firewall in use
			// Apply rules
			new Thread() { @Override public void run() { firewall.applyRules(); } } .start();
		}
		else if (!allowed && possible) { // No firewall
			// Remove rules
			new Thread() { @Override public void run() { firewall.clearRules(); } } .start();
		}
	}
	
	
	/*
	 * Defaults
	 */
	@SuppressWarnings("deprecation")
	public void setAirplaneMode(boolean enabled) {
		boolean amEnabled = (parentApp.getInputManager().isInAirplaneMode());
		
		// If the device is already in the requested mode, no setting is written and no broadcast
		// is sent.
		if (amEnabled != enabled) { // If value will actually change
			int intenabled = (enabled) ? 1 : 0;
			
			// 1 means on and 0 means off; this System setting is deprecated, hence the suppressed
			// warning.
			Settings.System.putInt(parentApp.getApplicationContext().getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, intenabled);
			
			// Broadcast
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", enabled);
			
			parentApp.sendBroadcast(intent);
		}
	}
	
	/*
	 * Cellular
	 */
	
	public synchronized void setMobileDataEnabledNoLogging(boolean enabled) {
		setMobileDataEnabled(enabled, false);
	}
	
	public synchronized void setMobileDataEnabled(boolean enabled) {
		setMobileDataEnabled(enabled, true);
	}
	
	/**
	 * The path is chosen from firewall.isEnabled() at the time of each call.
	 */
	private void setMobileDataEnabled(boolean enabled, boolean logging) {
		
		// For when the firewall is in use
		if (firewall.isEnabled()) {
			setMobileDataEnabledViaFirewall(enabled, logging);
		} else
		// For when we have to use APN
		{
			setMobileDataEnabledViaAPN(enabled, logging);
		}
	}
	
	private void setMobileDataEnabledViaFirewall(boolean enabled, boolean logging) {
		if (logging) { // Not for every CPDC reevaluation
			if (enabled) {
				writeSSLog("Enabled Mobile Data", null);
			} else {
				writeSSLog("Disabled Mobile Data", null);
			}
		}
		
		// Check state (we operate on top, we don't rule the APN)
		boolean dataEnabled = !( firewall.isApplied() && (firewall.getMobileOverrideMode() == IptablesInterface.FirewallMode.CLOSED) );
		
		// Action according to state and desired mobile data enabled
		if (enabled && !dataEnabled) // Not enabled, enable!
		{
			// The override mode is set before applyRules() so that the applied rules carry it;
			// children are told only after the change.
			firewall.setMobileOverrideMode(IptablesInterface.FirewallMode.OPEN);
			firewall.applyRules();
			netControl.updateChildrenWithDataState();
		} else if (!enabled && dataEnabled) // Enabled, disable!
		{
			firewall.setMobileOverrideMode(IptablesInterface.FirewallMode.CLOSED);
			firewall.applyRules();
			netControl.updateChildrenWithDataState();
		}
	}
	
	private void setMobileDataEnabledViaAPN(boolean enabled, boolean logging) {
		if (logging) { // Not for every reevaluation

			if (enabled) {
				writeSSLog("Enabled Mobile Data", null);
			} else {
				writeSSLog("Disabled Mobile Data", null);
			}
		}
		
		Prefs prefs = PrefsManager.getPrefs();
		// Enabling is always allowed. If disabling is not permitted, nothing happens and the Data
		// Scheduler is not informed.
		if (enabled || prefs.isAPNChangeAllowed()) { // Allowed to change APN (disable ok!)
			boolean dataEnabled = parentApp.getInputManager().isMobileDataEnabled();
			
			// Action according to state and desired mobile data enabled
			if (enabled && !dataEnabled) // Not enabled, enable!
			{
				parentApp.getAPNManager().enableDataConnection();
				netControl.updateChildrenWithDataState();
			} else if (!enabled && dataEnabled) // Enabled, disable!
			{
				parentApp.getAPNManager().disableDataConnection();
				netControl.updateChildrenWithDataState();
			}
		}
	}
	
	/*
	 * Wi-Fi
	 */
	public void setWifiEnabled(boolean enabled) {
		boolean wifiEnabled = parentApp.getInputManager().isWifiEnabled();
		if (wifiEnabled != enabled) { // Change state
			WifiManager wMgr = (WifiManager) parentApp.getSystemService(parentApp.WIFI_SERVICE);
			wMgr.setWifiEnabled(enabled);
			
			if (enabled) {
				writeSSLog("Enabled Wi-Fi", null);
			} else {
				writeSSLog("Disabled Wi-Fi", null);
			}
		}
	}
	
	public synchronized boolean connectToWifiNetwork(String ssid) {
		boolean wifiConnected = parentApp.getInputManager().isWifiConnected(ssid);
		if (wifiConnected) { // Don't do anything here (watch out for ordering!)
			return true;
		} else { // If not connected, try to initiate connection
			boolean wifiEnabled = parentApp.getInputManager().isWifiEnabled();
			if (wifiEnabled) {
				// WifiConfiguration.SSID holds names in double quotes; for example, Home is
				// matched as "Home".
				final String qssid = "\"" + ssid + "\"";
				
				// Establish whether we have configs for this network
				WifiManager wMgr = (WifiManager) parentApp.getSystemService(parentApp.WIFI_SERVICE);
				int netID = -1;
				
				List<WifiConfiguration> existingConfs = wMgr.getConfiguredNetworks();
				for (WifiConfiguration wc : existingConfs) { // For each configuration present on system
					if (wc.SSID != null) {
						if (wc.SSID.equals(qssid)) {
							netID = wc.networkId; // Note netID, and break
							break;
						}
					}
				}
				
				// Ask to attempt connection
				if (netID != -1) { // This is a connectable network
					writeSSLog("Chose Wi-Fi Network", "SSID: " + ssid);
					// With disableOthers false, other saved networks stay enabled. The result
					// tells whether the request was accepted, not whether a connection was made.
					return wMgr.enableNetwork(netID, false); // Report whether the request succeeded
				}
			}
		}
		// Also reached when Wi-Fi is off or no saved configuration matches the SSID.
		return false; // false if not connected
	}
	
	public synchronized void authenticateNetwork(String ssid, String password) {
		boolean wifiConnected = parentApp.getInputManager().isWifiConnected(ssid);
		if (!wifiConnected) { // Don't do anything
			boolean wifiEnabled = parentApp.getInputManager().isWifiEnabled();
			// If wifi enabled, this will jump us to the new authenticated network.
			
			final String qssid = "\"" + ssid + "\"";
			// A quoted preSharedKey is read as an ASCII passphrase.
			final String qpass = "\"" + password + "\"";

			WifiManager wMgr = (WifiManager) parentApp.getSystemService(parentApp.WIFI_SERVICE);
			
			// Configs
			boolean alreadyExists = false;
			List<WifiConfiguration> existingConfs = wMgr.getConfiguredNetworks();
			// Null while Wi-Fi is off: there is then no configuration to remove.
			if (existingConfs == null) {
				existingConfs = Collections.emptyList();
			}
			// Every matching configuration is removed, not just the first.
			for (WifiConfiguration wc : existingConfs) { // For each configuration present on system
				if (wc.SSID != null) {
					if (wc.SSID.equals(qssid)) {
						// Drop any old configuration for this network
						wMgr.removeNetwork(wc.networkId);
					}
				}
			}
			
			// All listed algorithms, ciphers, key managements and protocols are allowed, rather
			// than matching the network's actual security type.
			WifiConfiguration conf = new WifiConfiguration();
			conf.SSID = qssid;
			conf.preSharedKey = qpass;
			conf.status = WifiConfiguration.Status.ENABLED;
			
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
			
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			
			int result;
			if (alreadyExists) {
				result = wMgr.updateNetwork(conf);

			} else {
				result = wMgr.addNetwork(conf);

			}
			
			writeSSLog("Wi-Fi Authentication", "SSID: " + qssid);
			
			// When Wi-Fi is off, the network is saved but not enabled.
			if (wifiEnabled) {
				wMgr.enableNetwork(result, false);
			}

			// Persists the removals and the addition.
			wMgr.saveConfiguration();
			
			SSLogger.debug(TAG, "Attempt to auth network resulted in code " + result);
		}
	}
	
	/**
	 * Only the first configuration matching the quoted SSID is removed.
	 */
	public synchronized void forgetWifiNetwork(String ssid) {
		WifiManager wMgr = (WifiManager) parentApp.getSystemService(parentApp.WIFI_SERVICE);
		String qssid = "\"" + ssid + "\"";
		
		List<WifiConfiguration> existingConfs = wMgr.getConfiguredNetworks();
		// Null while Wi-Fi is off: there is then no configuration to remove.
		if (existingConfs == null) {
			return;
		}
		for (WifiConfiguration wc : existingConfs) { // For each configuration present on system
			if (wc.SSID != null) {
				if (wc.SSID.equals(qssid)) {
					wMgr.removeNetwork(wc.networkId);
					break;
				}
			}
		}
	}
	
	
	/* History
	 * Entry point to History Logging */
	protected void writeSSLog(String title, String description) {
		// A RemoteException is printed and the event dropped, so logging never throws to callers.
		LoggingServiceConnection lsc = parentApp.getHistoryManager()
				.getLoggingConnection();
		
		LoggingEvent event = new LoggingEvent(title, description);
		try {
			lsc.logEvent(event);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	

	
	/*
	 * Network Access Control
	 * 
	 * Exposed to any module that wants to tinker with
	 */
	public NetworkAccessController getNetworkAccessController() {
		return netControl;
	}
	
	public void setPeakTimings(TimeOfDayCondition peakHours) {
		peakTimings = peakHours;
	}
	
	public TimeOfDayCondition getPeakTimings() {
		return peakTimings;
	}
	
	
	
	/*
	 * Roaming Assist
	 */
	
	public void setRoamingAssistanceMode(RoamingManagementMode mode) {
		roamingAssistMode = mode;
	}
	
	public RoamingManagementMode getRoamingAssistanceState() {
		return roamingAssistMode;
	}
	
}
