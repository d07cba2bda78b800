/*
 * Event carrying a process name and a start or stop state. It is Parcelable so that it can be
 * passed across Binder calls to service clients.
 */
package uk.co.lannono.smartswitch.event.process;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.lannono.smartswitch.event.Event;

public class ProcessEvent extends Event
{
	public static final Parcelable.Creator<ProcessEvent> CREATOR = new Parcelable.Creator<ProcessEvent>() {
		public ProcessEvent createFromParcel(Parcel in)
		{
			return new ProcessEvent(in);
		}

		public ProcessEvent[] newArray(int size)
		{
			return new ProcessEvent[size];
		}
	};

	/**
	 * Values for mState; ApplicationMonitor sends only these two.
	 */
	public static final int STATE_STARTED = 0;
	public static final int STATE_STOPPED = 1;

	private String mPackageName;
	private int mState;

	public ProcessEvent(long time, String packageName, int state)
	{
		super(time);

		mPackageName = packageName;
		mState = state;
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public int getState()
	{
		return mState;
	}

	/**
	 * Fields are read in the same order writeToParcel writes them: base fields via super, then
	 * name, then state. Changing one side alone would make the fields read wrongly.
	 */
	private ProcessEvent(Parcel in)
	{
		super(in);
		mPackageName = in.readString();
		mState = in.readInt();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mPackageName);
		dest.writeInt(mState);
	}
}
