/*
 * Shows battery history events in a list, with the ongoing event from the battery monitor
 * connection first and then the events the connection reports as visible in its database. Once the
 * connection reports ready, the activity registers a callback: database changes reload the cached
 * database list, while changes to the current event reuse the cache and refetch only the ongoing
 * event. Each refresh builds the list on a new thread and posts a new adapter through
 * updateHandler. Menu items force a reload, clear the database, or export all database events to a
 * log file on external storage.
 */
package uk.co.lannono.smartswitch.gui.history;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.core.history.battery.BatteryMonitorServiceConnection;
import uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorServiceCallback;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.support.BatteryEventListAdapter;

public class BatteryTrackingActivity extends SSActivity implements
		ServiceReadyListener {
	/**
	 * Created when the activity is constructed, so runnables posted to it run on that thread's
	 * looper; updateList relies on this to set the ListView adapter.
	 */
	private final Handler updateHandler = new Handler();
	private SmartSwitchApp mApplication;

	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; the offsets from
	 * Menu.FIRST keep the three ids distinct.
	 */
	private static final int MENU_UPDATE = Menu.FIRST + 0;
	private static final int MENU_RESET = Menu.FIRST + 1;
	private static final int MENU_DUMP_DB = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hardware_usage);

		mApplication = (SmartSwitchApp) getApplication();

		BatteryMonitorServiceConnection bmsc = mApplication
				.getHistoryManager().getBatteryMonitorConnection();
		// serviceReady is called through this registration; onDestroy removes it again.
		bmsc.addReadyListener(this);

		ListView listView = (ListView) findViewById(R.id.taskListView);
		registerForContextMenu(listView);
	}

	@Override
	protected void onDestroy() {
		// A destroyed screen is neither made ready nor refreshed any more.
		BatteryMonitorServiceConnection bmsc = mApplication
				.getHistoryManager().getBatteryMonitorConnection();
		bmsc.removeReadyListener(this);
		try {
			bmsc.removeListener(serviceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Each resume reloads the database list, so returning to the screen shows changes made
		// while it was hidden.
		super.onResume();

		// Update the list with the database results
		updateList(true);
	}

	/**
	 * Assigned only in serviceReady, so it stays null until the connection reports ready.
	 */
	private IBatteryMonitorServiceCallback serviceCallback = null;

	/**
	 * Last list of visible database events; generateTaskList refills it when useDB is true and
	 * reuses it otherwise.
	 */
	private List<BatteryEvent> databaseEvents = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.lannono.smartswitch.core.ServiceReadyListener#serviceReady()
	 */
	public void serviceReady() {
		// Loads the list before the callback is registered, so the screen is filled even if no
		// change notification arrives.
		updateList(true);

		serviceCallback = new BatteryMonitorServiceCallback();
		try {
			BatteryMonitorServiceConnection bmsc = mApplication
					.getHistoryManager().getBatteryMonitorConnection();
			bmsc.addListener(serviceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binder stub whose methods are called by the monitor service; each one only starts a refresh
	 * thread through updateList.
	 */
	class BatteryMonitorServiceCallback extends
			IBatteryMonitorServiceCallback.Stub {

		public BatteryMonitorServiceCallback() {

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorServiceCallback
		 * #databaseChanged()
		 */
		@Override
		public void databaseChanged() throws RemoteException {
			// The database changed, so the cached list must be fetched again.
			updateList(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorServiceCallback
		 * #currentEventChanged()
		 */
		@Override
		public void currentEventChanged() throws RemoteException {
			// Only the ongoing event changed, so the cached database list is reused.
			updateList(false);
		}

	}

	/**
	 * The first call always reads the database even when useDB is false, because the cache is
	 * still null. With one ongoing event and three cached events the result has four items, the
	 * ongoing one at index 0. A RemoteException yields null, which is then handed to the adapter.
	 */
	private List<BatteryEvent> generateTaskList(boolean useDB) {
		if (databaseEvents == null)
			useDB = true;
		BatteryMonitorServiceConnection con = mApplication
				.getHistoryManager().getBatteryMonitorConnection();

		List<BatteryEvent> results = new ArrayList<BatteryEvent>();
		try {

			BatteryEvent ongoing = con.getOngoingEvent();
			if (ongoing != null)
				results.add(ongoing);

			if (useDB) {
				databaseEvents = con.getVisibleDatabaseEvents();
			}
			// When useDB is false this appends the list kept from the previous load.
			results.addAll(databaseEvents);
		} catch (RemoteException e) {
			e.printStackTrace();
			results = null;
		}

		return results;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(
				Menu.NONE,
				MENU_UPDATE,
				Menu.NONE,
				"Force Reload"
				).setIcon(R.drawable.icon_reload_48);

		menu.add(
				Menu.NONE,
				MENU_RESET,
				Menu.NONE,
				"Clear DB"
				).setIcon(R.drawable.icon_delete_48);
		
		menu.add(
				Menu.NONE,
				MENU_DUMP_DB,
				Menu.NONE,
				"Export DB"
				).setIcon(R.drawable.icon_save_48);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays false for ids not added by this activity, so other items are left to other
		// handlers.
		boolean selectionHandled = false;

		switch (item.getItemId()) {
		case MENU_RESET:
			resetDB();
			selectionHandled = true;
			break;

		case MENU_UPDATE:
			updateList(true);
			selectionHandled = true;
			break;

		case MENU_DUMP_DB:
			dumpDB();
			selectionHandled = true;
			break;
		}
		return selectionHandled;
	}
	
	/**
	 * Writes every database event, not only the visible ones, one per line ending in CRLF, on a
	 * background thread; any failure is only printed.
	 */
	private synchronized void dumpDB(){
		Thread t1 = new Thread(){
			public void run(){
				SmartSwitchApp app = (SmartSwitchApp) getApplication();
				BatteryMonitorServiceConnection bmsc = app.getHistoryManager().getBatteryMonitorConnection();

				try {
					List<BatteryEvent> records = bmsc.getDatabaseEvents();
					StringBuilder b = new StringBuilder();
					for (BatteryEvent e : records) {
						b.append(e.toString()+"\r\n");
					}
					File outFile = new File(Environment.getExternalStorageDirectory(),
							"smartswitch/smartswitch_battery.log");
					// Creates the smartswitch directory so the FileWriter can open the file.
					outFile.getParentFile().mkdirs();
					// Without the append flag an earlier export is overwritten.
					FileWriter fw = new FileWriter(outFile);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(b.toString());
					// Closing the BufferedWriter flushes its buffer into the file.
					bw.close();
					fw.close();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t1.start();
	}

	/**
	 * Clears the database on a background thread, then reloads the list from the emptied database.
	 */
	private void resetDB() {
		Thread t1 = new Thread() {
			@Override
			public void run() {

				BatteryMonitorServiceConnection con = mApplication
						.getHistoryManager().getBatteryMonitorConnection();

				try {
					con.resetDB();

					// The cached database list is stale once the database is cleared.
					updateList(true);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		t1.start();
	}

	/**
	 * Fetches the events off the UI thread, then replaces the adapter on updateHandler's thread;
	 * useDB chooses between refetching and reusing the cached database list.
	 */
	private void updateList(final boolean useDB) {
		Thread t1 = new Thread() {
			@Override
			public void run() {
				// Get the list of tasks
				final List<BatteryEvent> taskList = generateTaskList(useDB);

				// Ensure the list has been updated using the programs UI
				// thread.
				updateHandler.post(new Runnable() {
					public void run() {
						// Create an adapter for our list.
						BatteryEventListAdapter adapter = new BatteryEventListAdapter(
								BatteryTrackingActivity.this, taskList);

						// Set the list view to use our custom adapter
						ListView listView = (ListView) findViewById(R.id.taskListView);
						listView.setAdapter(adapter);
					}
				});
			}
		};
		t1.start();
	}
}
