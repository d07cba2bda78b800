package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * Used in a list View to display a list of hints
 */
public class HintListAdapter extends BasicListAdapter<AgentHint>
{
	// --------------------
	// Locals
	// --------------------

	/** The layout inflater used to create the hints display. */
	private LayoutInflater mInflater;

	// --------------------
	// Constructor
	// --------------------

	/**
	 * Construction.
	 * @param context in which the adapter is being used.
	 * @param data is the list of hints to be displayed.
	 */
	public HintListAdapter(Context context, List<AgentHint> data)
	{
		super(context, data);

		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public boolean areAllItemsEnabled()
	{
		// All of our items are clickable, checkable, etc. So always return true.
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// All of our items are clickable, checkable, etc. So always return true.
		return true;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		MultiLineViewHolder holder;

		// One time only creation of the view.
		if (convertView == null)
		{
			// ViewHolder not found create one and cached it
			convertView = mInflater.inflate(R.layout.task_list_item, null);
			// Views are looked up once per inflated row; the holder is kept in the tag for reuse
			// when the row is recycled.
			holder = new MultiLineViewHolder(
					(TextView) convertView.findViewById(R.id.titleText),
					(LinearLayout) convertView.findViewById(R.id.textLayout),
					(ImageView) convertView.findViewById(R.id.icon)
			);

			convertView.setTag(holder);
		}
		else
		{
			// ViewHolder found; no need to waste time looking up UI component
			holder = (MultiLineViewHolder) convertView.getTag();
		}

		// Render the hint
		AgentHint hint = getData().get(position);
		// A null hint skips binding, leaving a recycled row showing the earlier hint.
		if (hint != null)
		{
			String title = hint.getTitle();
			holder.setTitle(title);
			// Clear first, or a recycled row would keep sub-texts from hints shown before.
			holder.clearSubText();

			String description = hint.getDescription();
			if (description != null)
			{
				holder.addSubText(getContext(), R.drawable.icon_blank24, description);
			}

			// Re-layout change
			holder.requestLayout();

			// Set the icon
			holder.setIconID(R.drawable.icon_hint_64);
		}

		// Force no interaction
		convertView.setEnabled(false);
		// The row is made non-interactive even though isEnabled returns true.
		convertView.setClickable(false);

		return convertView;
	}

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public Object getItem(int position)
	{
		// Returns the hint itself; throws if the list is null or the position is out of range.
		return getData().get(position);
	}
}
