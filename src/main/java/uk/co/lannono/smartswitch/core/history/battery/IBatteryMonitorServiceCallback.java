package uk.co.lannono.smartswitch.core.history.battery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface specifies the callbacks from the service. They are:
 * 	databaseChanged - a notification that more changes have been made so the UI knows to refresh
 * 	currentEventChanged - the ongoing event has changed so the new one can presumably be shown
 *
 */
public interface IBatteryMonitorServiceCallback extends IInterface
{
	/**
	 * Notification - the database has changed.
	 * 
	 * @throws RemoteException
	 */
	void databaseChanged() throws RemoteException;

	/**
	 * Notification - the ongoing event has changed. Presumably more 
	 * information is available for the requester
	 * 
	 * @throws RemoteException
	 */
	void currentEventChanged() throws RemoteException;

	/**
	 * We have stubs for these classes
	 */
	public static abstract class Stub extends Binder implements
			IBatteryMonitorServiceCallback
	{
		/**
		 * Descriptor for checking
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.battery."
				+ "IBatteryMonitorServiceCallback";

		/**
		 * Command number for databaseChanged
		 */
		static final int TRANSACTION_databaseChanged = 1;

		/**
		 * Command number for currentEventChanged
		 */
		static final int TRANSACTION_currentEventChanged = 2;

		public Stub()
		{
			// Registers this object as the local interface so asInterface in the same process
			// returns it directly instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local callback if there is one, otherwise a proxy to the remote one
		 * @param obj Binder object
		 * @return Callback object
		 */
		public static IBatteryMonitorServiceCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}

			// In the same process the object itself comes back and calls are plain method calls.
			// Across processes a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin != null)) && (iin instanceof IBatteryMonitorServiceCallback))
			{
				return ((IBatteryMonitorServiceCallback) iin);
			}

			return new IBatteryMonitorServiceCallback.Stub.Proxy(obj);
		}

		/**
		 * Returns the IBinder
		 * @return this object
		 */
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Callback to transact commands to local/remote code
		 * @param code The transaction code
		 * @param data The input data
		 * @param reply The output data
		 * @param flags The flags
		 * @return If was succesful or not.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			// Codes must match those the Proxy sends. Unknown codes go to Binder.onTransact.
			switch (code)
			{
				// Stub for service transaction interface
				case INTERFACE_TRANSACTION:
				{
					// Answers the standard interface-descriptor query; no token check is made for
					// it.
					reply.writeString(DESCRIPTOR);
					return true;
				}

				// For the notification
				case TRANSACTION_databaseChanged:
				{
					// Rejects a parcel whose interface token differs from DESCRIPTOR, which both
					// ends must share.
					data.enforceInterface(DESCRIPTOR);
					this.databaseChanged();
					return true;
				}
				
				// For the ongoing change notification
				case TRANSACTION_currentEventChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					this.currentEventChanged();
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy class to the other end of the service
		 *
		 */
		private static class Proxy implements IBatteryMonitorServiceCallback
		{
			private IBinder mRemote;

			/**
			 * Sets the remote object
			 * 
			 * @param remote
			 *            The remote binder
			 */
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			/**
			 * Return the remote binder
			 */
			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * This class's interface
			 * 
			 * @return The interface name
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			/**
			 * <p>
			 * Sends the database change notification to the interface end
			 * </p><p>
			 * No input data required
			 * </p>
			 * @throws RemoteException
			 *             When the link marks things
			 */
			public void databaseChanged() throws RemoteException
			{
				// The parcel is recycled in finally even when transact throws.
				Parcel _data = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY returns without waiting for the client. The reply is null, a
					// slow client cannot block the service, and client-side exceptions never come
					// back here.
					mRemote.transact(Stub.TRANSACTION_databaseChanged, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Tidyness
					_data.recycle();
				}
			}
			
			/**
			 * Sends the ongoing change notification to the interface end. Like
			 * the other method, no data is needed.
			 * @throws android.os.RemoteException
			 */
			public void currentEventChanged() throws RemoteException
			{
				Parcel _data = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_currentEventChanged, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Tidyness
					_data.recycle();
				}
			}
		}
	}
}
