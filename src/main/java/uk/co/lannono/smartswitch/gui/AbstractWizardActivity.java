package uk.co.lannono.smartswitch.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;

/**
 * Base for one wizard step. It shows the title and step number, moves back and next by button or
 * swipe, and passes gathered state on in the intent extras.
 */
public abstract class AbstractWizardActivity extends SSActivity implements GestureDetector.OnGestureListener
{

	/**
	 * Dialog ID shown when Next is pressed while getValidityProblems returns a non-empty list.
	 */
	public static final int VALIDITY_FAILURE_DIALOG = 666;
	/**
	 * Result code a final step sets so each earlier step finishes in turn, closing the whole
	 * wizard.
	 */
	public static final int ACTIVITIES_COMPLETE_RESULT = 667;
	
	@Override
	public ActivityControlListenerIfc.ActivityType getActivityType()
	{
		return ActivityControlListenerIfc.ActivityType.WIZARD;
	}
	
	private GestureDetector gestureDetector;
	private SSGestureDetector ssgDetector;
	
	/**
	 * Subclasses call this after onCreate, once the layout holding wiz_next_button has been set.
	 */
	protected void prepareNextButton()
	{
		Button nextButton = (Button)findViewById(R.id.wiz_next_button);
		nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				doNext();
			}
		});
	}

	protected void prepareBackButton()
	{
		Button backButton = (Button)findViewById(R.id.wiz_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				doBack();
			}
		});
	}
	
	/**
	 * Only flings are handled. They go to SSGestureDetector, which reports swipes to the listener
	 * added in onCreate.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return ssgDetector.onFling(e1, e2, velocityX, velocityY);
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
		
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// All touches go through the gesture detector so swipes can move between steps.
		return gestureDetector.onTouchEvent(event);
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must contain title_text and step_text views, or the lookups below fail.
		setContentView(getLayoutID());
		TextView titleTV = (TextView) findViewById(R.id.title_text);
		titleTV.setText(getTitleText());
		TextView stepTV = (TextView) findViewById(R.id.step_text);
		// The step number is shown with a trailing dot, so 3 becomes "3.".
		stepTV.setText(new StringBuilder().append(getStepNumber()).append(".").toString());
		
		gestureDetector = new GestureDetector(this);
		ssgDetector = new SSGestureDetector(this);
		// A right swipe goes back and a left swipe goes forward, matching the Back and Next
		// buttons.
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
	
	private void doBack()
	{
		// A null back class means this is the first step, so back does nothing.
		if(getBackActivityClass() != null)
		{
			Intent backIntent = new Intent(this, getBackActivityClass());
			
			//Load gathered info back into the intent to go back.
			putStateInIntent(this.getIntent());
			// The back step gets all of this step's extras, including the state just written, so
			// its inputs can be restored.
			backIntent.putExtras(this.getIntent());
			// With SINGLE_TOP, an instance of the back step already at the top of the stack is
			// reused rather than copied.
			backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			//Set result and finish, none will come back.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			
			//Starting top activity.
			startActivity(backIntent);
		}
	}
	
	private void doNext()
	{
		List<String> problems = this.getValidityProblems();
		// A null next class means there is no forward step, so Next and a left swipe are ignored,
		// unless the input is refused (a choice step has no next class until a row is chosen).
		if(getNextActivityClass() != null || ((problems != null) && (problems.size() != 0)))
		{
			// Null and an empty list both count as valid input.
			if( (problems != null) && (problems.size() != 0))
			{
				// Made afresh each time, so the dialog lists the current problems.
				removeDialog(VALIDITY_FAILURE_DIALOG);
				showDialog(VALIDITY_FAILURE_DIALOG);
			}
			else
			{
				Intent nextIntent = new Intent(this, getNextActivityClass());
				
				//Load gathered info back into the intent to start next one.
				putStateInIntent(this.getIntent());
				// Extras build up along the wizard: each step passes on everything from earlier
				// steps plus its own.
				nextIntent.putExtras(this.getIntent());
				
				startActivityForResult(nextIntent, RESULT_CANCELED);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass the completion result back so every step of the wizard closes.
		if(resultCode == ACTIVITIES_COMPLETE_RESULT)
		{
			setResult(ACTIVITIES_COMPLETE_RESULT);
			finish();
		}
		else if(data != null)
			this.getIntent().putExtras(data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id == VALIDITY_FAILURE_DIALOG)
		{
			// Each problem gets its own bulleted line, which is why problem strings must contain
			// no line breaks.
			StringBuilder sb = new StringBuilder();
			sb.append("The input is not valid because:\n");
			List<String> errors = this.getValidityProblems();
			for(String error : errors)
				sb.append("\n\t* " + error);
			sb.append("\n\nPlease correct this, then press Next to continue.");
			
			return new AlertDialog.Builder(this)
			        .setIcon(R.drawable.alert_dialog_icon)
			        .setTitle("Input Not Valid")
			        .setMessage(sb.toString())
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			                
			            }
			        })
			        .create();
		}
		else
			return super.onCreateDialog(id);
	}
	
	/**
	 * Should return an int that is the layout ID for the current page.
	 * @return
	 */
	protected abstract int getLayoutID();
	/**
	 * Used to get the label as we are doing a wizard.
	 * @return
	 */
	protected abstract String getTitleText();
	/**
	 * Used to get the step number of this.
	 * @return
	 */
	protected abstract int getStepNumber();
	/**
	 * A method that is called with the intent that will be used to start the next activity. Should acquire
	 * the state of the current activity in the intent.
	 * @param targetIntent
	 */
	protected abstract void putStateInIntent(Intent targetIntent);
	/**
	 * Returns the class for the next activity of the wizard step.
	 * @return
	 */
	protected abstract Class<?> getNextActivityClass();
	/**
	 * Returns the class for the back activity of the wizard step.
	 * @return
	 */
	protected abstract Class<?> getBackActivityClass();
	/**
	 * Should return a list of problems with the input (for ensuring there are no error conditions) - if there are
	 * errors in the input then this list should be populated with explanations as to what the problems are and the
	 * strings placed into the List requires sentence-case, punctuation and no line breaks. If there are no problems 
	 * with the input then this method should return null.
	 * @return
	 */
	protected abstract List<String> getValidityProblems();	
}
