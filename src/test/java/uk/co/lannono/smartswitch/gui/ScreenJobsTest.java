/*
 * Drives the app's screens under Robolectric the way a user reaches them. Each test starts from
 * the home dashboard that launch builds from a launcher intent, presses buttons or menu items, and
 * rebuilds whatever activity the press started through Host.start. The helpers click, assertOpens,
 * selectMenu, tap and chooseFromList each perform one user action and then drain pending work with
 * Host.idle, so assertions see the settled state. The settings tests check that what the screen
 * shows and stores matches what Prefs reads, and that toggles reach the core service's applied
 * changes and the ongoing notification.
 */
package uk.co.lannono.smartswitch.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.lannono.android.CurrencyChoiceClass;
import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.Version;
import uk.co.lannono.smartswitch.constants.CostManagementConstants;
import uk.co.lannono.smartswitch.constants.PowerManagementConstants;
import uk.co.lannono.smartswitch.constants.prefs.Prefs;
import uk.co.lannono.smartswitch.constants.prefs.PrefsManager;
import uk.co.lannono.smartswitch.core.CoreServiceConnection;
import uk.co.lannono.smartswitch.core.history.usermessages.UserMessage;
import uk.co.lannono.smartswitch.core.messaging.MessagingDBAdapter;
import uk.co.lannono.smartswitch.gui.cost.CostUsageActivity;
import uk.co.lannono.smartswitch.gui.costwizard.ChooseCostMethodActivity;
import uk.co.lannono.smartswitch.gui.effects.EffectTabDisplayActivity;
import uk.co.lannono.smartswitch.gui.history.HistoryTabDisplayActivity;
import uk.co.lannono.smartswitch.gui.power.PowerUsageTabDisplayActivity;
import uk.co.lannono.smartswitch.gui.powerwizard.ChoosePowerMethodActivity;
import uk.co.lannono.smartswitch.gui.widget.WidgetCostDialog;
import uk.co.lannono.smartswitch.gui.widget.WidgetPowerDialog;

/**
 * J2-J6: the dashboards, the settings screen and the message centre, each reached from the
 * launcher through the intents the app itself sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest
{
	/**
	 * Home dashboard, built fresh before every test; every other screen in these tests is reached
	 * from it.
	 */
	private DashboardActivity home;

	@Before
	public void launch()
	{
		// As on a device, starting an activity the manifest does not declare fails.
		shadowOf(Host.app()).checkActivities(true);
		// Uses the same action, category and package the launcher uses, so the dashboard receives
		// a real launch intent.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
		// setup() takes the activity through create, start and resume, so its buttons and menu
		// exist before the tests press them.
		home = Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();
		// Drains work the dashboard queued while starting, so each test begins from a settled
		// state.
		Host.idle();
	}

	@Test
	public void dashboardOpensItsScreensAboutAndDemoFeatures()
	{
		// Each press must start exactly the named class; assertOpens compares the started intent's
		// component class name.
		assertOpens(home, R.id.home_hbtn_battery, PowerDashboardActivity.class);
		assertOpens(home, R.id.home_hbtn_cost, CostDashboardActivity.class);
		assertOpens(home, R.id.home_hbtn_actions, EffectTabDisplayActivity.class);
		assertOpens(home, R.id.home_hbtn_config, SettingsActivity.class);
		assertOpens(home, R.id.home_hbtn_messages, MessageCentreActivity.class);

		// The info button shows a dialog instead of starting an activity, so the check reads the
		// latest alert dialog.
		home.findViewById(R.id.home_hbtn_info).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About SmartSwitch", shadowOf(about).getTitle());
		// The dialog's view is a WebView, and its shadow keeps the last data loaded into it, which
		// must contain the running version string.
		String text = shadowOf((WebView) shadowOf(about).getView()).getLastLoadData().data;
		assertTrue(text, text.contains("Version: " + Version.getVersionString()));

		// Demo Features is reachable only from the options menu; the activity it starts is rebuilt
		// so that its own buttons can be pressed.
		selectMenu(home, "Demo Features");
		AdminDashboardActivity admin = Host.start(shadowOf(home).getNextStartedActivity(), AdminDashboardActivity.class);
		assertOpens(admin, R.id.home_hbtn_actions, EffectTabDisplayActivity.class);
		assertOpens(admin, R.id.home_hbtn_config, SettingsActivity.class);
		assertOpens(admin, R.id.home_hbtn_history, HistoryDashboardActivity.class);
		// The back button finishes the admin dashboard itself rather than starting another screen.
		admin.findViewById(R.id.dash_back_button).performClick();
		assertTrue(admin.isFinishing());
	}

	@Test
	public void historyDashboardOpensHistoryScreens()
	{
		selectMenu(home, "Demo Features");
		AdminDashboardActivity admin = Host.start(shadowOf(home).getNextStartedActivity(), AdminDashboardActivity.class);
		// The history dashboard is reached only through the admin dashboard, so the demo menu is
		// opened first.
		HistoryDashboardActivity history = Host.start(click(admin, R.id.home_hbtn_history), HistoryDashboardActivity.class);
		assertOpens(history, R.id.home_hbtn_bathist, HistoryTabDisplayActivity.class);
		assertOpens(history, R.id.home_hbtn_calc, PowerUsageTabDisplayActivity.class);
		assertOpens(history, R.id.home_hbtn_costhist, CostUsageActivity.class);
		history.findViewById(R.id.dash_back_button).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void powerAndCostDashboardsShowInfoForTheModeAndRestartTheWizard()
	{
		// A fresh install is enabled and unmanaged: no profile to view.
		assertInfoButton(Host.start(click(home, R.id.home_hbtn_battery), PowerDashboardActivity.class), false, R.string.btn_info_noconfig);
		assertInfoButton(Host.start(click(home, R.id.home_hbtn_cost), CostDashboardActivity.class), false, R.string.btn_info_noconfig);

		Prefs prefs = PrefsManager.getPrefs();
		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_LIMITED);
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_MINIMUM);
		// The modes are set before the dashboards are opened again, so the rebuilt dashboards show
		// each mode's info button enabled.
		PowerDashboardActivity power = Host.start(click(home, R.id.home_hbtn_battery), PowerDashboardActivity.class);
		CostDashboardActivity cost = Host.start(click(home, R.id.home_hbtn_cost), CostDashboardActivity.class);
		assertInfoButton(power, true, R.string.btn_power_info);
		assertInfoButton(cost, true, R.string.btn_cost_info);
		// filterEquals compares action, data, type, class, package and categories but not extras,
		// so this checks the screen the info button opens.
		assertTrue(click(power, R.id.viewInfoButton).filterEquals(WidgetPowerDialog.getViewPowerInfoIntent(power)));
		assertTrue(click(cost, R.id.viewInfoButton).filterEquals(WidgetCostDialog.getViewCostInfoIntent(cost)));

		// Each Wizard button ends the wizard that is open and starts its own first step.
		Activity powerWizard = Host.start(click(power, R.id.home_hbtn_wizard), ChoosePowerMethodActivity.class);
		Activity costWizard = Host.start(click(cost, R.id.home_hbtn_wizard), ChooseCostMethodActivity.class);
		// Opening the cost wizard finishes the power wizard step that is open, while the cost step
		// just started stays open.
		assertTrue(powerWizard.isFinishing());
		assertFalse(costWizard.isFinishing());
		// Pressing the power Wizard button again shows the swap in the other direction: the cost
		// step is now finished.
		Host.start(click(power, R.id.home_hbtn_wizard), ChoosePowerMethodActivity.class);
		assertTrue(costWizard.isFinishing());
		// Starting a wizard never finishes the dashboards themselves.
		assertFalse(power.isFinishing() || cost.isFinishing());
	}

	@Test
	public void infoButtonsAreOffWhileTheAppIsDisabled()
	{
		Prefs prefs = PrefsManager.getPrefs();
		prefs.setPowerMgmtMode(PowerManagementConstants.POWER_MODE_MINIMUM);
		prefs.setCostMgmtMode(CostManagementConstants.COST_MODE_LIMITED);
		// Writes the enabled flag directly into the default shared preferences under the key the
		// settings screen uses, bypassing Prefs.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("smartswitchEnabled", false).commit();
		// Even with the minimum and limited modes set, a disabled app shows both info buttons
		// disabled with the no-config text.
		assertInfoButton(Host.start(click(home, R.id.home_hbtn_battery), PowerDashboardActivity.class), false, R.string.btn_info_noconfig);
		assertInfoButton(Host.start(click(home, R.id.home_hbtn_cost), CostDashboardActivity.class), false, R.string.btn_info_noconfig);
	}

	@Test
	public void settingsEnabledSwitchStopsAndStartsTheCore() throws Exception
	{
		CoreServiceConnection core = Host.app().getCoreServiceConnection();
		// Demo policies give the core something to apply, so disabling has changes to remove and
		// an ongoing notification to cancel.
		core.restoreDemoPolicies();
		Host.idle();
		assertFalse(core.getAppliedChanges().isEmpty());
		assertNotNull(ongoingNotification());

		SettingsActivity settings = Host.start(click(home, R.id.home_hbtn_config), SettingsActivity.class);
		// The APN preference is kept across the toggles to show that its enabled state follows the
		// master switch.
		Preference apn = settings.findPreference("apnChangeEnabled");
		assertTrue(apn.isEnabled());

		// Tapping the row flips the checkbox. Turning the app off must empty the applied changes,
		// cancel the ongoing notification and disable dependent settings.
		tap(settings, "smartswitchEnabled");
		assertFalse(PrefsManager.getPrefs().isSmartSwitchEnabled());
		assertEquals(new ArrayList<Object>(), core.getAppliedChanges());
		assertNull(ongoingNotification());
		assertFalse(apn.isEnabled());

		// Tapping again brings everything back, which shows the core is started again and not left
		// stopped.
		tap(settings, "smartswitchEnabled");
		assertTrue(PrefsManager.getPrefs().isSmartSwitchEnabled());
		assertFalse(core.getAppliedChanges().isEmpty());
		assertNotNull(ongoingNotification());
		assertTrue(apn.isEnabled());
	}

	@Test
	public void settingsShowAndStoreWhatPrefsReads()
	{
		SettingsActivity settings = Host.start(click(home, R.id.home_hbtn_config), SettingsActivity.class);
		Prefs prefs = PrefsManager.getPrefs();
		// keys and read are parallel arrays: read[i] is the Prefs getter for keys[i], so both must
		// be extended together.
		String[] keys = { "smartswitchEnabled", "notificationsEnabled", "toastsEnabled", "policyInfluenceEnabled", "firewallAllowed", "apnChangeEnabled" };
		boolean[] read = { prefs.isSmartSwitchEnabled(), prefs.isNotificationEnabled(), prefs.isToastsEnabled(),
				prefs.isPolicyInfluenceEnabled(), prefs.isFirewallAllowed(), prefs.isAPNChangeAllowed() };
		for (int i = 0; i < keys.length; i++)
		{
			assertEquals(keys[i], read[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
		}
		List<String> titles = new ArrayList<String>();
		// Only the top-level entries of the screen are counted; the expected list is the four
		// category titles in display order.
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
		{
			titles.add(settings.getPreferenceScreen().getPreference(i).getTitle().toString());
		}
		assertEquals(List.of("SmartSwitch", "Data", "User Interface", "Policy"), titles);

		// Each tap flips a checkbox from its default, and once the work is drained Prefs must read
		// the new value.
		tap(settings, "notificationsEnabled");
		tap(settings, "toastsEnabled");
		assertFalse(prefs.isNotificationEnabled());
		assertFalse(prefs.isToastsEnabled());

		// chooseFromList opens each list preference's dialog and picks an entry by position: index
		// 1 of the currency list maps to the second CurrencyChoice constant, and index 1 of the
		// comms list maps to MQTT.
		chooseFromList(settings, "currencyChoiceIndex", 1);
		chooseFromList(settings, "commsMechanism", 1);
		chooseFromList(settings, "loggingLevel", 4);
		assertEquals(CurrencyChoiceClass.CurrencyChoice.values()[1], prefs.getCurrencyChoice());
		assertEquals("MQTT", prefs.getCommsMechanism());
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// The logging level is stored as an int: list position 4 must store Log.ERROR.
		assertEquals(Log.ERROR, stored.getInt("loggingLevel", 0));

		// Tapping an edit-text preference opens its dialog; the text is typed into its EditText
		// and then confirmed with the positive button.
		tap(settings, "policyRegServerURL");
		((EditTextPreference) settings.findPreference("policyRegServerURL")).getEditText().setText("http://127.0.0.1/reg");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive click is processed on the main looper, so the looper is drained before
		// Prefs is read.
		Host.idle();
		assertEquals("http://127.0.0.1/reg", prefs.getPolicyRegistrationURL());
	}

	@Test
	public void policyInfluenceSwitchReevaluatesPolicy() throws Exception
	{
		CoreServiceConnection core = Host.app().getCoreServiceConnection();
		core.restoreDemoPolicies();
		Host.idle();
		// The number of demo changes is kept so that re-enabling can be checked to restore exactly
		// as many.
		int applied = core.getAppliedChanges().size();
		assertTrue(applied > 0);
		SettingsActivity settings = Host.start(click(home, R.id.home_hbtn_config), SettingsActivity.class);
		// Turning policy influence off withdraws every applied change; turning it back on
		// re-evaluates and restores the same number.
		tap(settings, "policyInfluenceEnabled");
		assertEquals(new ArrayList<Object>(), core.getAppliedChanges());
		tap(settings, "policyInfluenceEnabled");
		assertEquals(applied, core.getAppliedChanges().size());
	}

	@Test
	public void settingsMenuResetsRoamingAndRegistersMessaging() throws Exception
	{
		SettingsActivity settings = Host.start(click(home, R.id.home_hbtn_config), SettingsActivity.class);
		// Roaming is forced on first so that the menu item has something to reset.
		PrefsManager.getPrefs().setDeviceIsRoaming(true);
		selectMenu(settings, "Reset Roaming Detection");
		assertFalse(PrefsManager.getPrefs().isDeviceRoaming());

		// Registration runs on its own thread and asks the C2DM service (not the app's) to register.
		List<Intent> asked = selectMenu(settings, "Register Messaging");
		// Polls, bounded, until the list of intents holds the request, because the request is sent
		// from a thread of its own.
		Host.waitFor("the registration request", () -> !asked.isEmpty(), asked);
		// Exactly one request is expected; a repeated registration would fail here.
		assertEquals(1, asked.size());
		assertEquals("com.google.android.c2dm.intent.REGISTER", asked.get(0).getAction());
	}

	@Test
	public void messageCentreListsNewestFirstAndClears() throws Exception
	{
		// The database as an install at schema 5 left it; the store's next open upgrades it.
		MessagingDBAdapter store = Host.app().getMessagingAdapter();
		// The store is closed so the file can be opened directly and reshaped without the adapter
		// holding it.
		store.close();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("smartSwitch").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Drops the current tables, recreates hardwareStates in the older layout and then stamps
		// version 5, so the next open runs the upgrade path.
		old.execSQL("drop table userMessages");
		old.execSQL("drop table hardwareStates");
		old.execSQL("create table hardwareStates (rowid integer primary key autoincrement, type integer not null, "
				+ "description text not null, startTime integer not null, endTime integer not null)");
		old.setVersion(5);
		old.close();

		long now = System.currentTimeMillis();
		// Reopening the store triggers the upgrade, and the records inserted afterwards must land
		// in the upgraded tables.
		store.open();
		// The older message is a minute behind the newer one and only the newer carries a link, so
		// the list order is tested by time and both link cases are covered.
		store.insertRecord(new UserMessage("older", now - 60000, MessagingIcons.MessagingIconID.INFO.toString(), null));
		store.insertRecord(new UserMessage("newer", now, MessagingIcons.MessagingIconID.INFO.toString(), "http://127.0.0.1/"));
		store.close();

		MessageCentreActivity centre = Host.start(click(home, R.id.home_hbtn_messages), MessageCentreActivity.class);
		// Passing null as the previous adapter means any adapter counts, so the first list loaded
		// is read.
		assertEquals(List.of("newer", "older"), shownMessages(centre, null));

		// The adapter from before clearing is kept so that shownMessages waits for a replacement
		// instead of reading the old rows.
		ListAdapter before = ((ListView) centre.findViewById(R.id.taskListView)).getAdapter();
		selectMenu(centre, "Clear Messages");
		// After clearing, the list shows a single placeholder row rather than no rows.
		assertEquals(List.of("No messages"), shownMessages(centre, before));
		ListAdapter cleared = ((ListView) centre.findViewById(R.id.taskListView)).getAdapter();
		// Lets 300 ms of real time and any queued main-looper work pass; a list that kept
		// reloading would have replaced the adapter by then.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame("the empty list keeps reloading", cleared, ((ListView) centre.findViewById(R.id.taskListView)).getAdapter());
	}

	/** The message texts of the list's rows once it holds an adapter other than the given one. */
	private static List<String> shownMessages(Activity centre, ListAdapter previous)
	{
		ListView list = (ListView) centre.findViewById(R.id.taskListView);
		// Waits, bounded, for a new adapter, because the adapter is replaced after the triggering
		// action rather than during it.
		Host.waitFor("the message list", () -> list.getAdapter() != previous);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each row view is built from the adapter and its messageText view is read, so the
			// strings are what the user sees.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.messageText);
			texts.add(row.getText().toString());
		}
		return texts;
	}

	/**
	 * Presses the button, drains queued work, and returns the intent of the activity started last,
	 * or null when the press started none.
	 */
	private static Intent click(Activity activity, int buttonId)
	{
		activity.findViewById(buttonId).performClick();
		Host.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(Activity activity, int buttonId, Class<? extends Activity> screen)
	{
		// Compares class names, so the started intent must name an explicit component.
		assertEquals(screen.getName(), click(activity, buttonId).getComponent().getClassName());
	}

	/**
	 * Builds the options menu and selects the item with the given title, as the window does.
	 * Returns the started-service intents for services outside the app.
	 */
	private static List<Intent> selectMenu(Activity activity, String title)
	{
		// Fails the test when no item with exactly that title exists.
		assertTrue(Host.selectOption(activity, title));
		return Host.idle();
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static void tap(SettingsActivity settings, String key)
	{
		// The settings list adapter flattens categories into rows, so every preference has its own
		// position; rows are matched by identity against the Preference object for the key.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == settings.findPreference(key))
			{
				// performItemClick takes the same route as a finger, so the preference's own click
				// handling runs.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				Host.idle();
				return;
			}
		}
		// Reached only when no row of the list holds that preference.
		throw new AssertionError("no preference " + key);
	}

	private static void chooseFromList(SettingsActivity settings, String key, int index)
	{
		tap(settings, key);
		// clickOnItem selects by position within the dialog's list, in the order the entries are
		// defined.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		Host.idle();
	}

	private static void assertInfoButton(Activity dashboard, boolean enabled, int textId)
	{
		Button info = (Button) dashboard.findViewById(R.id.viewInfoButton);
		assertEquals(enabled, info.isEnabled());
		assertEquals(dashboard.getString(textId), info.getText().toString());
	}

	private static Object ongoingNotification()
	{
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the notification up by the handler's tag and ongoing id; null means none is
		// showing.
		return shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_TAG, NotificationHandler.ONGOING_ID);
	}
}
