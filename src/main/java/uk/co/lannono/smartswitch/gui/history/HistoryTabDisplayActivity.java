package uk.co.lannono.smartswitch.gui.history;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TabHost;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SSLogger;

/**
 * This class is the tab host that houses our History activities
 */
public class HistoryTabDisplayActivity extends TabActivity {

	/** The tag for this class */
	private static final String TAG = HistoryTabDisplayActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		SSLogger.verbose(TAG, "OnCreate");

		super.onCreate(savedInstanceState);

		// Create the view
		FrameLayout view = new FrameLayout(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		TabHost tabHost = getTabHost();
		try {
			// Each tab gets its own tag, which the tab host uses as the id of the tab's activity, so
			// switching tabs keeps both activities. onStart selects the tabs by index.
			TabHost.TabSpec batteryTabSpec = tabHost.newTabSpec("battery");
			batteryTabSpec.setIndicator("Battery", getResources().getDrawable(
					R.drawable.tab_battery_icon));
			Intent batteryIntent = new Intent(this,
					BatteryTrackingActivity.class);
			batteryTabSpec.setContent(batteryIntent);

			TabHost.TabSpec hardwareTabSpec = tabHost.newTabSpec("hardware");
			hardwareTabSpec.setIndicator("Hardware", getResources()
					.getDrawable(R.drawable.tab_hardware_icon));
			Intent hardwareIntent = new Intent(this,
					HardwareTrackingActivity.class);
			hardwareTabSpec.setContent(hardwareIntent);

			// Tab indexes follow the order of addTab: 0 is Battery, 1 is Hardware.
			tabHost.addTab(batteryTabSpec);
			tabHost.addTab(hardwareTabSpec);

			setContentView(tabHost);

		} catch (Exception e) {

			// Any failure while building the tabs is only logged, and the activity carries on.
			SSLogger.verbose(this.getClass().getSimpleName(), e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Call the super
		super.onStart();

		// Print a message
		SSLogger.verbose(TAG, "OnStart");
		SSLogger.verbose(TAG, "Intent: " + getIntent());

		// Switch to the requested tab, if one was passed in
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("tabIndex")) {
			SSLogger.verbose(TAG, "Setting Tab");
			int tab = getIntent().getIntExtra("tabIndex", 0);
			// Removing the extra after use stops a later onStart with the same intent from forcing
			// the tab back over the user's choice.
			getIntent().removeExtra("tabIndex");
			getTabHost().setCurrentTab(tab);
		}

	}
}
