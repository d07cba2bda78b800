/*
 * Base activity for a set of paged info screens: a subclass passes its title, page number and page
 * count to the constructor and supplies its layout plus the activity classes before and after it.
 * onCreate sets the layout, shows the title and a "page/total" label, and sends touches on the
 * back and next buttons into the activity's own gesture handling. Touches feed a GestureDetector
 * whose fling callback hands off to an SSGestureDetector; its right and left swipe callbacks call
 * doBack and doNext, which start the neighbouring page with a fade and finish this one. Leaving
 * the screen (onStop) also finishes it.
 */
package uk.co.lannono.smartswitch.gui.widget;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.GestureListener;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.SSGestureDetector;

/**
 * Abstract class for all the Advanced information dialogs.
 * 
 */
public abstract class AbstractAdvancedInfoDialog extends SSActivity  implements GestureDetector.OnGestureListener
{

	// Gesture detectors turn swipes (also over the page buttons) into page changes.
	private GestureDetector gestureDetector;
	private SSGestureDetector ssgDetector;

	// The title and the page number
	private String title;
	private int pageNumber;
	private int totalPages;

	// Commons between all of these activities
	public static final String DATETIME_FORMAT = "MMM dd, HH:mm";
	public static final String TIME_FORMAT = "HH:mm";
	public static final String DATE_FORMAT = "MMM d yyyy";
	/**
	 * "0.##" keeps at most two decimals and drops trailing zeros, e.g. 1.256 prints "1.26" and 2.0
	 * prints "2".
	 */
	public static final DecimalFormat VOLUME_FORMAT = new DecimalFormat("0.##");
	
	
	public AbstractAdvancedInfoDialog(String title, int page, int totalPages)
	{
		this.title = title;
		this.pageNumber = page;
		this.totalPages = totalPages;
	}

	
	/**
	 * Set the layout and initialise the button listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Deal with the GUI stuff
		setContentView(getLayout());
		TextView pageTV = (TextView)findViewById(R.id.page_text);
		// For example page 2 of COST_PAGES 3 shows "2/3"; the total is fixed by the subclass, not
		// counted from any list of pages.
		pageTV.setText(pageNumber + "/" + totalPages);
		TextView titleTV = (TextView)findViewById(R.id.title_text);
		titleTV.setText(title);

		ImageView leftButton = (ImageView)findViewById(R.id.btn_back);
		ImageView rightButton = (ImageView)findViewById(R.id.btn_next);			

		View.OnTouchListener touchListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Routing button touches here lets a swipe that begins on a button still change
				// page; the returned value reports whether the detector used the event.
				return onTouchEvent(event);
			}
		};
		leftButton.setOnTouchListener(touchListener);
		rightButton.setOnTouchListener(touchListener);
		// This activity is the OnGestureListener, so onFling below is where fling events arrive.
		gestureDetector = new GestureDetector(this);

		// Create new gesture detector
		ssgDetector = new SSGestureDetector(this);
		GestureListener ssgListener = new GestureListener(){

			public void onRightSwipe()
			{
				doBack();
			}

			public void onLeftSwipe()
			{
				doNext();	
			}
		};
		ssgDetector.addSSGestureListener(ssgListener);

	}
	

	/**
	 * Close the activity.
	 * @param v
	 */
	public void onClickClose(View v)
	{
		finish();
	}	

	/**
	 *  If this activity disappears, also 'finish' this activity.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Finish this activity if the focus has moved away from it.
		finish();
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
    }
	
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Returns whether the SSGestureDetector treated the fling as a swipe.
		return ssgDetector.onFling(e1, e2, velocityX, velocityY);
	}

	public void onLongPress(MotionEvent e) {
	}


	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}


	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public void doBack()
	{
		Intent nextIntent = new Intent(this, getBackActivity());
		startActivity(nextIntent);
		finish();
		// Called straight after startActivity and finish so the fade replaces the default
		// transition.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	public void doNext(){
		Intent nextIntent = new Intent(this, getNextActivity());
		startActivity(nextIntent);
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * Package-private, so only subclasses in this package can implement these two.
	 */
	abstract Class<?> getBackActivity();
	abstract Class<?> getNextActivity();
	/**
	 * Passed to setContentView; the layout must hold the page_text, title_text, btn_back and
	 * btn_next views, since onCreate casts the findViewById results for them.
	 */
	protected abstract int getLayout();
	
	/**
	 * Takes a View so it fits the click-handler signature; the view is not used.
	 */
	public void onClickNext(View v)
	{
		doNext();
	}

	public void onClickBack(View v)
	{
		doBack();
	}

	
	
	// COLORS
	public static final int SUCCESS_TEXT_COL = Color.parseColor("#8efa00");
	public static final int DEFAULT_TEXT_COL = Color.WHITE;
	public static final int SUCCESS_BAR_COL = Color.parseColor("#ACDA39");
	public static final int DEFAULT_BAR_COL = Color.WHITE;

	/**
	 * Text and bar colours come in pairs per state; the WARN_LOW and FAIL pairs use one value for
	 * both.
	 */
	public static final int WARN_HIGH_TEXT_COL = Color.parseColor("#FFAA00");
	public static final int WARN_HIGH_BAR_COL = Color.parseColor("#febd29");
	
	public static final int WARN_LOW_TEXT_COL = Color.parseColor("#fff200");
	public static final int WARN_LOW_BAR_COL = Color.parseColor("#fff200");

	public static final int FAIL_TEXT_COL = Color.parseColor("#ff7a7f");
	public static final int FAIL_BAR_COL = Color.parseColor("#ff7a7f");
	
}
