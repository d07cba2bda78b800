/*
 * Third step of the cost wizard when a bandwidth target is chosen. onCreate fills an integer
 * megabyte field, getValidityProblems checks it, and putStateInIntent passes it on under
 * BUNDLE_BANDWIDTH_LIMIT_KEY. ChooseCostTargetActivity comes before this step and
 * SetTargetDateActivity after it.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/*
 * Prompt the user for the amount of bandwidth they expect to use in the period
 * before the target date, defaulting to the stored target volume.
 */

public class SetTargetBandwidthActivity extends AbstractCostActivity {

	/**
	 * Intent extra that holds the target in whole megabytes as an int; onCreate reads it and
	 * putStateInIntent writes it.
	 */
	public static final String BUNDLE_BANDWIDTH_LIMIT_KEY = "TariffBandwidthKey";
	
	@Override
	protected int getLayoutID() {
		return R.layout.cost_wizard_target_bwidth;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prepareBackButton();
        prepareNextButton();

		Intent intent = getIntent();
		// -1 marks a missing extra, so an intent without this key falls back to the stored
		// preference below.
		int selectedBW = intent.getIntExtra(BUNDLE_BANDWIDTH_LIMIT_KEY, -1);
		
		if (selectedBW == -1) {
			// Default to the stored target volume, converted to megabytes
			long bytes = PrefsManager.getPrefs().getCostDataVolume();
			// The division is done as a double before rounding, so a stored volume worth 2.5
			// megabytes shows as 3 rather than being cut down to 2.
			long meg = Math.round((((double)bytes) / MathAndStringUtils.BYTES_IN_A_MEGABYTE));
			selectedBW = (int)meg;
		}
		
		EditText et = (EditText)findViewById(R.id.bandwidth_field);
		et.setText(Integer.toString(selectedBW));
		
    }
	
	@Override
	protected List<String> getValidityProblems() {
		EditText et = (EditText)findViewById(R.id.bandwidth_field);
		String bwString = et.getText().toString();
		
		ArrayList<String> results = new ArrayList<String>();
		
		// Each check adds a message instead of throwing; an empty list means the field holds a
		// positive int.
		if (bwString == null || bwString.length() == 0) {
			results.add("No volume entered");
		} else {
			try {
				// Text outside the int range, such as a decimal or a very long number, ends up in
				// the NumberFormatException branch.
				int volume = Integer.parseInt(bwString);

				if (volume <= 0) {
					results.add("Volume must be a positive number");
				}
				
			} catch (NumberFormatException e) {
				results.add("Volume is not numeric");
			}
		}
		
		return results;
	}
	
	@Override
	protected void putStateInIntent(Intent targetIntent) {
		EditText et = (EditText)findViewById(R.id.bandwidth_field);		
		// Integer.parseInt throws here on any text that getValidityProblems reports as empty or
		// not numeric.
		targetIntent.putExtra(BUNDLE_BANDWIDTH_LIMIT_KEY, Integer.parseInt(et.getText().toString()));
	}
	
	@Override
	protected Class<?> getBackActivityClass() {
		return ChooseCostTargetActivity.class;
	}
	
	@Override
	protected Class<?> getNextActivityClass() {
		return SetTargetDateActivity.class;
	}
	
	@Override
	protected String getTitleText() {
		return "Your Target Volume";
	}
	
	@Override
	protected int getStepNumber() {
		return 3;
	}
	
}
