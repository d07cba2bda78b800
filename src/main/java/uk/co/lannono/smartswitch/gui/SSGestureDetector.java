/*
 * Turns flings into left and right swipes. The constructor converts a fixed dp threshold into
 * pixels for this screen. onFling, fed by a GestureDetector, checks the fling's direction and
 * length and calls every registered listener on the caller's thread. Both methods are
 * synchronized, so adding a listener waits while a fling is being reported.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns flings, as reported by a GestureDetector, into left and right swipes for its
 * GestureListeners.
 */
public class SSGestureDetector
{
	/**
	 * Shortest horizontal travel, in dp, that counts as a swipe.
	 */
	private static final float SWIPE_MIN_DISTANCE_DP = 50f;

	private final float minDistancePx;
	private List<GestureListener> listeners = new ArrayList<GestureListener>();

	public SSGestureDetector(Context context)
	{
		// For example, with a display density of 2.0 the threshold is 50 × 2.0 = 100 pixels.
		minDistancePx = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	public synchronized void addSSGestureListener(GestureListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Reports a mainly horizontal fling to every listener: right to left as a left swipe, left to
	 * right as a right swipe. Anything else, including a fling with no down event, reports
	 * nothing.
	 * 
	 * @return True if a swipe was reported.
	 */
	public synchronized boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (e1 == null)
		{
			return false;
		}

		// Only the distance between the down event and the last event decides; the velocities are
		// not used.
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();

		// More sideways than up or down, and far enough to be deliberate.
		if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistancePx)
		{
			return false;
		}

		for (GestureListener l : listeners)
		{
			if (dx < 0)
			{
				l.onLeftSwipe();
			}
			else
			{
				l.onRightSwipe();
			}
		}
		return true;
	}
}
