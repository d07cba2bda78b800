package uk.co.lannono.smartswitch.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import uk.co.lannono.android.EmptyBroadcastReceiver;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.helpers.CostHelper;
import uk.co.lannono.smartswitch.core.helpers.PowerHelper;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;
import uk.co.lannono.smartswitch.gui.effects.EffectTabDisplayActivity;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;
import uk.co.lannono.smartswitch.gui.widget.WidgetCostDialog;
import uk.co.lannono.smartswitch.gui.widget.WidgetPowerDialog;

/**
 * Notification management for SmartSwitch, including application state management
 *
 */
public class NotificationHandler
{
    /**
     * All posts and cancels use NOTIFICATION_TAG with one of these ids, so a cancel only matches
     * when both the tag and the id are the same.
     */
    public static final int ONGOING_ID = 666;
    public static final int POWER_ALERT_ID = 668;
    public static final int COST_ALERT_ID = 669;
    public static final int POLICY_UPDATE_ID = 670;
    public static final int C2DM_MESSAGE_ID = 671;
    public static final String NOTIFICATION_TAG = "SmartSwitch";

    /**
     * Records whether this instance has posted the ongoing notification. It is never re-read from
     * the system, so it only stays accurate if every add and cancel goes through
     * addOrRemoveNotifications.
     */
    private boolean showingOngoingNotification = false;
    private SmartSwitchApp app;

    /**
     * Picks the status bar icon through getIconForColour. DEFAULT and any unlisted value give the
     * white icon.
     */
    public static enum NotificationColour
    {
        DEFAULT,
        GREEN,
        ORANGE,
        RED,
        TICK,
        MESSAGE
    }

    public NotificationHandler(SmartSwitchApp app)
    {
        this.app = app;
    }

    /**
     * Posts the ongoing notification only while both the switch and notifications are enabled. The
     * flag check means repeated calls do not repost it. Called from updateNotifications while
     * holding this object's lock.
     */
    public void addOrRemoveNotifications()
    {
        Prefs prefs = PrefsManager.getPrefs();
        boolean enabled = prefs.isSmartSwitchEnabled() && prefs.isNotificationEnabled();

        // Add or remove the ongoing notification
        if ( enabled && (!showingOngoingNotification) )
        {
            // Switch turned on and we're not showing a notification
            Intent notificationIntent = new Intent( app, DashboardActivity.class);
            addOngoingNotification(app, notificationIntent);
            showingOngoingNotification = true;
        }
        else if ( !enabled && showingOngoingNotification )
        {
            // Switch turned off and we're showing a notification
            cancelOngoingNotification(app);
            // Turning off also clears the power, cost and policy alerts, so none of them is left
            // behind without the ongoing notification.
            cancelNotification(app, POWER_ALERT_ID);
            cancelNotification(app, COST_ALERT_ID);
            cancelNotification(app, POLICY_UPDATE_ID);
            showingOngoingNotification = false;
        }
    }

    /**
     * Add an ongoing notification to the notification bar. It will not be removeable by the user.
     * The icon displayed will be white and the message will be "SmartSwitch is enabled".
     * @param context
     * @param pendingIntent
     */
    private static void addOngoingNotification( Context context, Intent pendingIntent )
    {
        NotificationManager myNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence tickerText = "SmartSwitch";
        // A fixed zero timestamp, so each repost under ONGOING_ID carries the same time instead of
        // the time of the latest update.
        long when = 0;
        CharSequence contentTitle = "SmartSwitch";
        CharSequence contentText = "SmartSwitch is enabled";

        // The application context must be a SmartSwitchApp, or this cast throws.
        SmartSwitchApp app = (SmartSwitchApp)context.getApplicationContext();
        int idle_icon = getIconForColour(app, NotificationColour.DEFAULT);

        Notification notification = new Notification(idle_icon, tickerText, when);
        // Ongoing and no-clear keep the user from dismissing it. Only-alert-once stops the ticker
        // from firing again each time updateNotifications reposts under the same id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // Request code 0 with no flags. The platform matches PendingIntents by intent, so intents
        // that differ only in extras share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pendingIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Same tag and id each time, so this replaces the current ongoing notification rather than
        // adding a second one.
        myNM.notify(NOTIFICATION_TAG, ONGOING_ID, notification);
    }

    /**
     * Add an ongoing notification to the notification bar. It will not be removeable by the user.
     * @param message The message to be displayed.
     * @param pendingIntent
     */
    public static void addOngoingNotification( SmartSwitchApp app, String message, NotificationColour colour,
                                               Intent pendingIntent )
    {
        NotificationManager myNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence tickerText = "SmartSwitch";
        long when = 0;
        CharSequence contentTitle = "SmartSwitch";
        CharSequence contentText = message;

        int idle_icon = getIconForColour(app, colour);

        Notification notification = new Notification(idle_icon, tickerText, when);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        PendingIntent contentIntent = PendingIntent.getActivity(app, 0, pendingIntent, 0);
        notification.setLatestEventInfo(app, contentTitle, contentText, contentIntent);

        // Shares ONGOING_ID with the default version, so a status message and the plain "enabled"
        // text replace each other in one slot.
        myNM.notify(NOTIFICATION_TAG, ONGOING_ID, notification);
    }

    /**
     * Add a transient notification to the notification bar.
     * @param id       The id for this notification
     * @param message  The message to be displayed
     * @param pendingIntent
     */
    public static void sendNotification( SmartSwitchApp app, int id, String message, NotificationColour colour,
                                 Intent pendingIntent )
    {
        // Only display notification if prefs say so.
        Prefs prefs = PrefsManager.getPrefs();
        // Checks only the notification pref, not whether SmartSwitch is enabled. When the pref is
        // off the call does nothing at all.
        if (prefs.isNotificationEnabled())
        {
            NotificationManager myNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence tickerText = "SmartSwitch Alert";
            long when = System.currentTimeMillis();
            CharSequence contentTitle = "SmartSwitch";
            CharSequence contentText = message;

            int idle_icon = getIconForColour(app, colour);

            Notification notification = new Notification(idle_icon, tickerText, when);
            // Removed when tapped. Unlike the ongoing notification, it sounds and vibrates each
            // time it is posted.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            PendingIntent contentIntent = PendingIntent.getActivity(app, 0, pendingIntent, 0);
            notification.setLatestEventInfo(app, contentTitle, contentText, contentIntent);

            // Reusing an id replaces the earlier alert with that id, so there is at most one alert
            // per id.
            myNM.notify(NOTIFICATION_TAG, id, notification);
        }
    }

    /**
     * Add a transient notification to the notification bar.
     * @param id
     * @param colour
     * @param title
     * @param message
     */
    public static void sendNotification( SmartSwitchApp app, int id, NotificationColour colour,
                                         String title, String message )
    {
        // No target given
        sendNotification( app, id, colour, title, message, null);
    }

    /*
     * Send a notification, given a title and message text, with an intent for what to
     * do when the user clicks on the notification.
     *
     * If the intent is null, it will be fired on an empty receiver that will do nothing.
     * Otherwise, an activity will be launched.
     */


    /**
     * Add a transient notification to the notification bar.
     * @param app
     * @param id
     * @param colour
     * @param title
     * @param message
     * @param targetIntent - the target receiver or activity for this notification, or null if
     * no action is required.
     */
    public static void sendNotification( SmartSwitchApp app, int id, NotificationColour colour,
                                         String title, String message, Intent targetIntent )
    {
        // Only display notification if prefs say so.
        if (PrefsManager.getPrefs().isNotificationEnabled())
        {
            NotificationManager myNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            final long when = System.currentTimeMillis();

            int idle_icon = getIconForColour(app, colour);

            // The title also serves as the ticker text.
            Notification notification = new Notification(idle_icon, title, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            PendingIntent contentIntent;

            if (targetIntent == null)
            {
                // Launch an empty receiver if there's nothing else to do
                targetIntent = new Intent(app, EmptyBroadcastReceiver.class);
                // With no target, the tap is sent to a receiver that does nothing. Because of
                // auto-cancel, the tap then just dismisses the alert.
                contentIntent = PendingIntent.getBroadcast(app, 0, targetIntent, 0);
            }
            else
            {
                // Start the given activity
                contentIntent = PendingIntent.getActivity(app, 0, targetIntent, 0);
            }

            notification.setLatestEventInfo(app, title, message, contentIntent);

            myNM.notify(NOTIFICATION_TAG, id, notification);
        }
    }

    /**
     * Cancel a notification by id.
     * @param context
     * @param id
     */
    public static void cancelNotification(Context context, int id)
    {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(NOTIFICATION_TAG, id);
    }

    /**
     * Cancel the "on-going" status bar notification.
     * @param context
     */
    public static void cancelOngoingNotification(Context context)
    {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(NOTIFICATION_TAG, ONGOING_ID);
    }

    /**
     * Pick the notification icon for the given colour, using the HTC Sense variants when
     * running on HTC Sense.
     */
    private static int getIconForColour(SmartSwitchApp app, NotificationColour colour)
    {
        // Checked on every call, so the icon set follows whatever the input manager reports at
        // that moment.
        boolean foundHTCSense = app.getInputManager().isHTCSense();

        // Every branch below overwrites this starting value.
        int idle_icon = R.drawable.notif_white_38; // So visible on white things

        if (foundHTCSense)
        {
            switch ( colour )
            {
                case GREEN:
                    idle_icon = R.drawable.notif_htcs_green_38;
                    break;
                case ORANGE:
                    idle_icon = R.drawable.notif_htcs_orange_38;
                    break;
                case RED:
                    idle_icon = R.drawable.notif_htcs_red_38;
                    break;
                case TICK:
                    idle_icon = R.drawable.notif_htcs_tick_38;
                    break;
                case MESSAGE:
                    idle_icon = R.drawable.notif_htcs_msg_38;
                    break;
                case DEFAULT:
                default:
                    idle_icon = R.drawable.notif_htcs_white_38; // So visible on white things
                    break;
            }
        }
        else
        {
            switch ( colour )
            {
                case GREEN:
                    idle_icon = R.drawable.notif_green_38;
                    break;
                case ORANGE:
                    idle_icon = R.drawable.notif_orange_38;
                    break;
                case RED:
                    idle_icon = R.drawable.notif_red_38;
                    break;
                case TICK:
                    idle_icon = R.drawable.notif_tick_38;
                    break;
                case MESSAGE:
                    idle_icon = R.drawable.notif_msg_38;
                    break;
                case DEFAULT:
                default:
                    idle_icon = R.drawable.notif_white_38; // So visible on white things
                    break;
            }
        }

        return idle_icon;
    }

    /**
     * Send a notification that new policies have been updated in some way
     */
    public synchronized void sendPolicyUpdateNotification()
    {
        Prefs prefs = PrefsManager.getPrefs();
        boolean notifEnabled = prefs.isNotificationEnabled();

        // sendNotification checks the same pref again, so this outer check only avoids building
        // the intent.
        if (notifEnabled)
        {
            Intent notificationIntent = new Intent(app, EffectTabDisplayActivity.class);
            // Tab 0 is the tab that EffectTabDisplayActivity opens on.
            notificationIntent.putExtra("tabIndex", 0);

            // Show a tick icon in the status bar
            sendNotification(app, POLICY_UPDATE_ID, "Policies updated", NotificationHandler.NotificationColour.TICK,
                             notificationIntent);
        }
    }

    /**
     * Notification updater, to decide which notifications should be shown in the status
     * bar item and update them. This should be called when the list of policies changes and
     * preferences are altered.
     */
    public synchronized void updateNotifications()
    {
        // Synchronized so that the ongoing notification state and the alerts are not changed
        // by two callers at once, which could leave them in odd, cyclic states.

        Prefs prefs = PrefsManager.getPrefs();
        boolean ssEnabled = prefs.isSmartSwitchEnabled();
        boolean notifEnabled = prefs.isNotificationEnabled();

        // This also displays a notification to say it is on, so will catch some of after the prefs
        // change to turn it on/off.
        // *This* is why we are protecting this with a mutex

        addOrRemoveNotifications();

        // Cost and power status is only folded into the ongoing notification while that
        // notification is showing. If the switch or notifications are off, nothing else is posted.
        if ((ssEnabled)&&(notifEnabled)&&(showingOngoingNotification))
        {
            // It could be that the power or cost warnings are *no longer* appropriate, or *should*
            // be displayed. The ongoingNoification implies that whatever the user wants is showing,
            // so we can check the status. This updates periodically, so we need to keep it accurate.

            CostHelper costHelper = new CostHelper(app);
            PowerHelper powerHelper = new PowerHelper(app);

            boolean foundAmber = false;
            boolean foundRed   = false;
            boolean foundGreen = false;

            String costAlertString = null;
            boolean cost_important = false;

            // If we need to, generate a message to pass back for the notification bar
            if (prefs.isCostProfileExpired() && !prefs.isCostProfileExpiryNotifShown())
            {
                Intent notificationIntent = new Intent(app, ChooseCostMethodActivity.class);

                // The flag is set before sending, so the expiry alert goes out once. Later passes
                // take the else branch and report the normal cost status again.
                prefs.setCostProfileExpiryNotifShown(true);

                sendNotification(app, COST_ALERT_ID, "Cost profile complete - click to reconfigure",
                                 NotificationHandler.NotificationColour.TICK, notificationIntent);
            }
            else
            {
                if (prefs.getCostMgmtMode() == CostManagementConstants.COST_MODE_LIMITED)
                {
                    // Uses the helper's cached result, since this method runs periodically.
                    CostHelper.CostTargetExpectedResult status = costHelper.getResultWithCaching(20000L);

                    // Any status not listed leaves costAlertString null, so cost adds nothing to
                    // the message or colour.
                    switch (status)
                    {
                        case SUCCESS:
                            costAlertString = "Costs OK";
                            foundGreen = true;
                            break;
                        case WARN_LOW:
                            costAlertString = "Costs Warning";
                            foundAmber = true;
                            cost_important = true;
                            break;
                        case WARN_HIGH:
                            costAlertString = "Costs Critical";
                            foundAmber = true;
                            cost_important = true;
                            break;
                        case FAILURE:
                            costAlertString = "Costs Exceeded";
                            foundRed = true;
                            cost_important = true;
                            break;
                        default:
                            break;
                    }
                }
            }

            String powerAlertString = null;
            boolean power_important = false;

            // If we need to, generate a message to pass back for the notification bar
            if (prefs.isPowerProfileExpired() && !prefs.isPowerProfileExpiryNotifShown())
            {
                Intent notificationIntent = new Intent(app, ChoosePowerMethodActivity.class);

                // Shown once, like the cost expiry alert. On this pass powerAlertString stays
                // null.
                prefs.setPowerProfileExpiryNotifShown(true);

                sendNotification(app, POWER_ALERT_ID, "Power profile complete - click to reconfigure",
                                 NotificationHandler.NotificationColour.TICK, notificationIntent);
            }
            else
            {
                if (prefs.getPowerMgmtMode() == PowerManagementConstants.POWER_MODE_LIMITED)
                {
                    // Same caching as the cost check.
                    PowerHelper.PowerTargetExpectedResult status = powerHelper.getResultWithCaching(20000L);

                    switch (status)
                    {
                    case SUCCESS:
                        powerAlertString = "Power Use OK";
                        foundGreen = true;
                        break;
                    case WARN_LOW:
                        powerAlertString = "Power Warning";
                        foundAmber = true;
                        power_important = true;
                        break;
                    case WARN_HIGH:
                        powerAlertString = "Power Critical";
                        foundAmber = true;
                        power_important = true;
                        break;
                    case FAILURE:
                        powerAlertString = "Power Use Too High";
                        foundRed = true;
                        power_important = true;
                        break;
                    default:
                        break;
                    }
                }
            }

            // Both strings are null when neither mode is limited, when the statuses fell to
            // default, or when an expiry alert was sent on this pass. In that case the ongoing
            // notification goes back to the default text.
            if ((powerAlertString == null)&&(costAlertString == null))
            {
                // Nothing is showing a warning, so set the ongoing notification back to the
                // default "enabled" state.

                Intent notificationIntent = new Intent( app, DashboardActivity.class);


                // Default (white) icon
                NotificationHandler.addOngoingNotification(app, notificationIntent);
            }
            else
            {
                String newMessage;
                Intent notificationIntent;

                if (powerAlertString == null)
                {
                    // Only a cost message
                    newMessage = costAlertString;
                    notificationIntent = WidgetCostDialog.getViewCostInfoIntent(app);
                }
                else
                {
                    if (costAlertString == null)
                    {
                        // Only a power message
                        newMessage = powerAlertString;
                        notificationIntent = WidgetPowerDialog.getViewPowerInfoIntent(app);
                    }
                    else
                    {
                        // Tap can show either
                        newMessage = costAlertString + ", " + powerAlertString;

                        // A tap opens the info for whichever side alone is warning or failing. For
                        // example, "Costs OK, Power Critical" opens the power info. If both or
                        // neither are important, it opens the dashboard.
                        if ((cost_important)&&(!power_important))
                        {
                            notificationIntent = WidgetCostDialog.getViewCostInfoIntent(app);
                        }
                        else
                        {
                            if ((power_important)&&(!cost_important))
                            {
                                notificationIntent = WidgetPowerDialog.getViewPowerInfoIntent(app);
                            }
                            else
                            {
                                // Dashboard handles this: it will show both ideally.
                                notificationIntent = new Intent(app, DashboardActivity.class);
                            }
                        }
                    }
                }

                // Worst status wins: red, then amber, then green. For example, "Costs OK, Power
                // Use Too High" shows RED.
                NotificationHandler.NotificationColour colour;

                if (foundRed)
                {
                    colour = NotificationColour.RED;
                }
                else if (foundAmber)
                {
                    colour = NotificationColour.ORANGE;
                }
                else if (foundGreen)
                {
                    colour = NotificationColour.GREEN;
                }
                else
                {
                    colour = NotificationColour.DEFAULT;
                }

                // Show the cost/power status in the ongoing notification
                NotificationHandler.addOngoingNotification(app, newMessage, colour, notificationIntent);
            }
        }
    }
}
