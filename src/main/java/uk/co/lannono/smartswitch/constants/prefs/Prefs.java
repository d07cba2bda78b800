/*
 * Wraps the default SharedPreferences with typed getters and setters and reports changes to
 * PreferenceListeners. Setters go through write. Outside a bulk update, write commits the key and
 * reports it at once. Between startBulkUpdate and finishBulkUpdate, it adds the value to a shared
 * editor and collects the key for a single report after the commit. Keys written elsewhere, such
 * as by the settings screen, reach listeners through sharedPrefsListener, which skips OWN_KEYS so
 * no change is reported twice. The editor fields are guarded by this object's monitor, and
 * listeners are always called outside it.
 */
package uk.co.lannono.smartswitch.constants.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.core.agents.RoamingAgent;
import uk.co.lannono.smartswitch.core.messaging.MessengerFactory;

/**
 * The application's preferences, kept in the default SharedPreferences. The settings screen
 * (gui/SettingsActivity) writes its keys there directly, so the key names of those preferences
 * must match the ones it sets. Dates are milliseconds since the epoch; an unset date, volume or
 * amount reads as -1.
 */
public class Prefs {

	// Written by the settings screen
	private static final String SMARTSWITCH_ENABLED = "smartswitchEnabled";
	private static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
	private static final String TOASTS_ENABLED = "toastsEnabled";
	private static final String POLICY_INFLUENCE_ENABLED = "policyInfluenceEnabled";
	private static final String FIREWALL_ALLOWED = "firewallAllowed";
	private static final String APN_CHANGE_ENABLED = "apnChangeEnabled";
	private static final String CURRENCY_CHOICE_INDEX = "currencyChoiceIndex";
	private static final String POLICY_REG_SERVER_URL = "policyRegServerURL";
	private static final String COMMS_MECHANISM = "commsMechanism";

	// Written through this class
	private static final String DEVICE_IS_ROAMING = "deviceIsRoaming";
	private static final String ROAMING_MGMT_MODE = "roamingMgmtMode";
	private static final String ORIGINAL_APN = "originalAPN";

	private static final String COST_MGMT_MODE = "costMgmtMode";
	private static final String COST_TARGET_MODE = "costTargetMode";
	private static final String COST_DATA_VOLUME = "costDataVolume";
	private static final String COST_TARIFF_RATE = "costTariffRate";
	private static final String COST_TARGET_SPEND = "costTargetSpend";
	private static final String COST_START_DATE = "costStartDate";
	private static final String COST_END_DATE = "costEndDate";
	private static final String COST_USAGE_BYTES_AT_START = "costUsageBytesAtStart";
	private static final String COST_PROFILE_EXPIRED = "costProfileExpired";
	private static final String COST_PROFILE_EXPIRY_NOTIF_SHOWN = "costProfileExpiryNotifShown";
	private static final String COST_PROFILE_EXPIRY_INFO = "costProfileExpiryInfo";

	private static final String POWER_MGMT_MODE = "powerMgmtMode";
	private static final String POWER_TARGET_TIMESPAN = "powerTargetTimespan";
	private static final String POWER_TARGET_DATE = "powerTargetDate";
	private static final String POWER_START_DATE = "powerStartDate";
	private static final String POWER_LEVEL_AT_START = "powerLevelAtStart";
	private static final String AVERAGE_POWER_USE_AT_START = "averagePowerUseAtStart";
	private static final String POWER_PROFILE_EXPIRED = "powerProfileExpired";
	private static final String POWER_PROFILE_EXPIRY_NOTIF_SHOWN = "powerProfileExpiryNotifShown";
	private static final String POWER_PROFILE_EXPIRY_INFO = "powerProfileExpiryInfo";

	/**
	 * The keys this class writes. Their changes are reported by the setters (or by
	 * finishBulkUpdate), so the SharedPreferences listener passes on only the other keys.
	 */
	private static final Set<String> OWN_KEYS = new HashSet<String>(Arrays.asList(DEVICE_IS_ROAMING,
			ROAMING_MGMT_MODE, ORIGINAL_APN, COST_MGMT_MODE, COST_TARGET_MODE, COST_DATA_VOLUME,
			COST_TARIFF_RATE, COST_TARGET_SPEND, COST_START_DATE, COST_END_DATE, COST_USAGE_BYTES_AT_START,
			COST_PROFILE_EXPIRED, COST_PROFILE_EXPIRY_NOTIF_SHOWN, COST_PROFILE_EXPIRY_INFO, POWER_MGMT_MODE,
			POWER_TARGET_TIMESPAN, POWER_TARGET_DATE, POWER_START_DATE, POWER_LEVEL_AT_START,
			AVERAGE_POWER_USE_AT_START, POWER_PROFILE_EXPIRED, POWER_PROFILE_EXPIRY_NOTIF_SHOWN,
			POWER_PROFILE_EXPIRY_INFO));

	/**
	 * Every getter reads this directly, so it sees committed values, including those the settings
	 * screen writes.
	 */
	private final SharedPreferences prefs;

	/**
	 * Copy-on-write, so fireChanged can iterate without a lock while listeners are added.
	 */
	private final List<PreferenceListener> listeners = new CopyOnWriteArrayList<PreferenceListener>();

	/**
	 * Non-null between startBulkUpdate and finishBulkUpdate; setters then write into it and the
	 * keys are collected for one report.
	 */
	private SharedPreferences.Editor bulkEditor = null;
	/**
	 * Collects keys in write order; a key written twice appears twice.
	 */
	private List<String> bulkKeys = null;

	/**
	 * Reports keys written by others, such as the settings screen. Held in a field because
	 * SharedPreferences keeps its listeners only weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// E.g. the settings screen writing toastsEnabled is reported as [toastsEnabled], while
			// a setter's commit of costMgmtMode is skipped here because write reports it.
			if (!OWN_KEYS.contains(key)) {
				fireChanged(Collections.singletonList(key));
			}
		}
	};

	public Prefs(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Registered for the life of this object; nothing here unregisters it.
		this.prefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
	}

	// ---- LISTENERS AND BULK UPDATES ----

	public void addPreferenceListener(PreferenceListener listener) {
		// No duplicate check: a listener added twice is told twice.
		listeners.add(listener);
	}

	private void fireChanged(List<String> keys) {
		// Runs on the caller's thread, after any lock held by the caller here has been released.
		for (PreferenceListener listener : listeners) {
			listener.preferencesChanged(keys);
		}
	}

	/**
	 * Holds back the writes of the setters until finishBulkUpdate, which commits them at once and
	 * reports all their keys in one call.
	 */
	public synchronized void startBulkUpdate() {
		// Precondition: no bulk update is open. A second call replaces the editor, and the writes
		// held in the first are never committed.
		bulkEditor = prefs.edit();
		bulkKeys = new ArrayList<String>();
	}

	/**
	 * Precondition: startBulkUpdate has been called; otherwise bulkEditor is null and the commit
	 * fails.
	 */
	public void finishBulkUpdate() {
		List<String> keys;
		synchronized (this) {
			keys = bulkKeys;
			// Commits synchronously; the shared-preferences callbacks it triggers are for own keys
			// and are filtered out.
			bulkEditor.commit();
			bulkEditor = null;
			bulkKeys = null;
		}
		// Called outside the lock, so listeners may read or write preferences. If no setter ran,
		// listeners get an empty list.
		fireChanged(keys);
	}

	/**
	 * Writes one value (Integer, Long, Float, Boolean or String), at once or into the bulk update
	 * in progress.
	 */
	private void write(String key, Object value) {
		boolean bulk;
		synchronized (this) {
			bulk = (bulkEditor != null);
			// Outside a bulk update, each write uses a fresh editor and commits it alone.
			SharedPreferences.Editor editor = bulk ? bulkEditor : prefs.edit();
			// Setters pass primitives, autoboxed to the matching wrapper, so each key keeps one
			// stored type. A getter of another type for the same key throws ClassCastException
			// from SharedPreferences.
			if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else {
				// Anything else is cast to String, so only the five listed types may be passed.
				editor.putString(key, (String) value);
			}

			if (bulk) {
				bulkKeys.add(key);
			} else {
				editor.commit();
			}
		}
		if (!bulk) {
			// Reported after the lock is released, so listeners may call back into this object.
			fireChanged(Collections.singletonList(key));
		}
	}

	// ---- SETTINGS SCREEN ----

	public boolean isSmartSwitchEnabled() {
		// Unset enabling flags read as true; the firewall and APN flags read as false.
		return prefs.getBoolean(SMARTSWITCH_ENABLED, true);
	}

	public boolean isNotificationEnabled() {
		return prefs.getBoolean(NOTIFICATIONS_ENABLED, true);
	}

	public boolean isToastsEnabled() {
		return prefs.getBoolean(TOASTS_ENABLED, true);
	}

	public boolean isPolicyInfluenceEnabled() {
		return prefs.getBoolean(POLICY_INFLUENCE_ENABLED, true);
	}

	/**
	 * The firewall also needs root; the preference alone does not switch it on.
	 */
	public boolean isFirewallAllowed() {
		return prefs.getBoolean(FIREWALL_ALLOWED, false);
	}

	public boolean isAPNChangeAllowed() {
		return prefs.getBoolean(APN_CHANGE_ENABLED, false);
	}

	/**
	 * The settings screen stores the CurrencyChoice ordinal as a string.
	 */
	public CurrencyChoiceClass.CurrencyChoice getCurrencyChoice() {
		// E.g. a stored "2" gives values()[2]; unset gives the first choice.
		int index = Integer.parseInt(prefs.getString(CURRENCY_CHOICE_INDEX, "0"));
		return CurrencyChoiceClass.CurrencyChoice.values()[index];
	}

	/**
	 * Null when no registration URL is set.
	 */
	public String getPolicyRegistrationURL() {
		return prefs.getString(POLICY_REG_SERVER_URL, null);
	}

	/**
	 * "C2DM" or "MQTT".
	 */
	public String getCommsMechanism() {
		// Unset gives MessengerFactory.DEFAULT_COMMS_NAME.
		return prefs.getString(COMMS_MECHANISM, MessengerFactory.DEFAULT_COMMS_NAME);
	}

	// ---- ROAMING AND APN ----

	public boolean isDeviceRoaming() {
		return prefs.getBoolean(DEVICE_IS_ROAMING, false);
	}

	/**
	 * Goes through write, so a roaming change is reported to listeners at once unless a bulk
	 * update is open.
	 */
	public void setDeviceIsRoaming(boolean roaming) {
		write(DEVICE_IS_ROAMING, roaming);
	}

	/**
	 * An ordinal of RoamingAgent.RoamingManagementMode.
	 */
	public int getRoamingMgmtMode() {
		// Unset gives the UNMANAGED ordinal.
		return prefs.getInt(ROAMING_MGMT_MODE, RoamingAgent.RoamingManagementMode.UNMANAGED.ordinal());
	}

	/**
	 * The network ID whose APNs were moved away to disable data, or -1 when none were.
	 */
	public int getOriginalAPN() {
		return prefs.getInt(ORIGINAL_APN, -1);
	}

	public void setOriginalAPN(int networkID) {
		write(ORIGINAL_APN, networkID);
	}

	// ---- COST PROFILE ----

	/**
	 * One of the CostManagementConstants COST_MODE_ values.
	 */
	public int getCostMgmtMode() {
		// Unset gives COST_MODE_UNMANAGED, 2.
		return prefs.getInt(COST_MGMT_MODE, CostManagementConstants.COST_MODE_UNMANAGED);
	}

	public void setCostMgmtMode(int mode) {
		write(COST_MGMT_MODE, mode);
	}

	/**
	 * A CostTargetOption ordinal, or -1 when none has been chosen.
	 */
	public int getCostTargetMode() {
		return prefs.getInt(COST_TARGET_MODE, -1);
	}

	public void setCostTargetMode(int mode) {
		write(COST_TARGET_MODE, mode);
	}

	/**
	 * The data volume aimed at, in bytes.
	 */
	public long getCostDataVolume() {
		return prefs.getLong(COST_DATA_VOLUME, -1);
	}

	public void setCostDataVolume(long bytes) {
		write(COST_DATA_VOLUME, bytes);
	}

	/**
	 * The tariff, per megabyte.
	 */
	public float getCostTariffRate() {
		return prefs.getFloat(COST_TARIFF_RATE, -1);
	}

	public void setCostTariffRate(float rate) {
		write(COST_TARIFF_RATE, rate);
	}

	public float getCostTargetSpend() {
		return prefs.getFloat(COST_TARGET_SPEND, -1);
	}

	public void setCostTargetSpend(float spend) {
		write(COST_TARGET_SPEND, spend);
	}

	/**
	 * Read with getCostEndDate by getDerivedDataUsageRate; both must be set for a rate.
	 */
	public long getCostStartDate() {
		return prefs.getLong(COST_START_DATE, -1);
	}

	public void setCostStartDate(long msec) {
		write(COST_START_DATE, msec);
	}

	public long getCostEndDate() {
		return prefs.getLong(COST_END_DATE, -1);
	}

	public void setCostEndDate(long msec) {
		write(COST_END_DATE, msec);
	}

	/**
	 * The mobile byte total when the cost profile was set.
	 */
	public long getCostUsageBytesAtStart() {
		return prefs.getLong(COST_USAGE_BYTES_AT_START, -1);
	}

	public void setCostUsageBytesAtStart(long bytes) {
		write(COST_USAGE_BYTES_AT_START, bytes);
	}

	public boolean isCostProfileExpired() {
		return prefs.getBoolean(COST_PROFILE_EXPIRED, false);
	}

	public void setCostProfileExpired(boolean expired) {
		write(COST_PROFILE_EXPIRED, expired);
	}

	/**
	 * Kept apart from the expired flag, so each can be set and cleared on its own.
	 */
	public boolean isCostProfileExpiryNotifShown() {
		return prefs.getBoolean(COST_PROFILE_EXPIRY_NOTIF_SHOWN, false);
	}

	public void setCostProfileExpiryNotifShown(boolean shown) {
		write(COST_PROFILE_EXPIRY_NOTIF_SHOWN, shown);
	}

	/**
	 * A CostHelper EXPIRY_CODE_ value, or -1 when none is stored.
	 */
	public int getCostProfileExpiryInfo() {
		return prefs.getInt(COST_PROFILE_EXPIRY_INFO, -1);
	}

	public void setCostProfileExpiryInfo(int code) {
		write(COST_PROFILE_EXPIRY_INFO, code);
	}

	/**
	 * The data volume aimed at over the profile's span, in bytes per millisecond; -1 when the
	 * volume, start or end date is unset.
	 */
	public double getDerivedDataUsageRate() {
		long volume = getCostDataVolume();
		long start = getCostStartDate();
		long end = getCostEndDate();

		// Any one unset value gives -1 rather than a rate.
		if (volume == -1 || start == -1 || end == -1) {
			return -1;
		}
		// E.g. 1,000,000,000 bytes over 30 days (2,592,000,000 ms) gives about 0.386 bytes per
		// millisecond.
		return (double) volume / (double) (end - start);
	}

	// ---- POWER PROFILE ----

	/**
	 * One of the PowerManagementConstants POWER_MODE_ values.
	 */
	public int getPowerMgmtMode() {
		// Unset gives POWER_MODE_UNMANAGED, 2.
		return prefs.getInt(POWER_MGMT_MODE, PowerManagementConstants.POWER_MODE_UNMANAGED);
	}

	public void setPowerMgmtMode(int mode) {
		write(POWER_MGMT_MODE, mode);
	}

	/**
	 * The hours the battery is to last.
	 */
	public int getPowerTargetTimespan() {
		return prefs.getInt(POWER_TARGET_TIMESPAN, -1);
	}

	public void setPowerTargetTimespan(int hours) {
		write(POWER_TARGET_TIMESPAN, hours);
	}

	public long getPowerTargetDate() {
		return prefs.getLong(POWER_TARGET_DATE, -1);
	}

	public void setPowerTargetDate(long msec) {
		write(POWER_TARGET_DATE, msec);
	}

	public long getPowerStartDate() {
		return prefs.getLong(POWER_START_DATE, -1);
	}

	public void setPowerStartDate(long msec) {
		write(POWER_START_DATE, msec);
	}

	/**
	 * The battery percentage when the power profile was set.
	 */
	public int getPowerLevelAtStart() {
		return prefs.getInt(POWER_LEVEL_AT_START, -1);
	}

	public void setPowerLevelAtStart(int level) {
		write(POWER_LEVEL_AT_START, level);
	}

	/**
	 * The average usage rate (percent per millisecond) when the power profile was set; negative
	 * when unknown.
	 */
	public float getAveragePowerUseAtStart() {
		// E.g. 0.000001 percent per ms is 3.6 percent per hour, since an hour is 3,600,000 ms.
		return prefs.getFloat(AVERAGE_POWER_USE_AT_START, -1);
	}

	public void setAveragePowerUseAtStart(float rate) {
		write(AVERAGE_POWER_USE_AT_START, rate);
	}

	public boolean isPowerProfileExpired() {
		return prefs.getBoolean(POWER_PROFILE_EXPIRED, false);
	}

	public void setPowerProfileExpired(boolean expired) {
		write(POWER_PROFILE_EXPIRED, expired);
	}

	public boolean isPowerProfileExpiryNotifShown() {
		return prefs.getBoolean(POWER_PROFILE_EXPIRY_NOTIF_SHOWN, false);
	}

	public void setPowerProfileExpiryNotifShown(boolean shown) {
		write(POWER_PROFILE_EXPIRY_NOTIF_SHOWN, shown);
	}

	/**
	 * A PowerHelper EXPIRY_CODE_ value, or -1 when none is stored.
	 */
	public int getPowerProfileExpiryInfo() {
		return prefs.getInt(POWER_PROFILE_EXPIRY_INFO, -1);
	}

	public void setPowerProfileExpiryInfo(int code) {
		write(POWER_PROFILE_EXPIRY_INFO, code);
	}
}
