/*
 * Offers one choice in a list where each row has a title, a subtitle and a radio button.
 * Subclasses supply the row count and texts. The only state is selectedRow. A click on a row or
 * its button calls setSelectedRow, and notifyDataSetChanged makes the list rebind its visible
 * rows, so getView checks just the selected one.
 */
package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import uk.co.lannono.smartswitch.R;

/**
 * Used in a wizard's list View to offer a single choice: each row has a title, a subtitle and a
 * radio button, and tapping a row selects it. Sub-classes give the row count and texts.
 */
public abstract class WizardChoiceListAdapter extends BaseAdapter
{
	// --------------------
	// Locals
	// --------------------

	/** The layout inflater used to create the rows. */
	private LayoutInflater mInflater;

	/** The selected row, or -1 for none. */
	private int selectedRow = -1;

	// --------------------
	// Constructor
	// --------------------

	public WizardChoiceListAdapter(Context context)
	{
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	// --------------------
	// Public Methods
	// --------------------

	/**
	 * @return the selected row, or -1 if none is selected.
	 */
	public int getSelectedRow()
	{
		return selectedRow;
	}

	/**
	 * Selects a row (-1 for none) and redraws the list so only that row's button is checked.
	 */
	public void setSelectedRow(int row)
	{
		// No range check: any value is stored, and one outside the rows leaves every button
		// unchecked, as -1 does.
		selectedRow = row;
		notifyDataSetChanged();
	}

	public abstract String getTitleTextForPosition(int pos);

	public abstract String getSubtitleTextForPosition(int pos);

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public Object getItem(int position)
	{
		// Rows are only positions; the sub-classes map them to their options.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, the same as the item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// One time only creation of the view.
		if (convertView == null)
		{
			// No view holder is kept, so the three views are looked up on every bind.
			convertView = mInflater.inflate(R.layout.wizard_radio_list_item, null);
		}

		TextView titleTV = (TextView) convertView.findViewById(R.id.title_text);
		TextView subtitleTV = (TextView) convertView.findViewById(R.id.subtitle_text);
		RadioButton radioBtn = (RadioButton) convertView.findViewById(R.id.radioBtn);

		titleTV.setText(getTitleTextForPosition(position));
		subtitleTV.setText(getSubtitleTextForPosition(position));
		// For example, with selectedRow 2 only the third row is checked; with -1 none is.
		radioBtn.setChecked(position == selectedRow);

		// The list has no item-click listener, so the row and its button select themselves. The
		// listener is replaced on each bind, so a recycled row selects its own position.
		View.OnClickListener selectListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setSelectedRow(position);
			}
		};
		convertView.setOnClickListener(selectListener);
		// The radio button gets the same listener because a click on it goes to the button, not
		// the row.
		radioBtn.setOnClickListener(selectListener);

		return convertView;
	}
}
