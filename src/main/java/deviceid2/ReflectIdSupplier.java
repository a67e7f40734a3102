/*
 * Calls a provider's OAID getter by reflection, using the Class, instance and Method that
 * ReflectIdentifier keeps in static fields. The result is null when any of these is missing, when
 * the getter returns null, or when the call throws. A thrown exception is only logged.
 */
package deviceid2;

import android.content.Context;
import android.util.Log;

import deviceid.IdSupplier;
import xiaomi.ReflectIdentifier;

import java.lang.reflect.Method;

public final class ReflectIdSupplier implements IdSupplier {
    @Override
    public final String getOaid(Context context) {
        String oaid = null;
        if (context == null) {
            return null;
        }
        if (ReflectIdentifier.providerClass != null && ReflectIdentifier.idProvider != null) {
            Method getOaidMethod = ReflectIdentifier.getOaidMethod;
            Object idProvider = ReflectIdentifier.idProvider;
            if (idProvider != null && getOaidMethod != null) {
                try {
                    Object result = getOaidMethod.invoke(idProvider, context);
                    if (result != null) {
                        // A result that is not a String throws ClassCastException here; the
                        // handler below catches it, so the method still returns null.
                        oaid = (String) result;
                    }
                } catch (Exception e) {
                    Log.e("IdentifierManager", "invoke exception!", e);
                }
            }
        }
        return oaid;
    }
}
