/*
 * Stores hardware usage events in one SQLite table and reads them back as HardwareEvent objects.
 * open() obtains the writable database and at once consolidates finished events older than three
 * days: they are read, turned into a usage pattern by HardwareMonitorService, deleted, and
 * replaced with consolidated rows. Every read goes through one query helper that maps each row to
 * an event by column position, and each insert or clear notifies the owning service. open() must
 * be called before any other method, since db is only set there.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.DatabaseAdapterIfc;
import uk.co.lannono.smartswitch.core.DatabaseHelper;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent.HardwareEventType;

public class HardwareDBAdapter implements DatabaseAdapterIfc<HardwareEvent> {

	private static final String TAG = HardwareDBAdapter.class.getSimpleName();
	
    //Actual Database
	public static final String DATABASE_TABLE = "hardwareStates";
	
	/**
	 * The flags column holds bit flags, with bit 1 marking a consolidated row. endTime is -1 while
	 * an event is still ongoing.
	 */
	public static final String DATABASE_CREATE =
        "create table "+DATABASE_TABLE+" (rowid integer primary key autoincrement, "
        		+"type integer not null, description text not null, startTime integer not null, endTime integer not null, flags integer not null default 0 );";
	
	//Write Access
	private SQLiteDatabase db;
	
	private DatabaseHelper DBHelper;
	private final HardwareMonitorService service;

	/**
	 * Evaluated in int arithmetic: 1000*60*60*24*3 = 259,200,000 ms, which fits under the int
	 * limit before it is widened to long.
	 */
	private static final long CONSOLIDATION_AGE = 1000*60*60*24*3; // 3 Days
	
	//DB Columns and Queries
    private static final String KEY_ID              = "rowid";
    private static final String KEY_TYPE            = "type";
    private static final String KEY_DESCRIPTION     = "description";
    private static final String KEY_START_TIME      = "startTime";
    private static final String KEY_END_TIME        = "endTime";
    private static final String KEY_FLAGS           = "flags";
    
    //Bit Flags
    private static final int FLAG_CONSOLIDATION   = 1;
    /**
     * SQLite binds & tighter than ==, so this keeps rows whose lowest flag bit is clear, the bit
     * set by FLAG_CONSOLIDATION.
     */
    private static final String NOT_CONSOLIDATED_CLAUSE = "NOT (flags & 1 == 1)";
	
	
	public HardwareDBAdapter(HardwareMonitorService service)
    {
		this.service = service;
        DBHelper = new DatabaseHelper(service);
    }

    public HardwareDBAdapter open() throws SQLException
    {
        db = DBHelper.getWritableDatabase();
        cleanUpDB();
        return this;
    }

    public void close()
    {
        DBHelper.close();
    }
    
    private int getDBCount() {
    	Cursor c = db.rawQuery("select count(*) from "+DATABASE_TABLE, null);
    	c.moveToFirst();
    	int result = c.getInt(0);
    	c.close();    	
    	return result;
    }
    
    /**
     * Cleans up the usage entries in the database. 
     * Entries older than CONSOLIDATION_AGE are removed individually, rebuilt into a
     * consolidated pattern, and replaced by consolidated events created from that pattern.
     * Finally, vacuums the database to remove any deleted rows and defrag.
     */
    public synchronized void cleanUpDB() {
    	// The read, deletes and inserts share one transaction, so old rows and their consolidated
    	// replacements are committed together.
    	db.execSQL("BEGIN;");    	
    	SSLogger.debug(TAG, "Cleaning HW usage DB; has "+getDBCount()+" rows");    	
	    long time = new Date().getTime();
	    time = time - CONSOLIDATION_AGE;
	    List<HardwareEvent> oldRecords = getAllRecordsBeforeGivenTime(time);
	    List<Integer> deletionIDs = new ArrayList<Integer>();
	    // The pattern is built from the old records before any of them is deleted, over the full
	    // time range 0 to Long.MAX_VALUE.
	    HardwareUsagePattern pattern = HardwareMonitorService.getPatternFromRecords(oldRecords, 0, Long.MAX_VALUE);
	    for (HardwareEvent ev : oldRecords) {
	    	deletionIDs.add(ev.getDBRowID());
	    }
	    List<HardwareEvent> newRecords = HardwareMonitorService.createConsolidatedEventsFromPattern(pattern);
	    
	    // Rows are deleted one by one by the row ID that eventFromCursor copied onto each event.
	    for (int delID : deletionIDs) {
	        db.delete(DATABASE_TABLE, KEY_ID+"= ?", new String[]{delID+""});
	    }
	    SSLogger.debug(TAG, "Cleaning HW usage DB; asked for removal of "+deletionIDs.size()+" rows");	    
	    
	    for (HardwareEvent nr : newRecords) {
	    	insertRecord(nr);
	    }
	    SSLogger.debug(TAG, "Cleaning HW usage DB; inserted "+newRecords.size()+" consolidated rows");
    	db.execSQL("END;");    	
	    // SQLite refuses VACUUM inside a transaction, so it has to come after END.
	    db.execSQL("VACUUM;");//Vacuum the DB after the changes have been written.
	}
    
    public long insertRecord(HardwareEvent event)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TYPE, event.getEventType().getCode());
        initialValues.put(KEY_DESCRIPTION, event.getTitle());
        initialValues.put(KEY_START_TIME, event.getStartTime());
        initialValues.put(KEY_END_TIME, event.getEndTime());
        int flags = 0;
        if (event.isConsolidated())
        	flags = flags | FLAG_CONSOLIDATION;
        initialValues.put(KEY_FLAGS, flags);
        // db.insert returns the new row ID, or -1 if the insert failed. The change event is pushed
        // either way, including for every consolidated row inserted during cleanup.
        long result = db.insert(DATABASE_TABLE, null, initialValues);
        service.pushDatabaseChangeEvent();
        return result;
    }
    
    public void clearAll() {
    	db.delete(DATABASE_TABLE, null, null);
    	service.pushDatabaseChangeEvent();
    }
    
    public List<HardwareEvent> getAllRecords() {
    	return getRecordsWithWhereClause(null);
    }
    
    /**
     * Returns a list of all visible HardwareEvents.
     * @return the events that are not consolidated
     */
    public List<HardwareEvent> getVisibleRecords() {
    	return getRecordsWithWhereClause(NOT_CONSOLIDATED_CLAUSE);
    }
    
    private List<HardwareEvent> getAllRecordsBeforeGivenTime(long time) {
    	// Ongoing events have endTime -1, which is below any cutoff, so they are excluded
    	// explicitly and only finished events get consolidated.
    	String whereClause = KEY_END_TIME+" < "+time+" AND NOT "+KEY_END_TIME+" = -1";
    	return getRecordsWithWhereClause(whereClause);
    }
    
    private synchronized List<HardwareEvent> getRecordsWithWhereClause(String whereClause) {
                
    	List<HardwareEvent> results = new ArrayList<HardwareEvent>();
        
        try {
        	
	         // Columns are requested in the order eventFromCursor reads them by index (0 row ID
	         // through 5 flags). Rows are sorted by end time descending, so ends of 500, 300 and
	         // -1 come back as 500, 300, -1.
	         SQLiteCursor cursor = (SQLiteCursor) db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_TYPE, KEY_DESCRIPTION, KEY_START_TIME, KEY_END_TIME, KEY_FLAGS},
	         		whereClause, null, null, null, KEY_END_TIME + " desc");	         	         
	         	         
	         // moveToFirst and the do-while only run when there is at least one row. An empty
	         // result still closes the cursor and returns an empty list.
	         if (cursor != null && cursor.getCount() != 0) {
	         	cursor.moveToFirst();
	         	do {
	         		HardwareEvent event = eventFromCursor(cursor);
	         		results.add(event);
	         	} while(cursor.moveToNext());   
	         	cursor.close();
	         } else {
	        	if (cursor != null && !cursor.isClosed())
	        		cursor.close();
	         }
        } catch (SQLException e) {
        	// On an SQL error, whatever events were already collected are returned instead of
        	// throwing.
        	SSLogger.debug(TAG, "Error in database");
        }
        
        return results;        
    }
    
	private static HardwareEvent eventFromCursor(Cursor c) {
		int rowID = getRowID(c);
		HardwareEventType type = getType(c);
		String title = getDescription(c);
		Date startTime = getStartTime(c);
		Date endTime = getEndTime(c);
		int flags = getFlags(c);
		
		HardwareEvent ev = new HardwareEvent(title, type, startTime, endTime);
		ev.setDBRowID(rowID);
		// Only the consolidation bit is decoded; any other flag bits are ignored.
		if ((flags & FLAG_CONSOLIDATION) == FLAG_CONSOLIDATION)
			ev.setConsolidated(true);
		
		return ev;
	}
	
	private static int getRowID(Cursor c) {
		return c.getInt(0);
	}
	
	private static HardwareEventType getType(Cursor c) {
		int code = c.getInt(1);
		return HardwareEventType.getTypeForCode(code);
	}
	
	private static String getDescription(Cursor c) {
		return c.getString(2);
	}

	private static Date getStartTime(Cursor c) {
		return new Date(c.getLong(3));
	}
	
	/**
	 * A stored end time of -1 comes back as new Date(-1), whose getTime() is -1 again, so the
	 * ongoing marker survives the round trip.
	 */
	private static Date getEndTime(Cursor c) {
		return new Date(c.getLong(4));
	}
	
	private static int getFlags(Cursor c) {
		return c.getInt(5);
	}
	
}
