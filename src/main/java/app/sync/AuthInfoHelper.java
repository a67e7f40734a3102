/*
 * Builds an AuthInfo for the current user from values in the "au_preferences" SharedPreferences,
 * which a shared instance opens lazily. It takes the open id from AuthPrefs and prefers the
 * dynamically decrypted token pair. It falls back to statically decrypted tokens when either
 * dynamic value is missing or decryption throws a SecException. For certain SecException codes,
 * while the auth_copy_prevention_enable cloud switch is on, the identity and tokens are blanked
 * instead; device data is decrypted statically on every returned path, and tokens are logged only
 * as hash codes.
 */
package app.sync;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.doraemon.ChannelTypeUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.PrefUtils;
import com.alibaba.wireless.security.open.SecException;

import app.config.CloudConfigCache;
import app.report.TraceHelper;

import java.util.HashMap;

public final class AuthInfoHelper
{
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile AuthInfoHelper instance;
    /**
     * Opened lazily by getCurrentUserAuthInfo or fillStaticToken under this object's lock; if
     * PrefUtils returns null it stays null and both methods give up.
     */
    public SharedPreferences sharedPrefs;

    public static AuthInfoHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (AuthInfoHelper.class)
            {
                if (instance == null)
                {
                    instance = new AuthInfoHelper();
                }
            }
        }
        return instance;
    }

    public AuthInfo getCurrentUserAuthInfo()
    {
        log("getCurrentUserAuthInfo begin");
        // The lazy open runs under the instance lock, so concurrent callers open the preferences
        // once; the null check after it runs outside the lock.
        synchronized (this)
        {
            if (this.sharedPrefs == null)
            {
                this.sharedPrefs = PrefUtils.getSharedPreferences(Doraemon.getContext(), "au_preferences");
            }
        }

        if (this.sharedPrefs == null)
        {
            log("getCurrentUserAuthInfo, but mSharedPrefs is null");
            return null;
        }

        // An open id of 0 stops the lookup with null before any token is read.
        long openId = AuthPrefs.getInstance().getOpenId();
        long invalidId = 0;
        if (invalidId == openId)
        {
            log("getCurrentUserAuthInfo, but open id is 0");
            return null;
        }

        AuthInfo authInfo = new AuthInfo();
        authInfo.openId = openId;

        try
        {
            // Global-channel builds also read the unit, the host map and the globalization flag;
            // only the host map is acted on, by parsing it through AuthPrefs, and the other two
            // are just logged.
            if (ChannelTypeUtils.isGlobal())
            {
                String clientUnit = this.sharedPrefs.getString("DD_CS_ANDROID_U", null);
                String hostMapStr = this.sharedPrefs.getString("DD_CS_ANDROID_M", null);
                if (!TextUtils.isEmpty(hostMapStr))
                {
                    AuthPrefs.parseJsonMap(hostMapStr);
                }

                boolean isPureGlobalizationUser = this.sharedPrefs.getBoolean("DD_CS_ANDROID_P", false);
                log("getCurrentUserAuthInfo, clientGlobalUnit = " + clientUnit + ",hostMapStr = " + hostMapStr + ", isPureGlobalizationUser = " + isPureGlobalizationUser);
            }

            String dynamicEncryptAToken = this.sharedPrefs.getString("DD_CS_ANDROID_D_A", null);
            String dynamicEncryptRToken = this.sharedPrefs.getString("DD_CS_ANDROID_D_B", null);
            String dynamicDecryptAToken = "";
            String dynamicDecryptRToken = "";
            if (!TextUtils.isEmpty(dynamicEncryptAToken))
            {
                log("getCurrentUserAuthInfo, and dynamicEncryptAToken is not empty");
                dynamicDecryptAToken = DataCrypto.dynamicDecrypt(dynamicEncryptAToken);
            }
            else
            {
                log("getCurrentUserAuthInfo, and dynamicEncryptAToken is empty");
            }

            if (!TextUtils.isEmpty(dynamicEncryptRToken))
            {
                log("getCurrentUserAuthInfo, and dynamicEncryptRToken is not empty");
                dynamicDecryptRToken = DataCrypto.dynamicDecrypt(dynamicEncryptRToken);
            }
            else
            {
                log("getCurrentUserAuthInfo, and dynamicEncryptRToken is empty");
            }

            // Both dynamic tokens must decrypt to non-empty strings; if only one does, both are
            // replaced by the static pair, so a dynamic token is never paired with a static one.
            if (!TextUtils.isEmpty(dynamicDecryptAToken) && !TextUtils.isEmpty(dynamicDecryptRToken))
            {
                log("getCurrentUserAuthInfo, and get valid dynamic decrypt token");
                authInfo.aToken = dynamicDecryptAToken;
                authInfo.rToken = dynamicDecryptRToken;
            }
            else
            {
                log("getCurrentUserAuthInfo, and dynamic data is empty, fill with static data");
                this.fillStaticToken(authInfo);
            }
        }
        catch (SecException e)
        {
            log("getCurrentUserAuthInfo, and dynamic decrypt fail: " + e.getErrorCode());
            int errorCode = e.getErrorCode();
            // Example: with the switch on, error 422 or any code from 461 through 476 is treated
            // as a copy case, while 460 or 477 falls through to the static tokens.
            if (CloudConfigCache.isEnabled("auth_copy_prevention_enable") && (422 == errorCode || errorCode >= 461 && errorCode <= 476))
            {
                // Blanking openId and both tokens leaves the returned AuthInfo with no usable
                // identity, though it is still returned rather than null.
                authInfo.openId = 0L;
                authInfo.aToken = "";
                authInfo.rToken = "";
                log("getCurrentUserAuthInfo, and it is a copy case");
                HashMap<String, String> monitorRawData = new HashMap<>();
                monitorRawData.put("uid", String.valueOf(openId));
                monitorRawData.put("errorCode", String.valueOf(errorCode));
                String copyParma = "PpVbl/akKHczxVa+xjvmZyfSkN3NwO1/Cz3Vam/sXVdTS5T8LSqP9Bc4TnxJPMEi9yBLGxLMnXNlEFK4d7axCt10mpfDR2VolSoqSMvdyPhQ5wfKx4iy/u+C0FGOIEUuC9O26bmAK7Z3nsFcqyszt2p2baavylu4fdydE5rWV0k=";
                DataCrypto.staticDecrypt(copyParma);
            }
            else
            {
                log("getCurrentUserAuthInfo, and dynamic decrypt fail, fill with static data");
                this.fillStaticToken(authInfo);
            }
        }

        // Runs after both the success and exception paths, including the copy case, so deviceData
        // is filled even when the tokens were blanked.
        String strDeviceInfo = this.sharedPrefs.getString("DD_CS_ANDROID_D", null);
        authInfo.deviceData = DataCrypto.staticDecrypt(strDeviceInfo);
        this.sharedPrefs.getLong("DD_CS_ANDROID_H", 0L);
        String aToken = authInfo.aToken;
        String rToken = authInfo.rToken;
        String aTokenLog = null;
        String rTokenLog = null;
        // Only hash codes reach the log, which keeps token text out of it; a null token logs
        // "empty".
        if (aToken != null)
        {
            aTokenLog = "getCurrentUserAuthInfo, aToken=" + aToken.hashCode();
        }
        else
        {
            aTokenLog = "getCurrentUserAuthInfo, aToken empty";
        }
        if (rToken != null)
        {
            rTokenLog = "getCurrentUserAuthInfo, rToken=" + rToken.hashCode();
        }
        else
        {
            rTokenLog = "getCurrentUserAuthInfo, rToken empty";
        }
        log(aTokenLog);
        log(rTokenLog);
        return authInfo;
    }

    public static void log(String message)
    {
        TraceHelper.traceInfoSpan("AuthInfoHelper", message, "dda");
    }

    /**
     * Reads the static token pair and decrypts each token on its own; it can be called directly
     * and opens the preferences itself if needed.
     */
    public void fillStaticToken(AuthInfo authInfo)
    {
        synchronized (this)
        {
            if (this.sharedPrefs == null)
            {
                this.sharedPrefs = PrefUtils.getSharedPreferences(Doraemon.getContext(), "au_preferences");
            }
        }

        if (this.sharedPrefs == null)
        {
            log("fillStaticEncryptToken, but mSharedPrefs is null");
            return;
        }

        String strAToken = this.sharedPrefs.getString("DD_CS_ANDROID_A", null);
        authInfo.aToken = DataCrypto.staticDecrypt(strAToken);
        String strRToken = this.sharedPrefs.getString("DD_CS_ANDROID_B", null);
        authInfo.rToken = DataCrypto.staticDecrypt(strRToken);
    }
}
