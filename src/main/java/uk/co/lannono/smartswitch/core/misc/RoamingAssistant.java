/*
 * Reads the platform's data roaming setting and, when it is not enabled, asks the user through an
 * OK/Cancel dialog whether to open the phone's data roaming settings screen. Confirming starts
 * that screen from the application object.
 */
package uk.co.lannono.smartswitch.core.misc;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.gui.InteractiveDialogFactory;
import uk.co.lannono.smartswitch.gui.InteractiveDialogResultListener;

public class RoamingAssistant {

    private static final String TAG = SmartSwitchApp.class.getSimpleName();
    
    private SmartSwitchApp app;
    
    public RoamingAssistant(SmartSwitchApp app) {
        this.app = app;
    }

    
    public void handleRoaming() {
        int dataRoamingAllowed;
        
        try {
            // Settings.Secure.getInt throws SettingNotFoundException when the key is absent. That
            // case is logged and the method ends without showing a prompt.
            dataRoamingAllowed = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.DATA_ROAMING);
        } catch (Settings.SettingNotFoundException e) {
            SSLogger.error(TAG, "No such roaming setting");
            return;
        }
        
        // Only the value 1 counts as enabled. Any other value, such as 0, leads to the dialog.
        if (dataRoamingAllowed == 1) {
            // Data roaming is already enabled
            return;
        } else {
            InteractiveDialogResultListener listener = new InteractiveDialogResultListener() {
                @Override
                public void dialogClosed(int result) {
                    // Only OK_RESULT opens the settings screen. Every other result closes the
                    // dialog with no further action.
                    if (result == InteractiveDialogFactory.OK_RESULT) {
                        Intent i = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                        ComponentName cName = new ComponentName("com.android.phone",
                                "com.android.phone.Settings");
    
                        i.setComponent(cName);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context rather than from an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
                        app.startActivity(i);
                    }
                }
            };        
            
            String message = "Would you like to see available data roaming packages?\n\n" + 
                    "You must enable data roaming to do this, but you will not be charged.";
            
            InteractiveDialogFactory.showOKCancelDialog(app, "Data Roaming", 
                    message, "Yes", "No", listener);
        }                
    }
}
