/*
 * Lazily creates, caches and initialises one implementation object for the HolmesInterface type.
 * getInterface takes a lock and returns the cached object if one exists. Otherwise it calls
 * createImplementation, which loads the class registered in ImplRegistry or falls back to a
 * HolmesInterface built through its boolean constructor with false. Successful results are stored
 * in objects, keyed by the interface name. A feature switch chooses whether the lock is the class
 * monitor or a per-name ReentrantLock kept in locks.
 */
package impl;

import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.dingtalk.holmesinterface.HolmesInterface;
import com.alibaba.doraemon.DoraemonSwitch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class InterfaceFactory {
    public static InterfaceFactory instance;
    public final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public final Object createImplementation(String className) {
        Class<?> implClass = null;
        String implName = "HolmesInterface";
        try {
            // A missing registry entry and an unloadable class both leave implClass null and lead
            // to the fallback below.
            String clazzName = ImplRegistry.registry.get("HolmesInterface");
            if (clazzName != null) {
                implClass = Class.forName(clazzName);
            }
        } catch (ClassNotFoundException e) {
            Log.e("InterfaceFactory", "no impl found:" + "HolmesInterface");
            implClass = null;
        }
        Object newInstance = null;
        if (implClass == null) {
            try {
                newInstance = HolmesInterface.class.getConstructor(new Class[]{Boolean.TYPE}).newInstance(new Object[]{false});
            } catch (Exception e) {
                Log.e("InterfaceFactory", "clazz newInstance fail:" + implName);
            }
        } else {
            try {
                newInstance = implClass.newInstance();
            } catch (Exception e) {
                implName = implClass.getSimpleName();
                Log.e("InterfaceFactory", "implClass newInstance fail:" + implName);
            }
        }
        // Only a non-null result is cached, so after a failure the next getInterface call tries
        // again.
        if (newInstance != null) {
            this.objects.put(className, newInstance);
        }
        return newInstance;
    }

    public final Object getInterface() {
        Object impl;
        AppManager.getInstance();
        // With the switch closed, every lookup serialises on the HolmesInterface class monitor;
        // with it open, a dedicated lock per interface name is used instead.
        if (!DoraemonSwitch.isFeatureOpen("general", "enable_interface_factory_lock_opt_android", false)) {
            synchronized (HolmesInterface.class) {
                String interfaceName = HolmesInterface.class.getName();
                if (this.objects.containsKey(interfaceName)) {
                    return this.objects.get(interfaceName);
                }
                impl = createImplementation(interfaceName);
                // Only newly created implementations are initialised
                if (impl instanceof ImplBase) {
                    ((ImplBase) impl).init(AppManager.getInstance().getApplication());
                }
            }
        } else {
            String interfaceName = HolmesInterface.class.getName();
            ReentrantLock lock = this.locks.get(interfaceName);
            // putIfAbsent followed by get makes racing threads share the same lock, even if both
            // created one here.
            if (lock == null) {
                this.locks.putIfAbsent(interfaceName, new ReentrantLock());
                lock = this.locks.get(interfaceName);
            }
            lock.lock();
            try {
                // Checking the cache again while holding the lock keeps two threads from both
                // creating an instance.
                if (this.objects.containsKey(interfaceName)) {
                    return this.objects.get(interfaceName);
                }
                impl = createImplementation(interfaceName);
                if (impl instanceof ImplBase) {
                    ((ImplBase) impl).init(AppManager.getInstance().getApplication());
                }
            } finally {
                lock.unlock();
            }
        }
        return impl;
    }
}
