/*
 * Puts questions to the DataScheduler taken from the app's output manager, with requests of
 * REALTIME or DELAYABLE priority. Between requests it changes data availability, per-priority
 * modes and peak hours, then checks the answers. Queued requests come out as DATA_DELAYED_SEND
 * broadcasts whose requests array holds ScheduleResponseParcel items. The released helper collects
 * their IDs and clears the recorded broadcasts, so each call sees only what was released since the
 * one before.
 */
package uk.co.lannono.smartswitch.core.output;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleResponse;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

/**
 * The data scheduler's answers per mode, data availability and peak hours, and when it releases
 * queued requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSchedulerRulesTest
{
	private static final SchedulePriority RT = SchedulePriority.REALTIME;
	private static final SchedulePriority DL = SchedulePriority.DELAYABLE;

	private SmartSwitchApp app;
	private DataScheduler scheduler;

	@Before
	public void start()
	{
		app = Host.app();
		scheduler = app.getOutputManager().getNetworkAccessController().getDataScheduler();
	}

	@Test
	public void unmanagedAndSendAnswerByDataAvailability()
	{
		scheduler.informDataAvailable(false);
		// With data off in the default mode, realtime requests queue and delayable ones are
		// rejected; SEND mode makes delayable queue instead.
		assertEquals(ScheduleResponse.QUEUE, answer(RT));
		assertEquals(ScheduleResponse.REJECT, answer(DL));
		scheduler.setResponseMode(DL, ScheduleMode.SEND);
		assertEquals(ScheduleResponse.QUEUE, answer(DL));

		scheduler.informDataAvailable(true);
		// With data on, both priorities send at once.
		assertEquals(ScheduleResponse.SEND, answer(RT));
		assertEquals(ScheduleResponse.SEND, answer(DL));
	}

	@Test
	public void queueAndRejectAnswerWhateverTheData()
	{
		scheduler.informDataAvailable(true);
		scheduler.setResponseMode(RT, ScheduleMode.QUEUE);
		scheduler.setResponseMode(DL, ScheduleMode.REJECT);

		assertEquals(ScheduleResponse.QUEUE, answer(RT));
		assertEquals(ScheduleResponse.REJECT, answer(DL));
	}

	@Test
	public void obeyPeakQueuesInPeakHoursAndSendsOffPeak()
	{
		scheduler.informDataAvailable(true);
		scheduler.setResponseMode(DL, ScheduleMode.OBEY_PEAK);
		// OBEY_PEAK with no peak window set gives UNKNOWN.
		assertEquals("no peak hours set", ScheduleResponse.UNKNOWN, answer(DL));

		// The demo clock stands just after midnight
		setPeakHours(0, 6);
		// A 0 to 6 window holds the demo time, so the request queues and is counted under app ID 5
		// for its priority.
		ScheduleResponseParcel queued = scheduler.makeRequestWithAppID(5, DL);
		assertEquals(ScheduleResponse.QUEUE, queued.getResponse());
		assertEquals(1, scheduler.countQueueForAppAndPriority(5, DL));

		setPeakHours(12, 13);
		// A 12 to 13 window leaves the demo time off-peak, so new requests send and the queued one
		// has been released.
		assertEquals(ScheduleResponse.SEND, answer(DL));
		assertEquals(List.of(queued.getTPAPIRequestID()), released());
	}

	@Test
	public void queuesAreReleasedOnDataNewsAndOnTurningToSend()
	{
		int realtime = scheduler.makeRequestWithOriginID(1, RT).getTPAPIRequestID();
		scheduler.informDataAvailable(false);
		// A realtime request made in the default state comes out when data is reported off.
		assertEquals("realtime goes out even when data is off", List.of(realtime), released());

		scheduler.setResponseMode(DL, ScheduleMode.QUEUE);
		int delayable = scheduler.makeRequestWithOriginID(1, DL).getTPAPIRequestID();
		scheduler.setResponseMode(DL, ScheduleMode.SEND);
		assertEquals(List.of(delayable), released());
		scheduler.setResponseMode(DL, ScheduleMode.SEND);
		// Setting SEND when it is already SEND releases nothing.
		assertEquals("only a change to SEND releases", List.of(), released());
	}

	private ScheduleResponse answer(SchedulePriority priority)
	{
		// Every probe uses origin ID 1 and keeps only the response.
		return scheduler.makeRequestWithOriginID(1, priority).getResponse();
	}

	private void setPeakHours(int fromHour, int toHour)
	{
		TimeOfDayCondition peak = new TimeOfDayCondition(fromHour, 0, toHour, 0);
		peak.setProperty("demoTiming", "true");
		app.getOutputManager().setPeakTimings(peak);
		// The demoTiming property ties the window to the demo clock, and the reset puts that clock
		// back to its start before the next request is judged.
		app.getDemoTiming().resetDemoTime();
	}

	/**
	 * The request IDs of the DATA_DELAYED_SEND broadcasts since the last call.
	 */
	private List<Integer> released()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Intent sent : Host.broadcasts("uk.co.lannono.smartswitch.DATA_DELAYED_SEND"))
		{
			for (Parcelable request : sent.getParcelableArrayExtra("requests"))
			{
				ids.add(((ScheduleResponseParcel) request).getTPAPIRequestID());
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return ids;
	}
}
