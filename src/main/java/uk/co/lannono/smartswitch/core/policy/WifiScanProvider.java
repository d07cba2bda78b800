package uk.co.lannono.smartswitch.core.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Xml;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

import uk.co.lannono.smartswitch.SSLogger;

/**
 * Runs a Wi-Fi scan and, when the results arrive, posts them to a URL as a
 * wifi-scan-log XML document (the same shape the hardware monitor logs).
 */
public class WifiScanProvider {

	private static final String TAG = WifiScanProvider.class.getSimpleName();
	
	private Context context;
	private String url;
	private BroadcastReceiver scanReceiver;
	
	public WifiScanProvider(Context context, String url) {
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
				final String xml = buildScanXML(wifiMgr.getScanResults());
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
	
	private String buildScanXML(List<ScanResult> scan) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "wifi-scan-log");
			serializer.attribute("", "timestamp", new Date().toString());
			
			for (ScanResult res : scan) {
				serializer.startTag("", "scan-result");
				serializer.attribute("", "ssid", (res.SSID == null ? "null" : res.SSID));
				serializer.attribute("", "bssid", (res.BSSID == null ? "null" : res.BSSID));
				serializer.attribute("", "capabilities", (res.capabilities == null ? "null" : res.capabilities));
				serializer.attribute("", "frequency", Integer.toString(res.frequency));
				serializer.attribute("", "level", Integer.toString(res.level));
				serializer.endTag("", "scan-result");
			}
			
			serializer.endTag("", "wifi-scan-log");
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
	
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
