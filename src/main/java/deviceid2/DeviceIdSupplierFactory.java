/*
 * Picks an IdSupplier by matching Build.BRAND, ignoring case, against fixed groups of brand names.
 * It returns null when the brand is empty or matches no group.
 */
package deviceid2;

import android.os.Build;
import android.text.TextUtils;

import deviceid.IdSupplier;

public final class DeviceIdSupplierFactory {
    public static IdSupplier create() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return null;
        }

        // The checks run from top to bottom and the first matching group wins. For example, the
        // brand "Redmi" gets a ReflectIdSupplier, while an unlisted brand such as "Samsung" falls
        // through every test and gets null.
        if (brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("redmi") || brand.equalsIgnoreCase("meitu") || brand.equalsIgnoreCase("小米")) {
            return new ReflectIdSupplier();
        }
        if (brand.equalsIgnoreCase("vivo")) {
            return new VivoIdSupplier();
        }
        if (brand.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("honor") || brand.equalsIgnoreCase("华为")) {
            return new HuaweiIdSupplier();
        }
        if (brand.equalsIgnoreCase("lenovo") || brand.equalsIgnoreCase("zuk")) {
            return new LenovoIdSupplier();
        }
        if (brand.equalsIgnoreCase("oppo") || brand.equalsIgnoreCase("oneplus")) {
            return new OppoIdSupplier();
        }
        return null;
    }
}
