/*
 * Admin menu screen. Its click handlers each take the clicked View: they open the policy (effects
 * tab), settings and history screens, and Back finishes this screen.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.effects.EffectTabDisplayActivity;

public class AdminDashboardActivity extends SSActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_dashboard);
	}
	
	public void onClickPolicy(View v)
	{
		startActivity(new Intent(this, EffectTabDisplayActivity.class));
	}
	
	public void onClickSettings(View v)
	{
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	public void onClickHistory(View v)
	{
    	startActivity(new Intent(this, HistoryDashboardActivity.class));
	}
	
	public void onClickDashBack(View v)
	{
		// Finishing returns the user to whichever screen started this one.
		finish();
	}
}
