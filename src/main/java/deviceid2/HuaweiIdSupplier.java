/*
 * Plain stand-in: the OAID supplier for Huawei and Honor phones, which asks the maker's own id
 * service, a part of the phone that is not rebuilt. It answers not supported (null) like the other
 * suppliers do off their makers' phones.
 */
package deviceid2;

import android.content.Context;

import deviceid.IdSupplier;

public final class HuaweiIdSupplier implements IdSupplier {
    @Override
    public final String getOaid(Context context) {
        return null;
    }
}
