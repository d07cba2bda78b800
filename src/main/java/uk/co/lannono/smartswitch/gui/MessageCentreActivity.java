/*
 * Message list screen. It shows the user messages read from the app's shared messaging database
 * adapter and reloads them whenever that adapter reports a change. Reading happens on a worker
 * thread, and the finished list is posted back through a Handler to fill the ListView. An
 * options-menu entry clears every message on a background thread. The database listener is added
 * in onCreate and removed in onDestroy.
 */
package uk.co.lannono.smartswitch.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Date;
import java.util.List;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;
import uk.co.lannono.smartswitch.core.messaging.MessagingDBAdapter;
import uk.co.lannono.smartswitch.gui.support.MessagesListAdapter;

public class MessageCentreActivity extends SSActivity implements ServiceReadyListener
{
    //Menu definitions
    private static final int MENU_CLEAR_ALL = Menu.FIRST;
    
    /**
     * This is the application-wide adapter, shared with other parts of the app rather than owned
     * by this screen.
     */
    private MessagingDBAdapter databaseAdapter;
    /**
     * The listener is kept in a field so onDestroy can remove the same instance that onCreate
     * added.
     */
    private MessagingDBAdapter.MessagesUpdatedListener databaseListener;
    
    //The handler for scheduling GUI refresh
    private final Handler updateHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.umessagelist);
    	
    	SmartSwitchApp app = (SmartSwitchApp) getApplication();
        // The activity registers for service readiness, but its serviceReady callback does
        // nothing.
        app.getCoreServiceConnection().addReadyListener(this);
		
		ListView listView = (ListView)findViewById(R.id.taskListView);
		
		registerForContextMenu(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{
				// Item clicks only print the view and row IDs.
				System.out.println(view.getId() + " and " + id);
			}
		});
		
		databaseAdapter = ((SmartSwitchApp)getApplication()).getMessagingAdapter();
		
		databaseListener = new MessagingDBAdapter.MessagesUpdatedListener(){
			public void messagesUpdated()
			{
				updateList();
			}
		};
		
		// Once registered, any reported change to the messages triggers updateList.
		databaseAdapter.addListener(databaseListener);
		
		// The first load happens here; later loads come only from adapter change reports.
		updateList();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Removing the listener stops the shared adapter from calling back into, and holding, a
    	// destroyed activity.
    	databaseAdapter.removeListener(databaseListener);
    	super.onDestroy();
    }
    
    public void serviceReady()
	{

	}
    
    /**
     * Called to update the view when the stored messages change.
     */
    private void updateList()
    {
    	// Each call starts a new thread, so several reports in quick succession run several loads,
    	// and the one that posts last sets the adapter.
    	Thread t1 = new Thread()
    	{
    		public void run()
    		{
    			final List<UserMessage> msgList = generateMessageList();
    			// updateHandler is created on the main thread when the activity is built, so this
    			// Runnable touches the ListView on the UI thread.
    			updateHandler.post(new Runnable(){
    				public void run()
    				{
    					MessagesListAdapter adapter = new MessagesListAdapter(MessageCentreActivity.this, msgList);
    					ListView listView = (ListView) findViewById(R.id.taskListView);
    					listView.setAdapter(adapter);
    					// Rows are not clickable, which matches the click handler above doing
    					// nothing useful.
    					listView.setClickable(false);
    				}
    			});
    		}
    	};
    	t1.start();
    }
    
    private List<UserMessage> generateMessageList()
    {    	
    	// The adapter is opened before every read, because it may not have been opened yet.
    	databaseAdapter.open();
    	List<UserMessage> results = databaseAdapter.getAllRecords();
    	// An empty store gets a single "No messages" row, timestamped now with the INFO icon, so
    	// the list is never blank.
    	if(results.size() == 0)
    	{
    		//Add one empty record informing user there are no messages.
    		UserMessage emptyMsg = new UserMessage("No messages", new Date().getTime(), MessagingIcons.MessagingIconID.INFO.toString(), null);
    		results.add(emptyMsg);
    	}
    	// The adapter is the app's and stays open: reopening an empty store clears it, which
    	// reports a change and would reload this list again and again.
    	
    	return results;
    }
    
    //--- MENU ACTIONS---
    
    @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 	menu.add(0, MENU_CLEAR_ALL, 0, "Clear Messages").setIcon(R.drawable.icon_delete_48);
			return true;
	 }
    
    @Override                              
	 public boolean onOptionsItemSelected(MenuItem item){
		 switch(item.getItemId()){
		 case MENU_CLEAR_ALL:
			 //Executed on button press
			 Thread t1 = new Thread()
			 {
				public void run()
				{
					// The adapter is opened before clearing; the list refreshes afterwards only if
					// the adapter notifies databaseListener.
					databaseAdapter.open();
					databaseAdapter.clearAll();
				}
			 };
			 t1.start();
			 
			 return true;
		 default:
			 // Returning false leaves any other item unhandled by this screen.
			 return false;
		 }
	 }
}
