/*
 * Shows battery and hardware statistics over the whole recorded history. onCreate waits on the
 * data usage and hardware connections; once the base class reports the service ready,
 * fetchDataThenUpdateUI reads the battery pattern and the hardware pattern from time 0 to now into
 * fields. It then posts updateUI through a Handler. updateUI writes these fields into the shared
 * power_usage layout, keeping no-data text until a battery pattern exists.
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
 * Provides UI to display battery usage statistics since record began
 * 
 */
public class PowerUsageAllTimeActivity extends AbstractPowerUsageActivity {

	/**
	 * Built with the activity, so it is tied to that thread's looper; posted updateUI calls run
	 * there even when the fetch comes from a service callback.
	 */
	private final Handler updateHandler = new Handler();

	/**
	 * Null until the first successful fetch, which is why updateUI starts with the no-data branch.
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
		title.setText("Since Records Began");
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
			// Both fields are set before the post; if either remote call throws, nothing is posted
			// and the views keep their old text until the next fetch.
			powerUsagePattern = bmsc.getUsagePattern();
			final long now = new Date().getTime();
			// A start of 0 is the epoch, so the range covers everything recorded up to the current
			// time.
			hardwareUsagePattern = hmsc.getUsagePattern(0, now);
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
		final TextView allTimeBatUseTV = (TextView) findViewById(R.id.text_batuse);
		final TextView allTimeLifetimeTV = (TextView) findViewById(R.id.text_lifetime);
		final TextView allTimeRemainingTV = (TextView) findViewById(R.id.text_remaining);
		final TextView allTimeRecTimeTV = (TextView) findViewById(R.id.text_rectime);

		// The hardware rows are only redrawn when a battery pattern exists; while it is null they
		// keep whatever they already show.
		if (powerUsagePattern == null) {
			allTimeBatUseTV.setText(UNKNOWN_BC_NO_DATA);
			allTimeLifetimeTV.setText(UNKNOWN_BC_NO_DATA);
			allTimeRemainingTV.setText(UNKNOWN_BC_NO_DATA);
			allTimeRecTimeTV.setText(UNKNOWN_BC_NO_DATA);
		} else {
			final double averageRate = powerUsagePattern
					.getAverageUsageRateSinceStart(); // in percent per msec
			updateAverageUsageField(allTimeBatUseTV, averageRate);

			final long lifetime = powerUsagePattern
					.getLifetimeBasedOnTotalUsage();
			updateDurationBasedField(allTimeLifetimeTV, lifetime);

			final long expiry = powerUsagePattern
					.getRemainingTimeBasedOnTotalUsage();
			updateDurationBasedField(allTimeRemainingTV, expiry);

			final long timespan = powerUsagePattern.getTimeSinceRecordStart();
			updateDurationBasedField(allTimeRecTimeTV, timespan);

			// May pass null if the hardware fetch returned nothing, which the base shows as
			// no-data text.
			updateHardwarePatternUI(hardwareUsagePattern);
		}
	}
}
