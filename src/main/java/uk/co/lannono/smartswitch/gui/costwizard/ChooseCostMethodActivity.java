/*
 * Shows the first step of the cost wizard as a single-choice list of every CostMethodOption, where
 * each row's position equals the option's ordinal. onCreate fills the list and preselects a row,
 * taken from the incoming intent or otherwise from the saved preference. It also wires the Next
 * button to start the screen for the chosen mode, passing on every extra received plus the chosen
 * index. getNextActivityClass, getValidityProblems and putStateInIntent each read the selection
 * back from the adapter attached to the same ListView, so they rely on onCreate having attached it
 * first.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.CostManagementConstants.CostMethodOption;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.support.WizardChoiceListAdapter;

/**
 * The top of a set of cost managment wizards. There are three main managment
 * modes (minimal, limit & unmanaged) and this activity allows users to select
 * the mode they want. Depending on the mode selected different further
 * behaviours are executed
 * 
 * 
 */
public class ChooseCostMethodActivity extends AbstractCostActivity {

    /** Bundle key that is a name of the mgmt mode selection */
    public static final String BUNDLE_COST_MODE_INDEX_KEY = "SelectedCostModeIndex";

    /** {@inheritDoc} */
    @Override
    protected int getLayoutID() {
        return R.layout.cost_wizard_choose_method;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> getBackActivityClass() {
        // Null because this is the first step, so there is no earlier wizard screen to return to.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the Next click listener below can read its selection directly; the other
        // methods fetch the same adapter back through the ListView instead.
        final MethodListAdapter adapter = new MethodListAdapter(this);
        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Touches on the list are handed to the activity's own onTouchEvent, and its return value
        // tells the list whether the touch was consumed.
        listView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return ChooseCostMethodActivity.this.onTouchEvent(event);
            }
        });

        final Button nextButton = (Button) findViewById(R.id.wiz_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value of -1 means no row is chosen, and then the click does nothing at all.
                int selectionId = adapter.getSelectedRow();

                if (selectionId != -1) {
                    // The row index is used directly as the enum ordinal, so row 1 maps to the
                    // second declared CostMethodOption constant.
                    CostMethodOption selection = CostMethodOption.values()[selectionId];
                    Intent targetCostIntent = null;
                    switch (selection) {
                    case MINIMUM:
                        targetCostIntent = new Intent(ChooseCostMethodActivity.this,
                                MinimalCostConclusionActivity.class);
                        break;
                    case LIMITED:
                        targetCostIntent = new Intent(ChooseCostMethodActivity.this,
                                ChooseCostTargetActivity.class);
                        break;
                    case UNMANAGED:
                        targetCostIntent = new Intent(ChooseCostMethodActivity.this,
                                UnmanagedCostConclusionActivity.class);
                        break;
                    default:
                        break;
                    }

                    if (targetCostIntent != null) {
                        // Copying this activity's own extras first carries forward anything it was
                        // started with; the mode index added next replaces any older value under
                        // the same key.
                        targetCostIntent.putExtras(getIntent());
                        targetCostIntent.putExtra(BUNDLE_COST_MODE_INDEX_KEY, selectionId);
                        // Started for a result with request code 0, and this activity is not
                        // finished, so it stays beneath the next step.
                        startActivityForResult(targetCostIntent, 0);
                    }

                }
            }
        });

        // An index passed in the intent takes precedence; the stored cost-mode preference is used
        // only when the extra is absent and the default -1 comes back.
        int selectionOrdinal = getIntent().getIntExtra(BUNDLE_COST_MODE_INDEX_KEY, -1);
        if (selectionOrdinal == -1) {
            selectionOrdinal = PrefsManager.getPrefs().getCostMgmtMode();
        }
        // The chosen ordinal is handed to the adapter, so the matching row starts selected.
        adapter.setSelectedRow(selectionOrdinal);

    }

    /** {@inheritDoc} */
    @Override
    protected Class<?> getNextActivityClass() {
        // Repeats the same mode-to-screen mapping as the Next button, returning null when no row
        // is selected.
        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        final MethodListAdapter adapter = (MethodListAdapter) listView.getAdapter();
        int selectionId = adapter.getSelectedRow();

        Class<?> ret = null;
        if (selectionId == -1) {
            ret = null;
        } else {
            CostMethodOption selection = CostMethodOption.values()[selectionId];
            switch (selection) {
            case MINIMUM:
                ret = MinimalCostConclusionActivity.class;
                break;
            case LIMITED:
                ret = ChooseCostTargetActivity.class;
                break;
            case UNMANAGED:
                ret = UnmanagedCostConclusionActivity.class;
                break;
            default:
                break;
            }
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> getValidityProblems() {
        // Null means the step is valid; a one-item list is returned only when no row is selected.
        List<String> ret = null;

        final ListView listView = (ListView) findViewById(R.id.cost_method_list);
        final MethodListAdapter adapter = (MethodListAdapter) listView.getAdapter();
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
        // Stores the selected row as is, which is -1 when nothing is chosen.
        intent.putExtra(BUNDLE_COST_MODE_INDEX_KEY, selectionId);
    }

    /** {@inheritDoc} */
    @Override
    protected String getTitleText() {
        return "Choose A Cost Mode";
    }

    /** {@inheritDoc} */
    @Override
    protected int getStepNumber() {
        // The mode choice is step 1 of every path through the wizard.
        return 1;
    }

    /**
     * Manager for the list of cost modes the user can choose from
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
            // One row per CostMethodOption, so the row count and order follow the enum's
            // declaration order.
            return CostMethodOption.values().length;
        }

        /** {@inheritDoc} */
        public String getTitleTextForPosition(int pos) {

            String ret;

            // pos must be a valid ordinal, otherwise indexing values() throws
            // ArrayIndexOutOfBoundsException.
            CostMethodOption option = CostMethodOption.values()[pos];
            switch (option) {
            case MINIMUM:
                ret = "Minimal Cost";
                break;
            case LIMITED:
                ret = "Managed Limit";
                break;
            case UNMANAGED:
                ret = "Unmanaged";
                break;
            default:
                // Null is returned for any constant that has no case here.
                ret = null;
                break;
            }

            return ret;
        }

        /** {@inheritDoc} */
        public String getSubtitleTextForPosition(int pos) {
            String ret;

            CostMethodOption option = CostMethodOption.values()[pos];
            switch (option) {
            case MINIMUM:
                ret = "Reduce costs to the absolute minimum";
                break;
            case LIMITED:
                ret = "Set a target quota and a date to reach it by";
                break;
            case UNMANAGED:
                ret = "Don't manage costs at all";
                break;
            default:
                ret = null;
                break;
            }

            return ret;
        }

    }
}
