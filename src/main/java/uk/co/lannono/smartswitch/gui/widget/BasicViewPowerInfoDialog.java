/*
 * Fills the minimal power dialog with four label and value rows: a fixed "Minimal" mode, when
 * power tracking started, the battery percentage used since then, and the current drain rate per
 * hour. The start time is read from preferences. Both battery levels and the rate come from one
 * PowerHelper.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;

public class BasicViewPowerInfoDialog extends AbstractBasicInfoDialog {

    /**
     * "0.##" shows up to two decimals without trailing zeros, so 4.0 prints as "4".
     */
    private static final DecimalFormat VOLUME_FORMAT = new DecimalFormat(
            "0.##");

    private static final String DATE_FORMAT = "MMM d, HH:mm";

    public BasicViewPowerInfoDialog() {
        super("Power Information");
    }

    @Override
    protected void addFields(LinearLayout widgets) {
        Prefs prefs = PrefsManager.getPrefs();
        SmartSwitchApp application = (SmartSwitchApp) getApplicationContext();
        PowerHelper helper = new PowerHelper(application);

        addSubText(widgets, "Mode:", "Minimal");

        // The stored power start time is epoch milliseconds.
        Date startDate = new Date(prefs.getPowerStartDate());
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String date = format.format(startDate);
        addSubText(widgets, "Started:", date, true);

        // Usage is the drop in battery level since the start. For example, 90 at start and 72 now
        // gives 18 %.
        double data = helper.getBatteryLevelAtStart()
                - helper.getCurrentBatteryLevel();
        // If the level has risen, for example from 80 to 85, the difference is -5 and is clamped
        // to 0, so usage never shows as negative.
        data = Math.max(0.0, data);
        String s = VOLUME_FORMAT.format(data) + " %";
        addSubText(widgets, "Usage:", s, true);

        // The rate is shown as the helper returns it, without the clamp applied to usage.
        double rate = helper.getActualRatePerHour();
        s = VOLUME_FORMAT.format(rate) + " %/hr";
        addSubText(widgets, "Rate:", s);
    }

}
