/*
 * Keeps one repeating alarm record for each of four system alarm reasons (behaviour re-evaluation,
 * data tracking, notification update and maintenance), created with no interval when the
 * controller is built. subscribeSystemAlarms gives each record an interval that depends on whether
 * the device is awake, then registers or re-registers it with AlarmManager.
 * unsubscribeSystemAlarms cancels every record. Each alarm fires a broadcast to
 * AlarmIntentReceiver that carries the reason's name. updateAlarmRuntime stores the last firing
 * time, and a later reschedule uses it to start the next period.
 */
package uk.co.lannono.smartswitch.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;

public class AlarmController {
    public static final String REASON_KEY = "ReasonKey";
    private static final String TAG = AlarmController.class.getSimpleName();
    private SmartSwitchApp app;

    /**
     * Keyed by reason and filled only in the constructor, so it never holds
     * REEVALUATE_DUTY_CYCLER; lookups for that reason return null.
     */
    private Map<AlarmReason, AlarmStructure> alarmMap = new HashMap<AlarmReason, AlarmStructure>();

    public AlarmController(SmartSwitchApp app) {
        this.app = app;

        createSystemAlarms();
    }

    private void createSystemAlarms() {
        AlarmStructure evaluationAlarm = new AlarmStructure(AlarmReason.REEVALUATE_BEHAVIOUR);
        addAlarmToMap(evaluationAlarm);

        AlarmStructure dataTrackAlarm = new AlarmStructure(AlarmReason.DATA_TRACKING);
        addAlarmToMap(dataTrackAlarm);

        AlarmStructure notifUpdateAlarm = new AlarmStructure(AlarmReason.NOTIFICATION_UPDATE);
        addAlarmToMap(notifUpdateAlarm);

        AlarmStructure dbMaintainAlarm = new AlarmStructure(AlarmReason.MAINTENANCE);
        addAlarmToMap(dbMaintainAlarm);
    }

    /**
     * Awake mode uses shorter periods: evaluation 5 instead of 15 minutes, data tracking 5 instead
     * of 30, and notifications 2 instead of 15. Maintenance is 12 hours in both modes. For
     * example, 5 * 60 * 1000L is 300000 ms. Intervals are set before each reschedule, so schedule
     * never sees the -1 sentinel here.
     */
    public void subscribeSystemAlarms(boolean awake) {
        AlarmStructure evaluationAlarm = alarmMap.get(AlarmReason.REEVALUATE_BEHAVIOUR);
        if (awake) {
            evaluationAlarm.interval = 5 * 60 * 1000L;
        } else {
            evaluationAlarm.interval = 15 * 60 * 1000L;
        }
        evaluationAlarm.reschedule(app);

        AlarmStructure dataTrackAlarm = alarmMap.get(AlarmReason.DATA_TRACKING);
        if (awake) {
            dataTrackAlarm.interval = 5 * 60 * 1000L;
        } else {
            dataTrackAlarm.interval = 30 * 60 * 1000L;
        }
        dataTrackAlarm.reschedule(app);

        AlarmStructure notifUpdateAlarm = alarmMap.get(AlarmReason.NOTIFICATION_UPDATE);
        if (awake) {
            notifUpdateAlarm.interval = 2 * 60 * 1000L;
        } else {
            notifUpdateAlarm.interval = 15 * 60 * 1000L;
        }
        notifUpdateAlarm.reschedule(app);

        AlarmStructure dbMaintainAlarm = alarmMap.get(AlarmReason.MAINTENANCE);
        if (awake) {
            dbMaintainAlarm.interval = 12 * 60 * 60 * 1000L;
        } else {
            dbMaintainAlarm.interval = 12 * 60 * 60 * 1000L;
        }
        dbMaintainAlarm.reschedule(app);

    }

    private void addAlarmToMap(AlarmStructure alarm) {
        alarmMap.put(alarm.reason, alarm);
    }

    /**
     * The stored time feeds the next reschedule's start, lastRunTime + interval. A reason with no
     * record is silently ignored.
     */
    public void updateAlarmRuntime(AlarmReason reason) {
        AlarmStructure alarm = alarmMap.get(reason);
        if (alarm != null) {
            alarm.lastRunTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * cancel clears each record's scheduled flag, so the next subscribe goes through schedule and
     * starts from now instead of from lastRunTime.
     */
    public void unsubscribeSystemAlarms() {
        for (AlarmStructure alarm : alarmMap.values()) {
            alarm.cancel(app);
        }
    }

    /**
     * The request code differs per reason, so each reason gets its own PendingIntent. Rebuilding
     * one for the same reason matches the earlier one, which lets AlarmManager.cancel remove it.
     * The extra holds the enum name, which AlarmIntentReceiver turns back into an AlarmReason with
     * valueOf.
     */
    public static PendingIntent produceIntent(SmartSwitchApp app, AlarmReason reason) {
        Intent alarmIntent = new Intent(app, AlarmIntentReceiver.class);
        alarmIntent.putExtra(REASON_KEY, reason.toString());

        return PendingIntent.getBroadcast(app, reason.getRequestCode(),
                alarmIntent, 0);
    }

    /** Schedules an alarm to be fired at a point in real time. The alarm can be set to wake the
     * device up or not.
     * @param app
     * @param alarmIntent
     * @param time
     * @param wakeUp
     */
    public static void scheduleRTCAlarm(SmartSwitchApp app, PendingIntent alarmIntent, long time, boolean wakeUp) {
        AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        int alarmType;
        if (wakeUp) {
            alarmType = AlarmManager.RTC_WAKEUP;
        } else {
            alarmType = AlarmManager.RTC;
        }

        // set registers a one-shot alarm at a wall-clock time in milliseconds, not a repeating
        // one.
        alarmMgr.set(alarmType, time, alarmIntent);
    }

    /** Cancels all alarms that have the same intent (all alarms with the same reason).
     *
     * @param app
     * @param alarmIntent
     */
    public static void cancelAlarm(SmartSwitchApp app, PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * interval is -1 until subscribeSystemAlarms sets it, and scheduled records whether a
     * repeating alarm is currently registered.
     */
    private static class AlarmStructure {
        private long interval;
        private PendingIntent intent;
        private boolean scheduled;
        private long lastRunTime;
        private AlarmReason reason;

        private AlarmStructure(AlarmReason reason) {
            super();
            this.interval = -1;
            this.intent = null;
            this.scheduled = false;
            this.reason = reason;
        }

        /**
         * Clearing scheduled makes the next reschedule take the first-time path through schedule.
         */
        public synchronized void cancel(SmartSwitchApp app) {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            am.cancel(this.intent);
            this.scheduled = false;
        }

        /**
         * A first call starts the repeating alarm now. Later calls cancel it and restart at
         * lastRunTime + interval, but never earlier than now. For example, lastRunTime 1000000 and
         * interval 300000 give a start of 1300000; if now is 2000000, max picks 2000000. A record
         * that never ran has lastRunTime 0, so it starts at interval, which is usually already
         * past.
         */
        public void reschedule(SmartSwitchApp app) {
            if (!scheduled) {
                schedule(app);
            } else {
                cancel(app);

                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                this.intent = AlarmController.produceIntent(app, reason);

                long startTime = this.lastRunTime + this.interval;

                // ELAPSED_REALTIME does not wake a sleeping device, and inexact repeating lets the
                // system shift firings to batch them.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        Math.max(SystemClock.elapsedRealtime(), startTime), this.interval, intent);
                this.scheduled = true;
            }
        }

        private synchronized void schedule(SmartSwitchApp app) {
            // -1 is the constructor's sentinel, so an unset interval is logged and the record
            // stays unscheduled.
            if (interval == -1) {
                SSLogger.error(TAG, "Invalid interval for alarm " + this.reason);
            } else {
                AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                this.intent = AlarmController.produceIntent(app, reason);
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(), this.interval, intent);
                this.scheduled = true;
            }
        }
    }

}
