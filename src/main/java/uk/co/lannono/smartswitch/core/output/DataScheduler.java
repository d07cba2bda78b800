/*
 * Answers other applications' requests to use data with SEND, QUEUE, REJECT or UNKNOWN. Each
 * answer depends on the response mode set for the request's priority, on whether data is
 * available, and on peak time. Queued requests from both priorities share one insertion-ordered
 * set. dispatchQueue removes every request of one priority and broadcasts their internal IDs
 * through ThirdPartyAPIBroadcaster. Queues are flushed when a priority switches into SEND mode,
 * when data availability is reported (realtime only), and when an OBEY_PEAK request finds data
 * available off-peak (delayable only). Request IDs and application IDs come from plain counters.
 */
package uk.co.lannono.smartswitch.core.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.tpapi.ThirdPartyAPIBroadcaster;
import uk.co.lannono.smartswitch.library.common.GeneralEnums.NetworkInterface;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleResponse;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

/**
 * Encapsulates Data Scheduler Requests
 * 
 * Note: Currently not thread safe
 * NOTE: All messages are currently sent immediately when a dispatchQueue
 * command occurs. This means that all handlers for DataSchedRequestRes
 * messages must be in a position to make continuous requests (i.e. try
 * again if you get rejected).
 */
public class DataScheduler {
    
    private static final String TAG = DataScheduler.class.getSimpleName();
    
    /**
     * LinkedHashSet keeps arrival order, so dispatched ID arrays list requests oldest first.
     * ScheduleRequest defines no equals, so every queued request is its own entry.
     */
    private Set<ScheduleRequest> queuedRequests;
    
    /**
     * The counter starts at 1 and is incremented before use, so the first registered application
     * receives 2. The value -1 is used by the request methods to mean that no app ID was given.
     */
    private int lastApplicationID = 1;
    /**
     * This is incremented on every request, including ones answered SEND or REJECT, so the first
     * request gets ID 1 and IDs do not repeat across priorities.
     */
    private int lastRequestID = 0;    
    
    private SmartSwitchApp app;
    
    /**
     * This starts false. Until informDataAvailable(true) is called, UNMANAGED realtime requests
     * are queued and UNMANAGED delayable requests are rejected.
     */
    private boolean dataAvailable = false;
    private Map<SchedulePriority, ScheduleMode> responseModes;

    public DataScheduler(SmartSwitchApp app) {
        this.app = app;        
        queuedRequests = new LinkedHashSet<ScheduleRequest>();
        // both priorities start out UNMANAGED
        responseModes = new HashMap<SchedulePriority, ScheduleMode>();
        responseModes.put(SchedulePriority.DELAYABLE, ScheduleMode.UNMANAGED);
        responseModes.put(SchedulePriority.REALTIME, ScheduleMode.UNMANAGED);
    }
    
    public void setResponseMode(SchedulePriority level, ScheduleMode mode) {
        // Only a change into SEND flushes that priority's queue. Setting SEND again while already
        // in SEND dispatches nothing.
        ScheduleMode oldMode = responseModes.get(level);        
        responseModes.put(level, mode);
        if (oldMode != ScheduleMode.SEND && mode == ScheduleMode.SEND) {
            // this code runs if we switched to instant send
            dispatchQueue(level);
        }
    }
    
    /**
     * Returns a new filtered list. dispatchQueue can then remove entries from queuedRequests while
     * looping over this list without a ConcurrentModificationException.
     */
    private List<ScheduleRequest> getQueueForPriority(SchedulePriority level) {
        List<ScheduleRequest> results = new ArrayList<ScheduleRequest>();
        for (ScheduleRequest req : queuedRequests) {
            if (req.getPriority() == level) {
                results.add(req);
            }
        }
        return results;
    }
    
    public synchronized void dispatchQueue(SchedulePriority level) {        
        int ids[];
        List<ScheduleRequest> queue = getQueueForPriority(level);
        
        ids = new int[queue.size()];
        int index = 0;                
        for (ScheduleRequest req : queue) {
            ids[index++] = req.internalID;
            queuedRequests.remove(req);
        }
        // An empty queue sends no broadcast.
        if (index > 0) {
            ThirdPartyAPIBroadcaster bcast = new ThirdPartyAPIBroadcaster(app);
            bcast.sendDelayedSend(ids);
        }                
    }
    
    /**
     * The app ID is passed as -1, so countQueueForAppAndPriority never counts requests made this
     * way.
     */
    public ScheduleResponseParcel makeRequestWithOriginID(int originID, SchedulePriority level) {
        return makeRequest(-1, originID, level);        
    }
    
    /**
     * The origin ID is passed as -1 to mark it as not supplied.
     */
    public ScheduleResponseParcel makeRequestWithAppID(int appID, SchedulePriority level) {
        return makeRequest(appID, -1, level);
    }
    
    public synchronized ScheduleResponseParcel makeRequest(int appID, int originID, SchedulePriority level) {
        ScheduleMode mode = responseModes.get(level);
        // Only DELAYABLE and REALTIME have entries in responseModes, and mode is dereferenced
        // here. The default response stands unless one of the branches below replaces it, for
        // example in SEND mode with data available.
        ScheduleResponse response = mode.getDefaultResponse();
        // isPeak may be null when no peak timing is known. It is also passed unchanged into the
        // returned parcel.
        Boolean isPeak = app.getInputManager().isPeakTime();
                
        lastRequestID++;
                
        // Example: in UNMANAGED mode with data unavailable, a REALTIME request is queued and a
        // DELAYABLE one is rejected. With data available, both are sent.
        if (mode == ScheduleMode.UNMANAGED) {            
            if (dataAvailable) {
                response = ScheduleResponse.SEND;
            } else {
                if (level == SchedulePriority.REALTIME) {
                    response = ScheduleResponse.QUEUE;
                } else {
                    response = ScheduleResponse.REJECT;
                }
            }
        } else if (mode == ScheduleMode.SEND) {
            if (!dataAvailable) {
                response = ScheduleResponse.QUEUE;
            }            
        } else if (mode == ScheduleMode.OBEY_PEAK) {
            // send if we are off peak AND the data was enabled
            if (isPeak == null) {
                SSLogger.error(TAG, "Requested peak mode for DS but no peak timing");
                response = ScheduleResponse.UNKNOWN;
            } else if (dataAvailable && isPeak == Boolean.FALSE) {                        
                // An off-peak send also flushes queued delayable requests, even when the current
                // request is realtime.
                response = ScheduleResponse.SEND;
                // check the delayed queue to see if we can dispatch them now
                dispatchQueue(SchedulePriority.DELAYABLE);
            } else {
                response = ScheduleResponse.QUEUE;
            }
        }
        
        // At this point we should also add the request to an appropriate queue
        if (response == ScheduleResponse.QUEUE) {
            // Only QUEUE responses are stored. The entry reuses lastRequestID, so the ID in the
            // returned parcel matches the one later broadcast by dispatchQueue.
            ScheduleRequest req = new ScheduleRequest(appID, originID, lastRequestID, level);
            queuedRequests.add(req);
        }

        ScheduleResponseParcel parcel =
                new ScheduleResponseParcel(response, lastRequestID, isPeak);
        
        // The interface is set from Wi-Fi connectivity alone, regardless of the response chosen.
        if (app.getInputManager().isWifiConnected()) {
            parcel.setNetworkInterface(NetworkInterface.WIFI);
        } else {
            parcel.setNetworkInterface(NetworkInterface.MOBILE);
        }
                                                                
        return parcel;
    }
    
    public boolean hasRealtimeDataWaiting() {
        for (ScheduleRequest req : queuedRequests) {
            if (req.getPriority() == SchedulePriority.REALTIME) {
                return true;
            }
        }
        return false;
    }
    
    public void informDataAvailable(boolean availability) {
        dataAvailable = availability;
        // Realtime requests are dispatched on every call, including when availability becomes
        // false.
        dispatchQueue(SchedulePriority.REALTIME);
    }
        
    /**
     * This is an inner class with a private constructor, so only DataScheduler creates instances.
     * The time field records when the request was queued.
     */
    public class ScheduleRequest {
        private int appID;
        private int originID;
        private int internalID;
        private Date time;
        private SchedulePriority priority;
        
        private ScheduleRequest(int appID, int originID, int internalID, SchedulePriority level) {
            this.appID = appID;
            this.internalID = internalID;
            this.originID = originID;
            this.time = new Date();
            this.priority = level;
        }

        public int getID() {
            return internalID;
        }

        public int getAppID() {
            return appID;
        }

        public int getOriginID() {
            return originID;
        }

        public SchedulePriority getPriority() {
            return priority;
        }

        public Date getTime() {
            return time;
        }
    }
    
    /**
     * Each call returns the next counter value (2, then 3, and so on), so registering the same
     * package twice gives two different IDs.
     */
    public int registerApplication(String pkgName) {
        // just increment for now
        lastApplicationID++;
        return lastApplicationID;
    }
    
    public void unregisterApplication(String pkgName) {
    }
    
    /**
     * Requests created with appID -1 are never counted, even when -1 is passed as appID.
     */
    public int countQueueForAppAndPriority(int appID, SchedulePriority level) {
        int count = 0;
        List<ScheduleRequest> queue = getQueueForPriority(level);
        for (ScheduleRequest req : queue) {
            int reqAppID = req.getAppID();
            if (reqAppID != -1 && reqAppID == appID) {                
                count++;
            }
        }
        
        return count;
    }
}
