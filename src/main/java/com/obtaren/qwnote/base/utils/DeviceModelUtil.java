/*
 * Looks up a readable device model name from Android system properties, choosing the property keys
 * by brand or manufacturer. Both public entry points pass the Build fields and getSystemProperty
 * into resolveMarketName. getDeviceMarketName also falls back to brand plus model when nothing is
 * found, and the class keeps no state.
 */
package com.obtaren.qwnote.base.utils;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;

public final class DeviceModelUtil {
    @FunctionalInterface
    public interface PropertyReader {
        String get(String key);
    }

    public static String getDeviceMarketNameOrEmpty() {
        return resolveMarketName(Build.BRAND, Build.MANUFACTURER, DeviceModelUtil::getSystemProperty);
    }

    public static String getDeviceMarketName() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String marketName = resolveMarketName(brand, manufacturer, DeviceModelUtil::getSystemProperty);
        if (!marketName.isEmpty()) {
            return marketName;
        }
        // Null parts become empty strings, so a null brand with model "X1" gives " X1"; the result
        // is never empty because the space is always there.
        return (brand == null ? "" : brand) + " " + (model == null ? "" : model);
    }

    /**
     * Branches are tried in order and only the first match reads properties; an unmatched brand
     * returns "" without any lookup.
     */
    public static String resolveMarketName(
            String brand,
            String manufacturer,
            PropertyReader propertyReader
    ) {
        String marketName = "";
        // The manufacturer is checked here as well, so a device whose manufacturer is honor takes
        // this branch whatever its brand.
        if (matchesBrand(brand, "huawei") || matchesBrand(brand, "honor") || matchesBrand(manufacturer, "honor")) {
            marketName = propertyReader.get("ro.config.marketing_name");
        } else if (matchesBrand(brand, "vivo")) {
            marketName = propertyReader.get("ro.vendor.vivo.market.name");
            // The fallback key is read even when the primary value is present; it replaces the
            // primary only when that is null or empty, and a null fallback leaves the primary
            // unchanged.
            String fallback = propertyReader.get("ro.vivo.market.name");
            if (marketName == null || marketName.isEmpty()) {
                if (fallback != null) {
                    marketName = fallback;
                }
            }
        } else if (matchesBrand(brand, "oppo") || matchesBrand(brand, "oneplus")) {
            marketName = propertyReader.get("ro.vendor.oplus.market.name");
        } else if (matchesBrand(brand, "xiaomi") || matchesBrand(brand, "redmi")) {
            marketName = propertyReader.get("ro.product.marketname");
            String fallback = propertyReader.get("ro.product.model");
            if (marketName == null || marketName.isEmpty()) {
                if (fallback != null) {
                    marketName = fallback;
                }
            }
        } else if (matchesBrand(brand, "realme")) {
            marketName = propertyReader.get("ro.oppo.market.enname");
            String fallback = propertyReader.get("ro.vendor.oplus.market.enname");
            if (marketName == null || marketName.isEmpty()) {
                if (fallback != null) {
                    marketName = fallback;
                }
            }
        }
        return marketName != null ? marketName : "";
    }

    /**
     * Whole-string match ignoring case, so "HUAWEI" matches "huawei" but "huawei-x" does not; a
     * null value never matches.
     */
    public static boolean matchesBrand(String value, String candidate) {
        return value != null && value.equalsIgnoreCase(candidate);
    }

    /**
     * Calls android.os.SystemProperties.get(key, "") through reflection; a missing class or
     * method, an access failure, an exception thrown inside the call, or a non-String result all
     * give "".
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemProperties.getDeclaredMethod("get", String.class, String.class);
            Object result = getMethod.invoke(null, key, "");
            return result instanceof String ? (String) result : "";
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            return "";
        }
    }
}
