/*
 * Carries calls to the battery monitor service across processes. Stub.asInterface hands back the
 * local service object or a Proxy; the Proxy writes the interface token and arguments and makes a
 * blocking transaction, and Stub.onTransact checks the token, calls the service's implementation
 * and writes an exception header, then the result. Event lists travel as typed lists, and the
 * single BatteryEvent and PowerUsagePattern results travel behind a presence flag so either can be
 * null. Callbacks are sent as binders and turned back into IBatteryMonitorServiceCallback objects
 * on the service side.
 */
package uk.co.lannono.smartswitch.core.history.battery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface to the battery monitor service. The service extends Stub, and
 * BatteryMonitorServiceConnection holds the interface that asInterface returns.
 */
public interface IBatteryMonitorService extends IInterface
{
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IBatteryMonitorService
	{
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface, so
		 * both processes need the identical string.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.battery.IBatteryMonitorService";
		/**
		 * One code per method, in declaration order; client and service must agree on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getDatabaseEvents = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getVisibleDatabaseEvents = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_resetDB = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getOngoingEvent = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getUsagePattern = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_databaseMaintenance = (IBinder.FIRST_CALL_TRANSACTION + 9);

		public Stub()
		{
			// Registers this object under DESCRIPTOR so asInterface in the same process gets it
			// back from queryLocalInterface.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBatteryMonitorService interface,
		 * generating a proxy if needed.
		 */
		public static IBatteryMonitorService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				// Null in gives null out, so a caller holding no binder yet gets no Proxy.
				return null;
			}
			// In the same process this returns the Stub itself, so calls are plain Java calls.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBatteryMonitorService)))
			{
				return ((IBatteryMonitorService) iin);
			}
			// Calls through this Proxy are marshalled and cross into the service's process.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					// A null binder arrives as null; a remote callback arrives as a new Proxy each
					// time, so unregistering has to match callbacks by their binder.
					IBatteryMonitorServiceCallback cb = IBatteryMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					IBatteryMonitorServiceCallback cb = IBatteryMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getDatabaseEvents:
				{
					data.enforceInterface(DESCRIPTOR);
					// The event list is sent as a count followed by each BatteryEvent, or -1 for a
					// null list.
					List<BatteryEvent> _result = this.getDatabaseEvents();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_getVisibleDatabaseEvents:
				{
					data.enforceInterface(DESCRIPTOR);
					List<BatteryEvent> _result = this.getVisibleDatabaseEvents();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_resetDB:
				{
					data.enforceInterface(DESCRIPTOR);
					// No arguments or result; only the exception header goes back.
					this.resetDB();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getOngoingEvent:
				{
					data.enforceInterface(DESCRIPTOR);
					BatteryEvent _result = this.getOngoingEvent();
					reply.writeNoException();
					// A 1 or 0 presence flag comes first so that null can be returned.
					if ((_result != null))
					{
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is being
						// written as a return value.
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_start:
				{
					data.enforceInterface(DESCRIPTOR);
					this.start();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stop:
				{
					data.enforceInterface(DESCRIPTOR);
					this.stop();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getUsagePattern:
				{
					data.enforceInterface(DESCRIPTOR);
					PowerUsagePattern _result = this.getUsagePattern();
					reply.writeNoException();
					// Same flag-then-object layout as getOngoingEvent, so a null PowerUsagePattern
					// can be returned.
					if ((_result != null))
					{
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_databaseMaintenance:
				{
					data.enforceInterface(DESCRIPTOR);
					this.databaseMaintenance();
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall to Binder's default handling, which returns false for a code it
			// does not recognise.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation: each call parcels its arguments and makes a blocking
		 * transaction on the remote binder.
		 */
		private static class Proxy implements IBatteryMonitorService
		{
			/**
			 * The remote service's binder; every Proxy method transacts on it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(IBatteryMonitorServiceCallback cb) throws RemoteException
			{
				// Both parcels are pooled, obtained here and returned in finally.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					// The token goes first because the service's enforceInterface reads it before
					// any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback becomes a null binder, which the service decodes as null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					// Flags 0 make a blocking two-way call that returns once the service has
					// written the reply.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows here any exception the service reported in place of the
					// no-exception header.
					_reply.readException();
				}
				finally
				{
					// Recycled in finally so the pooled parcels go back even if transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(IBatteryMonitorServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<BatteryEvent> getDatabaseEvents() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<BatteryEvent> _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDatabaseEvents, _data, _reply, 0);
					_reply.readException();
					// Yields null when the service sent -1 for a null list, otherwise an ArrayList
					// of decoded events.
					_result = _reply.createTypedArrayList(BatteryEvent.CREATOR);
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<BatteryEvent> getVisibleDatabaseEvents() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<BatteryEvent> _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getVisibleDatabaseEvents, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(BatteryEvent.CREATOR);
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void resetDB() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetDB, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public BatteryEvent getOngoingEvent() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BatteryEvent _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getOngoingEvent, _data, _reply, 0);
					_reply.readException();
					// Reads the presence flag written after the exception header; 0 means the
					// service returned null.
					if ((0 != _reply.readInt()))
					{
						// BatteryEvent.CREATOR must read fields in the order
						// BatteryEvent.writeToParcel wrote them.
						_result = BatteryEvent.CREATOR.createFromParcel(_reply);
					}
					else
					{
						_result = null;
					}
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void start() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stop() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public PowerUsagePattern getUsagePattern() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				PowerUsagePattern _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUsagePattern, _data, _reply, 0);
					_reply.readException();
					// Same presence check as getOngoingEvent; 0 gives a null pattern.
					if ((0 != _reply.readInt()))
					{
						_result = PowerUsagePattern.CREATOR.createFromParcel(_reply);
					}
					else
					{
						_result = null;
					}
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void databaseMaintenance() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_databaseMaintenance, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void registerCallback(IBatteryMonitorServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IBatteryMonitorServiceCallback cb) throws RemoteException;

	public List<BatteryEvent> getDatabaseEvents() throws RemoteException;

	public List<BatteryEvent> getVisibleDatabaseEvents() throws RemoteException;

	public void resetDB() throws RemoteException;

	/**
	 * May return null; the reply carries a 1 or 0 flag ahead of the event.
	 */
	public BatteryEvent getOngoingEvent() throws RemoteException;

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	/**
	 * May return null, encoded the same way as getOngoingEvent.
	 */
	public PowerUsagePattern getUsagePattern() throws RemoteException;

	public void databaseMaintenance() throws RemoteException;
}
