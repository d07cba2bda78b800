package uk.co.lannono.smartswitch.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;
import uk.co.lannono.smartswitch.gui.widget.WidgetPowerDialog;

/**
 * The Power Dashboard activity
 *
 */
public class PowerDashboardActivity extends SSActivity
{

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.power_dashboard);

        // Only enable the info button when power management is configured
        Button profileBtn = (Button)findViewById(R.id.viewInfoButton);
        Prefs prefs = PrefsManager.getPrefs();

        // Disabled when SmartSwitch is off or power is unmanaged. This is evaluated only in
        // onCreate, so it is not refreshed on return from the wizard.
        if ((!prefs.isSmartSwitchEnabled()) || (prefs.getPowerMgmtMode() == PowerManagementConstants.POWER_MODE_UNMANAGED))
        {
            profileBtn.setEnabled(false);
            profileBtn.setText(R.string.btn_info_noconfig);
        }
        else
        {
            profileBtn.setEnabled(true);
            profileBtn.setText(R.string.btn_power_info);
        }
    }

    /*
     * Power configuration wizard
     *
     *
     */
    public void onClickWizard(View v)
    {
        SmartSwitchApp app = (SmartSwitchApp)getApplication();

        // End all other instances of this - silly to have 2 wizards open!
        app.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);

        // Start activity
        startActivity(new Intent(PowerDashboardActivity.this, ChoosePowerMethodActivity.class));
    }

    public void onClickViewProfile(View v)
    {
        // Same info intent as the one the ongoing notification opens for power alerts.
        startActivity(WidgetPowerDialog.getViewPowerInfoIntent(PowerDashboardActivity.this));
    }


    /**
     * Finishing returns to whichever activity launched this one.
     */
    public void onClickDashBack(View v)
    {
        // Go back to dashboard
        finish();
    }


}
