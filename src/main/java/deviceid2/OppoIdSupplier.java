/*
 * Gets the OAID from the com.heytap.openid identify service through the OppoIdentifier singleton.
 * The first call on an instance checks support and stores the result in the static OppoState. Each
 * call then binds to the service if OppoIdentifier holds none yet, waits up to three seconds on
 * its lock for the connection, and reads the ID. Calls must come from a thread other than the main
 * thread.
 */
package deviceid2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import deviceid.IdSupplier;
import oppo.OppoIdentifier;
import oppo.OppoState;

/**
 * OPPO的OAID获取器
 */

public final class OppoIdSupplier implements IdSupplier {

    /**
     * This flag belongs to one instance, but the support result lives in OppoState. A second
     * instance therefore runs the check again and overwrites that shared result.
     */
    public boolean initialized = false;

    @Override
    public final String getOaid(Context context) {
        if (context == null) {
            return null;
        }
        if (!initialized) {
            OppoIdentifier oppoIdentifier = OppoIdentifier.Holder.instance;
            boolean supported = oppoIdentifier.checkSupported(context.getApplicationContext());
            OppoState.supported = supported;
            OppoState.initialized = true;
            initialized = true;
        }
        boolean sdkInitialized = OppoState.initialized;
        if (!sdkInitialized) {
            throw new RuntimeException("SDK Need Init First!");
        }
        if (!OppoState.supported) {
            return null;
        }
        if (!sdkInitialized) {
            throw new RuntimeException("SDK Need Init First!");
        }

        OppoIdentifier idTool = OppoIdentifier.Holder.instance;
        context = context.getApplicationContext();
        String oaid;
        // Locking on the singleton serialises the bind-and-read sequence, so only one caller binds
        // or reads at a time.
        synchronized (idTool) {
            // The main thread is refused because the wait below can block for up to 3000 ms.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot run on MainThread");
            } else {
                if (idTool.service == null) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
                    intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");

                    boolean bound = context.bindService(intent, idTool.connection, Context.BIND_AUTO_CREATE);

                    if (bound) {
                        synchronized (idTool.lock) {
                            try {
                                // The wait ends early only if something notifies idTool.lock. An
                                // interrupt is logged and then treated like a timeout.
                                idTool.lock.wait(3000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // If there is still no service after the wait, the result is an empty string,
                    // which differs from the null returned for an unsupported device.
                    if (idTool.service == null) {
                        return "";
                    }
                }

                try {
                    oaid = idTool.readId(context);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed read also yields an empty string rather than null.
                    oaid = "";
                }
            }
        }
        return oaid;
    }
}
