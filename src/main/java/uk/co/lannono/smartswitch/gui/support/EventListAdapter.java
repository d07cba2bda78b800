/*
 * Draws each history event as a row of title, start text, end text and icon. getView inflates the
 * layout only when it has no view to reuse, keeps the row's views in a holder stored as the view's
 * tag, and then fills them from the event at that position. The events come from getData in
 * BasicListAdapter.
 */
package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.history.HistoryEvent;

/**
 * Used in a list View to display a list of battery or hardware events
 */
public class EventListAdapter<E extends HistoryEvent> extends BasicListAdapter<E>
{
	/**
	 * Holds the four views of an event row so they are looked up only once per inflated view.
	 */
	static final class EventViewHolder
	{
		/**
		 * Fields are read directly by the enclosing adapter, which Java allows for a nested class.
		 */
		private TextView titleView;
		private TextView startView;
		private TextView endView;
		private ImageView iconView;

		public EventViewHolder(TextView titleView, TextView startView, TextView endView,
				ImageView iconView)
		{
			this.titleView = titleView;
			this.startView = startView;
			this.endView = endView;
			this.iconView = iconView;
		}
	}

	// --------------------
	// Locals
	// --------------------

	/** The layout inflater used to create the events display. */
	private LayoutInflater mInflater;

	// --------------------
	// Constructor
	// --------------------

	/**
	 * Construction.
	 * @param context in which the adapter is being used.
	 * @param data is the list of events to be displayed, which may be null.
	 */
	public EventListAdapter(Context context, List<E> data)
	{
		super(context, data);

		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		EventViewHolder holder;

		// One time only creation of the view.
		if (convertView == null)
		{
			// ViewHolder not found create one and cached it
			convertView = mInflater.inflate(R.layout.hardware_usage_item, null);
			// The four lookups happen once per inflated row; a recycled row gets them back from
			// its tag.
			holder = new EventViewHolder(
					(TextView) convertView.findViewById(R.id.text),
					(TextView) convertView.findViewById(R.id.startText),
					(TextView) convertView.findViewById(R.id.endText),
					(ImageView) convertView.findViewById(R.id.icon)
			);

			// The tag is what the else branch reads, so every view this adapter creates carries a
			// holder.
			convertView.setTag(holder);
		}
		else
		{
			// ViewHolder found; no need to waste time looking up UI component
			holder = (EventViewHolder) convertView.getTag();
		}

		// Render the event
		E event = getData().get(position);
		if (event != null)
		{
			holder.titleView.setText(event.getTitle());
			// Each event supplies its own title colour, so rows of different events can differ in
			// colour.
			holder.titleView.setTextColor(event.getEventColour());
			holder.startView.setText(event.getStartText());
			holder.endView.setText(event.getEndText());

			// -1 means no icon; the icon is cleared so a recycled row does not keep an old one.
			if (event.getIconID() != -1)
			{
				holder.iconView.setImageResource(event.getIconID());
			}
			else
			{
				holder.iconView.setImageDrawable(null);
			}
		}

		return convertView;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the event itself; throws if the list is null or the position is out of range.
		return getData().get(position);
	}
}
