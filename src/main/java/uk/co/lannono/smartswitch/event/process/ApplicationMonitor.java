/*
 * Polls the system every 1.5 seconds on a Timer thread for running processes and tasks, and keeps
 * a list of process names it judges to be in the foreground. When a name enters that list,
 * listeners get a STATE_STARTED ProcessEvent, and when it leaves they get STATE_STOPPED. After
 * each completed pass the list is handed to the service input manager. Nothing is reported until
 * start runs, and cancel stops further passes.
 */
package uk.co.lannono.smartswitch.event.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.input.ServiceInputManager;
import uk.co.lannono.smartswitch.event.util.ProcessEventListener;

public class ApplicationMonitor extends Thread
{
	private static final String TAG = ApplicationMonitor.class.getSimpleName();

	/**
	 * CopyOnWriteArrayList lets listeners be added or removed from another thread while the timer
	 * thread iterates over them in notifyListeners, without a ConcurrentModificationException.
	 */
	private List<ProcessEventListener> eventListeners = new CopyOnWriteArrayList<ProcessEventListener>();

	private Context mContext;
	/**
	 * Names judged foreground on the last pass. Only the timer task changes this list, and it is
	 * how the next pass tells a new start from one already reported.
	 */
	private List<String> mCurrentForeground = new ArrayList<String>();
	private Timer mTimer = null;

	/**
	 * Matched by exact process name. These processes are skipped by the foreground check but still
	 * count as running for the final sweep.
	 */
	private List<String> mIgnoreList;

	public ApplicationMonitor(Context context)
	{
		mContext = context;
		generateIgnoreList();
	}

	@Override
	public synchronized void start()
	{
		super.start();

		final ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		// The Timer runs tasks on its own background thread. A delay of 0 and a period of 1500 ms
		// make the first pass run at once, then every 1.5 seconds.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				// The context given to the constructor must be the SmartSwitchApp application
				// object, or this cast throws on the timer thread. ProcessMonitorService passes
				// getApplicationContext().
				SmartSwitchApp ssApp = (SmartSwitchApp) mContext;

				List<ActivityManager.RunningAppProcessInfo> apps = manager.getRunningAppProcesses();
				List<ActivityManager.RunningTaskInfo> tasks = manager
						.getRunningTasks(Integer.MAX_VALUE);

				for (ActivityManager.RunningTaskInfo t : tasks)
				{
					// Returning here also skips the final sweep and the hand-off to the input
					// manager, so nothing changes on this pass.
					if (t.topActivity.toString().contains("ToastActivity"))
					{
						// If we see the toast activity just bomb out of the
						// method and don't try work anything else out. The
						// next timer run will try again.
						SSLogger.warn(TAG, "Found toast activity so not changing state");
						return;
					}
				}

				// A process that is in neither state just falls through. Processes still listed by
				// the system are checked on this pass; a listed name whose process has gone stops
				// after it.
				List<String> running = new ArrayList<String>();
				for (ActivityManager.RunningAppProcessInfo appInfo : apps)
				{
					// The name is recorded before the ignore check so that ignored processes are
					// never treated as gone by the sweep below.
					running.add(appInfo.processName);
					if (mIgnoreList.contains(appInfo.processName))
					{
						continue;
					}

					boolean foreground = false;
					ActivityManager.RunningTaskInfo ourTask = null;

					for (ActivityManager.RunningTaskInfo t : tasks)
					{
						// This is a substring match, so the first task whose base activity string
						// contains the name wins. For example, process "com.example" would match a
						// task for "com.example.app".
						if (t.baseActivity.toString().contains(appInfo.processName))
						{
							ourTask = t;
							break;
						}
					}

					// A name counts as foreground only when the process has foreground importance
					// and its matched task has numRunning > 0. STARTED is sent once, when the name
					// is first added.
					if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					{
						if ((ourTask != null) && (ourTask.numRunning > 0))
						{
							foreground = true;

							if (!mCurrentForeground.contains(appInfo.processName))
							{
								mCurrentForeground.add(appInfo.processName);
								notifyListeners(appInfo.processName, ProcessEvent.STATE_STARTED);
							}
						}
						else
						{
							// Something has started but we can't see a task for
							// it. This is ok if we are already in the list but
							// not otherwise
							if (!mCurrentForeground.contains(appInfo.processName))
							{
								SSLogger.warn("SS", "Task "
										+ appInfo.processName
										+ " started but no running activities; ourTask was "
										+ ourTask);
							}
						}
					}

					// Stopped processes still listed by the system are caught here: a listed name
					// that lost foreground importance or its running task is removed and reported
					// STOPPED.
					if (!foreground && mCurrentForeground.contains(appInfo.processName))
					{
						mCurrentForeground.remove(appInfo.processName);
						notifyListeners(appInfo.processName, ProcessEvent.STATE_STOPPED);

					}
				}

				// Iterating over a copy lets names be removed from mCurrentForeground inside the
				// loop without a ConcurrentModificationException.
				for (String name : new ArrayList<String>(mCurrentForeground))
				{
					if (!running.contains(name))
					{
						mCurrentForeground.remove(name);
						notifyListeners(name, ProcessEvent.STATE_STOPPED);
					}
				}

				ServiceInputManager siMgr = ssApp.getInputManager().getServiceInputManager();
				siMgr.setForegroundApplications(mCurrentForeground);
			}
		}, 0, 1500);
	}

	/**
	 * Timer.cancel lets a pass that is already running finish but schedules no more. Nulling the
	 * field makes a repeated cancel do nothing.
	 */
	public void cancel()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void addListener(ProcessEventListener listener)
	{
		eventListeners.add(listener);
	}

	public void removeListener(ProcessEventListener listener)
	{
		eventListeners.remove(listener);
	}

	/**
	 * Being synchronized makes events be delivered one at a time. Each event is stamped with the
	 * current time, and listeners run on the caller's thread, which for the polling passes is the
	 * timer thread.
	 */
	public synchronized void notifyListeners(String packageName, int state)
	{
		ProcessEvent event = new ProcessEvent(System.currentTimeMillis(), packageName, state);

		for (ProcessEventListener l : eventListeners)
		{
			l.processEventOccured(event);
		}
	}

	private void generateIgnoreList()
	{
		mIgnoreList = new ArrayList<String>();
		mIgnoreList.add("system");
		mIgnoreList.add("com.android.phone");
		mIgnoreList.add("android.process.acore");
		mIgnoreList.add("com.htc.launcher");
		mIgnoreList.add("uk.co.lannono.smartswitch");
	}
}
