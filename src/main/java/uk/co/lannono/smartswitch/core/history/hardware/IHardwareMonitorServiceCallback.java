/*
 * Defines the Binder contract the hardware monitor service uses to notify a client, with one call
 * for when the stored events as a whole change and one for when the current event changes. The
 * client implements Stub and passes it to registerCallback, and the service receives it wrapped by
 * asInterface as a Proxy. Both calls are one-way: the proxy sends only the interface token, with
 * FLAG_ONEWAY and no reply Parcel, so the service does not wait for the client to handle them and
 * no result or exception comes back.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHardwareMonitorServiceCallback extends IInterface {
    /**
     * The database as a whole, has been changed
     */
    public void databaseChanged() throws RemoteException;

    /**
     * The current event has been changed
     */
    public void currentEventChanged() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IHardwareMonitorServiceCallback {
        private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorServiceCallback";
        /**
         * The service-side proxy and the client-side stub both use these constants, so both must
         * be built with the same values.
         */
        static final int TRANSACTION_databaseChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_currentEventChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Lets asInterface hand back this object directly when service and client share a
            // process; in that case calls run directly and synchronously instead of one-way.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IHardwareMonitorServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IHardwareMonitorServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHardwareMonitorServiceCallback))) {
                return ((IHardwareMonitorServiceCallback) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_databaseChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written, matching the one-way proxy that passes no reply Parcel.
                    this.databaseChanged();
                    return true;
                }
                case TRANSACTION_currentEventChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.currentEventChanged();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHardwareMonitorServiceCallback {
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
            public void databaseChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY the call returns without waiting for the client to run the
                    // method, and a null reply Parcel is allowed because nothing comes back.
                    mRemote.transact(Stub.TRANSACTION_databaseChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Only the data Parcel is obtained, so only it is recycled.
                    _data.recycle();
                }
            }

            @Override
            public void currentEventChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_currentEventChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
