/*
 * Resolves the launcher activity from the package manager, starts it with Robolectric, then runs
 * Host.idle so bound and started services settle before the checks. It checks the visible texts
 * and the service connections the app bound, then draws the decor view into a PNG. collectTexts
 * walks the view tree depth first.
 */
package uk.co.lannono.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.lannono.smartswitch.gui.DashboardActivity;

/**
 * J1, and the README's start command: the launcher intent opens the dashboard under the host,
 * the texts on the screen are printed and a screenshot is saved to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest
{
	@Test
	public void launcherStartsDashboardAndServices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits resolution to this app, so a launcher from another package cannot be
		// picked.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		assertNotNull("no launcher activity", info);
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		assertEquals(DashboardActivity.class, launcher);

		Activity dashboard = Robolectric.buildActivity(launcher, launch).setup().get();
		// idle runs the posted work and delivers the started-service intents, so the bindings
		// checked below have been made.
		Host.idle();

		List<String> texts = new ArrayList<String>();
		collectTexts(dashboard.getWindow().getDecorView(), texts);
		System.out.println("Screen texts: " + texts);
		// containsAll ignores order and extra texts, so only a missing label fails the check.
		assertTrue(texts.containsAll(List.of("Power", "Cost", "Actions", "Settings", "Messages", "Help/About")));

		List<String> bound = new ArrayList<String>();
		for (Object connection : shadowOf(app).getBoundServiceConnections())
		{
			// Connections are matched by simple class name, so renaming a connection class breaks
			// this check.
			bound.add(connection.getClass().getSimpleName());
		}
		assertTrue(bound.toString(), bound.containsAll(List.of("CoreServiceConnection", "BatteryMonitorServiceConnection",
				"HardwareMonitorServiceConnection", "DataUsageMonitorServiceConnection", "LoggingServiceConnection",
				"ProcessMonitorServiceConnection", "SystemMonitorServiceConnection")));

		View root = dashboard.getWindow().getDecorView();
		// Math.max keeps both sides at least 1, because createBitmap rejects 0, which a decor view
		// reports when it has not been laid out.
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; if the target directory is absent, the
		// stream fails to open.
		File file = new File("target/dashboard.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void collectTexts(View view, List<String> texts)
	{
		// Only visible TextViews are added, but the walk still enters hidden groups, so a visible
		// TextView inside an invisible parent is collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
