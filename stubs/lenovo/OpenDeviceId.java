// Stand-in for the Lenovo/ZUI OAID helper (outside code, a phone maker's system service): the holder of the bound
// com.zui.deviceidservice binder. Called members only; off a ZUI phone nothing binds and the id stays unread.
package lenovo;

import android.content.Context;
import android.content.ServiceConnection;

import deviceid.DeviceIdService;

public final class OpenDeviceId {
    public Context context;
    public ServiceConnection connection;
    public volatile DeviceIdService deviceIdService;
}
