/*
 * Decides whether mobile data should be on or off while the display is inactive, by combining a
 * cost policy and a power policy that can each be switched on or off independently. reevaluate()
 * reads the display state and the on and off periods from CostHelper and PowerHelper. It stores
 * the next scheduled on and off times in fields and returns a CPDCRequest telling the caller what
 * to do. The schedule is cleared when neither policy is managed, while the display is active, and
 * when a data override is reported. reevaluate returns null unless at least one policy is managed.
 */
package uk.co.lannono.smartswitch.core.output;

import android.util.Log;

import java.util.Date;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;
import uk.co.lannono.smartswitch.core.input.InputManager;

public class CostAndBatteryDutyCycler {
    private static final String TAG = CostAndBatteryDutyCycler.class.getSimpleName();
    
    private boolean isManagingPower = false;
    private boolean isManagingCost = false;
            
    /**
     * These are absolute millisecond times at which data should next turn on or off, and null
     * means nothing is scheduled. After a reevaluate that enters either branch, at most one of the
     * two is non-null, because the on branch clears nextOnTime and the off branch clears
     * nextOffTime.
     */
    private Long nextOnTime = null, nextOffTime = null;
        
    private SmartSwitchApp app;
    
    public CostAndBatteryDutyCycler(SmartSwitchApp app) {
        this.app = app;
    }
    
    public void startManagingPower() {
        if (!isManagingPower) {
            app.getOutputManager().writeSSLog("Duty Cycle Change", "Managing Power");
            isManagingPower = true;
        }
    }
    
    public void stopManagingPower() {
        if (isManagingPower) {
            app.getOutputManager().writeSSLog("Duty Cycle Change", "Not Managing Power");            
            isManagingPower = false;
            // Times are dropped only when the other policy is also unmanaged, so a policy that is
            // still active keeps its schedule.
            if (!isManagingAnything()) {
                nextOffTime = null;
                nextOnTime = null;
            }
        }
    }
    
    public void startManagingCost() {
        if (!isManagingCost) {
            app.getOutputManager().writeSSLog("Duty Cycle Change", "Managing Cost");
            isManagingCost = true;
        }
    }
    
    public void stopManagingCost() {
        if (isManagingCost) {
            app.getOutputManager().writeSSLog("Duty Cycle Change", "Not Managing Cost");
            isManagingCost = false;
            if (!isManagingAnything()) {
                nextOffTime = null;
                nextOnTime = null;
            }
        }
    }
    
    public boolean isManagingAnything() {
        return isManagingCost || isManagingPower;
    }
    
    public Long getNextOnTime() {
        return nextOnTime;
    }
    
    public Long getNextOffTime() {
        return nextOffTime;
    }
                
    /**
     * The FOR_PERIOD values are returned with a finite nextOffTime or nextOnTime that callers can
     * read through the getters. The INDEF values come with no time. DONT_CARE means no policy
     * prefers a state. POLICY_REEVAL means a helper's profile had expired and its expiry handler
     * ran instead of a decision being made.
     */
    public enum CPDCRequest {
        ENABLE_FOR_PERIOD, ENABLE_INDEF, DISABLE_FOR_PERIOD, DISABLE_INDEF, DONT_CARE, 
        POLICY_REEVAL
    }
    
    public synchronized CPDCRequest reevaluate() {
        if (!isManagingCost && !isManagingPower) {
            Log.e(TAG, "CPDC evaluation called but it's not managing anything");
            return null;
        }
        
        SSLogger.verbose(TAG, "--- Eval Start ---");        
        
        InputManager inputMgr = app.getInputManager();        
        final long currentTime = new Date().getTime();
                
        boolean foreground = inputMgr.isDisplayActive();
        // The foreground case returns before either helper is created. This means profile expiry
        // is only checked while the display is inactive.
        if (foreground) {
            // In the foreground data stays enabled and the schedule is cleared
            considerPresentingOverLimitDialogs();
            nextOffTime = null;
            nextOnTime = null;
            SSLogger.verbose(TAG, "Scheduling for one min bc in foreground");
            return CPDCRequest.ENABLE_INDEF;
            
        } else {
            final CostHelper costHelper = new CostHelper(app);
            final PowerHelper powerHelper = new PowerHelper(app);
            
            // Cost expiry is checked first. If both profiles have expired, only the cost handler
            // runs on this call, and power expiry is handled on the next call.
            if (costHelper.isProfileExpired()) {
                costHelper.handleExpiry();
                return CPDCRequest.POLICY_REEVAL;
            }
            if (powerHelper.isProfileExpired()) {
                powerHelper.handleExpiry();
                return CPDCRequest.POLICY_REEVAL;
            }
            
            
            // Start of real CPDC logic; null means no preference                                    
            Boolean dataStatus = null;
            
            boolean gonePastOnTime = false, gonePastOffTime = false;
            
            // make local references (not quite constantarium)
            final Long lastOnTime = nextOnTime, lastOffTime = nextOffTime;
            
            // The comparison is strict, so a call at exactly the scheduled millisecond does not
            // count as having passed it.
            if (lastOnTime != null && currentTime > lastOnTime) gonePastOnTime = true;
            if (lastOffTime != null && currentTime > lastOffTime) gonePastOffTime = true;
            
            // Both times are null on the first evaluation and after any reset. In that case the on
            // branch runs to start a fresh on period.
            final boolean noTimesSet = (lastOffTime == null && lastOnTime == null);
                        
            SSLogger.verbose(TAG, "Past on: "+gonePastOnTime+"; past off: "+gonePastOffTime+"; NTS: "+noTimesSet);
            
            // If we've got past an on time, we can only enable again
            // If we don't know yet when to go on, then we need to enable anyway
            if (gonePastOnTime || noTimesSet) {
                // 0 means no preference, Long.MAX_VALUE means enable indefinitely
                long costOnTime, powerOnTime;
                // An unmanaged policy contributes Long.MAX_VALUE, so Math.min takes the managed
                // policy's period. A managed policy returning 0 also wins the min, which leaves no
                // preference overall.
                if (isManagingCost) costOnTime = costHelper.getOnPeriod();
                else costOnTime = Long.MAX_VALUE;
                
                if (isManagingPower) powerOnTime = powerHelper.getOnPeriod();
                else powerOnTime = Long.MAX_VALUE;
                                
                // The shorter on period wins
                SSLogger.verbose(TAG, "Power on: "+powerOnTime+"; cost on: "+costOnTime);
                // Example: cost on 600000 and power on 300000 give 300000. nextOffTime becomes
                // currentTime + 300000 and the result is ENABLE_FOR_PERIOD.
                long dataOnTime = Math.min(costOnTime, powerOnTime);
                                
                // the next on time is decided once data goes off again
                nextOnTime = null;
                                
                if (dataOnTime == 0) {                
                    // no preference
                    dataStatus = null;
                    nextOffTime = null;
                } else if (dataOnTime == Long.MAX_VALUE) {
                    // must be enabled indef
                    dataStatus = true;
                    nextOffTime = null;
                } else {                    
                    nextOffTime = currentTime + dataOnTime;
                    dataStatus = true;                    
                }
            }
            
            // if we are on and we have gone past the last offTime, always disable
            if (gonePastOffTime) {
                // This branch runs after the on branch. If both times have passed, the off
                // decision overwrites dataStatus and the schedule set above.
                long costOffTime, powerOffTime;                                               
                                
                // An unmanaged policy contributes 0, so Math.max picks the managed policy's off
                // period.
                if (isManagingCost) costOffTime = costHelper.getOffPeriod();
                else costOffTime = 0;
                                
                if (isManagingPower) powerOffTime = powerHelper.getOffPeriod();
                else powerOffTime = 0;
                
                SSLogger.verbose(TAG, "Power off: " + powerOffTime + "; cost off: "+costOffTime);
                
                // the longer off period wins
                long dataOffTime = Math.max(costOffTime, powerOffTime);
                                                                
                // zero means no preference
                if (dataOffTime != 0) {
                    // Example: cost off 900000 and power off 0 give a max of 900000. Data is
                    // scheduled back on at currentTime + 900000 and the result is
                    // DISABLE_FOR_PERIOD.
                    nextOnTime = currentTime + dataOffTime;
                    dataStatus = false;
                } else {
                    dataStatus = null;
                    nextOnTime = null;        
                }
                // Basically if we return 0 for offTime, we're not going to
                // post an onEvent anytime soon                
                nextOffTime = null;
            }
            
            // Map the decided state and times onto a request
            if (dataStatus == null) {
                // no policy wants a particular state
                return CPDCRequest.DONT_CARE;
            } else if (dataStatus) {
                // we need to enable until at least offTime    
                if (nextOffTime != null && nextOffTime != Long.MAX_VALUE) {
                    return CPDCRequest.ENABLE_FOR_PERIOD;
                } else {
                    return CPDCRequest.ENABLE_INDEF;
                }
            } else {
                // we need to disable until at least onTime
                if (nextOnTime != null && nextOnTime != Long.MAX_VALUE) {
                    return CPDCRequest.DISABLE_FOR_PERIOD;
                } else {
                    return CPDCRequest.DISABLE_INDEF;
                }
            }            
        }                
    }

    
    private void considerPresentingOverLimitDialogs() {
    }

    /**
     * Clearing both times makes the next background reevaluate take the noTimesSet path and begin
     * a new on period.
     */
    public void informOfDataOverride(boolean dataState) {
        nextOnTime = null;
        nextOffTime = null;
    }
}
