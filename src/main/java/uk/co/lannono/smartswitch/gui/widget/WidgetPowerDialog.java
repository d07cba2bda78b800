/*
 * Shows the power counterpart of the widget's cost dialog, opened when power management is active.
 * It can set power management to unmanaged, open a power info screen chosen by the current mode,
 * or end wizard activities and restart the power-method wizard, and it finishes itself after each
 * one. getViewPowerInfoIntent holds the mode-to-screen choice, which is used both here and by
 * other callers.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.ActivityControlListenerIfc;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;

public class WidgetPowerDialog extends SSActivity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Uses the same widget_dialog layout as WidgetCostDialog, with power-specific title and body
      // text.
      setContentView(R.layout.widget_dialog);
      
      TextView titleTV = (TextView) findViewById(R.id.title_text);
      titleTV.setText("Power");
      
      TextView bodyTV = (TextView) findViewById(R.id.body_text);
      bodyTV.setText("SmartSwitch is currently configured to manage power.");
      
      LinearLayout topView = (LinearLayout) findViewById(R.id.top_view);      
      
      bodyTV.requestLayout();
      topView.requestLayout();
   }
   
   public void onClickDisable(View v)
   {
      final Prefs prefs = PrefsManager.getPrefs();
      // Stores the unmanaged mode in Prefs, which the widget reads as its grey power indicator on
      // the next redraw.
      prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_UNMANAGED);
      finish();
   }
   
   public void onClickViewInfo(View v)
   {
      // The info screen depends on the power mode read at click time. CLEAR_TOP is added here
      // rather than inside the static helper.
      Intent i = getViewPowerInfoIntent(this);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
   }
    
   public void onClickReconfigure(View v)
   {
      // Close any wizard activities
      SmartSwitchApp ssapp = (SmartSwitchApp)getApplication();
      // Closes wizard activities before launching the first wizard step again, so only one run is
      // open.
      ssapp.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);
                  
      Intent i = new Intent(this, ChoosePowerMethodActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
   }
   
   
   
   
   
   
   
   
   public static Intent getViewPowerInfoIntent(Context context)
   {
      Intent i;
      final Prefs prefs = PrefsManager.getPrefs();
      final int powerMode = prefs.getPowerMgmtMode();
      // LIMITED opens the advanced power info screen. MINIMUM, UNMANAGED or any other value opens
      // the basic one.
      if(powerMode == PowerManagementConstants.POWER_MODE_LIMITED)
      {
         i = new Intent(context, AdvancedViewPowerInfoDialog1.class);         
      }
      else
      {
         i = new Intent(context, BasicViewPowerInfoDialog.class);
      }        
      return i;
   }
   
}
