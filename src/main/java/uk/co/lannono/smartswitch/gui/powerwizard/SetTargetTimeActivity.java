/*
 * Second step for the limited mode. The user picks a target battery life in hours on a
 * DurationView. Each change recolours two estimates from PowerHelper, the maximum possible hours
 * and the average expected hours. The initial value comes from the intent extra, otherwise the
 * average expected hours, otherwise the stored target timespan. The chosen hours go forward under
 * BUNDLE_TARGET_TIME_KEY to ManagedPowerConclusionActivity.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.android.DurationView;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;

public class SetTargetTimeActivity extends AbstractPowerActivity
{

   private static final String COLOUR_GREEN = "#00A000";
   private static final String COLOUR_RED = "#C00000";
   private static final String COLOUR_AMBER = "#F0A400";


   /**
    * AbstractPowerConclusionActivity reads the hours under this key and stores them as the target
    * timespan.
    */
   public static final String BUNDLE_TARGET_TIME_KEY = "TargetTimeKey";

  
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
     
      DurationView durView = (DurationView) findViewById(R.id.duration_view);
     
      prepareBackButton();
      prepareNextButton();
      
      durView.addValueListener(new DurationView.DurationListener()
         {
            public void durationChanged(float timeTargetHours)
            {
               // The hours argument is ignored, and updateEstimate reads the duration back from
               // the view.
               updateEstimate();               
            }
         });

      // For example, with no extra and an average of 8 hours the target starts at 8. With an
      // average of -1 it starts from the stored timespan instead.
      int targetTime = getIntent().getIntExtra(BUNDLE_TARGET_TIME_KEY, -1);
      if (targetTime == -1)
      {
         PowerHelper helper = new PowerHelper((SmartSwitchApp) getApplication());
         int avghours = helper.getAverageExpectedHours();
         if (avghours >= 0)
         {
            targetTime = avghours;
         }
         else
         {
            Prefs prefs = PrefsManager.getPrefs();
            targetTime = prefs.getPowerTargetTimespan();
         }
      }

      durView.setDuration(targetTime);
      
      // Called explicitly so the labels and colours reflect the initial duration as soon as the
      // screen opens.
      updateEstimate();
   }

   
   private void updateEstimate()
   {
      TextView maxTimeView = (TextView) findViewById(R.id.max_time_text);
      TextView unmanagedTimeView = (TextView) findViewById(R.id.avg_time_text);
      DurationView durView = (DurationView) findViewById(R.id.duration_view);
      
      // A new helper is made on each call, so the estimates are recomputed on every change.
      PowerHelper helper = new PowerHelper((SmartSwitchApp) getApplication());
      
      int maxHours = helper.getMaximumPossibleHours();
      int avgHours = helper.getAverageExpectedHours();
      
      // A negative value from the helper is shown as "Unknown".
      if (maxHours >= 0)
      {
         maxTimeView.setText(maxHours + " hours ");
      }
      else
      {
         maxTimeView.setText("Unknown");
      }
      
      if (avgHours >= 0)
      {
         unmanagedTimeView.setText(avgHours + " hours ");
      }
      else
      {
         unmanagedTimeView.setText("Unknown");
      }

      int demandedHours = durView.getDuration();

      // The maximum turns red when the demand exceeds it. For example, a demand of 24 against a
      // maximum of 20 is red.
      if (maxHours < 0)
      {
         maxTimeView.setTextColor(Color.parseColor(COLOUR_AMBER));
      }
      else if (demandedHours <= maxHours)
      {
         maxTimeView.setTextColor(Color.parseColor(COLOUR_GREEN));
      }
      else
      {
         maxTimeView.setTextColor(Color.parseColor(COLOUR_RED));
      }
          
      // The average never turns red. A demand of 24 against an average of 12 shows amber, the same
      // as an unknown average.
      if (avgHours < 0)
      {
         unmanagedTimeView.setTextColor(Color.parseColor(COLOUR_AMBER));
      }
      else if (demandedHours <= avgHours)
      {
         unmanagedTimeView.setTextColor(Color.parseColor(COLOUR_GREEN));
      }
      else
      {
         unmanagedTimeView.setTextColor(Color.parseColor(COLOUR_AMBER));
      }
   }
   
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }
   
   
   @Override
   protected List<String> getValidityProblems()
   {
      List<String> results = new ArrayList<String>();

      DurationView durView = (DurationView) findViewById(R.id.duration_view);
      int time = durView.getDuration();     // time in hours
      // Zero or negative hours are rejected. A valid duration returns an empty list rather than
      // null.
      if (time <= 0)
      {
         results.add("Time must be a positive number");
      }
      
      return results;
   }

   
   @Override
   protected void putStateInIntent(Intent targetIntent)
   {
      DurationView durView = (DurationView) findViewById(R.id.duration_view);
      targetIntent.putExtra(BUNDLE_TARGET_TIME_KEY, durView.getDuration());
   }


   @Override
   protected Class< ? > getBackActivityClass()
   {
      return ChoosePowerMethodActivity.class;
   }
   

   @Override
   protected Class< ? > getNextActivityClass()
   {
      return ManagedPowerConclusionActivity.class;
   }

   
   @Override
   protected String getTitleText()
   {
      return "Target Battery Life";
   }
   
   
   @Override
   protected int getLayoutID()
   {
      return R.layout.power_wizard_target_time;
   }
   
   
   @Override
   protected int getStepNumber()
   {
      return 2;
   }
      
}
