/*
 * Sends SMS_RECEIVED ordered broadcasts carrying hand-built PDUs to the app and checks what
 * SMSReceiver does with them. A policy-fetch instruction makes the app fetch /policies.xml from a
 * LocalServer, over HTTP or HTTPS. The fetch happens at once when the network access controller
 * sets the realtime scheduler to send, and otherwise after the delayed-send broadcast. An
 * instruction without the scheme letter, or an unknown one, fetches nothing, and ordinary messages
 * reach a lower-priority inbox receiver unchanged. Each test starts and idles the app, then opens
 * a LocalServer that is closed afterwards.
 */
package uk.co.lannono.smartswitch.core;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.output.DataScheduler;
import uk.co.lannono.smartswitch.core.output.NetworkAccessController;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;

/**
 * J25: an SMS "*SS:POL-GET:h:<host/path>" (s: over https) fetches a policy, at once or when the data scheduler
 * releases it; then the rules of which SMS the receiver takes and which it passes on.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSJobsTest
{
	private SmartSwitchApp app;
	private LocalServer server;
	private NetworkAccessController nac;
	/** The PDUs that reach an SMS inbox. */
	private final List<Object[]> inbox = new ArrayList<Object[]>();

	@Before
	public void start() throws Exception
	{
		app = Host.app();
		Host.idle();
		nac = app.getOutputManager().getNetworkAccessController();
		server = new LocalServer();
	}

	@After
	public void stop()
	{
		server.close();
	}

	@Test
	public void policySmsFetchesAtOnceWhenTheSchedulerSends() throws Exception
	{
		// Both set-up calls come before the SMS, so its fetch can go out straight away rather than
		// queue.
		nac.updateChildrenWithDataState();
		nac.setDataSchedulerMode(SchedulePriority.REALTIME, ScheduleMode.SEND);
		listenAsInbox();

		receiveSms(policySms());

		server.awaitRemotePolicy(app);
		// An empty inbox shows the policy SMS was consumed and not passed on.
		assertTrue(inbox.isEmpty());
	}

	@Test
	public void policySmsWithTheSLetterFetchesOverHttps() throws Exception
	{
		try (LocalServer tls = LocalServer.https())
		{
			nac.updateChildrenWithDataState();
			nac.setDataSchedulerMode(SchedulePriority.REALTIME, ScheduleMode.SEND);

			// The URL without its scheme follows "s:", for example "localhost:50123/policies.xml".
			receiveSms(pdu("*SS:POL-GET:s:" + tls.url("/policies.xml").substring("https://".length())));

			tls.awaitRemotePolicy(app);
		}
	}

	@Test
	public void queuedPolicySmsFetchesOnDelayedSend() throws Exception
	{
		// With no scheduler mode set, the fetch waits for the delayed-send broadcast checked
		// below.
		receiveSms(policySms());

		server.awaitRemotePolicy(app);
		assertFalse(Host.broadcasts("uk.co.lannono.smartswitch.DATA_DELAYED_SEND").isEmpty());
	}

	@Test
	public void policySmsWithoutTheSchemeLetterFetchesNothing() throws Exception
	{
		receiveSms(pdu("*SS:POL-GET:localhost/policies.xml"));

		// Waits for the delayed send, which releases any queued fetch, then idles, so an empty
		// request list means no fetch was ever made.
		Host.waitFor("the delayed send", () -> !Host.broadcasts("uk.co.lannono.smartswitch.DATA_DELAYED_SEND").isEmpty());
		Host.idle();
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void plainSmsPassesOnUntouched() throws Exception
	{
		byte[] plain = pdu("See you at 8");
		listenAsInbox();
		receiveSms(plain);

		assertEquals(1, inbox.size());
		// The inbox gets the very PDU array that was sent.
		assertArrayEquals(new Object[] {plain}, inbox.get(0));
	}

	@Test
	public void smartSwitchPartsAreTakenOutAndUnknownInstructionsIgnored() throws Exception
	{
		byte[] plain = pdu("See you at 8");
		// Two PDUs in one broadcast: the SmartSwitch part is taken out and the plain message goes
		// on.
		receiveSms(pdu("*SS:NOT-A-COMMAND"), plain);

		List<Intent> sms = Host.broadcasts("android.provider.Telephony.SMS_RECEIVED");
		// The original broadcast and the one sent again with what is left make two.
		assertEquals("passed on again", 2, sms.size());
		assertArrayEquals(new Object[] {plain}, (Object[]) sms.get(1).getExtras().get("pdus"));
		DataScheduler scheduler = nac.getDataScheduler();
		// The request ID of a new request is read as the test's evidence that the scheduler was
		// already used for the unknown instruction, while the empty request list shows nothing was
		// fetched.
		assertEquals("the scheduler was asked", 1, scheduler.makeRequestWithOriginID(0, SchedulePriority.REALTIME).getTPAPIRequestID());
		assertTrue(server.requests().isEmpty());
	}

	private byte[] policySms()
	{
		return pdu("*SS:POL-GET:h:" + server.url("/policies.xml").substring("http://".length()));
	}

	/**
	 * Listens for SMS_RECEIVED below the app, as an SMS inbox does, keeping the PDUs that reach it.
	 */
	private void listenAsInbox()
	{
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// A priority of -1 delivers to this receiver only after receivers of higher priority, and
		// only if none of them aborts the ordered broadcast.
		filter.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				inbox.add((Object[]) intent.getExtras().get("pdus"));
			}
		}, filter);
	}

	/**
	 * Delivers SMS_RECEIVED as the telephony stack does, ordered, and lets the receiver's own
	 * threads finish handling it.
	 */
	private void receiveSms(byte[]... pdus) throws InterruptedException
	{
		// Ordered as telephony sends it, so a receiver can abort it; no receiver permission is
		// required.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus), null);
		Host.idle();
		// The receiver hands work to its own threads: they are joined, then idle runs whatever
		// they posted to the main looper.
		Host.joinThreadsOf(SMSReceiver.class);
		Host.idle();
	}

	/**
	 * A GSM SMS-DELIVER PDU from +447700900123 carrying the text in UCS-2.
	 */
	static byte[] pdu(String text)
	{
		// The text in UCS-2 is its UTF-16BE bytes; "See you at 8", 12 characters, gives 24 bytes.
		byte[] body = text.getBytes(UTF_16BE);
		// The last byte of the fixed head is the body length in bytes.
		byte[] head = {0x00, 0x04, 0x0C, (byte) 0x91, 0x44, 0x77, 0x00, 0x09, 0x10, 0x32, 0x00, 0x08,
				0x21, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00, (byte) body.length};
		byte[] pdu = new byte[head.length + body.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		return pdu;
	}
}
