package uk.co.lannono.smartswitch.core.agents;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.input.InputManager;
import uk.co.lannono.smartswitch.core.output.OutputManager;

/**
 * Helper class used to track changes that are made to a device's network control settings. Provides a mechanism
 * for maintaining enough additional information to be able to implement and undo.
 *
 */
public class ChangeTrackingHelper
{
	private InputManager	inputMgr;
	private OutputManager	outputMgr;

	public ChangeTrackingHelper(Context context)
	{
		// The context must be the SmartSwitchApp application object. Any other Context fails this
		// cast with a ClassCastException.
		SmartSwitchApp session = (SmartSwitchApp) context;
		inputMgr = session.getInputManager();
		outputMgr = session.getOutputManager();
	}

	/**
	 * Scans this change to see if any additional information is required before the change can be fully detailed - for reversal and re-implementing, for example.
	 * 
	 * @param change
	 */
	public synchronized void trackNewChange(ChangeInfo change)
	{
		// Only changes flagged for reversal record their prior state. Other changes keep no
		// reversal info, so reverseChange does nothing for them.
		if (change.isReversedOnRemoval())
		{
			switch (change.getTarget())
			{
				case WIFI_ENABLED:
					// Captures the state before the change is applied, e.g. "enabled:true", which
					// reverseChange parses back and reapplies.
					change.setReversalInfo("enabled:" + inputMgr.isWifiEnabled());
					break;
				case MOBILE_DATA_ENABLED:
				// The duty-cycle targets switch mobile data, so they record the mobile data state.
				case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
				case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
					change.setReversalInfo("enabled:" + inputMgr.isMobileDataEnabled());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reverses a change by examining the reversal info and implementing any required changes using the OutputManager
	 * 
	 * @param change
	 */
	public synchronized void reverseChange(ChangeInfo change)
	{
		if (change.isReversedOnRemoval())
		{
			String s = change.getReversalInfo();
			if (s != null)
			{
				// Reversal info is "key:value" tokens joined by ';'. Every token must contain ':',
				// or parts[1] throws. A repeated key keeps its last value.
				String[] tokens = s.split(";");
				Map<String, String> info = new HashMap<String, String>();

				for (String token : tokens)
				{
					String[] parts = token.split(":");
					String key = parts[0];
					String val = parts[1];
					info.put(key, val);
				}
				boolean needEnabled = false;
				switch (change.getTarget())
				{
					case WIFI_ENABLED:
					case MOBILE_DATA_ENABLED:
					case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
					case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
						needEnabled = true;
						break;
					default:
						break;
				}

				if (needEnabled)
				{
					// Determine whether interface needed enabling.
					s = info.get("enabled");
					if (s != null)
					{
						// Only "true" (any case) restores an enabled interface. Any other text
						// restores it as disabled.
						boolean enableInterface = Boolean.valueOf(s);
						switch (change.getTarget())
						{
							case WIFI_ENABLED:
								outputMgr.setWifiEnabled(enableInterface);
								break;
							case MOBILE_DATA_ENABLED:
							case DUTY_CYCLE_MOBILE_DATA_FOR_COST:
							case DUTY_CYCLE_MOBILE_DATA_FOR_POWER:
								outputMgr.setMobileDataEnabled(enableInterface);
								break;
							default:
								break;
						}
					}
				}

			}
		}

	}

}
