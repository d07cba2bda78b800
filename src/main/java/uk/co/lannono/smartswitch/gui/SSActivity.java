/*
 * Locks screen orientation and registers each activity with the application as an activity-control
 * listener from onCreate until onDestroy. Through that link the app can finish every open screen,
 * or only those whose getActivityType matches a requested type.
 */
package uk.co.lannono.smartswitch.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import uk.co.lannono.smartswitch.SmartSwitchApp;

/**
 * Common SmartSwitch activity
 *
 */
public abstract class SSActivity extends Activity implements ActivityControlListenerIfc
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Ignore the orientation sensor (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR), as we
        // don't have layouts ready for both portrait and landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        SmartSwitchApp app = ((SmartSwitchApp)getApplication());
        app.addActivityControlListener(this);
    }

    @Override
    protected void onDestroy()
    {
        SmartSwitchApp app = ((SmartSwitchApp)getApplication());
        // Undoes the registration made in onCreate; the two calls must stay paired.
        app.removeActivityControlListener(this);

        super.onDestroy();
    }

    public void endAllActivities()
    {
        // Force cancellation
        finish();
    }

    public void endActivitiesOfType(ActivityType type)
    {
        ActivityType ourType = getActivityType();
        if (ourType == type)
        {
            finish();
        }
    }

    /**
     * Subclasses override this to be matched, for example returning WIZARD so that
     * endActivitiesOfType(WIZARD) finishes them.
     */
    public ActivityType getActivityType()
    {
        return ActivityType.DEFAULT;
    }
}
