package uk.co.lannono.smartswitch.core.output;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;

/**             
 * Enables and disables the data connection by moving the currently attached APN to a new Network ID.
 * */
public class ApnManager {

    private static final String TAG = "ApnManager";
    
    private static final Uri APN_TABLE_URI =
            Uri.parse("content://telephony/carriers");
    /**
     * Has seven digits, so it cannot equal a five- or six-digit MCC+MNC SIM operator code. APN
     * rows moved here no longer match the SIM.
     */
    private static final int DUMMY_NETWORK = 9999999;
    
    private Context context;
    
    /**
     * Rows left under the dummy ID for a different saved operator are restored first. Then data is
     * enabled, so every new instance starts with data on when it can be.
     */
    public ApnManager(Context ctx) {
        this.context = ctx;
        fixDisabledNetsWithDifferentID();
        this.enableDataConnection();
    }
    
    /**
     * Puts the APNs back when the object is collected. Errors are logged and not propagated.
     */
    @Override
    protected void finalize() {
        try {
            enableDataConnection();
            super.finalize();
        } catch (Throwable t) {
            SSLogger.error(TAG, "", t);
        }
    }
    
    /**
     * Returns true only when rows were moved back. A saved ID below 0 means nothing was disabled.
     */
    public synchronized boolean enableDataConnection() {        
        if (isDataConnectionEnabled()) {
            return false;
        }
        
        final Prefs prefs = PrefsManager.getPrefs();
                
        final int originalID = prefs.getOriginalAPN();
        if (originalID < 0) {
            // No original network ID has been saved
            return false;
        }
                
        final int[] dummyNets = getAllNetworksFor(DUMMY_NETWORK);                
        changeNetworks(dummyNets, originalID);
        // -1 marks "not disabled". Every check treats a negative saved ID as having no saved
        // operator.
        prefs.setOriginalAPN(-1);
        return true;
    }

    /**
     * Returns false if data is already off or there is no SIM operator. Leftover dummy rows are
     * restored first, so rows from two operators are never mixed under the dummy ID.
     */
    public synchronized boolean disableDataConnection() {
        if (!isDataConnectionEnabled()) {
            return false;
        }
        
        // just in case anything went wrong, restore APNs left on the dummy net ID
        // before we try and make another change
        fixDisabledNetsWithDifferentID();
        
        final Integer currentNetworkID = getCurrentNetworkID();
        if (currentNetworkID == null) {
            // no SIM operator known - nothing to move
            return false;
        }
                                
        final int[] realNets = getAllNetworksFor(currentNetworkID);
        changeNetworks(realNets, DUMMY_NETWORK);
        
        // Save the original in preferences
        final Prefs prefs = PrefsManager.getPrefs();
        // Must be saved, because enableDataConnection reads it to know where the dummy rows go
        // back to.
        prefs.setOriginalAPN(currentNetworkID);
        
        // Nothing throws errors, so we can assume it went ok
        return true;                
    }
    
    /**
     * If the data connection was disabled under a network ID different from the current one,
     * move the dummy APNs back to the saved network ID.
     */
    private void fixDisabledNetsWithDifferentID() {
        final Prefs prefs = PrefsManager.getPrefs();                
        final Integer currentNetworkID = getCurrentNetworkID();
        final int savedID = prefs.getOriginalAPN();        
        if (currentNetworkID != null && savedID >= 0 && savedID != currentNetworkID) {
            // We are disabled AND we have the wrong DummyID - so fix it
            final int[] dummyNets = getAllNetworksFor(DUMMY_NETWORK);
            changeNetworks(dummyNets, savedID);                        
        }
    }
    
    /**
     * Enabled when no row sits on the dummy ID. With no SIM operator, it reports disabled.
     * Otherwise it is enabled only if the current operator differs from the saved one. For
     * example, current 23410 and saved 23415 reads as enabled.
     */
    public synchronized boolean isDataConnectionEnabled() {        
        final int[] dummyNets = getAllNetworksFor(DUMMY_NETWORK);
        
        if (dummyNets == null) {
            // no APN has been moved to the dummy network
            return true;
        }
        
        final Integer currentNetworkID = getCurrentNetworkID();
        if (currentNetworkID == null) {
            return false;
        }    
        
        // otherwise, if we can get a currentNetworkID, we can compare it to the saved version
        final Prefs prefs = PrefsManager.getPrefs();
        final int savedID = prefs.getOriginalAPN();
        if (currentNetworkID == null || savedID < 0) {
            return false;
        }
        
        // enabled only if the current network is not the one we disabled
        return (currentNetworkID != savedID);
    }


    /**
     * A null array means no rows. The "numeric" column of each APN row is rewritten, addressed by
     * the row ID.
     */
    private void changeNetworks(final int[] networks, final int value) {
        if (networks == null) {
            return;
        }        
        
        final ContentResolver content = context.getContentResolver();                
                
        final int size = networks.length;
        final ContentValues values = new ContentValues();
        for (int i = 0; i < size; i++) {
            values.clear();                    
            final long ID = networks[i];
            
            SSLogger.info(TAG, "Updating Network: " + networks[i] + " to numeric " + value);                        
            Uri uri = ContentUris.withAppendedId(APN_TABLE_URI, ID);
                        
            values.put("numeric", value);
            content.update(uri, values, null, null);
        }        
    }
    
    /**
     * Returns null, never an empty array, when the query fails or no rows match; callers test for
     * null. Column 0 of each row is used as the row ID.
     */
    private int[] getAllNetworksFor(final int carrier) {        
        final ContentResolver content = context.getContentResolver();
        
        final Cursor c = content.query(APN_TABLE_URI, null, "numeric = " + carrier, null, null);
        if (c == null) {
            return null;
        }
                        
        final int size = c.getCount();
        if (size == 0) {
            c.close();
            return null;        // no netwks       
        }
        
        int[] ret = new int[size];
        c.moveToFirst();                
        for (int i = 0; i < size; i++) {                    
            ret[i] = c.getInt(0);                                                
            c.moveToNext();
        }
                                                
        c.close();
        return ret;
    }
    
    /**
     * Parses the SIM operator string as a number, e.g. "23410" gives 23410. Returns null when
     * there is no operator; a non-numeric string throws NumberFormatException.
     */
    private Integer getCurrentNetworkID() {
        final TelephonyManager telemgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);        
        final String mccMNC = telemgr.getSimOperator();

        // No SIM operator available
        if ((mccMNC == null) || (mccMNC.length() == 0)) {
            return null;
        }

        final int currentNetworkID = Integer.valueOf(mccMNC);

        return currentNetworkID;
    }
}
