/*
 * Defines the Binder contract between the hardware monitor service and its clients: register and
 * unregister change callbacks, read event lists, reset, start, stop and maintain the database, and
 * fetch a usage pattern for a time range. The service side extends Stub and implements the
 * methods, and onTransact unpacks each incoming Parcel by transaction code and calls them. A
 * client gets an object through Stub.asInterface. That object is the local Stub itself when the
 * binder lives in the same process; otherwise it is a Proxy that writes the interface token and
 * arguments, transacts synchronously, and reads back any exception and the result.
 */
package uk.co.lannono.smartswitch.core.history.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IHardwareMonitorService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IHardwareMonitorService {
        /**
         * Written as the interface token by every proxy call and checked by enforceInterface in
         * onTransact, so both sides must use the same string; asInterface also looks up the local
         * object by it.
         */
        private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.hardware.IHardwareMonitorService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. The proxy and the stub may live in
         * different processes and must agree on these numbers, so renumbering means rebuilding
         * both sides together.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDatabaseEvents = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getVisibleDatabaseEvents = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getOngoingEvents = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_resetDB = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getUsagePattern = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_databaseMaintenance = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it and in-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IHardwareMonitorService interface,
         * generating a proxy if needed.
         */
        public static IHardwareMonitorService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder is a Stub in this process; a binder from another
            // process gives null here and falls through to the proxy.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHardwareMonitorService))) {
                return ((IHardwareMonitorService) iin);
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
                // Answers the platform's interface query with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Throws if the Parcel's token does not match DESCRIPTOR, so a caller speaking
                    // a different interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped so the service can call
                    // back into the client; a null binder gives a null callback.
                    IHardwareMonitorServiceCallback callback =
                            IHardwareMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    // Every two-way reply starts with this header; the proxy's readException
                    // consumes it before any result and would rethrow an exception written in its
                    // place.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IHardwareMonitorServiceCallback callback =
                            IHardwareMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDatabaseEvents: {
                    data.enforceInterface(DESCRIPTOR);
                    List<HardwareEvent> _result = this.getDatabaseEvents();
                    reply.writeNoException();
                    // writeTypedList writes the size followed by each event, or -1 for a null
                    // list, which createTypedArrayList on the proxy turns back into null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getVisibleDatabaseEvents: {
                    data.enforceInterface(DESCRIPTOR);
                    List<HardwareEvent> eList = this.getVisibleDatabaseEvents();
                    reply.writeNoException();
                    reply.writeTypedList(eList);
                    return true;
                }
                case TRANSACTION_getOngoingEvents: {
                    data.enforceInterface(DESCRIPTOR);
                    List<HardwareEvent> eList = this.getOngoingEvents();
                    reply.writeNoException();
                    reply.writeTypedList(eList);
                    return true;
                }
                case TRANSACTION_resetDB: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetDB();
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
                case TRANSACTION_getUsagePattern: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy wrote them: start, then end.
                    long startTime = data.readLong();
                    long endTime = data.readLong();
                    HardwareUsagePattern pattern = this.getUsagePattern(startTime, endTime);
                    reply.writeNoException();
                    // A 1 or 0 marker comes before the object so that a null pattern survives the
                    // trip. For a null result the reply holds the no-exception header and then 0,
                    // and the proxy returns null without reading further.
                    if ((pattern != null)) {
                        reply.writeInt(1);
                        // The return-value flag tells the Parcelable it is being written as a
                        // reply; HardwareUsagePattern ignores flags.
                        pattern.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_databaseMaintenance: {
                    data.enforceInterface(DESCRIPTOR);
                    this.databaseMaintenance();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHardwareMonitorService {
            /**
             * The remote binder that every call is sent through.
             */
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
            public void registerCallback(IHardwareMonitorServiceCallback cb) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they return to it even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    // Flag 0 makes the call synchronous: the thread blocks until the service's
                    // onTransact has run registerCallback and replied.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows on this side any exception the service reported in the reply
                    // header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IHardwareMonitorServiceCallback cb) throws RemoteException {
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
            public List<HardwareEvent> getDatabaseEvents() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<HardwareEvent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDatabaseEvents, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds each event through HardwareEvent.CREATOR, in the order the stub
                    // wrote them.
                    _result = _reply.createTypedArrayList(HardwareEvent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned after both Parcels are recycled; the events were already read out of
                // the reply.
                return _result;
            }

            @Override
            public List<HardwareEvent> getVisibleDatabaseEvents() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<HardwareEvent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVisibleDatabaseEvents, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(HardwareEvent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public List<HardwareEvent> getOngoingEvents() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<HardwareEvent> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getOngoingEvents, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArrayList(HardwareEvent.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void resetDB() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resetDB, _data, _reply, 0);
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
                    mRemote.transact(TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public HardwareUsagePattern getUsagePattern(long startTime, long endTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                HardwareUsagePattern _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startTime);
                    _data.writeLong(endTime);
                    mRemote.transact(TRANSACTION_getUsagePattern, _data, _reply, 0);
                    _reply.readException();
                    // Reads the null marker written by the stub; a pattern follows only when the
                    // marker is non-zero.
                    if ((0 != _reply.readInt())) {
                        _result = HardwareUsagePattern.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void databaseMaintenance() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Waits for the reply like the other calls, so the calling thread blocks until
                    // the service's databaseMaintenance returns.
                    mRemote.transact(TRANSACTION_databaseMaintenance, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implemented by the service through Stub. The transaction codes above follow the order of
     * these declarations, from registerCallback at offset 0 to databaseMaintenance at offset 9.
     */
    public void registerCallback(IHardwareMonitorServiceCallback cb) throws RemoteException;

    public void unregisterCallback(IHardwareMonitorServiceCallback cb) throws RemoteException;

    public List<HardwareEvent> getDatabaseEvents() throws RemoteException;

    public List<HardwareEvent> getVisibleDatabaseEvents() throws RemoteException;

    public List<HardwareEvent> getOngoingEvents() throws RemoteException;

    public void resetDB() throws RemoteException;

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    /**
     * May return null; over the proxy, a null is carried by the 0 marker and not as an object.
     */
    public HardwareUsagePattern getUsagePattern(long startTime, long endTime) throws RemoteException;

    public void databaseMaintenance() throws RemoteException;

}
