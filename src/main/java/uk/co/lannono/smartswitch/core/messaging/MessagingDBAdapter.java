/*
 * Stores user messages in the userMessages SQLite table and tells registered listeners when it
 * changes. open must be called before any read or write. Each open after a close either clears an
 * empty table or deletes rows older than CONSOLIDATION_AGE. Reads return UserMessage lists newest
 * first, built by eventFromCursor from fixed column positions.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.content.ContentValues;
import android.content.Context;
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
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;

public class MessagingDBAdapter implements DatabaseAdapterIfc<UserMessage> {
	
	public static final String DATABASE_TABLE = "userMessages";
	/**
	 * rowid is the autoincrement key that eventFromCursor stores into each UserMessage; icon may
	 * not be null, but url may.
	 */
	public static final String DATABASE_CREATE = "create table "+DATABASE_TABLE
										+" (rowid integer primary key autoincrement, " 
										+ "timestamp integer not null, " + "message text not null, "
										+ "icon text not null, "
										+ "url text " 
										+ "); ";
	
	private static final long CONSOLIDATION_AGE = 259200000; //delete all events older than 3 days at startup
	
	private static final String KEY_ID = "rowid";
	
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ICON = "icon";
	private static final String KEY_URL = "url";
	
	private DatabaseHelper dbHelper;		
	private SQLiteDatabase db;				
	/**
	 * Guards open and close so that repeated calls do nothing until the state changes.
	 */
	private boolean isOpen = false;	
	
	private static final String TAG = MessagingDBAdapter.class.getSimpleName();
	
	/**
	 * fireListeners notifies these after every insert and clearAll.
	 */
	private List<MessagesUpdatedListener> listeners = new ArrayList<MessagesUpdatedListener>();

	public interface MessagesUpdatedListener {
		public void messagesUpdated();
	}
	
	public MessagingDBAdapter(final Context newContext)  {
		dbHelper = new DatabaseHelper(newContext);
	}
	
	public synchronized MessagingDBAdapter open() throws SQLException {
		if (!isOpen){
			db = dbHelper.getWritableDatabase();
			// On an empty table clearAll only fires listeners; otherwise cleanUpDB prunes old
			// rows.
			int result = getDBCount();
		
			if(result == 0)
				clearAll();
			else
				cleanUpDB();
		
			isOpen = true;
		}

		return this;
	}
	
	public void addListener(MessagesUpdatedListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(MessagesUpdatedListener listener) {
		listeners.remove(listener);
	}
	
	private int getDBCount() {
		int result = 0;
		Cursor c = db.rawQuery("select count(*) from "+DATABASE_TABLE, null);
		c.moveToFirst();
		result = c.getInt(0);
		c.close();
		return result;
	}
	
	public synchronized void close() {
		if (dbHelper!=null && isOpen) {
			dbHelper.close();
			isOpen = false;
		}
	}
	
	public synchronized void cleanUpDB() {
		
		// The deletions run inside one transaction, and VACUUM comes after END because SQLite
		// cannot vacuum inside a transaction.
		db.execSQL("BEGIN;");
		
		Date date = new Date();
		
		long time = date.getTime();
		
		// Example: with now at 1,000,000,000,000 ms the cutoff is 999,740,800,000, so every row
		// stamped earlier than that is deleted.
		long consolidateBefore = time - CONSOLIDATION_AGE;
		
		List<UserMessage> oldRecords = getAllRecordsBeforeGivenTime(consolidateBefore);
		
		List<Integer> deletionIDs = new ArrayList<Integer>();
		
		for (UserMessage ev : oldRecords)
			deletionIDs.add(Integer.valueOf(ev.getDBRowID()));
		
		for (int delID : deletionIDs){
			db.delete(DATABASE_TABLE, KEY_ID+"= ?", new String[]{""+delID});
		}
		
		db.execSQL("END;");
		
		db.execSQL("VACUUM;");
		
		SSLogger.debug(TAG,"Cleaning messaging DB; asked for removal of "+deletionIDs.size()+" rows");
		
	}
	
	private List<UserMessage> getAllRecordsBeforeGivenTime(long timestamp){
		String whereClause = KEY_TIMESTAMP + " < "+timestamp;
		return getRecordsWithWhereClause(whereClause);
	}
	
	/**
	 * On SQLException the error is logged and the rows read so far, usually none, are returned.
	 */
	private synchronized List<UserMessage> getRecordsWithWhereClause(String whereClause){
		List<UserMessage> results = new ArrayList<UserMessage>();
		SQLiteCursor c;
			
		try {
			c = (SQLiteCursor) db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_MESSAGE, KEY_TIMESTAMP, KEY_ICON, KEY_URL}, 
					whereClause, null, null, null, KEY_TIMESTAMP+" desc");
			
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				
				// moveToFirst has run and the count is nonzero, so the loop reads at least one row
				// and stops when moveToNext fails.
				for(;;) {
					UserMessage msg  = eventFromCursor(c);
					results.add(msg);
					if (!c.moveToNext())
						break;
				}
				c.close();
			} else if (c != null && !c.isClosed()){
				c.close();
			}
		} catch (SQLException ex) {
			SSLogger.debug(TAG,"Error in database");
		}
		
		
		return results;
	}

	public long insertRecord(UserMessage record) {
		ContentValues initialValues = createValuesFromRecord(record);
		SSLogger.debug(TAG,"Insert #3: "+record.toString());
		// insert returns the new row ID, or -1 on failure; listeners are fired either way.
		long result = db.insert(DATABASE_TABLE, null, initialValues);
		fireListeners();
		return result;
	}

	private ContentValues createValuesFromRecord(UserMessage record) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TIMESTAMP, record.getTimestamp());
		initialValues.put(KEY_MESSAGE, record.getMessage());
		initialValues.put(KEY_ICON, record.getIconString());
		initialValues.put(KEY_URL, record.getURL());
		return initialValues;
	}
	
	public synchronized void clearAll() {
		db.delete(DATABASE_TABLE, null, null);
		fireListeners();
	}
	
	private void fireListeners() {
		// Each listener runs on its own new thread, so callbacks may arrive at the same time as
		// each other and never on the caller's thread.
		for (final MessagesUpdatedListener listener : listeners) {
			new Thread(){
				public void run() {
					listener.messagesUpdated();
				}
			}.start();
		}
	}
	
	public synchronized List<UserMessage> getAllRecords(){
		List<UserMessage> results = new ArrayList<UserMessage>();
		SQLiteCursor c;
		
		try {
			// The projection order id, timestamp, message, icon, url is the order in which
			// eventFromCursor reads by index.
			c = (SQLiteCursor) db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_TIMESTAMP, KEY_MESSAGE, KEY_ICON, KEY_URL}, 
					null, null, null, null, KEY_TIMESTAMP+" desc", null);
			
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				
				for(;;) {
					UserMessage msg  = eventFromCursor(c);
					results.add(msg);
					if (!c.moveToNext())
						break;
				}
				c.close();
			} else if (c != null && !c.isClosed()){
				c.close();
			}
		} catch (SQLException ex) {
			SSLogger.debug(TAG,"Error in database");
		}
		
		return results;
	}
	
	/**
	 * Reads columns by position 0 to 4, so the cursor must have been queried in that column order.
	 */
	private static UserMessage eventFromCursor (Cursor c) {
		
		int rowID = getRowID(c);
		long timestamp = getTimestamp(c);
		String message = getMessage(c);
		String iconStr = getIconString(c);
		String url = getUrlString(c);
		
		UserMessage msg = new UserMessage(message, timestamp, iconStr, url);
		msg.setDBRowID(rowID);
		return msg;
	}
	
	private static int getRowID(Cursor c) {
		return c.getInt(0);
	}
	
	private static long getTimestamp(Cursor c) {
		return c.getLong(1);
	}
	
	private static String getMessage(Cursor c) {
		return c.getString(2);
	}
	
	private static String getIconString(Cursor c) {
		return c.getString(3);
	}
	
	private static String getUrlString(Cursor c) {
		return c.getString(4);
	}

}
