/*
 * Supplies a fixed version string through one static getter.
 */
package uk.co.lannono.smartswitch;

/**
 * The version shown in the About dialog.
 */
public class Version
{
	private static final String VERSION = "1.0";

	public static String getVersionString()
	{
		return VERSION;
	}
}
