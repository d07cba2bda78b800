package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;

/**
 * Used in a list View to display a list of tasks
 */
public class PolicyListAdapter extends BasicListAdapter<PolicyDisplayInfo>
{
	// --------------------
	// Locals
	// --------------------

	/** The layout inflater used to create the tasks display. */
	private LayoutInflater mInflater;

	// --------------------
	// Constructor
	// --------------------

	public PolicyListAdapter(Context context, List<PolicyDisplayInfo> data)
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
			// Views are looked up once per inflated row; the holder is kept in the tag for
			// recycled rows.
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

		// Render the policy
		PolicyDisplayInfo dispInf = getData().get(position);
		if (dispInf != null)
		{
			String title = dispInf.getTitle();
			holder.setTitle(title);
			holder.setTitleColor(dispInf.getTitleColour());
			// Must come before the sub-texts are added, since it only colours rows added
			// afterwards.
			holder.setSubtextColor(dispInf.getTextColour());
			// Clear first, or a recycled row would keep sub-texts from earlier policies.
			holder.clearSubText();
			// Each array must be non-null; an empty one adds no rows. The icon marks which group a
			// row belongs to.
			holder.addSubTexts(getContext(), R.drawable.policy_condition_24, dispInf.getConditionText());
			holder.addSubTexts(getContext(), R.drawable.policy_add_24, dispInf.getApplicationActionText());
			holder.addSubTexts(getContext(), R.drawable.policy_hint_24, dispInf.getHintText());
			holder.addSubTexts(getContext(), R.drawable.policy_remove_24, dispInf.getRemovalActionText());

			// Set the icon if one is given, then re-layout
			if (dispInf.getIconID() != -1)
			{
				Resources res = getContext().getResources();
				int iconId = dispInf.getIconID();
				holder.setIconDrawable(res.getDrawable(iconId));
			}
			else
			{
				// -1 means no icon; cleared because rows are recycled.
				holder.setIconDrawable(null);
			}
			holder.requestLayout();
		}

		// Force no interaction
		convertView.setEnabled(false);
		// The row is made non-interactive even though isEnabled returns true.
		convertView.setClickable(false);

		return convertView;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the policy info; throws if the list is null or the position is out of range.
		return getData().get(position);
	}
}
