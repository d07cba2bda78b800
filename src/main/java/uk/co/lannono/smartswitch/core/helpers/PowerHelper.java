package uk.co.lannono.smartswitch.core.helpers;

import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.PowerUsagePattern;

public class PowerHelper {

	public static final int EXPIRY_CODE_SUCCESS = 1;
	public static final int EXPIRY_CODE_FAILURE = 2;

	public enum PowerTargetExpectedResult {
		SUCCESS, WARN_LOW, WARN_HIGH, FAILURE, UNKNOWN;
		public String toString() {
			switch (this) {
			case SUCCESS:
				return "Success";
			case WARN_LOW:
				return "Warning (Low)";
			case WARN_HIGH:
				return "Warning (High)";
			case FAILURE:
				return "Failure";
			case UNKNOWN:
			default:
				return "Unknown";
			}
		}
	}

	private class CachedPowerResult {
		private PowerTargetExpectedResult result;
		private long timestamp;
		private boolean isCharging = false;
	}

	private static final int MIN_ACCURACY_PCT_DROP = 5;
	private static final long MIN_ACCURACY_TIME = 60 * 60 * 1000L;

	@SuppressWarnings("unused")
	private static final boolean DATA_MGMT_WHILST_CHARGING = false;

	private static int ERROR_CODE = -1;

	private static final String TAG = PowerHelper.class.getSimpleName();

	private static CachedPowerResult cachedResult = null;
	private static final Object cachedResultLock = new Object();

	private SmartSwitchApp app;

	public PowerHelper(SmartSwitchApp app) {
		this.app = app;
	}

	/**
	 * The cache is static, so all instances share one result. A change in charging state
	 * invalidates it at once, because charging turns any projection into UNKNOWN.
	 */
	public PowerTargetExpectedResult getResultWithCaching(long cacheTimeMsec) {
		synchronized (cachedResultLock) {
			long nowMsec = new Date().getTime();
			boolean isCharging = app.getInputManager().isCharging();

			if (cachedResult == null || cachedResult.timestamp <= nowMsec - cacheTimeMsec
					|| isCharging != cachedResult.isCharging) {
				SSLogger.info(TAG, "Power result cache expired");

				cachedResult = new CachedPowerResult();
				cachedResult.result = getResult();
				cachedResult.timestamp = nowMsec;
				cachedResult.isCharging = isCharging;
				return cachedResult.result;
			} else {
				SSLogger.info(TAG, "Using cache for power result");

				return cachedResult.result;
			}
		}
	}

	public static void resetCache() {
		synchronized (cachedResultLock) {
			cachedResult = null;
		}
	}

	public PowerTargetExpectedResult getResult() {
		boolean isCharging = app.getInputManager().getServiceInputManager().isCharging();
		Double expectedDeltaPct = getLinearProjection();

		if (expectedDeltaPct == null)
			return PowerTargetExpectedResult.UNKNOWN;
		else {
			int finalPercentage = getFinalRequiredPercentage();

			// Charging is checked only on this path; a projection already on track is SUCCESS even
			// while charging.
			if (expectedDeltaPct < finalPercentage) {
				double currentPct = getCurrentBatteryLevel();
				double minOpUsageRate = getMinimumUsageRatePerHour() / MathAndStringUtils.MSEC_IN_AN_HOUR;

				// The level reached if we just keep using at the minimum rate
				double deltaIfWeJustUse = currentPct - getTimeRemaining() * minOpUsageRate;

				if (isCharging) {
					// Can't predict yet...
					return PowerTargetExpectedResult.UNKNOWN;
				} else if (deltaIfWeJustUse < finalPercentage) {
					// Can't reach the target even at the minimum rate
					return PowerTargetExpectedResult.FAILURE;
				} else {
					// Should be able to do it using time shifting.
					// Return as a warning and figure out rates later...

					return PowerTargetExpectedResult.WARN_HIGH;
				}
			} else {
				// On track, so far...

				return PowerTargetExpectedResult.SUCCESS;
			}
		}
	}

	public long getManagedTimespan() {
		/*
		 * If using N hours management, just return N hours in msec
		 */

		Prefs prefs = PrefsManager.getPrefs();
		long timespanMsec = prefs.getPowerTargetTimespan() * MathAndStringUtils.MSEC_IN_AN_HOUR;
		return timespanMsec;
	}

	public Long getTimeManaging() {
		Prefs prefs = PrefsManager.getPrefs();
		Long timeManagingMsec;
		long timeLong = prefs.getPowerTargetDate();

		if (timeLong == -1)
			timeManagingMsec = null;
		else {
			Date target = new Date(timeLong);
			Date now = new Date();
			// Start of the window is the target date minus the configured span; -1 from prefs
			// means no target is set.
			Date start = new Date(target.getTime() - getManagedTimespan());
			timeManagingMsec = now.getTime() - start.getTime();
		}

		return timeManagingMsec;
	}

	public Long getTimeRemaining() {
		Prefs prefs = PrefsManager.getPrefs();
		Long timeRemainingMsec;
		long timeLong = prefs.getPowerTargetDate();

		if (timeLong == -1)
			timeRemainingMsec = null;
		else {
			Date target = new Date(timeLong);
			Date now = new Date();
			timeRemainingMsec = target.getTime() - now.getTime();
		}

		return timeRemainingMsec;
	}

	public int getBatteryLevelAtStart() {
		Prefs prefs = PrefsManager.getPrefs();

		return prefs.getPowerLevelAtStart();
	}

	public Double getLinearProjection() {
		double currentPct = getCurrentBatteryLevel();
		Long timeManagingMsec = getTimeManaging();
		Long timeRemainingMsec = getTimeRemaining();
		Double targetPct = null;

		// Only inside the managed window; outside it, or with no target date, the result is null
		// and getResult reports UNKNOWN.
		if (timeManagingMsec != null && timeManagingMsec > 0 && timeRemainingMsec != null && timeRemainingMsec > 0) {
			double e2eGradient = getActualRatePerMsec();

			// Level expected at the target time if the present rate continues; capped at 100 but
			// not floored, so it may be negative.
			targetPct = currentPct - timeRemainingMsec * e2eGradient;

			targetPct = Math.min(100, targetPct);
		}

		return targetPct;
	}

	public int getFinalRequiredPercentage() {
		return 5;
	}

	public double getMinimumUsageRatePerHour() {
		return 0.5;
	}

	public double getMaximumUsageRatePerHour() {
		return 12;
	}

	public int getMaximumPossibleHours() {
		/*
		 * Get current battery percentage Compare with minimum required usage
		 * rate to get max time Return as int
		 */

		double currentPct = getCurrentBatteryLevel();
		// Example: 40% at 0.5%/h gives 80 hours; never below 1.
		double maxHoursAsDouble = currentPct / getMinimumUsageRatePerHour();
		int maxHoursAsInt = (int) Math.floor(maxHoursAsDouble);
		return Math.max(maxHoursAsInt, 1);
	}

	public int getAverageExpectedHours() {
		/*
		 * Get battery percentage used since last charge
		 * 
		 * Get time used since last charge Get average rate from these
		 * 
		 * Apply to current battery percentage Turn into integer Return
		 */

		int currentBattPct = getCurrentBatteryLevel();
		PowerUsagePattern pattern;

		try {
			BatteryMonitorServiceConnection bmsc = app.getHistoryManager().getBatteryMonitorConnection();
			pattern = bmsc.getUsagePattern();
		} catch (RemoteException e) {
			e.printStackTrace();

			return -1;
		}

		long timeSinceCharge = pattern.getTimeSinceLastCharge(); // msec
		long dropSinceCharge = pattern.getLevelAfterLastCharge() - currentBattPct;

		double dropRatePctPerMsec = -1;

		// If the last charge was recent and there's been little drop since,
		// the rate since last charge isn't reliable; use the total average
		//
		// Likewise, if we've only just started, the avg time since last
		// charge may be zero

		if (timeSinceCharge < MIN_ACCURACY_TIME && dropSinceCharge < MIN_ACCURACY_PCT_DROP) {
			// Too recent a recording for statistically valid usage rate using
			// recent stats; use instead the average since start

			dropRatePctPerMsec = pattern.getAverageUsageRateSinceStart();
		} else {
			// Enough time or drop since last charge to use recent stats

			dropRatePctPerMsec = pattern.getAverageUsageRateSinceLastCharge();
		}

		// A negative rate means no valid data; -1 is also returned when the service call fails.
		if (dropRatePctPerMsec < 0)
			return -1;

		// Convert to pct per hour...

		double dropPerHour = dropRatePctPerMsec * 60 * 60 * 1000.0;

		// Get time at that rate right down to 0

		double hoursDouble = currentBattPct / dropPerHour;
		int hoursInt = (int) Math.floor(hoursDouble);

		// At least 1 hour

		return Math.max(hoursInt, 1);
	}

	public long getDefaultOnPeriod() {
		return MathAndStringUtils.MSEC_IN_A_MINUTE;
	}

	public Double getCorrectiveGradient() {
		/*
		 * Get current battery percentage
		 * 
		 * Get final required percentage
		 * 
		 * Get time remaining
		 * 
		 * Compare % remaining with time remaining to get required gradient
		 * 
		 * Return
		 */

		double currentBattPct = getCurrentBatteryLevel();
		double finalRequiredPct = getFinalRequiredPercentage();
		Long timeRemainingMsec = getTimeRemaining();
		double gradientPerMsec;

		if (timeRemainingMsec == null || timeRemainingMsec <= 0)
			return null;

		double pctRemaining = finalRequiredPct - currentBattPct;
		// Negative while the level is above the target. Example: 45% now, 5% final, 20 h left
		// gives -40%/20 h = -2%/h, in per-msec units.
		gradientPerMsec = pctRemaining / timeRemainingMsec;

		return gradientPerMsec;
	}

	public int getCurrentBatteryLevel() {
		return app.getInputManager().getBatteryLevel();
	}

	public long getOnPeriod() {
		// While charging, stay on indefinitely and never turn off.
		if (app.getInputManager().isCharging())
			return Long.MAX_VALUE;
		else
			return getDefaultOnPeriod();
	}

	public long getOffPeriod() {
		if (app.getInputManager().isCharging())
			return 0;
		else {
			double defaultOnPeriod = getDefaultOnPeriod();
			double maxUsagePerMsec = getMaximumUsageRatePerHour() / MathAndStringUtils.MSEC_IN_AN_HOUR;
			double minUsagePerMsec = getMinimumUsageRatePerHour() / MathAndStringUtils.MSEC_IN_AN_HOUR;
			Double correctiveGradient = getCorrectiveGradient();

			// No target date, or the target has already passed.
			if (correctiveGradient == null)
				return ERROR_CODE;

			// Off/on ratio such that on time at the maximum rate and off time
			// at the minimum rate average out to the corrective gradient

			double dividend = maxUsagePerMsec + correctiveGradient;
			// Zero when the required drain equals the minimum rate, which would make the ratio
			// infinite.
			double divisor = -correctiveGradient - minUsagePerMsec;

			if (divisor == 0)
				return ERROR_CODE;
			else {
				// Off/on ratio from the balance on*max + off*min = (on+off)*|gradient|. Example:
				// max 12%/h, min 0.5%/h, gradient -2%/h gives (12-2)/(2-0.5) = 6.67, so about
				// 400000 msec off per 60000 msec on, which averages exactly 2%/h. If the gradient
				// is shallower than the minimum rate, the divisor is negative and so is the
				// result.
				double zeroOnRatio = dividend / divisor;
				return (long) (zeroOnRatio * defaultOnPeriod);
			}
		}
	}

	public long getStartTime() {
		Prefs prefs = PrefsManager.getPrefs();
		long managedTimespan = getManagedTimespan();
		long endLong = prefs.getPowerTargetDate();

		if (endLong == -1) {
			// -1 when no target date is set.
			return ERROR_CODE;
		} else {
			Date endDate = new Date(endLong);

			return endDate.getTime() - managedTimespan;
		}
	}

	public String getAimDisplayText() {
		Prefs prefs = PrefsManager.getPrefs();
		int powerMode = prefs.getPowerMgmtMode();

		if (powerMode == PowerManagementConstants.POWER_MODE_MINIMUM) {
			return "Minimum";
		} else if (powerMode == PowerManagementConstants.POWER_MODE_UNMANAGED) {
			// If profile is not expired, then show a dash

			if (prefs.isPowerProfileExpired()) {
				int expiryInfo = prefs.getPowerProfileExpiryInfo();

				switch (expiryInfo) {
				case EXPIRY_CODE_SUCCESS:
					return "Success!";
				case EXPIRY_CODE_FAILURE:
					return "Failed";
				}

				return "Expired";
			} else {
				return "\u2014";
			}
		} else if (powerMode == PowerManagementConstants.POWER_MODE_LIMITED) {
			// See what time we want to get to

			return getAimTextForLimitedMode();
		} else {
			return "?";
		}
	}

	private String getAimTextForLimitedMode() {
		String ret;
		Prefs prefs = PrefsManager.getPrefs();
		long powerTargetDate = prefs.getPowerTargetDate();

		if (powerTargetDate != -1) {
			Date powerDate = new Date(powerTargetDate);
			long timeFromNowMsec = powerDate.getTime() - new Date().getTime();

			// Within 23 h 59 min the target is shown as a clock time; further off, as a duration.
			// A target already past also falls in the clock branch.
			if (timeFromNowMsec < (23 * 60 * 60 * 1000L + 59 * 60 * 1000L)) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				ret = sdf.format(powerDate);
			} else {
				ret = MathAndStringUtils.getTextDurationFromMsec(timeFromNowMsec);
			}
		} else {
			ret = "Unknown";
		}
		return ret;
	}

	public double getDesiredRatePerHour() {
		double currentPct = app.getInputManager().getBatteryLevel();
		double requiredPct = currentPct - getFinalRequiredPercentage();

		Prefs prefs = PrefsManager.getPrefs();
		Date end = new Date(prefs.getPowerTargetDate());
		Date start = new Date();
		double msRemaining = end.getTime() - start.getTime();
		double pctPerMs = requiredPct / msRemaining;
		double pctPerHour = pctPerMs * 3600 * 1000;

		return pctPerHour;
	}

	/**
	 * The time managed so far; with no target date, MAX_VALUE takes the record since the last
	 * charge.
	 */
	private long getManagingSince() {
		Long timeManaging = getTimeManaging();
		return timeManaging == null ? Long.MAX_VALUE : timeManaging;
	}

	public double getRecordedRatePerMsec(PowerUsagePattern pattern) {
		// Negative before the managed window starts.
		long managingSince = getManagingSince();
		// With no pattern, MAX_VALUE forces the start-level branch.
		long prevChargeTime = pattern == null ? Long.MAX_VALUE : pattern.getTimeSinceLastCharge();

		if (managingSince <= 0) {
			return -1;

		} else if (managingSince < prevChargeTime) {
			// Doesn't matter whether or not we've charged lately; we've been
			// managing and it hasn't had a chance to be recorded yet. Go with
			// base percent

			long actualDrop = getBatteryLevelAtStart() - getCurrentBatteryLevel();

			return (double) Math.max(actualDrop, 0) / managingSince;
		} else {
			// Power was managed, and we had a record of it, so go with that...
			// assuming valid data

			double recordedDrop = pattern.getAverageUsageRateSinceLastCharge();

			if (recordedDrop < 0)
				return -1;
			else
				return recordedDrop;
		}
	}

	public long getRecordedTimespan(PowerUsagePattern pattern) {
		long managingSince = getManagingSince();

		// Same branch rule as getRecordedRatePerMsec and getRecordedUsage; keep the three
		// conditions in step so rate, timespan and drop describe the same interval.
		if (pattern != null && (managingSince >= pattern.getTimeSinceLastCharge()))
			return pattern.getTimeSinceLastCharge();
		else
			return managingSince;
	}

	public long getRecordedUsage(PowerUsagePattern pattern) {
		long managingSince = getManagingSince();
		long actualDrop;

		SSLogger.verbose(TAG, "Managing: " + getTimeManaging());
		if (pattern == null) {
			SSLogger.verbose(TAG, "Since charge: null");
		} else {
			SSLogger.verbose(TAG, "Since charge: " + pattern.getTimeSinceLastCharge());
		}

		if (pattern != null && managingSince >= pattern.getTimeSinceLastCharge()) {
			actualDrop = pattern.getLevelAfterLastCharge() - getCurrentBatteryLevel();

			SSLogger.verbose(TAG,
					"Using real of " + pattern.getLevelAfterLastCharge() + " minus " + getCurrentBatteryLevel());
		} else {
			actualDrop = getBatteryLevelAtStart() - getCurrentBatteryLevel();

			SSLogger.verbose(TAG, "Using real of " + getBatteryLevelAtStart() + " minus " + getCurrentBatteryLevel());
		}

		// Clamped so charging during the window never gives a negative drop.
		return Math.max(actualDrop, 0);
	}

	public double getActualRatePerMsec() {
		BatteryMonitorServiceConnection bmsc = app.getHistoryManager().getBatteryMonitorConnection();
		PowerUsagePattern pattern;

		try {
			pattern = bmsc.getUsagePattern();
		} catch (RemoteException e) {
			e.printStackTrace();

			return -1;
		}

		double recordedRatePctPerMsec = getRecordedRatePerMsec(pattern);
		double recordedTimespanMsec = getRecordedTimespan(pattern);
		long recordedUsagePct = getRecordedUsage(pattern);

		SSLogger.verbose(TAG, "Pct/msec: " + recordedRatePctPerMsec + "; timespan: " + recordedTimespanMsec
				+ "; actual: " + recordedUsagePct);

		// Treat a failed reading as no evidence: with a zero timespan the weighting below depends
		// on the drop alone.
		if (recordedRatePctPerMsec == -1 || recordedTimespanMsec == -1) // Failed
																		// to
																		// get
																		// apparently
		{
			recordedRatePctPerMsec = 0;
			recordedTimespanMsec = 0;
		}

		// Weight quality of response based on time and battery difference...
		// Heavy discount if it's too early on and not much difference...

		if (recordedTimespanMsec < MIN_ACCURACY_TIME && recordedUsagePct < MIN_ACCURACY_PCT_DROP) {
			// Weight one hour and 5% equally vs avg...

			SSLogger.verbose(TAG, "Less accurate than required");

			Prefs prefs = PrefsManager.getPrefs();
			float avgRatePreTimeframe = prefs.getAveragePowerUseAtStart();

			if (avgRatePreTimeframe >= 0) {
				double pctOfTimeVsTotalPower = (recordedTimespanMsec / MIN_ACCURACY_TIME);
				double pctOfPercentageUsedVsTotalPower = recordedUsagePct / (double) (MIN_ACCURACY_PCT_DROP);

				SSLogger.verbose(TAG,
						"Time weighting: " + pctOfTimeVsTotalPower + "; pct weighting: " + pctOfPercentageUsedVsTotalPower);

				// Interpolate between the recorded rate and the prior average,
				// weighted by the larger of the two proportions

				double weight = Math.max(pctOfPercentageUsedVsTotalPower, pctOfTimeVsTotalPower);

				SSLogger.verbose(TAG, "Applying weighting of : " + weight + " to value " + recordedRatePctPerMsec + " vs "
						+ avgRatePreTimeframe);

				recordedRatePctPerMsec = recordedRatePctPerMsec * weight + (1 - weight) * avgRatePreTimeframe;

				// Place the cap below, in case the average is badly calculated

			}

			// The cap applies only while data is sparse; a rate built from enough data is returned
			// uncapped.
			double maximumRatePctPerMsec = getMaximumUsageRatePerHour() / MathAndStringUtils.MSEC_IN_AN_HOUR;

			if (recordedRatePctPerMsec > maximumRatePctPerMsec)
				return maximumRatePctPerMsec;
		}

		return recordedRatePctPerMsec;
	}

	public double getActualRatePerHour() {
		// Clamped at 0 so the -1 failure value is never shown as a rate.
		return Math.max(0, getActualRatePerMsec() * 60 * 60 * 1000);
	}

	public boolean isProfileExpired() {
		Prefs prefs = PrefsManager.getPrefs();
		int mode = prefs.getPowerMgmtMode();

		long endStr = prefs.getPowerTargetDate();

		// Only the limited mode has a target date that can expire.
		if (endStr == -1 || mode != PowerManagementConstants.POWER_MODE_LIMITED)
			return false;

		Date end = new Date(endStr);
		Date now = new Date();

		return (now.getTime() > end.getTime());
	}

	public void handleExpiry() {
		Prefs prefs = PrefsManager.getPrefs();

		// Set as unmanaged...

		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_UNMANAGED);
		// The mode and expiry flags are written before the cache reset and the policy
		// re-evaluation, so both see the profile as unmanaged and expired.
		prefs.setPowerProfileExpired(true);
		prefs.setPowerProfileExpiryNotifShown(false);
		prefs.setPowerProfileExpiryInfo(EXPIRY_CODE_SUCCESS);

		resetCache();

		// Reenable policy evaluation...

		try {
			SSLogger.info(TAG, "Calling policy re-eval via CS because power profile expired");
			app.getCoreServiceConnection().reevaluatePolicy();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public long getExpectedEndMsec() {
		double remainingPct = getCurrentBatteryLevel() - getFinalRequiredPercentage();
		double pctPerMsec = getActualRatePerMsec();
		// No drop recorded (0) or a failed lookup (-1): no end in sight, given as Long.MAX_VALUE.
		if (pctPerMsec <= 0)
			return Long.MAX_VALUE;
		long msecsRemaining = (long) (remainingPct / pctPerMsec);
		return new Date().getTime() + msecsRemaining;
	}
}
