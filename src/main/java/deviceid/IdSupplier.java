/*
 * Reads the device's advertising id (OAID) from one vendor's id service, or null when it can't.
 */
package deviceid;

import android.content.Context;

public interface IdSupplier {
    String getOaid(Context context);
}
