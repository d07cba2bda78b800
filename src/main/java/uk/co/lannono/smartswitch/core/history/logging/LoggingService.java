/*
 * Keeps an in-memory, size-capped list of logging events and exposes it to other components
 * through the ILoggingService binder, which forwards each call to the service's own synchronized
 * methods. Each logged event is appended and then announced to every registered callback.
 */
package uk.co.lannono.smartswitch.core.history.logging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import uk.co.lannono.smartswitch.SSLogger;

public class LoggingService extends Service {

	private static final String TAG = LoggingService.class.getSimpleName();

	private static final int ADD_LOG_MAX_EVENTS = 200;
	private static final int MAX_EVENTS = 100;

	private final RemoteCallbackList<ILoggingServiceCallback> mCallbacks =
			new RemoteCallbackList<ILoggingServiceCallback>();

	// The in-memory event history
	private List<LoggingEvent> eventList = new ArrayList<LoggingEvent>();


	private final ILoggingService.Stub mBinder = new ILoggingService.Stub() {
		@Override
		public void registerCallback(ILoggingServiceCallback cb) {
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}


		@Override
		public void unregisterCallback(ILoggingServiceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}


		@Override
		public void start() throws RemoteException {
			LoggingService.this.start();
		}


		@Override
		public void stop() throws RemoteException {
			LoggingService.this.stop();
		}


		@Override
		public List<LoggingEvent> getLoggingEvents() throws RemoteException {
			return LoggingService.this.getLoggingEvents();
		}


		@Override
		public void logEvent(LoggingEvent event) throws RemoteException {
			LoggingService.this.logEvent(event);

		}


		@Override
		public void databaseMaintenance() throws RemoteException {
			LoggingService.this.databaseMaintenance();
		}
	};


	/**
	 * Removes the oldest entries from the front, since logEvent appends at the end, and keeps the
	 * newest MAX_EVENTS; for example 201 events lose indices 0 to 100 and keep 100.
	 */
	protected synchronized void databaseMaintenance() {
		if (eventList.size() > MAX_EVENTS) {
			int size = eventList.size();
			eventList.subList(0, size - MAX_EVENTS).clear();
		}
	}


	protected synchronized void logEvent(LoggingEvent event) {
		eventList.add(event);
		// Trimming waits until the list passes ADD_LOG_MAX_EVENTS, so between trims it can hold up
		// to 200 events, and each trim cuts it back to 100.
		if (eventList.size() > ADD_LOG_MAX_EVENTS) {
			databaseMaintenance();
		}
		pushLogChangeEvent();
	}


	protected synchronized List<LoggingEvent> getLoggingEvents() {
		return eventList;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is the ILoggingService class name gets the binder; any other
		// action gets null and no binding is made.
		if (ILoggingService.class.getName().equals(intent.getAction())) {
			return mBinder;
		}
		return null;
	}


	// ================================================================================
	// implementation
	// ================================================================================

	public void start() {

	}


	public void stop() {

	}


	public synchronized void pushLogChangeEvent() {
		// Broadcast to all clients the new value.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).eventListChanged();
			} catch (RemoteException e) {
				SSLogger.error(TAG, "Push database update error", e);
			}
		}
		mCallbacks.finishBroadcast();
	}
}
