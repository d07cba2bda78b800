/*
 * Main menu screen. Each button starts a sub-dashboard or screen: power, cost, actions, settings
 * and messages. A help button shows an About dialog whose HTML is rendered in a WebView. The
 * options menu holds a single "Demo Features" entry that opens the admin dashboard. The About
 * dialog builder is prepared in onCreate, and onCreateDialog turns it into a dialog when
 * showDialog asks for DIALOG_LEGAL_INFO.
 */
package uk.co.lannono.smartswitch.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.Version;
import uk.co.lannono.smartswitch.gui.effects.EffectTabDisplayActivity;

public class DashboardActivity extends SSActivity
{
	//--- MENU DEFINITIONS ---
	private static final int MENU_DEMO_FUNC = Menu.FIRST;
	
	//--- ABOUTS ---
	private static final String ABOUT_MESSAGE = "<html><h2>SmartSwitch Android Client</h2><h3>Version: " + Version.getVersionString() + "</h3>Copyright Example Labs 2011. All rights reserved.<br/><br/>This version is for demonstration purposes only.<br/><br/>Some graphics taken or derived from The Crystal Project by Jon Sample, <a href=\"http://icons.example/crystal/?action=license\">licensed</a> under the LGPL.</html>";
	
	//Dialog ID
	public static final int DIALOG_LEGAL_INFO = 0;
	
	/**
	 * This builder is set up once in onCreate and is only turned into a Dialog inside
	 * onCreateDialog, so onCreate must have run before the About dialog is requested.
	 */
	AlertDialog.Builder aboutDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        
        // A WebView is used because the About text is HTML with headings, line breaks and a link,
        // which a plain message would not render.
        WebView aboutWebView = new WebView(this.getBaseContext());
        aboutWebView.loadData(ABOUT_MESSAGE, "text/html", "utf-8");
        
        aboutDialog = new AlertDialog.Builder(this);
        aboutDialog.setIcon(R.drawable.icon_about_48);
        aboutDialog.setTitle("About SmartSwitch");
        aboutDialog.setView(aboutWebView);
        // The empty listener still gives the dialog an OK button; pressing it closes the dialog
        // and does nothing else.
        aboutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){}});
	}
	
	public void onClickPower(View v)
	{
		startActivity(new Intent(DashboardActivity.this, PowerDashboardActivity.class));
	}
	
	public void onClickCost(View v)
	{
		startActivity(new Intent(this, CostDashboardActivity.class));
	}
	
	public void onClickActions(View v)
	{
		startActivity(new Intent(this, EffectTabDisplayActivity.class));
	}
	
	public void onClickHelpAbout(View v)
	{
		// With the managed-dialog API, the dialog is made through onCreateDialog the first time
		// and reused after that for this activity.
		showDialog(DIALOG_LEGAL_INFO);
	}
	
	public void onClickSettings(View v)
	{
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	public void onClickMessages(View v)
	{
		startActivity(new Intent(this, MessageCentreActivity.class));
	}
	
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		
		switch(id)
		{
		case DIALOG_LEGAL_INFO: d = aboutDialog.create(); break;
		// Only DIALOG_LEGAL_INFO is handled here, so any other ID yields null.
		default: d = null;
		}

		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// This is the single options-menu item; returning true lets the menu be shown.
		menu.add(0, MENU_DEMO_FUNC, 0, "Demo Features").setIcon(R.drawable.icon_demo_48);
        return true;
	}
	
	@Override                              
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
	    case MENU_DEMO_FUNC:
	        // The demo entry is the only way shown here to reach the admin dashboard.
	        startActivity(new Intent(this, AdminDashboardActivity.class));
	        return true;
	    }
	    // Returning false marks any other item as not handled by this screen.
	    return false;
	}
}
