// Stand-in for the security guard SDK: static data comes from the app's manifest meta-data, data is
// encrypted with an AES key kept in the app's preferences, and no risk-control factors are produced.
package com.alibaba.wireless.security.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {
    public static final int ERROR_NO_DATA = 601;
    public static final int ERROR_CRYPT = 602;
    public static final int ERROR_NO_CONTEXT = 100;

    private static SecurityGuardManager sInstance;
    private final Context context;

    private SecurityGuardManager(Context context) {
        this.context = context;
    }

    public static IInitializer getInitializer() {
        return new IInitializer() {
            @Override
            public int initialize(Context context) throws SecException {
                getInstance(context);
                // Always returns 0 once the singleton exists; unlike the real initializer, no
                // native library or plugin is loaded.
                return 0;
            }
        };
    }

    public static synchronized SecurityGuardManager getInstance(Context context) throws SecException {
        if (sInstance == null) {
            if (context == null) {
                throw new SecException("no context", ERROR_NO_CONTEXT);
            }
            sInstance = new SecurityGuardManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return new IStaticDataStoreComponent() {
            @Override
            public String getExtraData(String key, String authCode) throws SecException {
                try {
                    Bundle metaData = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    Object value = metaData == null ? null : metaData.get(key);
                    if (value != null) {
                        return value.toString();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // falls through to the error below
                }
                throw new SecException("no static data for " + key, ERROR_NO_DATA);
            }
        };
    }

    public IDynamicDataEncryptComponent getDynamicDataEncryptComp() {
        return new IDynamicDataEncryptComponent() {
            @Override
            public String dynamicEncryptDDp(String data) throws SecException {
                return encrypt(data);
            }

            @Override
            public String dynamicDecryptDDp(String data) throws SecException {
                return decrypt(data);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getInterface(Class<T> clazz) throws SecException {
        if (clazz == IUnifiedSecurityComponent.class) {
            return (T) new IUnifiedSecurityComponent() {
                @Override
                public void init(Object params) {
                }

                @Override
                public HashMap<String, String> getSecurityFactors(Object request) {
                    return new HashMap<>();
                }
            };
        }
        // Every other interface, IFCComponent included, throws ERROR_NO_DATA here, while the real
        // SDK hands back the components it provides.
        throw new SecException("no component " + clazz.getName(), ERROR_NO_DATA);
    }

    private synchronized byte[] key() {
        SharedPreferences prefs = context.getSharedPreferences("security_guard_standin", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }

    public String encrypt(String data) throws SecException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SecException("encrypt failed: " + e, ERROR_CRYPT);
        }
    }

    public String decrypt(String data) throws SecException {
        try {
            byte[] all = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), "UTF-8");
        } catch (Exception e) {
            throw new SecException("decrypt failed: " + e, ERROR_CRYPT);
        }
    }
}
