package uk.co.lannono.smartswitch.gui;

/**
 * A simple interface that describes the things that are reported to
 * the view. In this case, the gestures that are reported to the view
 * to interpret.
 */
public interface GestureListener
{
	/**
	 * In the wizard steps, a left swipe means forward and a right swipe means back.
	 */
	void onLeftSwipe();
	void onRightSwipe();
}
