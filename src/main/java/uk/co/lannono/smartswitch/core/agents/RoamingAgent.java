/*
 * Provides roaming behaviour for the agent framework: a static handler that offers to open the
 * phone's data roaming settings, and an agent whose proposals depend on the stored roaming
 * management mode. The handler reads the mode from the app's input manager and only acts in
 * PCRF_AND_MONITOR mode while data roaming is off. proposeChanges instead reads an integer from
 * prefs and matches it against enum ordinals, so the enum's constant order must stay in step with
 * the stored values.
 */
package uk.co.lannono.smartswitch.core.agents;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeSource;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeState;
import uk.co.lannono.smartswitch.core.common.ChangeInfo.ChangeTarget;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.gui.InteractiveDialogFactory;
import uk.co.lannono.smartswitch.gui.InteractiveDialogResultListener;

public class RoamingAgent implements SupportingAgentIfc {

	/**
	 * Constant order matters: proposeChanges compares the stored preference integer with
	 * ordinal(), so reordering or inserting constants changes which stored value maps to which
	 * mode.
	 */
	public enum RoamingManagementMode {
		UNMANAGED, PCRF_AND_MONITOR, BLOCKING, ALLOWING
	}

	private static final String TAG = SmartSwitchApp.class.getSimpleName();

	private TopLevelAgent parent;

	public RoamingAgent(TopLevelAgent parent) {
		this.parent = parent;
	}

	final static public void handleRoaming(final SmartSwitchApp app) {
		if (app.getInputManager().getRoamingAssistanceState() == RoamingManagementMode.PCRF_AND_MONITOR) {
			try {
				// A value of 1 means data roaming is already on, so no prompt is needed; a missing
				// setting is logged and also ends the handler without prompting.
				int roaming = Settings.Secure.getInt(app.getContentResolver(),
						Settings.Secure.DATA_ROAMING);
				if (roaming == 1) {
					return;
				}
			} catch (SettingNotFoundException e) {
				SSLogger.error(TAG, "No such roaming setting");
				return;
			}
			InteractiveDialogResultListener listener = new InteractiveDialogResultListener() {
				@Override
				public void dialogClosed(final int result) {
					// Only the OK button opens the settings screen; any other result closes the
					// dialog with no action.
					if (result == InteractiveDialogFactory.OK_RESULT) {
						Intent i = new Intent("android.settings.DATA_ROAMING_SETTINGS");
						ComponentName cName = new ComponentName("com.android.phone",
								"com.android.phone.Settings");
						i.setComponent(cName);
						// Needed because the activity is started from the application context
						// rather than from an Activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						app.startActivity(i);
					}
				}
			};

			String message = "Would you like to see available data roaming packages?\n" +
					"\n" +
					"You must enable data roaming to do this, but you will not be charged.";
			InteractiveDialogFactory.showOKCancelDialog(app,
					"Data Roaming",
					message,
					"Yes",
					"No",
					listener);
		}
	}

	@Override
	public String getName() {
		return "Roaming Assistant";
	}

	/**
	 * BLOCKING yields one high-priority change disabling mobile data, and PCRF_AND_MONITOR yields
	 * one high-priority firewall change limited to PCRF traffic while roaming; UNMANAGED, ALLOWING
	 * or any other stored integer yields an empty list.
	 */
	@Override
	public List<ChangeInfo> proposeChanges(final Set<AgentHint> hints) {
		List<ChangeInfo> results = new ArrayList<ChangeInfo>();

		Prefs prefs = PrefsManager.getPrefs();
		int roamingModeInt = prefs.getRoamingMgmtMode();
		if (roamingModeInt == RoamingManagementMode.BLOCKING.ordinal()) {
			ChangeInfo ci = new ChangeInfo(ChangeSource.AGENT_HIGH_PRIORITY,
					ChangeTarget.MOBILE_DATA_ENABLED,
					ChangeState.DISABLED);
			results.add(ci);
		} else if (roamingModeInt == RoamingManagementMode.PCRF_AND_MONITOR.ordinal()) {
			ChangeInfo ci = new ChangeInfo(ChangeSource.AGENT_HIGH_PRIORITY,
					ChangeTarget.MOBILE_DATA_FIREWALL,
					ChangeState.FIREWALL_ROAMING_PCRF_ONLY);
			results.add(ci);
		}

		return results;
	}
}
