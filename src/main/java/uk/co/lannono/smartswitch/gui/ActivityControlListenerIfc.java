/*
 * Contract for closing open activities, either all of them or only those of one ActivityType.
 */
package uk.co.lannono.smartswitch.gui;

public interface ActivityControlListenerIfc
{
	public enum ActivityType
	{
		DEFAULT,
		DIALOG,
		WIZARD
		;
	}
	
	void endActivitiesOfType(ActivityType type);
	void endAllActivities();
}
