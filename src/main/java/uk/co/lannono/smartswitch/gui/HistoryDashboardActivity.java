/*
 * History menu screen. Its buttons open the power history tabs, the power usage statistics tabs
 * and the cost/data usage screen; Back finishes this screen.
 */
package uk.co.lannono.smartswitch.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.gui.cost.CostUsageActivity;
import uk.co.lannono.smartswitch.gui.history.HistoryTabDisplayActivity;
import uk.co.lannono.smartswitch.gui.power.PowerUsageTabDisplayActivity;

public class HistoryDashboardActivity extends SSActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_dashboard);
	}
	
	public void onClickPowerHistory(View v)
	{
		startActivity(new Intent(this, HistoryTabDisplayActivity.class));
	}
	
	public void onClickPowerStats(View v)
	{
		startActivity(new Intent(this, PowerUsageTabDisplayActivity.class));
	}
	
	public void onClickDataHistory(View v)
	{
		startActivity(new Intent(this, CostUsageActivity.class));
	}
	
	public void onClickDashBack(View v)
	{
		// Finishing returns the user to the screen that opened this one, such as the admin
		// dashboard.
		finish();
	}
}
