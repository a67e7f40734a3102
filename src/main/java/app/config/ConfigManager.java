/*
 * Exposes a shared ConfigManager instance that works on the AuthSingleton's static cache and locks
 * on its store. updateCache clears that cache under the store lock. getCloudVersion lazily reads
 * the "key_cloud_version_enable" flag from ConfigStore, defaulting to true, and keeps it in
 * CloudConfigCache.
 */
package app.config;

import android.text.TextUtils;

import app.config.CloudConfigCache;
import app.config.ConfigStore;

import java.util.concurrent.ConcurrentHashMap;

import app.sync.AuthSingleton;

public final class ConfigManager {
    public static ConfigManager inst = new ConfigManager();

    public final AuthSingleton cache = AuthSingleton.getInstance();

    public final void updateCache(long version, String content) {
        AuthSingleton authSingleton = this.cache;
        if (authSingleton == null) {
            return;
        }
        // The cache is cleared before the store lock is taken.
        AuthSingleton.cache.clear();
        synchronized (authSingleton.store) {
            if (version != 0L && !TextUtils.isEmpty(content)) {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Recreates the instance only if the static field has been nulled; the initializer already
     * sets it.
     */
    public static synchronized ConfigManager getInstance() {
        if (inst == null) {
            inst = new ConfigManager();
        }
        return inst;
    }

    public final long getCloudVersion() {
        AuthSingleton authSingleton = this.cache;
        if (authSingleton == null) {
            return 0;
        }
        synchronized (authSingleton.store) {
            // only acquires the store lock
        }
        ConcurrentHashMap<String, Boolean> cloudSwitches = CloudConfigCache.switchCache;
        try {
            // The flag is read from ConfigStore only once, then served from the static field; any
            // exception during the read yields 0.
            if (CloudConfigCache.cloudVersionEnable == null) {
                CloudConfigCache.cloudVersionEnable = ConfigStore.getInstance().getBoolean("key_cloud_version_enable", true);
            }
            if (!CloudConfigCache.cloudVersionEnable) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }
}
