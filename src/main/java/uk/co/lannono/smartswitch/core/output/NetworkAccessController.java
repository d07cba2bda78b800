package uk.co.lannono.smartswitch.core.output;

import android.app.PendingIntent;
import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.SSLogger;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.AlarmController;
import uk.co.lannono.smartswitch.core.AlarmReason;
import uk.co.lannono.smartswitch.core.ICoreServiceEventCallback;
import uk.co.lannono.smartswitch.core.ServiceReadyListener;
import uk.co.lannono.smartswitch.core.output.CostAndBatteryDutyCycler.CPDCRequest;
import uk.co.lannono.smartswitch.event.Event;
import uk.co.lannono.smartswitch.event.system.SystemEvent;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.ScheduleMode;
import uk.co.lannono.smartswitch.library.common.ScheduleEnums.SchedulePriority;
import uk.co.lannono.smartswitch.library.tpapi.ScheduleResponseParcel;

/**
 * Turns the duty cycler's request into a mobile data state and an alarm time; pending realtime
 * data in the Data Scheduler overrides the duty cycler.
 */
public class NetworkAccessController {
	private static final String TAG = NetworkAccessController.class.getSimpleName();
	
	private SmartSwitchApp app;
	private CostAndBatteryDutyCycler cpdc;
	private DataScheduler dataScheduler;
	
	private PendingIntent alarmIntent = null;
	
	public NetworkAccessController(SmartSwitchApp app) {
		this.app = app;
		
		this.cpdc = new CostAndBatteryDutyCycler(app);
		this.dataScheduler = new DataScheduler(app);
		
		// One PendingIntent is kept so that unschedule() and scheduleFor() cancel the same alarm
		// that was set before.
		this.alarmIntent = AlarmController.produceIntent(app, AlarmReason.REEVALUATE_DUTY_CYCLER);
		
		// Register for system events via Core
		app.getCoreServiceConnection().addReadyListener(new ServiceReadyListener() {
			@Override
			public void serviceReady() {
				try {
					// The listener is added only once the core service is ready; if registration
					// fails, display events never trigger reevaluate().
					app.getCoreServiceConnection().addEventListener(new ServiceEventCallback());
				} catch (RemoteException e) { e.printStackTrace(); }
			}
		});
		
	}
	
	/*
	 * Returns other component controllers
	 */
	public DataScheduler getDataScheduler() {
		return dataScheduler;
	}
	
	/*
	 * Sets CPDC Mode
	 */
	public void setCostDutyCyclerEnabled(boolean enabled) {
		if (enabled) {
			cpdc.startManagingCost();
		} else {
			cpdc.stopManagingCost();
		}
		reevaluate();
	}
	
	public void setPowerDutyCyclerEnabled(boolean enabled) {
		if (enabled) {
			cpdc.startManagingPower();
		} else {
			cpdc.stopManagingPower();
		}
		reevaluate();
	}
	
	/*
	 * Sets Data Scheduler Mode
	 */
	public void setDataSchedulerMode(SchedulePriority priority, ScheduleMode mode) {
		dataScheduler.setResponseMode(priority, mode);
		reevaluate();
	}
	
	
	/*
	 * Makes a scheduler request, delegates to DataScheduler
	 */
	public synchronized ScheduleResponseParcel schedulerRequestWithOriginID(int originID, SchedulePriority priority) {
		final ScheduleResponseParcel response = dataScheduler.makeRequestWithOriginID(originID, priority);
		
		// reevaluate() is synchronized on this object, so the new thread waits until this method
		// has returned the response.
		new Thread() { @Override public void run() { reevaluate(); } }.start();
		return response;
	}
	
	public synchronized ScheduleResponseParcel schedulerRequestWithAppID(int appID, SchedulePriority priority) {
		final ScheduleResponseParcel response = dataScheduler.makeRequestWithAppID(appID, priority);
		
		// Prompt reevaluation
		new Thread() { @Override public void run() { reevaluate(); } }.start();
		return response;
	}
	
	
	/**
	 * Every path except POLICY_REEVAL ends by setting the next alarm. When the duty cycler manages
	 * nothing, the request stays DONT_CARE: data is left alone and the next check is 60 s away.
	 */
	public synchronized void reevaluate() {
		CostAndBatteryDutyCycler.CPDCRequest request = CPDCRequest.DONT_CARE;
		
		if (cpdc.isManagingAnything()) {
			// Target state is whatever the Cost And Power Duty Cycler wants
			request = cpdc.reevaluate();
		}
		
		long nextSchedule = -1;
		Boolean cpdcDesiredState = null; // null leaves the data state unchanged
		
		long currentTime = (new Date()).getTime();
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String logText = null;
		switch (request) {
			case ENABLE_FOR_PERIOD: // Expect CPDC to input offtime
				// An absolute epoch time in milliseconds from the duty cycler, not an offset.
				nextSchedule = cpdc.getNextOffTime();
				cpdcDesiredState = true;
				logText = "Data on until " + sdf.format(nextSchedule);
				break;
			case ENABLE_INDEF: // Arbitrary +60 seconds
				nextSchedule = currentTime + 60000;
				cpdcDesiredState = true;
				logText = "Data on indefinitely";
				break;
			case DISABLE_FOR_PERIOD: // Expect CPDC to input ontime
				nextSchedule = cpdc.getNextOnTime();
				logText = "Data off until " + (sdf.format(nextSchedule));
				cpdcDesiredState = false;
				break;
			case DISABLE_INDEF: // Arbitrary +60 seconds
				nextSchedule = currentTime + 60000;
				cpdcDesiredState = false;
				logText = "Data off indefinitely";
				break;
			case DONT_CARE: // Arbitrary +60
				logText = "CPDC didn't provide data state";
				nextSchedule = currentTime + 60000;
				break;
			// Returns before the realtime override and logging, leaving no alarm pending.
			case POLICY_REEVAL: // This means we called the CPDC from a Policy-specific detail
				// Only cancel the pending reevaluation
				unschedule();
				return;
		}
		
		Boolean actualState = cpdcDesiredState;
		// Realtime data waiting overrides the CPDC
		if (dataScheduler.hasRealtimeDataWaiting()) {
			actualState = true;
			// For example, data off until now+600000 becomes data on, with the next check still at
			// now+600000; a duty cycler time of now+5000 is raised to now+60000.
			nextSchedule = Math.max(nextSchedule, currentTime + 60000); // At least 60 seconds
			logText = "CPDC ignored because of DS RTD";
			cpdc.informOfDataOverride(true); // Tell CPDC it was ignored
		}
		
		
		
		/*
		 * Exit point from NAC is data state
		 */
		SSLogger.verbose(TAG, "Setting output: " + logText);
		app.getOutputManager().writeSSLog("Duty Cycle Data", logText);
		
		// Null only when the duty cycler gave no state and no realtime data waits; the output is
		// then untouched.
		if (actualState != null) {
			app.getOutputManager().setMobileDataEnabledNoLogging(actualState);
			updateChildrenWithDataState();
		}
		
		scheduleFor(nextSchedule);
	}
	
	/**
	 * Gets called when a change to mobile data is anticipated -- informs the Data Scheduler
	 */
	public synchronized void updateChildrenWithDataState() {
		// Reads the state the device reports rather than the one requested.
		boolean dataIsOn = app.getInputManager().isMobileDataEnabled();
		boolean airplaneModeOn = app.getInputManager().isInAirplaneMode();
		
		// NB: If airplaneModeOn, then anything we do with 3g here will have no effect
		
		boolean effectiveDataState = dataIsOn && !airplaneModeOn; // If we set data on, this is the resultant data state
		
		dataScheduler.informDataAvailable(effectiveDataState);
	}
	
	public boolean isCPDCManagingAnything() {
		return cpdc.isManagingAnything();
	}
	
	/**
	 * Cancels re-evaluate AlarmManager task
	 */
	private synchronized void unschedule() {
		AlarmController.cancelAlarm(app, this.alarmIntent);
	}
	
	/**
	 * Sets AlarmManager task to re-evaluate time-dependent effects
	 * @param time At this time it will be reevaluated
	 */
	private synchronized void scheduleFor(long time) {
		// Ensure that an old alarm is off
		AlarmController.cancelAlarm(app, this.alarmIntent);
		
		// Decide whether we wake
		long currentTime = (new Date()).getTime();
		boolean wake = false;
		
		// A time in the past also passes this test. The alarm wakes the device only if it is due
		// within 60 s and app.isAwake() is true.
		if ((time - currentTime) <= 60000) { // Close enough to wake Android
			wake = app.isAwake();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String logText = "Next Eval: " + sdf.format(time);
		if (wake) {
			logText += " (wake)";
		}
		SSLogger.verbose(TAG, "scheduleFor: " + logText);
		app.getOutputManager().writeSSLog("Duty Cycle Schedule", logText);
		
		AlarmController.scheduleRTCAlarm(app, alarmIntent, time, wake);
	}
	
	/**
	 * Resets the Data Scheduler's response mode for the given priority
	 * @param priority priority whose mode is reset
	 */
	public void resetDataScheduler(SchedulePriority priority) {
		// Both priorities go back to UNMANAGED, and each call reevaluates. Any other priority is
		// left unchanged.
		switch (priority) {
		case DELAYABLE: setDataSchedulerMode(priority, ScheduleMode.UNMANAGED); break;
		case REALTIME: setDataSchedulerMode(priority, ScheduleMode.UNMANAGED); break;
		}
	}
	
	
	private class ServiceEventCallback extends ICoreServiceEventCallback.Stub {

		@Override
		public void newSystemEvent(Event event) throws RemoteException {
			if (event instanceof SystemEvent) { // Should be
				SystemEvent sysEvent = (SystemEvent) event;
				
				// Only DISPLAY_ACTIVE triggers reevaluation; other system events are ignored.
				if (sysEvent.getType() == SystemEvent.EventType.DISPLAY_ACTIVE) {
					reevaluate();
				}
			}
		}
		
		@Override
		public void newProcessEvent(Event event) throws RemoteException { }
		
	}
}
