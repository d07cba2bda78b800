/*
 * Places the home-screen widget through the shadow AppWidgetManager and checks what it draws
 * across enable and disable broadcasts and cost-mode changes, and which activity each of its
 * buttons starts; the other tests walk the cost and power dialogs through their info pages. Each
 * navigation step reads from a shadow the intent that the previous activity or PendingIntent
 * started and builds that activity with Host.start, so every page is a fresh activity. Profiles
 * and PrefsManager set the cost and power state beforehand. Helpers read texts, drawable resource
 * ids and a pixel of a drawn progress bar, and flings go straight to onFling.
 */
package uk.co.lannono.smartswitch.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.helpers.Profiles;
import uk.co.lannono.smartswitch.core.history.battery.BatteryEvent;
import uk.co.lannono.smartswitch.gui.DashboardActivity;
import uk.co.lannono.smartswitch.gui.NotificationHandler;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;
import uk.co.lannono.smartswitch.gui.costwizard.MinimalCostConclusionActivity;

/**
 * J13, the home-screen widget placed through the host's AppWidgetManager, and J14, the cost and
 * power dialogs it opens with their info pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest
{
	@Before
	public void startApp()
	{
		Host.idle();
	}

	@Test
	public void widgetDrawsStateAndItsButtonsOpenDialogWizardOrDashboard() throws Exception
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
		// The shadow inflates R.layout.widget for the new id; getViewFor(id) later returns what
		// the widget's updates applied to it.
		int id = shadowOf(widgets).createWidget(DesktopWidget.class, R.layout.widget);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// commit writes synchronously, so the update broadcast below already reads the disabled
		// flag.
		settings.edit().putBoolean("smartswitchEnabled", false).commit();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(Host.app(), DesktopWidget.class);
		// The ids extra names this widget as the one the update must redraw.
		Host.app().sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		Host.idle();
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_disabled_text).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_cost_text).getVisibility());
		assertEquals(R.drawable.widget_money_gbp_disabled, image(widget, R.id.widget_cost_image));
		assertEquals(R.drawable.widget_bat_disabled, image(widget, R.id.widget_power_image));

		// Enabled again with a managed cost profile on track: the settings broadcast re-evaluates
		// policy, and the re-evaluation's change event redraws the widget.
		settings.edit().putBoolean("smartswitchEnabled", true).commit();
		// The first number shows up as the "100 MB" cost text; the cost dialog test shows the
		// second as the actual total.
		Profiles.managedCost(100, 5, 1, 9);
		Host.app().sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		Host.idle();
		// The view is fetched again after each broadcast rather than reusing the earlier
		// reference.
		widget = shadowOf(widgets).getViewFor(id);
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_disabled_text).getVisibility());
		assertEquals("100 MB", text(widget, R.id.widget_cost_text));
		assertEquals(R.drawable.widget_money_gbp, image(widget, R.id.widget_cost_image));
		assertEquals(R.drawable.widget_ind_green_r, image(widget, R.id.widget_cost_indicator));
		// The power side shows an em dash and a grey indicator while the cost side is on track.
		assertEquals("\u2014", text(widget, R.id.widget_power_text));
		assertEquals(R.drawable.widget_ind_grey_c, image(widget, R.id.widget_power_indicator));
		assertEquals(R.drawable.widget_bat, image(widget, R.id.widget_power_image));

		// A managed cost profile sends the cost button to WidgetCostDialog; once the mode is
		// unmanaged the same button opens the cost wizard, and the indicator turns grey.
		assertEquals(WidgetCostDialog.class.getName(), click(widgets, id, R.id.widget_cost_btn));
		PrefsManager.getPrefs().setCostMgmtMode(CostManagementConstants.COST_MODE_UNMANAGED);
		assertEquals(ChooseCostMethodActivity.class.getName(), click(widgets, id, R.id.widget_cost_btn));
		assertEquals(R.drawable.widget_ind_grey_r, image(shadowOf(widgets).getViewFor(id), R.id.widget_cost_indicator));
		assertEquals(DashboardActivity.class.getName(), click(widgets, id, R.id.widget_settings_btn));

		// Unticked in Settings, which sends the same broadcast: the widget shows it at once.
		settings.edit().putBoolean("smartswitchEnabled", false).commit();
		Host.app().sendBroadcast(new Intent("SmartSwitch_Enabled_State_Changed"));
		Host.idle();
		assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_disabled_text).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void costDialogDisablesShowsPagedInfoAndReconfigures() throws Exception
	{
		// An actual 20 MB against a 100 MB aim gives the high-rate warning on page 1.
		Profiles.managedCost(100, 20, 1, 9);
		Activity dialog = Host.start(WidgetCostDialog.class);
		// Viewing info finishes the dialog and starts the first page; each page below is built
		// from the intent its predecessor sent.
		dialog.findViewById(R.id.btn_view_info).performClick();
		assertTrue(dialog.isFinishing());
		Activity page = Host.start(next(dialog), AdvancedViewCostInfoDialog1.class);
		assertEquals("1/3", text(page, R.id.page_text));
		assertEquals("Rate Too High!\nReduce Your Usage", text(page, R.id.expected_text));
		assertEquals(AbstractAdvancedInfoDialog.WARN_HIGH_TEXT_COL, ((TextView) page.findViewById(R.id.expected_text)).getCurrentTextColor());
		// barColour reads drawn pixels, which is why this test runs in native graphics mode.
		assertEquals(AbstractAdvancedInfoDialog.WARN_HIGH_BAR_COL, barColour(page, R.id.dataProgBar));

		page.findViewById(R.id.btn_next).performClick();
		page = Host.start(next(page), AdvancedViewCostInfoDialog2.class);
		assertEquals("100 MB", text(page, R.id.aim_total_text));
		assertEquals("20 MB", text(page, R.id.actual_total_text));
		assertEquals(AbstractAdvancedInfoDialog.WARN_HIGH_TEXT_COL, ((TextView) page.findViewById(R.id.actual_total_text)).getCurrentTextColor());
		// A leftward fling moves forward: page 2 with -250 goes to page 3, and page 3 with +250
		// back to 2.
		fling((AbstractAdvancedInfoDialog) page, -250);
		page = Host.start(next(page), AdvancedViewCostInfoDialog3.class);
		assertEquals("3/3", text(page, R.id.page_text));
		fling((AbstractAdvancedInfoDialog) page, 250);
		page = Host.start(next(page), AdvancedViewCostInfoDialog2.class);
		page.findViewById(R.id.btn_back).performClick();
		page = Host.start(next(page), AdvancedViewCostInfoDialog1.class);
		// The Close button is found by its label, as no id is used for it.
		labelled(page.getWindow().getDecorView(), "Close").performClick();
		assertTrue(page.isFinishing());

		// A wizard is already open when reconfigure is pressed; both it and the dialog must finish
		// while a fresh wizard is started.
		Activity wizard = Host.start(ChooseCostMethodActivity.class);
		dialog = Host.start(WidgetCostDialog.class);
		dialog.findViewById(R.id.btn_reconfigure).performClick();
		assertTrue(wizard.isFinishing() && dialog.isFinishing());
		assertEquals(ChooseCostMethodActivity.class.getName(), next(dialog).getComponent().getClassName());

		// Fired before disabling, so the posted notification still points at the managed cost's
		// first page for the tap below.
		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		dialog = Host.start(WidgetCostDialog.class);
		dialog.findViewById(R.id.btn_disable).performClick();
		assertEquals(CostManagementConstants.COST_MODE_UNMANAGED, PrefsManager.getPrefs().getCostMgmtMode());
		assertTrue(dialog.isFinishing());
		// The notification keeps its Limited page until its next update; that page closes itself.
		assertTrue(tapOngoingNotification(AdvancedViewCostInfoDialog1.class).isFinishing());

		// Wizard > Minimal > Finish, then 3 MB more: the basic info page counts from the finish.
		long before = System.currentTimeMillis();
		// before is read ahead of the finish and after once the info page is open, so the recorded
		// start lies between them.
		wizard = Host.start(ChooseCostMethodActivity.class);
		// Row 0 is the minimal method, which leads to MinimalCostConclusionActivity.
		Host.choose(wizard, R.id.cost_method_list, 0);
		wizard.findViewById(R.id.wiz_next_button).performClick();
		Host.start(next(wizard), MinimalCostConclusionActivity.class).findViewById(R.id.wiz_finish_button).performClick();
		// Sets the mobile byte count to the current one plus 3 MB, so usage since the finish is
		// exactly 3 MB.
		Profiles.count(TrafficStats.getMobileRxBytes() + 3 * Profiles.MB);
		dialog = Host.start(WidgetCostDialog.class);
		dialog.findViewById(R.id.btn_view_info).performClick();
		ViewGroup rows = (ViewGroup) Host.start(next(dialog), BasicViewCostInfoDialog.class).findViewById(R.id.textLayout);
		long after = System.currentTimeMillis();
		SimpleDateFormat minute = new SimpleDateFormat("MMM d, HH:mm");
		// The start is shown to the minute and the clock may cross a minute between before and
		// after, so either time is accepted; the row text serves as the failure message.
		assertTrue(row(rows, 1), List.of("Started: " + minute.format(before), "Started: " + minute.format(after)).contains(row(rows, 1)));
		assertEquals("Usage: 3 MB", row(rows, 2));
		// The regex strips "Rate: " and " MB/hr", leaving the number.
		double rate = Double.parseDouble(row(rows, 3).replaceAll("Rate: | MB/hr", ""));
		// after - before is at least the elapsed time the page used, so 3 MB over it is a lower
		// bound; HOUR is in milliseconds, as its use with getTime shows, so 500 ms gives 3 ×
		// 3600000 / 500 = 21600 MB/hr.
		assertTrue(row(rows, 3), rate >= 3.0 * Profiles.HOUR / (after - before));
	}

	@Test
	public void powerDialogShowsBasicInfoForMinimalAndPagesForManaged() throws Exception
	{
		// A minimal profile started 20 hours ago at 60%, and a usage record from then: the phone
		// has used 10% in 20 hours since its last charge.
		Profiles.battery(50);
		long start = new Date().getTime() - 20 * Profiles.HOUR;
		Profiles.batteryRecords(new BatteryEvent("", 5, new Date(start), new Date(start), 60, 60));
		Prefs prefs = PrefsManager.getPrefs();
		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_MINIMUM);
		prefs.setPowerStartDate(start);
		prefs.setPowerLevelAtStart(60);

		Activity dialog = Host.start(WidgetPowerDialog.class);
		dialog.findViewById(R.id.btn_view_info).performClick();
		// A minimal power mode opens the basic info page, not the paged one the managed profile
		// below opens.
		Activity info = Host.start(next(dialog), BasicViewPowerInfoDialog.class);
		ViewGroup rows = (ViewGroup) info.findViewById(R.id.textLayout);
		assertEquals("Mode: Minimal", row(rows, 0));
		assertEquals("Usage: 10 %", row(rows, 2));
		assertEquals("Rate: 0.5 %/hr", row(rows, 3));

		Profiles.managedPower(100, 50, 0.5);
		dialog = Host.start(WidgetPowerDialog.class);
		dialog.findViewById(R.id.btn_view_info).performClick();
		Activity page = Host.start(next(dialog), AdvancedViewPowerInfoDialog1.class);
		assertEquals("Power OK", text(page, R.id.expected_text));
		// From page 1 a positive fling wraps round to page 3, and back from 3 leads to 2.
		fling((AbstractAdvancedInfoDialog) page, 250);
		page = Host.start(next(page), AdvancedViewPowerInfoDialog3.class);
		assertEquals("~0.5% per hour", text(page, R.id.min_rate_text));
		assertEquals("0.9% per hour", text(page, R.id.aim_rate_text));
		page.findViewById(R.id.btn_back).performClick();
		page = Host.start(next(page), AdvancedViewPowerInfoDialog2.class);
		assertEquals("50%", text(page, R.id.now_level));

		Host.fire(AlarmReason.NOTIFICATION_UPDATE);
		dialog = Host.start(WidgetPowerDialog.class);
		dialog.findViewById(R.id.btn_disable).performClick();
		assertEquals(PowerManagementConstants.POWER_MODE_UNMANAGED, prefs.getPowerMgmtMode());
		// As with cost, the notification was posted before disabling, and its page finishes itself
		// once the mode is unmanaged.
		assertTrue(tapOngoingNotification(AdvancedViewPowerInfoDialog1.class).isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void powerPageShowsTooFastUseInTheBatteryBar() throws Exception
	{
		// On battery at 50%, with no usage recorded yet and 12%/h used before a managed profile
		// with 5 of 10 hours left: too fast, and the battery bar takes the warning colour.
		Profiles.battery(50);
		Profiles.managedPower(10, 5, 12);
		Activity dialog = Host.start(WidgetPowerDialog.class);
		dialog.findViewById(R.id.btn_view_info).performClick();
		Activity page = Host.start(next(dialog), AdvancedViewPowerInfoDialog1.class);
		assertEquals("Rate Too High!\nReduce Your Usage", text(page, R.id.expected_text));
		assertEquals(AbstractAdvancedInfoDialog.WARN_HIGH_BAR_COL, barColour(page, R.id.batteryProgBar));
	}

	private static int image(View root, int id)
	{
		// The resource id the drawable was created from, so assertions compare R.drawable
		// constants.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id)
	{
		// Searches the whole window, so an id anywhere on the page is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The colour of the bar's filled part, drawn as the screen draws it (its own art is white).
	 */
	private static int barColour(Activity page, int id)
	{
		View bar = page.findViewById(id);
		// The bar is drawn into an ARGB bitmap of its laid-out size; a zero width or height makes
		// createBitmap throw. The pixel at x = 1, mid-height, sits at the left edge where the
		// filled part begins.
		Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shot));
		return shot.getPixel(1, bar.getHeight() / 2);
	}

	private static View labelled(View view, String label)
	{
		// Depth-first search for the first TextView with exactly this text; null when none, which
		// the caller would hit as a NullPointerException.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = labelled(((ViewGroup) view).getChildAt(i), label);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static String row(ViewGroup rows, int index)
	{
		View row = rows.getChildAt(index);
		// Each info row pairs a field and a value: "Usage:" and "3 MB" give "Usage: 3 MB".
		return text(row, R.id.field_text) + " " + text(row, R.id.value_text);
	}

	/**
	 * Taps a button of the placed widget; the host fires its PendingIntent. Returns the activity
	 * the widget then starts.
	 */
	private static String click(AppWidgetManager widgets, int id, int button)
	{
		shadowOf(widgets).getViewFor(id).findViewById(button).performClick();
		Host.idle();
		// getNextStartedActivity takes the intent off the shadow's queue, so each click reads only
		// the activity it started.
		return shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Taps the posted status notification: the host sends its content intent. Returns the page it
	 * opens, which must be of the given type.
	 */
	private static <T extends Activity> T tapOngoingNotification(Class<T> page) throws Exception
	{
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the content intent goes through the shadow, which queues the start read just
		// below.
		shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_TAG, NotificationHandler.ONGOING_ID).contentIntent.send();
		return Host.start(shadowOf(Host.app()).getNextStartedActivity(), page);
	}

	private static Intent next(Activity activity)
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A horizontal fling of dx pixels, handed to the page as its GestureDetector hands it on.
	 */
	private static void fling(AbstractAdvancedInfoDialog page, float dx)
	{
		// Down at (300, 100), up 100 ms later dx pixels across and 10 down; the x velocity of dx ×
		// 10 px/s matches that move, so -250 px gives -2500 px/s, while the y velocity is given as
		// 0.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300 + dx, 110, 0);
		page.onFling(down, up, dx * 10, 0);
	}
}
