/*
 * Builds the first power screen, whose next hook leads to AdvancedViewPowerInfoDialog2 and whose
 * back hook leads to AdvancedViewPowerInfoDialog3. A fresh PowerHelper supplies the elapsed and
 * total managed time for the time bar and the current battery level for the battery bar. It also
 * supplies the target end time for the aim text. While the device is charging, the estimate is
 * replaced by a neutral message and a white bar; otherwise the helper's verdict sets the text and
 * colours.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.android.CustomProgressBar;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;

public class AdvancedViewPowerInfoDialog1 extends AbstractAdvancedPowerInfoDialog
{
    public AdvancedViewPowerInfoDialog1()
    {
        super(1);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.widget_powerinfo_1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SmartSwitchApp rokeApp = (SmartSwitchApp)getApplicationContext();
        PowerHelper helper = new PowerHelper(rokeApp);

        CustomProgressBar timePB = (CustomProgressBar)findViewById(R.id.timeProgBar);
        // Uses the same fractional ratio as the cost screens: 3 hours into a 12-hour span gives
        // 25.0. A zero span gives NaN or Infinity rather than an exception.
        double timeRatio = (double)helper.getTimeManaging() / (double)helper.getManagedTimespan();
        timePB.setProgress(100.0 * timeRatio);

        CustomProgressBar batteryPB = (CustomProgressBar)findViewById(R.id.batteryProgBar);
        // The level is passed straight to the bar without scaling, unlike the time ratio above.
        batteryPB.setProgress(helper.getCurrentBatteryLevel());
        
        TextView aimTV = (TextView)findViewById(R.id.aim_text);
        SimpleDateFormat formatter;
        // The target end is the helper's start time plus the managed span, in epoch milliseconds.
        Date aimEndDate = new Date(helper.getStartTime() + helper.getManagedTimespan());
        // This is negative once the target has passed, which picks the time-only format below. For
        // example, a target 2 hours away (7,200,000 ms) falls under the 86,340,000 ms threshold
        // and shows only hours and minutes.
        long aimDelta = aimEndDate.getTime() - (new Date()).getTime(); 

        // Show the date as well when the target is at least 23h59m away
        if(aimDelta >= 86340000)
            formatter = new SimpleDateFormat("MMM dd, HH:mm");
        else
            formatter = new SimpleDateFormat("HH:mm");

        aimTV.setText("Last to " + formatter.format(aimEndDate));
        
        TextView expectedTV = (TextView)findViewById(R.id.expected_text);
        PowerHelper.PowerTargetExpectedResult result = helper.getResult();
        // Charging is checked after the verdict is fetched, so the verdict is still worked out but
        // goes unused while charging.
        if(rokeApp.getInputManager().getServiceInputManager().isCharging())
        {
            expectedTV.setText("No Estimation Whilst Charging");
            expectedTV.setTextColor(Color.WHITE);
            batteryPB.setBarColour(Color.WHITE);
        }
        else
        {
            // There is no default branch, so a value without a case here keeps the layout's text
            // and bar colours.
            switch(result)
            {
                case SUCCESS:
                    expectedTV.setText("Power OK");
                    expectedTV.setTextColor(SUCCESS_TEXT_COL);
                    batteryPB.setBarColour(SUCCESS_BAR_COL);
                    break;
                case WARN_LOW:
                    expectedTV.setText("Usage High\nApproaching Max. Rate");
                    expectedTV.setTextColor(WARN_LOW_TEXT_COL);
                    batteryPB.setBarColour(WARN_LOW_BAR_COL);
                    break;
                case WARN_HIGH:
                    expectedTV.setText("Rate Too High!\nReduce Your Usage");
                    expectedTV.setTextColor(WARN_HIGH_TEXT_COL);
                    batteryPB.setBarColour(WARN_HIGH_BAR_COL);
                    break;
                case FAILURE:
                    expectedTV.setText("Failure: Out Of Power");
                    expectedTV.setTextColor(FAIL_TEXT_COL);
                    batteryPB.setBarColour(FAIL_BAR_COL);
                    break;
            }
        }
    }

    @Override
    Class<?> getBackActivity()
    {
        // Back from the first power screen goes to the third.
        return AdvancedViewPowerInfoDialog3.class;
    }

    @Override
    Class<?> getNextActivity()
    {
        return AdvancedViewPowerInfoDialog2.class;
    }
}
