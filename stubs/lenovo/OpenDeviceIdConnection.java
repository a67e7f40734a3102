// Stand-in for the Lenovo/ZUI OAID helper's service connection (outside code): it puts the bound binder into its
// OpenDeviceId as a DeviceIdService proxy and drops it when the service goes away.
package lenovo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import deviceid.DeviceIdService;

public final class OpenDeviceIdConnection implements ServiceConnection {
    public final OpenDeviceId owner;

    public OpenDeviceIdConnection(OpenDeviceId owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        owner.deviceIdService = new DeviceIdService.DeviceIdStub.DeviceIdProxy(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.deviceIdService = null;
    }
}
