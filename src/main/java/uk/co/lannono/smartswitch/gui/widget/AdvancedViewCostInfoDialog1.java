/*
 * Builds the first of three cost screens, which the back and next hooks join into a loop with
 * AdvancedViewCostInfoDialog2 and AdvancedViewCostInfoDialog3. On creation it builds a fresh
 * CostHelper and reads the shared Prefs. It fills a time progress bar and a data progress bar, and
 * writes the aim text with a duration. It then sets the colours of the expected-result text and
 * the data bar from the helper's verdict. Nothing is kept between creations, so each visit works
 * out every figure again.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.lannono.android.CustomProgressBar;
import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;

public class AdvancedViewCostInfoDialog1 extends AbstractAdvancedCostInfoDialog
{
    public AdvancedViewCostInfoDialog1()
    {
        super(1);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.widget_costinfo_1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Prefs prefs = PrefsManager.getPrefs();
        
        SmartSwitchApp rokeApp = (SmartSwitchApp)getApplicationContext();
        CostHelper helper = new CostHelper(rokeApp);
        
        CustomProgressBar timePB = (CustomProgressBar)findViewById(R.id.timeProgBar);
        // The double casts keep the division fractional. For example, 6 hours managed out of a
        // 24-hour span gives 0.25 and a progress of 25.0. A zero span gives NaN or Infinity rather
        // than an exception.
        double timeRatio = (double)helper.getTimeManaging() / (double)helper.getManagedTimespan();
        timePB.setProgress(100.0 * timeRatio);
        
        CustomProgressBar dataPB = (CustomProgressBar)findViewById(R.id.dataProgBar);
        // Worked out here, but only applied to the bar after its custom display text has been set
        // below.
        double dataRatio = (double)helper.getDataUseWhileManaging() / (double)helper.getDesiredDataUse(); 
        
        TextView aimTV = (TextView)findViewById(R.id.aim_text);
        long elapsedTimespan = helper.getManagedTimespan();
        // The end point is the cost start date plus the managed span, and it goes to the duration
        // formatter together with the span.
        long endDate = prefs.getCostStartDate() + elapsedTimespan;
        String elapsedDisplayString = MathAndStringUtils.formatDurationAsEnglish(elapsedTimespan, endDate);
        aimTV.setText(helper.getAimDisplayText() + " " + elapsedDisplayString);
        
        // Monetary targets label the bar with money spent and others with data volume; the bar
        // position uses the same data ratio either way.
        if(helper.isMonetary())
            dataPB.setCustomDisplayText(helper.getCurrentSpend());
        else
            dataPB.setCustomDisplayText(helper.getCurrentVolume());
        
        dataPB.setProgress(100.0 * dataRatio);
        
        TextView expectedTV = (TextView)findViewById(R.id.expected_text);
        CostHelper.CostTargetExpectedResult result = helper.getResult();
        // There is no default branch, so any value without a case here keeps the text and bar
        // colours from the layout.
        switch(result)
        {
            case SUCCESS:
                expectedTV.setText("Costs OK");
                expectedTV.setTextColor(SUCCESS_TEXT_COL);
                dataPB.setBarColour(SUCCESS_BAR_COL);
                break;
            case WARN_LOW:
                expectedTV.setText("Usage High\nApproaching Max. Rate");
                expectedTV.setTextColor(WARN_LOW_TEXT_COL);
                dataPB.setBarColour(WARN_LOW_BAR_COL);
                break;
            case WARN_HIGH:
                expectedTV.setText("Rate Too High!\nReduce Your Usage");
                expectedTV.setTextColor(WARN_HIGH_TEXT_COL);
                dataPB.setBarColour(WARN_HIGH_BAR_COL);
                break;
            case FAILURE:
                expectedTV.setText("Failure: Cost Exceeded");
                expectedTV.setTextColor(FAIL_TEXT_COL);
                dataPB.setBarColour(FAIL_BAR_COL);
                break;
        }
    }

    @Override
    Class<?> getBackActivity()
    {
        // Back from the first screen wraps round to the third.
        return AdvancedViewCostInfoDialog3.class;
    }

    @Override
    Class<?> getNextActivity()
    {
        return AdvancedViewCostInfoDialog2.class;
    }
}
