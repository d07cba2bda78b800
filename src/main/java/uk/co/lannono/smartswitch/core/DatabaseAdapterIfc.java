package uk.co.lannono.smartswitch.core;

import android.database.SQLException;

import java.util.List;

/**
 * A generic interface class used to ensure consistency across all Database adapters.
 */
public interface DatabaseAdapterIfc<E> {
	
	/**
	 * Insert a record into the table
	 * @param record
	 */
	public long insertRecord(E record);
	
	/**
	 * Get all records in table
	 * @return List<E>
	 */
	public List<E> getAllRecords();
	
	
	/**
	 * Open the database
	 * @return a reference to the database 
	 * @throws SQLException
	 */
	public DatabaseAdapterIfc<E> open() throws SQLException;
	
	
	/**
	 * Close the database
	 */
	public void close();


	/**
	 * No contract is declared here for cleanUpDB or clearAll; each adapter defines its own
	 * behaviour.
	 */
	public void cleanUpDB();
	
	public void clearAll();
	
}
