/*
 * Binder interface through which the process monitor service pushes events to clients. Stub is the
 * receiving side: it unmarshals a newEvent transaction and calls newEvent. Proxy is the sending
 * side: it writes the event into a Parcel and fires a one-way transaction. Both sides must agree
 * on DESCRIPTOR and the transaction code.
 */
package uk.co.lannono.smartswitch.event.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.event.Event;

/**
 * When a bound client calls this interface the callback will be called
 */
public interface IProcessMonitorServiceCallback extends IInterface
{
	public static abstract class Stub extends Binder implements IProcessMonitorServiceCallback
	{
		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
		 * so both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.event.process.IProcessMonitorServiceCallback";

		static final int TRANSACTION_newEvent = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the same process it returns the local object, so
		 * calls are plain method calls. Otherwise it wraps the binder in a Proxy.
		 */
		public static IProcessMonitorServiceCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IProcessMonitorServiceCallback)))
			{
				return ((IProcessMonitorServiceCallback) iin);
			}
			return new IProcessMonitorServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_newEvent:
					data.enforceInterface(DESCRIPTOR);
					Event _arg0;
					// A leading int marks null: 0 means null, and any other value means an Event
					// follows, decoded by Event.CREATOR.
					if ((0 != data.readInt()))
					{
						_arg0 = Event.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg0 = null;
					}
					this.newEvent(_arg0);
					// No reply is written, since the sender calls with FLAG_ONEWAY and passes a
					// null reply.
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IProcessMonitorServiceCallback
		{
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
			public void newEvent(Event event) throws RemoteException
			{
				Parcel _data = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((event != null))
					{
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return without waiting for the receiver, so
					// exceptions thrown in the receiver's newEvent are not reported back to the
					// caller.
					mRemote.transact(Stub.TRANSACTION_newEvent, _data, null, FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
	}

	public void newEvent(Event event) throws RemoteException;
}
