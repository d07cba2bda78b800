/*
 * Defines a binder interface with no methods, plus the usual Stub and Proxy pair. An object in the
 * same process that extends Stub is found by its descriptor. A binder from another process is
 * wrapped by asInterface in a Proxy, which only hands that binder back.
 */
package uk.co.lannono.smartswitch.library.tpapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback a third-party application registers with the third-party API service. The service
 * keeps the registered callbacks but calls none of them, so the interface has no methods.
 */
public interface IThirdPartyAPICallback extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IThirdPartyAPICallback {
		/**
		 * Both lookups use this string: asInterface finds a local implementation by it, and
		 * onTransact returns it for INTERFACE_TRANSACTION. Both sides must use the same value.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.library.tpapi.IThirdPartyAPICallback";

		public Stub() {
			// Registers this object under the descriptor, so queryLocalInterface in the same
			// process returns it instead of a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IThirdPartyAPICallback interface, generating a proxy if
		 * needed. A null binder gives null.
		 */
		public static IThirdPartyAPICallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IThirdPartyAPICallback))) {
				return ((IThirdPartyAPICallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The descriptor query is the only code handled here; every other code goes to
			// Binder's default handling.
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IThirdPartyAPICallback {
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
		}
	}
}
