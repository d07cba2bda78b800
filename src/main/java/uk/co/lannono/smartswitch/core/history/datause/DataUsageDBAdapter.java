/*
 * Stores periodic mobile and wifi byte-counter samples in an SQLite table and reads them back as
 * DataUsageRecord objects. open() must be called first: it obtains the database, seeds an empty
 * table through clearAll() or prunes a used one through cleanUpDB(), then takes a sample with
 * recordUsage(). Each sample passes through two inner tracking managers, one per channel, which
 * share the adapter's db and use the newest reset row for their channel as an offset, inserting a
 * system reset row when counters go backwards. Reset rows are marked by bits packed into one flags
 * column and are skipped by the first and last record queries, whose results are cached until rows
 * are inserted or pruned.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.DatabaseAdapterIfc;
import uk.co.lannono.smartswitch.core.DatabaseHelper;

/**
 * Every public method except insertRecord and close is synchronized on the adapter, so sampling,
 * pruning and reads never interleave on one instance.
 */
public class DataUsageDBAdapter implements DatabaseAdapterIfc<DataUsageRecord> {
	
	private final static String TAG = DataUsageDBAdapter.class.getSimpleName();
	
	public static final String DATABASE_TABLE = "dataUsage";
   
	/**
	 * rowid is AUTOINCREMENT, so rows deleted by cleanUpDB never have their ids reused by later
	 * inserts; flags holds the FLAG_ bits defined below.
	 */
	public static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (rowid integer primary key autoincrement, "
    + "timestamp integer not null, "
    + "mobile_rxb UNSIGNED BIGINT not null, "
    + "mobile_txb UNSIGNED BIGINT not null, "
    + "wifi_rxb UNSIGNED BIGINT not null, "
    + "wifi_txb UNSIGNED BIGINT not null,"
    + "flags integer not null ); ";
    
    // timestamp is, of course, epoch
    private static final String KEY_TIMESTAMP 	= "timestamp";
    
    // int identity
    private static final String KEY_ID  		= "rowid";
    
    // bytes, all recorded
    private static final String KEY_MOBILE_RXB  	= "mobile_rxb";
    private static final String KEY_MOBILE_TXB 	 	= "mobile_txb";
    private static final String KEY_WIFI_RXB  		= "wifi_rxb";
    private static final String KEY_WIFI_TXB  		= "wifi_txb";
    
    // flags indicating the nature of the entry
    private static final String KEY_FLAGS			= "flags";
    /**
     * Each flag is a separate bit, so one row can carry several; e.g. a mobile DB reset together
     * with a wifi system reset is stored as 0x1 | 0x8 = 9.
     */
    private static final int FLAG_MOBILE_DB_RESET	= 0x1;
    private static final int FLAG_WIFI_DB_RESET		= 0x2;
    private static final int FLAG_MOBILE_SYS_RESET	= 0x4;
    private static final int FLAG_WIFI_SYS_RESET	= 0x8;
    /**
     * SQLite evaluates & before ==, so this reads as (flags & 1) == 1 and matches any row with
     * that bit set, whatever other bits it carries.
     */
    private static final String IS_DB_MOBILE_RESET_CLAUSE	= "(" + KEY_FLAGS + " & " + FLAG_MOBILE_DB_RESET + " == " + FLAG_MOBILE_DB_RESET + ")";
    private static final String IS_DB_WIFI_RESET_CLAUSE		= "(" + KEY_FLAGS + " & " + FLAG_WIFI_DB_RESET 	+ " == " + FLAG_WIFI_DB_RESET + ")";
    private static final String IS_SYS_MOBILE_RESET_CLAUSE	= "(" + KEY_FLAGS + " & " + FLAG_MOBILE_SYS_RESET 	+ " == " + FLAG_MOBILE_SYS_RESET + ")";
    private static final String IS_SYS_WIFI_RESET_CLAUSE	= "(" + KEY_FLAGS + " & " + FLAG_WIFI_SYS_RESET 	+ " == " + FLAG_WIFI_SYS_RESET + ")";
    
    // actual helper to do SQL things
    private DatabaseHelper DBHelper;
    /**
     * Null until open() runs; every query and insert dereferences it, including those in the inner
     * managers, so open() must be called before anything else.
     */
    private SQLiteDatabase db;
    /**
     * Receives a change notification after each recorded sample.
     */
    private final DataUsageMonitorService service;
    
    // both parts of tracking share the same union logic
    private AbstractTrackingManager mobileManager	= null;
	private AbstractTrackingManager wifiManager	= null;
    
	// extra caching for frequently used data
	private DataUsageRecord cachedFirstRecord	= null;
	/**
	 * Both caches are cleared whenever rows are pruned or the table is reset; recordUsage sets
	 * cachedLastRecord directly to the sample it just stored.
	 */
	private DataUsageRecord cachedLastRecord	= null;
	
    public DataUsageDBAdapter(DataUsageMonitorService s) {
    	service = s;
    			
    	DBHelper = new DatabaseHelper(s);
    	
    	// The managers are inner classes that query through this adapter's db field, so they only
    	// work once open() has set it.
    	mobileManager = new MobileTrackingManager();
    	wifiManager = new WifiTrackingManager();
    }
	
	/**
	 * Returns this so calls can be chained; an SQLException from getWritableDatabase propagates to
	 * the caller.
	 */
	public synchronized DataUsageDBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		int count = getDBCount();
		
		// clearAll() already calls recordUsage() itself, so on an empty table the unconditional
		// call below stores a second sample; on a used table exactly one sample follows the
		// pruning.
		if(count == 0) {
			
			// first time in, clear
			clearAll();
		} else {
			
			// nth time in, clean up
			cleanUpDB();
		}
		
		// no matter what, record usage
		recordUsage();
		
		return this;
    }
	
	/**
	 * Counts reset rows as well as plain ones; a result of 0 is what open() treats as a first run.
	 */
	private int getDBCount() {
		Cursor c = db.rawQuery("select count(*) from dataUsage", null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		
		return result;
	}
	
	/**
	 * Only the last-record cache is dropped here; cachedFirstRecord survives until the next prune,
	 * reset or sample.
	 */
	public void close() {
		cachedLastRecord = null;
		DBHelper.close();
	}

	/**
	 * Removes a plain row when both rows on each side of it carry no reset flags either.
	 */
	public synchronized void cleanUpDB() {
		
		// attempt to remove entities from the database which serve no purpose:
		db.execSQL("BEGIN;");
		
		// Records come back newest first, so the window i-2..i+2 spans two newer and two older
		// samples around row i.
		List<DataUsageRecord> allEvents = getAllRecords();
		
		SSLogger.debug(TAG, "Cleaning data usage DB; has " + allEvents.size() + " rows");	
		
		List<DataUsageRecord> removeEvents = new ArrayList<DataUsageRecord>();
		
		// Only indices 2 to size-3 have both neighbours on each side; e.g. with 6 plain rows,
		// indices 2 and 3 are removed and rows 0, 1, 4 and 5 remain.
		for(int i = 0; i < allEvents.size(); i++) {
			
			DataUsageRecord eventTwoBefore = null;
			DataUsageRecord eventOneBefore = null;
			DataUsageRecord eventTwoAfter = null;
			DataUsageRecord eventOneAfter = null;
			
			// extract usage records two before
			if(i - 2 >= 0) {
				eventTwoBefore = allEvents.get(i-2);
				eventOneBefore = allEvents.get(i-1);
			}
			
			// extract usage records two after
			if(i + 2 < allEvents.size()) {
				eventTwoAfter = allEvents.get(i+2);
				eventOneAfter = allEvents.get(i+1);				
			}
			
			boolean isCandidate;
			
			// pre-checks to determine if we can skip as quickly as possible
			isCandidate = eventTwoBefore != null && eventTwoAfter != null && eventOneBefore != null && eventOneAfter != null;
			
			DataUsageRecord currentEvent = allEvents.get(i);
			
			// only non-reset records with two non-reset neighbours on each side qualify
			if(isCandidate) {				
				boolean onesOK = !eventOneBefore.isAnyResetEntry() && !eventOneAfter.isAnyResetEntry();
				boolean twosOK = !eventTwoBefore.isAnyResetEntry() && !eventTwoAfter.isAnyResetEntry();
				
				// Decisions are made on the untouched list, so a whole run of plain rows can go in
				// one pass, while the two rows nearest each reset row or end of the list are
				// always kept.
				isCandidate = onesOK && twosOK && !currentEvent.isAnyResetEntry();
			}
			
			// such a record is redundant and can be discarded
			if(isCandidate) {
				removeEvents.add(currentEvent);
			}
				
		}
		
		// now that we have information on which rows to remove, execute as one set
		for(DataUsageRecord ev : removeEvents)
			db.delete(DATABASE_TABLE, KEY_ID+"= ?", new String []{ev.getDBRowID().toString()});
		
		// END commits the transaction opened by BEGIN so all the deletes apply together; VACUUM
		// runs after it because SQLite refuses VACUUM inside a transaction.
		db.execSQL("END;");
		db.execSQL("VACUUM;");
		
		// Either cached record may have been one of the deleted rows, so both are dropped and
		// re-queried on next use.
		cachedFirstRecord = null;
		cachedLastRecord = null;
		
		SSLogger.debug(TAG, "Cleaning data usage DB; asked for removal of " + removeEvents.size() + " rows");		
	}
	
	
    /**
     * Samples the current mobile and wifi counters and stores them as a new record.
     * 
     * @return the row ID of the inserted record, or -1 on error
     */
    public synchronized long recordUsage() {
    	// Null when no plain row exists yet, e.g. straight after clearAll's reset row; the
    	// managers then skip their counters-went-backwards check.
    	DataUsageRecord lastRecord = getLastRecord();
    	// Both managers receive the same previous sample, and each works out only its own
    	// channel's figures from it.
    	DataUsageRecord mobileRecord = mobileManager.doTracking(lastRecord);
    	DataUsageRecord wifiRecord = wifiManager.doTracking(lastRecord);  

    	DataUsageRecord newRecord = DataUsageRecord.combineMobileAndWifiRecords(mobileRecord, wifiRecord);
	   
		long result = insertRecord(newRecord);
	   
		// The cache is updated even if insert returned -1; the first-record cache is cleared
		// because, on a table with no plain rows yet, this sample becomes the first one.
		cachedLastRecord = newRecord;
		cachedFirstRecord = null;
		
		pushChangeEvent();
		
		return result;
    }
    
    /**
     * Writes the record as given without updating either cache or notifying the service.
     */
    public long insertRecord(DataUsageRecord record) {
    	ContentValues initialValues = createValuesFromRecord(record);
    	
    	SSLogger.debug(TAG, "Insert #3: " + record.toString());
    	
		return db.insert(DATABASE_TABLE, null, initialValues);
    }

	private void pushChangeEvent() {
		service.pushUsageChangeEvent();		
	}

	/**
	 * The record's DB row ID is not copied, so the database assigns a fresh rowid on every insert.
	 */
	private ContentValues createValuesFromRecord(DataUsageRecord record) {
		ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_TIMESTAMP, record.getTimestamp());
    	initialValues.put(KEY_MOBILE_RXB, record.getMobileRxBytes());
    	initialValues.put(KEY_MOBILE_TXB, record.getMobileTxBytes());
    	initialValues.put(KEY_WIFI_RXB, record.getWifiRxBytes());
    	initialValues.put(KEY_WIFI_TXB, record.getWifiTxBytes());
    	// The four boolean markers fold into one integer; e.g. a record that is only a wifi DB
    	// reset stores 0x2.
    	int flags = 0;
    	if(record.isDBResetMobileEntry())
    		flags |= FLAG_MOBILE_DB_RESET;
    	if(record.isDBResetWifiEntry())
    		flags |= FLAG_WIFI_DB_RESET;
    	if(record.isSystemResetMobileEntry())
			flags |= FLAG_MOBILE_SYS_RESET;
    	if(record.isSystemResetWifiEntry())
    		flags |= FLAG_WIFI_SYS_RESET;
    	
    	initialValues.put(KEY_FLAGS, flags);
		return initialValues;
	}

    /**
     * Leaves the table holding the reset row built by createDBResetRecord(true, true) followed by
     * one fresh sample; the managers' reset queries then find that row and use it as their offset.
     */
    public synchronized void clearAll() {
    	db.delete(DATABASE_TABLE, null, null);
    	DataUsageRecord record = DataUsageRecord.createDBResetRecord(true, true);
    	
    	ContentValues vals = createValuesFromRecord(record);
    	SSLogger.debug(TAG, "Reset Insert: " + record.toString());
		db.insert(DATABASE_TABLE, null, vals);
	   
		// seedup -- just initialize first 2 entries
		cachedFirstRecord = null;
		cachedLastRecord = null;
    	recordUsage();
    }
    
    
    /**
     * Includes reset rows and returns them newest first; an empty table gives an empty list, never
     * null.
     */
    public synchronized List<DataUsageRecord> getAllRecords() {
    	List<DataUsageRecord> results = new ArrayList<DataUsageRecord>();
    	
    	try {
    		SQLiteCursor cursor;
    		
    		cursor = (SQLiteCursor) db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_TIMESTAMP, KEY_MOBILE_RXB, KEY_MOBILE_TXB,  KEY_WIFI_RXB, KEY_WIFI_TXB, KEY_FLAGS}, 
    				null, null, null, null, KEY_TIMESTAMP + " desc", null);
    	
	    	if(cursor == null || cursor.getCount() == 0) {    	
	    		if(cursor != null && !cursor.isClosed())
	    			cursor.close();
	    	} else {
	        
				cursor.moveToFirst();	
				
				// A do-while is safe here because the count is known to be above zero and
				// moveToFirst has positioned the cursor.
				do  {
					results.add(eventFromCursor(cursor));
				} while(cursor.moveToNext());
				cursor.close();	 
	        }
    	} catch (SQLException sqe) {
    		// query failed; return whatever was collected
    		SSLogger.debug(TAG, "Error in database");
    	}
		   
        return results;
    }
    
    public synchronized DataUsageRecord getLastRecord() {
    	DataUsageRecord result;
    	
    	if(cachedLastRecord != null)
    		result = cachedLastRecord;
    	else {
	    	SQLiteCursor cursor;
	    	
	    	// Excludes any row with any of the four flag bits set, so only plain samples count;
	    	// descending timestamps with limit 1 select the newest.
	    	String whereClause = "NOT (" + DataUsageDBAdapter.IS_DB_MOBILE_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_DB_WIFI_RESET_CLAUSE + 
	    		" or " + DataUsageDBAdapter.IS_SYS_MOBILE_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_SYS_WIFI_RESET_CLAUSE + ")";
	    	
	    	cursor = (SQLiteCursor) db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_TIMESTAMP, KEY_MOBILE_RXB, KEY_MOBILE_TXB,  KEY_WIFI_RXB, KEY_WIFI_TXB, KEY_FLAGS}, 
			whereClause, null, null, null, KEY_TIMESTAMP + " desc", "1");
	    	
	    	if(cursor == null || cursor.getCount() == 0) {
	    		
	    		if(cursor != null && !cursor.isClosed())
	    			cursor.close();
	    		
	    		// A null result is not cached, so each call queries again until a plain row
	    		// exists.
	    		result = null;
	    	} else {
	        
				cursor.moveToFirst();	
				
				result = eventFromCursor(cursor);
				cursor.close();
				
				SSLogger.debug(TAG, "getLastRecord: " + result.toString());
				
				// caching
				cachedLastRecord = result;
	        }
    	}
		   
        return result;
    }
    
    public synchronized DataUsageRecord getFirstRecord() {
    	
    	DataUsageRecord rec;
    	
    	if(cachedFirstRecord != null)
    		rec = cachedFirstRecord;
    	else {
	    	
	    	SQLiteCursor cursor;
	    	
	    	// Same filter as getLastRecord, but ascending order with limit 1 selects the oldest
	    	// plain sample.
	    	String whereClause = "NOT (" + DataUsageDBAdapter.IS_DB_MOBILE_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_DB_WIFI_RESET_CLAUSE + 
	    		" or " + DataUsageDBAdapter.IS_SYS_MOBILE_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_SYS_WIFI_RESET_CLAUSE + ")";
	    	
	    	
	    	cursor = (SQLiteCursor) db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_TIMESTAMP, KEY_MOBILE_RXB, KEY_MOBILE_TXB,  KEY_WIFI_RXB, KEY_WIFI_TXB, KEY_FLAGS}, 
				whereClause, null, null, null, KEY_TIMESTAMP + " asc", "1");
	    	if(cursor == null || cursor.getCount() == 0) {
	    		if(cursor != null && !cursor.isClosed())
	    			cursor.close();
	    		
	    		rec = null;
	    	} else {
	        
				cursor.moveToFirst();		   
				
				rec = eventFromCursor(cursor);
				
				cursor.close();
				
				// caching
				cachedFirstRecord = rec;
	        }
    	}
		   
        return rec;
    }
    
    /**
     * Reads columns by position, so every query must project KEY_ID through KEY_FLAGS in exactly
     * this order; the flag bits are then turned back into the record's reset markers.
     */
    private static DataUsageRecord eventFromCursor(Cursor c) {
    	int rowID = getRowID(c);
    	long timestamp = getTimestamp(c);
    	long mobileRx = getMobileRxBytes(c);
    	long mobileTx = getMobileTxBytes(c);
    	long wifiRx = getWifiRxBytes(c);
    	long wifiTx = getWifiTxBytes(c);
    	int flags = getFlags(c);
    	
    	DataUsageRecord ev = new DataUsageRecord(timestamp, mobileRx, mobileTx, wifiRx, wifiTx);
    	ev.setDBRowID(rowID);    	
    	
    	if( (flags & FLAG_MOBILE_DB_RESET) == FLAG_MOBILE_DB_RESET)
    		ev.setDBResetMobileEntry();
    	if ( (flags & FLAG_WIFI_DB_RESET) == FLAG_WIFI_DB_RESET)
    		ev.setDBResetWifiEntry();
    	
    	if((flags & FLAG_MOBILE_SYS_RESET) == FLAG_MOBILE_SYS_RESET)
    		ev.setSysResetMobileEntry();
    	if((flags & FLAG_WIFI_SYS_RESET) == FLAG_WIFI_SYS_RESET)
    		ev.setSysResetWifiEntry();
    	
    	return ev;
    }
    
	private static int getRowID(Cursor c) {
		return c.getInt(0);
	}

	private static long getTimestamp(Cursor c) {
		return c.getLong(1);
	}

	private static long getMobileRxBytes(Cursor c) {
		return c.getLong(2);
	}

	private static long getMobileTxBytes(Cursor c) {
		return c.getLong(3);
	}

	private static long getWifiRxBytes(Cursor c) {
		return c.getLong(4);
	}
	
	private static long getWifiTxBytes(Cursor c) {
		return c.getLong(5);
	}
	
	private static int getFlags(Cursor c) {
		return c.getInt(6);
	}

	private abstract class AbstractTrackingManager {

		public AbstractTrackingManager() {}
		
		/**
		 * Picks the newest row, by timestamp, that carries either reset flag for this manager's
		 * channel; only the first cursor row is read, and null means the channel has never been
		 * reset.
		 */
		public DataUsageRecord getLastResetRecord() {
			SQLiteCursor cursor = (SQLiteCursor) db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_TIMESTAMP, KEY_MOBILE_RXB, KEY_MOBILE_TXB,  KEY_WIFI_RXB, KEY_WIFI_TXB, KEY_FLAGS}, 
					getLastResetWhereClause(), null, null, null, KEY_TIMESTAMP + " desc", null);

	    	if(cursor == null || cursor.getCount() == 0) {
	    		if(cursor != null && !cursor.isClosed())
	    			cursor.close();
	    		return null;
	    	} else {
		        
				cursor.moveToFirst();	
				
				DataUsageRecord result = eventFromCursor(cursor);
				cursor.close();
				
				return result;
	        }
			
		}
		
		/**
		 * The lock here is on the manager object; when called from recordUsage the adapter lock is
		 * already held as well.
		 */
		public synchronized DataUsageRecord doTracking(DataUsageRecord lastRecord) {
			DataUsageRecord systemRecord = DataUsageRecord.createNewRecord();

			DataUsageRecord resetRecord = getLastResetRecord();
			
			// Stays null when there is no reset row or it matches neither isDBResetEntry nor
			// isSystemResetEntry, in which case the new sample passes through unchanged.
			DataUsageRecord offset = null;
			
			// calculate our offset
			if(resetRecord != null && resetRecord.isDBResetEntry())
				offset = resetRecord.produceInverse();
			else if (resetRecord != null && resetRecord.isSystemResetEntry())
				offset = resetRecord;
			
			
			// get our base record coerced to a positive value
			DataUsageRecord translatedRecord = systemRecord;
			
			// A DB reset row contributes its inverse and a system reset row contributes itself; if
			// either byte count for this channel comes out negative, e.g. rx of -500, the raw
			// sample is used instead.
			if(offset != null) {
				translatedRecord = combineRecords(offset, systemRecord);
				
				// if the offset result is negative, we just take the raw
				// system values as-is ... which is an ok approximation
				if(isRecordNegative(translatedRecord))
					translatedRecord = systemRecord;
			}
			
			// this is to detect a transient set -- we handle a general reset (db -, sys +) above
			if(lastRecord != null && isNewRecordSmaller(translatedRecord, lastRecord)) {
				
				// for some reason, this system record is smaller than what actually
				// makes sense -- create a new reset record at the system level
				DataUsageRecord newResetRecord = createSysResetRecord(lastRecord);

		    	// The reset row is built from the previous sample and stored at once, so later
		    	// calls to getLastResetRecord for this channel can find it, provided it carries
		    	// this channel's reset flag.
		    	ContentValues vals = createValuesFromRecord(newResetRecord);
		    	SSLogger.debug(TAG, "Insert #1: " + newResetRecord.toString());
				db.insert(DATABASE_TABLE, null, vals);
		
				// also, since our counters have been reset anyway, we take the last record
				// right here and new one to be the result, and arrive at the transition
				translatedRecord = combineRecords(lastRecord, systemRecord);
			}
			
			// Nothing is inserted for the sample here; recordUsage merges both channels' results
			// into one row and stores it.
			return translatedRecord;
			
		}
		
		/**
		 * Each subclass binds these hooks to one channel's flags, byte counters and combine
		 * method.
		 */
		public abstract DataUsageRecord createSysResetRecord(DataUsageRecord last);

		public abstract String getLastResetWhereClause();
		public abstract boolean isNewRecordSmaller(DataUsageRecord newRecord, DataUsageRecord oldRecord);
		public abstract DataUsageRecord combineRecords(DataUsageRecord newRecord, DataUsageRecord oldRecord);
		public abstract boolean isRecordDBReset(DataUsageRecord resetRecord);
		public abstract boolean isRecordSysReset(DataUsageRecord resetRecord);
		public abstract boolean isRecordNegative(DataUsageRecord translatedRecord);
		
	}
				
	private class MobileTrackingManager extends AbstractTrackingManager {

		private MobileTrackingManager() {}
		
		/**
		 * Matches rows with either the mobile DB reset bit or the mobile system reset bit,
		 * whatever wifi bits they carry.
		 */
		public String getLastResetWhereClause() {
			String whereClause = "(" + DataUsageDBAdapter.IS_DB_MOBILE_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_SYS_MOBILE_RESET_CLAUSE + ")";
			return whereClause;
		}

		public DataUsageRecord createSysResetRecord(DataUsageRecord last) {
			return DataUsageRecord.createSysResetMobileRecord(last);
		}

		/**
		 * Compares mobile counters only, so a drop on wifi never triggers a mobile system reset
		 * row.
		 */
		public boolean isNewRecordSmaller(DataUsageRecord newRecord, DataUsageRecord lastRecord) {
			return newRecord.isSmallerOnMobile(lastRecord);
		}

		public DataUsageRecord combineRecords(DataUsageRecord newRecord, DataUsageRecord oldRecord) {
			return newRecord.combineWithMobileRecord(oldRecord);
		}
		
		public boolean isRecordDBReset(DataUsageRecord resetRecord) {
			return resetRecord.isDBResetMobileEntry();
		}
		public boolean isRecordSysReset(DataUsageRecord resetRecord) {
			return resetRecord.isSystemResetMobileEntry();
		}
		/**
		 * Only mobile rx and tx are checked; negative wifi values in the same record are ignored
		 * here.
		 */
		public boolean isRecordNegative(DataUsageRecord translatedRecord) {
			return translatedRecord.getMobileRxBytes() < 0 || translatedRecord.getMobileTxBytes() < 0;
		}

	}
	
	private class WifiTrackingManager extends AbstractTrackingManager {

		private WifiTrackingManager() {}
		
		/**
		 * Matches rows with either the wifi DB reset bit or the wifi system reset bit, whatever
		 * mobile bits they carry.
		 */
		public String getLastResetWhereClause() {
			String whereClause = "(" + DataUsageDBAdapter.IS_DB_WIFI_RESET_CLAUSE + " or " + DataUsageDBAdapter.IS_SYS_WIFI_RESET_CLAUSE + ")";
			return whereClause;
		}

		public DataUsageRecord createSysResetRecord(DataUsageRecord last) {
			return DataUsageRecord.createSysResetWifiRecord(last);
		}

		/**
		 * Compares wifi counters only, so a drop on mobile never triggers a wifi system reset row.
		 */
		public boolean isNewRecordSmaller(DataUsageRecord newRecord, DataUsageRecord lastRecord) {
			return newRecord.isSmallerOnWifi(lastRecord);
		}

		public DataUsageRecord combineRecords(DataUsageRecord newRecord, DataUsageRecord oldRecord) {
			return newRecord.combineWithWifiRecord(oldRecord);
		}
		
		public boolean isRecordDBReset(DataUsageRecord resetRecord) {
			return resetRecord.isDBResetWifiEntry();
		}
		public boolean isRecordSysReset(DataUsageRecord resetRecord) {
			return resetRecord.isSystemResetWifiEntry();
		}

		/**
		 * Only wifi rx and tx are checked; negative mobile values in the same record are ignored
		 * here.
		 */
		public boolean isRecordNegative(DataUsageRecord translatedRecord) {
			return translatedRecord.getWifiRxBytes() < 0 || translatedRecord.getWifiTxBytes() < 0;
		}
	}


}
