package uk.co.lannono.smartswitch.core.history.datause;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

/**
 * Simple wrapper class to provide backwards compatibility for Android TrafficStats API
 * Uses new API when available, and makes best efforts to fake it when not.
 * */
public class TrafficStatsWrapper {

	/** Wrapped class object */
	private static Class<?> trafficStatsClass;
	
	/** Indicates if the TrafficStats methods were all found */
	private static boolean newClassAvailable;
	
	/** Alternative reader implementation */
	private static TrafficStatsFileReader alternativeImpl;
	
	/** Cached method objects */
	private static Method methodGetMobileRxBytes;
	private static Method methodGetMobileTxBytes;
	private static Method methodGetTotalRxBytes;
	private static Method methodGetTotalTxBytes;
	
	static {
		methodGetMobileRxBytes = null;
		methodGetMobileTxBytes = null;
		methodGetTotalRxBytes = null;
		methodGetTotalTxBytes = null;
		trafficStatsClass = tryGettingClass();
		if (trafficStatsClass == null) {
			newClassAvailable = false;
			alternativeImpl = new TrafficStatsFileReader();
		} else {
			newClassAvailable = tryGettingMethods();
		}
	}
	
	/**
	 * Each getter uses the platform method only when all four were found; otherwise it reads
	 * counters from interface statistics files. Either path returns -1 when no value can be read.
	 */
	public static long getMobileRxBytes() {
		return newClassAvailable ? tryCallingMethod(methodGetMobileRxBytes) : alternativeImpl.getMobileRxBytes();
	}
	
	public static long getMobileTxBytes() {
		return newClassAvailable ? tryCallingMethod(methodGetMobileTxBytes) : alternativeImpl.getMobileTxBytes();
	}
	

	public static long getTotalRxBytes() {
		// In the file-based path, total is mobile plus Wi-Fi. Other interfaces are not counted.
		return newClassAvailable ? tryCallingMethod(methodGetTotalRxBytes) : sumOfRead(alternativeImpl.getMobileRxBytes(), alternativeImpl.getWiFiRxBytes());
	}
	
	public static long getTotalTxBytes() {
		return newClassAvailable ? tryCallingMethod(methodGetTotalTxBytes) : sumOfRead(alternativeImpl.getMobileTxBytes(), alternativeImpl.getWiFiTxBytes());
	}
	
	/** The sum of the counters that could be read, or -1 when neither could. */
	private static long sumOfRead(long mobile, long wifi) {
		return (mobile < 0 && wifi < 0) ? -1 : Math.max(mobile, 0) + Math.max(wifi, 0);
	}
		
	
	private static Class<?> tryGettingClass() {
		Class<?> c = null;
		try {
			c = Class.forName("android.net.TrafficStats");
		} catch (Exception e) {			
		}
		
		return c;
	}
	
	private static boolean tryGettingMethods() {
		boolean result = false;
		try {
			methodGetMobileRxBytes = trafficStatsClass.getMethod("getMobileRxBytes");
			methodGetMobileTxBytes = trafficStatsClass.getMethod("getMobileTxBytes");
			methodGetTotalRxBytes = trafficStatsClass.getMethod("getTotalRxBytes");
			methodGetTotalTxBytes = trafficStatsClass.getMethod("getTotalTxBytes");
			result = true;
		} catch (NoSuchMethodException e) {
			// Do nothing; fail gracefully
		}
		
		return result;
	}

	/**
	 * Static methods are invoked with a null receiver. Any reflection failure, including a null
	 * return that cannot be unboxed, gives -1.
	 */
	private static long tryCallingMethod(Method method) {
		long result = -1;
		try {
			result = (Long) method.invoke(null);
		} catch (Exception e) {
			// Do nothing; fail gracefully
		}
		return result;
	}

	/**
	 * Reads cumulative byte counters from files such as /sys/class/net/wlan0/statistics/rx_bytes.
	 */
	public static class TrafficStatsFileReader {
		/**
		 * Array order is priority. The first interface that has a readable, parseable counter
		 * wins, and later names are not tried.
		 */
		private static final String[] MOBILE_IFC_NAMES = { "rmnet0", "ppp0", "pnp0" };
		private static final String[] WIFI_IFC_NAMES = { "eth0", "tiwlan0", "wlan0" };

		private static final String STAT_FILE_PREFX = "/sys/class/net/";
		private static final String RX_FILE_SUFFIX = "/statistics/rx_bytes";
		private static final String TX_FILE_SUFFIX = "/statistics/tx_bytes";
		
		private enum TrafficType {
			MOBILE,
			WIFI
		}
		
		private enum TrafficDirection {
			RX,
			TX
		}
		
		public long getMobileRxBytes() {
			return tryStatFetch(TrafficType.MOBILE, TrafficDirection.RX);
		}
		
		public long getMobileTxBytes() {
			return tryStatFetch(TrafficType.MOBILE, TrafficDirection.TX);
		}
		
		public long getWiFiRxBytes() {
			return tryStatFetch(TrafficType.WIFI, TrafficDirection.RX);
		}
		
		public long getWiFiTxBytes() {
			return tryStatFetch(TrafficType.WIFI, TrafficDirection.TX);			
		}
		
		/**
		 * Attempts to read back a byte counter for the given traffic type and direction
		 * @param type The type of traffic (mobile / WiFi)
		 * @param dir The traffic direction (Tx or Rx)
		 * @return The byte count if available, or -1 if not found
		 */
		private long tryStatFetch(TrafficType type, TrafficDirection dir) {
			String[] ifcs = null;
			switch (type) {
			case MOBILE:
				ifcs = MOBILE_IFC_NAMES;
				break;
			case WIFI:
				ifcs = WIFI_IFC_NAMES;
			default:
				break;
			}			
			
			String suffix = null;
			switch (dir) {
			case RX:
				suffix = RX_FILE_SUFFIX;
				break;
			case TX:
				suffix = TX_FILE_SUFFIX;
				break;
			default:
				break;
			}
			
			// A zero count is a valid result and stops the search. Only -1 means "try the next
			// interface".
			for (String ifc : ifcs) {
				String file = STAT_FILE_PREFX + ifc + suffix;		
				long num = readNumber(file);
				if (num >= 0)
					return num;
			}
			return -1;
		}
		
		/**
		 * Returns -1 when the file is missing or unreadable, when it is empty, or when its joined
		 * lines do not parse as a long.
		 */
		private long readNumber(String filename) {
			File f = new File(filename);
			if (!f.exists())
				return -1;
			if (!f.canRead())
				return -1;
			try (RandomAccessFile file = new RandomAccessFile(filename, "r")) {
				StringBuilder builder = new StringBuilder();
				// Lines are joined without separators, so a single-line counter file parses as one
				// number.
				String line = file.readLine();
				while (line != null) {
					builder.append(line);
					line = file.readLine();
				}
				String contents = builder.toString();
				if (contents != null && contents.length() > 0)
					return Long.parseLong(contents);				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1; 
		}
		
	}
}
