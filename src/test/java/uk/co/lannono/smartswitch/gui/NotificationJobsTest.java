/*
 * Checks the status bar notifications and the desktop widget, driven by the app's
 * NOTIFICATION_UPDATE alarm, the settings broadcast and Profiles' managed power and cost settings.
 * Notifications are looked up on the shadowed manager by NotificationHandler's tag and ID, where
 * null means none is shown. tapTarget reads which activity a tap would open. The app is idled
 * before each test, so the first ongoing notification is already posted.
 */
package uk.co.lannono.smartswitch.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.helpers.Profiles;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;
import uk.co.lannono.smartswitch.gui.widget.AdvancedViewCostInfoDialog1;
import uk.co.lannono.smartswitch.gui.widget.AdvancedViewPowerInfoDialog1;
import uk.co.lannono.smartswitch.gui.widget.DesktopWidget;

/**
 * J15: the status bar notifications, updated on the app's NOTIFICATION_UPDATE alarm and when the
 * app reacts to the settings broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest
{
	private NotificationManager notifications;

	@Before
	public void startApp()
	{
		Host.idle();
		notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void ongoingNotificationFollowsPreferencesAndManagedResults() throws Exception
	{
		// With nothing managed, the ongoing notification uses the white icon, stays ongoing and
		// opens the dashboard.
		Notification ongoing = posted(NotificationHandler.ONGOING_ID);
		assertEquals("SmartSwitch is enabled", shadowOf(ongoing).getContentText());
		assertEquals(R.drawable.notif_white_38, ongoing.icon);
		assertEquals(Notification.FLAG_ONGOING_EVENT, ongoing.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(DashboardActivity.class.getName(), tapTarget(ongoing));

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Host.app());
		settings.edit().putBoolean("notificationsEnabled", false).commit();
		// Turning notificationsEnabled off takes effect at the next alarm, which removes the
		// ongoing notification.
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		assertNull(posted(NotificationHandler.ONGOING_ID));

		settings.edit().putBoolean("notificationsEnabled", true).commit();
		// With only cost managed, the text, red icon and tap target all come from the cost side.
		Profiles.managedCost(100, 150, 1, 9);
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		ongoing = posted(NotificationHandler.ONGOING_ID);
		assertEquals("Costs Exceeded", shadowOf(ongoing).getContentText());
		assertEquals(R.drawable.notif_red_38, ongoing.icon);
		assertEquals(AdvancedViewCostInfoDialog1.class.getName(), tapTarget(ongoing));

		// Both managed: the worse status sets the colour, and the tap opens the side that warns.
		Profiles.battery(50);
		Profiles.managedPower(10, 5, 12);
		Profiles.managedCost(100, 5, 1, 9);
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		ongoing = posted(NotificationHandler.ONGOING_ID);
		assertEquals("Costs OK, Power Critical", shadowOf(ongoing).getContentText());
		assertEquals(R.drawable.notif_orange_38, ongoing.icon);
		assertEquals(AdvancedViewPowerInfoDialog1.class.getName(), tapTarget(ongoing));

		// Turning SmartSwitch off acts through the broadcast alone, with no alarm, and removes the
		// ongoing notification.
		settings.edit().putBoolean("smartswitchEnabled", false).commit();
		Host.app().sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		Host.idle();
		assertNull(posted(NotificationHandler.ONGOING_ID));
	}

	@Test
	public void expiredProfileIsHandledByTheWidgetAndNotifiedOnce() throws Exception
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
		// A widget instance must exist for the app to render its power text into.
		int id = shadowOf(widgets).createWidget(DesktopWidget.class, R.layout.widget);
		Profiles.battery(50);
		// With these values the widget reports the power aim as met once fireChangeEvent makes it
		// redraw.
		Profiles.managedPower(10, -0.01, 1);
		Host.app().fireChangeEvent();
		Host.idle();
		TextView aim = (TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_power_text);
		assertEquals("Success!", aim.getText().toString());

		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		Notification complete = posted(NotificationHandler.POWER_ALERT_ID);
		assertEquals("Power profile complete - click to reconfigure", shadowOf(complete).getContentText());
		assertEquals(R.drawable.notif_tick_38, complete.icon);
		assertEquals(ChoosePowerMethodActivity.class.getName(), tapTarget(complete));

		// After the alert is cancelled, the next alarm does not post it again, so completion is
		// notified only once.
		NotificationHandler.cancelNotification(Host.app(), NotificationHandler.POWER_ALERT_ID);
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		assertNull(posted(NotificationHandler.POWER_ALERT_ID));
	}

	private Notification posted(int id)
	{
		return shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_TAG, id);
	}

	private static String tapTarget(Notification notification)
	{
		// The pending intent's saved Intent names the activity class that a tap opens.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}
}
