/*
 * Defines the Binder callback through which the logging service tells a client that its event list
 * has changed. Stub receives transactions and turns them into eventListChanged calls, Proxy sends
 * them, and asInterface chooses between the two.
 */
package uk.co.lannono.smartswitch.core.history.logging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoggingServiceCallback extends IInterface {
	public void eventListChanged() throws RemoteException;

	public static abstract class Stub extends Binder implements ILoggingServiceCallback {
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.logging.ILoggingServiceCallback";
		static final int TRANSACTION_eventListChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder from the same process yields the Stub itself through queryLocalInterface, so
		 * calls stay direct; any other binder is wrapped in a Proxy.
		 */
		public static ILoggingServiceCallback asInterface(IBinder obj) {
			if ((obj == null))
				return null;
			else {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (((iin != null) && (iin instanceof ILoggingServiceCallback))) {
					return ((ILoggingServiceCallback) iin);
				} else
					return new Proxy(obj);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_eventListChanged: {
				// Checks the token that Proxy wrote with writeInterfaceToken, so a parcel meant
				// for another interface is rejected.
				data.enforceInterface(DESCRIPTOR);
				this.eventListChanged();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ILoggingServiceCallback {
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
			public void eventListChanged() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY with a null reply parcel makes transact return at once, so the
					// receiver's work never blocks the sender.
					mRemote.transact(Stub.TRANSACTION_eventListChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
