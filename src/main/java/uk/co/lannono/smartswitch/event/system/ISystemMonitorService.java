/*
 * Binder interface for the system monitor service, built the same way as the process monitor's.
 * Each Proxy call writes the token and any callback binder and makes a blocking transact with its
 * code. Stub.onTransact checks the token, turns the binder back into an
 * ISystemMonitorServiceCallback, runs the implementation and replies with no exception. In the
 * same process asInterface returns the stub itself.
 */
package uk.co.lannono.smartswitch.event.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface to the system monitor service. The service extends Stub, and
 * SystemMonitorServiceConnection holds the interface that asInterface returns.
 */
public interface ISystemMonitorService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ISystemMonitorService {
		/**
		 * Used as the interface token on every call and as the key for queryLocalInterface; client
		 * and service must share this exact string.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.event.system.ISystemMonitorService";
		/**
		 * One code per method, in declaration order; client and service must agree on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 3);

		public Stub() {
			// Makes this stub findable through queryLocalInterface, which is how asInterface
			// avoids a proxy in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISystemMonitorService interface,
		 * generating a proxy if needed.
		 */
		public static ISystemMonitorService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls are plain Java calls.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISystemMonitorService))) {
				return ((ISystemMonitorService) iin);
			}
			// Only a binder from another process reaches here; it is wrapped so calls become
			// transactions.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's request for this interface's descriptor.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// The incoming binder becomes a callback proxy when it comes from another
					// process; null stays null.
					ISystemMonitorServiceCallback cb = ISystemMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(cb);
					// The reply says no exception, which the proxy's readException accepts.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					ISystemMonitorServiceCallback cb = ISystemMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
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
			}
			// Unknown codes go to the Binder base class.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation: each call parcels its arguments and makes a blocking
		 * transaction on the remote binder.
		 */
		private static class Proxy implements ISystemMonitorService {
			private IBinder mRemote;

			/**
			 * Holds the remote binder that every call on this proxy goes through.
			 */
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
			public void registerCallback(ISystemMonitorServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback travels as a null binder.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					// A two-way call that blocks the caller until the service has replied.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows an exception the service reported in the reply.
					_reply.readException();
				} finally {
					// Parcels are recycled whatever happens in the try block.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(ISystemMonitorServiceCallback cb) throws RemoteException {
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
					// start and stop send only the interface token.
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
		}
	}

	public void registerCallback(ISystemMonitorServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ISystemMonitorServiceCallback cb) throws RemoteException;

	public void start() throws RemoteException;

	public void stop() throws RemoteException;
}
