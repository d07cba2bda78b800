/*
 * Shows battery and hardware statistics for the period since the last charge. Its wiring matches
 * the all-time screen: onCreate waits on the data usage and hardware connections, and once ready
 * the fetch fills the pattern fields and posts updateUI through a Handler. The difference is the
 * hardware window, which is derived from the battery pattern's time since last charge. The battery
 * pattern therefore has to be read before the hardware query.
 */
package uk.co.lannono.smartswitch.gui.power;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.TextView;

import java.util.Date;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.PowerUsagePattern;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareUsagePattern;

/**
 * Provides UI to display Battery Statistics to the user
 * 
 */
public class PowerUsageSinceLastChargeActivity extends
		AbstractPowerUsageActivity {

	/**
	 * Tied to the creating thread's looper, so updateUI runs there after a fetch started from a
	 * binder callback.
	 */
	private final Handler updateHandler = new Handler();

	/**
	 * Also supplies the time since last charge that fixes the hardware window, so it is read
	 * first.
	 */
	private PowerUsagePattern powerUsagePattern = null;

	private HardwareUsagePattern hardwareUsagePattern = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.power_usage);
		final SmartSwitchApp app = (SmartSwitchApp) getApplication();
		final DataUsageMonitorServiceConnection dumsc = app
				.getHistoryManager().getDataUsageMonitorConnection();
		final HardwareMonitorServiceConnection hmsc = app.getHistoryManager()
				.getHardwareMonitorConnection();
		// Set up the callback to get service ready
		dumsc.addReadyListener(this);
		hmsc.addReadyListener(this);
		final TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("Since Last Charge");
	}

	@Override
	public void fetchDataThenUpdateUI() {

		final SmartSwitchApp app = (SmartSwitchApp) getApplication();
		final BatteryMonitorServiceConnection bmsc = app.getHistoryManager()
				.getBatteryMonitorConnection();
		final HardwareMonitorServiceConnection hmsc = app.getHistoryManager()
				.getHardwareMonitorConnection();
		try // "unexpected error occurred" handler
		{
			// Must come before the hardware query because the window start is computed from this
			// pattern.
			powerUsagePattern = bmsc.getUsagePattern();
			final long now = new Date().getTime();
			// For example, now = 10,000,000 ms with 3,600,000 ms since last charge gives a start
			// of 6,400,000, which is the last hour.
			final long lastChargeTime = now
					- powerUsagePattern.getTimeSinceLastCharge();
			hardwareUsagePattern = hmsc.getUsagePattern(lastChargeTime, now);
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					updateUI();
				}
			});
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateUI() {
		final TextView lastChargeBatUseTV = (TextView) findViewById(R.id.text_batuse);
		final TextView lastChargeLifetimeTV = (TextView) findViewById(R.id.text_lifetime);
		final TextView lastChargeRemainingTV = (TextView) findViewById(R.id.text_remaining);
		final TextView lastChargeRecTimeTV = (TextView) findViewById(R.id.text_rectime);

		// While this is null, the hardware rows are left as they are, because they are only drawn
		// in the else branch.
		if (powerUsagePattern == null) {
			lastChargeBatUseTV.setText(UNKNOWN_BC_NO_DATA);
			lastChargeLifetimeTV.setText(UNKNOWN_BC_NO_DATA);
			lastChargeRemainingTV.setText(UNKNOWN_BC_NO_DATA);
			lastChargeRecTimeTV.setText(UNKNOWN_BC_NO_DATA);
		} else {
			// Every value here comes from the last-charge variants, so all rows describe the same
			// period as the hardware window.
			final double averageRate = powerUsagePattern
					.getAverageUsageRateSinceLastCharge(); // in percent
			// per msec
			updateAverageUsageField(lastChargeBatUseTV, averageRate);

			final long lifetime = powerUsagePattern.getLifetimeBasedOnLastCharge();
			updateDurationBasedField(lastChargeLifetimeTV, lifetime);

			final long expiry = powerUsagePattern
					.getRemainingTimeBasedOnLastCharge();
			updateDurationBasedField(lastChargeRemainingTV, expiry);

			// The recorded-time row shows time since last charge here, not the whole record span.
			final long timespan = powerUsagePattern.getTimeSinceLastCharge();
			updateDurationBasedField(lastChargeRecTimeTV, timespan);

			updateHardwarePatternUI(hardwareUsagePattern);
		}
	}
}
