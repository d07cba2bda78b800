package uk.co.lannono.smartswitch.gui.power;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TabHost;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;

public class PowerUsageTabDisplayActivity extends TabActivity {

	private static final String TAG = PowerUsageTabDisplayActivity.class
			.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		SSLogger.verbose(TAG, "OnCreate");
		super.onCreate(savedInstanceState);

		final FrameLayout view = new FrameLayout(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		// Create tabHost
		final TabHost tabHost = getTabHost();
		try {
			// Create the Tabspec; each tab's own tag is the id of its activity, so switching tabs
			// keeps both activities
			final TabHost.TabSpec sinceLastChargeTabSpec = tabHost.newTabSpec("sinceCharging");
			sinceLastChargeTabSpec.setIndicator("Since Charging", getResources()
					.getDrawable(R.drawable.tab_battery_icon));
			final TabHost.TabSpec allTimeTabSpec = tabHost.newTabSpec("allTime");
			allTimeTabSpec.setIndicator("All Time", getResources().getDrawable(
					R.drawable.tab_clock_icon));

			// Now we need to instantiate the Activities we want to Open into the
			// tabs
			final Intent sinceLastChargeIntent = new Intent(this,
					PowerUsageSinceLastChargeActivity.class);
			sinceLastChargeTabSpec.setContent(sinceLastChargeIntent);
			final Intent allTimeIntent = new Intent(this,
					PowerUsageAllTimeActivity.class);
			allTimeTabSpec.setContent(allTimeIntent);

			// Adding the tabs to the tabHost
			tabHost.addTab(sinceLastChargeTabSpec);
			tabHost.addTab(allTimeTabSpec);

			setContentView(tabHost);
		} catch (final Exception e) {
			SSLogger.verbose(getClass().getSimpleName(), e.toString());
		}
	} // On Create ends here

	@Override
	protected void onStart() {
		super.onStart();
		SSLogger.verbose(TAG, "OnStart");
		SSLogger.verbose(TAG, "Intent: " + getIntent());
		// "tabIndex" is an optional extra. It is removed after use so that a later onStart with
		// the same intent does not switch away from the tab the user chose.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("tabIndex")) {
				SSLogger.verbose(TAG, "Setting Tab");
				final int tab = getIntent().getIntExtra("tabIndex", 0);
				getIntent().removeExtra("tabIndex");
				getTabHost().setCurrentTab(tab);
			}
		}
	}

}
