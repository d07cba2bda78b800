/*
 * Starts and stops MQTT push messaging. register writes the broker and a per-device topic into
 * shared preferences, registers an MQTTReceiver for status and message broadcasts, and starts
 * MQTTService. It then registers with the app server. unregister undoes the receiver and service
 * steps, and the registered flag makes a repeated register tear down the previous setup first.
 */
package uk.co.lannono.smartswitch.core.messaging;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;

public class MQTTConfigurator implements ExtMessagingInterface {

	private static final String TAG = MQTTConfigurator.class.getSimpleName();
	
	private boolean registered = false;
	private MQTTReceiver bcastReceiver;
	private SmartSwitchApp app;
	private Handler updateHandler;
	
	public MQTTConfigurator(SmartSwitchApp app) {
		this.app = app;
		// This constructor's Handler binds to the calling thread's looper.
		this.updateHandler = new Handler();
	}
	
	public MQTTConfigurator(SmartSwitchApp app, Handler updateHandler) {
		this.app = app;
		this.updateHandler = updateHandler;
	}

	@Override
	public void register() {
		
    	if (registered) {
    		try {
    		unregister();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	bcastReceiver = new MQTTReceiver();
    	
    	SharedPreferences settings = app.getSharedPreferences("com.dalelane.mqtt",0);
	 	SharedPreferences.Editor editor = settings.edit();
	 	editor.putString("broker", "broker.example");
	 	// The topic is per device: a device ID of abc gives sstopic_abc. commit writes
	 	// synchronously, so both values are stored before the service is started below.
	 	editor.putString("topic", "sstopic_"+app.getInputManager().getUniqueDeviceID());
	 	editor.commit();
    	
    	final IntentFilter statusIntent
    		= new IntentFilter("com.dalelane.mqtt.STATUS");
    	final IntentFilter msgIntent
			= new IntentFilter("com.dalelane.mqtt.MSGRECVD");
    	
    	app.registerReceiver(bcastReceiver, statusIntent);
    	// Messages come only from senders holding the app's signature permission: its own MQTTService
    	app.registerReceiver(bcastReceiver, msgIntent, "uk.co.lannono.smartswitch.permission.MQTT_MESSAGE", null);
    	
    	Intent svc = new Intent(app, MQTTService.class);
    	app.startService(svc);
    	registered = true;
    	
    	CommonMessagingHelper helper = new CommonMessagingHelper(app,updateHandler);
    	try{
    	// Runs synchronously on the calling thread with a fixed ID in place of a push registration
    	// ID; a failure is logged and does not undo the setup above.
    	helper.registerWithAppServer("MQTT-noid");}
    	catch (Exception e){
    		SSLogger.error(TAG, "Failed to register", e);
    	}
	}

	@Override
	public void unregister() {
		// The flag is cleared first, so it is already false if unregisterReceiver throws.
		registered = false;
		app.unregisterReceiver(bcastReceiver);
    	bcastReceiver = null;
    	Intent svc = new Intent(app, MQTTService.class);
    	app.stopService(svc);
	}
	
}
