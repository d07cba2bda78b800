/*
 * Picks the push messaging mechanism from the comms preference: "MQTT" gives an MQTTConfigurator,
 * "C2DM" gives a C2DMConfigurator, and any other value, including null, gives null, so callers
 * must check the result.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.os.Handler;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

public class MessengerFactory {
	
	public static final String DEFAULT_COMMS_NAME = "C2DM";

	public static ExtMessagingInterface createMessenger(SmartSwitchApp app, Handler updateHandler) {
		Prefs prefs = PrefsManager.getPrefs();
		String commsStr = prefs.getCommsMechanism();

		if ("MQTT".equals(commsStr)) {
			return new MQTTConfigurator(app, updateHandler);
		} else if ("C2DM".equals(commsStr)) {
			return new C2DMConfigurator(app);
		}
		return null;
	}
	
	public static ExtMessagingInterface createMessenger(SmartSwitchApp app) {
		// The null Handler is passed on to MQTTConfigurator unchanged.
		return createMessenger(app, null);
	}
}
