/*
 * Defines a Binder IPC contract for reading device identifiers and two capability flags, with both
 * the client and the service side in one place. A client wraps a remote IBinder in DeviceIdProxy.
 * Each proxy method writes the interface descriptor into a Parcel, sends a fixed transaction code,
 * rethrows any remote exception and reads back a String or an int-encoded boolean. A service
 * subclasses DeviceIdStub, whose onTransact checks the descriptor, calls the matching abstract
 * getter and writes the result in the same order. Codes 1 to 6 must agree on both sides: 1 device
 * id, 2 secondary id, 3 supported, 4 alternate id, 5 vendor id, 6 enabled.
 */
package deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService extends IInterface {
    String getAlternateId() throws RemoteException;

    String getDeviceId() throws RemoteException;

    String getSecondaryId() throws RemoteException;

    String getVendorId() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isSupported() throws RemoteException;

    /**
     * Server-side base: a Binder that is also a DeviceIdService, leaving the six getters to a
     * subclass and turning incoming transactions into calls to them.
     */
    abstract class DeviceIdStub extends Binder implements DeviceIdService {
        public static final int FIRST_CODE = 0;

        public static final class DeviceIdProxy implements DeviceIdService {
            public final IBinder remote;

            public DeviceIdProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this proxy onward passes the same
                // remote connection.
                return this.remote;
            }

            @Override // deviceid.DeviceIdService
            public final String getDeviceId() throws RemoteException {
                // Both parcels come from the platform pool and go back in the finally block even
                // when transact or readException throws; every proxy method repeats this pattern.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must equal the descriptor the stub checks with enforceInterface,
                    // or the receiving side rejects the call.
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    // Flag 0 makes this a blocking two-way call, so the reply parcel is filled
                    // when transact returns.
                    this.remote.transact(1, data, reply, 0);
                    // Consumes the header the stub writes with writeNoException and rethrows a
                    // remote failure here; it must come before the result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // deviceid.DeviceIdService
            public final boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints: the stub writes 1 or 0, and any nonzero value reads
                    // back as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // deviceid.DeviceIdService
            public final String getSecondaryId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // deviceid.DeviceIdService
            public final String getAlternateId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // deviceid.DeviceIdService
            public final String getVendorId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // deviceid.DeviceIdService
            public final boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public DeviceIdStub() {
            // Registers this object under the descriptor so that a caller in the same process can
            // get it back directly instead of through a proxy.
            attachInterface(this, "com.zui.deviceidservice.IDeviceidInterface");
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int replyValue;
            switch (code) {
                case 1:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    String deviceId = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(deviceId);
                    return true;
                case 2:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    String secondaryId = getSecondaryId();
                    reply.writeNoException();
                    reply.writeString(secondaryId);
                    return true;
                case 3:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    // Turns the boolean into 1 or 0 for the reply, matching the proxy's nonzero
                    // test.
                    if (isSupported()) {
                        replyValue = 1;
                    } else {
                        replyValue = 0;
                    }
                    reply.writeNoException();
                    reply.writeInt(replyValue);
                    return true;
                case 4:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    // Codes 4, 5 and 6 read one string from the request and discard it before
                    // answering; its value does not affect the result.
                    data.readString();
                    String alternateId = getAlternateId();
                    reply.writeNoException();
                    reply.writeString(alternateId);
                    return true;
                case 5:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    data.readString();
                    String vendorId = getVendorId();
                    reply.writeNoException();
                    reply.writeString(vendorId);
                    return true;
                case 6:
                    data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                    data.readString();
                    if (isEnabled()) {
                        replyValue = 1;
                    } else {
                        replyValue = 0;
                    }
                    reply.writeNoException();
                    reply.writeInt(replyValue);
                    return true;
                // This code is answered with only the descriptor string and no exception header,
                // so a caller can learn which interface the binder implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.zui.deviceidservice.IDeviceidInterface");
                    return true;
                default:
                    // Any other code falls through to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
