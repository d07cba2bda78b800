package uk.co.lannono.smartswitch.gui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.SSActivity;

/**
 * Abstract class for all the Basic information dialogs. It handles all the common data.
 * 
 */
public abstract class AbstractBasicInfoDialog extends SSActivity
{
	// The title of the dialog
	private String title = null;

	public AbstractBasicInfoDialog(String title)
	{
		this.title = title;	
	}

	/**
	 * Set the layout and call the subclass's addFields() method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_viewinfo);
		TextView titleTV = (TextView)findViewById(R.id.title_text);
		titleTV.setText(title);
		LinearLayout textLayout = (LinearLayout)findViewById(R.id.textLayout);
		// Subclasses add rows through addSubText. requestLayout afterwards re-measures the
		// container with the new rows.
		addFields(textLayout);
		textLayout.requestLayout();
	}

	/**
	 * Finish this dialog if the OK button is clicked.
	 * @param v
	 */
	public void onClickOK(View v)
	{
		finish();
	}	

	/**
	 *  If this activity disappears, also 'finish' this activity.
	 */
	@Override
	protected void onStop()
	{
		// Finishing on stop means the dialog is never resumed after the user leaves it.
		super.onStop();
		// Finish this activity if the focus has moved away from it.
		finish();
	}
		
	/**
	 * To be implemented by the various types of dialog.
	 * @param layout
	 */
	protected abstract void addFields(LinearLayout layout);
	
	
	/**
	 * Adds a row with no extra spacing above it.
	 */
	protected void addSubText(LinearLayout parent, String field, String value){
		addSubText( parent,  field,  value, false);
	}
	
	protected void addSubText(LinearLayout parent, String field, String value, boolean addSpace){

		// Create a new widget
		LinearLayout newLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.widget_viewinfo_item, null); 
		TextView fieldTV = (TextView)newLayout.findViewById(R.id.field_text);
		TextView valueTV = (TextView)newLayout.findViewById(R.id.value_text);
		if(addSpace){
			// Adds 15 pixels, not dp, to the existing top padding. For example, 5 becomes 20.
			newLayout.setPadding(newLayout.getPaddingLeft(), newLayout.getPaddingTop() + 15, newLayout.getPaddingRight(), newLayout.getPaddingBottom());
		}
		fieldTV.setText(field);
		valueTV.setText(value);
		parent.addView(newLayout);
	}

}
