/*
 * Final wizard step: on creation it starts a thread asking the core service to re-evaluate policy,
 * and its finish button cancels the cost alert, finishes with the completion result and ends every
 * wizard activity. storePreferences reads the values earlier steps left in this activity's intent
 * extras, using -1 to mean a value was not supplied, and writes only supplied values inside one
 * bulk update. Subclasses provide the title, conclusion text, step number and behaviour.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import java.util.Date;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.gui.AbstractWizardConclusionActivity;
import uk.co.lannono.smartswitch.gui.ActivityControlListenerIfc;
import uk.co.lannono.smartswitch.gui.NotificationHandler;

/**
 * The final step of the Cost Initial Configuration Wizard.
 */
public abstract class AbstractCostConclusionActivity extends AbstractWizardConclusionActivity
{
    private static final String TAG = AbstractCostConclusionActivity.class.getSimpleName();
    /**
     * Each field keeps -1 unless storePreferences reads a supplied extra for it.
     */
    protected int selectedMgmtMode = -1;
    protected long selectedVolume = -1;
    protected int selectedTargetMode = -1;
    protected float selectedTariff = -1;
    protected float selectedTarget = -1;
    protected long selectedDate = -1;

    protected abstract String getTitleText();

    protected abstract String getConclusionText();

    protected abstract int getStepNumber();

    protected abstract void performBehaviour();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The remote re-evaluation runs off the UI thread; a RemoteException is only printed.
        Thread t1 = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    SmartSwitchApp app = (SmartSwitchApp) getApplication();

                    SSLogger.info(TAG, "Calling policy re-eval via CS because cost profile set");
                    app.getCoreServiceConnection().reevaluatePolicy();

                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        };
        t1.start();
    }

    @Override
    protected void prepareFinishButton()
    {
        // ==================================================================
        // The finish button
        // ==================================================================
        Button finishButton = (Button) findViewById(R.id.wiz_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancels the cost alert before the wizard closes.
                NotificationHandler.cancelNotification(AbstractCostConclusionActivity.this, NotificationHandler.COST_ALERT_ID);

                // Set so that each earlier step's onActivityResult also finishes that step.
                setResult(ACTIVITIES_COMPLETE_RESULT);
                // Finishing this step with the completion result lets each earlier step close
                // itself on return, and endActivitiesOfType then closes any remaining wizard
                // activities.
                finish();

                SmartSwitchApp app = (SmartSwitchApp) getApplication();

                // close all wizard activities.
                app.endActivitiesOfType(ActivityControlListenerIfc.ActivityType.WIZARD);

            }
        });
    }

    /**
     * Expiry flags are cleared first, so a newly stored profile starts as not expired with no
     * expiry notice shown.
     */
    protected void storePreferences()
    {
        Prefs prefs = PrefsManager.getPrefs();

        // All setters between startBulkUpdate and finishBulkUpdate form one update.
        prefs.startBulkUpdate();
        prefs.setCostProfileExpired(false);
        prefs.setCostProfileExpiryNotifShown(false);

        this.selectedMgmtMode = getIntent().getIntExtra("SelectedCostModeIndex", -1);
        this.selectedTargetMode = getIntent().getIntExtra("SelectedTargetModeIndex", -1);

        // convert from MB to bytes
        int tmpSelectedVolume = getIntent().getIntExtra("TariffBandwidthKey", -1);
        // The -1 sentinel is kept as is, so a missing volume is never multiplied; 500 MB becomes
        // 500 times BYTES_IN_A_MEGABYTE bytes.
        if (tmpSelectedVolume != -1)
        {
            this.selectedVolume = tmpSelectedVolume * MathAndStringUtils.BYTES_IN_A_MEGABYTE;
        }
        else
        {
            this.selectedVolume = -1;
        }

        // Float extras default to -1, compared below with the same sentinel.
        this.selectedTariff = getIntent().getFloatExtra("TariffPriceKey", -1);
        this.selectedTarget = getIntent().getFloatExtra("TargetPriceKey", -1);
        this.selectedDate = getIntent().getLongExtra("TargetDateKey", -1);

        if (this.selectedMgmtMode != -1)
        {
            prefs.setCostMgmtMode(this.selectedMgmtMode);
        }

        if (this.selectedVolume != -1)
        {
            prefs.setCostDataVolume(this.selectedVolume);
        }

        if (this.selectedTargetMode != -1)
        {
            prefs.setCostTargetMode(this.selectedTargetMode);
        }

        if (this.selectedTariff != -1)
        {
            prefs.setCostTariffRate(this.selectedTariff);
        }

        if (this.selectedTarget != -1)
        {
            prefs.setCostTargetSpend(this.selectedTarget);
        }

        // The start date is set to now only when an end date was supplied, so both change
        // together.
        if (this.selectedDate != -1)
        {
            prefs.setCostEndDate(this.selectedDate);
            prefs.setCostStartDate(new Date().getTime());
        }

        // Ends the bulk update begun above.
        prefs.finishBulkUpdate();
    }
}
