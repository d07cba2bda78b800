/*
 * Shared scheduling enums: a request's priority selects a ScheduleMode, and each mode maps to a
 * default ScheduleResponse.
 */
package uk.co.lannono.smartswitch.library.common;

/**
 * Enums of the data scheduler, shared between SmartSwitch and the applications that use its
 * third-party API.
 */
public class ScheduleEnums {

	/**
	 * How urgently a caller wants to send its data. Each priority has its own schedule mode.
	 */
	public enum SchedulePriority {
		REALTIME,
		DELAYABLE
	}

	/**
	 * The answer to a data request.
	 */
	public enum ScheduleResponse {
		SEND,
		QUEUE,
		REJECT,
		/**
		 * No mode has UNKNOWN as its default response.
		 */
		UNKNOWN
	}

	/**
	 * How the scheduler answers the requests of one priority. The default response is the answer
	 * the mode gives unless the scheduler's own checks (data availability, peak time) decide
	 * otherwise.
	 */
	public enum ScheduleMode {
		/**
		 * UNMANAGED and SEND both default to SEND.
		 */
		UNMANAGED(ScheduleResponse.SEND),
		SEND(ScheduleResponse.SEND),
		QUEUE(ScheduleResponse.QUEUE),
		REJECT(ScheduleResponse.REJECT),
		/**
		 * OBEY_PEAK defaults to QUEUE, the same default as QUEUE mode.
		 */
		OBEY_PEAK(ScheduleResponse.QUEUE);

		private ScheduleResponse defaultResponse;

		private ScheduleMode(ScheduleResponse defaultResponse) {
			this.defaultResponse = defaultResponse;
		}

		public ScheduleResponse getDefaultResponse() {
			return defaultResponse;
		}
	}
}
