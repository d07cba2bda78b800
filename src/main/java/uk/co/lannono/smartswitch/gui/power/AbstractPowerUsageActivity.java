/*
 * Shared base for the power usage screens: it formats battery rates and durations into text views
 * and links the screen to the battery monitor service. When a connection the screen waits on calls
 * serviceReady, the current state is painted, a callback is registered with the battery monitor
 * connection and the subclass fetches data. Later currentEventChanged and databaseChanged
 * callbacks repeat that fetch. Subclasses supply fetchDataThenUpdateUI to load patterns and
 * updateUI to write them into views. Negative values are shown as charging or no-data text, and
 * onDestroy removes the ready listeners and the callback.
 */
package uk.co.lannono.smartswitch.gui.power;

import android.os.RemoteException;
import android.widget.TextView;

import java.text.DecimalFormat;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorServiceCallback;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareUsagePattern;
import uk.co.lannono.smartswitch.gui.SSActivity;

public abstract class AbstractPowerUsageActivity extends SSActivity implements
		ServiceReadyListener {

	/**
	 * At most two decimals with no trailing zeros, so 18.0 prints as "18" and 1.456 as "1.46".
	 */
	private static final DecimalFormat VOLUME_FORMAT = new DecimalFormat(
			"0.##");

	protected static final String UNKNOWN_BC_NO_DATA = "N/A - No Data Yet";

	protected static final String UNKNOWN_BC_CHARGING = "N/A - Charging";

	/**
	 * Created on the first serviceReady and kept, so later runs register this same object and
	 * onDestroy removes the one that was added.
	 */
	private IBatteryMonitorServiceCallback serviceCallback = null;

	/**
	 * The rate is in percent per millisecond; a negative rate is a status code rather than a
	 * measurement.
	 */
	protected void updateAverageUsageField(final TextView textView,
			final double averageUsage) {
		if (averageUsage >= 0) {
			// 60 * 60 * 1000 = 3,600,000 ms per hour, so 0.000005 percent per ms becomes 18 and is
			// shown as "18% per hour".
			final String usage = VOLUME_FORMAT.format(averageUsage * 60 * 60
					* 1000);
			textView.setText(usage + "% per hour");
		} else {
			textView.setText(handleTextForNegativeValues(averageUsage));
		}
	}

	/**
	 * The value is a duration in milliseconds, and a negative value is a status code.
	 */
	protected void updateDurationBasedField(final TextView textView,
			final long expiryTime) {
		if (expiryTime >= 0) {
			final String durationText = MathAndStringUtils
					.getTextDurationFromMsec(expiryTime);
			textView.setText(durationText);
		} else {
			textView.setText(handleTextForNegativeValues(expiryTime));
		}
	}

	/**
	 * -1 means charging and -2 means no data yet. Any other negative value is shown with its
	 * number: a long -3 widens to a double and gives "Unknown value of -3.0".
	 */
	protected String handleTextForNegativeValues(final double value) {
		if (value == -1) {
			return UNKNOWN_BC_CHARGING;
		} else if (value == -2) {
			return UNKNOWN_BC_NO_DATA;
		} else {
			return "Unknown value of " + value;
		}
	}

	/**
	 * Called from serviceReady and from both battery callbacks, so implementations must get their
	 * results to the views themselves.
	 */
	protected abstract void fetchDataThenUpdateUI();

	protected abstract void updateUI();

	/**
	 * Fills the six hardware uptime rows, each converted from milliseconds to duration text.
	 */
	protected void updateHardwarePatternUI(
			final HardwareUsagePattern hardwarePattern) {
		final TextView wifiUptimeTV = (TextView) findViewById(R.id.text_wifi_time);
		final TextView displayUptimeTV = (TextView) findViewById(R.id.text_display_time);
		final TextView callsUptimeTV = (TextView) findViewById(R.id.text_call_time);
		final TextView gpsUptimeTV = (TextView) findViewById(R.id.text_gps_time);
		final TextView twoGUptimeTV = (TextView) findViewById(R.id.text_2g_time);
		final TextView threeGUptimeTV = (TextView) findViewById(R.id.text_3g_time);

		// With no pattern, every row gets the no-data text so no stale value remains.
		if (hardwarePattern == null) {
			wifiUptimeTV.setText(UNKNOWN_BC_NO_DATA);
			displayUptimeTV.setText(UNKNOWN_BC_NO_DATA);
			callsUptimeTV.setText(UNKNOWN_BC_NO_DATA);
			gpsUptimeTV.setText(UNKNOWN_BC_NO_DATA);
			twoGUptimeTV.setText(UNKNOWN_BC_NO_DATA);
			threeGUptimeTV.setText(UNKNOWN_BC_NO_DATA);
		} else {
			final String wifiText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern
							.getTimeWithWifiOn());
			final String dispText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern
							.getTimeWithScreenOn());
			final String gpsText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern.getTimeWithGPSOn());
			final String twoGText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern.getTimeOn2G());
			final String threeGText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern.getTimeOn3G());
			final String callText = MathAndStringUtils
					.getTextDurationFromMsec(hardwarePattern.getTimeInCalls());

			wifiUptimeTV.setText(wifiText);
			displayUptimeTV.setText(dispText);
			twoGUptimeTV.setText(twoGText);
			threeGUptimeTV.setText(threeGText);
			gpsUptimeTV.setText(gpsText);
			callsUptimeTV.setText(callText);
		}
	}

	/**
	 * This runs once for each connection this activity registered with as a ready listener; each
	 * run registers the same callback, so the service holds one. The first updateUI paints
	 * whatever patterns are currently held, or the no-data text when they are null, before the
	 * fetch completes.
	 */
	@Override
	public void serviceReady() {
		updateUI();
		if (serviceCallback == null) {
			serviceCallback = new BatteryMonitorServiceCallback();
		}
		// Register the callback to get called when our data has updated
		try {
			final SmartSwitchApp app = (SmartSwitchApp) getApplication();
			final BatteryMonitorServiceConnection bmsc = app.getHistoryManager()
					.getBatteryMonitorConnection();
			bmsc.addListener(serviceCallback);

			// initial fetch & update of UI
			fetchDataThenUpdateUI();
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The subclasses wait for the data usage and hardware connections; the callback is with the
	 * battery connection. A destroyed screen is neither made ready nor refreshed any more.
	 */
	@Override
	protected void onDestroy() {
		final SmartSwitchApp app = (SmartSwitchApp) getApplication();
		app.getHistoryManager().getDataUsageMonitorConnection().removeReadyListener(this);
		app.getHistoryManager().getHardwareMonitorConnection().removeReadyListener(this);
		try {
			app.getHistoryManager().getBatteryMonitorConnection().removeListener(serviceCallback);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Non-static so the binder callbacks can reach the enclosing screen's fetch. It extends the
	 * AIDL stub so the battery monitor service can call it.
	 */
	class BatteryMonitorServiceCallback extends
			IBatteryMonitorServiceCallback.Stub {

		public BatteryMonitorServiceCallback() {
			// do nothing
		}

		/**
		 * Both events are handled the same way: a full re-fetch and redraw.
		 */
		@Override
		public void currentEventChanged() throws RemoteException {
			fetchDataThenUpdateUI();
		}

		@Override
		public void databaseChanged() throws RemoteException {
			fetchDataThenUpdateUI();
		}

	}
}
