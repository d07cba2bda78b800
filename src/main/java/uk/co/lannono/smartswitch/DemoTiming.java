/*
 * Provides a clock that restarts at midnight of the reset day and then moves at the real rate.
 * getFakeTime adds the time elapsed since the last resetDemoTime to that midnight.
 */
package uk.co.lannono.smartswitch;

import java.util.Calendar;

/**
 * A demo clock for peak-hour policies marked demoTiming. It starts at midnight when it is reset
 * and then runs at the real rate, so a demonstration can walk through the day's peak hours.
 */
public class DemoTiming
{
	private long resetAt;

	public DemoTiming()
	{
		resetDemoTime();
	}

	public synchronized void resetDemoTime()
	{
		resetAt = System.currentTimeMillis();
	}

	public synchronized Calendar getFakeTime()
	{
		Calendar fakeTime = Calendar.getInstance();
		fakeTime.setTimeInMillis(resetAt);
		fakeTime.set(Calendar.HOUR_OF_DAY, 0);
		fakeTime.set(Calendar.MINUTE, 0);
		fakeTime.set(Calendar.SECOND, 0);
		fakeTime.set(Calendar.MILLISECOND, 0);
		// E.g. reset at 14:30 and read 90 minutes later gives 01:30.
		fakeTime.add(Calendar.MILLISECOND, (int) (System.currentTimeMillis() - resetAt));
		return fakeTime;
	}
}
