/*
 * Wraps the security SDK's static and dynamic data-encryption components, so callers get a plain
 * string or null instead of SDK objects. Each call reports its elapsed time and an outcome code to
 * AuthStatReporter. Empty or null input is returned unchanged with no report. The static pair
 * swallows every failure and returns null; dynamicDecrypt reports the SDK's SecException with its
 * error code and rethrows it.
 */
package app.sync;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import app.report.AuthStatReporter;

public final class DataCrypto {

    // Result codes: 1000 success, -1 no manager, -2 no component, -3 exception
    public static String staticDecrypt(String data)
    {
        // Empty input skips both the SDK and the report, so null stays null.
        if (TextUtils.isEmpty(data))
            return data;
        String decrypted = null;
        long startTime = SystemClock.elapsedRealtime();
        // Starts at -3 so a throw inside the try is reported with the exception code.
        int code = -3;
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(null);
            if (securityGuardManager != null) {
                IStaticDataEncryptComponent staticDataEncryptComponent = securityGuardManager.getStaticDataEncryptComp();
                if (staticDataEncryptComponent != null) {
                    // Passes the same arguments as staticEncrypt, so values written by
                    // staticEncrypt read back here.
                    decrypted = staticDataEncryptComponent.staticSafeDecrypt(16, "YOUR_APP_KEY", data);
                    code = 1000;
                } else {
                    code = -2;
                }
            } else {
                code = -1;
            }
        } catch (Throwable t) {
        }
        // Reported for every non-empty call, success or failure, with the time measured on the
        // monotonic clock.
        AuthStatReporter.getInstance().commitAuthEvent("static_decrypt", SystemClock.elapsedRealtime() - startTime, code);
        return decrypted;
    }

    /**
     * Uses the SecurityGuardManager from the other SDK package. Only SecException is caught; any
     * other throwable escapes without being reported.
     */
    public static String dynamicDecrypt(String data)
      throws SecException
    {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        String decrypted = null;
        long startTime = SystemClock.elapsedRealtime();
        // No initial value is needed because every branch assigns one.
        int code;
        try {
            com.alibaba.wireless.security.open.SecurityGuardManager securityGuardManager = com.alibaba.wireless.security.open.SecurityGuardManager.getInstance(null);
            if (securityGuardManager != null) {
                IDynamicDataEncryptComponent dyComponent = securityGuardManager.getDynamicDataEncryptComp();
                if (dyComponent != null) {
                    decrypted = dyComponent.dynamicDecryptDDp(data);
                    code = 1000;
                } else {
                    code = -2;
                }
            } else {
                code = -1;
            }
        } catch (SecException securityException) {
            AuthStatReporter.getInstance().commitAuthEvent("dynamic_decrypt", SystemClock.elapsedRealtime() - startTime, securityException.getErrorCode());
            throw securityException;
        }
        AuthStatReporter.getInstance().commitAuthEvent("dynamic_decrypt", SystemClock.elapsedRealtime() - startTime, code);
        return decrypted;
    }

    /**
     * Mirrors staticDecrypt. A null result means encryption failed or the SDK was unavailable, and
     * the reason shows only in the reported code.
     */
    public static String staticEncrypt(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        String encrypted = null;
        long startTime = SystemClock.elapsedRealtime();
        int code = -3;
        try {
            SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(null);
            if (securityGuardManager != null) {
                IStaticDataEncryptComponent staticDataEncryptComponent = securityGuardManager.getStaticDataEncryptComp();
                if (staticDataEncryptComponent != null) {
                    encrypted = staticDataEncryptComponent.staticSafeEncrypt(16, "YOUR_APP_KEY", data);
                    code = 1000;
                } else {
                    code = -2;
                }
            } else {
                code = -1;
            }
        } catch (Throwable t) {
        }
        AuthStatReporter.getInstance().commitAuthEvent("static_encrypt", SystemClock.elapsedRealtime() - startTime, code);
        return encrypted;
    }
}
