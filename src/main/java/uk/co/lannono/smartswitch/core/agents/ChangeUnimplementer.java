package uk.co.lannono.smartswitch.core.agents;

import android.content.Context;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.core.output.OutputManager;
import uk.co.lannono.smartswitch.core.output.firewall.FirewallProfiles;
import uk.co.lannono.smartswitch.core.output.firewall.IptablesInterface;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums;

/**
 * Class for implementing the removal of changes from the changeset. Changes not provided by an agent with production
 * ability can be removed by this object.
 * 
 */
public class ChangeUnimplementer
{
	private Context		context;

	private static final String TAG		= ChangeUnimplementer.class.getSimpleName();

	private InputManager		inputMgr;
	private OutputManager		outputMgr;

	/**
	 * The context must be the SmartSwitchApp application object, or the cast fails.
	 */
	public ChangeUnimplementer(Context context)
	{
		this.context = context;
		SmartSwitchApp session = (SmartSwitchApp) context;
		inputMgr = session.getInputManager();
		outputMgr = session.getOutputManager();
	}

	/**
	 * Implements the removal of a change, where a change is something that was implemented without production
	 * capability - such as preferred network selection.
	 * 
	 * @param change
	 */
	public synchronized void removeChange(ChangeInfo change)
	{
		SSLogger.verbose(TAG, "Remove change " + change);
		// Recorded state is restored before the target-specific handler runs. Handlers that read
		// the current interface state therefore see the restored value.
		ChangeTrackingHelper tracker = new ChangeTrackingHelper(context);
		tracker.reverseChange(change );

		switch (change.getTarget())
		{

			case WIFI_ENABLED:
				handleWifiEnableChange(change);
				break;
			case MOBILE_DATA_ENABLED:
				handleMobileDataEnableChange(change);
				break;

			case SCHEDULER_REALTIME_MODE:
			case SCHEDULER_DELAYABLE_MODE:
				handleSchedulerRemoval(change);
				break;
			case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
				handleDutyCycleCostRemoval(change);
				break;
			case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
				handleDutyCyclePowerRemoval(change);
				break;
			case AIRPLANE_MODE:
				handleAirplaneModeRemoval(change) ;
				break;
			case MOBILE_DATA_FIREWALL:
			case WIFI_DATA_FIREWALL:
			case ALL_DATA_FIREWALL:
				handleFirewallRemoval(change);
				break;
			case PEAK_HOURS:
				// Passing null clears any peak timings that were set.
				outputMgr.setPeakTimings(null);
				break;
			case TOAST_ON_APP_SELECT:
				handleAppToastRemoval(change);
				break;
			case ROAMING_ASSISTANCE:
				handleRoamingAssistance(change);
				break;

			default:
				break;
		}
	}
	
	private void handleAppToastRemoval(ChangeInfo change)
	{
		String packageName = change.getProperty("packageName");
		SmartSwitchApp session = (SmartSwitchApp) context;
		// A null toast removes the toast registered for this package.
		session.getToastHandler().setToastForApp(packageName, null);
		
	}

	private void handleSchedulerRemoval(ChangeInfo change)
	{
		// This is only called for the two scheduler targets, so priority is always set before the
		// reset.
		ScheduleEnums.SchedulePriority priority = null;
		switch (change.getTarget())
		{
			case SCHEDULER_REALTIME_MODE:
				priority = ScheduleEnums.SchedulePriority.REALTIME;
				break;
			case SCHEDULER_DELAYABLE_MODE:
				priority = ScheduleEnums.SchedulePriority.DELAYABLE;
				break;
			default:
				break;
		}
		outputMgr.getNetworkAccessController().resetDataScheduler(priority);
	}

	private void handleFirewallRemoval(ChangeInfo change)
	{
		IptablesInterface.FirewallInterface ifc;
		switch (change.getTarget())
		{
			case MOBILE_DATA_FIREWALL:
				ifc = IptablesInterface.FirewallInterface.MOBILE;
				break;
			case WIFI_DATA_FIREWALL:
				ifc = IptablesInterface.FirewallInterface.WIFI;
				break;
			default:
				// ALL_DATA_FIREWALL, and any other target, clears the profile on both interfaces.
				ifc = IptablesInterface.FirewallInterface.BOTH;
		}

		IptablesInterface firewall = outputMgr.getFirewall();
		// When the firewall is not enabled, no profile is cleared.
		if (firewall.isEnabled())
		{
			FirewallProfiles.clearProfile(firewall, ifc);
		}

	}

	private void handleAirplaneModeRemoval(ChangeInfo change)
	{
		// Removal always turns airplane mode off, whatever its state was before.
		outputMgr.setAirplaneMode(false);
	}

	private void handleDutyCyclePowerRemoval(ChangeInfo change)
	{
		NetworkAccessController netControl = outputMgr.getNetworkAccessController();
		netControl.setPowerDutyCyclerEnabled(false);
		
		// The cycler is disabled before this check, so the check reflects the state after this
		// removal.
		if (!netControl.isCPDCManagingAnything() && change.getReversalInfo() == null)
		{
			// If no other module is controlling mobile data, and no recorded state was restored,
			// then enable it.
			outputMgr.setMobileDataEnabledNoLogging(true);
		}
	}

	private void handleDutyCycleCostRemoval(ChangeInfo change)
	{
		NetworkAccessController netControl =outputMgr.getNetworkAccessController(); 
		netControl.setCostDutyCyclerEnabled(false);
		
		if (!netControl.isCPDCManagingAnything() && change.getReversalInfo() == null)
		{
			// If no other module is controlling mobile data, and no recorded state was restored,
			// then enable it.
			outputMgr.setMobileDataEnabledNoLogging(true);
		}
	}

	private void handleWifiEnableChange(ChangeInfo change)
	{

	}

	private void handleMobileDataEnableChange(ChangeInfo change)
	{

		// Mobile data is switched on only if it is off now, the removed change had disabled it and
		// no recorded state was restored. In every other case nothing is done.
		boolean currentlyEnabled = inputMgr.isMobileDataEnabled();
		if (!currentlyEnabled && change.getState() == ChangeInfo.ChangeState.DISABLED && change.getReversalInfo() == null)
		{
			// We are trying to enable mobile data.
			outputMgr.setMobileDataEnabled(true);
		}

	}
	
	private void handleRoamingAssistance(ChangeInfo change)
	{
		// Roaming returns to UNMANAGED, whatever mode was active before.
		outputMgr.setRoamingAssistanceMode(RoamingAgent.RoamingManagementMode.UNMANAGED);
	}

}
