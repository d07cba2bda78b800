package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.lannono.smartswitch.R;

/**
 * Base for the list adapters here: holds the displayed list and its context. setData, getCount and
 * getData lock on the adapter, as do the subclasses' getView, so the list cannot be swapped
 * mid-render.
 */
public abstract class BasicListAdapter<T> extends BaseAdapter
{

	// --------------------
	// Locals
	// --------------------

	/** The list of items being displayed. */
	private List<T> data;

	/** The context in which this adapter is current being used. */
	private Context context;

	// --------------------
	// Public Methods
	// --------------------

	public BasicListAdapter(Context con, List<T> source)
	{
		context = con;
		// Keeps the caller's list by reference, not a copy.
		data = source;
	}

	public synchronized void setData(List<T> source)
	{
		 data = source;
		 // Makes the attached view re-read the count and rows of the new list.
		 notifyDataSetChanged();
	}

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public synchronized int getCount()
	{
		// A null list counts as empty, so no rows are requested.
		return (data == null) ? 0 : data.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the item; every subclass here overrides this.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they change meaning after setData.
		return position;
	}
	// --------------------
	// Protected Methods
	// --------------------

	/**
	 * Get the list of data being displayed by the sub-class.
	 * @return the display data, which may be null.
	 * WARNING do not to change the contents of this list as it is shared across
	 * threads. If you need to amended the data you should make a copy prior it
	 * can then amend it and pass back to the Adapter by calling setData(...)
	 */
	protected synchronized List<T> getData()
	{
		return data;
	}

	/**
	 * @return the context this adapter is being used in.
	 */
	protected Context getContext()
	{
		return context;
	}

	// --------------------
	// Private Classes
	// --------------------

	static final class MultiLineViewHolder
	{
		private TextView text;
		private ImageView icon;
		private LinearLayout subLayout;
		private List<LinearLayout> subChildren = new ArrayList<LinearLayout>();
		/**
		 * -1 means no colour set. As an ARGB int, -1 is opaque white (0xFFFFFFFF), so white can
		 * never be applied to sub-texts.
		 */
		private int textColour = -1;

		public MultiLineViewHolder(TextView titleView, LinearLayout childView, ImageView iconView)
		{
			text = titleView;
			subLayout = childView;
			icon = iconView;
		}

		public void requestLayout()
		{
			subLayout.requestLayout();
		}

		public void setTitle(String title)
		{
			text.setText(title);
		}

		public void setTitleColor(int displayColour)
		{
			text.setTextColor(displayColour);
		}

		public void setSubtextColor(int textColour)
		{
			// Only affects sub-texts added after this call.
			this.textColour = textColour;
		}

		public void setIconID(int imageID)
		{
			icon.setImageResource(imageID);
		}

		public void setIconDrawable(Drawable drawable)
		{
			icon.setImageDrawable(drawable);
		}

		public void addSubTexts(Context context, int iconID, String[] content)
		{
			for (String str : content)
			{
				addSubText(context, iconID, str);
			}
		}

		public void addSubText(Context context, int iconID, String content)
		{
			Resources res = context.getResources();
			LayoutInflater inflater = LayoutInflater.from(context);

			// Inflate the new view
			LinearLayout newLayout = (LinearLayout) inflater.inflate(R.layout.task_list_subitem, null);
			TextView newTV = (TextView) newLayout.findViewById(R.id.text);
			ImageView newIcon = (ImageView) newLayout.findViewById(R.id.icon);

			// Assign the items
			newTV.setText(content);
			if (textColour != -1)
			{
				newTV.setTextColor(textColour);
			}
			newIcon.setImageDrawable(res.getDrawable(iconID));

			// Re-layout change
			newLayout.requestLayout();
			subLayout.addView(newLayout);
			subChildren.add(newLayout);
		}

		/**
		 * Removes only rows added through addSubText; any other children of subLayout remain.
		 */
		public void clearSubText()
		{
			Iterator<LinearLayout> iter = subChildren.iterator();
			while (iter.hasNext())
			{
				LinearLayout child = iter.next();
				subLayout.removeView(child);
				iter.remove();
			}
		}
	}
}
