/*
 * Declares the binder contract between the data usage monitor service and its clients, and the
 * code that carries each call across process boundaries. A client calls a method on the Proxy,
 * which writes the interface token and any arguments into a Parcel and sends it under that
 * method's transaction code. Stub.onTransact reads the code, checks the token, calls the service's
 * own implementation and writes the result back. Proxy then reads the reply in the same order.
 * Both sides must share the same descriptor, the same codes and the same field order, or calls
 * fail or read the wrong data.
 */
package uk.co.lannono.smartswitch.core.history.datause;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface to the data usage monitor service. The service extends Stub, and
 * DataUsageMonitorServiceConnection holds the interface that asInterface returns.
 */
public interface IDataUsageMonitorService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IDataUsageMonitorService {
        /**
         * Proxy writes this token at the head of every request and onTransact checks it before
         * dispatching, so both processes must be built with the same string. It is also the key
         * under which the Stub registers itself for in-process lookup.
         */
        private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.history.datause.IDataUsageMonitorService";
        /**
         * One code per method, in declaration order; client and service must agree on them.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDatabaseEvents = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_resetDB = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getLastRecord = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getFirstRecord = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_updateRecords = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getMobileTimespan = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getWifiTimespan = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getMobileBytesPerMsec = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getWifiBytesPerMsec = (IBinder.FIRST_CALL_TRANSACTION + 12);
        /**
         * The codes are fixed offsets from FIRST_CALL_TRANSACTION, so reordering or inserting one
         * shifts every later code and breaks any client built against the old numbering. A new
         * method appended as +14 leaves the existing codes valid.
         */
        static final int TRANSACTION_databaseMaintenance = (IBinder.FIRST_CALL_TRANSACTION + 13);

        /**
         * Registering the Stub under DESCRIPTOR is what makes queryLocalInterface in asInterface
         * return this object for callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDataUsageMonitorService interface,
         * generating a proxy if needed.
         */
        public static IDataUsageMonitorService asInterface(IBinder obj) {
            // A null binder, for example one not yet delivered by a service connection, yields a
            // null interface rather than a Proxy wrapping null.
            if ((obj == null)) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls are plain Java calls.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDataUsageMonitorService))) {
                return ((IDataUsageMonitorService) iin);
            }
            // Any other binder is treated as remote, and a new Proxy is created on every call, so
            // two results for the same binder need not be the same object.
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder. Proxy.asBinder returns the remote binder instead, so both
         * sides expose the same underlying object for identity comparisons.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // When the call comes from another process, this runs on one of the service process's
            // binder threads, not its main thread, so implementations may be entered concurrently.
            // Every case reads the request and writes the reply in exactly the order the matching
            // Proxy method uses.
            switch (code) {
                // A framework query for the descriptor. It is answered without enforceInterface
                // because the request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Throws SecurityException if the request's token is not DESCRIPTOR, so a
                    // parcel meant for another interface is never dispatched here.
                    data.enforceInterface(DESCRIPTOR);
                    // A client that passed null sends a null binder, and asInterface turns it back
                    // into null, so implementations must accept a null callback.
                    IDataUsageMonitorServiceCallback cb = IDataUsageMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb);
                    // The exception header goes before any result because Proxy calls
                    // readException first and only then reads the result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IDataUsageMonitorServiceCallback cb = IDataUsageMonitorServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDatabaseEvents: {
                    data.enforceInterface(DESCRIPTOR);
                    List<DataUsageRecord> _result = this.getDatabaseEvents();
                    reply.writeNoException();
                    // A null list is written as a length of -1 and comes back from
                    // createTypedArrayList as null, while an empty list stays empty on the client
                    // side.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_resetDB: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetDB();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLastRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    DataUsageRecord _result = this.getLastRecord();
                    reply.writeNoException();
                    // A 1 or 0 presence flag comes first so that null can be returned.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // The flag tells the record it is being written as a method result rather
                        // than as an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Same null-safe encoding as getLastRecord: a 1 followed by the record, or a lone
                // 0 for null.
                case TRANSACTION_getFirstRecord: {
                    data.enforceInterface(DESCRIPTOR);
                    DataUsageRecord _result = this.getFirstRecord();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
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
                case TRANSACTION_updateRecords: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateRecords();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMobileTimespan: {
                    data.enforceInterface(DESCRIPTOR);
                    // Primitive results need no presence flag: one long is written and Proxy reads
                    // exactly one long back.
                    long _result = this.getMobileTimespan();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getWifiTimespan: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getWifiTimespan();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getMobileBytesPerMsec: {
                    data.enforceInterface(DESCRIPTOR);
                    // The double is sent as is, so values such as NaN or infinity arrive unchanged
                    // at the client.
                    double _result = this.getMobileBytesPerMsec();
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_getWifiBytesPerMsec: {
                    data.enforceInterface(DESCRIPTOR);
                    double _result = this.getWifiBytesPerMsec();
                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
                case TRANSACTION_databaseMaintenance: {
                    data.enforceInterface(DESCRIPTOR);
                    this.databaseMaintenance();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here, including ones from a client built with a different
            // numbering, go to Binder's own handling rather than to any method of this interface.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The client-side implementation: each call parcels its arguments and makes a blocking
         * transaction on the remote binder.
         */
        private static class Proxy implements IDataUsageMonitorService {
            /**
             * Binder of the service process, obtained by asInterface; every method sends its
             * transaction through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returning the remote binder lets callers compare proxies or watch for the remote
             * process's death through it.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * This is not part of IDataUsageMonitorService. It simply reports the same token that
             * every request carries.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(IDataUsageMonitorServiceCallback cb) throws RemoteException {
                // Parcels come from a shared pool and must be returned. The finally block recycles
                // both even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise only the callback's
                    // binder crosses the process, and the Stub rebuilds an interface around it.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    // Flags 0 make the call synchronous: this thread blocks until the service's
                    // onTransact has written the reply. If the service process has died, transact
                    // throws a DeadObjectException, which is a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows on this side any exception the service reported in the reply
                    // header; when there is none, reading continues at the result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IDataUsageMonitorServiceCallback cb) throws RemoteException {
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
            public List<DataUsageRecord> getDatabaseEvents() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<DataUsageRecord> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDatabaseEvents, _data, _reply, 0);
                    _reply.readException();
                    // The list must be read before the finally block recycles _reply. After
                    // recycling, the parcel's contents are no longer valid.
                    _result = _reply.createTypedArrayList(DataUsageRecord.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned only after both parcels are recycled. The list holds records rebuilt
                // from the reply, so it remains usable.
                return _result;
            }

            @Override
            public void resetDB() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resetDB, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public DataUsageRecord getLastRecord() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DataUsageRecord _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastRecord, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag that onTransact wrote: 0 means the service returned
                    // null, and any other value means a record follows.
                    if ((0 != _reply.readInt())) {
                        _result = DataUsageRecord.CREATOR.createFromParcel(_reply);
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
            public DataUsageRecord getFirstRecord() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DataUsageRecord _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFirstRecord, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = DataUsageRecord.CREATOR.createFromParcel(_reply);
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
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateRecords() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_updateRecords, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getMobileTimespan() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMobileTimespan, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getWifiTimespan() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWifiTimespan, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public double getMobileBytesPerMsec() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                double _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMobileBytesPerMsec, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds only the exception header and the double, so the read order
                    // mirrors the writes in onTransact exactly.
                    _result = _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public double getWifiBytesPerMsec() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                double _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getWifiBytesPerMsec, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readDouble();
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
                    mRemote.transact(Stub.TRANSACTION_databaseMaintenance, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Each method below is implemented twice: by the service through Stub, and by Proxy for other
     * processes. Only the Proxy versions actually throw RemoteException, when the transaction
     * cannot be delivered.
     */
    public void registerCallback(IDataUsageMonitorServiceCallback cb) throws RemoteException;

    public void unregisterCallback(IDataUsageMonitorServiceCallback cb) throws RemoteException;

    public List<DataUsageRecord> getDatabaseEvents() throws RemoteException;

    public void resetDB() throws RemoteException;

    /**
     * The result may be null, and the presence flag in the parcel carries that null across the
     * process boundary.
     */
    public DataUsageRecord getLastRecord() throws RemoteException;

    public DataUsageRecord getFirstRecord() throws RemoteException;

    public void start() throws RemoteException;

    public void stop() throws RemoteException;

    public void updateRecords() throws RemoteException;

    public long getMobileTimespan() throws RemoteException;

    public long getWifiTimespan() throws RemoteException;

    public double getMobileBytesPerMsec() throws RemoteException;

    public double getWifiBytesPerMsec() throws RemoteException;

    public void databaseMaintenance() throws RemoteException;
}
