/*
 * First wizard step. It shows a single-choice list with one row per PowerMethodOption value, and
 * the row index is passed forward as the mode index. The next button maps the index to the
 * following screen. Minimum and unmanaged go straight to their conclusion screens, and limited
 * goes to the target-time step. The incoming extras are copied forward along with the selection.
 * The initial selection comes from the intent extra, falling back to the stored power mode
 * preference. getNextActivityClass, getValidityProblems and putStateInIntent give the same
 * selection to the wizard base class.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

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
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.support.WizardChoiceListAdapter;

public class ChoosePowerMethodActivity extends AbstractPowerActivity
{
   
   /**
    * The selected row index travels under this key, and AbstractPowerConclusionActivity reads it
    * back as the power mode.
    */
   public static final String BUNDLE_POWER_MODE_INDEX_KEY = "SelectedPowerModeIndex";

 
   @Override
   protected Class< ? > getBackActivityClass()
   {
      // There is no back target for this step.
      return null;
   }
   
   
   @Override
   protected Class< ? > getNextActivityClass()
   {
      ListView list = (ListView) findViewById(R.id.power_method_list);
      MethodListAdapter adapter = (MethodListAdapter) list.getAdapter();
      // A value of -1 means no row is selected, so nextClass stays null.
      int selection = adapter.getSelectedRow();
      Class< ? > nextClass = null;
      
      if (selection != -1)
      {
         // The row index is treated as an enum ordinal. This works because getCount makes one row
         // per values() entry, in the same order.
         PowerManagementConstants.PowerMethodOption mo = PowerManagementConstants.PowerMethodOption.values()[selection];
         switch (mo)
         {
            case MINIMUM:
               nextClass = MinimalPowerConclusionActivity.class;
               break;
               
            case LIMITED:
               nextClass = SetTargetTimeActivity.class;
               break;
               
            case UNMANAGED:
               nextClass = UnmanagedPowerConclusionActivity.class;
               break;
         }
      }

      return nextClass;
   }
   
   
   @Override
   protected List<String> getValidityProblems()
   {  
      ListView list = (ListView) findViewById(R.id.power_method_list);
      MethodListAdapter adapter = (MethodListAdapter) list.getAdapter();
      List<String> results = null;
      
      // Returns null when a row is selected, or a one-entry list when nothing is selected.
      if (adapter.getSelectedRow() == -1)
      {
         results = new ArrayList<String>();
         results.add("No mode selected");
      }
      
      return results;
   }

   
   @Override
   protected void putStateInIntent(Intent targetIntent)
   {
      ListView list = (ListView) findViewById(R.id.power_method_list);
      MethodListAdapter adapter = (MethodListAdapter) list.getAdapter();
      // This puts -1 when nothing is selected.
      targetIntent.putExtra(BUNDLE_POWER_MODE_INDEX_KEY, adapter.getSelectedRow());
   }

   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      MethodListAdapter adapter = new MethodListAdapter(this);

      ListView list = (ListView) findViewById(R.id.power_method_list);
      list.setAdapter(adapter);
      list.setItemsCanFocus(false);
      list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // List touches are forwarded to the activity's own onTouchEvent. Its return value decides
      // whether the list still handles the touch itself.
      list.setOnTouchListener(new View.OnTouchListener()
         {
            public boolean onTouch(View v, MotionEvent evt)
            {
               return ChoosePowerMethodActivity.this.onTouchEvent(evt);
            }
         });

      Button next = (Button) findViewById(R.id.wiz_next_button);
      // Uses the same index-to-screen mapping as getNextActivityClass, so both must be changed
      // together.
      next.setOnClickListener(new Button.OnClickListener()
         {
            public void onClick(View view)
            {
               int selectionId = adapter.getSelectedRow();
               if (selectionId != -1)
               {
                  PowerManagementConstants.PowerMethodOption mo = PowerManagementConstants.PowerMethodOption.values()[selectionId];
                  Intent targetIntent = null;
                  switch (mo)
                  {
                     case MINIMUM:
                        targetIntent = new Intent(ChoosePowerMethodActivity.this, MinimalPowerConclusionActivity.class);
                        break;
                        
                     case LIMITED:
                        targetIntent = new Intent(ChoosePowerMethodActivity.this, SetTargetTimeActivity.class);
                        break;
                        
                     case UNMANAGED:
                        targetIntent = new Intent(ChoosePowerMethodActivity.this, UnmanagedPowerConclusionActivity.class);
                        break;
                  }
                  
                  if (targetIntent != null)
                  {
                     // Incoming extras are copied first, then the mode index is put afterwards so
                     // it overrides any older index carried in.
                     targetIntent.putExtras(getIntent());
                     targetIntent.putExtra(BUNDLE_POWER_MODE_INDEX_KEY, selectionId);
                     startActivityForResult(targetIntent, 0);
                  }
               }
            }
         });

      // The stored mode value is used directly as a row index here. storePreferences does the
      // reverse and saves the row index as the mode. Both depend on the PowerMethodOption ordinals
      // matching the POWER_MODE values.
      int selectedMode = getIntent().getIntExtra(BUNDLE_POWER_MODE_INDEX_KEY, -1);
      if (selectedMode == -1)
      {
         Prefs prefs = PrefsManager.getPrefs();
         selectedMode = prefs.getPowerMgmtMode();
      }

      adapter.setSelectedRow(selectedMode);      
   }
   
   
   @Override
   protected String getTitleText()
   {
      return "Choose A Power Management Mode";
   }

   
   @Override
   protected int getLayoutID()
   {
      return R.layout.power_wizard_choose_method;
   }
   
   
   @Override
   protected int getStepNumber()
   {
      return 1;
   }
   
   
   /**
    * Supplies a title and subtitle for each PowerMethodOption. Any value not listed in the
    * switches gives null text.
    */
   private static class MethodListAdapter extends WizardChoiceListAdapter
   {
      public MethodListAdapter(Context context)
      {
         super(context);
      }

      public int getCount()
      {
         return PowerManagementConstants.PowerMethodOption.values().length;
      }

      
      @Override
      public String getTitleTextForPosition(int position)
      {
         PowerManagementConstants.PowerMethodOption mo = PowerManagementConstants.PowerMethodOption.values()[position];
         String title = null;
         switch (mo)
         {
            case MINIMUM:
               title = "Minimal Power";
               break;
               
            case LIMITED:
               title = "Managed Limit";
               break;
               
            case UNMANAGED:
               title = "Unmanaged";
               break;
         }
         
         return title;
      }

      
      @Override
      public String getSubtitleTextForPosition(int position)
      {
         PowerManagementConstants.PowerMethodOption mo = PowerManagementConstants.PowerMethodOption.values()[position];
         String subtitle = null;
         switch (mo)
         {
            case MINIMUM:
               subtitle = "Reduce power usage to the absolute minimum";
               break;
               
            case LIMITED:
               subtitle = "Set a target time for your battery to last until";
               break;
               
            case UNMANAGED:
               subtitle = "Don't manage power at all";
               break;
         }
         
         return subtitle;
      }

   }   
}
