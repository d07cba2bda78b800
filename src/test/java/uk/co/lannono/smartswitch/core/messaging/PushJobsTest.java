/*
 * Runs push registration and delivery end to end under Robolectric, with a LocalServer that acts
 * as the app server, records requests and outside intents, and offers waits. The C2DM side is
 * played by sending that service's broadcasts through fromC2dm, which waits for C2DMReceiver's
 * threads to finish. The MQTT side uses a Moquette broker started on loopback port 1883, and a
 * Paho client publishes as the push server. Each test gets the app and a new server in start, and
 * stop closes the server afterwards.
 */
package uk.co.lannono.smartswitch.core.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.LocalServer;
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;
import uk.co.lannono.smartswitch.gui.MessageCentreActivity;
import uk.co.lannono.smartswitch.gui.SettingsActivity;
import uk.co.lannono.smartswitch.gui.toast.MessageToastActivity;

/**
 * J26, and the pushed-message parts of J15/J16: Settings' Register Messaging registers by C2DM
 * or MQTT, the registration reaches the app server, and pushed messages are carried out. The
 * run plays the C2DM service by sending its broadcasts, and serves a local MQTT broker.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest
{
	private SmartSwitchApp app;
	private LocalServer server;

	@Before
	public void start() throws Exception
	{
		app = Host.app();
		Host.idle();
		server = new LocalServer();
	}

	@After
	public void stop()
	{
		server.close();
	}

	@Test
	public void c2dmRegistersAndShowsAPushedMessage() throws Exception
	{
		registerFromSettings("C2DM");
		// Registration happens on another thread; waits until the REGISTER intent shows up among
		// the intents the server saw sent outside the app.
		server.waitFor("the C2DM registration request", () -> !server.outside().isEmpty());
		Intent register = server.outside().get(0);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		assertNotNull(register.getStringExtra("sender"));

		// Answers with a registration id as the service would; the app must then pass its device
		// ID and that id to the registration URL.
		fromC2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		server.await("GET /register?device=" + app.getInputManager().getUniqueDeviceID() + "&id=reg-42");

		// The toast text holds a literal backslash-n, which must come out as a real line break in
		// the toast body.
		fromC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", "MESSAGE")
				.putExtra("title", "Offer").putExtra("toast", "Half price\\ntoday").putExtra("notif", "Half price data")
				.putExtra("pmsg", "Half price data today").putExtra("icon", "SS_LOGO").putExtra("type", "CUSTOM")
				.putExtra("displayURL", "http://example.com/offer"));

		Intent toast = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageToastActivity.class.getName(), toast.getComponent().getClassName());
		assertEquals("Offer", toast.getStringExtra(MessageToastActivity.TITLE));
		assertEquals("Half price\ntoday", toast.getStringExtra(MessageToastActivity.BODY));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's text is the notif extra, and tapping it opens the displayURL.
		Notification notification = shadowOf(manager).getNotification("SmartSwitch", 671);
		assertEquals("Half price data", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Uri.parse("http://example.com/offer"), opens.getData());

		MessageCentreActivity centre = Host.start(MessageCentreActivity.class);
		ListView list = (ListView) centre.findViewById(uk.co.lannono.smartswitch.R.id.taskListView);
		// The message centre fills its list later, hence the wait for an adapter before reading
		// the pmsg text.
		server.waitFor("the message list", () -> list.getAdapter() != null);
		assertEquals("Half price data today", ((UserMessage) list.getAdapter().getItem(0)).getMessage());
	}

	@Test
	public void pushedMessagesWithoutATypeOrWithAnUnknownIconAreShownAndListed() throws Exception
	{
		fromC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", "MESSAGE")
				.putExtra("title", "Notice").putExtra("toast", "Plain notice").putExtra("pmsg", "Plain message"));
		fromC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", "MESSAGE")
				.putExtra("title", "Offer").putExtra("pmsg", "Roaming offer").putExtra("icon", "SS_ROAMING").putExtra("type", "CUSTOM"));

		// Neither the missing type nor the unknown icon stops the messages: the first still gives
		// a toast, and both are listed.
		assertEquals("Plain notice", shadowOf(app).getNextStartedActivity().getStringExtra(MessageToastActivity.BODY));
		MessageCentreActivity centre = Host.start(MessageCentreActivity.class);
		ListView list = (ListView) centre.findViewById(uk.co.lannono.smartswitch.R.id.taskListView);
		server.waitFor("the message list", () -> list.getAdapter() != null);
		// Makes the shadow list build its rows before items are read; item 0 is the later message.
		shadowOf(list).populateItems();
		assertEquals("Roaming offer", ((UserMessage) list.getAdapter().getItem(0)).getMessage());
		assertEquals("Plain message", ((UserMessage) list.getAdapter().getItem(1)).getMessage());
	}

	@Test
	public void mqttPolicyMessageThroughTheBrokerFetchesThePolicy() throws Exception
	{
		Server broker = startBroker();
		try
		{
			registerFromSettings("MQTT");
			Host.joinThreadsOf(SettingsActivity.class);
			// MQTT needs no outside token, so the only request the server saw carries the fixed id
			// MQTT-noid.
			assertEquals(List.of("GET /register?device=" + app.getInputManager().getUniqueDeviceID() + "&id=MQTT-noid"), server.requests());
			// MQTTConfigurator.register names a placeholder broker before it starts the service,
			// which runs once the host delivers the start: this run's broker is local
			app.getSharedPreferences("com.dalelane.mqtt", 0).edit().putString("broker", "127.0.0.1").commit();
			server.waitFor("the MQTT connection", () -> {
				for (Intent sent : shadowOf(app).getBroadcastIntents())
				{
					if ("Connected".equals(sent.getStringExtra("com.dalelane.mqtt.STATUS_MSG")))
					{
						return true;
					}
				}
				return false;
			});

			// The service stores its subscribed topic in the same preferences; publishing there
			// reaches this device.
			String topic = app.getSharedPreferences("com.dalelane.mqtt", 0).getString("topic", null);
			MqttClient pushServer = new MqttClient("tcp://127.0.0.1:1883", "push-server", new MemoryPersistence());
			pushServer.connect();
			// Colons in the URL are escaped so MQTTMessage keeps them in the value; sent at QoS 1
			// and not retained.
			pushServer.publish(topic, ("messageType:POLICY;url:" + server.url("/policies.xml").replace(":", "\\:")).getBytes("UTF-8"), 1, false);
			pushServer.disconnect();
			pushServer.close();

			// Passes once the app has fetched the policy from the URL in the message.
			server.awaitRemotePolicy(app);
			app.getMessagingConfigurator().unregister();
			// The host's part: Android destroys a started service that is stopped and not bound
			Intent stopped = shadowOf(app).getNextStoppedService();
			assertEquals(MQTTService.class.getName(), stopped.getComponent().getClassName());
			// Robolectric only records the stop, so the test destroys the service itself and then
			// waits for the broker to drop the client.
			Host.runningService(app, stopped).onDestroy();
			server.waitFor("the MQTT disconnection", () -> broker.listConnectedClients().isEmpty());
		}
		finally
		{
			// Stops the broker even when an assertion fails, freeing the port for the next run.
			broker.stopServer();
		}
	}

	/**
	 * Chooses the comms mechanism and the registration URL in the settings, then picks "Register
	 * Messaging" from the Settings screen's options menu.
	 */
	private void registerFromSettings(String mechanism)
	{
		// The registration URL points at the local server so its request can be checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("commsMechanism", mechanism)
				.putString("policyRegServerURL", server.url("/register")).commit();
		SettingsActivity settings = Host.start(SettingsActivity.class);
		Host.selectOption(settings, "Register Messaging");
	}

	/**
	 * Sends a broadcast as the C2DM service does, to this app's package category.
	 */
	private void fromC2dm(Intent intent) throws InterruptedException
	{
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		Host.idle();
		// Waits for the receiver's worker threads, then idles again for anything they posted back
		// to the main looper.
		Host.joinThreadsOf(C2DMReceiver.class);
		Host.idle();
	}

	/**
	 * Starts the MQTT broker on 127.0.0.1 at the MQTT port 1883, which MQTTService uses; if the
	 * port is taken (another run), waits up to a minute for it to be free.
	 */
	private static Server startBroker() throws Exception
	{
		// Probing with a ServerSocket on loopback shows whether 1883 is free; try-with-resources
		// closes the probe at once so the broker can bind it, and a taken port is retried every
		// 200 ms.
		long deadline = System.currentTimeMillis() + 60000;
		while (true)
		{
			try (ServerSocket probe = new ServerSocket(1883, 1, InetAddress.getLoopbackAddress()))
			{
				break;
			}
			catch (java.io.IOException taken)
			{
				if (System.currentTimeMillis() > deadline)
				{
					throw new AssertionError("port 1883 stays taken", taken);
				}
				Thread.sleep(200);
			}
		}
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", "1883");
		// Anonymous access lets the app and test clients connect without credentials; persistence
		// and telemetry are off so the broker keeps the run in memory.
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(config));
		return broker;
	}
}
