package app.crypto;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.dynamicdataencrypt.IDynamicDataEncryptComponent;

import util.Hex;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.SecurityGuardAvailability;
import app.logging.LwpLog;
import app.router.DomainList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import util.IndexShuffler;

public final class PublicKeyStore {
    public static final HashMap keyCache = new HashMap();

    public static synchronized void clearStoredKeys() {
        try {
            List<String> savedServerNames = getSavedServerNames();
            if (savedServerNames != null) {
                for (String serverName : savedServerNames) {
                    String prefKey = "LWS_PUB_" + serverName;
                    if (!TextUtils.isEmpty(prefKey)) {
                        DeviceInfo.savePref(prefKey, null);
                    }
                }
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("clear ser pub key err", e);
        }
    }

    public static synchronized void storePublicKeys(List<DomainList.SuitItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            clearStoredKeys();
            Iterator<DomainList.SuitItem> it = list.iterator();
            while (it.hasNext()) {
                DomainList.SuitItem item = it.next();
                if (item != null) {
                    String prefKey = "LWS_PUB_" + item.value;
                    String keyHex = item.name;
                    savePrefEncryption(prefKey, keyHex);
                    keyCache.put(item.value, Hex.decodeHex(item.name.toCharArray()));
                }
            }
            // Saved server names are separated by \u0001.
            StringBuilder sb = new StringBuilder();
            Iterator<DomainList.SuitItem> it2 = list.iterator();
            while (it2.hasNext()) {
                DomainList.SuitItem item = it2.next();
                if (item != null) {
                    sb.append(item.value).append((char) 1);
                }
            }
            savePrefEncryption("LWS_PUB_KEY_SNI", sb.toString());
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("load ser pub key err", e);
        }
    }

    private static synchronized List<String> getSavedServerNames() {
        ArrayList<String> names;
        String savedNames = getPrefEncryption("LWS_PUB_KEY_SNI", null);
        if (!TextUtils.isEmpty(savedNames)) {
            names = new ArrayList<>();
            int start = 0;
            while (true) {
                int end = savedNames.indexOf(1, start);
                if (end == -1) {
                    break;
                }
                names.add(savedNames.substring(start, end));
                start = end + 1;
            }
        } else {
            names = null;
        }
        return names;
    }

    public static synchronized byte[] getPublicKey(String serverName) {
        int index;
        byte[] key = (byte[]) keyCache.get(serverName);
        if (key == null) {
            try {
                String prefKey = "LWS_PUB_" + serverName;
                String keyHex = getPrefEncryption(prefKey, null);
                if (TextUtils.isEmpty(keyHex)) {
                    if (TextUtils.isEmpty(serverName)) {
                        index = 2;
                    } else {
                        int[] indices = IndexShuffler.values(7);
                        int length = indices.length;
                        index = 0;
                        int position = 0;
                        while (true) {
                            if (position >= length) {
                                break;
                            }
                            int candidate = indices[position];
                            if (!ServerKeyTable.getServerName(candidate).equals(serverName)) {
                                position++;
                            } else {
                                index = candidate;
                                break;
                            }
                        }
                    }
                    if (index != 0) {
                        keyHex = ServerKeyTable.getPublicKeyHex(index);
                    }
                }
                if (!TextUtils.isEmpty(keyHex)) {
                    byte[] decodedKey = Hex.decodeHex(keyHex.toCharArray());
                    keyCache.put(serverName, decodedKey);
                    key = decodedKey;
                }
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("load ser pub key err", e);
            }
        }
        return key;
    }

    private static String getPrefEncryption(String key, String defaultValue) {
        IDynamicDataEncryptComponent dynamicDataEncryptComp;
        String decrypted = null;
        Context context = DeviceInfo.appContext;
        if (SecurityGuardAvailability.securityGuardAvailable && context != null) {
            try {
                String pref = DeviceInfo.getPref(key, defaultValue);
                if (!TextUtils.isEmpty(pref)) {
                    SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
                    if (securityGuardManager != null && (dynamicDataEncryptComp = securityGuardManager.getDynamicDataEncryptComp()) != null) {
                        decrypted = dynamicDataEncryptComp.dynamicDecryptDDp(pref);
                    }
                }
            } catch (Throwable th) {
                LwpLog.logInfoWithThrowable("[security] get string err with guard", th);
            }
        }
        return decrypted;
    }

    private static void savePrefEncryption(String key, String value) {
        Context context = DeviceInfo.appContext;
        if (SecurityGuardAvailability.securityGuardAvailable && context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            try {
                SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
                if (securityGuardManager != null) {
                    IDynamicDataEncryptComponent dynamicDataEncryptComp = securityGuardManager.getDynamicDataEncryptComp();
                    if (dynamicDataEncryptComp != null) {
                        DeviceInfo.savePref(key, dynamicDataEncryptComp.dynamicEncryptDDp(value));
                    }
                }
            } catch (Throwable th) {
                LwpLog.logInfoWithThrowable("[security] put string err with guard", th);
            }
        }
    }
}
