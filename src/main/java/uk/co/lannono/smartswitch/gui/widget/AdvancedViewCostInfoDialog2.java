/*
 * Builds the second cost screen, which sets the target beside actual usage as hourly rates and as
 * totals. A fresh CostHelper supplies the desired and actual MB-per-hour rates and the aim,
 * current and expected volumes. For monetary targets it also supplies the matching spends, which
 * are shown first with the volume in brackets after them. The helper's verdict then picks one
 * colour for the actual and expected fields, while the aim fields keep their layout colour.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;

public class AdvancedViewCostInfoDialog2 extends AbstractAdvancedCostInfoDialog
{
    public AdvancedViewCostInfoDialog2()
    {
        super(2);
    }
    
    @Override
    protected int getLayout()
    {
        return R.layout.widget_costinfo_2;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SmartSwitchApp rokeApp = (SmartSwitchApp)getApplicationContext();
        CostHelper costHelper = new CostHelper(rokeApp);
        
        TextView aimRateTV = (TextView)findViewById(R.id.aim_rate_text);
        TextView aimTotalTV = (TextView)findViewById(R.id.aim_total_text);

        TextView actualRateTV = (TextView)findViewById(R.id.actual_rate_text);
        TextView actualTotalTV = (TextView)findViewById(R.id.actual_total_text);

        TextView expectedTV = (TextView)findViewById(R.id.expected_text);
        
        double desiredMBPH = costHelper.getDesiredRateMBPerHour();
        // VOLUME_FORMAT comes from the base class; the unit suffix is added here, not by the
        // format.
        String desiredRateText = VOLUME_FORMAT.format(desiredMBPH) + " MB/hr";
        aimRateTV.setText(desiredRateText);
        
        double actualMBPH = costHelper.getActualRateMBPerHour();
        String actualRateText = VOLUME_FORMAT.format(actualMBPH) + " MB/hr";
        actualRateTV.setText(actualRateText);
        
        String aimTotal = costHelper.getAimVolume();
        String actualTotal = costHelper.getCurrentVolume();
        String expectedTotal = costHelper.getExpectedVolume();

        // Each total becomes "spend (volume)", so monetary targets still show the data volume
        // behind the money figure.
        if(costHelper.isMonetary())
        {
            aimTotal = costHelper.getAimSpend() + " (" + aimTotal + ")";
            actualTotal = costHelper.getCurrentSpend() + " (" + actualTotal + ")";
            expectedTotal = costHelper.getExpectedSpend() + " (" + expectedTotal + ")";
        }

        expectedTV.setText(expectedTotal);
        actualTotalTV.setText(actualTotal);
        aimTotalTV.setText(aimTotal);
        
        // White marks that no verdict case matched, and the check below then leaves the layout
        // colours untouched.
        int colourToApply = Color.WHITE;
        CostHelper.CostTargetExpectedResult result = costHelper.getResult();
        switch(result)
        {
            case SUCCESS:
                colourToApply = SUCCESS_TEXT_COL;
                break;
            case WARN_LOW:
                colourToApply = WARN_LOW_TEXT_COL;
                break;
            case WARN_HIGH:
                colourToApply = WARN_HIGH_TEXT_COL;
                break;
            case FAILURE:
                colourToApply = FAIL_TEXT_COL;
                break;
        }
        
        if(colourToApply != Color.WHITE)
        {
            // Only the actual and expected values get the colour; the aim rate and aim total stay
            // neutral.
            actualRateTV.setTextColor(colourToApply);
            actualTotalTV.setTextColor(colourToApply);
            expectedTV.setTextColor(colourToApply);
        }
    }

    @Override
    Class<?> getBackActivity()
    {
        return AdvancedViewCostInfoDialog1.class;
    }

    @Override
    Class<?> getNextActivity()
    {
        // Next from the second screen goes to the third, which wraps back to the first.
        return AdvancedViewCostInfoDialog3.class;
    }
}
