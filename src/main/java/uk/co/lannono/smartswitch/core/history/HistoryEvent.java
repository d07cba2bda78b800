/*
 * Declares the title, colour, start and end text and optional icon a history list row reads from
 * each event.
 */
package uk.co.lannono.smartswitch.core.history;

/**
 * A battery or hardware history entry as the history lists show it.
 */
public interface HistoryEvent
{
	String getTitle();

	/** The colour of the title. */
	int getEventColour();

	String getStartText();

	String getEndText();

	/** The drawable of the row's icon, or -1 for none. */
	int getIconID();
}
