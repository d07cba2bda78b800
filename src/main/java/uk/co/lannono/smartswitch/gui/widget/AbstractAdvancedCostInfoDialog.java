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
		// super.onCreate() comes first: the platform refuses an activity whose onCreate never
		// reaches Activity.onCreate, and the page's own onCreate goes on to read the layout set
		// there. Then check that it's in the correct cost mode for these dialogs. If not, close
		// the activity at once by calling finish(), so it is never shown.
		super.onCreate(savedInstanceState);
		Prefs prefs = PrefsManager.getPrefs();
		int costMode = prefs.getCostMgmtMode();
		if(costMode != CostManagementConstants.COST_MODE_LIMITED){
			finish();
		}
	}
}
