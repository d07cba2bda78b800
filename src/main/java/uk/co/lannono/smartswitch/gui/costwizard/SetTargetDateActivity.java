/*
 * Last input step of both target paths. The enteredDate Calendar is the one piece of shared state:
 * onCreate fills it from the intent or from the current time, only the date and time picker
 * callbacks change it, and updateDisplay redraws the screen after each change. Buttons open the
 * pickers through the managed showDialog mechanism, validation rejects a moment before now, and
 * the moment is passed on as epoch milliseconds to ManagedCostConclusionActivity. The back target
 * and the step number both depend on the SelectedTargetModeIndex extra, which tells whether the
 * bandwidth step or the price step came before.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;

/*
 * Prompt the user with a date and time picker, defaulting to one day and one
 * minute from now.
 */

public class SetTargetDateActivity extends AbstractCostActivity {

	/**
	 * Epoch milliseconds stored as a long; -1 means no value was passed in.
	 */
	public static final String BUNDLE_TARGET_DATE_KEY = "TargetDateKey";
	
	private static final String TIME_FORMAT = "HH:mm";
	private static final String DATE_FORMAT = "MMM d";
	
	/**
	 * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them to tell the two
	 * pickers apart.
	 */
	private static final int TIME_DIALOG_ID = 0;
	private static final int DATE_DIALOG_ID = 1;

	/**
	 * The chosen target moment, changed in place by both picker listeners, so every reader sees
	 * the latest choice.
	 */
	private Calendar enteredDate;

	@Override
	protected int getLayoutID() {
		return R.layout.cost_wizard_target_date;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prepareBackButton();
        prepareNextButton();

        long readDate = getIntent().getLongExtra(BUNDLE_TARGET_DATE_KEY, -1);
        if (readDate != -1) {
        	Date d = new Date(readDate);
        	enteredDate = Calendar.getInstance();
        	enteredDate.setTime(d);
        } else {
        	enteredDate = Calendar.getInstance();
            // Seconds and milliseconds keep the current time's values, and later picker edits
            // leave them as they are.
            enteredDate.add(Calendar.DAY_OF_MONTH, 1);
            enteredDate.add(Calendar.MINUTE, 1);
        }

        Button pickDate = (Button) findViewById(R.id.date_set_button);
        pickDate.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
             
        });

        Button pickTime = (Button) findViewById(R.id.time_set_button);
        pickTime.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
			public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        updateDisplay();
        
	}
	
	/**
	 * Works out the duration label again before formatting, so the from-now text matches the time
	 * of this call, not the time of the last picker change.
	 */
	private void updateDisplay() {
    	updateDurationField();

    	TextView timeTV = (TextView)findViewById(R.id.time_text);
    	TextView dateTV = (TextView)findViewById(R.id.date_text);
    	
    	// Both patterns use the default locale; HH gives a 24-hour clock, while the time picker
    	// below opens in 12-hour mode.
    	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    	SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
    	
    	dateTV.setText(dateFormat.format(enteredDate.getTime()));
    	timeTV.setText(timeFormat.format(enteredDate.getTime()));
	}
	
	@Override
	protected List<String> getValidityProblems() {
		// Check whether the date is in the future
		Calendar now = Calendar.getInstance();
		// Only a negative difference is rejected, so a moment equal to now passes. A time picked
		// within the current minute can still fail if its leftover seconds are already past.
		if (enteredDate.getTimeInMillis() - now.getTimeInMillis() < 0) {
			ArrayList<String> results = new ArrayList<String>();
			results.add("Date/time is in the past");
			return results;
		}
		// Returns null rather than an empty list when nothing is wrong.
		return null;
	}
	
	private void updateDurationField() {
		// Calculate the time between date given and now
		Calendar now = Calendar.getInstance();
		
		// Example: with the default of one day and one minute ahead, msec is about 86,460,000 when
		// the screen opens.
		long msec = enteredDate.getTimeInMillis() - now.getTimeInMillis();
		
		TextView durationTV = (TextView)findViewById(R.id.duration_text);
		TextView thisIsTV = (TextView)findViewById(R.id.this_is_label);
		TextView fromNowTV = (TextView)findViewById(R.id.from_now_label);

		if (msec < 0) {
			thisIsTV.setText("This is in the past!");
			durationTV.setVisibility(View.INVISIBLE);
			fromNowTV.setVisibility(View.INVISIBLE);
		} else {
			thisIsTV.setText("This is");
			durationTV.setVisibility(View.VISIBLE);
			fromNowTV.setVisibility(View.VISIBLE);
			String durationText = MathAndStringUtils.getTextDurationFromMsec(msec);
			durationTV.setText(durationText);
		}
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void putStateInIntent(Intent targetIntent) {
		// Uses the same epoch-millisecond form that onCreate reads back under this key.
		targetIntent.putExtra(BUNDLE_TARGET_DATE_KEY, enteredDate.getTime().getTime());
	}
	
	@Override
	protected Class<?> getBackActivityClass() {
		// The value is compared with enum ordinals, so reordering CostTargetOption would change
		// which earlier screen is chosen.
		int targetMode = getIntent().getIntExtra("SelectedTargetModeIndex", -1);
		
		if (targetMode == CostManagementConstants.CostTargetOption.BANDWIDTH.ordinal()) {
			return SetTargetBandwidthActivity.class;
		} else if (targetMode == CostManagementConstants.CostTargetOption.PRICE.ordinal()) {
			return SetTargetCostActivity.class;
		} else {
			// Any other value, including the -1 default, gives no back activity.
			return null;
		}
	}
	
	@Override
	protected Class<?> getNextActivityClass() {
		return ManagedCostConclusionActivity.class;
	}

    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	// Only the hour and minute change; the date already in enteredDate is kept.
        	enteredDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        	enteredDate.set(Calendar.MINUTE, minute);
            updateDisplay();
        }
    };
    
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	// DatePicker months start at zero like Calendar.MONTH, so monthOfYear is stored
        	// without adjustment.
        	enteredDate.set(Calendar.YEAR, year);
        	enteredDate.set(Calendar.MONTH, monthOfYear);
        	enteredDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay();
        }
    };
    
	@SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this only the first time each id is shown and then reuses the dialog,
        // so the starting values here come from enteredDate at that first showing.
        switch (id) {
        case TIME_DIALOG_ID:
            // Passing false opens the picker with a 12-hour clock.
            return new TimePickerDialog(this,
                    timeSetListener, enteredDate.get(Calendar.HOUR_OF_DAY),
                    enteredDate.get(Calendar.MINUTE), false);
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        dateSetListener,
                        enteredDate.get(Calendar.YEAR),
                        enteredDate.get(Calendar.MONTH),
                        enteredDate.get(Calendar.DAY_OF_MONTH));
        }
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog; setting the picker again from enteredDate
        // stops a reused picker from showing the values of an earlier opening.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TIME_DIALOG_ID:
            ((TimePickerDialog) dialog).updateTime(
                enteredDate.get(Calendar.HOUR_OF_DAY), enteredDate.get(Calendar.MINUTE));
            break;
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(enteredDate.get(Calendar.YEAR),
                        enteredDate.get(Calendar.MONTH),
                        enteredDate.get(Calendar.DAY_OF_MONTH));
            break;
        }
    }
    
	@Override
	protected String getTitleText() {
		return "Your Target Period";
	}
	
	@Override
	protected int getStepNumber() {
		// Returns -1 if the target mode chosen earlier can't be found
		int targetMode = getIntent().getIntExtra("SelectedTargetModeIndex", -1);
		// On the bandwidth path, the bandwidth step is step 3 and comes just before this screen;
		// the price path adds the tariff step (3) and the target cost step (4) first.
		if (targetMode == CostManagementConstants.CostTargetOption.BANDWIDTH.ordinal()) {
			return 4;
		} else if (targetMode == CostManagementConstants.CostTargetOption.PRICE.ordinal()) {
			return 5;
		} else {
			return -1;
		}
	}
	
}
