/*
 * Keeps one process-wide Prefs built from the application Context; getPrefs returns null until
 * init has run, and each init call replaces it.
 */
package uk.co.lannono.smartswitch.constants.prefs;

import android.content.Context;

/**
 * Holds the application's single Prefs. The application gives it its Context when created.
 */
public class PrefsManager {

	private static Prefs prefs = null;

	public static void init(Context context) {
		prefs = new Prefs(context.getApplicationContext());
	}

	public static Prefs getPrefs() {
		return prefs;
	}
}
