/*
 * Binds once to the com.zui.deviceidservice service through an OpenDeviceId holder, then reads the
 * device ID from the DeviceIdService held there. The first getOaid call makes the binding and
 * records whether bindService succeeded. Later calls reuse that result, so a failed bind is never
 * retried on the same instance.
 */
package deviceid2;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import deviceid.IdSupplier;
import lenovo.OpenDeviceId;
import lenovo.OpenDeviceIdConnection;
import deviceid.DeviceIdService;

public final class LenovoIdSupplier implements IdSupplier {

    /**
     * Set after the first bind attempt whether or not it succeeded, so this instance binds at most
     * once.
     */
    public boolean bound = false;
    /**
     * Holds the result of bindService; while it is false, every call returns null.
     */
    public boolean connected = false;
    public OpenDeviceId service;

    @Override
    public final String getOaid(Context context) {
        if (context == null) {
            return null;
        }
        if (!bound) {
            this.service = new OpenDeviceId();
            OpenDeviceId id = this.service;
            id.context = context;
            id.connection = new OpenDeviceIdConnection(id);
            Intent intent = new Intent();
            intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
            // This method never sets deviceIdService, so a call made before that field is filled
            // in returns null rather than waiting for it.
            connected = id.context.bindService(intent, id.connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
        if (connected) {
            OpenDeviceId id = service;
            String oaid = null;
            try {
                DeviceIdService service = id.deviceIdService;
                if (service != null) {
                    // The service must report support before the ID is read. A null service, an
                    // unsupported result or a RemoteException each yield null.
                    if (!service.isSupported()) {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (RemoteException e) {
                return null;
            }

            id = this.service;
            if (id.context == null) {
                throw new IllegalArgumentException("Context is null, must be new OpenDeviceId first");
            } else {
                try {
                    DeviceIdService service = id.deviceIdService;
                    if (service != null) {
                        oaid = service.getDeviceId();
                    }
                } catch (RemoteException e) {
                    // A RemoteException during the read is only logged, and the method then
                    // returns null.
                    e.printStackTrace();
                }
                return oaid;
            }
        }
        return null;
    }
}
