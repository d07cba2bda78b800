/*
 * Filters logging by a threshold stored in the default SharedPreferences. Each level method asks
 * isLoggable and then hands the message to android.util.Log. The threshold is read afresh on every
 * call, so a new setting takes effect at the next message. LogLevel supplies the matching name and
 * code arrays for the settings list.
 */
package uk.co.lannono.smartswitch;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Logging for the whole application. Messages go to android.util.Log when their level is at or
 * above the int preference "loggingLevel" set in the settings screen.
 */
public class SSLogger
{
	private static final String LEVEL_KEY = "loggingLevel";

	private static Context context = null;

	/**
	 * The levels offered in the settings screen. Each code is the android.util.Log priority.
	 */
	public enum LogLevel
	{
		VERBOSE("Verbose", Log.VERBOSE),
		DEBUG("Debug", Log.DEBUG),
		INFO("Info", Log.INFO),
		WARN("Warning", Log.WARN),
		ERROR("Error", Log.ERROR)
		;

		private final String displayName;
		private final int code;

		private LogLevel(String displayName, int code)
		{
			this.displayName = displayName;
			this.code = code;
		}

		public static String[] getLogDisplayNames()
		{
			LogLevel[] levels = values();
			String[] names = new String[levels.length];
			for (int i = 0; i < levels.length; i++)
			{
				names[i] = levels[i].displayName;
			}
			return names;
		}

		/**
		 * Numeric strings, as the settings screen stores the chosen one as an int.
		 */
		public static String[] getLogCodes()
		{
			// Both arrays follow values() order, so entry i of the names matches entry i of the
			// codes.
			LogLevel[] levels = values();
			String[] codes = new String[levels.length];
			for (int i = 0; i < levels.length; i++)
			{
				codes[i] = Integer.toString(levels[i].code);
			}
			return codes;
		}
	}

	/**
	 * Given the application context on start, so the level preference can be read. Until then
	 * everything is logged.
	 */
	public static void init(Context appContext)
	{
		context = appContext;
	}

	private static boolean isLoggable(int priority)
	{
		if (context == null)
		{
			return true;
		}
		// When unset, the threshold is INFO, so debug and verbose messages are dropped; a stored 5
		// (WARN) also drops info messages.
		int level = PreferenceManager.getDefaultSharedPreferences(context).getInt(LEVEL_KEY, LogLevel.INFO.code);
		return priority >= level;
	}

	public static void verbose(String tag, String msg)
	{
		if (isLoggable(Log.VERBOSE))
			Log.v(tag, msg);
	}

	public static void debug(String tag, String msg)
	{
		if (isLoggable(Log.DEBUG))
			Log.d(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		if (isLoggable(Log.INFO))
			Log.i(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		if (isLoggable(Log.WARN))
			Log.w(tag, msg);
	}

	public static void error(String tag, String msg)
	{
		if (isLoggable(Log.ERROR))
			Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr)
	{
		if (isLoggable(Log.ERROR))
			Log.e(tag, msg, tr);
	}
}
