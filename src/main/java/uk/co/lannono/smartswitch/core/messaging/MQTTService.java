/*
 * Keeps one MQTT client connected and subscribed while the service runs. Each start command runs
 * connectAndSubscribe on a new thread, and onDestroy sets the stopped flag and runs disconnect on
 * another thread. Both methods are synchronized, so they never touch mqttClient at the same time,
 * and a disconnect waits for a connect already in progress. The broker host and topic come from
 * shared preferences. Status changes and received messages leave only as broadcast intents.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import uk.co.lannono.smartswitch.SSLogger;

/**
 * Keeps a connection to the MQTT broker named in the "com.dalelane.mqtt" settings,
 * subscribed to the configured topic. Status changes and received messages are
 * broadcast for MQTTReceiver.
 */
public class MQTTService extends Service implements MqttCallback {

	private static final String TAG = MQTTService.class.getSimpleName();
	
	private static final int BROKER_PORT = 1883;
	
	/**
	 * Read and replaced only inside the two synchronized methods; null before the first connect
	 * and after disconnect.
	 */
	private MqttClient mqttClient = null;
	
	// Set once the service is stopped, so no connection is made after that
	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Network work stays off the main thread
		Thread t = new Thread() {
			public void run() {
				connectAndSubscribe();
			}
		};
		t.start();
		// START_STICKY asks the system to restart the service after it is killed. Every start
		// command just retries the connection, which does nothing if one is already up.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Set before the disconnect thread starts, so a connect thread still waiting for the lock
		// returns at once instead of reconnecting after the disconnect.
		stopped = true;
		Thread t = new Thread() {
			public void run() {
				disconnect();
			}
		};
		t.start();
		super.onDestroy();
	}
	
	private synchronized void connectAndSubscribe() {
		// Repeated start commands therefore never open a second connection while the first is
		// still connected.
		if (stopped || (mqttClient != null && mqttClient.isConnected()))
			return;
		
		SharedPreferences settings = getSharedPreferences("com.dalelane.mqtt", 0);
		String broker = settings.getString("broker", "");
		String topic = settings.getString("topic", "");
		
		broadcastServiceStatus("Connecting");
		try {
			// A client left over from a lost or failed connection is closed before a new one
			// replaces it.
			if (mqttClient != null)
				mqttClient.close();
			mqttClient = new MqttClient("tcp://"+broker+":"+BROKER_PORT, 
					MqttClient.generateClientId(), new MemoryPersistence());
			// The callback is set before connecting so that connectionLost and messageArrived
			// cannot be missed for this client.
			mqttClient.setCallback(this);
			mqttClient.connect();
			mqttClient.subscribe(topic);
			SSLogger.verbose(TAG, "Connected to "+broker+", subscribed to "+topic);
			broadcastServiceStatus("Connected");
		} catch (MqttException e) {
			SSLogger.error(TAG, "Couldn't connect to MQTT broker "+broker, e);
			broadcastServiceStatus("Unable to connect");
		}
	}
	
	private synchronized void disconnect() {
		if (mqttClient == null)
			return;
		try {
			if (mqttClient.isConnected())
				mqttClient.disconnect();
			mqttClient.close();
			SSLogger.verbose(TAG, "Disconnected from MQTT broker");
		} catch (MqttException e) {
			SSLogger.error(TAG, "Couldn't disconnect from MQTT broker", e);
		}
		// Cleared even when disconnecting threw, so the next connect always builds a new client.
		mqttClient = null;
	}
	
	private void broadcastServiceStatus(String statusText) {
		Intent broadcastIntent = new Intent("com.dalelane.mqtt.STATUS");
		broadcastIntent.putExtra("com.dalelane.mqtt.STATUS_MSG", statusText);
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastReceivedMessage(String topic, String message) {
		Intent broadcastIntent = new Intent("com.dalelane.mqtt.MSGRECVD");
		broadcastIntent.putExtra("com.dalelane.mqtt.MSGRECVD_TOPIC", topic);
		broadcastIntent.putExtra("com.dalelane.mqtt.MSGRECVD_MSGBODY", message);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void connectionLost(Throwable cause) {
		SSLogger.warn(TAG, "MQTT connection lost: "+cause);
		// Nothing reconnects here; only a later start command makes a new connection.
		broadcastServiceStatus("Connection lost");
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The payload bytes are decoded as UTF-8 and sent on as text together with their topic.
		broadcastReceivedMessage(topic, new String(message.getPayload(), "UTF-8"));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Nothing is published, so nothing is delivered
	}
	
}
