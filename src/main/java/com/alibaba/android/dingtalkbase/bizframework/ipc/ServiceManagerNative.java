/*
 * Binder side of IDDServiceManager: the service's implementation extends it, and asInterface
 * gives a client either that object (same process) or a proxy that marshals each call.
 */
package com.alibaba.android.dingtalkbase.bizframework.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ServiceManagerNative extends Binder implements IDDServiceManager {
    /**
     * onTransact and Proxy must use the same codes; they follow FIRST_CALL_TRANSACTION in the
     * order add, get, list.
     */
    static final int TRANSACTION_addService = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_listServices = IBinder.FIRST_CALL_TRANSACTION + 2;

    public ServiceManagerNative() {
        // Registering itself under DESCRIPTOR lets queryLocalInterface in asInterface find this
        // object when client and service share a process.
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. In the same process the local object comes back and calls are
     * plain method calls; otherwise a Proxy wraps the binder.
     */
    public static IDDServiceManager asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IDDServiceManager) {
            return (IDDServiceManager) local;
        }
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each case checks the interface token, then reads the arguments in the order the Proxy
        // wrote them. writeNoException goes before any result, so the proxy's readException sees a
        // clean header before it reads the value.
        switch (code) {
            case TRANSACTION_addService:
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int: any non-zero value is true, matching the proxy's
                // 1 or 0.
                addService(data.readString(), data.readStrongBinder(), data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_getService:
                data.enforceInterface(DESCRIPTOR);
                IBinder service = getService(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(service);
                return true;
            case TRANSACTION_listServices:
                data.enforceInterface(DESCRIPTOR);
                String[] names = listServices();
                reply.writeNoException();
                reply.writeStringArray(names);
                return true;
            default:
                // Unknown codes go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Client side, used when the service lives in another process. Each call writes the token and
     * arguments into a Parcel, transacts synchronously with flag 0, then rethrows any remote
     * exception before it reads the result.
     */
    private static final class Proxy implements IDDServiceManager {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void addService(String serviceName, IBinder service, boolean allowIsolated) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(serviceName);
                data.writeStrongBinder(service);
                data.writeInt(allowIsolated ? 1 : 0);
                mRemote.transact(TRANSACTION_addService, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels are recycled even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public IBinder getService(String serviceName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(serviceName);
                mRemote.transact(TRANSACTION_getService, data, reply, 0);
                reply.readException();
                return reply.readStrongBinder();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public String[] listServices() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                mRemote.transact(TRANSACTION_listServices, data, reply, 0);
                reply.readException();
                // createStringArray gives null when the service wrote a null array.
                return reply.createStringArray();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
