/*
 * Holds a Parcelable snapshot of cumulative traffic counters at one moment: mobile and wifi
 * receive and transmit bytes plus an epoch-millisecond timestamp. Flags mark records tied to
 * database resets or to system counter resets. createNewRecord reads live counters and counts
 * everything that is not mobile as wifi. Factory and combine methods build reset and merged
 * records, and isSmallerOnMobile/isSmallerOnWifi compare with an older record to spot counters
 * that went down. Only the timestamp, the four counters and the two DB-reset flags cross a parcel,
 * so system-reset flags arrive false and the row ID arrives null.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class DataUsageRecord
        implements Parcelable {

    private long timestamp = 0;

    private long mobileRX = 0;
    private long mobileTX = 0;
    private long wifiRX = 0;
    private long wifiTX = 0;
    /**
     * Stays null until setDBRowID is called. It is not copied, combined or parcelled.
     */
    private Integer dbRowID = null;

    private boolean isDBResetMobileEntry = false;
    private boolean isDBResetWifiEntry = false;
    private boolean isSysResetMobileEntry = false;
    private boolean isSysResetWifiEntry = false;

    public DataUsageRecord(long timestamp, long mobileRx, long mobileTx, long wifiRx, long wifiTx) {
        this.timestamp = timestamp;

        mobileRX = mobileRx;
        mobileTX = mobileTx;
        wifiRX = wifiRx;
        wifiTX = wifiTx;
    }

    /**
     * Reads must follow the same order as writeToParcel. The flags travel as the strings written
     * by Boolean.toString and are read back with Boolean.parseBoolean.
     */
    private DataUsageRecord(Parcel in) {
        timestamp = in.readLong();
        mobileRX = in.readLong();
        mobileTX = in.readLong();
        wifiRX = in.readLong();
        wifiTX = in.readLong();
        isDBResetMobileEntry = Boolean.parseBoolean(in.readString());
        isDBResetWifiEntry = Boolean.parseBoolean(in.readString());
    }

    /**
     * Copies the timestamp and the four counters only. All flags and the row ID stay at their
     * defaults, so combined records carry no reset flags.
     */
    private DataUsageRecord(DataUsageRecord copy) {
        timestamp = copy.timestamp;

        mobileRX = copy.mobileRX;
        mobileTX = copy.mobileTX;
        wifiRX = copy.wifiRX;
        wifiTX = copy.wifiTX;
    }

    /**
     * Wifi is derived as total minus mobile. For example, a total RX of 900 with a mobile RX of
     * 300 gives a wifi RX of 600.
     */
    public static DataUsageRecord createNewRecord() {

        long mobileRX = TrafficStatsWrapper.getMobileRxBytes();
        long mobileTX = TrafficStatsWrapper.getMobileTxBytes();
        long allRX = TrafficStatsWrapper.getTotalRxBytes();
        long allTX = TrafficStatsWrapper.getTotalTxBytes();

        // All the rest must be wifi
        long wifiRX = allRX-mobileRX;
        long wifiTX = allTX-mobileTX;

        Calendar now = Calendar.getInstance();

        return new DataUsageRecord(now.getTime().getTime(),
                mobileRX, mobileTX, wifiRX, wifiTX);

    }

    public static DataUsageRecord createDBResetRecord(boolean isMobileReset, boolean isWifiReset) {

        DataUsageRecord result = createNewRecord();
        result.isDBResetMobileEntry = isMobileReset;
        result.isDBResetWifiEntry = isWifiReset;
        return result;

    }

    /**
     * Takes the current time, keeps lastRecord's mobile counters, sets both wifi counters to zero,
     * and sets the system-reset-mobile flag.
     */
    public static DataUsageRecord createSysResetMobileRecord(DataUsageRecord lastRecord) {

        DataUsageRecord result = createNewRecord();
        result.isSysResetMobileEntry = true;
        // force wifi info to zero
        result.wifiRX = 0;
        result.wifiTX = 0;
        // include last normal mobile values
        result.mobileRX = lastRecord.mobileRX;
        result.mobileTX = lastRecord.mobileTX;
        return result;

    }

    /**
     * This is the wifi mirror of createSysResetMobileRecord: it takes the current time, keeps
     * lastRecord's wifi counters and zeroes mobile.
     */
    public static DataUsageRecord createSysResetWifiRecord(DataUsageRecord lastRecord) {
        DataUsageRecord result = createNewRecord();
        result.isSysResetWifiEntry = true;

        // force mobile info to zero ...
        result.mobileRX = 0;
        result.mobileTX = 0;

        // include last normal wifi values
        result.wifiRX = lastRecord.wifiRX;
        result.wifiTX = lastRecord.wifiTX;
        return result;
    }


    /**
     * Returns a copy of this record with wifi zeroed and r's mobile counters added. For example, a
     * mobile RX of 100 plus r's 50 gives 150. The result keeps this record's timestamp and ignores
     * r's wifi.
     */
    public DataUsageRecord combineWithMobileRecord(DataUsageRecord r) {

        DataUsageRecord result = new DataUsageRecord(this);
        result.wifiRX=0;
        result.wifiTX=0;
        result.mobileRX+=r.mobileRX;
        result.mobileTX+=r.mobileTX;
        return result;

    }

    public DataUsageRecord combineWithWifiRecord(DataUsageRecord r) {

        DataUsageRecord result = new DataUsageRecord(this);
        result.mobileRX=0;
        result.mobileTX=0;
        result.wifiRX+=r.wifiRX;
        result.wifiTX+=r.wifiTX;
        return result;

    }

    /**
     * Builds a record timestamped now, taking mobile counters from one input and wifi counters
     * from the other. No flags are set on the result.
     */
    public static DataUsageRecord combineMobileAndWifiRecords(DataUsageRecord mobileRecord,
                                                              DataUsageRecord wifiRecord) {

        return new DataUsageRecord(new Date().getTime(),
                mobileRecord.mobileRX,
                mobileRecord.mobileTX,
                wifiRecord.wifiRX,
                wifiRecord.wifiTX);

    }

    /**
     * True if either mobile counter is lower than in the older record. For example, an RX of 500
     * against an older 800 returns true even when TX grew.
     */
    public boolean isSmallerOnMobile(DataUsageRecord olderRecord) {
        return (this.getMobileRxBytes() < olderRecord.getMobileRxBytes() ||
                this.getMobileTxBytes() < olderRecord.getMobileTxBytes());
    }


    public boolean isSmallerOnWifi(DataUsageRecord olderRecord) {
        return (this.getWifiRxBytes() < olderRecord.getWifiRxBytes() ||
        (this.getWifiTxBytes() < olderRecord.getWifiTxBytes()));
    }

    public static final Creator<DataUsageRecord> CREATOR
            = new Creator<DataUsageRecord>() {
        public DataUsageRecord createFromParcel(Parcel in) {
            return new DataUsageRecord(in);
        }

        public DataUsageRecord[] newArray(int size) {
            return new DataUsageRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order. Only the two DB-reset flags
     * are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeLong(mobileRX);
        dest.writeLong(mobileTX);
        dest.writeLong(wifiRX);
        dest.writeLong(wifiTX);
        dest.writeString(Boolean.toString(isDBResetMobileEntry));
        dest.writeString(Boolean.toString(isDBResetWifiEntry));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMobileRxBytes() {
        return mobileRX;
    }

    public long getMobileTxBytes() {
        return mobileTX;
    }

    public long getMobileTotalBytes() {
        return (mobileRX+mobileTX);
    }

    public long getWifiRxBytes() {
        return wifiRX;
    }

    public long getWifiTxBytes() {
        return wifiTX;
    }

    public long getWifiTotalBytes() {
        return wifiRX+wifiTX;
    }

    public boolean isDBResetMobileEntry() {
        return isDBResetMobileEntry;
    }

    public boolean isDBResetWifiEntry() {
        return isDBResetWifiEntry;
    }

    public boolean isDBResetEntry() {
        return isDBResetWifiEntry || isDBResetMobileEntry;
    }

    /**
     * True if any one of the four reset flags is set.
     */
    public boolean isAnyResetEntry() {
        return isDBResetWifiEntry ||
                isDBResetMobileEntry ||
                        isSysResetMobileEntry ||
                            isSysResetWifiEntry;
    }

    public boolean isSystemResetMobileEntry() {
        return isSysResetMobileEntry;
    }

    public boolean isSystemResetWifiEntry() {
        return isSysResetWifiEntry;
    }

    public boolean isSystemResetEntry() {return isSysResetMobileEntry || isSysResetWifiEntry;}

    public void setDBResetMobileEntry(){
        this.isDBResetMobileEntry = true;
    }

    public void setDBResetWifiEntry(){
        this.isDBResetWifiEntry = true;
    }

    public void setSysResetMobileEntry(){
        this.isSysResetMobileEntry = true;
    }

    public void setSysResetWifiEntry(){
        this.isSysResetWifiEntry = true;
    }

    @Override
    public String toString() {
        return "Row: "+dbRowID+", " +
                "MR: " +
                mobileRX+", MT: "+mobileTX+", WR: "+
                wifiRX+", WT: "+wifiTX+", TM: "+timestamp+", F: "+
                isDBResetMobileEntry+" & "+isDBResetWifiEntry+" & "+isSysResetMobileEntry+" & "+isSysResetWifiEntry;

    }

    /**
     * Negates all four counters and keeps the timestamp. For example, a mobile RX of 200 becomes
     * -200. Flags and the row ID are not carried over.
     */
    public DataUsageRecord produceInverse() {
        return new DataUsageRecord(
                timestamp,
                0-mobileRX,
                0-mobileTX,
                0-wifiRX,
                0-wifiTX
        );
    }

    public Integer getDBRowID() {
        return dbRowID;
    }

    public void setDBRowID(int dbRowID) {
        this.dbRowID = dbRowID;
    }

}
