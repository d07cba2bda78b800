package uk.co.lannono.smartswitch.core.history.battery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of battery usage rates and durations. Any field may hold a negative sentinel
 * instead of a measurement, so callers must check for values below zero before using one.
 */
public class PowerUsagePattern implements Parcelable {

	public static final Creator<PowerUsagePattern> CREATOR = new Creator<PowerUsagePattern>() {

		public PowerUsagePattern createFromParcel(Parcel in) {
            return new PowerUsagePattern(in);
        }

        public PowerUsagePattern[] newArray(int size) {
            return new PowerUsagePattern[size];
        }
	};
	
	/**
	 * Sentinels stored in the rate and time fields. -1 means the battery is charging, and -2 means
	 * there is no data yet. Every field except the creation level starts at -2.
	 */
	public static final int NO_AVERAGE_BC_CHARGING = -1;
	public static final int NO_AVERAGE_BC_NO_DATA	= -2;
	
	private double averageUsageRateSinceLastCharge	= NO_AVERAGE_BC_NO_DATA;
	private double averageUsageRateSinceStart		= NO_AVERAGE_BC_NO_DATA;
	
	private long timeSinceLastCharge				= NO_AVERAGE_BC_NO_DATA;
	private long timeSinceRecordStart				= NO_AVERAGE_BC_NO_DATA;
	
	private long levelAfterLastCharge						= NO_AVERAGE_BC_NO_DATA;
	
	/**
	 * The only input to the remaining-time estimate besides the rate. It is fixed at construction
	 * and never updated afterwards.
	 */
	private int  batteryLevelAtCreation						= 0;
	
	public PowerUsagePattern(int batteryLevel) {
		this.batteryLevelAtCreation = batteryLevel;
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes: int, double, double, long, long, long.
	 * Changing one side alone shifts every later field.
	 */
	private PowerUsagePattern(Parcel in) {
		this.batteryLevelAtCreation = in.readInt();
		this.averageUsageRateSinceLastCharge = in.readDouble();
		this.averageUsageRateSinceStart = in.readDouble();
		this.levelAfterLastCharge = in.readLong();
		this.timeSinceLastCharge = in.readLong();
		this.timeSinceRecordStart = in.readLong();
	}

	/**
	 * Accessor for average usage rate (% / msec) since the last charging period.
	 * 
	 * @return the average usage rate since last charge.
	 */
	public double getAverageUsageRateSinceLastCharge() {
		return this.averageUsageRateSinceLastCharge;
	}

	/**
	 * Mutator for average usage rate (% / msec) since the last charging period.
	 * 
	 * @param value the new average usage rate.
	 */
	public void setAverageUsageRateSinceLastCharge(double value) {
		this.averageUsageRateSinceLastCharge = value;
	}

	/**
	 * Accessor for average usage rate (% / msec) since we started recording.
	 * 
	 * @return the average usage rate since we started recording data.
	 */
	public double getAverageUsageRateSinceStart() {
		return this.averageUsageRateSinceStart;
	}
	
	/**
	 * Mutator for average usage rate (% / msec) since we started recording.
	 * 
	 * @param value the new average usage rate.
	 */
	public void setAverageUsageRateSinceStart(double value) {
		this.averageUsageRateSinceStart = value;
	}
	
	/**
	 * Based on the last known charging pattern, estimated lifetime left
	 * from fully charged to 0%.
	 * 
	 * @return estimated lifetime based on last charging pattern.
	 */
	public long getLifetimeBasedOnLastCharge() {		
		return getLifetimeFromAverage(this.averageUsageRateSinceLastCharge);
	}
	
	/**
	 * Based on the whole available charging pattern, estimated lifetime left
	 * from fully charged to 0%.
	 * 
	 * @return estimated lifetime based on all battery history.
	 */
	public long getLifetimeBasedOnTotalUsage() {		
		return getLifetimeFromAverage(this.averageUsageRateSinceStart);
	}
	
	/**
	 * Duration of time period since we were last recharged (battery
	 * level didn't fall).
	 * 
	 * @return time period since we were fully charged.
	 */
	public long getTimeSinceLastCharge() {
		return timeSinceLastCharge;
	}

	/**
	 * Mutator for duration of time period since we were last recharged (battery
	 * level didn't fall).
	 * 
	 * @param value the time period since last recharge.
	 */
	public void setTimeSinceLastCharge(long value) {
		this.timeSinceLastCharge = value;
	}

	/**
	 * Level after last charged.
	 * 
	 * @return battery level at the end of the last charging period.
	 */
	public long getLevelAfterLastCharge() {
		return levelAfterLastCharge;
	}

	/**
	 * Mutator for battery level after last charged.
	 * 
	 * @param value the battery level after the last charge.
	 */
	public void setLevelAfterLastCharge(int value) {
		this.levelAfterLastCharge = value;
	}

	/**
	 * Time we started collecting usage data.
	 * 
	 * @return elapsed time since we first started recording battery info.
	 */
	public long getTimeSinceRecordStart() {
		return timeSinceRecordStart;
	}

	/**
	 * Mutator for time we started collecting usage data.
	 * 
	 * @param value the elapsed time since recording started.
	 */
	public void setTimeSinceRecordStart(long value) {
		this.timeSinceRecordStart = value;
	}

	/**
	 * Return milliseconds of lifetime based on given average
	 * usage rate.
	 * 
	 * @param average -- average usage rate over the time
	 * window care about
	 * @return milliseconds of estimated lifetime based on
	 * average usage rate.
	 */
	private long getLifetimeFromAverage(double average) {
		long lifetime;
		
		// special case of charging
		if(average < 0) {
			
			// A negative rate is a sentinel and is passed through unchanged, so a rate of -1
			// (charging) yields a lifetime of -1.
			lifetime = (long)average;
			
		// special case of no data (not expected to occur, but you never know)
		} else if(average == 0)
			lifetime = NO_AVERAGE_BC_NO_DATA;
		
		// lifetime is max batt level divided by rate
		else {
			// A full battery is 100%. For example, a rate of 0.00001 %/ms gives 100 / 0.00001 =
			// 10,000,000 ms, truncated toward zero by the cast.
			double msecLifetime = 100.0/average;
			
			lifetime = (long)msecLifetime;
		}
		
		return lifetime;
	}
	
	/**
	 * Return remaining time, based on average usage rate for last phone charge period.
	 * 
	 * @return time remaining based on last known charging period
	 */
	public long getRemainingTimeBasedOnLastCharge() {
		return getRemainingTimeFromAverage(averageUsageRateSinceLastCharge);
	}
	
	/**
	 * Return remaining time, based on average usage rate for all known time.
	 * 
	 * @return time remaining based on all known usage
	 */
	public long getRemainingTimeBasedOnTotalUsage() {
		return getRemainingTimeFromAverage(this.averageUsageRateSinceStart);
	}
	
	/**
	 * Same sentinel handling as getLifetimeFromAverage, but starts from the level captured at
	 * construction instead of 100%.
	 */
	private long getRemainingTimeFromAverage(double average) {
		long remaining;
		
		// special case of charging
		if(average < 0) {
			
			remaining = (long)average;
			
			// special case of no data (not expected to occur, but you never know)
		} else if(average == 0) {
			remaining = NO_AVERAGE_BC_NO_DATA;
			
		} else {
			
			// The int level is promoted to double before dividing. For example, level 50 at
			// 0.00001 %/ms gives 5,000,000 ms.
			double msecToExpiry = (this.batteryLevelAtCreation/average);
			
			remaining = (long)msecToExpiry;
		}
		
		return remaining;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor's read order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(batteryLevelAtCreation);
		dest.writeDouble(averageUsageRateSinceLastCharge);
		dest.writeDouble(averageUsageRateSinceStart);
		dest.writeLong(levelAfterLastCharge);
		dest.writeLong(timeSinceLastCharge);
		dest.writeLong(timeSinceRecordStart);
	}
}
