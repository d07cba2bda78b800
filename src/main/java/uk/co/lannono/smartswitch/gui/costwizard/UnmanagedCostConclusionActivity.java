/*
 * Conclusion screen for turning cost management off: it gives AbstractCostConclusionActivity a
 * title and a message, does nothing in performBehaviour, and as step 2 leads back to
 * ChooseCostMethodActivity.
 */
package uk.co.lannono.smartswitch.gui.costwizard;

/**
 * Confirmation screen shown when cost is no longer to be managed
 */
public class UnmanagedCostConclusionActivity extends
		AbstractCostConclusionActivity {

	@Override
	protected String getTitleText() {
		return "Unmanaged Cost Set";
	}

	@Override
	protected String getConclusionText() {
		return "Thank you. SmartSwitch will no longer manage cost until this option is reconfigured.";
	}

	@Override
	protected void performBehaviour() {
		 
	}

	@Override
	protected Class<?> getBackActivityClass() {
		return ChooseCostMethodActivity.class;
	}

	@Override
	protected int getStepNumber() {
		return 2;
	}
}
