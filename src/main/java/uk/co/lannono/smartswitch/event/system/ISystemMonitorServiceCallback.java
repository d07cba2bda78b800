/*
 * Binder plumbing for a one-way callback that carries an Event across processes. Stub.asInterface
 * returns the local object for a binder in the same process and otherwise wraps it in Proxy, which
 * flattens the event into a parcel and sends it without waiting. Stub.onTransact checks the
 * interface token, rebuilds the event and passes it to newEvent. Proxy and onTransact must agree
 * on the layout: descriptor token, then a 0/1 presence flag, then the event body.
 */
package uk.co.lannono.smartswitch.event.system;

import uk.co.lannono.smartswitch.event.Event;

/**
 * Interface definitions for SystemMonitor
 * 
 */
public interface ISystemMonitorServiceCallback extends
		android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements
			ISystemMonitorServiceCallback {

		private static final java.lang.String DESCRIPTOR = "uk.co.lannono.smartswitch.event.system.ISystemMonitorServiceCallback";
		/**
		 * Proxy.newEvent and onTransact must use the same code, or calls fall through to
		 * super.onTransact.
		 */
		static final int TRANSACTION_newEvent = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			// Attaching under DESCRIPTOR lets queryLocalInterface find this object, so
			// same-process callers skip the proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISystemMonitorServiceCallback
		 * interface, generating a proxy if needed.
		 */
		public static ISystemMonitorServiceCallback asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISystemMonitorServiceCallback))) {
				return ((ISystemMonitorServiceCallback) iin);
			}
			return new uk.co.lannono.smartswitch.event.system.ISystemMonitorServiceCallback.Stub.Proxy(
					obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_newEvent: {
				data.enforceInterface(DESCRIPTOR);
				Event eInfo;
				// A 0 flag means the sender passed null; 1 means an event body follows for
				// Event.CREATOR to read.
				if ((0 != data.readInt())) {
					eInfo = Event.CREATOR.createFromParcel(data);
				} else {
					eInfo = null;
				}
				// No reply is written because the proxy sends with FLAG_ONEWAY and a null reply
				// parcel.
				this.newEvent(eInfo);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				uk.co.lannono.smartswitch.event.system.ISystemMonitorServiceCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Writes the event into a parcel and sends it to the remote side
			 * as a one-way transaction.
			 */
			public void newEvent(Event eInfo)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((eInfo != null)) {
						_data.writeInt(1);
						eInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_newEvent, _data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel even when transact throws.
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Informs the client of new events
	 * 
	 * @param eInfo
	 *            the eInfo to pass.
	 */
	public void newEvent(Event eInfo) throws android.os.RemoteException;
}
