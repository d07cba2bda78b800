/*
 * Builds a price input from an inflated layout with two digit boxes, plus and minus buttons for
 * each box, and labels for the currency symbol, separator and suffix. The value is held only in
 * the two boxes. It is read back as a count of hundredths (whole box × 100 + small box), and the
 * button, touch and text listeners all work through getHundredths and setHundredths. Every change
 * ends in fireListeners, which passes the price as a float to each PriceListener. A held button is
 * repeated by a ButtonRunner posted on mHandler, which calls performClick and so reuses the
 * short-click path. The child views exist only after onFinishInflate, so the setters must not be
 * called before it.
 */
package uk.co.lannono.android;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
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
 * Control view that uses plus/minus buttons and two text boxes to produce a price input: whole
 * units and hundredths (e.g. pounds and pence).
 * 
 * 
 */
public class PriceView extends LinearLayout
{
	/**
	 * Milliseconds a button must be held before repeated clicks begin.
	 */
	private static final int LONG_PRESS_INITIAL_DELAY = 300;
	/**
	 * Milliseconds between repeated clicks while a button is held, and also the delay before the
	 * runner's first check.
	 */
	private static final int LONG_PRESS_REPEAT_RATE = 100;
	/**
	 * One whole unit in hundredths.
	 */
	private static final int LARGE_UNIT_STEP = 100;
	/**
	 * One hundredth; the small buttons move the price by this much.
	 */
	private static final int SMALL_UNIT_STEP = 1;

	/**
	 * Created with the view, so it posts to the thread that builds the view, and repeated clicks
	 * run there like ordinary taps.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Guarded by this view's monitor through the synchronized add and fire methods.
	 */
	private List<PriceListener> listeners = new ArrayList<PriceListener>();
	/**
	 * True while setHundredths writes both text boxes, so the text watchers do not fire the
	 * listeners for each half-written value.
	 */
	private boolean settingText = false;

	/**
	 * Standard constructor, when view is inflated from an XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	public PriceView(Context context, AttributeSet attrs)
	{
		// Only the XML-inflation constructor exists; the child views are added later, in
		// onFinishInflate.
		super(context, attrs);
	}

	/**
	 * Adds a price listener to the control.
	 * 
	 * @param priceListener
	 */
	public synchronized void addPriceListener(PriceListener priceListener)
	{
		// No removal method exists; each listener added here is called on every change.
		listeners.add(priceListener);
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

		// The child views exist only after this inflate, so every findViewById here depends on it.
		inflater.inflate(R.layout.moneyinput, this);

		// These casts assume the moneyinput layout gives these ids to ImageButtons.
		ImageButton largePlusBtn = (ImageButton) findViewById(R.id.LargeUnitPlusBtn);
		ImageButton largeMinusBtn = (ImageButton) findViewById(R.id.LargeUnitMinusBtn);
		ImageButton smallPlusBtn = (ImageButton) findViewById(R.id.SmallUnitPlusBtn);
		ImageButton smallMinusBtn = (ImageButton) findViewById(R.id.SmallUnitMinusBtn);

		// set up listeners for each button
		largePlusBtn.setOnClickListener(produceShortClickListener(LARGE_UNIT_STEP));
		// Each button gets a click listener for single steps and a touch listener that drives
		// repeats by calling that same click.
		largePlusBtn.setOnTouchListener(produceLongClickListener(largePlusBtn));
		largeMinusBtn.setOnClickListener(produceShortClickListener(-LARGE_UNIT_STEP));
		largeMinusBtn.setOnTouchListener(produceLongClickListener(largeMinusBtn));
		smallPlusBtn.setOnClickListener(produceShortClickListener(SMALL_UNIT_STEP));
		smallPlusBtn.setOnTouchListener(produceLongClickListener(smallPlusBtn));
		smallMinusBtn.setOnClickListener(produceShortClickListener(-SMALL_UNIT_STEP));
		smallMinusBtn.setOnTouchListener(produceLongClickListener(smallMinusBtn));

		// Typed changes to either box are reported like button changes.
		TextWatcher watcher = new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				if (!settingText)
				{
					fireListeners();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};
		((EditText) findViewById(R.id.LargeUnitTextField)).addTextChangedListener(watcher);
		((EditText) findViewById(R.id.SmallUnitTextField)).addTextChangedListener(watcher);

		// Reports the starting value to any listener registered before inflation finished.
		fireListeners();
	}

	/**
	 * Produce an event listener for short taps on a plus or minus key.
	 * 
	 * @param step
	 *            Hundredths to add; negative for a minus-button.
	 * @return Event listener.
	 */
	private View.OnClickListener produceShortClickListener(final int step)
	{
		View.OnClickListener result = new View.OnClickListener()
		{
			public synchronized void onClick(View view)
			{
				// Steps carry between the boxes, so 0.99 plus a hundredth gives 1.00. The price
				// never goes below zero.
				int value = getHundredths() + step;

				// E.g. 0.03 minus one whole unit gives 3 - 100 = -97, which is clamped to 0.00.
				if (value < 0)
				{
					value = 0;
				}

				// Writing back also normalises the boxes: "1" and "150" read as 250, and plus one
				// hundredth is written as "2" and "51".
				setHundredths(value);

				// Reported here because setHundredths keeps the text watcher from reporting its
				// own writes.
				fireListeners();
			}
		};
		return result;
	}

	/**
	 * Produce a touch listener that repeats the button's click while it is held down.
	 * 
	 * @param button
	 *            Button control to attach to.
	 * @return Event listener.
	 */
	private OnTouchListener produceLongClickListener(final ImageButton button)
	{
		OnTouchListener touchListener = new View.OnTouchListener()
		{
			// One runner per button, so removeCallbacks on release cancels only this button's
			// repeats.
			private ButtonRunner mUpdateTask = new ButtonRunner(button);

			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN)
				{
					// Drops any runner left from an earlier press before scheduling a new one.
					mHandler.removeCallbacks(mUpdateTask);
					// Timing example: pressed at t=1000 ms, the runner checks at 1100, 1200 and
					// 1300 without clicking, because none is more than 300 ms after the press. It
					// clicks first at 1400 and then every 100 ms.
					mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis()
					                + LONG_PRESS_REPEAT_RATE);
					// initialTime is read only when the runner runs, at least
					// LONG_PRESS_REPEAT_RATE ms later, so setting it after the post is enough.
					mUpdateTask.setInitialTime(SystemClock.uptimeMillis());
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					mHandler.removeCallbacks(mUpdateTask);

					// Reports the value once more when a held press ends.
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
		// Read once, so every listener gets the same value.
		float price = getPrice();
		// call any listeners
		for (PriceListener l : listeners)
		{
			l.priceChanged(price);
		}
	}

	/**
	 * Sets the currency symbol shown before the price.
	 * 
	 * @param unit
	 *            The currency symbol, e.g. '£'.
	 */
	public void setCurrencyUnit(char unit)
	{
		// Like the other label setters, this needs onFinishInflate to have run, since the label
		// comes from the inflated layout.
		TextView tv = (TextView) findViewById(R.id.CurrencyUnitText);
		tv.setText(Character.toString(unit));
	}

	/**
	 * Sets the separator shown between the whole units and the hundredths.
	 * 
	 * @param separator
	 *            The decimal separator, e.g. '.' or ','.
	 */
	public void setCurrencySeparator(char separator)
	{
		TextView tv = (TextView) findViewById(R.id.CurrencySeparatorText);
		tv.setText(Character.toString(separator));
	}

	/**
	 * Sets the price suffix to apply to the control.
	 * 
	 * @param string
	 *            The externally determined suffix.
	 */
	public void setPriceSuffix(String string)
	{
		TextView tv = (TextView) findViewById(R.id.PriceSuffix);
		tv.setText(string);
	}

	/**
	 * Get the current price.
	 * 
	 * @return Whole units plus hundredths, e.g. 1.25.
	 */
	public float getPrice()
	{
		// E.g. 125 hundredths gives 1.25f; as a float, not every hundredth is held exactly.
		return getHundredths() / 100f;
	}

	/**
	 * Set the current price. It is rounded to the nearest hundredth, so 0.125 shows as 0.13.
	 * 
	 * @param price
	 *            The new price.
	 */
	public void setPrice(float price)
	{
		// E.g. 2.5f × 100 rounds to 250 hundredths.
		setHundredths(Math.round(price * 100));

		fireListeners();
	}

	/**
	 * The price in hundredths, read from both text boxes. An empty box counts as zero.
	 */
	private int getHundredths()
	{
		EditText largeEditText = (EditText) findViewById(R.id.LargeUnitTextField);
		EditText smallEditText = (EditText) findViewById(R.id.SmallUnitTextField);

		// The small box is not limited to two digits: "1" and "150" give 100 + 150 = 250.
		return parseField(largeEditText) * LARGE_UNIT_STEP + parseField(smallEditText);
	}

	private int parseField(EditText field)
	{
		String text = field.getText().toString();
		// The boxes take digits only, so anything else cannot be typed in.
		return (text.length() == 0) ? 0 : Integer.parseInt(text);
	}

	/**
	 * Writes the price into both text boxes, hundredths always as two digits (e.g. 1.05 as "1" and
	 * "05").
	 */
	private void setHundredths(int hundredths)
	{
		EditText largeEditText = (EditText) findViewById(R.id.LargeUnitTextField);
		EditText smallEditText = (EditText) findViewById(R.id.SmallUnitTextField);

		// The flag is raised before either setText, since each setText runs the text watcher,
		// which would otherwise report the half-written pair.
		settingText = true;
		// E.g. 7 hundredths gives whole 0 and small 7, written as "0" and "07".
		int small = hundredths % LARGE_UNIT_STEP;
		largeEditText.setText(Integer.toString(hundredths / LARGE_UNIT_STEP));
		smallEditText.setText((small < 10 ? "0" : "") + small);
		settingText = false;
	}

	/**
	 * A runnable class that handles the long press actions.
	 * 
	 */
	private class ButtonRunner implements Runnable
	{
		private ImageButton target;
		/**
		 * -1 until the first ACTION_DOWN sets it.
		 */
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
			// Clicks start only once the press has lasted LONG_PRESS_INITIAL_DELAY ms.
			if (currentTime > initialTime + LONG_PRESS_INITIAL_DELAY)
			{
				// performClick runs the button's click listener, so a held step goes through the
				// same clamp and report as a tap.
				target.performClick();
			}
			// Reposts every LONG_PRESS_REPEAT_RATE ms until ACTION_UP removes it from the handler.
			mHandler.postAtTime(this, currentTime + LONG_PRESS_REPEAT_RATE);
		}
	}

	/**
	 * Listener for any changes to the price in the control.
	 * 
	 */
	public interface PriceListener
	{
		public void priceChanged(float price);
	}
}
