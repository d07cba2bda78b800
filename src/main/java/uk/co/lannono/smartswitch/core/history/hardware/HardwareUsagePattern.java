/*
 * Carries nine durations so the hardware monitor service can return them across processes from
 * getUsagePattern: screen on, Wi-Fi, calls, 2G, 3G, GPS, Bluetooth, airplane mode and no cell
 * network. Every field starts at zero and is filled through its setter. writeToParcel turns the
 * object into nine longs, and the private Parcel constructor, reached through CREATOR, turns them
 * back.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.os.Parcel;
import android.os.Parcelable;

public class HardwareUsagePattern implements Parcelable {
    private long timeWithScreenOn = 0;
    private long timeWithWifiOn = 0;
    private long timeInCalls = 0;
    private long timeOn2G = 0;
    private long timeOn3G = 0;
    private long timeWithGPSOn = 0;
    private long timeWithBluetoothOn=0;
    private long timeInAirplaneMode=0;
    private long timeWithoutCellNetwork=0;

    public HardwareUsagePattern() {

    }

    /**
     * Reads the longs in exactly the order writeToParcel writes them (screen, Wi-Fi, GPS, 2G, 3G,
     * calls, Bluetooth, airplane, no cell), which is not the field declaration order; swapping any
     * two reads would silently put one duration into another's field.
     */
    private HardwareUsagePattern(Parcel in) {
        this.timeWithScreenOn = in.readLong();
        this.timeWithWifiOn = in.readLong();
        this.timeWithGPSOn = in.readLong();
        this.timeOn2G = in.readLong();
        this.timeOn3G = in.readLong();
        this.timeInCalls = in.readLong();
        this.timeWithBluetoothOn= in.readLong();
        this.timeInAirplaneMode= in.readLong();
        this.timeWithoutCellNetwork= in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means appending a write here and a matching read at the same position in
        // the Parcel constructor.
        dest.writeLong(this.timeWithScreenOn);
        dest.writeLong(this.timeWithWifiOn);
        dest.writeLong(this.timeWithGPSOn);
        dest.writeLong(this.timeOn2G);
        dest.writeLong(this.timeOn3G);
        dest.writeLong(this.timeInCalls);
        dest.writeLong(this.timeWithBluetoothOn);
        dest.writeLong(this.timeInAirplaneMode);
        dest.writeLong(this.timeWithoutCellNetwork);
    }

    public long getTimeWithScreenOn() {
        return timeWithScreenOn;
    }

    public void setTimeWithScreenOn(long timeWithScreenOn) {
        this.timeWithScreenOn = timeWithScreenOn;
    }

    public long getTimeWithWifiOn() {
        return timeWithWifiOn;
    }

    public void setTimeWithWifiOn(long timeWithWifiOn) {
        this.timeWithWifiOn = timeWithWifiOn;
    }

    public long getTimeInCalls() {
        return timeInCalls;
    }

    public void setTimeInCalls(long timeInCalls) {
        this.timeInCalls = timeInCalls;
    }

    public long getTimeOn2G() {
        return timeOn2G;
    }

    public void setTimeOn2G(long timeOn2G) {
        this.timeOn2G = timeOn2G;
    }

    public long getTimeOn3G() {
        return timeOn3G;
    }

    public void setTimeOn3G(long timeOn3G) {
        this.timeOn3G = timeOn3G;
    }

    public long getTimeWithGPSOn() {
        return timeWithGPSOn;
    }

    public void setTimeWithGPSOn(long timeWithGPSOn) {
        this.timeWithGPSOn = timeWithGPSOn;
    }

    /**
     * Used by Parcel readers, and by the service proxy's getUsagePattern, to rebuild instances;
     * newArray supports typed array reads.
     */
    public static final Parcelable.Creator<HardwareUsagePattern> CREATOR = new Parcelable.Creator<HardwareUsagePattern>() {
        @Override
        public HardwareUsagePattern createFromParcel(Parcel in) {
            return new HardwareUsagePattern(in);
        }

        @Override
        public HardwareUsagePattern[] newArray(int size) {
            return new HardwareUsagePattern[size];
        }

    };

    public long getTimeInAirplaneMode() {
        return timeInAirplaneMode;
    }

    public void setTimeInAirplaneMode(long time) {
        this.timeInAirplaneMode = time;
    }

    public long getTimeWithoutCellNetwork() {
        return timeWithoutCellNetwork;
    }

    public void setTimeWithoutCellNetwork(long time) {
        this.timeWithoutCellNetwork= time;
    }
    public long getTimeWithBluetoothOn() {
        return timeWithBluetoothOn;
    }

    public void setTimeWithBluetoothOn(long time) {
        this.timeWithBluetoothOn= time;
    }
}
