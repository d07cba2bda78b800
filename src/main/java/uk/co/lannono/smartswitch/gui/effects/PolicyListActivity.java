/*
 * Lists the core service's policy display infos in their natural order and lets the user change
 * them. From the options menu the user can wipe all policies or restore the demo set. From the
 * context menu the user can enable or disable one policy. Every service call runs on its own
 * worker thread. Loading follows the same ready-then-callback pattern: serviceReady loads once and
 * registers a callback, and policiesChanged reloads the list. The menu actions do not reload the
 * list themselves; it changes only when the service reports a policy change.
 */
package uk.co.lannono.smartswitch.gui.effects;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.ICoreServiceCallback;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;
import uk.co.lannono.smartswitch.gui.NotificationHandler;
import uk.co.lannono.smartswitch.gui.SSActivity;
import uk.co.lannono.smartswitch.gui.support.PolicyListAdapter;

public class PolicyListActivity extends SSActivity implements ServiceReadyListener
{
	/**
	 * Context-menu ids. Menu.FIRST and 0 differ, and onContextItemSelected treats any id other
	 * than ENABLE_POLICY as a disable.
	 */
	private static final int DISABLE_POLICY = Menu.FIRST;
	private static final int ENABLE_POLICY = 0;
	/**
	 * Options-menu ids, kept apart from the two context ids.
	 */
	private static final int MENU_WIPE_POLICY = 3;
	private static final int MENU_DEFAULT_POLICY = 4;
	
	/**
	 * Created on the UI thread with the activity, so adapter swaps posted from worker threads run
	 * on that thread.
	 */
	private final Handler updateHandler = new Handler();
	
	/**
	 * Null until serviceReady runs, so onDestroy may remove a null callback.
	 */
	private ICoreServiceCallback serviceCallback = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Opening the list cancels the policy update notification.
		NotificationHandler.cancelNotification(this, NotificationHandler.POLICY_UPDATE_ID);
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
				// Only policy changes refresh this tab, including those caused by this activity's
				// own wipe, restore or enable requests.
				updateList();
			}
			
			public void hintsChanged() throws RemoteException
			{
			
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
	 * A RemoteException gives an empty list, so the tab shows nothing instead of failing;
	 * otherwise the service's list is returned unchanged.
	 */
	private List<PolicyDisplayInfo> generatePolicyList()
	{
		List<PolicyDisplayInfo> ret = null;
		
		SmartSwitchApp app = (SmartSwitchApp) getApplication();
		try
		{
			ret = app.getCoreServiceConnection().getPolicyDisplayInfos();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			ret = new ArrayList<PolicyDisplayInfo>();
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both items use their own ids, which onOptionsItemSelected matches to start the matching
		// service call.
		menu.add(Menu.NONE, MENU_WIPE_POLICY, Menu.NONE, "Wipe Policy").setIcon(R.drawable.icon_delete_48);
		menu.add(Menu.NONE, MENU_DEFAULT_POLICY, Menu.NONE, "Restore Demo Policy").setIcon(R.drawable.icon_demopolicy_48);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		boolean ret = false;
		switch (item.getItemId())
		{
			case MENU_WIPE_POLICY:
				// The wipe runs off the UI thread and does not touch the list; the list is
				// refreshed only through the policiesChanged callback.
				new Thread()
				{
					public void run()
					{
						SmartSwitchApp app = (SmartSwitchApp) getApplication();
						try
						{
							app.getCoreServiceConnection().wipePolicies();
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}.start();
				// true marks the item as handled; any other id leaves ret false.
				ret = true;
				break;
			case MENU_DEFAULT_POLICY:
				// Restoring the demo policies likewise relies on the callback for the list
				// refresh.
				new Thread()
				{
					public void run()
					{
						SmartSwitchApp app = (SmartSwitchApp) getApplication();
						try
						{
							app.getCoreServiceConnection().restoreDemoPolicies();
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
				}.start();
				ret = true;
				break;
		}
		return ret;
	}
	
	private void updateList()
	{
		// One thread per call keeps the remote fetch and sort off the UI thread; concurrent calls
		// each post an adapter.
		final Thread thread = new Thread()
		{
			public void run()
			{
				List<PolicyDisplayInfo> taskList = generatePolicyList();
				// A null list goes to the adapter unsorted.
				if (taskList != null)
				{
					Collections.sort(taskList);
				}
				final List<PolicyDisplayInfo> taskList2 = taskList;
				updateHandler.post(new Runnable()
				{
					public void run()
					{
						PolicyListAdapter adapter = new PolicyListAdapter(PolicyListActivity.this, taskList2);
						ListView listView = (ListView) findViewById(R.id.taskListView);
						listView.setAdapter(adapter);
					}
				});
			}
		};
		thread.start();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView listView = (ListView) findViewById(R.id.taskListView);
		// The row id, cast to int, is the index passed to the adapter's getItem.
		final int id = (int) info.id;
		PolicyDisplayInfo policy = (PolicyDisplayInfo) listView.getAdapter().getItem(id);
		// Only the opposite of the policy's current state is offered, so each menu holds exactly
		// one item.
		if (policy.isEnabled())
		{
			menu.add(0, DISABLE_POLICY, 0, "Disable Policy");
		}
		else
		{
			menu.add(0, ENABLE_POLICY, 0, "Enable Policy");
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ListView listView = (ListView) findViewById(R.id.taskListView);
		// The policy is looked up again the same way as in onCreateContextMenu, from the row id of
		// the item that was long-pressed.
		final int id = (int) info.id;
		PolicyDisplayInfo policy = (PolicyDisplayInfo) listView.getAdapter().getItem(id);
		final boolean enabled;
		// Any selected id other than ENABLE_POLICY, including DISABLE_POLICY, disables the policy.
		if (item.getItemId() == ENABLE_POLICY)
		{
			enabled = true;
		}
		else
		{
			enabled = false;
		}
		// The policy id and flag are captured in final locals for the worker thread.
		final int id2 = policy.getPolicyID();
		new Thread()
		{
			public void run()
			{
				SmartSwitchApp app = (SmartSwitchApp) getApplication();
				try
				{
					app.getCoreServiceConnection().enableOrDisablePolicy(id2, enabled);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		
		// Always reports the item as handled, whichever id was chosen.
		return true;
	}
	
}
