// Stand-in for the OPPO OAID helper (outside code, a phone maker's system service). Called members only: support
// means the com.heytap.openid package is installed; its connection keeps the bound binder and wakes the waiting
// reader. The service's read protocol is the maker's and is not rebuilt: readId fails, so a read gives "".
package oppo;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

public final class OppoIdentifier {
    public static final class Holder {
        public static final OppoIdentifier instance = new OppoIdentifier();
    }

    public final Object lock = new Object();
    public volatile IBinder service;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public boolean checkSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.heytap.openid", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String readId(Context context) throws RemoteException {
        throw new RemoteException("OPPO id service protocol not available");
    }
}
