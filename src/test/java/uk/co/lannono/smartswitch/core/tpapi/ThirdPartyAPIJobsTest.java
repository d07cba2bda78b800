/*
 * Drives the third-party API the way another application would. It sends broadcasts whose actions
 * carry the API prefix, which the app answers with broadcasts that Host records, and it calls the
 * bound IThirdPartyAPIService. Every test runs after start has idled the app and told the
 * scheduler that data is available. Each test then steers the answers by switching
 * NetworkAccessController's delayable mode between SEND and QUEUE.
 */
package uk.co.lannono.smartswitch.core.tpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.core.policy.conditions.TimeOfDayCondition;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleResponse;
import uk.co.lannono.smartswitch.library.tpapi.IThirdPartyAPIService;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

/**
 * J27: the third-party API, by broadcast (PING, DATA_REQUEST) and by the bound
 * ThirdPartyAPIService, as another application uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAPIJobsTest
{
	/**
	 * The prefix of every action the API sends and receives; last and request append the action
	 * name to it.
	 */
	private static final String API = "uk.co.lannono.smartswitch.";

	private SmartSwitchApp app;
	private NetworkAccessController nac;

	@Before
	public void start()
	{
		app = Host.app();
		Host.idle();
		nac = app.getOutputManager().getNetworkAccessController();
		// The device reports mobile data on: the scheduler learns data is available
		nac.updateChildrenWithDataState();
	}

	@Test
	public void pingIsAnsweredWithPong()
	{
		app.sendBroadcast(new Intent(API + "PING"));
		// Idling delivers the broadcast and lets the reply be sent before it is looked for.
		Host.idle();

		assertNotNull(last("PONG"));
	}

	@Test
	public void dataRequestsAreAnsweredAndQueuedOnesReleased()
	{
		nac.setDataSchedulerMode(SchedulePriority.DELAYABLE, ScheduleMode.SEND);
		ScheduleResponseParcel sent = request(7);
		assertEquals(ScheduleResponse.SEND, sent.getResponse());

		// In QUEUE mode the next delayable request waits instead of being sent.
		nac.setDataSchedulerMode(SchedulePriority.DELAYABLE, ScheduleMode.QUEUE);
		ScheduleResponseParcel queued = request(8);
		assertEquals(ScheduleResponse.QUEUE, queued.getResponse());

		// Switching back to SEND releases the waiting request. It arrives as one parcel in the
		// requests array, carrying request 8's API request ID and now answered SEND.
		nac.setDataSchedulerMode(SchedulePriority.DELAYABLE, ScheduleMode.SEND);
		Host.idle();
		Parcelable[] released = last("DATA_DELAYED_SEND").getParcelableArrayExtra("requests");
		assertEquals(1, released.length);
		assertEquals(queued.getTPAPIRequestID(), ((ScheduleResponseParcel) released[0]).getTPAPIRequestID());
		assertEquals(ScheduleResponse.SEND, ((ScheduleResponseParcel) released[0]).getResponse());
	}

	@Test
	public void boundServiceServesRegisteredApplications() throws Exception
	{
		IBinder[] binder = new IBinder[1];
		// The connection only stores the binder. The idle on the next line delivers
		// onServiceConnected, and binder[0] is null until then.
		app.bindService(new Intent(IThirdPartyAPIService.class.getName()), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				binder[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		Host.idle();
		IThirdPartyAPIService api = IThirdPartyAPIService.Stub.asInterface(binder[0]);

		// Registration hands out consecutive IDs, so the second application gets appID + 1, and
		// its delayable queue stays empty.
		int appID = api.registerApplication("com.example.uploader");
		assertEquals(appID + 1, api.registerApplication("com.example.other"));
		nac.setDataSchedulerMode(SchedulePriority.DELAYABLE, ScheduleMode.QUEUE);
		// Only the delayable priority is set to QUEUE, so the delayable request queues while the
		// realtime one is sent, leaving queue counts of 1 and 0.
		assertEquals(ScheduleResponse.QUEUE, api.requestDelayableData(appID).getResponse());
		assertEquals(ScheduleResponse.SEND, api.requestRealtimeData(appID).getResponse());
		assertEquals(1, api.getDelayableQueueCount(appID));
		assertEquals(0, api.getRealtimeQueueCount(appID));
		assertEquals(0, api.getDelayableQueueCount(appID + 1));

		assertEquals("no peak hours set", -1, api.isPeakTime());
		// With demoTiming set, the 00:00 to 06:00 range is judged on the demo clock, so after the
		// reset the answer moves from -1 to 1.
		TimeOfDayCondition peak = new TimeOfDayCondition(0, 0, 6, 0);
		peak.setProperty("demoTiming", "true");
		app.getOutputManager().setPeakTimings(peak);
		api.resetDemoTime();
		assertEquals("the demo clock restarts at midnight", 1, api.isPeakTime());
	}

	private ScheduleResponseParcel request(int originID)
	{
		// The request is marked not high priority, so it follows the delayable mode. The reply
		// echoes originID and carries the ScheduleResponseParcel under "response".
		app.sendBroadcast(new Intent(API + "DATA_REQUEST").putExtra("originID", originID).putExtra("highPriority", false));
		Host.idle();
		Intent response = last("DATA_REQ_RESPONSE");
		assertEquals(originID, response.getIntExtra("originID", -1));
		return response.getParcelableExtra("response");
	}

	private Intent last(String action)
	{
		List<Intent> sent = Host.broadcasts(API + action);
		// Returns the newest recorded broadcast with that action, or null when none was sent.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}
}
