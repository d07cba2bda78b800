package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;

/**
 * Used in a list View to display a list of user messages
 */
public class MessagesListAdapter extends BasicListAdapter<UserMessage>
{
	/**
	 * Holds the four views of a message row so they are looked up only once per inflated view.
	 */
	static final class MessageEntryViewHolder
	{
		private TextView msgView;
		private TextView dateTimeView;
		private ImageView iconView;
		private LinearLayout webLayout;

		public MessageEntryViewHolder(TextView msgView, TextView dateTimeView,
				ImageView iconView, LinearLayout webLayout)
		{
			this.msgView = msgView;
			this.dateTimeView = dateTimeView;
			this.iconView = iconView;
			this.webLayout = webLayout;
		}
	}

	// --------------------
	// Locals
	// --------------------

	/** The layout inflater used to create the messages display. */
	private LayoutInflater mInflater;

	// --------------------
	// Constructor
	// --------------------

	/**
	 * Construction.
	 * @param context in which the adapter is being used.
	 * @param data is the list of messages to be displayed.
	 */
	public MessagesListAdapter(Context context, List<UserMessage> data)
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
		MessageEntryViewHolder holder;

		// User data
		final UserMessage msgInfo = getData().get(position);

		// One time only creation of the view.
		if (convertView == null)
		{
			// ViewHolder not found create one and cached it
			convertView = mInflater.inflate(R.layout.umessage_list_item, null);
			holder = new MessageEntryViewHolder(
					(TextView) convertView.findViewById(R.id.messageText),
					(TextView) convertView.findViewById(R.id.dateTimeText),
					(ImageView) convertView.findViewById(R.id.icon),
					(LinearLayout) convertView.findViewById(R.id.webLinkLayout)
			);

			convertView.setTag(holder);
		}
		else
		{
			// ViewHolder found; no need to waste time looking up UI component
			holder = (MessageEntryViewHolder) convertView.getTag();
		}

		// Render the message
		if (msgInfo != null)
		{
			// Basic user message
			String message = msgInfo.getMessage();
			String dateTime = msgInfo.getDateTime();
			// The message must be non-null, since its length is read below.
			holder.msgView.setText(message);
			holder.dateTimeView.setText(dateTime);

			// Message font size
			if (message.length() > 60)
			{
				// Longer messages get the smaller size: 61 characters gives 18sp, 60 gives 22sp.
				holder.msgView.setTextSize(18);
			}
			else
			{
				holder.msgView.setTextSize(22);
			}

			// Check for URL - show clickable box
			if (msgInfo.getURL() != null)
			{
				// Visibility is set on both branches because rows are recycled.
				holder.webLayout.setVisibility(View.VISIBLE);
				// The listener is replaced on each bind and captures this row's message, so a
				// recycled row opens its own URL.
				holder.webLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Start the browser activity according to the URL to be opened.
						Intent goWebPage = new Intent(Intent.ACTION_VIEW, Uri.parse(msgInfo.getURL()));
						// Needed when starting an activity from a context that is not itself an
						// activity.
						goWebPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						goWebPage.addCategory(Intent.CATEGORY_BROWSABLE);
						getContext().startActivity(goWebPage);
					}
				});
			}
			else
			{
				holder.webLayout.setVisibility(View.GONE);
			}

			// Check for icon
			if (msgInfo.getIconString() != null)
			{
				Drawable icon = msgInfo.getIcon(getContext());
				holder.iconView.setImageDrawable(icon);
			}
			else
			{
				// Cleared because rows are recycled, so a row keeps no earlier message's icon.
				holder.iconView.setImageDrawable(null);
			}
		}

		// Re-layout change
		holder.webLayout.requestLayout();
		convertView.requestLayout();

		// Force no interaction
		convertView.setEnabled(false);
		// Only the row itself is made non-interactive; the link box keeps its own click listener.
		convertView.setClickable(false);

		return convertView;
	}

	// --------------------
	// BaseAdapter Methods
	// --------------------

	@Override
	public Object getItem(int position)
	{
		// Returns the message itself; throws if the list is null or the position is out of range.
		return getData().get(position);
	}
}
