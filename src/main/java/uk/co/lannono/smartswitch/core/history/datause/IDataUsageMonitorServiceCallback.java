/*
 * Defines a one-method Binder interface through which the service tells clients that usage data
 * changed. A client implements Stub, and the service side reaches it through Proxy, or through the
 * Stub itself when both share a process. Proxy writes the descriptor as an interface token, and
 * Stub checks it before running usageChanged. The call is one-way, so the sender does not wait for
 * the receiver.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataUsageMonitorServiceCallback
extends IInterface {
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends Binder implements IDataUsageMonitorServiceCallback {
        /**
         * Both sides must use the same string. It serves as the interface token, as the reply to
         * INTERFACE_TRANSACTION, and as the key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorServiceCallback";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
                this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IDataUsageMonitorServiceCallback asInterface(IBinder obj) {
                if ((obj == null)) {
                        return null;
                }
                // A same-process binder returns the Stub itself, so calls skip marshalling.
                // Otherwise the binder is wrapped in a Proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (((iin != null) && (iin instanceof IDataUsageMonitorServiceCallback))) {
                        return ((IDataUsageMonitorServiceCallback) iin);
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
                // Answers the framework's interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                }
                case TRANSACTION_usageChanged: {
                        // Throws SecurityException if the parcel's token differs from the
                        // descriptor.
                        data.enforceInterface(DESCRIPTOR);
                        this.usageChanged();
                        return true;
                }
                }
                // Unknown codes fall back to the default Binder handling.
                return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDataUsageMonitorServiceCallback {
                private IBinder mRemote;

                Proxy(IBinder remote) {
                        this.mRemote = remote;
                }

                @Override
public IBinder asBinder() {
                        return this.mRemote;
                }

                public String getInterfaceDescriptor() {
                        return DESCRIPTOR;
                }

                @Override
public void usageChanged() throws RemoteException {
                        Parcel _data = Parcel.obtain();
                        try {
                                _data.writeInterfaceToken(DESCRIPTOR);
                                // FLAG_ONEWAY with a null reply means the transaction returns
                                // without waiting and carries back no result.
                                this.mRemote.transact(Stub.TRANSACTION_usageChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                        } finally {
                                // Recycling in finally returns the parcel to the pool even when
                                // transact throws.
                                _data.recycle();
                        }
                }
        }

        /**
         * The method's code is offset from FIRST_CALL_TRANSACTION, which is the lowest code the
         * framework leaves for user methods.
         */
        static final int TRANSACTION_usageChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
};

/**
 * Called when the recorded data usage has changed.
 */
public void usageChanged() throws RemoteException;
}
