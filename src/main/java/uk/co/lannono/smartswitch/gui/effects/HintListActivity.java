/*
 * Lists the hints the core service reports as applied, sorted in AgentHint's natural order. The
 * activity waits for the shared core service connection to become ready, then loads once and
 * registers a callback whose hintsChanged reloads the list. Loading runs on a worker thread and
 * the adapter swap is posted to the UI thread via the Handler. onDestroy drops both the ready
 * listener and the callback.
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
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.ICoreServiceCallback;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.support.HintListAdapter;

public class HintListActivity extends SSActivity implements ServiceReadyListener
{
	
	/**
	 * Bound to the UI thread's looper when the activity is built, so posted adapter swaps run
	 * where views may be changed.
	 */
	private final Handler updateHandler = new Handler();
	
	/**
	 * Null until serviceReady, and it may still be null when onDestroy removes it.
	 */
	private ICoreServiceCallback serviceCallback = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasklist);
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		// setContentView has already run, so the list view exists for any later refresh.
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
				// Only hint changes trigger a reload here; policy and action notifications are
				// ignored.
				updateList();
			}
			
			public void actionsChanged() throws RemoteException
			{
			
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
	 * On a RemoteException this returns an empty list so the tab shows nothing; otherwise it
	 * returns the service's list as given.
	 */
	private List<AgentHint> generateHintList()
	{
		List<AgentHint> ret = null;
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		try
		{
			ret = app.getCoreServiceConnection().getAppliedHints();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			ret = new ArrayList<AgentHint>();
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
		// A fresh thread per call keeps the remote fetch and the sort off the UI thread.
		final Thread thread = new Thread()
		{
			public void run()
			{
				List<AgentHint> taskList = generateHintList();
				// A null list is passed to the adapter unsorted.
				if (taskList != null)
				{
					Collections.sort(taskList);
				}
				final List<AgentHint> taskList2 = taskList;
				updateHandler.post(new Runnable()
				{
					public void run()
					{
						HintListAdapter adapter = new HintListAdapter(HintListActivity.this, taskList2);
						ListView listView = (ListView) findViewById(R.id.taskListView);
						listView.setAdapter(adapter);
					}
				});
			}
		};
		thread.start();
	}
	
}
