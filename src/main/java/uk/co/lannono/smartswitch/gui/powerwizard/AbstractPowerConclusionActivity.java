/*
 * Final step of the power wizard. The finish button dismisses the power alert notification,
 * returns ACTIVITIES_COMPLETE_RESULT and asks the app to end every wizard activity.
 * storePreferences saves the chosen mode, which is read from the intent extra set by
 * ChoosePowerMethodActivity. For the limited mode it also saves the target hours from
 * SetTargetTimeActivity, the average usage rate and an absolute target date. For the limited or
 * minimum modes it resets the start time and battery level. All writes happen in one bulk update,
 * and then a background thread asks the core service to re-evaluate policy.
 */
package uk.co.lannono.smartswitch.gui.powerwizard;

import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import java.util.Date;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.PowerUsagePattern;
import uk.co.lannono.smartswitch.gui.AbstractWizardConclusionActivity;
import uk.co.lannono.smartswitch.gui.ActivityControlListenerIfc;
import uk.co.lannono.smartswitch.gui.NotificationHandler;
import uk.co.lannono.smartswitch.gui.costwizard.AbstractCostConclusionActivity;

public abstract class AbstractPowerConclusionActivity extends AbstractWizardConclusionActivity
{

   private static final String TAG = AbstractCostConclusionActivity.class.getSimpleName();
   /**
    * Both stay at -1 until storePreferences reads them from the intent.
    */
   protected int selectedMgmtMode=-1;
   protected int selectedTimespan=-1;

   
   @Override
   protected void prepareFinishButton()
   {
      Button b = (Button) findViewById(R.id.wiz_finish_button);

      b.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               NotificationHandler.cancelNotification(AbstractPowerConclusionActivity.this, NotificationHandler.POWER_ALERT_ID);

               // The result is set before finish so that the caller receives it when this screen
               // closes.
               setResult(ACTIVITIES_COMPLETE_RESULT);
               finish();
               SmartSwitchApp app = (SmartSwitchApp) getApplication();
               app.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);
            }
         });
   }
   
 
   protected void storePreferences()
   {
      Prefs prefs = PrefsManager.getPrefs();
      prefs.startBulkUpdate();
      
      prefs.setPowerProfileExpired(false);            
      prefs.setPowerProfileExpiryNotifShown(false);	
      
      final SmartSwitchApp app = (SmartSwitchApp) getApplication();
            
      // This is -1 when the extra is absent, and in that case the stored mode is left unchanged.
      selectedMgmtMode = getIntent().getIntExtra(ChoosePowerMethodActivity.BUNDLE_POWER_MODE_INDEX_KEY, -1);
      if (selectedMgmtMode != -1)
      {
         prefs.setPowerMgmtMode(selectedMgmtMode);
      }
      
      // If limited power management selected, store the target timespan
      // and the current average usage rate...
      if (selectedMgmtMode == PowerManagementConstants.POWER_MODE_LIMITED)
      {
         // If the extra is missing, -1 is stored as the timespan.
         selectedTimespan = getIntent().getIntExtra(SetTargetTimeActivity.BUNDLE_TARGET_TIME_KEY, -1);
         prefs.setPowerTargetTimespan(selectedTimespan);
         
         BatteryMonitorServiceConnection bmsc = app.getHistoryManager().getBatteryMonitorConnection();

         try
         {
            PowerUsagePattern pup = bmsc.getUsagePattern();
            // The average rate is stored only when the lifetime is not -2. Otherwise the
            // previously stored value stays in place.
            if (pup.getLifetimeBasedOnTotalUsage() != -2)
            {
               float pra = (float) pup.getAverageUsageRateSinceStart();
               prefs.setAveragePowerUseAtStart(pra);
            }
            
         }
         catch (RemoteException e)
         {
            // On a remote failure only the average rate is skipped. The target date and the rest
            // of the update still go ahead.
            e.printStackTrace();
         }
         
         // Store the date at which we wish to meet the target...          
         long offsetMsec = selectedTimespan * MathAndStringUtils.MSEC_IN_AN_HOUR;
         Date now = new Date();
         long nowMsec = now.getTime();
         long targetMsec = nowMsec + offsetMsec;
         Date target = new Date(targetMsec);
         prefs.setPowerTargetDate(target.getTime());         
         
      }

      // Reset the power level at launch of new power mode
      if ((selectedMgmtMode == PowerManagementConstants.POWER_MODE_LIMITED) ||
          (selectedMgmtMode == PowerManagementConstants.POWER_MODE_MINIMUM))
      {
         // The start timestamp and the battery level are taken together, so that both describe the
         // same moment for the new mode. Unmanaged mode skips this block.
         int batLevel = app.getInputManager().getBatteryLevel();
         Date dt = new Date();
         prefs.setPowerStartDate(dt.getTime());
         prefs.setPowerLevelAtStart(batLevel);
      }  
      
      
      // This must come after every setter, because it closes the bulk update opened at the top.
      prefs.finishBulkUpdate();
      
      // Trigger a policy re-eval on a background thread...
      new Thread()
      {
         public void run()
         {
            try
            {
               SSLogger.info(TAG, "Calling policy re-eval via CS because power profile set");
               app.getCoreServiceConnection().reevaluatePolicy();
            }
            catch (RemoteException e)
            {
               e.printStackTrace();
            }
         }
      }.start();
   }

   
}
