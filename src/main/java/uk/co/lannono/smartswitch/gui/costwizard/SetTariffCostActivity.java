/*
 * Third step of the price path. A PriceView labelled per MB takes the tariff's cost per megabyte,
 * filled from the incoming intent or from the stored tariff rate. The value is checked to be above
 * zero and passed as a float under BUNDLE_TARIFF_PRICE_KEY to SetTargetCostActivity, whose data
 * volume estimate divides by it.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.android.PriceView;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/*
 * Prompt the user for the per-megabyte price of the tariff they are currently on,
 * defaulting to the stored tariff rate.
 */

public class SetTariffCostActivity extends AbstractCostActivity {

	/**
	 * Also read by SetTargetCostActivity.updateDataVolume, which shows a missing or zero value as
	 * unlimited data.
	 */
	public static final String BUNDLE_TARIFF_PRICE_KEY = "TariffPriceKey";

	@Override
	protected int getLayoutID() {
		return R.layout.cost_wizard_tariff_cost;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PriceView priceView = (PriceView)findViewById(R.id.price_field);

		Intent intent = getIntent();
		// -1 marks the extra as absent; only that exact value falls back to the stored rate.
		float tariffCost = intent.getFloatExtra(BUNDLE_TARIFF_PRICE_KEY, -1);
		
		if (tariffCost == -1) {
			tariffCost = PrefsManager.getPrefs().getCostTariffRate();
		}
        
        prepareBackButton();
        prepareNextButton();
        
        CurrencyChoiceClass.CurrencyChoice currency = PrefsManager.getPrefs().getCurrencyChoice();
        priceView.setCurrencyUnit(currency.getSymbol());
        priceView.setCurrencySeparator(currency.getSeparator());
        priceView.setPriceSuffix("per MB");
		// Set after the currency symbol, separator and suffix are in place.
		priceView.setPrice(tariffCost);

	}

	@Override
	protected List<String> getValidityProblems() {
		List<String> results = new ArrayList<String>();
		PriceView priceView = (PriceView)findViewById(R.id.price_field);
		// Zero is rejected as well as negatives; a zero rate would show as Unlimited on the next
		// step.
		if (priceView.getPrice() <= 0) {
			results.add("Price must be a positive number");
		}
		return results;
	}
	
	@Override
	protected void putStateInIntent(Intent targetIntent) {
		PriceView priceView = (PriceView)findViewById(R.id.price_field);
		targetIntent.putExtra(BUNDLE_TARIFF_PRICE_KEY, priceView.getPrice());
	}
	
	@Override
	protected Class<?> getBackActivityClass() {
		return ChooseCostTargetActivity.class;
	}
	
	@Override
	protected Class<?> getNextActivityClass() {
		return SetTargetCostActivity.class;
	}
	
	@Override
	protected String getTitleText() {
		return "Your Tariff";
	}
	
	@Override
	protected int getStepNumber() {
		// Shares step 3 with SetTargetBandwidthActivity, since both follow
		// ChooseCostTargetActivity on separate paths.
		return 3;
	}
	
}
