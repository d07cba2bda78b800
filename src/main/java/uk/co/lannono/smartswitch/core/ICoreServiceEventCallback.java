/*
 * Carries core-service event notifications to the UI across process boundaries using Android
 * Binder. Stub is the receiving side: a local implementation extends it, and onTransact turns
 * incoming transaction codes back into newSystemEvent or newProcessEvent calls. Proxy is the
 * sending side, which asInterface returns for a binder from another process. It packs each Event
 * into a Parcel in exactly the layout onTransact reads: the interface token, a presence int, then
 * the Event's own fields. Both calls are one-way, so the sender never waits and no reply comes
 * back.
 */
package uk.co.lannono.smartswitch.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import uk.co.lannono.smartswitch.event.Event;

/**
 * Interface for callback from the core service to the UI.
 * This allows processes and the system to notify the user interface
 * when events have occurred.
 * 
 *
 */
public interface ICoreServiceEventCallback extends IInterface {

	public abstract class Stub extends Binder implements ICoreServiceEventCallback {

		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.ICoreServiceEventCallback";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact must agree on
		 * each value for a call to reach the right method.
		 */
		static final int TRANSACTION_newSystemEvent = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_newProcessEvent = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			/* This constructor marks the object for remote access.  It just creates
			 * a local interface, attaches the Stub instance to it, and denotes that it is implemented. */
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICoreServiceEventCallback interface, generating a proxy if needed.
		 */
		public static ICoreServiceEventCallback asInterface(IBinder obj) {

			if ((obj==null)) {
				return null;
			}
			// A binder from the same process returns the Stub itself, so calls go straight to the
			// implementation with no parcelling; only a foreign binder gets wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ICoreServiceEventCallback))) {
				return ((ICoreServiceEventCallback)iin);
			}

			return new Proxy(obj);
		}

		@Override public IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code)
			{
				// Answers the framework's descriptor query so a remote side can check which
				// interface this binder implements.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_newSystemEvent:
				{
					// Rejects a parcel whose token doesn't match DESCRIPTOR, then reads the
					// presence int written by Proxy: 1 means an Event follows, 0 means the caller
					// passed null.
					data.enforceInterface(DESCRIPTOR);
					Event event;
					if ((0!=data.readInt())) {
						event = Event.CREATOR.createFromParcel(data);
					} else {
						event = null;
					}
					this.newSystemEvent(event);
					// Nothing is written to reply, matching the one-way send in Proxy.
					return true;
				}
				case TRANSACTION_newProcessEvent:
				{
					data.enforceInterface(DESCRIPTOR);
					Event event;
					if ((0!=data.readInt())) {
						event = Event.CREATOR.createFromParcel(data);
					} else {
						event = null;
					}
					this.newProcessEvent(event);
					return true;
				}

			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/* The Proxy object implements the ICoreServiceEventCallback interface, and is returned by
		 * asInterface when the binder is not local. */
		private static class Proxy implements ICoreServiceEventCallback {
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			@Override public IBinder asBinder() {
				return mRemote;
			}
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			@Override
			public void newSystemEvent(Event event) throws RemoteException {

				/* PARCEL INPUT: */
				Parcel _data = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The write order here must mirror the reads in onTransact exactly, or the
					// receiving side will misread the Event.
					if ((event!=null)) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}

					/* One-way call down: */
					mRemote.transact(Stub.TRANSACTION_newSystemEvent, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					// Returns the obtained parcel to the pool even if transact throws; with
					// FLAG_ONEWAY there is no reply parcel to free.
					_data.recycle();
				}

			}

			@Override
			public void newProcessEvent(Event event) throws RemoteException {

				/* PARCEL INPUT: */
				Parcel _data = Parcel.obtain();
				
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((event!=null)) {
						_data.writeInt(1);
						event.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}

					/* One-way call down: */
					mRemote.transact(Stub.TRANSACTION_newProcessEvent, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}
		}
	}
	
	/**
	 * Through a Proxy these return as soon as the one-way transaction is sent, before the
	 * receiving side has handled the event.
	 */
	public void newSystemEvent(Event event) throws RemoteException;
	public void newProcessEvent(Event event) throws RemoteException;
}
