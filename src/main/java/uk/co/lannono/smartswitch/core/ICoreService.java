/*
 * Carries calls to the core service across process boundaries. A client turns the service's
 * IBinder into an ICoreService with Stub.asInterface: in the same process it gets the service
 * object itself, otherwise a Proxy that writes the interface token and arguments into a Parcel and
 * sends them with a transaction code. On the service side, Stub.onTransact checks the token,
 * rebuilds the arguments in the same order, calls the abstract method the service implements, and
 * writes an exception header followed by any result. Nullable parcelable arguments travel behind a
 * 1 or 0 presence flag, booleans as ints and lists as typed lists, so both halves must stay in
 * step whenever a method or argument changes.
 */
package uk.co.lannono.smartswitch.core;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import uk.co.lannono.smartswitch.core.common.ChangeInfo;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;
import uk.co.lannono.smartswitch.core.policy.outputs.AgentHint;

/**
 * The binder interface to the core service. CoreService extends Stub, and CoreServiceConnection
 * holds the interface that asInterface returns.
 */
public interface ICoreService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ICoreService {
		/**
		 * The same string is the token each Proxy call writes, the value enforceInterface checks
		 * and the key queryLocalInterface looks up, so client and service must be built with
		 * identical text.
		 */
		private static final String DESCRIPTOR = "uk.co.lannono.smartswitch.core.ICoreService";
		/**
		 * One code per method, in declaration order; client and service must agree on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_registerEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_unregisterEventCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_addAgentHint = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_removeAgentHint = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_applyAgentHintChanges = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_reevaluateAgent = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_reevaluatePolicy = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getPolicyDisplayInfos = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getAppliedChanges = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getAppliedHints = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_removePolicyEffects = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_loadPolicyFromURL = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_loadWifiPolicyUpdates = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_wipePolicies = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_restoreDemoPolicies = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_sleep = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_wake = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_informOfAlarmEvent = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_enableOrDisablePolicy = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_scanAndPublishWifiInfo = (IBinder.FIRST_CALL_TRANSACTION + 23);

		public Stub() {
			// Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
			// asInterface find it when client and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICoreService interface,
		 * generating a proxy if needed.
		 */
		public static ICoreService asInterface(IBinder obj) {
			// A null binder, for example before the service is connected, yields null rather than
			// a Proxy, so callers must check the result.
			if ((obj == null)) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls are plain Java calls.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test keeps a local interface registered under the same descriptor but
			// of another type from being cast.
			if (((iin != null) && (iin instanceof ICoreService))) {
				return ((ICoreService) iin);
			}
			// The binder belongs to another process, so every call from here on is marshalled by
			// Proxy.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The Stub is itself the binder, so it returns this; Proxy instead returns the remote
			// binder it wraps.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case must read the arguments in exactly the order and encoding the matching
			// Proxy method wrote them; a mismatch shifts every later read in the Parcel.
			switch (code) {
				case INTERFACE_TRANSACTION: {
					// The descriptor query is answered without enforceInterface, since a caller
					// asking for the descriptor need not send one.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					// Throws SecurityException when the token written by the caller is not
					// DESCRIPTOR, so a parcel meant for another interface is refused before any
					// argument is read.
					data.enforceInterface(DESCRIPTOR);
					// A remote callback binder comes back as a Proxy of ICoreServiceCallback, and
					// a null binder as null, which registerCallback then receives unchanged.
					ICoreServiceCallback cb = ICoreServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(cb);
					// The no-exception header is written before any result because the Proxy calls
					// readException first and only then reads the result.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					// For a remote caller this is a new Proxy object, not the one that was
					// registered, so matching it to an earlier registration has to go by its
					// asBinder() value.
					ICoreServiceCallback cb = ICoreServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_registerEventCallback: {
					data.enforceInterface(DESCRIPTOR);
					// Event callbacks arrive as ICoreServiceEventCallback, a separate interface
					// from the one registerCallback takes.
					ICoreServiceEventCallback cb = ICoreServiceEventCallback.Stub.asInterface(data.readStrongBinder());
					this.registerEventCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterEventCallback: {
					data.enforceInterface(DESCRIPTOR);
					ICoreServiceEventCallback cb = ICoreServiceEventCallback.Stub.asInterface(data.readStrongBinder());
					this.unregisterEventCallback(cb);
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
				case TRANSACTION_addAgentHint: {
					data.enforceInterface(DESCRIPTOR);
					AgentHint hint;
					// A leading int of 1 means a hint follows and 0 means the client passed null,
					// mirroring what Proxy.addAgentHint writes.
					if ((0 != data.readInt())) {
						// CREATOR must read the fields in the same order AgentHint.writeToParcel
						// wrote them on the client side.
						hint = AgentHint.CREATOR.createFromParcel(data);
					} else {
						hint = null;
					}
					// hint can be null here when the client passed null.
					this.addAgentHint(hint);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_removeAgentHint: {
					data.enforceInterface(DESCRIPTOR);
					AgentHint hint;
					if ((0 != data.readInt())) {
						hint = AgentHint.CREATOR.createFromParcel(data);
					} else {
						hint = null;
					}
					this.removeAgentHint(hint);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_applyAgentHintChanges: {
					data.enforceInterface(DESCRIPTOR);
					this.applyAgentHintChanges();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_reevaluateAgent: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.reevaluateAgent();
					reply.writeNoException();
					// The boolean result is sent as an int, 1 for true and 0 for false, which
					// Proxy.reevaluateAgent turns back with a non-zero test.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_reevaluatePolicy: {
					data.enforceInterface(DESCRIPTOR);
					this.reevaluatePolicy();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getPolicyDisplayInfos: {
					data.enforceInterface(DESCRIPTOR);
					List<PolicyDisplayInfo> _result = this.getPolicyDisplayInfos();
					reply.writeNoException();
					// writeTypedList writes the element count and then each element, or -1 for a
					// null list, which the Proxy's createTypedArrayList turns back into null.
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_getAppliedChanges: {
					data.enforceInterface(DESCRIPTOR);
					List<ChangeInfo> _result = this.getAppliedChanges();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_getAppliedHints: {
					data.enforceInterface(DESCRIPTOR);
					List<AgentHint> _result = this.getAppliedHints();
					reply.writeNoException();
					reply.writeTypedList(_result);
					return true;
				}
				case TRANSACTION_removePolicyEffects: {
					data.enforceInterface(DESCRIPTOR);
					this.removePolicyEffects();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_loadPolicyFromURL: {
					data.enforceInterface(DESCRIPTOR);
					Uri uri;
					if ((0 != data.readInt())) {
						// Same presence-flag layout as the hint arguments, here for a Uri.
						uri = Uri.CREATOR.createFromParcel(data);
					} else {
						uri = null;
					}
					this.loadPolicyFromURL(uri);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_loadWifiPolicyUpdates: {
					data.enforceInterface(DESCRIPTOR);
					Uri uri;
					if ((0 != data.readInt())) {
						uri = Uri.CREATOR.createFromParcel(data);
					} else {
						uri = null;
					}
					this.loadWifiPolicyUpdates(uri);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_wipePolicies: {
					data.enforceInterface(DESCRIPTOR);
					this.wipePolicies();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_restoreDemoPolicies: {
					data.enforceInterface(DESCRIPTOR);
					this.restoreDemoPolicies();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sleep: {
					data.enforceInterface(DESCRIPTOR);
					this.sleep();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_wake: {
					data.enforceInterface(DESCRIPTOR);
					this.wake();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_informOfAlarmEvent: {
					data.enforceInterface(DESCRIPTOR);
					// readString returns null when the client passed null, so informOfAlarmEvent
					// can receive a null reason.
					String alarmReason = data.readString();
					this.informOfAlarmEvent(alarmReason);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_enableOrDisablePolicy: {
					data.enforceInterface(DESCRIPTOR);
					// The policy ID is read before the enabled flag because
					// Proxy.enableOrDisablePolicy writes them in that order.
					int policyID = data.readInt();
					// Any non-zero int counts as true.
					boolean enabled = (0 != data.readInt());
					this.enableOrDisablePolicy(policyID, enabled);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_scanAndPublishWifiInfo: {
					data.enforceInterface(DESCRIPTOR);
					Uri uri;
					if ((0 != data.readInt())) {
						uri = Uri.CREATOR.createFromParcel(data);
					} else {
						uri = null;
					}
					this.scanAndPublishWifiInfo(uri);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not matched above go to Binder's default handling, which returns false for a
			// code it does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The client-side implementation: each call parcels its arguments and makes a blocking
		 * transaction on the remote binder.
		 */
		private static class Proxy implements ICoreService {
			/**
			 * The binder of the remote service; every method sends its transaction through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Not part of ICoreService; gives the descriptor this Proxy writes as its interface
			 * token.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(ICoreServiceCallback cb) throws RemoteException {
				// Parcels come from a shared pool, so both must be recycled and neither used after
				// the finally block.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// Must be the first write, since the service's enforceInterface reads the
					// token before anything else.
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which Stub.asInterface on the
					// service side turns back into null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					// Flags 0 make a two-way call: the thread blocks until the service's
					// onTransact returns and the reply is filled.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows on this thread any exception the service wrote into the reply
					// instead of the no-exception header.
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(ICoreServiceCallback cb) throws RemoteException {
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
			public void registerEventCallback(ICoreServiceEventCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerEventCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterEventCallback(ICoreServiceEventCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterEventCallback, _data, _reply, 0);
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
			public void addAgentHint(AgentHint hint) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 and then the hint's fields, or only 0 for null, matching the
					// presence check in onTransact.
					if ((hint != null)) {
						_data.writeInt(1);
						hint.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_addAgentHint, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeAgentHint(AgentHint hint) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((hint != null)) {
						_data.writeInt(1);
						hint.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_removeAgentHint, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void applyAgentHintChanges() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_applyAgentHintChanges, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean reevaluateAgent() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_reevaluateAgent, _data, _reply, 0);
					_reply.readException();
					// Reads the 1 or 0 the service wrote after the exception header; any non-zero
					// value gives true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				// _result is assigned only after readException succeeds; an exception skips the
				// return entirely.
				return _result;
			}

			@Override
			public void reevaluatePolicy() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_reevaluatePolicy, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<PolicyDisplayInfo> getPolicyDisplayInfos() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<PolicyDisplayInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPolicyDisplayInfos, _data, _reply, 0);
					_reply.readException();
					// Returns null when the service returned a null list, so callers of
					// getPolicyDisplayInfos should not assume a list.
					_result = _reply.createTypedArrayList(PolicyDisplayInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<ChangeInfo> getAppliedChanges() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ChangeInfo> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAppliedChanges, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(ChangeInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<AgentHint> getAppliedHints() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<AgentHint> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAppliedHints, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(AgentHint.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void removePolicyEffects() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_removePolicyEffects, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void loadPolicyFromURL(Uri uri) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((uri != null)) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_loadPolicyFromURL, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void loadWifiPolicyUpdates(Uri uri) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((uri != null)) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_loadWifiPolicyUpdates, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void wipePolicies() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_wipePolicies, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void restoreDemoPolicies() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_restoreDemoPolicies, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sleep() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_sleep, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void wake() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_wake, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void informOfAlarmEvent(String alarmReason) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeString accepts null, which the service reads back as null.
					_data.writeString(alarmReason);
					mRemote.transact(Stub.TRANSACTION_informOfAlarmEvent, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void enableOrDisablePolicy(int policyID, boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order onTransact reads them: policy ID first, then enabled as
					// 1 or 0.
					_data.writeInt(policyID);
					_data.writeInt(((enabled) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_enableOrDisablePolicy, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void scanAndPublishWifiInfo(Uri uri) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same presence-flag encoding as the other Uri arguments.
					if ((uri != null)) {
						_data.writeInt(1);
						uri.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_scanAndPublishWifiInfo, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Passing null sends a null binder, so the service receives null.
	 */
	public void registerCallback(ICoreServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ICoreServiceCallback cb) throws RemoteException;

	public void registerEventCallback(ICoreServiceEventCallback cb) throws RemoteException;

	public void unregisterEventCallback(ICoreServiceEventCallback cb) throws RemoteException;

	public void start() throws RemoteException;

	public void stop() throws RemoteException;

	public void addAgentHint(AgentHint hint) throws RemoteException;

	public void removeAgentHint(AgentHint hint) throws RemoteException;

	public void applyAgentHintChanges() throws RemoteException;

	public boolean reevaluateAgent() throws RemoteException;

	public void reevaluatePolicy() throws RemoteException;

	/**
	 * Can return null as well as an empty list, because a null list survives the typed-list
	 * encoding.
	 */
	public List<PolicyDisplayInfo> getPolicyDisplayInfos() throws RemoteException;

	public List<ChangeInfo> getAppliedChanges() throws RemoteException;

	public List<AgentHint> getAppliedHints() throws RemoteException;

	public void removePolicyEffects() throws RemoteException;

	public void loadPolicyFromURL(Uri uri) throws RemoteException;

	public void loadWifiPolicyUpdates(Uri uri) throws RemoteException;

	public void wipePolicies() throws RemoteException;

	public void restoreDemoPolicies() throws RemoteException;

	public void sleep() throws RemoteException;

	public void wake() throws RemoteException;

	/**
	 * The reason is sent as the name of an AlarmReason constant.
	 */
	public void informOfAlarmEvent(String alarmReason) throws RemoteException;

	/**
	 * policyID passes through as a plain int; what it refers to is decided by the service's
	 * implementation.
	 */
	public void enableOrDisablePolicy(int policyID, boolean enabled) throws RemoteException;

	public void scanAndPublishWifiInfo(Uri uri) throws RemoteException;
}
