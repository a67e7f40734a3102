// Stand-in for the older security guard SDK entry: forwards to the open SDK stand-in.
package com.taobao.wireless.security.sdk;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;
import com.taobao.wireless.security.sdk.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;

public class SecurityGuardManager {
    private final com.alibaba.wireless.security.open.SecurityGuardManager open;

    private SecurityGuardManager(com.alibaba.wireless.security.open.SecurityGuardManager open) {
        this.open = open;
    }

    /** Null until the open SDK stand-in has a context. */
    public static SecurityGuardManager getInstance(Context context) {
        try {
            return new SecurityGuardManager(com.alibaba.wireless.security.open.SecurityGuardManager.getInstance(context));
        } catch (SecException e) {
            return null;
        }
    }

    public IStaticDataStoreComponent getStaticDataStoreComp() {
        return new IStaticDataStoreComponent() {
            @Override
            public String getAppKeyByIndex(int index) {
                try {
                    return open.getStaticDataStoreComp().getExtraData("appKey" + index, "");
                } catch (SecException e) {
                    return null;
                }
            }
        };
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return new IStaticDataEncryptComponent() {
            // Mode and key are ignored in this stub, so every call goes to the one open encrypt,
            // and the same holds for decrypt below; in the security guard SDK, key names a key
            // kept in the app's security image and mode picks the algorithm.
            @Override
            public String staticSafeEncrypt(int mode, String key, String data) {
                try {
                    return open.encrypt(data);
                } catch (SecException e) {
                    return null;
                }
            }

            @Override
            public String staticSafeDecrypt(int mode, String key, String data) {
                try {
                    return open.decrypt(data);
                } catch (SecException e) {
                    return null;
                }
            }
        };
    }

    public IDynamicDataEncryptComponent getDynamicDataEncryptComp() {
        return new IDynamicDataEncryptComponent() {
            @Override
            public String dynamicEncryptDDp(String data) {
                try {
                    return open.encrypt(data);
                } catch (SecException e) {
                    return null;
                }
            }

            @Override
            public String dynamicDecryptDDp(String data) {
                try {
                    return open.decrypt(data);
                } catch (SecException e) {
                    return null;
                }
            }
        };
    }
}
