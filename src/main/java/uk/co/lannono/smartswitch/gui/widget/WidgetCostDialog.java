/*
 * Shows a small dialog activity, opened from the widget when cost management is active. It offers
 * three actions, and each one finishes the dialog: set cost management to unmanaged, open a cost
 * info screen chosen by the current mode, or end wizard activities and restart the cost-method
 * wizard. getViewCostInfoIntent lets other code pick the same info screen without showing the
 * dialog.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.ActivityControlListenerIfc;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;

public class WidgetCostDialog extends SSActivity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Shares the widget_dialog layout with WidgetPowerDialog, so only the title and body text
      // set below tell the two apart.
      setContentView(R.layout.widget_dialog);
      
      TextView titleTV = (TextView) findViewById(R.id.title_text);
      titleTV.setText("Costs");
      
      TextView bodyTV = (TextView) findViewById(R.id.body_text);
      bodyTV.setText("SmartSwitch is currently configured to manage cost.");
      
      ViewParent parent = bodyTV.getParent();
      parent.requestLayout();
   }
   
   public void onClickDisable(View v)
   {
      final Prefs prefs = PrefsManager.getPrefs();
      // Writes the unmanaged mode straight to Prefs. The widget shows it the next time setIcons
      // runs.
      prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_UNMANAGED);
      finish();
   }
   
   public void onClickViewInfo(View v)
   {
      Intent i;
      final int costMode = PrefsManager.getPrefs().getCostMgmtMode();
      // Only LIMITED opens the advanced info screen. MINIMUM or any other mode opens the basic
      // one. getViewCostInfoIntent makes the same choice.
      if(costMode == CostManagementConstants.COST_MODE_LIMITED)
      {
         i = new Intent(this, AdvancedViewCostInfoDialog1.class);         
      }
      else
      {
         i = new Intent(this, BasicViewCostInfoDialog.class);
      }
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
   }
   
   
   public void onClickReconfigure(View v)
   {
      // Close any wizard activities
      SmartSwitchApp ssapp = (SmartSwitchApp)getApplication();
      // Ends open wizard activities first, so the restarted wizard does not stack on an earlier
      // run.
      ssapp.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);
            
      Intent i = new Intent(this, ChooseCostMethodActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
   }   

   
   
   
   
   
   
   
   /**
    * Static, so callers without a dialog instance can pick the cost info screen. The caller adds
    * any flags, as onClickViewInfo-style code does with CLEAR_TOP.
    */
   public static Intent getViewCostInfoIntent(Context context)
   {
      Intent i;
      final Prefs prefs = PrefsManager.getPrefs();
      final int costMode = prefs.getCostMgmtMode();
      if(costMode == CostManagementConstants.COST_MODE_LIMITED)
      {
         i = new Intent(context, AdvancedViewCostInfoDialog1.class);         
      }
      else
      {
         i = new Intent(context, BasicViewCostInfoDialog.class);
      }
      return i;
   }

   
   
   
   
}
