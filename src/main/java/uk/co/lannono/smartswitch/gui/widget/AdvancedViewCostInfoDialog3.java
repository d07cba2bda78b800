/*
 * Builds the third cost screen. It shows the start and end of the cost period, read from Prefs as
 * millisecond timestamps, and the current moment. Each is split into a date field and an
 * hour-and-minute field. No helper is needed, only the two stored timestamps and the system clock.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

public class AdvancedViewCostInfoDialog3 extends AbstractAdvancedCostInfoDialog
{
    public AdvancedViewCostInfoDialog3()
    {
        super(3);
    }
    
    @Override
    protected int getLayout()
    {
        return R.layout.widget_costinfo_3;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
        Prefs prefs = PrefsManager.getPrefs();
        
        TextView startDateTV = (TextView)findViewById(R.id.start_date);
        TextView startTimeTV = (TextView)findViewById(R.id.start_time);
        
        TextView endDateTV = (TextView)findViewById(R.id.end_date);
        TextView endTimeTV = (TextView)findViewById(R.id.end_time);
        
        TextView nowDateTV = (TextView)findViewById(R.id.now_date);
        TextView nowTimeTV = (TextView)findViewById(R.id.now_time);
        
        // Prefs holds both bounds as epoch milliseconds, which Date wraps without conversion.
        Date startDate = new Date(prefs.getCostStartDate());
        Date endDate = new Date(prefs.getCostEndDate());
        // The current time is taken once at creation, so the shown time does not update while the
        // screen is open.
        Date now = new Date();
        
        // Both formats use the device's default locale and time zone. The day is not zero-padded,
        // and the time uses a 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
        SimpleDateFormat hoursMinsFormat = new SimpleDateFormat("HH:mm");
        
        //Set the from-to values
        startDateTV.setText(dateFormat.format(startDate));
        startTimeTV.setText(hoursMinsFormat.format(startDate));
        
        endDateTV.setText(dateFormat.format(endDate));
        endTimeTV.setText(hoursMinsFormat.format(endDate));
        
        //Set the now value
        nowDateTV.setText(dateFormat.format(now));
        nowTimeTV.setText(hoursMinsFormat.format(now));
    }

    @Override
    Class<?> getBackActivity()
    {
        return AdvancedViewCostInfoDialog2.class;
    }

    @Override
    Class<?> getNextActivity()
    {
        // Next from the third screen wraps round to the first.
        return AdvancedViewCostInfoDialog1.class;
    }
    
    
}
