/*
 * Fills the minimal cost dialog with four label and value rows: a fixed "Minimal" mode, when cost
 * tracking started, the data used while managing in megabytes, and the current rate in MB per
 * hour. The start time comes from the stored preferences, and the usage figures come from a
 * CostHelper built for this call.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;

public class BasicViewCostInfoDialog extends AbstractBasicInfoDialog {

    /**
     * Keeps at most two decimals and drops trailing zeros, so 12.5 prints as "12.5" and 3.0 as
     * "3".
     */
    private static final DecimalFormat VOLUME_FORMAT = new DecimalFormat(
            "0.##");

    /**
     * Short month name, day of month, then 24-hour time.
     */
    private static final String DATE_FORMAT = "MMM d, HH:mm";

    public BasicViewCostInfoDialog() {
        super("Cost Information");
    }

    @Override
    protected void addFields(LinearLayout widgets) {
        SmartSwitchApp application = (SmartSwitchApp) getApplicationContext();
        Prefs prefs = PrefsManager.getPrefs();
        CostHelper helper = new CostHelper(application);

        addSubText(widgets, "Mode:", "Minimal");

        // The stored start is read as epoch milliseconds, which is what Date(long) expects.
        Date startDate = new Date(prefs.getCostStartDate());
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String date = format.format(startDate);
        addSubText(widgets, "Started:", date, true);

        double data = helper.getDataUseWhileManaging();
        // The helper's figure is divided by the bytes-per-megabyte constant, so it is treated as a
        // byte count.
        data = data / MathAndStringUtils.BYTES_IN_A_MEGABYTE;
        String s = VOLUME_FORMAT.format(data) + " MB";
        addSubText(widgets, "Usage:", s, true);

        // Printed as the helper returns it, with no unit conversion, unlike the usage row above.
        double rate = helper.getActualRateMBPerHour();
        s = VOLUME_FORMAT.format(rate) + " MB/hr";
        addSubText(widgets, "Rate:", s);
    }
}
