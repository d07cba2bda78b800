/*
 * Carries ten service calls across the binder boundary. A client gets the interface from
 * asInterface, whose Proxy writes the interface token and the arguments into a parcel and
 * transacts with the method's code. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the matching abstract method, then writes a no-exception header and any
 * result. registerApplication hands out an int ID that the queue-count and data-request calls
 * take. Schedule responses travel as ScheduleResponseParcel behind a presence flag, and callbacks
 * travel as strong binders.
 */
package uk.co.lannono.smartswitch.library.tpapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The binder interface that third-party applications use to ask SmartSwitch when they may send
 * data. core/tpapi/ThirdPartyAPIService extends Stub.
 */
public interface IThirdPartyAPIService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IThirdPartyAPIService {
		/**
		 * Every proxy call writes this first as the interface token. enforceInterface on the
		 * service side fails a parcel whose token differs, so clients built against another string
		 * cannot call in.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.library.tpapi.IThirdPartyAPIService";
		/**
		 * One code per method, in declaration order; client and service must agree on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Example: unregisterCallback is FIRST_CALL_TRANSACTION + 1. Inserting a method earlier in
		 * the list shifts every later code, and an older client would land in the wrong case.
		 */
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_registerApplication = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_unregisterApplication = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getDelayableQueueCount = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getRealtimeQueueCount = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_requestDelayableData = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_requestRealtimeData = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_isPeakTime = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_resetDemoTime = (IBinder.FIRST_CALL_TRANSACTION + 9);

		public Stub() {
			// Registers this object under the descriptor so that asInterface in the service's own
			// process finds it and skips the proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IThirdPartyAPIService interface,
		 * generating a proxy if needed.
		 */
		public static IThirdPartyAPIService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls are plain Java calls.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IThirdPartyAPIService))) {
				return ((IThirdPartyAPIService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case reads the arguments in exactly the order the matching Proxy method wrote
			// them after the token; any other order would misread the parcel. Unknown codes fall
			// through to Binder's default handling.
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// The binder read here is null when the proxy was given a null callback.
					// asInterface then gives null, and registerCallback receives null; a binder
					// from another process arrives wrapped in a Proxy.
					IThirdPartyAPICallback cb = IThirdPartyAPICallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(cb);
					// Every reply begins with writeNoException, because the proxy reads the
					// exception header before any result.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					IThirdPartyAPICallback cb = IThirdPartyAPICallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_registerApplication: {
					data.enforceInterface(DESCRIPTOR);
					String packageName = data.readString();
					int _result = this.registerApplication(packageName);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_unregisterApplication: {
					data.enforceInterface(DESCRIPTOR);
					String packageName = data.readString();
					this.unregisterApplication(packageName);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getDelayableQueueCount: {
					data.enforceInterface(DESCRIPTOR);
					int appID = data.readInt();
					int _result = this.getDelayableQueueCount(appID);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getRealtimeQueueCount: {
					data.enforceInterface(DESCRIPTOR);
					int appID = data.readInt();
					int _result = this.getRealtimeQueueCount(appID);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_requestDelayableData: {
					data.enforceInterface(DESCRIPTOR);
					int appID = data.readInt();
					ScheduleResponseParcel _result = this.requestDelayableData(appID);
					reply.writeNoException();
					// A 1 or 0 presence flag comes first so that null can be returned.
					if ((_result != null)) {
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE marks this as a return value, but
						// ScheduleResponseParcel.writeToParcel ignores its flags.
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_requestRealtimeData: {
					data.enforceInterface(DESCRIPTOR);
					int appID = data.readInt();
					ScheduleResponseParcel _result = this.requestRealtimeData(appID);
					reply.writeNoException();
					// Uses the same presence-flag layout as requestDelayableData; the proxy reads
					// the flag before it calls CREATOR.
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_isPeakTime: {
					data.enforceInterface(DESCRIPTOR);
					// The int is passed through unchanged, so every value the implementation
					// returns, -1 included, reaches the client as is.
					int _result = this.isPeakTime();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_resetDemoTime: {
					data.enforceInterface(DESCRIPTOR);
					// Takes no arguments and returns no result, so the reply carries only the
					// no-exception header.
					this.resetDemoTime();
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation: each call parcels its arguments and makes a blocking
		 * transaction on the remote binder.
		 */
		private static class Proxy implements IThirdPartyAPIService {
			/**
			 * The remote binder that every call transacts on; the proxy holds no other state.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(IThirdPartyAPICallback cb) throws RemoteException {
				// Both parcels come from the platform pool and are recycled in finally, so they go
				// back even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder instead of failing here; the
					// service then sees null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					// Flags 0 makes this a two-way call: the thread blocks until the service's
					// onTransact returns and has filled _reply.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// readException rethrows an exception the service reported. It must come
					// before any result is read, because it consumes the header that onTransact
					// wrote with writeNoException.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(IThirdPartyAPICallback cb) throws RemoteException {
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
			public int registerApplication(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(Stub.TRANSACTION_registerApplication, _data, _reply, 0);
					_reply.readException();
					// The ID is read only after the exception header, matching the reply layout:
					// header first, then the int.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void unregisterApplication(String packageName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					mRemote.transact(Stub.TRANSACTION_unregisterApplication, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getDelayableQueueCount(int appID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appID);
					mRemote.transact(Stub.TRANSACTION_getDelayableQueueCount, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getRealtimeQueueCount(int appID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appID);
					mRemote.transact(Stub.TRANSACTION_getRealtimeQueueCount, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ScheduleResponseParcel requestDelayableData(int appID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ScheduleResponseParcel _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appID);
					mRemote.transact(Stub.TRANSACTION_requestDelayableData, _data, _reply, 0);
					_reply.readException();
					// A 0 flag means the service returned null, and nothing follows the flag.
					// Otherwise the parcel body follows, and CREATOR reads it in the order
					// writeToParcel wrote it.
					if ((0 != _reply.readInt())) {
						_result = ScheduleResponseParcel.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public ScheduleResponseParcel requestRealtimeData(int appID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ScheduleResponseParcel _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appID);
					mRemote.transact(Stub.TRANSACTION_requestRealtimeData, _data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = ScheduleResponseParcel.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int isPeakTime() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isPeakTime, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void resetDemoTime() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetDemoTime, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * A null callback is carried through by both Proxy and Stub, so implementations can receive
	 * null here.
	 */
	public void registerCallback(IThirdPartyAPICallback cb) throws RemoteException;

	public void unregisterCallback(IThirdPartyAPICallback cb) throws RemoteException;

	/**
	 * Returns the ID the application passes in its later calls.
	 */
	public int registerApplication(String packageName) throws RemoteException;

	public void unregisterApplication(String packageName) throws RemoteException;

	public int getDelayableQueueCount(int appID) throws RemoteException;

	public int getRealtimeQueueCount(int appID) throws RemoteException;

	/**
	 * May return null; Stub and Proxy carry a null result as a 0 presence flag.
	 */
	public ScheduleResponseParcel requestDelayableData(int appID) throws RemoteException;

	public ScheduleResponseParcel requestRealtimeData(int appID) throws RemoteException;

	/**
	 * Returns 1 at peak time, 0 off peak and -1 when unknown.
	 */
	public int isPeakTime() throws RemoteException;

	public void resetDemoTime() throws RemoteException;
}
