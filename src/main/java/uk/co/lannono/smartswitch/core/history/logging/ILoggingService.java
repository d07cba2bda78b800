/*
 * Declares the binder contract for the logging service and the marshalling that carries its calls
 * between processes. Client calls go through Proxy, which writes the interface token, then the
 * callback binder or a flagged LoggingEvent, and blocks on a transaction. Stub.onTransact checks
 * the token, rebuilds the arguments in the same order, calls the service's implementation and
 * writes the reply. The transaction codes here are numbered independently of the data usage
 * interface, so the descriptor is what keeps one interface's calls from being dispatched as the
 * other's.
 */
package uk.co.lannono.smartswitch.core.history.logging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface to the logging service. The service extends Stub, and
 * LoggingServiceConnection holds the interface that asInterface returns.
 */
public interface ILoggingService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ILoggingService {
		/**
		 * Written by Proxy at the start of every request and checked by enforceInterface in each
		 * onTransact case. It is also the key that asInterface uses for in-process lookup.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.logging.ILoggingService";
		/**
		 * One code per method, in declaration order; client and service must agree on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getLoggingEvents = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_logEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);
		/**
		 * The codes are numbered in declaration order from FIRST_CALL_TRANSACTION. Reordering them
		 * breaks clients built against the old numbering, so new methods belong at +7 and beyond.
		 */
		static final int TRANSACTION_databaseMaintenance = (IBinder.FIRST_CALL_TRANSACTION + 6);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ILoggingService interface,
		 * generating a proxy if needed.
		 */
		public static ILoggingService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls are plain Java calls.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ILoggingService))) {
				return ((ILoggingService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// A null binder from the client becomes a null callback here, so
					// registerCallback and unregisterCallback must tolerate null.
					ILoggingServiceCallback cb = ILoggingServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					ILoggingServiceCallback cb = ILoggingServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stop: {
					data.enforceInterface(DESCRIPTOR);
					this.stop();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLoggingEvents: {
					data.enforceInterface(DESCRIPTOR);
					List<LoggingEvent> _result = this.getLoggingEvents();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_logEvent: {
					data.enforceInterface(DESCRIPTOR);
					LoggingEvent event;
					// Reads the presence flag written by Proxy.logEvent: 0 passes null to
					// logEvent, and anything else means a LoggingEvent follows and is rebuilt from
					// the same parcel.
					if ((0 != data.readInt())) {
						event = LoggingEvent.CREATOR.createFromParcel(data);
					} else {
						event = null;
					}
					this.logEvent(event);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_databaseMaintenance: {
					data.enforceInterface(DESCRIPTOR);
					this.databaseMaintenance();
					reply.writeNoException();
					return true;
				}
			}
			// Unlisted codes fall through to Binder's handling instead of reaching any logging
			// method.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation: each call parcels its arguments and makes a blocking
		 * transaction on the remote binder.
		 */
		private static class Proxy implements ILoggingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// The remote binder, so that callers comparing proxies or linking to death see the
				// service's own binder.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(ILoggingServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the callback's binder crosses processes. On the service side it is
					// wrapped again, so the object there is not the instance passed here.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(ILoggingServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void start() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make every call here synchronous, including start and stop: the
					// caller blocks until the service's method has returned.
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<LoggingEvent> getLoggingEvents() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<LoggingEvent> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLoggingEvents, _data, _reply, 0);
					_reply.readException();
					// Read before the finally block recycles the reply. A null list sent by the
					// service arrives as null, and an empty one arrives empty.
					_result = _reply.createTypedArrayList(LoggingEvent.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void logEvent(LoggingEvent event) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The 1 or 0 flag precedes the event so that a null argument can be sent and
					// onTransact knows whether to read a record.
					if ((event != null)) {
						_data.writeInt(1);
						// Flag 0 marks an ordinary argument, as opposed to the return-value flag
						// used for results in the data usage interface.
						event.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_logEvent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void databaseMaintenance() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_databaseMaintenance, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * The service implements these through Stub, and other processes reach them through Proxy.
	 * RemoteException is raised only on the Proxy side, when the transaction fails.
	 */
	public void registerCallback(ILoggingServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ILoggingServiceCallback cb) throws RemoteException;

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	public List<LoggingEvent> getLoggingEvents() throws RemoteException;

	/**
	 * The event is copied into the parcel, so changes the caller makes afterwards do not reach the
	 * service, and the call returns only after the service's logEvent finishes.
	 */
	public void logEvent(LoggingEvent event) throws RemoteException;

	public void databaseMaintenance() throws RemoteException;
}
