package uk.co.lannono.smartswitch.gui.toast;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uk.co.lannono.smartswitch.R;

/**
 * A class to handle the common toast functionality.
 * 
 *
 */
public class CustomToastActivity extends Activity
{
	public final static String LAYOUT_ID_KEY = "layoutID";
	public final static String DELAY_KEY = "delay";
	public final static String VERTICAL_OFFSET_KEY = "voffset";
	
	public final static int DEFAULT_DELAY = 3000;

	private Handler updateHandler = new Handler();
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// A missing layout extra reads as 0 here and is rejected below.
		int layout = extras.getInt(LAYOUT_ID_KEY);
		int delay;

		if (layout == 0){
			throw new IllegalArgumentException("Invalid layout");
		}

		// A missing or zero delay falls back to DEFAULT_DELAY, so the toast stays for 3000 ms.
		if (extras.getInt(DELAY_KEY)==0){
			delay = DEFAULT_DELAY;
		} else {			
			delay = extras.getInt(DELAY_KEY);
		}

		// Display the toast
		setContentView(layout);		
		
		// Set the padding so the toast can be placed at the correct place on the screen.
		int voffset = extras.getInt(VERTICAL_OFFSET_KEY);
		// Every toast layout must contain a LinearLayout with id toast_vpad. Its height becomes
		// voffset pixels, and a missing extra gives 0.
		LinearLayout vpad = (LinearLayout)findViewById(R.id.toast_vpad);
		ViewGroup.LayoutParams vpadLP = vpad.getLayoutParams();
		vpadLP.height = voffset;
		vpad.setLayoutParams(vpadLP);

		// Configure the toast using sub-classes' code
		doLayout();	
		
		// Close the activity after the given delay 
		new Thread()
		{
			public void run()
			{
				try
				{
					sleep(delay);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// finish() is posted to the thread that created updateHandler rather than being
				// called from the sleeping thread.
				updateHandler.post(new Runnable()
				{
					public void run()
					{
						finish();
					}
				});
			}
		}.start();

	}
	
	/**
	 * Hook run after the layout and padding are set, so subclasses can find their views here. It
	 * does nothing by default.
	 */
	public void doLayout(){}
}
