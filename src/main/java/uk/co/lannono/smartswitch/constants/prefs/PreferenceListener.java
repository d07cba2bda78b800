/*
 * Callback for the keys changed by a write or bulk update.
 */
package uk.co.lannono.smartswitch.constants.prefs;

import java.util.List;

/**
 * Told of the preference keys that have changed.
 */
public interface PreferenceListener {

	public void preferencesChanged(List<String> keys);

}
