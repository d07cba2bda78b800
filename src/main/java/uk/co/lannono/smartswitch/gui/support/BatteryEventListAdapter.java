/*
 * Fixes EventListAdapter's element type to BatteryEvent; row layout, view reuse and item lookup
 * all come from EventListAdapter unchanged.
 */
package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;

import java.util.List;

import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;

/**
 * Used in a list View to display a list of battery events
 */
public class BatteryEventListAdapter extends EventListAdapter<BatteryEvent>
{
	public BatteryEventListAdapter(Context context, List<BatteryEvent> data)
	{
		super(context, data);
	}
}
