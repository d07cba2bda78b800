/*
 * Lists the alarm purposes, each with a distinct request code that keeps their PendingIntents
 * apart.
 */
package uk.co.lannono.smartswitch.core;

public enum AlarmReason {
    REEVALUATE_BEHAVIOUR(1),
    DATA_TRACKING(2),
    REEVALUATE_DUTY_CYCLER(3),
    NOTIFICATION_UPDATE(4),
    MAINTENANCE(5);

    private int requestCode;
    private AlarmReason(int requestCode) {
        this.requestCode = requestCode;
    }
    public int getRequestCode() {
        return requestCode;
    }
}
