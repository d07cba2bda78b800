/*
 * Lets the user decide whether the cost target is a price or a data volume, listing every
 * CostTargetOption as a single choice with each row's position equal to its ordinal. The initial
 * row comes from the intent, or else from the saved target preference. The validity check, the
 * intent state and the next-screen lookup all read the selection back from the adapter on the same
 * ListView. The Back and Next buttons are prepared by inherited helpers, and getNextActivityClass
 * picks the tariff or volume screen.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.android.CurrencyChoiceClass.CurrencyChoice;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.CostManagementConstants.CostTargetOption;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.support.WizardChoiceListAdapter;

/**
 * Lets the user choose what sort of target they wish to set
 * 
 * 
 */
public class ChooseCostTargetActivity extends AbstractCostActivity {

    /** Bundle key for storage & retrieval of the target mode */
    public static final String BUNDLE_TARGET_MODE_INDEX_KEY = "SelectedTargetModeIndex";

    /** {@inheritDoc} */
    @Override
    protected int getLayoutID() {
        return R.layout.cost_wizard_choose_target;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MethodListAdapter adapter = new MethodListAdapter(this);
        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Touches on the list are passed to the activity's onTouchEvent, whose result decides
        // whether the list treats the touch as consumed.
        listView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return ChooseCostTargetActivity.this.onTouchEvent(event);
            }
        });

        prepareBackButton();
        prepareNextButton();

        // An index already in the intent wins; the saved target-mode preference is used only when
        // the extra is missing and -1 comes back.
        int selectionOrdinal = getIntent().getIntExtra(BUNDLE_TARGET_MODE_INDEX_KEY, -1);
        if (selectionOrdinal == -1) {
            selectionOrdinal = PrefsManager.getPrefs().getCostTargetMode();
        }
        adapter.setSelectedRow(selectionOrdinal);

    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getValidityProblems() {
        List<String> ret = null;

        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        final MethodListAdapter adapter = (MethodListAdapter) listView.getAdapter();
        // Only an empty selection counts as a problem; null means the step is valid.
        if (adapter.getSelectedRow() == -1) {
            ret = new ArrayList<String>();
            ret.add("No mode selected");
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected void putStateInIntent(Intent intent) {
        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        final MethodListAdapter adapter = (MethodListAdapter) listView.getAdapter();
        int selectionId = adapter.getSelectedRow();
        // Writes the chosen row ordinal under this step's own key, or -1 if no row is selected.
        intent.putExtra(BUNDLE_TARGET_MODE_INDEX_KEY, selectionId);
    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> getBackActivityClass() {
        // Back leads to the cost-mode selection step.
        return ChooseCostMethodActivity.class;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> getNextActivityClass() {
        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        final MethodListAdapter adapter = (MethodListAdapter) listView.getAdapter();
        int selectionId = adapter.getSelectedRow();

        Class<?> ret;
        // No selection yields null; otherwise PRICE leads to the tariff screen and BANDWIDTH to
        // the data-volume screen.
        if (selectionId == -1) {
            ret = null;
        } else {
            CostTargetOption option = CostTargetOption.values()[selectionId];
            switch (option) {
            case PRICE:
                ret = SetTariffCostActivity.class;
                break;
            case BANDWIDTH:
                ret = SetTargetBandwidthActivity.class;
                break;
            default:
                ret = null;
                break;
            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected String getTitleText() {
        return "Choose A Target Type";
    }

    /** {@inheritDoc} */
    @Override
    protected int getStepNumber() {
        // Step 2, which follows the mode choice on the limited path.
        return 2;
    }

    /**
     * Manager for the list of target types the user can choose from
     */
    private static class MethodListAdapter extends WizardChoiceListAdapter {

        /**
         * Constructor
         * 
         * @param context
         *            - context in which this is acting
         */
        public MethodListAdapter(Context context) {
            super(context);
        }

        /** {@inheritDoc} */
        public int getCount() {
            // One row per CostTargetOption, in the enum's declaration order.
            return CostTargetOption.values().length;
        }

        /** {@inheritDoc} */
        public String getTitleTextForPosition(int pos) {

            String ret;

            // pos is used directly as an ordinal and must lie within values().
            CostTargetOption option = CostTargetOption.values()[pos];
            switch (option) {
            case PRICE:
                ret = "Price";
                break;
            case BANDWIDTH:
                ret = "Data Volume";
                break;
            default:
                ret = null;
                break;
            }

            return ret;
        }

        /** {@inheritDoc} */
        public String getSubtitleTextForPosition(int pos) {
            String ret;

            // Read on every call, so the PRICE subtitle always shows the currency currently in the
            // preferences.
            CurrencyChoice currency = PrefsManager.getPrefs().getCurrencyChoice();
            CostTargetOption option = CostTargetOption.values()[pos];
            switch (option) {
            case PRICE:
                // If the chosen currency's symbol were £, this subtitle would end with (£).
                ret = "Set the usage target in terms of price (" + currency.getSymbol() + ")";
                break;
            case BANDWIDTH:
                ret = "Set the usage target in terms of data volume (MB)";
                break;
            default:
                ret = null;
                break;
            }

            return ret;
        }

    }
}
