/*
 * Final screen of the limited-cost path, which shows a summary of the configured target and saves
 * derived values in performBehaviour. Its title and step number depend on the target-mode index
 * carried in the intent. The summary panel and the saved values use inherited selection fields:
 * management mode, target mode, volume, tariff, target amount and date. For a price target the
 * money amount is converted into a byte volume, and the current mobile byte total is recorded as
 * the point from which use is measured.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.android.CurrencyChoiceClass.CurrencyChoice;
import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants.CostMethodOption;
import uk.co.lannono.smartswitch.constants.CostManagementConstants.CostTargetOption;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;

/**
 * Concluding activity for managed cost wizars (i.e. those that follow the limit
 * option)
 * 
 * 
 */
public class ManagedCostConclusionActivity extends AbstractCostConclusionActivity {

    /** {@inheritDoc} */
    @Override
    protected String getTitleText() {
        // Any other value, including the -1 default when the extra is missing, gives the error
        // title.
        final int target = getIntent().getIntExtra(ChooseCostTargetActivity.BUNDLE_TARGET_MODE_INDEX_KEY, -1);
        if ((target == CostTargetOption.BANDWIDTH.ordinal()) || (target == CostTargetOption.PRICE.ordinal())) {
            return "Managed Cost Set";
        } else {
            return "Error in Process";
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int getStepNumber() {
        final int target = getIntent().getIntExtra(ChooseCostTargetActivity.BUNDLE_TARGET_MODE_INDEX_KEY, -1);

        int ret;
        // A bandwidth target ends at step 5 and a price target at step 6; -1 is returned when the
        // target index is missing or unknown.
        if (target == CostTargetOption.BANDWIDTH.ordinal()) {
            ret = 5;
        } else if (target == CostTargetOption.PRICE.ordinal()) {
            ret = 6;
        } else {
            ret = -1;
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected String getConclusionText() {
        return "Thank you. SmartSwitch will now try to limit cost using the criteria you have configured.";
    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> getBackActivityClass() {
        // Back returns to the date step for both kinds of target.
        return SetTargetDateActivity.class;
    }

    /** {@inheritDoc} */
    @Override
    protected void addExtraPanel(Context context) {
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the view is attached to the extra_content layout only at the
        // end.
        final View convertView = li.inflate(R.layout.managed_conclusion_pane, null);

        // Find the empty space on the UI
        LinearLayout ll = (LinearLayout) findViewById(R.id.extra_content);

        // Get information about the target to describe on screen
        String configTxt = null;
        // A bandwidth target is described by its formatted volume, while a price target shows the
        // target amount and the per-MB tariff on separate lines.
        if (selectedTargetMode == CostTargetOption.BANDWIDTH.ordinal()) {
            configTxt = MathAndStringUtils.formatDataUseToString(selectedVolume) + " of data";
        } else if (selectedTargetMode == CostTargetOption.PRICE.ordinal()) {
            final CurrencyChoice currency = PrefsManager.getPrefs().getCurrencyChoice();
            String tarfTxt = MathAndStringUtils.formatCurrencyAsString(currency, selectedTariff);
            String targetTxt = MathAndStringUtils.formatCurrencyAsString(currency, selectedTarget);
            configTxt = targetTxt + " of data\n" + "at\n" + tarfTxt + " per MB";
        }
        // selectedDate is treated as epoch milliseconds and formatted as a short month name, the
        // day and a 24-hour time, then appended after a line reading by.
        final Date targetDate = new Date(selectedDate);
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM d 'at' HH:mm");
        configTxt = configTxt + "\nby\n" + sdf.format(targetDate);

        final TextView configTV = (TextView) convertView.findViewById(R.id.body_text);
        configTV.setText(configTxt);

        // Add it to the screen
        ll.addView(convertView);
    }

    /** {@inheritDoc} */
    @Override
    protected void performBehaviour() {
        Prefs prefs = PrefsManager.getPrefs();
        // Conversion happens only for a limited mode with a price target. A target of 10 at a
        // tariff of 0.05 per MB gives 200 MB, stored as 200 times BYTES_IN_A_MEGABYTE bytes,
        // truncated to a long.
        if ((selectedMgmtMode == CostMethodOption.LIMITED.ordinal())
                && (selectedTargetMode == CostTargetOption.PRICE.ordinal())) {

            // Calculate the desired MBs to demark cost modes
            double mbs = selectedTarget / selectedTariff;

            // Store the 'real limit'
            prefs.setCostDataVolume((long) (mbs * MathAndStringUtils.BYTES_IN_A_MEGABYTE));
        }

        // The last record from the data-usage monitor supplies the mobile byte total from which
        // use toward the limit is counted.
        SmartSwitchApp app = (SmartSwitchApp) getApplication();
        DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
        try {
            DataUsageRecord lastRec = dumsc.getLastRecord();
            prefs.setCostUsageBytesAtStart(lastRec.getMobileTotalBytes());
        } catch (RemoteException e) {
            // A RemoteException is only printed and the starting byte total is not written, though
            // any volume computed above has already been saved.
            e.printStackTrace();
        }
    }

}
