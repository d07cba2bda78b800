/*
 * Fixes EventListAdapter's element type to HardwareEvent; all row drawing and view reuse come from
 * EventListAdapter unchanged.
 */
package uk.co.lannono.smartswitch.gui.support;

import android.content.Context;

import java.util.List;

import uk.co.lannono.smartswitch.core.history.hardware.HardwareEvent;

/**
 * Used in a list View to display a list of hardware usage events
 */
public class HardwareEventListAdapter extends EventListAdapter<HardwareEvent>
{
	public HardwareEventListAdapter(Context context, List<HardwareEvent> data)
	{
		super(context, data);
	}
}
