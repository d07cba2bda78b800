/*
 * Holds one hardware usage interval: a type, a display title, start and end times in milliseconds,
 * a database row ID and a consolidated flag. Times use -1 to mean unset, and an end time of -1
 * marks an event still in progress, which decides its colour and its end text. Events can be
 * passed through an Android Parcel, and the nested enum maps each type to the integer code stored
 * both in the database and in the parcel.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.history.HistoryEvent;

public class HardwareEvent implements Parcelable, HistoryEvent {

    private String title = null;
    private long startTime = -1L;
    private long endTime = -1L;
    private HardwareEventType eventType = HardwareEventType.UNKNOWN;  
    private int databaseRowID = -1;
    private boolean consolidated = false;
    
    private String displayDateFormat;
    
    /**
     * Fields are read in exactly the order writeToParcel writes them. The row ID and consolidated
     * flag are not in the parcel, so a copy keeps their defaults of -1 and false.
     */
    private HardwareEvent(Parcel in) {
    	displayDateFormat = "HH:mm 'on' EEE d MMM";
		title = in.readString();
		eventType = HardwareEventType.getTypeForCode(in.readInt());
		startTime = in.readLong();
		endTime = in.readLong();
	}
    
	public HardwareEvent(String title, HardwareEventType eventType, long startTime, long endTime) {
		displayDateFormat = "HH:mm 'on' EEE d MMM";
		this.eventType = eventType;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
	}

    /**
     * A null Date becomes -1, the same marker used for an ongoing end time.
     */
    public HardwareEvent(String title, HardwareEventType eventType, Date startTime, Date endTime) {
        displayDateFormat = "HH:mm 'on' EEE d MMM";
    	this.eventType = eventType;
        this.title = title;
        if (startTime != null) {
            this.startTime = startTime.getTime();
        } else {
            this.startTime = -1L;
        }
        if (endTime != null) {
            this.endTime = endTime.getTime();
        } else {
            this.endTime = -1L;
        }
    }
    
	public static final Parcelable.Creator<HardwareEvent> CREATOR = new Parcelable.Creator<HardwareEvent>() {
		@Override
		public HardwareEvent createFromParcel(Parcel in) {return new HardwareEvent(in);}
		@Override
		public HardwareEvent[] newArray(int size) {return new HardwareEvent[size];}
	};    
    
    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		// The type travels as its integer code and is rebuilt with getTypeForCode, so a code with
		// no matching type comes back as UNKNOWN.
		dest.writeInt(eventType.getCode());
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}
		
	public int getDBRowID() {
		return this.databaseRowID;
	}
	
	public void setDBRowID(int id) {
		databaseRowID = id;
	}
	
	public void setConsolidated(boolean consolidated) {
		this.consolidated = consolidated;
	}
	
	public boolean isConsolidated() {
		return this.consolidated;
	}

    public long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(long time) {
    	startTime = time;
    }
    
    public long getEndTime() {
    	return endTime;
    }
    
    public void setEndTime(long time) {
    	endTime = time;
    }

    public HardwareEventType getEventType() {
    	return eventType;
    }
    
    public int getEventColour() {
    	// Ongoing events (endTime -1) get one fixed colour and finished events another.
    	return endTime == -1 ? Color.parseColor("#FFAA00") : Color.parseColor("#ACFA58");
    }
    
    public int getIconID() {
    	// Stays -1 for UNKNOWN, so callers get -1 rather than a drawable ID for events without an
    	// icon.
    	int result = -1;
    	switch (eventType) {
			case WIFI_ENABLED:
				result = R.drawable.history_wifi64;
				break;
			case BLUETOOTH_ENABLED:
				result = R.drawable.history_bluetooth64;
				break;
			case GPS_ENABLED:
				result = R.drawable.history_gps64;
				break;
			case SCREEN_ENABLED:
				result = R.drawable.history_screen64;
				break;
			case MOBILE_NETWORK_2G:
				result = R.drawable.history_mnet2g64;
				break;
			case MOBILE_NETWORK_3G:
				result = R.drawable.history_mnet3g64;
				break;
			case MOBILE_NETWORK_NONE:
				result = R.drawable.history_nonetwork64;
				break;
			case MOBILE_NETWORK_AIRPLANE:
				result = R.drawable.history_airplane64;
				break;
			case PHONE_CALL:
				result = R.drawable.history_call64;
				break;
			case UNKNOWN:
			default:
				break;

		}
    	return result;
    }
    
    /** Returns the display title of this usage event (eg. "Wi-Fi") */
    public String getTitle() {
    	return this.title;
    }
    
    /** Returns the display-format string of this event's starting time */
    public String getStartText() {
    	// An unset start time of -1 is formatted as the instant one millisecond before the epoch,
    	// not reported as missing.
    	SimpleDateFormat sdf = new SimpleDateFormat(displayDateFormat);
    	return "Started at "+sdf.format(startTime);
    }
    
    /** Returns the display-format string of this event's finishing time */
    public String getEndText() {
    	String result;
    	if (endTime == -1) {
    		result = "Currently Ongoing";
    	} else {
    		SimpleDateFormat sdf = new SimpleDateFormat(displayDateFormat);
    		result = "Ended at " + sdf.format(endTime);
    	}
    	return result;
    }
    
    @Override
    public int describeContents() {
    	return 0;
    }
    
    @Override
    public String toString() {
    	// Builds the semicolon-separated fields type;title;start;end;consolidated, leaving a field
    	// empty when the title is null or a time is -1. For example, an UNKNOWN event with a null
    	// title and both times unset prints as UNKNOWN;;;;false.
    	StringBuilder b = new StringBuilder();
    	b.append(eventType);
    	b.append(";");
    	if(title != null)
    		b.append(title);
    	b.append(";");
    	if(startTime != -1) {
    		Date outDate = new Date();
    		outDate.setTime(startTime);
    		b.append(outDate.toGMTString());
    	}
    	b.append(";");
    	if(endTime != -1) {
    		Date outDate = new Date();
    		outDate.setTime(endTime);		
    		b.append(outDate.toGMTString());
    	}
    	b.append(";");
    	b.append(consolidated);    	
    	return b.toString();
    }
    
    public enum HardwareEventType {
    	UNKNOWN(0),
    	WIFI_ENABLED(1),
    	BLUETOOTH_ENABLED(2),
    	GPS_ENABLED(3),
    	SCREEN_ENABLED(4),
    	MOBILE_NETWORK_2G(5),
    	MOBILE_NETWORK_3G(6),
    	MOBILE_NETWORK_NONE(7),
    	MOBILE_NETWORK_AIRPLANE(8),    
    	
    	/**
    	 * These codes are what the database and parcels store, so changing an existing number
    	 * would misread saved rows. Codes 9 to 19 have no type.
    	 */
    	PHONE_CALL(20),
    	;
    	
    	private int code;
    	HardwareEventType(int code) {
    		this.code = code;
    	}
    	
    	public int getCode() {
    		return this.code;
    	}
    	
    	public static HardwareEventType getTypeForCode(int code) {
    		// Linear scan over every constant. Any code without a match, such as 9, yields UNKNOWN
    		// rather than null.
    		for (HardwareEventType t : HardwareEventType.values()) {
    			if (t.code == code)
    				return t;
    		}
    		return UNKNOWN;
    	}
    }
    
}
