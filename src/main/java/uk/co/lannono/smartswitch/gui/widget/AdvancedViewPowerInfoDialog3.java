/*
 * Builds the third advanced power page from a PowerHelper: the target and approximate minimum
 * battery drain rates in percent per hour, and the measured rate. The measured rate is coloured by
 * the helper's expected-result verdict, or shown as not applicable while charging. Back and next
 * navigation lead to the second and first pages.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;

public class AdvancedViewPowerInfoDialog3 extends
        AbstractAdvancedPowerInfoDialog {

    public AdvancedViewPowerInfoDialog3() {
        super(3);
    }

    @Override
    protected int getLayout() {
        return R.layout.widget_powerinfo_3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmartSwitchApp app = (SmartSwitchApp) getApplicationContext();
        PowerHelper helper = new PowerHelper(app);

        TextView aimRateTV = (TextView) findViewById(R.id.aim_rate_text);
        TextView actualRateTV = (TextView) findViewById(R.id.actual_rate_text);
        TextView minRateTV = (TextView) findViewById(R.id.min_rate_text);

        // Shared suffix appended to each of the three formatted rates.
        String percent = "% per hour";

        double rate = helper.getDesiredRatePerHour();
        aimRateTV.setText(VOLUME_FORMAT.format(rate)
                + percent);

        rate = helper.getMinimumUsageRatePerHour();
        // The minimum rate gets a leading "~" so it reads as an approximation, unlike the other
        // two rates.
        minRateTV.setText("~" + VOLUME_FORMAT.format(rate)
                + percent);

        boolean charging = app.getInputManager().getServiceInputManager()
                .isCharging();
        // While charging, the measured rate is neither computed nor judged, and the text is reset
        // to plain white instead of a result colour.
        if (charging) {
            actualRateTV.setText("N/A - Charging");
            actualRateTV.setTextColor(Color.WHITE);
        } else {
            rate = helper.getActualRatePerHour();
            actualRateTV.setText(VOLUME_FORMAT.format(rate)
                    + percent);

            PowerHelper.PowerTargetExpectedResult result = helper.getResult();
            // A value of -1 means no colour was chosen. Any result the four cases below don't
            // match leaves the text colour as the layout set it.
            int col = -1;
            switch (result) {
            case SUCCESS:
                col = AbstractAdvancedInfoDialog.SUCCESS_TEXT_COL;
                break;
            case WARN_LOW:
                col = AbstractAdvancedInfoDialog.WARN_LOW_TEXT_COL;
                break;
            case WARN_HIGH:
                col = AbstractAdvancedInfoDialog.WARN_HIGH_TEXT_COL;
                break;
            case FAILURE:
                col = AbstractAdvancedInfoDialog.FAIL_TEXT_COL;
                break;
            default:
                break;
            }
            if (col != -1) {
                actualRateTV.setTextColor(col);
            }
        }
    }

    /**
     * Back goes to the second page.
     */
    @Override
    Class<?> getBackActivity() {
        return AdvancedViewPowerInfoDialog2.class;
    }

    /**
     * Next wraps round to the first page rather than moving forward.
     */
    @Override
    Class<?> getNextActivity() {
        return AdvancedViewPowerInfoDialog1.class;
    }
}
