/*
 * Drives a home-screen widget with power, cost and settings buttons. onUpdate fills one shared
 * RemoteViews with the current state via setIcons, gives each button a broadcast PendingIntent
 * carrying one of this class's ACTION_ strings, and pushes the views to every widget id. Those
 * button broadcasts come back through onReceive, which routes each action to a click handler that
 * opens a wizard, a dialog or the dashboard, and then redraws all instances through onUpdate.
 * setIcons reads Prefs and fresh CostHelper and PowerHelper objects, and handles profile expiry
 * before it picks text, images and indicator colours.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;
import uk.co.lannono.smartswitch.gui.DashboardActivity;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;

public class DesktopWidget extends AppWidgetProvider
{

   private static final String TAG = DesktopWidget.class.getSimpleName();
      
   public static final String ACTION_DESKTOP_WIDGET_UPDATE = "uk.co.lannono.smartswitch.DESKTOP_WIDGET_UPDATE";
   /**
    * onReceive matches the incoming action against these strings with equals, so each button's
    * string must stay distinct for the clicks to route apart.
    */
   public static final String ACTION_POWER = "uk.co.lannono.smartswitch.ACTION_POWER";
   public static final String ACTION_COST = "uk.co.lannono.smartswitch.ACTION_COST";
   public static final String ACTION_SETTINGS = "uk.co.lannono.smartswitch.ACTION_SETTINGS";
     
   /**
    * setIcons and the click wiring in onUpdate both write to this one RemoteViews, so icon changes
    * and click handlers reach the home screen together in a single updateAppWidget call.
    */
   private RemoteViews remoteViews = new RemoteViews("uk.co.lannono.smartswitch", R.layout.widget);
   
   @Override
   public void onEnabled(Context context)
   {
      super.onEnabled(context);
      // The framework calls onEnabled when the first instance is added. setIcons only fills
      // remoteViews here, and nothing is pushed until onUpdate calls updateAppWidget.
      setIcons(context);
   }
   
   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
   {
      SSLogger.info(TAG,"onUpdate");
      
      // appWidgetIds can hold several instances. An empty array skips the loop, so nothing is
      // redrawn or pushed.
      final int N = appWidgetIds.length;
      
      // Perform a loop incase more than one widget
      for (int i=0; i<N; i++)
      {
         int appWidgetId = appWidgetIds[i];
         // Recomputes icons and text, including expiry handling, before each instance is pushed,
         // so every id gets the current state.
         setIcons(context);
         
         //-----------------------------------------------
         // Define the intent for when a user clicks the button
         Intent intent = new Intent(context, DesktopWidget.class);
         intent.setAction(ACTION_COST);
         // All three PendingIntents use request code 0 but differ in action. Intent matching
         // compares the action, so each button keeps its own broadcast and does not reuse
         // another's.
         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
         remoteViews.setOnClickPendingIntent(R.id.widget_cost_btn, pendingIntent);
        
         //-----------------------------------------------
         // Define the intent for when a user clicks the button
         intent = new Intent(context, DesktopWidget.class);
         intent.setAction(ACTION_POWER);
         pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
         remoteViews.setOnClickPendingIntent(R.id.widget_power_btn, pendingIntent);

         //-----------------------------------------------
         // Define the intent for when a user clicks the button
         intent = new Intent(context, DesktopWidget.class);
         intent.setAction(ACTION_SETTINGS);
         pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
         remoteViews.setOnClickPendingIntent(R.id.widget_settings_btn, pendingIntent);

         
         // Sends the whole remoteViews, with images, text and the three click intents, to this
         // instance.
         appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      SSLogger.info(TAG,"onReceive");
      
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);   
      ComponentName thisAppWidget = new ComponentName(context.getPackageName(), DesktopWidget.class.getName());   
      // Collects the ids of every placed instance of this provider, so a click on one widget
      // redraws all of them below.
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

      
      // Button actions go to their handlers. Any other action, such as the framework's own widget
      // broadcasts, matches no branch and only gets the redraw and the super call.
      if(intent.getAction().equals(ACTION_POWER))
      {
         onPowerButtonClicked(context); 
      }
      else if(intent.getAction().equals(ACTION_COST))
      {
         onCostButtonClicked(context); 
      }
      else if(intent.getAction().equals(ACTION_SETTINGS))
      {
         onSettingsButtonClicked(context); 
      }

      // Runs after the handler so the redraw reflects any state the handler changed, such as the
      // icons refreshed in its setIcons call.
      onUpdate(context, appWidgetManager, appWidgetIds);
      // The base AppWidgetProvider then dispatches the standard widget actions, such as enable or
      // update, to their callbacks.
      super.onReceive(context, intent);
   }

   
   
   
   
   
   
   
   private void onPowerButtonClicked(Context context)
   {
      Prefs prefs = PrefsManager.getPrefs();
      // While SmartSwitch is disabled the power button does nothing, and the redraw in onReceive
      // still runs.
      if(prefs.isSmartSwitchEnabled() == true)
      {         
         SmartSwitchApp app = (SmartSwitchApp)context.getApplicationContext();
         // Existing app activities are ended before the new screen starts, so only the
         // widget-launched one is left open.
         app.endAllActivities();         
                  
         int powerMode = prefs.getPowerMgmtMode();
         // With power unmanaged the user goes to the method-choosing wizard. Any other mode opens
         // WidgetPowerDialog, which offers disable, view info and reconfigure.
         if(powerMode == PowerManagementConstants.POWER_MODE_UNMANAGED)
         {
            Intent i = new Intent(context, ChoosePowerMethodActivity.class); 
            setFlagsOnWidgetLaunchedActivity(i);
            context.startActivity(i);
         }
         else
         {
            Intent i = new Intent(context, WidgetPowerDialog.class); 
            setFlagsOnWidgetLaunchedActivity(i);
            context.startActivity(i);
         }
         
         // Updates remoteViews only. onReceive's following onUpdate call pushes it.
         setIcons(context);
      }
   }
   

   
   
   private void onCostButtonClicked(Context context)
   {
      Prefs prefs = PrefsManager.getPrefs();
      // Works like onPowerButtonClicked, using the cost mode, the cost wizard and
      // WidgetCostDialog.
      if(prefs.isSmartSwitchEnabled() == true)
      {         
         SmartSwitchApp app = (SmartSwitchApp)context.getApplicationContext();
         app.endAllActivities();         
         
         int costMode = prefs.getCostMgmtMode();
         if(costMode == CostManagementConstants.COST_MODE_UNMANAGED)
         {
            Intent i = new Intent(context, ChooseCostMethodActivity.class); 
            setFlagsOnWidgetLaunchedActivity(i);
            context.startActivity(i);
         }
         else
         {
            Intent i = new Intent(context, WidgetCostDialog.class); 
            setFlagsOnWidgetLaunchedActivity(i);
            context.startActivity(i);
         }
         setIcons(context);
      }
   }
   
   
   
   private void onSettingsButtonClicked(Context context)
   {
      // Unlike the other two buttons, this one opens the dashboard whether or not SmartSwitch is
      // enabled.
      Intent i = new Intent(context, DashboardActivity.class);
      setFlagsOnWidgetLaunchedActivity(i);
      context.startActivity(i);      
   }

   
   
   /**
    * Synchronized because every caller writes to the shared remoteViews field of this instance.
    */
   private synchronized void setIcons(Context context)
   {
      // Get up to date instances of the various helpers
      SmartSwitchApp app = (SmartSwitchApp)context.getApplicationContext();
      Prefs prefs = PrefsManager.getPrefs();
      CostHelper costHelper = new CostHelper(app);
      PowerHelper powerHelper = new PowerHelper(app);
      
      // Handle any expiry
      if(costHelper.isProfileExpired())
      {
         costHelper.handleExpiry();
      }
      if(powerHelper.isProfileExpired())
      {
         powerHelper.handleExpiry();
      }
      
      // Retrieve the cached instances of the working modes
      int costMode = prefs.getCostMgmtMode();
      int powerMode = prefs.getPowerMgmtMode();
      
      // Use them to colour the icons
      
      // If SmartSwitch is disabled, display the "disabled" images
      if(prefs.isSmartSwitchEnabled() == false)
      {
         setAppearDisabled();
      }
      else        
      {
         // Otherwise...smartswitch is enabled         
         setAppearEnabled();
         
         // Power 
         remoteViews.setTextViewText(R.id.widget_power_text, powerHelper.getAimDisplayText());
         if(powerMode == PowerManagementConstants.POWER_MODE_MINIMUM)
         {
            remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_green_c);
         }
         else if(powerMode == PowerManagementConstants.POWER_MODE_LIMITED)
         {
            // 20*1000 (20000) is the caching argument, so the helper result can be reused instead
            // of recomputed on every redraw.
            PowerHelper.PowerTargetExpectedResult powerTargetResult = powerHelper.getResultWithCaching(20*1000);
            switch(powerTargetResult)
            {         
               case SUCCESS:
                  remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_green_c);
                  break;
               case WARN_LOW:
               case WARN_HIGH:
                  remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_orange_c);
                  break;
               case FAILURE:
                  remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_red_c);
                  break;
               default:
                  remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_grey_c);
                  break;
            }
         }
         else if(powerMode == PowerManagementConstants.POWER_MODE_UNMANAGED)
         {
            remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_grey_c);
         }
         
         
         // Cost         
         remoteViews.setImageViewResource(R.id.widget_cost_image, getMoneyImgID(true));         
         remoteViews.setTextViewText(R.id.widget_cost_text, costHelper.getAimDisplayText());
         // Cost mirrors the power logic, using the _r indicator drawables and costHelper's result.
         if(costMode == CostManagementConstants.COST_MODE_MINIMUM)
         {
            remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_green_r);
         }
         else if(costMode == CostManagementConstants.COST_MODE_LIMITED)
         {
            CostHelper.CostTargetExpectedResult costTargetResult = costHelper.getResultWithCaching(20*1000);
            switch(costTargetResult)
            {         
               case SUCCESS:
                  remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_green_r);
                  break;
               case WARN_LOW:
               case WARN_HIGH:
                  remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_orange_r);
                  break;
               case FAILURE:
                  remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_red_r);
                  break;
               default:
                  remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_grey_r);
                  break;
            }
         }
         else if(costMode == CostManagementConstants.COST_MODE_UNMANAGED)
         {
            remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_grey_r);                  
         }
      }
   }
   
   
   /**
    * GONE removes the aim texts from the layout. Both indicators are forced grey, so the colours
    * from the enabled state do not linger.
    */
   private void setAppearDisabled()
   {
      remoteViews.setImageViewResource(R.id.widget_settings_indicator, R.drawable.widget_ind_red_l);         
      remoteViews.setImageViewResource(R.id.widget_cost_image, getMoneyImgID(false));                  
      remoteViews.setImageViewResource(R.id.widget_power_image, R.drawable.widget_bat_disabled);
      remoteViews.setImageViewResource(R.id.widget_power_indicator, R.drawable.widget_ind_grey_c);
      remoteViews.setImageViewResource(R.id.widget_cost_indicator, R.drawable.widget_ind_grey_r);
      remoteViews.setViewVisibility(R.id.widget_disabled_text, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.widget_cost_text, View.GONE);
      remoteViews.setViewVisibility(R.id.widget_power_text, View.GONE);
   }
   
   /**
    * Leaves both indicators untouched, so setIcons must set them after calling this. The disabled
    * text is made INVISIBLE, which keeps its space in the layout, rather than GONE.
    */
   private void setAppearEnabled()
   {
      remoteViews.setImageViewResource(R.id.widget_settings_indicator, R.drawable.widget_ind_green_l);         
      remoteViews.setImageViewResource(R.id.widget_cost_image, getMoneyImgID(true));         
      remoteViews.setImageViewResource(R.id.widget_power_image, R.drawable.widget_bat);
      remoteViews.setViewVisibility(R.id.widget_disabled_text, View.INVISIBLE);
      remoteViews.setViewVisibility(R.id.widget_cost_text, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.widget_power_text, View.VISIBLE);
   }

   
   /**
    * Reads the currency from Prefs on every call, so a currency change shows on the next redraw.
    * For example, EURO_SUFFIX with enabled false gives widget_money_eur_disabled.
    */
   private int getMoneyImgID(boolean enabled)
   {
      final CurrencyChoiceClass.CurrencyChoice currency = PrefsManager.getPrefs().getCurrencyChoice();
      
      int imgId;
      if(enabled == true)
      {
         switch(currency)
         {
            case GBP :
               imgId = R.drawable.widget_money_gbp;
               break;
            // Both euro placements share the same image, because only the symbol matters here.
            case EURO_PREFIX :
            case EURO_SUFFIX :      
               imgId = R.drawable.widget_money_eur;
               break;
            case USD :
            // USD and any currency not listed above fall back to the dollar image.
            default :                              
               imgId = R.drawable.widget_money_usd;
               break;
         }
      }
      else
      {
         switch(currency)
         {
            case GBP :
               imgId = R.drawable.widget_money_gbp_disabled;
               break;
            case EURO_PREFIX :
            case EURO_SUFFIX :      
               imgId = R.drawable.widget_money_eur_disabled;
               break;
            case USD :
            default :                              
               imgId = R.drawable.widget_money_usd_disabled;
               break;
         }
      }
      
      return imgId;
   }
   

   /**
    * Sets the flags for an activity launched from the widget.
    * @param i
    */
   private void setFlagsOnWidgetLaunchedActivity(Intent i)
   {
      // NEW_TASK is needed because these activities are started from a receiver's context rather
      // than from an activity. The other two flags keep the screen out of recents and bring an
      // existing instance to the top, clearing anything above it.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);            
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   }
   
}
