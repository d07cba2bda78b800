/*
 * Cost menu screen. It offers the cost setup wizard and a cost-information view. The information
 * button is enabled only when the stored preferences show that SmartSwitch is on and cost is
 * managed.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;
import uk.co.lannono.smartswitch.gui.widget.WidgetCostDialog;

public class CostDashboardActivity extends SSActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cost_dashboard);
		
		Button profileBtn = (Button)findViewById(R.id.viewInfoButton);
		
		Prefs prefs = PrefsManager.getPrefs();
		// Both conditions must hold for the button to be enabled. For example, an enabled switch
		// whose mode is COST_MODE_UNMANAGED still gets a disabled button with the "no config"
		// label.
		if(prefs.isSmartSwitchEnabled() && prefs.getCostMgmtMode() != CostManagementConstants.COST_MODE_UNMANAGED)
		{
			profileBtn.setEnabled(true);
			profileBtn.setText(R.string.btn_cost_info);
		}
		else
		{
			profileBtn.setEnabled(false);
			profileBtn.setText(R.string.btn_info_noconfig);
		}
	}
	
	public void onClickWizard(View v)
	{
		SmartSwitchApp app = (SmartSwitchApp)getApplication();
		// Wizard activities already open are ended first, so the wizard starts again from its
		// first step instead of stacking a second run on top of a half-finished one.
		app.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);
		Intent wizIntent = new Intent(this, ChooseCostMethodActivity.class);
		startActivity(wizIntent);
	}
	
	public void onClickViewProfile(View v)
	{
		// WidgetCostDialog builds the intent, so this screen and the widget open the same
		// cost-info view.
		Intent intent = WidgetCostDialog.getViewCostInfoIntent(this);
		startActivity(intent);
	}
	
	public void onClickDashBack(View v)
	{
		finish();
	}
}
