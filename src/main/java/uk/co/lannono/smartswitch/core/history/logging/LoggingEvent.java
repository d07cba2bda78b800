package uk.co.lannono.smartswitch.core.history.logging;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One history entry. It is sent between processes as a Parcelable and sorts newest first.
 */
public class LoggingEvent implements Parcelable, Comparable<LoggingEvent> {

	public static final Parcelable.Creator<LoggingEvent> CREATOR = new Parcelable.Creator<LoggingEvent>() {
		@Override
		public LoggingEvent createFromParcel(Parcel in) {
			return new LoggingEvent(in);
		}

		@Override
		public LoggingEvent[] newArray(int size) {
			return new LoggingEvent[size];
		}
	};

	private String title = null;
	private String description = null;
	private long eventTime = -1;
	private String displayDateFormat = "HH:mm:ss, d MMM";


	/**
	 * The reads must match the order in writeToParcel: title, description, time. The display
	 * format is not sent; the receiving side gets the field default.
	 */
	private LoggingEvent(Parcel in) {
		title = in.readString();
		description = in.readString();
		eventTime = in.readLong();
	}


	/**
	 * Create an event for logging
	 * 
	 * @param title
	 *            The title for this event
	 * @param description
	 */
	public LoggingEvent(String title, String description) {
		this.title = title;
		this.description = description;
		// The time is taken at construction in milliseconds since the epoch, not when the event is
		// logged.
		this.eventTime = new Date().getTime();
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeLong(eventTime);
	}


	/**
	 * Return the colour to display this event in the history
	 * 
	 * @return
	 */
	public int getEventColour() {
		return Color.parseColor("#ACFA58");
	}


	/**
	 * Return the icon to show when displaying this event in the history
	 * 
	 * @return
	 */
	public int getIconID() {
		return -1;
	}


	/**
	 * Return the title to display for this event
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * Return the description to display for this event
	 * 
	 * @return
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * Return the nicely formatted time for display in te UI
	 * 
	 * @return
	 */
	public String getTimeText() {
		SimpleDateFormat sdf = new SimpleDateFormat(displayDateFormat);
		// For example, 14:05:09 on 3 March gives "Time: 14:05:09, 3 Mar".
		return "Time: " + sdf.format(eventTime);
	}


	@Override
	public int compareTo(LoggingEvent arg0) {
		// The result is negated so that later events sort first. Long.compareTo returns only -1, 0
		// or 1, so the negation cannot overflow.
		return Long.valueOf(eventTime).compareTo(arg0.eventTime) * -1;
	}
}
