package uk.co.lannono.smartswitch.gui.widget;

import android.os.Bundle;

import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/**
 * Abstract class for all the Advanced power information dialogs.
 * 
 */
public abstract class AbstractAdvancedPowerInfoDialog extends AbstractAdvancedInfoDialog
{

	public static final int POWER_PAGES = 3;

	public AbstractAdvancedPowerInfoDialog(int page)
	{
		// Power pages share the title and a total of POWER_PAGES for the "page/total" indicator.
		super("Power Info", page, POWER_PAGES);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate() comes first: the platform refuses an activity whose onCreate never
		// reaches Activity.onCreate, and the page's own onCreate goes on to read the layout set
		// there. Then check that it's in the correct power mode for these dialogs. If not, close
		// the activity at once by calling finish(), so it is never shown.
		super.onCreate(savedInstanceState);
		Prefs prefs = PrefsManager.getPrefs();
		int powerMode = prefs.getPowerMgmtMode();
		if(powerMode != PowerManagementConstants.POWER_MODE_LIMITED){
			finish();
		}
	}
}
