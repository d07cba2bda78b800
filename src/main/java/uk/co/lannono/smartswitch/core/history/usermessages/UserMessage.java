package uk.co.lannono.smartswitch.core.history.usermessages;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.android.MathAndStringUtils;
import uk.co.lannono.smartswitch.gui.MessagingIcons;

/**
 * One message shown to the user. The database row id stays 0 until setDBRowID is called.
 */
public final class UserMessage {

	private String message;
	private long timestamp;
	private String iconStr;
	private int dbRowID;
	private String url;


	public UserMessage(String message, long timestamp, String iconStr, String url) {
		this.message = message;
		this.timestamp = timestamp;
		this.iconStr = iconStr;
		this.url = url;
	}


	/**
	 * Return the message
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	/**
	 * Return the nicely formatted date and time
	 * 
	 * @return
	 */
	public String getDateTime() {
		// Today's messages show only the time, for example "14:05". Messages from other days show
		// the date, for example "03 Mar".
		Date date = new Date(timestamp);
		boolean isToday = MathAndStringUtils.isDayToday(date);
		String displayDate;
		if (isToday) {
			displayDate = new SimpleDateFormat("HH:mm").format(new Date(timestamp));
		} else {
			displayDate = new SimpleDateFormat("dd MMM").format(new Date(timestamp));
		}
		return displayDate;
	}


	public Drawable getIcon(Context context) {
		// An iconStr that names no MessagingIconID constant has no icon. Enum.valueOf throws
		// NullPointerException if it is null.
		try {
			return MessagingIcons.MessagingIconID.valueOf(iconStr).getIconForID(context);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}


	public String getIconString() {
		return iconStr;
	}


	public void setDBRowID(int rowID) {
		dbRowID = rowID;
	}


	public int getDBRowID() {
		return dbRowID;
	}


	public long getTimestamp() {
		return timestamp;
	}


	/**
	 * Return the URL associated with this message
	 * 
	 * @return the URL
	 */
	public String getURL() {
		return url;
	}
}
