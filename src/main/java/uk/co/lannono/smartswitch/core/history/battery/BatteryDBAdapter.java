package uk.co.lannono.smartswitch.core.history.battery;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.DatabaseAdapterIfc;
import uk.co.lannono.smartswitch.core.DatabaseHelper;

/**
 * This class is used to maintain the battery data contained in the database, including
 * cleaning the database up when it is opened.
 */
public class BatteryDBAdapter implements DatabaseAdapterIfc<BatteryEvent>
{
  /* Keys for database access */
  private static final String KEY_ID = "rowid";
  private static final String KEY_TYPE = "type";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_START_TIME = "startTime";
  private static final String KEY_END_TIME = "endTime";
  private static final String KEY_START_CHARGE = "startCharge";
  private static final String KEY_END_CHARGE = "endCharge";

  private static final String TAG = BatteryDBAdapter.class.getSimpleName();

  public static final String DATABASE_TABLE    = "batteryCharging";
  public static final String DATABASE_CREATE   = "create table "+DATABASE_TABLE+" (rowid integer primary key autoincrement, "
                                                 +"type integer not null, "
                                                 +"description text not null, "
                                                 +"startCharge integer not null, "
                                                 +"endCharge integer not null, "
                                                 +"startTime integer not null, "
                                                 +"endTime integer not null );";

  private final BatteryMonitorService service;
  private DatabaseHelper DBHelper;
  private SQLiteDatabase db;
  /**
   * Static, so every adapter instance shares one cache. Open, close, cleanup, insert and clearAll
   * all reset it, so the next getBatteryLevelRecords call reads from the database again.
   */
  private static List<BatteryEvent> cachedBatteryRecords = null;

  /** 
   * Constructs a new instance attached to the supplied service.
   * 
   * @param myService the service that owns the database and receives change events
   */
  public BatteryDBAdapter(BatteryMonitorService myService)
  {
    this.service = myService;
    this.DBHelper = new DatabaseHelper(this.service);
  }

  /**
   * Opens the database for use.  If cannot open then it will
   * throw a SQLException to indicate this.
   * 
   * @return this instance of the database
   * @throws SQLException
   */
  @Override
  public BatteryDBAdapter open() throws SQLException
  {
    // Every open runs a full cleanup, so opening costs a read of all rows plus a VACUUM.
    cachedBatteryRecords = null;
    db = DBHelper.getWritableDatabase();
    cleanUpDB();
    return this;
  }

  @Override
  public void close ()
  {
    cachedBatteryRecords = null;
    DBHelper.close();
  }


  @Override
  public synchronized void cleanUpDB()
  {
    // The deletes run inside one transaction. VACUUM comes only after END because SQLite will not
    // vacuum inside an open transaction.
    db.execSQL("BEGIN;");

    // Rows come newest end time first, so "before" in the loop means the row that ended later.
    List<BatteryEvent> allEvents = getAllRecords();

    SSLogger.debug(TAG,"Cleaning battery DB; has "+allEvents.size() +" rows");

    List<BatteryEvent> removeEvents = new ArrayList<BatteryEvent>();

    for (int i=0;i<allEvents.size();i++)
    {
      BatteryEvent eventBefore = null;
      if ((i-1) >= 0)
      {
        eventBefore = allEvents.get(i-1);
      }

      BatteryEvent eventAfter = null;
      if ((i+1) < allEvents.size())
      {
        eventAfter = allEvents.get(i+1);
      }

      // The first and last rows are never removed because each needs a neighbour on both sides, so
      // a list of fewer than three rows is left unchanged.
      if (eventBefore == null || eventAfter == null)
        continue;

      BatteryEvent currentEvent = allEvents.get(i);

      // If the events before and after are of this one's type then we should remove this event, so
      // a run of one type keeps its first and last rows
      if (eventBefore.getEventType() == currentEvent.getEventType()
          && eventAfter.getEventType() == currentEvent.getEventType())
      {
        removeEvents.add(currentEvent);
      }
    }

    for (BatteryEvent ev : removeEvents)
    {
      // The row ID is passed as a bound argument, not concatenated into the clause.
      db.delete(BatteryDBAdapter.DATABASE_TABLE, KEY_ID + "= ?", new String[] {""+ev.getDBRowID()});
    }

    db.execSQL("END;");
    db.execSQL("VACUUM;");

    cachedBatteryRecords = null;
    SSLogger.debug(TAG,"Cleaning battery DB; asked for removal of "+removeEvents.size() +" rows");
  }



  @Override
  public long insertRecord (BatteryEvent rec)
  {
    // SQLiteDatabase.insert returns -1 on failure, and the change event is pushed even in that
    // case.
    cachedBatteryRecords = null;
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_TYPE, rec.getEventType());
    initialValues.put(KEY_DESCRIPTION, rec.getTitle());
    initialValues.put(KEY_START_TIME, rec.getStartTime().getTime());
    initialValues.put(KEY_END_TIME, rec.getEndTime().getTime());
    initialValues.put(KEY_START_CHARGE, rec.getStartValue());
    initialValues.put(KEY_END_CHARGE, rec.getEndValue());
    long result = db.insert(DATABASE_TABLE, null, initialValues);

    service.pushDatabaseChangeEvent();

    return result;
  }


  @Override
  public void clearAll()
  {
    cachedBatteryRecords = null;
    // A null where clause deletes every row.
    db.delete(DATABASE_TABLE, null, null);
    service.pushDatabaseChangeEvent();
  }

  /**
   * This method will provide data from the records table for the supplied
   * where clause, ordered by end time descending.  A null where clause selects
   * all records.  If the records request returns nothing then an empty list
   * will be returned.
   *
   * @param whereClause the SQL where clause to filter the records by
   * @return the list of matching records
   */
  private synchronized List<BatteryEvent> getRecordsWithWhereClause (String whereClause)
  {

    // Create a results list with data in it
    List <BatteryEvent>results = new ArrayList <BatteryEvent>();
    // A SQLException is logged, and whatever rows were read before it are returned, so callers
    // always get a list, never null.
    try
    {

      // Get a cursor onto the query - will retrieve all the correct data from the database
      SQLiteCursor cursor = (SQLiteCursor)db.query(DATABASE_TABLE,
                                                   new String[]
                                                   {
                                                       KEY_ID, KEY_TYPE, KEY_DESCRIPTION,
                                                       KEY_START_TIME, KEY_END_TIME, KEY_START_CHARGE,
                                                       KEY_END_CHARGE
                                                   },
                                                   whereClause, null, null, null, KEY_END_TIME+" desc");

      // Now iterate around the cursor and build the list of records that represent all the data
      if (cursor != null && cursor.getCount() != 0)
      {
        cursor.moveToFirst();
        do
        {
          results.add(eventFromCursor(cursor));
        }
        while (cursor.moveToNext());
        
        cursor.close();
      }
      else
      {
        if (cursor != null && !cursor.isClosed())
          cursor.close();
      }
      

    }
    catch (SQLException e)
    {
      SSLogger.debug(TAG, "Error in database");
    }

    // Return the results of this selection statement
    return results;
  }

  @Override
  public List<BatteryEvent> getAllRecords()
  {
    return getRecordsWithWhereClause(null);
  }
  
  public List<BatteryEvent> getVisibleRecords()
  {
    // 5 and 6 are TYPE_LOG_DISCHARGING and TYPE_LOG_CHARGING; these literals must follow the
    // BatteryEvent constants.
    String whereClause = "NOT (type = 5 or type = 6)";
    return getRecordsWithWhereClause (whereClause);
  }
  
  public List<BatteryEvent> getBatteryLevelRecords ()
  {
    // The cached list itself is returned, not a copy, so a caller that modifies it also modifies
    // the cache.
    if (cachedBatteryRecords != null)
    {
      return cachedBatteryRecords;
    }
    else
    {
      String whereClause = "type = 5 or type = 6";
      List<BatteryEvent> results = getRecordsWithWhereClause(whereClause);
      cachedBatteryRecords = results;
      return results;
    }
  }

  /**
   * The column indexes below follow the order of the projection array in
   * getRecordsWithWhereClause; reordering that array breaks these getters.
   */
  private static BatteryEvent eventFromCursor (Cursor c)
  {
    int rowID = getRowID (c);
    int type = getType(c);
    String title = getDescription(c);
    Date startTime = getStartTime(c);
    Date endTime = getEndTime(c);
    int startValue = getStartCharge(c);
    int endValue = getEndCharge(c);

    BatteryEvent ev = new BatteryEvent(title, type, startTime, endTime, startValue, endValue);
    ev.setDBRowID(rowID);
    return ev;
  }

  private static int getRowID (Cursor c) { return c.getInt(0); }
  private static int getType (Cursor c) { return c.getInt(1); }
  private static String getDescription (Cursor c) { return c.getString(2); }
  /**
   * Times are stored as epoch milliseconds.
   */
  private static Date getStartTime (Cursor c)
  {
    return new Date (c.getLong(3));
  }
  private static Date getEndTime (Cursor c)
  {
    return new Date (c.getLong(4));
  }
  private static int getStartCharge (Cursor c) { return c.getInt(5); }
  private static int getEndCharge (Cursor c) { return c.getInt(6); }
}
