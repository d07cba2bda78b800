/*
 * Shows the logging events kept by the history manager's logging service connection, sorted in
 * LoggingEvent's natural order. The activity registers as a ready listener on that connection.
 * When it is ready, it loads the events and registers a callback whose eventListChanged reloads
 * them. Fetching and sorting happen on a worker thread, and the new adapter is posted to the UI
 * thread through the Handler. onDestroy unregisters both.
 */
package uk.co.lannono.smartswitch.gui.effects;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.logging.ILoggingServiceCallback;
import uk.co.lannono.smartswitch.core.history.logging.LoggingEvent;
import uk.co.lannono.smartswitch.core.history.logging.LoggingServiceConnection;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.support.LogListAdapter;

public class SSLogActivity extends SSActivity implements ServiceReadyListener
{
	
	/**
	 * Bound to the UI thread because the activity creates it; posted runnables set the adapter
	 * there.
	 */
	private final Handler updateHandler = new Handler();
	
	/**
	 * Null until serviceReady, so onDestroy can pass null to removeListener.
	 */
	private ILoggingServiceCallback serviceCallback = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasklist);
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		// This listens on the logging connection, not the core service connection the other tabs
		// use.
		app.getHistoryManager().getLoggingConnection().addReadyListener(this);
		
		ListView listView = (ListView) findViewById(R.id.taskListView);
		registerForContextMenu(listView);
	}
	
	@Override
	protected void onDestroy()
	{
		// A destroyed tab is neither made ready nor refreshed any more.
		LoggingServiceConnection con = ((SmartSwitchApp) getApplication()).getHistoryManager().getLoggingConnection();
		con.removeReadyListener(this);
		try
		{
			con.removeListener(serviceCallback);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	public void serviceReady()
	{
		updateList();
		serviceCallback = new ILoggingServiceCallback.Stub()
		{
			
			public void eventListChanged() throws RemoteException
			{
				// Every change to the event list triggers a full reload.
				updateList();
			}
		};
		try
		{
			SmartSwitchApp app = (SmartSwitchApp) getApplication();
			LoggingServiceConnection con = app.getHistoryManager().getLoggingConnection();
			con.addListener(serviceCallback);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A RemoteException yields an empty list, so the log shows nothing instead of failing.
	 */
	private List<LoggingEvent> generateLogList()
	{
		List<LoggingEvent> ret = null;
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		try
		{
			ret = app.getHistoryManager().getLoggingConnection().getLoggingEvents();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			ret = new ArrayList<LoggingEvent>();
		}
		return ret;
	}
	
	private void updateList()
	{
		final Thread thread = new Thread()
		{
			public void run()
			{
				// Copying into a new list means the sort reorders a list owned by this thread, not
				// the one the connection returned.
				List<LoggingEvent> taskList = new ArrayList<LoggingEvent>();
				
				taskList.addAll(generateLogList());
				Collections.sort(taskList);
				
				final List<LoggingEvent> taskList2 = taskList;
				updateHandler.post(new Runnable()
				{
					public void run()
					{
						LogListAdapter adapter = new LogListAdapter(SSLogActivity.this, taskList2);
						ListView listView = (ListView) findViewById(R.id.taskListView);
						listView.setAdapter(adapter);
					}
				});
			}
		};
		thread.start();
	}
	
}
