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
		// Before passing control to super.onCreate(), first check that it's in the correct power mode
		// for these dialogs. If not, kill the activity immediately by calling finish().
		Prefs prefs = PrefsManager.getPrefs();
		int powerMode = prefs.getPowerMgmtMode();
		// Outside limited power mode the dialog finishes without building its layout, pages or
		// gesture detectors.
		if(powerMode != PowerManagementConstants.POWER_MODE_LIMITED){
			finish();
		} else {
			super.onCreate(savedInstanceState);
		}
	}
}
