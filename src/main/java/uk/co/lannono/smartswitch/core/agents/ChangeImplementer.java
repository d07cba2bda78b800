package uk.co.lannono.smartswitch.core.agents;

import android.content.Context;
import android.os.Process;

import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.agents.RoamingAgent.RoamingManagementMode;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeState;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.core.output.OutputManager;
import uk.co.lannono.smartswitch.core.output.firewall.FirewallProfiles;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface.FirewallInterface;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface.FirewallMode;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface.ProtocolInfo;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.gui.ToastHandler.ToastBorderColour;
import uk.co.lannono.smartswitch.gui.ToastHandler.ToastInfo;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;

/**
 * This class has the job of implementing change requests on the device.
 *
 */
public class ChangeImplementer {

	/** Log tag. */
	private static final String TAG = ChangeImplementer.class.getSimpleName();

	/** App input manager service. */
	private InputManager inputMgr;

	/** App output manager service. */
	private OutputManager outputMgr;

	/** App context. */
	private Context context;

	/** App reference. */
	private SmartSwitchApp app;

	/**
	 * Constructor.
	 * @param context app context
	 */
	public ChangeImplementer(Context context) {
		this.context = context;
		// The context passed in must be the SmartSwitchApp instance itself, or this cast throws
		// ClassCastException.
		this.app = (SmartSwitchApp) context;
		this.inputMgr = app.getInputManager();
		this.outputMgr = app.getOutputManager();
	}

	/**
	 * Apply a change to the device.
	 * @param change change info class describing the application
	 */
	public synchronized void applyChange(ChangeInfo change) {
		// Track that we've made a change
		ChangeTrackingHelper tracker = new ChangeTrackingHelper(context);
		// The change is recorded as tracked before it is carried out, so it stays recorded even if
		// implementing it throws.
		tracker.trackNewChange(change);
		SSLogger.verbose(TAG, "Applying change " + change);
		implementChange(change, true);
	}

	/**
	 * Re-applies some configuration to the device. Only firewall changes are
	 * reapplied; all other targets are ignored.
	 * @param change change info class describing the application
	 */
	public synchronized void reapplyChange(ChangeInfo change) {
		SSLogger.verbose(TAG, "Reapplying change " + change);
		// Only the firewall targets get through this switch. Every other target is skipped without
		// being tracked again.
		switch(change.getTarget()) {
		case MOBILE_DATA_FIREWALL:
		case WIFI_DATA_FIREWALL:
		case ALL_DATA_FIREWALL:
			// Just reapply firewall configuration
			implementChange(change, false);
		default:
			break;
		}
	}

	/**
	 * Implementation helper method that uses a passed ChangeInfo instance to try to arrive
	 * at a configuration of the device the matches the request expressed in the instance.
	 * @param change change info class describing the application
	 * @param trackChange whether the change is being newly applied (true) or reapplied (false);
	 * 	 not used by the implementation
	 */
	private synchronized void implementChange(ChangeInfo change, boolean trackChange) {
		switch(change.getTarget()) {
		case WIFI_ENABLED:
			handleWifiEnableChange(change);
			break;
		case WIFI_NET_AUTH:
			handleWifiAuthChange(change);
			break;
		case WIFI_NET_SELECT:
			handleWifiNetSelectChange(change);
			break;

		case MOBILE_DATA_ENABLED:
			handleMobileDataEnableChange(change);
			break;

		case SCHEDULER_REALTIME_MODE:
		case SCHEDULER_DELAYABLE_MODE:
			handleSchedulerChange(change);
			break;

		case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
			handleDutyCycleCostChange(change);
			break;
		case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
			handleDutyCyclePowerChange(change);
			break;

		case AIRPLANE_MODE:
			handleAirplaneModeChange(change);
			break;

		case MOBILE_DATA_FIREWALL:
		case WIFI_DATA_FIREWALL:
		case ALL_DATA_FIREWALL:
			handleFirewallChange(change);
			break;

		case PEAK_HOURS:
			handlePeakHours(change);
			break;

		case TOAST_ON_APP_SELECT:
			handleAppToast(change);
			break;
			
		case ROAMING_ASSISTANCE:
			handleRoamingAssistance(change);
			break;

		default: break;
		}
	}

	/**
	 * A change request to implement or disable the roaming guard has been received.
	 * @param change change request
	 */
	private void handleRoamingAssistance(ChangeInfo change) {
		// Any state other than the two handled below, including unexpected ones, switches roaming
		// management to UNMANAGED.
		RoamingManagementMode mode = RoamingManagementMode.UNMANAGED;
		switch(change.getState()) {
		case ROAMING_BLOCK_AND_MONITOR:
			mode = RoamingManagementMode.PCRF_AND_MONITOR;
			break;
		case ROAMING_ALLOW:
			mode = RoamingManagementMode.ALLOWING;
			break;
		default:
			break;
		}
		this.outputMgr.setRoamingAssistanceMode(mode);
	}

	/**
	 * Handle a request to install a new toast for this app.
	 */
	private void handleAppToast(ChangeInfo change) {
		String appPackage = change.getProperty("packageName");
		String title = change.getProperty("title");
		String message = change.getProperty("message");

		ToastInfo info = new ToastInfo(title, message, ToastBorderColour.GREY, true);
		app.getToastHandler().setToastForApp(appPackage, info);
	}

	/**
	 * Handle a request to modify the peak hour timings.
	 */
	private void handlePeakHours(ChangeInfo change) {
		String startHrStr = change.getProperty("startHour");
		String endHrStr = change.getProperty("endHour");
		String startMinStr = change.getProperty("startMinute");
		String endMinStr = change.getProperty("endMinute");
		String demo = change.getProperty("demoTiming");

		// Each of the four timing properties must be present and a decimal integer. A missing
		// value or non-numeric text makes parseInt throw NumberFormatException, and the peak
		// timings are left as they were.
		Integer startHr = Integer.parseInt(startHrStr);
		Integer endHr = Integer.parseInt(endHrStr);
		Integer startMin = Integer.parseInt(startMinStr);
		Integer endMin = Integer.parseInt(endMinStr);

		TimeOfDayCondition cond = new TimeOfDayCondition(startHr, startMin, endHr, endMin);
		// Without a demoTiming property, the condition keeps whatever default TimeOfDayCondition
		// gives it.
		if(demo != null) {
			cond.setProperty("demoTiming", demo);
		}

		this.outputMgr.setPeakTimings(cond);
	}

	/**
	 * Handles a change request with respect to the status of the firewall. Will only
	 * affect the firewall if this is known to be running already.
	 * @param change change request
	 */
	private void handleFirewallChange(ChangeInfo change) {
		FirewallInterface ifc;
		switch(change.getTarget()) {
		case MOBILE_DATA_FIREWALL:
			ifc = FirewallInterface.MOBILE;
			break;
		case WIFI_DATA_FIREWALL:
			ifc = FirewallInterface.WIFI;
			break;
		default:
			// ALL_DATA_FIREWALL, and any other target that reaches here, applies to both
			// interfaces.
			ifc = FirewallInterface.BOTH;
			break;
		}

		IptablesInterface firewall = outputMgr.getFirewall();
		// If the firewall is disabled, the request is dropped rather than queued. A later
		// reapplyChange is the only way it takes effect.
		if(! firewall.isEnabled()) {
			// Firewall is not enabled, we can't do anything here
			return;
		}

		switch(change.getState()) {
		case FIREWALL_ROAMING_PCRF_ONLY:
			FirewallProfiles.applyRoamingPCRFOnlyProfile(firewall, change, ifc);
			break;

		case FIREWALL_MINIMAL:
			FirewallProfiles.applyMinimalProfile(firewall, ifc);
			break;

		case FIREWALL_MODE:
			String modeStr = change.getProperty("mode");
			// valueOf needs the exact enum constant name. An unknown name throws
			// IllegalArgumentException, and a missing property throws NullPointerException.
			FirewallMode mode = FirewallMode.valueOf(modeStr);
			FirewallProfiles.setFirewallMode(firewall, ifc, mode);
			break;

		case FIREWALL_OFF:
			FirewallProfiles.clearProfile(firewall, ifc);
			break;

		case FIREWALL_CONFIGURE:
			handleFirewallConfigChange(change, ifc);
			break;

		default: break;
		}
	}

	/**
	 * Handle a firewall policy configuration request.
	 * @param change request
	 * @param ifc the interface to modify
	 */
	private void handleFirewallConfigChange(ChangeInfo change, FirewallInterface ifc) {
		IptablesInterface firewall = outputMgr.getFirewall();
		if(! firewall.isEnabled()) {
			// Already checked by the caller, but make sure
			return;
		}

		String whitelistProtStr = change.getProperty("whitelistProtocols");
		String whitelistAppStr = change.getProperty("whitelistApps");
		String blacklistAppStr = change.getProperty("blacklistApps");
		String whitelistUIDStr = change.getProperty("whitelistUsers");
		String blacklistUIDStr = change.getProperty("blacklistUsers");
		String whitelistIPStr = change.getProperty("whitelistIPs");
		String blacklistIPStr = change.getProperty("blacklistIPs");

		// Applications and UIDs share one list per polarity, which clearApplications empties.
		// These flags stop the UID lists from clearing again and wiping the applications that were
		// just added.
		boolean whiteUIDSCleared = false;
		boolean blackUIDSCleared = false;

		// A property that is absent (null) leaves its list untouched. A property that is present
		// replaces its list entirely. An empty string still clears the list, then adds one empty
		// entry, because "".split(";") yields [""].
		if(whitelistProtStr != null) {
			firewall.clearProtocols(true, ifc);
			List<ProtocolInfo> whitelistProts = ProtocolInfo.deserialiseList(whitelistProtStr);
			for(ProtocolInfo wProt : whitelistProts) {
				firewall.addProtocol(true, ifc, wProt);
			}
		} 
		if(blacklistAppStr != null) {
			firewall.clearApplications(false, ifc);
			blackUIDSCleared = true;
			// Entries are separated by ";". Trailing empty entries are dropped by split, but empty
			// entries in the middle are passed through. For example, "a;;b;" gives "a", "", "b".
			for(String bApp : blacklistAppStr.split(";")) {
				firewall.addApplication(false, ifc, bApp);
			}
		} 
		if(whitelistAppStr != null) {
			firewall.clearApplications(true, ifc);
			whiteUIDSCleared = true;
			for(String wApp : whitelistAppStr.split(";")) {
				firewall.addApplication(true, ifc, wApp);
			}
		} 
		if(blacklistUIDStr != null) {
			if(! blackUIDSCleared) {
				firewall.clearApplications(false, ifc);
			}
			for(String bApp : blacklistUIDStr.split(";")) {
				// A name that getUidForName cannot resolve comes back as -1 and is skipped without
				// being logged.
				int uid = Process.getUidForName(bApp);
				if(uid != -1) {
					firewall.addUID(false, ifc, uid);
				}
			}
		}
		if(whitelistUIDStr != null) {
			if(! whiteUIDSCleared) {
				firewall.clearApplications(true, ifc);
			}
			for(String wApp : whitelistUIDStr.split(";")) {
				int uid = Process.getUidForName(wApp);
				if(uid != -1) {
					firewall.addUID(true, ifc, uid);
				}
			}
		}
		if(whitelistIPStr != null) {
			firewall.clearIPs(true, ifc);
			for(String ip : whitelistIPStr.split(";")) {
				firewall.addIP(true, ifc, ip);
			}
		}
		if(blacklistIPStr != null) {
			firewall.clearIPs(false, ifc);
			for(String ip : blacklistIPStr.split(";")) {
				firewall.addIP(false, ifc, ip);
			}
		}

		// Apply the rules that have been added
		firewall.applyRules();
	}

	/**
	 * Handle a request to put the device into Airplane Mode.
	 * @param change request
	 */
	private void handleAirplaneModeChange(ChangeInfo change) {
		// The request's state is not consulted. This handler only ever turns Airplane Mode on.
		outputMgr.setAirplaneMode(true);
	}

	/**
	 * Handle a request to enable the power-saving duty cycler for mobile data.
	 * @param change request
	 */
	private void handleDutyCyclePowerChange(ChangeInfo change) {
		// The state is ignored here as well. This call only enables the power duty cycler and
		// never disables it.
		outputMgr.getNetworkAccessController().setPowerDutyCyclerEnabled(true);
	}

	/**
	 * Handle a request to enable the cost-saving duty cycler for mobile data.
	 * @param change request
	 */
	private void handleDutyCycleCostChange(ChangeInfo change) {
		// The state is ignored here as well. This call only enables the cost duty cycler and never
		// disables it.
		outputMgr.getNetworkAccessController().setCostDutyCyclerEnabled(true);
	}

	/**
	 * Handle a request to connect to a Wi-Fi network, which was selected in some manner
	 * by the output model integration code.
	 * @param change request
	 */
	private void handleWifiNetSelectChange(ChangeInfo change) {
		String ssid = change.getProperty("ssid");
		outputMgr.connectToWifiNetwork(ssid);
	}

	/**
	 * Handler a request to switch authentication of a particular Wi-Fi network on or off.
	 * @param change request
	 */
	private void handleWifiAuthChange(ChangeInfo change) {
		String ssid = change.getProperty("ssid");
		String auth = change.getProperty("auth");
		boolean selectedNetKnown = inputMgr.isWifiNetKnown(ssid);
		boolean selectedNetInUse = inputMgr.isWifiConnected(ssid);

		// Authentication is skipped if the device is already connected to this SSID. Forgetting is
		// skipped if the network is not known. Any other state does nothing.
		if(change.getState() == ChangeState.NETWORK_AUTH && ! selectedNetInUse) {
			outputMgr.authenticateNetwork(ssid, auth);
		} else if(change.getState() == ChangeState.NETWORK_FORGET && selectedNetKnown) {
			outputMgr.forgetWifiNetwork(ssid);
		}
	}

	/**
	 * Handle a request to change an aspect of scheduler behaviour.
	 * @param change request
	 */
	private void handleSchedulerChange(ChangeInfo change) {
		NetworkAccessController netControl = outputMgr.getNetworkAccessController();

		SchedulePriority priority = null;
		// Without a default branch, any target other than the two scheduler targets leaves
		// priority null. That case ends in the error log below.
		switch(change.getTarget()) {
		case SCHEDULER_REALTIME_MODE:
			priority = SchedulePriority.REALTIME;
			break;
		case SCHEDULER_DELAYABLE_MODE:
			priority = SchedulePriority.DELAYABLE;
			break;
		}

		ScheduleMode mode = null;
		switch(change.getState()) {
		case SCHEDULER_COLLECT:
			mode = ScheduleMode.QUEUE;
			break;
		case SCHEDULER_DESPATCH:
			mode = ScheduleMode.SEND;
			break;
		case SCHEDULER_REJECT:
			mode = ScheduleMode.REJECT;
			break;
		case SCHEDULER_OBEY_PEAK:
			mode = ScheduleMode.OBEY_PEAK;
			break;
		}
		
		// No mode is set unless both the priority and the mode were recognised.
		if(mode != null && priority != null) {
			netControl.setDataSchedulerMode(priority, mode);
		} else {
			SSLogger.error(TAG, "Mode or priority for DS is null: is " + mode + " and " + priority);
		}
	}

	/**
	 * Handle a request to toggle the state of the Wi-Fi interface.
	 * @param change request
	 */
	private void handleWifiEnableChange(ChangeInfo change) {
		boolean currentlyEnabled = this.inputMgr.isWifiEnabled();
		// The controller is only called when the requested state differs from the current one. Any
		// state other than ENABLED or DISABLED is ignored.
		if(currentlyEnabled && change.getState() == ChangeState.DISABLED) {
			this.outputMgr.setWifiEnabled(false);
		} else if (! currentlyEnabled && change.getState() == ChangeState.ENABLED) {
			this.outputMgr.setWifiEnabled(true);
		}
	}

	/**
	 * Handle a request to toggle the state of the mobile data interface.
	 * @param change request
	 */
	private void handleMobileDataEnableChange(ChangeInfo change) {
		boolean currentlyEnabled = this.inputMgr.isMobileDataEnabled();
		// Mobile data follows the same rule: the controller is only called on an actual change,
		// and any other state is ignored.
		if(currentlyEnabled && change.getState() == ChangeState.DISABLED) {
			this.outputMgr.setMobileDataEnabled(false);
		} else if(! currentlyEnabled && change.getState() == ChangeState.ENABLED) {
			this.outputMgr.setMobileDataEnabled(true);
		}
	}
}
