/*
 * Moves a scheduler response across the binder as a Parcelable. writeToParcel stores the response
 * and the network interface by enum name, the request ID as an int and peak as a nullable value.
 * The private Parcel constructor, reached through CREATOR, reads them back in the same order. The
 * public constructor leaves the interface null; setNetworkInterface fills it in afterwards.
 */
package uk.co.lannono.smartswitch.library.tpapi;

import android.os.Parcel;
import android.os.Parcelable;

import uk.co.lannono.smartswitch.library.common.GeneralEnums.NetworkInterface;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleResponse;

/**
 * The scheduler's answer to one data request, as handed to third-party callers: the response, the
 * ID of the request, whether it is peak time (null when unknown) and the interface data would go
 * out on.
 */
public class ScheduleResponseParcel implements Parcelable {

	public static final Parcelable.Creator<ScheduleResponseParcel> CREATOR =
			new Parcelable.Creator<ScheduleResponseParcel>() {
		@Override
		public ScheduleResponseParcel createFromParcel(Parcel in) {
			return new ScheduleResponseParcel(in);
		}

		@Override
		public ScheduleResponseParcel[] newArray(int size) {
			return new ScheduleResponseParcel[size];
		}
	};

	private ScheduleResponse response;
	private int requestID;
	private Boolean peak;
	private NetworkInterface networkInterface = null;

	public ScheduleResponseParcel(ScheduleResponse response, int requestID, Boolean peak) {
		this.response = response;
		this.requestID = requestID;
		this.peak = peak;
	}

	/**
	 * Reads in the order writeToParcel writes: response name, request ID, peak, interface name.
	 */
	private ScheduleResponseParcel(Parcel in) {
		// valueOf needs a name that ScheduleResponse has on the reading side; an unknown name
		// throws IllegalArgumentException, so writer and reader need the same enum constants.
		response = ScheduleResponse.valueOf(in.readString());
		requestID = in.readInt();
		peak = (Boolean) in.readValue(Boolean.class.getClassLoader());
		String ifName = in.readString();
		networkInterface = (ifName == null) ? null : NetworkInterface.valueOf(ifName);
	}

	public ScheduleResponse getResponse() {
		return response;
	}

	public int getTPAPIRequestID() {
		return requestID;
	}

	public void setNetworkInterface(NetworkInterface networkInterface) {
		this.networkInterface = networkInterface;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null response fails here with NullPointerException when name() is called, so callers
		// must always supply one.
		dest.writeString(response.name());
		dest.writeInt(requestID);
		// writeValue keeps a null peak as null.
		dest.writeValue(peak);
		dest.writeString((networkInterface == null) ? null : networkInterface.name());
	}
}
