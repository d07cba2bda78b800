package uk.co.lannono.smartswitch.gui;

/**
 * Receives the user's choice for one dialog shown through InteractiveDialogFactory.
 */
public interface InteractiveDialogResultListener
{
	
	
	/**
	 * When the user has made a selection on the dialog, it will be sent here.
	 * @param result
	 */
	public void dialogClosed(int result);
}
