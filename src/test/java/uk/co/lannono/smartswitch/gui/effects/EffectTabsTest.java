/*
 * Opens the effects tab host on tab 2 with a fixed GPS fix, then walks its Policies, Hints,
 * Actions and Log tabs. It checks row texts and status icons while the demo policy set is
 * restored, one policy is disabled and enabled again, and the set is wiped. Row text comes from
 * rendering each adapter row and joining its TextViews with "|", and an icon from the drawable
 * resource its shadow recorded. A second test recreates each tab activity and checks that after a
 * policy change only the new instances receive fresh adapters. Background work is awaited through
 * Host.waitFor, Host.idle and Host.joinThreadsOf.
 */
package uk.co.lannono.smartswitch.gui.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.policy.PolicyStore;

/**
 * J9: the effects tabs, from the dashboard's intent with the notification's tabIndex extra.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectTabsTest
{
	@Test
	public void policiesMenusAndTheEffectsTabs() throws Exception
	{
		Context app = Host.app();
		// The device stands at head office, where the demo's location policy applies.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.00005);
		here.setLongitude(-1.52069);
		here.setAccuracy(10);
		// The GPS provider is enabled and the last fix set before the tab host is built, so the
		// location policy can match head office once evaluation runs.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Host.idle();

		// The tab index extra is the one the notification sends; the assertion below proves it
		// picks the starting tab.
		Intent open = new Intent(app, EffectTabDisplayActivity.class).putExtra(EffectTabDisplayActivity.INTENT_KEY_TAB_INDEX, 2);
		EffectTabDisplayActivity tabs = Robolectric.buildActivity(EffectTabDisplayActivity.class, open).setup().get();
		assertEquals(2, tabs.getTabHost().getCurrentTab());

		Activity policies = Host.startTab(tabs, EffectTabDisplayActivity.TAB_POLICY_INDEX);
		Host.selectOption(policies, "Restore Demo Policy");
		// Seven rows, one per demo policy, come back in title order, so the Location-Based Policy
		// is row 1.
		ListView list = waitForRows(policies, 7);
		// Each string is one row's TextViews in layout order joined by "|", the title first.
		assertEquals(List.of("Browser Policy|Browser Active|Data Use Is High",
				"Location-Based Policy|Location is Head Office|Authenticate AppNetOnAir|Preferred Network|Drop Authentication",
				"Mobile Data Policy|Using Mobile Data|App Toast: YouTube: No Data In Plan|Firewall: Allow Web & Email|Firewall: Block YouTube App",
				"Scheduling Active|Scheduler: Despatch Realtime Data|Scheduler: Queue Delayable Data",
				"Scheduling Hold|Scheduler: Queue Realtime Data|Scheduler: Reject Delayable Data",
				"Time Based Policy|From 00:00 to 06:00|Display Off|Airplane Mode", "YouTube Policy|YouTube Active|Wi-Fi Enabled"),
				rowTexts(list));
		// The location is evaluated in the background, so its policy turns green once that lands.
		Host.waitFor("the location policy applied", () -> iconOf(list, "Location-Based Policy") == R.drawable.policy_green_64);
		assertEquals(R.drawable.policy_red_64, iconOf(list, "Browser Policy"));

		Activity hints = Host.startTab(tabs, EffectTabDisplayActivity.TAB_HINTS_INDEX);
		assertEquals(List.of("Preferred Network|AppNetOnAir Wi-Fi Network"), rowTexts(waitForRows(hints, 1)));
		Activity actions = Host.startTab(tabs, EffectTabDisplayActivity.TAB_ACTIONS_INDEX);
		ListView actionList = waitForRows(actions, 7);
		String authenticate = "Authenticate AppNetOnAir|Authenticate AppNet";
		assertTrue(rowTexts(actionList).contains(authenticate));
		Activity log = Host.startTab(tabs, EffectTabDisplayActivity.TAB_LOG_INDEX);
		// A count of -1 waits for any non-empty log, whose length is not fixed; its rows carry a
		// time, hence the prefix match.
		ListView logList = waitForRows(log, -1);
		assertTrue(rowTexts(logList).stream().anyMatch(r -> r.startsWith("Wi-Fi Authentication|SSID: \"AppNetOnAir\"|Time: ")));

		// Long-press: disabling the location policy re-evaluates and its change leaves the Actions tab.
		longPressAndChoose(list, 1, "Disable Policy");
		// actionList belongs to the Actions tab opened earlier, so this wait also checks that an
		// open tab refreshes itself without being started again.
		Host.waitFor("the policy disabled", () -> iconOf(list, "Location-Based Policy") == R.drawable.policy_disable_64
				&& !rowTexts(actionList).contains(authenticate));
		// A disabled policy sorts last; enabling it applies it again.
		longPressAndChoose(list, 6, "Enable Policy");
		// Row 6 is the last of the seven, where the disabled Location-Based Policy moved from row
		// 1.
		Host.waitFor("the policy enabled", () -> iconOf(list, "Location-Based Policy") == R.drawable.policy_green_64
				&& rowTexts(actionList).contains(authenticate));

		Host.selectOption(policies, "Wipe Policy");
		// Wiping must both empty the list and delete the policy file on storage.
		Host.waitFor("the policies wiped", () -> list.getAdapter().getCount() == 0 && !PolicyStore.getPolicySDFile().exists());
	}

	/** J9: a tab destroyed and made anew, as on a turn of the screen, is refreshed no more; its successor is. */
	@Test
	public void recreatedTabsAreRefreshedNoMore() throws Exception
	{
		Host.idle();
		List<Activity> old = new ArrayList<Activity>();
		List<Activity> now = new ArrayList<Activity>();
		for (Class<? extends Activity> type : TABS)
		{
			// setup takes each tab through create, start and resume; recreate then destroys it and
			// builds a new instance, while old keeps the destroyed one.
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(type).setup();
			old.add(tab.get());
			now.add(tab.recreate().get());
		}
		// Both sets of adapters are captured before the change; nowShown is compared by identity
		// below.
		List<ListAdapter> oldShown = shown(old);
		List<ListAdapter> nowShown = shown(now);

		// now.get(0) is the new PolicyListActivity because TABS lists it first, so its options
		// menu offers the restore.
		Host.selectOption(now.get(0), "Restore Demo Policy");
		Host.waitFor("the new tabs refreshed", () -> {
			List<ListAdapter> shown = shown(now);
			// Passes only when every new tab holds a different adapter object from the one
			// captured, meaning each was refreshed.
			return IntStream.range(0, shown.size()).noneMatch(i -> shown.get(i) == nowShown.get(i));
		});
		// The destroyed tabs must still show exactly the adapters they had before the restore.
		assertEquals(oldShown, shown(old));
	}

	/**
	 * The activity lists built in the test and the adapter list from shown follow this order index
	 * for index.
	 */
	private static final List<Class<? extends Activity>> TABS = List.of(PolicyListActivity.class, HintListActivity.class,
			ChangeInfoListActivity.class, SSLogActivity.class);

	/** The lists that the Policies, Hints, Actions and Log tabs show, once their threads are done. */
	private static List<ListAdapter> shown(List<Activity> tabs)
	{
		List<ListAdapter> shown = new ArrayList<ListAdapter>();
		try
		{
			// Joining the loader threads of every tab type, then idling, lets each result reach
			// its adapter before the adapters are read.
			for (Class<? extends Activity> type : TABS)
			{
				Host.joinThreadsOf(type);
			}
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked so shown can run inside the waitFor condition.
			throw new AssertionError(e);
		}
		Host.idle();
		for (Activity tab : tabs)
		{
			shown.add(((ListView) tab.findViewById(R.id.taskListView)).getAdapter());
		}
		return shown;
	}

	private static void longPressAndChoose(ListView list, int row, String item)
	{
		// Makes the ListView create child views for its adapter rows; without them getChildAt
		// would return null here.
		shadowOf(list).populateItems();
		list.getChildAt(row).performLongClick();
		// The long press shows a dialog list; its first item must be the expected action before it
		// is clicked with a null view and id 0.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(item, items.getAdapter().getItem(0).toString());
		items.performItemClick(null, 0, 0);
	}

	private static ListView waitForRows(Activity activity, int count)
	{
		ListView list = (ListView) activity.findViewById(R.id.taskListView);
		// A negative count accepts any non-empty list, otherwise the count must match exactly; a
		// missing adapter keeps it waiting.
		Host.waitFor("the list rows", () -> list.getAdapter() != null && (list.getAdapter().getCount() == count || count < 0 && list.getAdapter().getCount() > 0));
		return list;
	}

	private static List<String> rowTexts(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			StringBuilder text = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), text);
			// Drops the leading "|": TextViews "Browser Policy" and "Browser Active" build
			// "|Browser Policy|Browser Active", kept as "Browser Policy|Browser Active". A row
			// with no TextView leaves the builder empty and substring throws.
			rows.add(text.substring(1));
		}
		return rows;
	}

	private static void collect(View view, StringBuilder text)
	{
		if (view instanceof TextView)
		{
			// Depth-first, parent before children, so texts come out in layout order.
			text.append('|').append(((TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static View rowView(ListView list, String title)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row, so the read reflects its
			// current data rather than the list's laid-out children.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.titleText)).getText().toString()))
			{
				return row;
			}
		}
		// A title with no row fails the check outright instead of returning null.
		throw new AssertionError("no row " + title);
	}

	private static int iconOf(ListView list, String title)
	{
		ImageView icon = (ImageView) rowView(list, title).findViewById(R.id.icon);
		// The shadow records the resource id the drawable was loaded from, which is compared
		// against R.drawable constants.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
