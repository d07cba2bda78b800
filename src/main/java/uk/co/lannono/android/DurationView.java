package uk.co.lannono.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.R;

/**
 * Control view that uses dual buttons and a text box to produce a duration input.
 * 
 * 
 */
public class DurationView extends LinearLayout
{	
	private static final int LONG_PRESS_INITIAL_DELAY = 300;
	private static final int LONG_PRESS_REPEAT_RATE = 100;
	private static final int LONG_PRESS_DELAY_BEFORE_BIG_JUMP = 2300;
	private static final int MAX_DURATION = 500;

	private Handler mHandler = new Handler();
	/**
	 * Guarded by this view's monitor through the synchronized add, remove and fire methods.
	 */
	private List<DurationListener> listeners = new ArrayList<DurationListener>();
	/**
	 * The step for the next click. Only the long-press runner raises it above 1, and only for a
	 * single click.
	 */
	private int jumpIncrement = 1;

	/**
	 * Default constructor.
	 */
	public DurationView(Context context)
	{
		super(context);
	}

	/**
	 * Standard constructor, when view is inflated from an XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	public DurationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Adds a value listener to the control.
	 * 
	 * @param valueListener
	 */
	public synchronized void addValueListener(DurationListener valueListener)
	{
		listeners.add(valueListener);
	}

	/**
	 * Removes a value listener from the control.
	 * 
	 * @param valueListener
	 */
	public synchronized void removeValueListener(DurationListener valueListener)
	{
		listeners.remove(valueListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		                Context.LAYOUT_INFLATER_SERVICE);

		super.onFinishInflate();

		// The child views exist only after this inflate, so the findViewById calls here and in
		// getDuration depend on it.
		inflater.inflate(R.layout.durationinput, this);

		ImageButton plusBtn = (ImageButton) findViewById(R.id.TimePlusBtn);
		ImageButton minusBtn = (ImageButton) findViewById(R.id.TimeMinusBtn);
		EditText durationText = (EditText) findViewById(R.id.duration_text);

		// set up listeners for each button
		plusBtn.setOnClickListener(produceShortClickListener(durationText, true));
		plusBtn.setOnTouchListener(produceLongClickListener(plusBtn));
		minusBtn.setOnClickListener(produceShortClickListener(durationText, false));
		minusBtn.setOnTouchListener(produceLongClickListener(minusBtn));

		// Reports the starting value to any listener registered before inflation finished.
		fireListeners();
	}

	/**
	 * Produce an appropriate event listener for use in handling short taps to the control keys.
	 * 
	 * @param target
	 *            The target text box.
	 * @param plus
	 *            True if activated for a plus-button, false for a minus-button.
	 * @return Event listener.
	 */
	private View.OnClickListener produceShortClickListener(final EditText target, 
		final boolean plus)
	{
		View.OnClickListener result = new View.OnClickListener()
		{

			public synchronized void onClick(View view)
			{
				// Reads the same text box as target; an empty box counts as 0.
				int value = getDuration();
				/*
				 * Auto-correct to combine with jumps. e.g. if we're in to jump mode and we are
				 * increasing then the increased value should be a multiple of the jump number.
				 */
				int mod = value % jumpIncrement;

				// Snaps to a multiple of the jump before stepping. With value 7 and jump 5, plus
				// gives 10 and minus gives 5. With jump 1 the remainder is always 0.
				if (plus)
				{
					if (mod != 0)
					{
						value -= mod;
					}

					value += jumpIncrement;

					// The result is kept within [0, MAX_DURATION].
					if (value > MAX_DURATION)
					{
						value = MAX_DURATION;
					}
				}
				else
				{
					if (mod != 0)
					{
						value += (jumpIncrement - mod);
					}

					// next, subtract the jump increment.
					value -= jumpIncrement;

					if (value < 0)
					{
						value = 0;
					}
				}

				String result = Integer.toString(value);
				target.setText(result);

				fireListeners();
			}

		};
		return result;
	}

	/**
	 * Produce a long click listener to handle the appropriate listener event for this key.
	 * 
	 * @param button
	 *            Button control to attach to.
	 * @return Event listener.
	 */
	private OnTouchListener produceLongClickListener(final ImageButton button)
	{
		OnTouchListener touchListener = new View.OnTouchListener()
		{
			private ButtonRunner mUpdateTask;

			{
				mUpdateTask = new ButtonRunner(button);
			}

			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN)
				{
					// Drops any runner left from an earlier press before scheduling a new one. The
					// first run comes 100 ms later and does nothing until the initial delay has
					// passed.
					mHandler.removeCallbacks(mUpdateTask);
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()
					                + LONG_PRESS_REPEAT_RATE);
					mUpdateTask.setInitialTime(SystemClock.uptimeMillis());
				}
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				{
					mHandler.removeCallbacks(mUpdateTask);

					// Listeners fire once more on release or cancel. Each repeated click has already
					// fired them through onClick.
					fireListeners();
				}

				// Returning false leaves the event to the button, so a short tap still reaches the
				// click listener.
				return false;
			}
		};

		return touchListener;
	}

	/**
	 * Fire off all registered listeners.
	 */
	private synchronized void fireListeners()
	{
		int duration = getDuration();
		// call any listeners
		for (DurationListener l : listeners)
		{
			l.durationChanged(duration);
		}
	}

	/**
	 * Sets the price suffix to apply to the control.
	 * 
	 * @param string
	 *            The externally determined suffix.
	 */
	public void setPriceSuffix(String string)
	{
		TextView tv = (TextView) this.findViewById(R.id.PriceSuffix);
		tv.setText(string);
	}

	/**
	 * Get the current duration value.
	 * 
	 * @return Current duration value.
	 */
	public int getDuration()
	{
		EditText largeEditText = (EditText) findViewById(R.id.duration_text);
		try
		{
			return Integer.parseInt(largeEditText.getText().toString());
		}
		catch (NumberFormatException e)
		{
			// An empty box, or one that holds no int, reads as 0.
			return 0;
		}
	}

	/**
	 * Set the current duration value.
	 * 
	 * @param duration
	 *            The new duration value.
	 */
	public void setDuration(int duration)
	{
		EditText largeEditText = (EditText) findViewById(R.id.duration_text);
		largeEditText.setText(Integer.toString(duration));
	}

	/**
	 * A runnable class that handles the long press actions.
	 * 
	 */
	private class ButtonRunner implements Runnable
	{
		private ImageButton target;
		private long initialTime = -1;

		public ButtonRunner(ImageButton target)
		{
			this.target = target;
		}

		public void setInitialTime(long time)
		{
			this.initialTime = time;
		}

		public synchronized void run()
		{
			long currentTime = SystemClock.uptimeMillis();
			// Clicks start only once the press has lasted LONG_PRESS_INITIAL_DELAY ms. After
			// LONG_PRESS_DELAY_BEFORE_BIG_JUMP ms, each repeat steps by 5.
			if (currentTime > initialTime + LONG_PRESS_INITIAL_DELAY)
			{

				if (currentTime > initialTime + LONG_PRESS_DELAY_BEFORE_BIG_JUMP)
				{
					jumpIncrement = 5;
				}

				target.performClick();

				// Reset straight after the click so ordinary taps always step by 1.
				jumpIncrement = 1;
			}
			// Reposts every LONG_PRESS_REPEAT_RATE ms until ACTION_UP or ACTION_CANCEL removes it
			// from the handler.
			mHandler.postAtTime(this, currentTime + LONG_PRESS_REPEAT_RATE);
		}
	}

	/**
	 * Listener for any changes to values in the control.
	 * 
	 */
	public interface DurationListener
	{
		/**
		 * Receives the int duration widened to float.
		 */
		public void durationChanged(float duration);
	}
}
