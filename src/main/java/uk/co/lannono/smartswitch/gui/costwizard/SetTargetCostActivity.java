/*
 * Fourth step of the price path: a PriceView holds the most the user wants to spend, filled from
 * the intent or from the stored target spend. Each price change works out how many megabytes that
 * spend buys at the per-megabyte tariff carried in this activity's intent from
 * SetTariffCostActivity. The chosen price is checked to be positive and passed on as a float under
 * BUNDLE_TARGET_PRICE_KEY to SetTargetDateActivity.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.android.PriceView;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/*
 * Prompt the user to choose the maximum amount they want to spend in the period
 * before the target date, defaulting to the stored target spend, and show the
 * data volume that amount buys at the chosen tariff.
 */

public class SetTargetCostActivity extends AbstractCostActivity {

	public static final String BUNDLE_TARGET_PRICE_KEY = "TargetPriceKey";
	
	@Override
	protected int getLayoutID() {
		return R.layout.cost_wizard_target_cost;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final PriceView priceView = (PriceView)findViewById(R.id.price_field);
        
        prepareBackButton();
        prepareNextButton();
        
        // Keeps the megabyte label in step with the field as the user edits the price.
        priceView.addPriceListener(new PriceView.PriceListener() {
			@Override
			public void priceChanged(float price) {
				updateDataVolume();	
			}
        });

        // A float extra that defaults to -1; only an exact -1 counts as absent and is replaced by
        // the stored spend.
        float targetCost = getIntent().getFloatExtra(BUNDLE_TARGET_PRICE_KEY, -1);
        
        if (targetCost == -1) {
        	targetCost = PrefsManager.getPrefs().getCostTargetSpend();
        }
        
        priceView.setPrice(targetCost);

        CurrencyChoiceClass.CurrencyChoice currency = PrefsManager.getPrefs().getCurrencyChoice();
        priceView.setCurrencyUnit(currency.getSymbol());
        priceView.setCurrencySeparator(currency.getSeparator());

        // Called directly so the label is filled once the price and currency are set, whether or
        // not setPrice told the listener.
        updateDataVolume();
	}
    
	@Override
	protected List<String> getValidityProblems() {
		List<String> results = new ArrayList<String>();
		PriceView priceView = (PriceView)findViewById(R.id.price_field);
		
		if (priceView.getPrice() <= 0) {
			results.add("Price must be a positive number");
		}
		return results;
	}
	
	@Override
	protected void putStateInIntent(Intent targetIntent) {
		PriceView priceView = (PriceView)findViewById(R.id.price_field);
		targetIntent.putExtra(BUNDLE_TARGET_PRICE_KEY, priceView.getPrice());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void updateDataVolume() {
		// A missing tariff extra reads as 0, which the branch below shows as Unlimited instead of
		// dividing by zero.
		float tariffCost = getIntent().getFloatExtra(SetTariffCostActivity.BUNDLE_TARIFF_PRICE_KEY, 0);
		
		final TextView dataTotalView = (TextView)findViewById(R.id.TargetDataText);
		PriceView priceView = (PriceView)findViewById(R.id.price_field);
		
		if (tariffCost <= 0) {
			dataTotalView.setText("Unlimited");
		} else {
			// Divided as floats, as the conclusion does, so 5.00 at 0.10 shows the 50MB it stores.
			float price = priceView.getPrice();
			// The division happens in float and the result is then widened to double.
			double dataTotal = price / tariffCost;
			// Fewer decimals are shown as the volume grows: 0.05 at 0.10 gives 0.5, shown as
			// 0.50MB; 3.00 at 0.40 gives 7.5, shown as 7.5MB; 49.99 would be cut by the int cast
			// to 49MB. String.format uses the default locale, so the decimal mark can be a comma.
			String output;
			if (dataTotal < 1) {
				output = String.format("%.2f", dataTotal);
			} else if (dataTotal < 10) {
				output = String.format("%.1f", dataTotal);
			} else {
				output = Integer.toString((int) dataTotal);
			}
			dataTotalView.setText(output + "MB");
		}
	}
	
	@Override
	protected Class<?> getBackActivityClass() {
		return SetTariffCostActivity.class;
	}
	
	@Override
	protected Class<?> getNextActivityClass() {
		return SetTargetDateActivity.class;
	}
	
	@Override
	protected String getTitleText() {
		return "Your Target Cost";
	}
	
	@Override
	protected int getStepNumber() {
		return 4;
	}
	
}
