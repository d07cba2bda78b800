/*
 * Shows the changes the core service reports as applied, sorted by title and then description.
 * onCreate sets the layout and registers the activity as a ready listener on the shared core
 * service connection. serviceReady then loads the list once and registers a callback whose
 * actionsChanged reloads it. Each reload fetches and sorts on a new worker thread, then posts a
 * fresh adapter to the UI thread through the Handler. onDestroy removes both registrations.
 */
package uk.co.lannono.smartswitch.gui.effects;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.ICoreServiceCallback;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.support.ChangeInfoListAdapter;

public class ChangeInfoListActivity extends SSActivity implements ServiceReadyListener
{
	
	/**
	 * Created along with the activity, so it is bound to the UI thread's looper; runnables posted
	 * to it from worker threads run there and may touch views.
	 */
	private final Handler updateHandler = new Handler();
	
	/**
	 * Stays null until serviceReady runs, so onDestroy passes null to removeListener if the
	 * service never became ready.
	 */
	private ICoreServiceCallback serviceCallback = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is set before the ready listener is added, so the list view exists by the
		// time any refresh posts an adapter to it.
		setContentView(R.layout.tasklist);
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		app.getCoreServiceConnection().addReadyListener(this);
		
		ListView listView = (ListView) findViewById(R.id.taskListView);
		registerForContextMenu(listView);
	}
	
	@Override
	protected void onDestroy()
	{
		// A destroyed tab is neither made ready nor refreshed any more.
		CoreServiceConnection con = ((SmartSwitchApp) getApplication()).getCoreServiceConnection();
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
		serviceCallback = new ICoreServiceCallback.Stub()
		{
			
			public void policiesChanged() throws RemoteException
			{
				
			}
			
			public void hintsChanged() throws RemoteException
			{
			
			}
			
			public void actionsChanged() throws RemoteException
			{
				// Only action changes refresh this list. updateList starts its own thread, so the
				// callback returns at once.
				updateList();
				
			}
			
		};
		try
		{
			SmartSwitchApp app = (SmartSwitchApp) getApplication();
			CoreServiceConnection con = app.getCoreServiceConnection();
			con.addListener(serviceCallback);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A RemoteException yields an empty list, so the screen shows nothing instead of failing.
	 * Otherwise the service's result is returned unchanged.
	 */
	private List<ChangeInfo> generateChangeList()
	{
		List<ChangeInfo> ret = null;
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		try
		{
			ret = app.getCoreServiceConnection().getAppliedChanges();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			ret = new ArrayList<ChangeInfo>();
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		
		}
		return false;
	}
	
	private void updateList()
	{
		// Each call starts a separate thread, so overlapping refreshes each post an adapter, and
		// the one whose runnable runs last stays shown.
		final Thread thread = new Thread()
		{
			public void run()
			{
				List<ChangeInfo> taskList = generateChangeList();
				// A null list skips sorting but is still handed to the adapter.
				if (taskList != null)
				{
					Collections.sort(taskList, new ListComparator());
				}
				// The final copy lets the anonymous Runnable capture the list.
				final List<ChangeInfo> taskList2 = taskList;
				updateHandler.post(new Runnable()
				{
					public void run()
					{
						ChangeInfoListAdapter adapter = new ChangeInfoListAdapter(ChangeInfoListActivity.this, taskList2);
						ListView listView = (ListView) findViewById(R.id.taskListView);
						listView.setAdapter(adapter);
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * Puts null entries first, then orders by title; equal titles fall back to description, with
	 * null descriptions last. Example: with both titles "A", descriptions "x" and null give -1, so
	 * the "x" entry comes first.
	 */
	private static class ListComparator implements Comparator<ChangeInfo>
	{
		
		@Override
		public int compare(ChangeInfo object1, ChangeInfo object2)
		{
			int ret;
			if ((object1 == null) && (object2 != null))
			{
				ret = -1;
			}
			else if ((object2 == null) && (object1 != null))
			{
				ret = 1;
			}
			else if ((object1 == null) && (object2 == null))
			{
				ret = 0;
			}
			else
			{
				
				ret = object1.getTitle().compareTo(object2.getTitle());
				if (ret == 0)
				{
					if (object1.getDescription() == null)
					{
						ret = (object2.getDescription() == null) ? 0 : 1;
					}
					else if (object2.getDescription() == null)
					{
						ret = -1;
					}
					else
					{
						ret = object1.getDescription().compareTo(object2.getDescription());
					}
				}
			}
			return ret;
		}
		
	}
	
}
