/*
 * Builds the second power screen: the start, now, aim and expected end times, plus the battery
 * level at start and now. A fresh PowerHelper supplies the timestamps and levels, and all four
 * dates share one "MMM dd, HH:mm" format. The aim time is the start time plus the managed span.
 * While the device is charging, the expected end and its title are hidden; otherwise the expected
 * time is shown and coloured by the helper's verdict.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;

public class AdvancedViewPowerInfoDialog2 extends AbstractAdvancedPowerInfoDialog
{
    public AdvancedViewPowerInfoDialog2()
    {
        super(2);
    }
    
    @Override
    protected int getLayout()
    {
        return R.layout.widget_powerinfo_2;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SmartSwitchApp rokeApp = (SmartSwitchApp)getApplicationContext(); 
        PowerHelper helper = new PowerHelper(rokeApp);
        
        TextView startBatTV = (TextView)findViewById(R.id.start_level);
        TextView startTimeTV = (TextView)findViewById(R.id.start_datetime);

        TextView nowBatTV = (TextView)findViewById(R.id.now_level);
        TextView nowTimeTV = (TextView)findViewById(R.id.now_datetime);

        TextView aimTV = (TextView)findViewById(R.id.aim_text);
        TextView expectedTV = (TextView)findViewById(R.id.expected_text);
        TextView expectedTitleTV = (TextView)findViewById(R.id.expected_title_text);
        
        Date startDate = new Date(helper.getStartTime());
        Date nowDate = new Date();
        // Matches the aim end shown on the first power screen: start time plus managed span.
        Date aimDate = new Date(helper.getStartTime() + helper.getManagedTimespan());
        // Built even while charging, though it is only shown in the not-charging branch.
        Date expectedDate = new Date(helper.getExpectedEndMsec());
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm");
        
        startTimeTV.setText(dateFormat.format(startDate));
        nowTimeTV.setText(dateFormat.format(nowDate));
        aimTV.setText(dateFormat.format(aimDate));
        // The percent sign is added here; the helper's level is shown as it comes.
        startBatTV.setText(helper.getBatteryLevelAtStart() + "%");
        nowBatTV.setText(helper.getCurrentBatteryLevel() + "%");
        
        if(rokeApp.getInputManager().getServiceInputManager().isCharging())
        {
            // GONE takes the views out of the layout, so no blank space is left where they were.
            expectedTV.setVisibility(View.GONE);
            expectedTitleTV.setVisibility(View.GONE);
        }
        else
        {
            // Set explicitly rather than left to the layout default, so both views show whenever
            // the device is not charging.
            expectedTV.setVisibility(View.VISIBLE);
            expectedTitleTV.setVisibility(View.VISIBLE);
            expectedTV.setText(dateFormat.format(expectedDate));
            
            PowerHelper.PowerTargetExpectedResult result = helper.getResult();
            // White means no verdict case matched, and the expected text then keeps its layout
            // colour. Only the expected time is coloured; the start, now and aim fields stay
            // neutral.
            int colourToApply = Color.WHITE;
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
                expectedTV.setTextColor(colourToApply);
        }
    }

    @Override
    Class<?> getBackActivity()
    {
        return AdvancedViewPowerInfoDialog1.class;
    }

    @Override
    Class<?> getNextActivity()
    {
        // Next from the second power screen goes to AdvancedViewPowerInfoDialog3.
        return AdvancedViewPowerInfoDialog3.class;
    }
}
