/*
 * Defines a Binder IPC contract for a push service with seven calls: registration, a registration
 * check, account binding and unbinding, report and message sending, and a connection check.
 * Callers get an implementation through Stub.asInterface. It hands back the local object when
 * caller and service share a process; otherwise it wraps the remote binder in a Proxy. The Proxy
 * writes each call's arguments into a Parcel in a fixed order and sends it with a numeric
 * transaction code. Stub.onTransact switches on that code, reads the arguments back in the same
 * order and calls the abstract methods a concrete Stub subclass supplies. Both sides must agree on
 * the descriptor, the codes and the argument order, because a Parcel carries no field names.
 */
package com.netease.pushservice.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IMessageService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements
			IMessageService {
		/**
		 * Interface token written first into every request and checked by enforceInterface on
		 * receipt, so a proxy and stub built for different interfaces reject each other's calls.
		 */
		private static final String DESCRIPTOR = "com.netease.pushservice.core.IMessageService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object as the local implementation for DESCRIPTOR, so
			// queryLocalInterface on this binder returns it and in-process callers skip
			// marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.netease.pushservice.core.IMessageService
		 * interface, generating a proxy if needed.
		 */
		public static IMessageService asInterface(IBinder obj) {
			// A null binder yields a null result, so callers must check it before use.
			IMessageService iMessageService = null;
			if (obj != null) {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				// queryLocalInterface returns the object only when the binder lives in this
				// process; in that case calls go straight to it, otherwise every call is
				// marshalled through a Proxy.
				if (iin != null && iin instanceof IMessageService)
					iMessageService = (IMessageService) iin;
				else
					iMessageService = new Proxy(obj);
			}
			return iMessageService;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Stays true for every handled code; only the default branch can change it, taking the
			// superclass's answer for codes this stub does not know.
			boolean success = true;
			switch (code) {
			// Answers the framework's interface query by writing the descriptor into the reply.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				break;
			}
			case TRANSACTION_register: {
				// Reads must follow the exact order in which Proxy.register writes: msgId, domain,
				// appKey, version, then the map. Swapping two string reads would silently hand
				// values to the wrong parameters.
				data.enforceInterface(DESCRIPTOR);
				String msgId = data.readString();
				String domain = data.readString();
				String appkey = data.readString();
				String version = data.readString();
				// The stub's own class loader is used to rebuild map values whose types are not
				// built-in parcel types.
				ClassLoader ldr = getClass().getClassLoader();
				Map params = data.readHashMap(ldr);
				register(msgId, domain, appkey, version, params);
				// Marks success in the reply, so the Proxy's readException returns normally.
				reply.writeNoException();
				break;
			}
			case TRANSACTION_isRegistered: {
				data.enforceInterface(DESCRIPTOR);
				String domain = data.readString();
				boolean result = isRegistered(domain);
				reply.writeNoException();
				// Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
				// non-zero value as true.
				reply.writeInt((result ? 1 : 0));
				break;
			}
			case TRANSACTION_bindAccount: {
				data.enforceInterface(DESCRIPTOR);
				String msgId = data.readString();
				String account = data.readString();
				String domain = data.readString();
				String productKey = data.readString();
				String productVersion = data.readString();
				String sign = data.readString();
				String nonce = data.readString();
				String expire = data.readString();
				// Mirrors the Proxy's writeInt(isLogined ? 1 : 0). The int sits between expire and
				// the map, so it must be read at exactly this point.
				boolean isLogined = data.readInt() != 0;
				ClassLoader ldr = getClass().getClassLoader();
				Map params = data.readHashMap(ldr);
				bindAccount(msgId, account, domain, productKey, productVersion, sign,
						nonce, expire, isLogined, params);
				reply.writeNoException();
				break;
			}
			case TRANSACTION_cancelBind: {
				data.enforceInterface(DESCRIPTOR);
				String msgId = data.readString();
				String domain = data.readString();
				String account = data.readString();
				cancelBind(msgId, domain, account);
				reply.writeNoException();
				break;
			}
			case TRANSACTION_reportInfo: {
				data.enforceInterface(DESCRIPTOR);
				String msgId = data.readString();
				String domain = data.readString();
				ClassLoader ldr = getClass().getClassLoader();
				Map params = data.readHashMap(ldr);
				reportInfo(msgId, domain, params);
				reply.writeNoException();
				break;
			}
			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				String msgId = data.readString();
				String domain = data.readString();
				ClassLoader ldr = getClass().getClassLoader();
				Map params = data.readHashMap(ldr);
				sendMessage(msgId, domain, params);
				reply.writeNoException();
				break;
			}
			case TRANSACTION_isConnected: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = isConnected();
				reply.writeNoException();
				reply.writeInt((result ? 1 : 0));
				break;
			}
			default: {
				// Unknown codes go to Binder's own onTransact, whose return value tells the
				// framework whether the code was handled.
				success = super.onTransact(code, data, reply, flags);
			}
			}
			return success;
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and are numbered in declaration order. Proxy and
		 * stub share these constants, so both processes must be built with the same values.
		 */
		static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isRegistered = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_bindAccount = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_cancelBind = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_reportInfo = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);

		private static class Proxy implements IMessageService {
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
			public void register(String msgId, String domain, String appKey,
					String version, Map params) throws RemoteException {
				// Parcels come from a pool and are returned in finally even when transact or
				// readException throws, so none leak on failure.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msgId);
					data.writeString(domain);
					data.writeString(appKey);
					data.writeString(version);
					data.writeMap(params);
					mRemote.transact(TRANSACTION_register, data, reply, 0);
					// Rethrows an exception the service recorded in the reply; if none was
					// recorded, it returns normally.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isRegistered(String domain) throws RemoteException {
				boolean success = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(domain);
					mRemote.transact(TRANSACTION_isRegistered, data, reply, 0);
					reply.readException();
					// The result is read only after readException, because the int follows the
					// exception marker in the reply.
					success = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return success;
			}

			@Override
			public void bindAccount(String msgId, String account,
					String domain, String productKey, String productVersion, String sign,
					String nonce, String expire, boolean isLogined, Map params)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msgId);
					data.writeString(account);
					data.writeString(domain);
					data.writeString(productKey);
					data.writeString(productVersion);
					data.writeString(sign);
					data.writeString(nonce);
					data.writeString(expire);
					// Encoded as 1 or 0 to match the stub's readInt() != 0.
					data.writeInt(isLogined ? 1 : 0);
					data.writeMap(params);
					mRemote.transact(TRANSACTION_bindAccount, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancelBind(String msgId, String domain, String account)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msgId);
					data.writeString(domain);
					data.writeString(account);
					mRemote.transact(TRANSACTION_cancelBind, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void reportInfo(String msgId, String domain, Map pushReport)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msgId);
					data.writeString(domain);
					data.writeMap(pushReport);
					mRemote.transact(TRANSACTION_reportInfo, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendMessage(String msgId, String domain,
					Map sendContent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msgId);
					data.writeString(domain);
					data.writeMap(sendContent);
					mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isConnected() throws RemoteException {
				boolean success = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isConnected, data, reply, 0);
					reply.readException();
					success = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return success;
			}
		}
	}

	public void register(String msgId, String domain, String appKey,
			String version, Map params) throws RemoteException;

	public boolean isRegistered(String domain) throws RemoteException;

	public void bindAccount(String msgId, String account, String domain,
			String productKey, String productVersion, String sign, String nonce,
			String expire, boolean isLogined, Map params)
			throws RemoteException;

	public void cancelBind(String msgId, String domain, String account)
			throws RemoteException;

	public void reportInfo(String msgId, String domain, Map pushReport)
			throws RemoteException;

	/**
	 * Parameter names differ from the Stub and Proxy (msgId, domain, sendContent), but only
	 * position matters over the wire.
	 */
	public void sendMessage(String messageId, String topic,
			Map template) throws RemoteException;

	public boolean isConnected() throws RemoteException;
}
