/*
 * Judges whether mobile data use during a cost-managed period is on track for a configured target,
 * and turns that judgment into policy timings and display text. Each call reads fresh values from
 * the PrefsManager preferences and from the last record of the data usage monitor connection; the
 * instance itself holds only the app. getResult projects usage linearly to the period's end and
 * classifies it, while getResultWithCaching keeps that class in a static cache shared by every
 * instance, cleared by resetCache. getOnPeriod and getOffPeriod map the class to time limits, and
 * handleExpiry closes an expired profile, records its outcome and asks the core service to
 * re-evaluate policy.
 */
package uk.co.lannono.smartswitch.core.helpers;

import android.os.RemoteException;

import java.util.Date;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.datause.DataUsageRecord;

public class CostHelper {

    private static final String TAG = CostHelper.class.getSimpleName();

    /**
     * Length of the stretch window in milliseconds; getStretchAllowance multiplies it by the
     * desired rate to give extra bytes, so 3,600,000 ms at 100 bytes per ms adds 360,000,000
     * bytes.
     */
    private static long STRETCH_WINDOW_MSEC = 1 * 60 * 60 * 1000; // One hour

    /**
     * Sentinel for missing or unreadable values, matching the -1 the preferences use for unset
     * start and end dates.
     */
    private static int ERROR_CODE = -1;

    /**
     * Stored through setCostProfileExpiryInfo by handleExpiry and read back by getAimDisplayText.
     */
    public static final int EXPIRY_CODE_SUCCESS = 1;
    public static final int EXPIRY_CODE_FAILURE = 2;

    private SmartSwitchApp app;

    /**
     * Result of comparing the projected usage with the desired volume, where the low band is the
     * last tenth below the target.
     */
    public static enum CostTargetExpectedResult {
        SUCCESS, // expected volume ~<~ desired
        WARN_LOW, // expected volume ~>~ desired (but less)
        WARN_HIGH, // expected volume  >  desired (but potentially stretchable)
        FAILURE, // expected volume  >  desired AND stretching doesn't help
        UNKNOWN;

        public String toString() {
            String out = null;

            switch (this) {
                case SUCCESS:
                    out = "Success";
                    break;
                case WARN_LOW:
                    out = "Warning (Low)";
                    break;
                case WARN_HIGH:
                    out = "Warning (High)";
                    break;
                case FAILURE:
                    out = "Failure";
                    break;
                default:
                    out = "Unknown";
            }

            return out;
        }
    }

    // Cached cost result stuff

    private static CachedCostResult cachedResult = null;

    /**
     * Held by resetCache, for the whole computation in getResult and around the cache in
     * getResultWithCaching.
     */
    private static final Object cachedResultLock = new Object();

    /**
     * Pairs a result with the wall-clock time in milliseconds at which it was computed.
     */
    private class CachedCostResult {
        private long timestamp;
        private CostTargetExpectedResult result;
    }

    /**
     * Static, so it clears the cache for every instance; handleExpiry calls it after changing the
     * cost preferences.
     */
    public static void resetCache() {
        synchronized (cachedResultLock) {
            cachedResult = null;
        }
    }

    public CostHelper(SmartSwitchApp app) {
        this.app = app;
    }

    /**
     * Computes a fresh result on every call and never reads or writes the cache.
     */
    public CostTargetExpectedResult getResult() {
        CostTargetExpectedResult result = null;

        // Holding the lock for the whole computation keeps this from overlapping a cache refresh
        // or reset; Java monitors are reentrant, so the call from getResultWithCaching can enter
        // while already holding it.
        synchronized (cachedResultLock) {

            long expectedUsage = getExpectedDataUse();
            long desiredUsage = getDesiredDataUse();

            // Bytes used since the profile started; a negative value means the current reading was
            // unavailable.
            long dataDiff = getDataUseWhileManaging();

            // If anything doesn't exist, return unknown
            if (expectedUsage == ERROR_CODE || desiredUsage < 0 || dataDiff < 0) {
                // Reached when the projection returned the error code or the target or usage so
                // far is negative.
                result = CostTargetExpectedResult.UNKNOWN;
            } else if (expectedUsage <= desiredUsage * 0.9) {
                // With a desired 1000 MB, 900 MB or less is success, 950 MB falls into WARN_LOW,
                // and 1200 MB goes to the usage-so-far check below.
                result = CostTargetExpectedResult.SUCCESS;
            } else if (expectedUsage > desiredUsage * 0.9 && expectedUsage <= desiredUsage) {
                result = CostTargetExpectedResult.WARN_LOW;
            } else {
                // The only thing left that can cause a warning / failure
                // status involves expectedUsage > desiredUsage!

                if (dataDiff <= desiredUsage) {
                    // Not yet above target, so there's a chance we can stretch
                    result = CostTargetExpectedResult.WARN_HIGH;
                } else {
                    // For example, desired 1000 MB with 1100 MB already used: the target is
                    // passed, so no stretching can bring usage back under it.
                    result = CostTargetExpectedResult.FAILURE;
                }
            }
        }

        return result;
    }

    /**
     * Gets the same result as getResult above, but caches it for the
     * specified number of milliseconds.
     * 
     * @param cacheTime maximum age of the cached result in milliseconds
     * @return the cached or freshly computed result
     */
    public CostTargetExpectedResult getResultWithCaching(long cacheTime) {

        // Taken before the lock, so time spent waiting for the lock counts toward the cache's age.
        long now = new Date().getTime();
        CostTargetExpectedResult result;

        synchronized (cachedResultLock) {
            // An entry is stale once its age reaches cacheTime; with cacheTime 60,000 and an entry
            // stamped at now minus 60,000 it is recomputed, so a cacheTime of zero or less
            // recomputes every time.
            if (cachedResult == null || cachedResult.timestamp <= now - cacheTime) { // Cache
                                                                                     // expired
                SSLogger.info(TAG, "Cost result cache expired");
                // The entry is replaced before getResult runs, but no other thread can see it
                // half-filled because the lock is held throughout.
                cachedResult = new CachedCostResult();
                cachedResult.result = getResult();
                cachedResult.timestamp = now;
            } else {
                SSLogger.info(TAG, "Using cache for cost result");
            }

            result = cachedResult.result;
        }

        return result;
    }

    /**
     * Span in milliseconds between the configured start and end dates, or the error code when
     * either date is unset.
     */
    public long getManagedTimespan() {
        Prefs prefs = PrefsManager.getPrefs();

        long span;

        long startLong = prefs.getCostStartDate();
        long endLong = prefs.getCostEndDate();

        if (startLong == -1 || endLong == -1) {
            span = ERROR_CODE;
        } else {
            Date start = new Date(startLong);
            Date end = new Date(endLong);
            span = end.getTime() - start.getTime();

        }

        return span;
    }

    /**
     * Elapsed milliseconds since the configured start date, with no check for an unset start.
     */
    public long getTimeManaging() {
        Prefs prefs = PrefsManager.getPrefs();
        long startLong = prefs.getCostStartDate();

        Date start = new Date(startLong);
        Date now = new Date();

        return now.getTime() - start.getTime();
    }

    public long getDataUseAtStart() {
        Prefs prefs = PrefsManager.getPrefs();
        return prefs.getCostUsageBytesAtStart();
    }

    /**
     * Reads the cumulative mobile byte count from the newest usage record; an unready monitor and
     * a failed remote call both yield the error code.
     */
    public long getDataUseNow() {
        long usage = ERROR_CODE;

        try {
            DataUsageMonitorServiceConnection dumsc = app.getHistoryManager()
                    .getDataUsageMonitorConnection();
            if (!dumsc.isReady()) {
                usage = ERROR_CODE;
            } else {
                DataUsageRecord lastRec = dumsc.getLastRecord();
                usage = lastRec.getMobileTotalBytes();
            }
        } catch (RemoteException e) {
            usage = ERROR_CODE;
        }

        return usage;
    }

    /**
     * A failed current reading makes this negative, which callers test with less-than-zero checks.
     */
    public long getDataUseWhileManaging() {
        return getDataUseNow() - getDataUseAtStart();
    }

    /**
     * Linear projection: usage so far plus the remaining time at the average rate so far. With 200
     * MB used over 10 days of a 30-day span, the rate is 20 MB per day and the projection is 200 +
     * 20 × 20 = 600 MB.
     */
    public long getExpectedDataUse() {
        long usage;

        long dataDiff = getDataUseWhileManaging();
        long timeManaging = getTimeManaging();

        // Rejects a start date in the future or now, which would divide by zero or a negative
        // time, and a failed usage reading.
        if (timeManaging <= 0 || dataDiff < 0) {
            usage = ERROR_CODE;
        } else {
            long timeRemaining = getManagedTimespan() - timeManaging;

            double dataUsePerTimeUnit = (double) dataDiff / (double) timeManaging;

            double expectedUsage = dataDiff + (timeRemaining * dataUsePerTimeUnit);
            usage = (long) expectedUsage;
        }

        return usage;
    }

    public long getDesiredDataUse() {
        Prefs prefs = PrefsManager.getPrefs();
        return prefs.getCostDataVolume();
    }

    /**
     * Bytes that may still be used before the target plus one stretch window at the desired rate,
     * taken no higher than usage so far; for example, 600 MB remaining plus 360 MB of window with
     * 400 MB used gives 400 MB.
     */
    public long getStretchAllowance() {
        long allowance;
        Prefs prefs = PrefsManager.getPrefs();
        long desiredData = getDesiredDataUse();
        long dataDiff = getDataUseWhileManaging();

        if (desiredData < 0 || dataDiff < 0) {
            allowance = ERROR_CODE;
        } else {
            // The rate is multiplied by milliseconds, so it is expected in bytes per millisecond.
            double desiredDataRate = prefs.getDerivedDataUsageRate();
            double stretchAllowance = desiredData - dataDiff + STRETCH_WINDOW_MSEC
                    * desiredDataRate;

            // Remaining data plus the desired traffic over the next stretch
            // window, capped at the data used so far. A negative result means
            // the target has already been overshot.
            double minimum = Math.min(stretchAllowance, dataDiff);
            allowance = (long) minimum;

        }
        return allowance;
    }

    /**
     * Returns the time period (in milliseconds) that policy should remain on at
     * a given time
     */
    public long getOnPeriod() {
        // Calls getResult directly, so each call does a fresh computation rather than using the
        // cache.
        long timePeriod;
        CostTargetExpectedResult result = getResult();

        switch (result) {
            case SUCCESS:
                timePeriod = Long.MAX_VALUE; // Infinite
                break;
            case FAILURE:
                timePeriod = 0; // No on time
                break;
            default:
                // WARN_LOW, WARN_HIGH and UNKNOWN all allow one minute on.
                timePeriod = MathAndStringUtils.MSEC_IN_A_MINUTE;
        }

        return timePeriod;
    }

    /**
     * Returns the minimum time constraint to be placed on turning power
     * profiles off (in milliseconds)
     */
    public long getOffPeriod() {
        long timePeriod;
        CostTargetExpectedResult result = getResult();

        switch (result) {
            case WARN_LOW:
                timePeriod = 15 * 60 * 1000; // 15 minutes
                break;
            case WARN_HIGH:
                timePeriod = 30 * 60 * 1000; // 30 minutes
                break;
            case FAILURE:
                timePeriod = Long.MAX_VALUE;
                break;
            // SUCCESS and UNKNOWN add no off time, while FAILURE's Long.MAX_VALUE keeps profiles
            // off indefinitely.
            default:
                timePeriod = 0; // No extra off time
                break;
        }

        return timePeriod;
    }

    /**
     * Chooses the text by cost mode; any mode other than the three handled leaves out null and
     * returns "?".
     */
    public String getAimDisplayText() {
        String out = null;

        Prefs prefs = PrefsManager.getPrefs();

        int costMode = prefs.getCostMgmtMode();

        // Minimum mode
        if (costMode == CostManagementConstants.COST_MODE_MINIMUM) {
            out = "Minimum";
            // Unmanaged cost mode - may or may not
            // have recently expired though. Also
            // include test result to make life easy.
        } else if (costMode == CostManagementConstants.COST_MODE_UNMANAGED) {
            if (prefs.isCostProfileExpired()) {
                int expiryCode = prefs.getCostProfileExpiryInfo();
                switch (expiryCode) {
                    case EXPIRY_CODE_SUCCESS:
                        out = "Success!";
                        break;
                    case EXPIRY_CODE_FAILURE:
                        out = "Failed";
                        break;
                    default:
                        out = "Expired";
                }
            } else {
                out = "—";
            }
            // Limited cost mode
        } else if (costMode == CostManagementConstants.COST_MODE_LIMITED) {
            out = getAimTextForLimitedMode();
        }

        return (out == null) ? "?" : out;
    }

    /**
     * Compares the stored int with enum ordinals, so reordering CostTargetOption changes which
     * stored values match.
     */
    private String getAimTextForLimitedMode() {
        Prefs prefs = PrefsManager.getPrefs();
        CurrencyChoiceClass.CurrencyChoice currency = prefs.getCurrencyChoice();

        String result = null;
        int costTargetMode = prefs.getCostTargetMode();
        if (costTargetMode == CostManagementConstants.CostTargetOption.BANDWIDTH.ordinal()) {
            result = MathAndStringUtils.formatDataUseToString(prefs.getCostDataVolume());
        } else if (costTargetMode == CostManagementConstants.CostTargetOption.PRICE.ordinal()) {
            result = MathAndStringUtils.formatCurrencyAsString(currency, prefs.getCostTargetSpend());
        } else {
            result = "Unknown";
        }

        return result;
    }

    /**
     * Converts the whole-period target into megabytes per hour: 3,000 MB over 30 days (720 hours)
     * gives about 4.17. Double division means a zero timespan gives infinity or NaN rather than
     * throwing.
     */
    public double getDesiredRateMBPerHour() {
        long required = getDesiredDataUse();
        long timespan = getManagedTimespan();

        // Double division ftw
        double bytesPerMsec = (double) required / (double) timespan;
        double megPerHour = (bytesPerMsec / MathAndStringUtils.BYTES_IN_A_MEGABYTE) * MathAndStringUtils.MSEC_IN_AN_HOUR;

        return megPerHour;
    }

    /**
     * Average so far over the elapsed time, using the same conversion as the desired rate.
     */
    public double getActualRateMBPerHour() {
        long actual = getDataUseWhileManaging();
        long timespan = getTimeManaging();

        double bytesPerMsec = (double) actual / (double) timespan;
        double megPerHour = (bytesPerMsec / MathAndStringUtils.BYTES_IN_A_MEGABYTE) * MathAndStringUtils.MSEC_IN_AN_HOUR;

        return megPerHour;
    }

    /**
     * Only a limited-mode profile with a set end date can expire; the end instant itself does not
     * count as expired.
     */
    public boolean isProfileExpired() {

        Prefs prefs = PrefsManager.getPrefs();

        boolean expired = false;
        int mode = prefs.getCostMgmtMode();
        long endLong = prefs.getCostEndDate();

        if (endLong != -1 && mode == CostManagementConstants.COST_MODE_LIMITED) {
            Date end = new Date(endLong);
            Date now = new Date();
            expired = now.getTime() > end.getTime();
        }

        return expired;
    }

    /**
     * Marks the profile finished: success when usage so far is at or below the target, so equal
     * usage counts as success.
     */
    public void handleExpiry() {

        Prefs prefs = PrefsManager.getPrefs();

        boolean success = true;

        long desiredUsage = getDesiredDataUse();
        long dataDiff = getDataUseWhileManaging();

        if (desiredUsage < dataDiff) {
            success = false;
        }

        // Switching to unmanaged mode makes isProfileExpired false from then on, so the expiry is
        // handled once.
        prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_UNMANAGED);

        prefs.setCostProfileExpired(true);
        prefs.setCostProfileExpiryNotifShown(false); // Reset
        if (success) {
            prefs.setCostProfileExpiryInfo(EXPIRY_CODE_SUCCESS);
        } else {
            prefs.setCostProfileExpiryInfo(EXPIRY_CODE_FAILURE);
        }

        // Clears the cached result so the next cached read reflects the new mode.
        CostHelper.resetCache();

        final SmartSwitchApp threadApp = app;

        // Call policy re-eval on a separate thread
        new Thread() {
            // Runs off the calling thread, so the caller does not wait for the remote
            // re-evaluation; a RemoteException is only printed.
            public void run() {
                try {
                    SSLogger.info(TAG, "Calling policy re-eval via CS because cost profile expired");
                    threadApp.getCoreServiceConnection().reevaluatePolicy();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * True when the target is a spend amount rather than a data volume, using the same ordinal
     * comparison as the limited-mode text.
     */
    public boolean isMonetary() {
        Prefs prefs = PrefsManager.getPrefs();
        int costTargetMode = prefs.getCostTargetMode();
        return costTargetMode == CostManagementConstants.CostTargetOption.PRICE.ordinal();
    }

    public String getAimVolume() {
        Prefs prefs = PrefsManager.getPrefs();
        long bytes = prefs.getCostDataVolume();
        return MathAndStringUtils.formatDataUseToString(bytes);
    }

    public String getCurrentVolume() {
        long bytes = getDataUseWhileManaging();
        return MathAndStringUtils.formatDataUseToString(bytes);
    }

    public String getExpectedVolume() {
        long bytes = getExpectedDataUse();
        return MathAndStringUtils.formatDataUseToString(bytes);
    }

    public String getAimSpend() {
        Prefs prefs = PrefsManager.getPrefs();
        double spend = prefs.getCostTargetSpend();

        return MathAndStringUtils.formatCurrencyAsString(prefs.getCurrencyChoice(), spend);
    }

    /**
     * The tariff is per megabyte, so dividing by bytes per megabyte gives a per-byte cost; 0.01
     * per MB over 500 MB used gives 5.00.
     */
    public String getCurrentSpend() {
        Prefs prefs = PrefsManager.getPrefs();
        double costPerByte = prefs.getCostTariffRate() / MathAndStringUtils.BYTES_IN_A_MEGABYTE;
        double totalCost = costPerByte * getDataUseWhileManaging();

        return MathAndStringUtils.formatCurrencyAsString(prefs.getCurrencyChoice(), totalCost);
    }

    /**
     * Prices the projected volume the same way, so it shifts with every change in the usage
     * projection.
     */
    public String getExpectedSpend() {
        Prefs prefs = PrefsManager.getPrefs();
        double costPerByte = prefs.getCostTariffRate() / MathAndStringUtils.BYTES_IN_A_MEGABYTE;
        double totalCost = costPerByte * getExpectedDataUse();

        return MathAndStringUtils.formatCurrencyAsString(prefs.getCurrencyChoice(), totalCost);
    }

}
