/*
 * Starts one Wi-Fi scan and posts its results to a URL. scanAndPublish registers a one-shot
 * receiver and starts the scan. When results arrive, the receiver unregisters itself, turns the
 * results into XML with HardwareMonitorService.buildWifiScanLog, and hands the XML to publish on a
 * new thread. Each call handles one scan; any failure is logged and dropped, with no retry.
 */
package uk.co.lannono.smartswitch.core.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.core.history.hardware.HardwareMonitorService;

/**
 * Runs a Wi-Fi scan and, when the results arrive, posts them to a URL as the
 * wifi-scan-log XML document that the hardware monitor logs.
 */
public class WifiScanProvider {

	private static final String TAG = WifiScanProvider.class.getSimpleName();
	
	private Context context;
	private String url;
	/**
	 * Set while a scan is outstanding and cleared once its results have arrived.
	 */
	private BroadcastReceiver scanReceiver;
	
	public WifiScanProvider(Context context, String url) {
		// The application context is kept so the receiver does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
		this.url = url;
	}
	
	public void scanAndPublish() {
		final WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		scanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// One scan only; stop listening before publishing
				context.unregisterReceiver(this);
				scanReceiver = null;
				final String xml;
				try {
					xml = HardwareMonitorService.buildWifiScanLog(wifiMgr.getScanResults());
				} catch (IOException e) {
					SSLogger.error(TAG, "Couldn't write the Wi-Fi scan", e);
					return;
				}
				// onReceive runs on the main thread, so the blocking HTTP post runs on its own
				// thread.
				Thread t = new Thread() {
					public void run() {
						publish(xml);
					}
				};
				t.start();
			}
		};
		
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		SSLogger.verbose(TAG, "Starting Wi-Fi scan for "+url);
		wifiMgr.startScan();
	}
	
	/**
	 * POSTs the XML as a UTF-8 text/xml body. Any exception, from building the request or from the
	 * network, is only logged. The finally block shuts the connection manager down so each call's
	 * client is released.
	 */
	private void publish(String xml) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("text/xml");
			post.setEntity(entity);
			
			HttpResponse response = httpclient.execute(post);
			SSLogger.verbose(TAG, "Wi-Fi scan published: "+response.getStatusLine());
		} catch (Exception e) {
			SSLogger.error(TAG, "Couldn't publish Wi-Fi scan to "+url, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
}
