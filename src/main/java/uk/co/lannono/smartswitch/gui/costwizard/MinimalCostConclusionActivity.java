/*
 * Final screen of the minimal-cost path, reached straight from the mode step. It shows a fixed
 * title and message, and performBehaviour records the current mobile byte total and the current
 * time in the preferences.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.os.RemoteException;

import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;

public class MinimalCostConclusionActivity extends AbstractCostConclusionActivity {

    /** {@inheritDoc} */
    @Override
    protected String getTitleText() {
        return "Minimal Cost Set";
    }

    /** {@inheritDoc} */
    @Override
    protected int getStepNumber() {
        // Step 2, since this path goes directly from the mode choice to its conclusion.
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    protected String getConclusionText() {
        return "Thank you. SmartSwitch will now try to reduce costs to a minimum by managing the device appropriately.";
    }

    @Override
    protected void performBehaviour() {
        // Records the current mobile byte total and the time so usage is counted from now.
        Prefs prefs = PrefsManager.getPrefs();
        SmartSwitchApp app = (SmartSwitchApp) getApplication();
        DataUsageMonitorServiceConnection dumsc = app.getHistoryManager().getDataUsageMonitorConnection();
        try {
            DataUsageRecord lastRec = dumsc.getLastRecord();
            prefs.setCostUsageBytesAtStart(lastRec.getMobileTotalBytes());
            // If getLastRecord throws a RemoteException, neither preference is written and the
            // error is only printed.
            prefs.setCostStartDate(System.currentTimeMillis());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Class<?> getBackActivityClass() {
        // Back returns to the cost-mode selection step.
        return ChooseCostMethodActivity.class;
    }

}
