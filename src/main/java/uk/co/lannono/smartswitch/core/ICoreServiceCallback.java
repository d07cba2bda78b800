/*
 * Binder interface through which CoreService tells bound clients that policies, hints or actions
 * changed. A client extends Stub, whose onTransact decodes each incoming call by transaction code
 * and runs the matching method. The service side gets a Proxy from asInterface, which writes the
 * interface token and sends each call one-way with no arguments and no reply. Both ends must use
 * the same DESCRIPTOR and the same transaction codes.
 */
package uk.co.lannono.smartswitch.core;

/**
 * Callback for action issued by the core service.
 */
public interface ICoreServiceCallback extends android.os.IInterface {
	
	void policiesChanged() throws android.os.RemoteException;
	
	void hintsChanged() throws android.os.RemoteException;
	
	void actionsChanged() throws android.os.RemoteException;
	
	public static abstract class Stub extends android.os.Binder implements uk.co.lannono.smartswitch.core.ICoreServiceCallback {
		
		/**
		 * attachInterface registers this string so queryLocalInterface can find a local Stub;
		 * Proxy writes it as the token, and onTransact checks it.
		 */
		private static final java.lang.String DESCRIPTOR = "uk.co.lannono.smartswitch.core.ICoreServiceCallback";
		
		/**
		 * The codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2; renumbering them makes peers with
		 * the old numbering run the wrong method.
		 */
		static final int TRANSACTION_policiesChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		
		static final int TRANSACTION_hintsChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		
		static final int TRANSACTION_actionsChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder, the Stub itself when it is in the same process, and
		 * otherwise a Proxy around the remote binder.
		 */
		public static uk.co.lannono.smartswitch.core.ICoreServiceCallback asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof uk.co.lannono.smartswitch.core.ICoreServiceCallback))) {
				return ((uk.co.lannono.smartswitch.core.ICoreServiceCallback) iin);
			}
			return new uk.co.lannono.smartswitch.core.ICoreServiceCallback.Stub.Proxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
				// Answers the standard request for this interface's descriptor.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_policiesChanged: {
					// enforceInterface throws SecurityException if the parcel's token is not this
					// DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					// Nothing is written to reply, since callers send these transactions one-way.
					this.policiesChanged();
					return true;
				}	
				case TRANSACTION_hintsChanged: {
					data.enforceInterface(DESCRIPTOR);
					this.hintsChanged();
					return true;
				}	
				case TRANSACTION_actionsChanged: {
					data.enforceInterface(DESCRIPTOR);
					this.actionsChanged();
					return true;
				}	
				default: {
					// Unknown codes fall back to the Binder default handling.
					return super.onTransact(code, data, reply, flags);
				}
			}
		}
		
		private static class Proxy implements uk.co.lannono.smartswitch.core.ICoreServiceCallback {
			
			private android.os.IBinder mRemote;
			
			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}
			
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void policiesChanged() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY makes transact return without waiting for the client to run the
					// method, so a slow client does not hold up CoreService's broadcast loop; a
					// dead binder can still throw RemoteException.
					mRemote.transact(Stub.TRANSACTION_policiesChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					// Recycled in finally so the pooled parcel is returned even when transact
					// throws.
					_data.recycle();
				}				
			}
			
			@Override
			public void hintsChanged() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_hintsChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}				
			}

			@Override
			public void actionsChanged() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_actionsChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}				
			}
		}
	}
}
