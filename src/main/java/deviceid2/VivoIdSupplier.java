/*
 * Reads the OAID cached in VivoIdManager's static fields after getInstance(context) runs, and
 * returns null when the manager reports no support. If no value is cached yet, it calls queryId
 * and registers a content observer on the vivo ID provider once. It then returns whatever oaid
 * holds at that point, which may still be null.
 */
package deviceid2;

import android.content.Context;
import android.net.Uri;

import deviceid.IdSupplier;
import vivo.IdObserver;
import vivo.VivoIdManager;

/**
 * VIVO的OAID获取器
 */

public final class VivoIdSupplier implements IdSupplier {
    @Override
    public final String getOaid(Context context) {
        String oaid = null;
        if (context == null) {
            return null;
        }

        VivoIdManager.getInstance(context);
        if (!VivoIdManager.supported) {
            return null;
        }
        VivoIdManager.getInstance(context);
        if (VivoIdManager.supported) {
            oaid = VivoIdManager.oaid;
            if (oaid == null) {
                VivoIdManager.queryId(0, null);
                // Register once for updates of the OAID provider
                if (VivoIdManager.observer == null) {
                    Context appContext = VivoIdManager.context;
                    VivoIdManager.observer = new IdObserver(VivoIdManager.instance, 0, null);
                    appContext.getContentResolver()
                            .registerContentObserver(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"),
                            true, VivoIdManager.observer);
                }
                // The value is read again after queryId so that one stored by that call is
                // returned; otherwise the result stays null.
                oaid = VivoIdManager.oaid;
            }
        }
        return oaid;
    }
}
