/*
 * Base parcelable event holding a time in milliseconds. Its parcel layout is the concrete class
 * name first, then the time, then whatever fields a subclass appends. CREATOR reads the name to
 * pick the subclass creator, so every subclass must write through super.writeToParcel first and
 * read through the protected constructor first.
 */
package uk.co.lannono.smartswitch.event;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.lannono.smartswitch.event.process.ProcessEvent;
import uk.co.lannono.smartswitch.event.system.SystemEvent;

/**
 * Base of the events the monitor services report: the time the event occurred, in milliseconds
 * since the epoch.
 */
public class Event implements Parcelable {

	/**
	 * The callback stubs read every event through this creator, and their receivers tell process
	 * from system events by type. The parcel therefore starts with the class name that
	 * writeToParcel puts there, and the matching subclass creator reads the event.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			// The position is saved and restored so the chosen creator reads from the start,
			// including the class name that the Event constructor skips.
			int start = in.dataPosition();
			String className = in.readString();
			in.setDataPosition(start);
			if (ProcessEvent.class.getName().equals(className)) {
				return ProcessEvent.CREATOR.createFromParcel(in);
			} else if (SystemEvent.class.getName().equals(className)) {
				return SystemEvent.CREATOR.createFromParcel(in);
			}
			// Any other class name, including Event's own, is read as a plain Event.
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	private long time;

	public Event(long time) {
		this.time = time;
	}

	/**
	 * Reads the fields writeToParcel writes; subclasses read theirs after calling this.
	 */
	protected Event(Parcel in) {
		// The class name is only needed by CREATOR.
		in.readString();
		time = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// getClass gives the runtime class, so a ProcessEvent writes its own name here and CREATOR
		// later sends it to ProcessEvent.CREATOR.
		dest.writeString(getClass().getName());
		dest.writeLong(time);
	}
}
