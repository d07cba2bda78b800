package uk.co.lannono.smartswitch.gui.widget;

import android.os.Bundle;

import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/**
 * Abstract class for all the Advanced cost information dialogs.
 * 
 */
public abstract class AbstractAdvancedCostInfoDialog extends AbstractAdvancedInfoDialog
{

	public static final int COST_PAGES = 3;

	public AbstractAdvancedCostInfoDialog(int page)
	{
		// Cost pages share the title and a total of COST_PAGES for the "page/total" indicator.
		super("Cost Info", page, COST_PAGES);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Before passing control to super.onCreate(), first check that it's in the correct cost mode
		// for these dialogs. If not, kill the activity immediately by calling finish().
		Prefs prefs = PrefsManager.getPrefs();
		int costMode = prefs.getCostMgmtMode();
		// Outside limited cost mode the dialog finishes without building its layout, pages or
		// gesture detectors.
		if(costMode != CostManagementConstants.COST_MODE_LIMITED){
			finish();
		} else {
			super.onCreate(savedInstanceState);
		}
	}
}
