package uk.co.lannono.smartswitch.event.system;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import uk.co.lannono.smartswitch.event.Event;

/**
 * Parcelable event raised for system state changes.
 */
public class SystemEvent extends Event {
	public enum EventType {
		/**
		 * Event generated on WiFi enable/disable state changes.
		 */
		WIFI_ENABLE_STATE,
		/**
		 * Event generated on WiFi connections changes.
		 */
		WIFI_CONNECTION_STATE,
		/**
		 * Event generated on battery level changes.
		 */
		BATTERY_LEVEL,
		/**
		 * Event generated on power connection changes.
		 */
		POWER_CONNECTION,
		/**
		 * Event generated on display state changes.
		 */
		DISPLAY_ACTIVE,
		/**
		 * Event generated on airplane mode changes.
		 */
		AIRPLANE_MODE,
		/**
		 * Unknown event.
		 */
		UNKNOWN;
	}

	/**
	 * Map containing key values for this event.
	 */
	private Map<String, String> properties;

	/**
	 * Event type.
	 */
	private EventType eventType;

	/**
	 * Constructor for SystemEvent.
	 * 
	 * @param etype
	 *            : The event type of this SystemEvent.
	 */
	public SystemEvent(EventType etype) {
		// The timestamp is milliseconds since the epoch, taken when the event is built rather than
		// when it is received.
		super(new Date().getTime());
		this.properties = new HashMap<String, String>();
		this.eventType = etype;
	}

	/**
	 * Returns the type of this SystemEvent.
	 * 
	 * @return The SystemEvent's type.
	 */
	public EventType getType() {
		return eventType;
	}

	/**
	 * Set a property value to be stored with parcel. Values must be strings.
	 * 
	 * @param key
	 *            : The key associated with the property value.
	 * @param value
	 *            : The value associated with key.
	 */
	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Retrieve a property that has been stored in this event.
	 * 
	 * @param key
	 *            : The key associated with the value.
	 * @return The returned value.
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Generate a SystemEvent object from a Parcel.
	 * 
	 * @param in
	 *            : The parcel to be used.
	 */
	protected SystemEvent(Parcel in) {
		// Reads must follow writeToParcel's order exactly: superclass fields, then the type name,
		// then the property bundle.
		super(in);
		String typeStr = in.readString();
		// writeToParcel stores the constant's name, which valueOf turns back into the constant. A
		// name that is not in EventType, or a null, makes valueOf throw.
		eventType = EventType.valueOf(typeStr);
		Bundle incomingBundle = in.readBundle();
		// The bundle holds only strings put by writeToParcel. An empty bundle leaves properties
		// empty.
		Set<String> keySet = incomingBundle.keySet();
		for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
			String nextKey = iter.next();
			setProperty(nextKey, incomingBundle.getString(nextKey));
		}
	}

	/**
	 * Describe the content of this event.
	 * 
	 * @return Always 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write the event to a parcel.
	 * 
	 * @param dest
	 *            : The destination parcel.
	 * @param flags
	 *            : The parcel flags to be used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(eventType.toString());
		// Properties are copied into a Bundle because Parcel can write Bundles directly. Later
		// setProperty calls do not change a parcel that has already been written.
		Bundle outgoingBundle = new Bundle();
		Set<String> keySet = properties.keySet();
		for (Iterator<String> iter = keySet.iterator(); iter.hasNext();) {
			String nextKey = iter.next();
			outgoingBundle.putString(nextKey, properties.get(nextKey));
		}
		dest.writeBundle(outgoingBundle);
	}

	/** Parcelable.Creator that instantiates SystemEvent objects. */
	public static final Parcelable.Creator<SystemEvent> CREATOR = new Parcelable.Creator<SystemEvent>() {
		@Override
		public SystemEvent createFromParcel(Parcel in) {
			return new SystemEvent(in);
		}

		@Override
		public SystemEvent[] newArray(int size) {
			return new SystemEvent[size];
		}
	};
}
