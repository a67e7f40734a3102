/*
 * A static facade over per-tag key/value stores: every getter, setter, contains and remove call
 * first looks up a store through getSharedPreferences, then performs one SharedPreferences
 * operation on it. Stores are built lazily and cached in sSharedPreferencesMap, keyed by tag or,
 * for process-local stores outside the main process, by a suffixed tag. The implementation depends
 * on the current process name: "MAIN" and "preload" wrap the platform store directly, and every
 * other process gets a RemoteSharedPreferencesProxy. When the MMKV double-write switch is on, the
 * result is wrapped again with an MMKV class that shares one lazily created MMKVMigrateManager. A
 * null or empty tag means the default tag "PrefUtils", and every write is committed with
 * Editor.apply().
 */
package com.alibaba.doraemon.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.ProcessUtils;
import com.alibaba.doraemon.mmkv.MMKVMainSharedPreferences;
import com.alibaba.doraemon.mmkv.MMKVMainSharedPreferences2;
import com.alibaba.doraemon.mmkv.MMKVSharedPreferences;
import com.alibaba.doraemon.mmkv.MMKVSubSharedPreferences;
import com.alibaba.doraemon.sp.RemoteSharedPreferencesProxy;
import com.alibaba.doraemon.sp.SharedPreferencesWrapper;
import com.dingtalk.nestwrap.mmkv.MMKVMigrateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请注意:<br/>
 * 不要将PrefUtils的方法用于大量和大批量数据的存储，请阅读{@link android.content.SharedPreferences}的相关说明
 */
public class PrefUtils {

    /**
     * 默认的SharedPreferences tag
     */
    private static final String PREF_TAG_DEFAULT = "PrefUtils";
    /**
     * SharedPreferences Map
     */
    private static final Map<String, SharedPreferences> sSharedPreferencesMap = new ConcurrentHashMap<String, SharedPreferences>();
    /**
     * SharedPreferences-MMKV IO操作管理器
     */
    private static volatile MMKVMigrateManager sMMKVMigrateManager = null;

    /**
     * SharedPreferences中是否包含名为<code>key</code>的数据
     *
     * @param key 数据的key
     *
     * @return 如果SharedPreferences中包含名为<code>key</code>的数据则返回true，否则返回false
     */
    public static boolean contains(String key) {
        // A null tag is replaced by the default tag "PrefUtils" inside
        // getSharedPreferences(Context, String), so this checks the default store.
        return contains(null, key);
    }

    /**
     * SharedPreferences中是否包含名为<code>key</code>的数据
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     *
     * @return 如果SharedPreferences中包含名为<code>key</code>的数据则返回true，否则返回false
     */
    public static boolean contains(String tag, String key) {
        // getSharedPreferences returns null when neither a Context nor Doraemon.getContext() is
        // available. This method and all the accessors below use the result without a check, so
        // they need the application context to be set up before the first call.
        SharedPreferences sp = getSharedPreferences(tag);
        return sp.contains(key);
    }

    /**
     * SharedPreferences中是否包含名为<code>key</code>的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return 如果SharedPreferences中包含名为<code>key</code>的数据则返回true，否则返回false
     */
    public static boolean contains(String tag, String key, boolean isLocal) {
        // In the main process both branches resolve to the same cached instance, because the
        // "_local" cache key is only used outside "MAIN". In other processes the true branch gives
        // direct file access, while the false branch may give the cross-process proxy.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.contains(key);
    }

    /**
     * SharedPreferences中是否包含名为<code>key</code>的数据
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return 如果SharedPreferences中包含名为<code>key</code>的数据则返回true，否则返回false
     */
    public static boolean contains(String key, boolean isLocal) {
        // The null tag becomes the default tag, and isLocal is forwarded unchanged to the
        // three-argument contains.
        return contains(null, key, isLocal);
    }

    /**
     * 创建mmkv主进程内联包装类，根据开关选择MMKVMainSharedPreferences2或MMKVMainSharedPreferences
     *
     * @param tag                 tag
     * @param mainSpReal          被包装的SharedPreferences
     * @param mmkvMigrateManager  mmkvMigrateManager
     * @return 主进程的MMKV包装实例
     */
    public static MMKVSharedPreferences createMMKVMainSharedPreferences(String tag, SharedPreferences mainSpReal, final MMKVMigrateManager mmkvMigrateManager) {
        // The switch is read on every call, so flipping it changes the class of wrappers built
        // from then on. Wrappers that are already built keep their class.
        if (DoraemonSwitch.isEnableMMKVReplaceMainSP()) {
            // Both classes take the same manager, wrapped store and tag. Only the switch decides
            // which one the caller gets.
            return new MMKVMainSharedPreferences2(mmkvMigrateManager, mainSpReal, tag);
        }
        return new MMKVMainSharedPreferences(mmkvMigrateManager, mainSpReal, tag);
    }

    /**
     * 获取所有已经操作/创建过的SharedPreferences的tag<br/>
     * 重复的tag只存在一个<br/>
     * 仅支持本进程内操作过的SharedPreferences，不支持查询跨进程的SharedPreferences
     * 注：由于在代码中添加了"_local"的后缀区分本地配置属性，查询到的tag都会过滤掉"_local"
     *
     * @return 所有已经操作/创建过的SharedPreferences的tag
     */
    public static List<String> getAllTags() {
        // The map is the same static cache filled by both getSharedPreferences lookups. It holds
        // plain tags and the suffixed keys of process-local stores.
        final Map<String, SharedPreferences> map = sSharedPreferencesMap;
        final Set<String> keySet;
        // The lock covers only fetching the key-set view. That view is live and backed by the
        // ConcurrentHashMap, so the loop below may or may not see stores created concurrently, and
        // it never throws ConcurrentModificationException.
        synchronized (map) {
            keySet = map.keySet();
        }
        if (keySet.isEmpty()) {
            // With nothing cached yet, the result is the shared immutable empty list, not a new
            // ArrayList. Callers must not try to add to it.
            return Collections.emptyList();
        } else {
            Set<String> result = new HashSet<String>();
            for (String key : keySet) {
                // The lookups substitute "PrefUtils" for empty tags before inserting, so this
                // guard skips only keys that came from elsewhere.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Only a trailing "_local" is removed. For example, "foo_local" becomes "foo",
                // while "my_locale" is kept as it is.
                if (key.endsWith("_local")) {
                    key = key.substring(0, key.length() - "_local".length());
                }
                // The HashSet merges a plain tag and its local variant. If "foo" and "foo_local"
                // are both cached, the result holds "foo" once.
                result.add(key);
            }
            // The list is a fresh copy whose order follows HashSet iteration, so callers must not
            // rely on any ordering.
            return new ArrayList<String>(result);
        }
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回<code>false</code>
     *
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回<code>false</code>
     */
    public static boolean getBoolean(String key) {
        // Delegates with a null tag (the default store) and false as the value returned for a
        // missing key.
        return getBoolean(null, key, false);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回<code>false</code>
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回<code>false</code>
     */
    public static boolean getBoolean(String tag, String key) {
        // Fixes the missing-key result at false and keeps the caller's tag.
        return getBoolean(tag, key, false);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static boolean getBoolean(String tag, String key, boolean defaultValue) {
        SharedPreferences sp = getSharedPreferences(tag);
        // This path never uses the "_local" cache key, so outside the main process it reads
        // through whatever shared store was built for the tag.
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static boolean getBoolean(String tag, String key, boolean defaultValue, boolean isLocal) {
        // isLocal picks between the suffixed local cache entry and the plain one. The value comes
        // from the underlying file named by the tag in either case.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的boolean类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // Same as getBoolean(null, key, defaultValue), which reads the default "PrefUtils" store.
        return getBoolean(null, key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static float getFloat(String key) {
        // The literal 0 is an int, but overload resolution widens it to float and picks
        // getFloat(String, String, float). The missing-key result is 0.0f.
        return getFloat(null, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static float getFloat(String key, int defaultValue) {
        // The int default is widened to float by the call. Values above 2^24 lose precision, so
        // 16777217 comes back as 16777216.0f when the key is missing.
        return getFloat(null, key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static float getFloat(String key, int defaultValue, boolean isLocal) {
        // Resolves to the four-argument getFloat(String, String, float, boolean) with a null
        // (default) tag, widening the int default the same way.
        return getFloat(null, key, defaultValue, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static float getFloat(String tag, String key) {
        // Keeps the caller's tag and uses 0.0f as the missing-key result.
        return getFloat(tag, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static float getFloat(String tag, String key, float defaultValue) {
        SharedPreferences sp = getSharedPreferences(tag);
        // A stored value of a different type for the same key is handled by the store
        // implementation, not here. This method adds no type check.
        return sp.getFloat(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static float getFloat(String tag, String key, float defaultValue, boolean isLocal) {
        // The ternary routes isLocal=true through the suffixed-key lookup. Both routes end at the
        // same file name, so only the implementation object differs.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.getFloat(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static float getFloat(String tag, String key, boolean isLocal) {
        // The int 0 widens to 0.0f and resolves to the four-argument overload.
        return getFloat(tag, key, 0, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的float类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的float类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static float getFloat(String key, boolean isLocal) {
        // Null tag means the default store. isLocal is forwarded unchanged.
        return getFloat(null, key, 0, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static int getInt(String key) {
        // Resolves to getInt(String, String, int). The null tag is replaced by "PrefUtils" during
        // the lookup.
        return getInt(null, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static int getInt(String key, int defaultValue) {
        // Default-store read with the caller's missing-key result.
        return getInt(null, key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static int getInt(String key, int defaultValue, boolean isLocal) {
        // Null tag and the caller's default are forwarded to the four-argument overload, which
        // picks the local or shared store.
        return getInt(null, key, defaultValue, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static int getInt(String tag, String key) {
        // Keeps the caller's tag and returns 0 when the key is missing.
        return getInt(tag, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static int getInt(String tag, String key, int defaultValue) {
        SharedPreferences sp = getSharedPreferences(tag);
        // This is a single read on the cached store. Repeated calls with the same tag reuse one
        // instance from sSharedPreferencesMap unless isInvalidPref forces a rebuild.
        return sp.getInt(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static int getInt(String tag, String key, int defaultValue, boolean isLocal) {
        // In the main process isLocal is ignored for the cache key, so both arms return the same
        // object there.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.getInt(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static int getInt(String tag, String key, boolean isLocal) {
        // Fixes the missing-key result at 0 and forwards isLocal.
        return getInt(tag, key, 0, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的int类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的int类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static int getInt(String key, boolean isLocal) {
        // Default tag with 0 as the missing-key result.
        return getInt(null, key, 0, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static long getLong(String key) {
        // The int literal 0 widens to 0L, so this resolves to getLong(String, String, long).
        return getLong(null, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static long getLong(String key, long defaultValue) {
        // Default-store read with a caller-supplied long default.
        return getLong(null, key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static long getLong(String key, long defaultValue, boolean isLocal) {
        // Null tag becomes "PrefUtils" during the lookup. isLocal chooses the cache entry.
        return getLong(null, key, defaultValue, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static long getLong(String tag, String key) {
        // 0 widens to 0L. The caller's tag is kept.
        return getLong(tag, key, 0);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static long getLong(String tag, String key, long defaultValue) {
        SharedPreferences sp = getSharedPreferences(tag);
        // The read goes through the wrapper chain built by getSharedPreferences, possibly an MMKV
        // wrapper around a wrapper or proxy. The result is whatever the outermost object returns.
        return sp.getLong(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static long getLong(String tag, String key, long defaultValue, boolean isLocal) {
        // Same routing as the other isLocal accessors: the suffixed key is used only outside the
        // main process.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.getLong(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static long getLong(String tag, String key, boolean isLocal) {
        // Forwards with 0L as the missing-key result.
        return getLong(tag, key, 0, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的long类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences中名为<code>key</code>的long类型的数据<br/>如果不存在名为<code>key</code>的数据，则返回默认值<code>0</code>
     */
    public static long getLong(String key, boolean isLocal) {
        // Default tag with 0L and the caller's isLocal.
        return getLong(null, key, 0, isLocal);
    }

    /**
     * 获取 SP-MMKV 写操作管理器
     *
     * @return mmkvMigrateManager
     */
    public static synchronized MMKVMigrateManager getMMKVMigrateManager() {
        // This is lazy creation under the class lock, so only one manager is ever created and
        // every MMKV wrapper built by this class shares it. The lookups call this while holding
        // the map lock, so the lock order is always map first, then class.
        if (sMMKVMigrateManager == null) {
            sMMKVMigrateManager = new MMKVMigrateManager();
        }
        return sMMKVMigrateManager;
    }

    /**
     * 获取SharedPreferences对象，其tag为"PrefUtils"<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences() {
        // Both arguments null: the Context falls back to Doraemon.getContext() and the tag to
        // "PrefUtils".
        return getSharedPreferences(null, null);
    }

    /**
     * 获取SharedPreferences对象，其tag为"PrefUtils"<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param appContext 应用Context
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(Context appContext) {
        // The tag is null, so the default store is returned, created through the given Context if
        // it is not cached yet.
        return getSharedPreferences(appContext, null);
    }

    /**
     * 通过tag，获取SharedPreferences对象<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param appContext 应用Context
     * @param tag        SharedPreferences的tag
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(Context appContext, String tag) {
        // A caller-supplied Context takes priority. Only a null one falls back to the globally
        // registered Context.
        if (appContext == null) {
            appContext = Doraemon.getContext();
        }
        if (appContext == null) {
            // Without any Context no store can be built or looked up, so null is returned even if
            // a store for this tag is already cached.
            return null;
        }
        if (TextUtils.isEmpty(tag)) {
            // Null and "" both map to "PrefUtils", so these two tags share one cached store.
            tag = PREF_TAG_DEFAULT;
        }

        final Map<String, SharedPreferences> map = sSharedPreferencesMap;
        // This is a lock-free fast path. ConcurrentHashMap publishes entries put by other threads,
        // so a cached, valid store is returned here without synchronizing.
        SharedPreferences sharedPreferences = map.get(tag);
        // The process name is fetched on every call, before any lock. "preload" turns off both the
        // remote proxy and the MMKV validity check below.
        final String currentProcessSimpleName = ProcessUtils.getCurrentProcessSimpleName(appContext);
        final boolean skipRemote = "preload".equals(currentProcessSimpleName);
        // With the check enabled and double-write on, an entry that is not an
        // MMKVSharedPreferences counts as stale. For example, a plain wrapper cached before the
        // switch was flipped gets rebuilt here.
        if (isInvalidPref(sharedPreferences, !skipRemote)) {
            synchronized (map) {
                // This re-read under the lock is the second half of double-checked creation.
                // Without it, two threads that both missed the fast path would each build and
                // store a store for the same tag.
                sharedPreferences = map.get(tag);
                if (isInvalidPref(sharedPreferences, !skipRemote)) {
                    // "MAIN" and "preload" are compared against the simple process name. Any other
                    // value, including null, takes the cross-process branch below.
                    final boolean isMainProcess = "MAIN".equals(currentProcessSimpleName);
                    /* 主进程或预加载进程直接使用本地SharedPreferences，其他进程使用跨进程代理 */
                    if (isMainProcess || skipRemote) {
                        // The platform store is opened with MODE_PRIVATE under the tag as the file
                        // name. SharedPreferencesWrapper keeps the tag next to the store it wraps.
                        sharedPreferences = new SharedPreferencesWrapper(tag, appContext.getSharedPreferences(tag, Context.MODE_PRIVATE));
                    } else {
                        // Non-main, non-preload processes reach this tag through the proxy instead
                        // of opening the file themselves.
                        sharedPreferences = new RemoteSharedPreferencesProxy(appContext, tag);
                    }

                    // The double-write layer wraps whatever was just built, so the layers are
                    // either MMKV wrapper → SharedPreferencesWrapper in the main process, or
                    // MMKVSubSharedPreferences → RemoteSharedPreferencesProxy elsewhere.
                    if (DoraemonSwitch.isEnableMMKVSpDoubleWrite()) {
                        // 初始化SP -> MMKV双写内联类实例
                        MMKVMigrateManager mmkvMigrateManager = getMMKVMigrateManager();
                        if (isMainProcess) { // 主进程
                            // The main process gets MMKVMainSharedPreferences2 or
                            // MMKVMainSharedPreferences, depending on the replace-main switch.
                            sharedPreferences = createMMKVMainSharedPreferences(tag, sharedPreferences, mmkvMigrateManager);
                        } else if (!skipRemote) {
                            sharedPreferences = new MMKVSubSharedPreferences(mmkvMigrateManager, sharedPreferences, tag);
                        }
                    }

                    // The put overwrites any stale entry for the tag, so the previous wrapper
                    // object is dropped from the cache and later lookups get the new one.
                    map.put(tag, sharedPreferences);
                }
            }
        }

        // If the fast path found a valid entry, that entry is returned without taking the lock.
        return sharedPreferences;
    }

    /**
     * 通过tag，获取SharedPreferences对象，以及是否是仅在本地生效的SharedPreferences<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param appContext 应用Context
     * @param tag        SharedPreferences的tag
     * @param isLocal    是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(Context appContext, String tag, boolean isLocal) {
        // The Context and tag resolution here matches the two-argument lookup, so isLocal=false
        // with the same tag reaches the same cache entry.
        if (appContext == null) {
            appContext = Doraemon.getContext();
        }
        if (appContext == null) {
            // null here has the same meaning as in the two-argument lookup: no Context is
            // available, and callers dereference it unchecked.
            return null;
        }
        if (TextUtils.isEmpty(tag)) {
            tag = PREF_TAG_DEFAULT;
        }
        // tagLocal is only the cache key. The file opened below still uses the plain tag.
        String tagLocal = tag;
        /* 是否是主进程 */
        final String currentProcessSimpleName = ProcessUtils.getCurrentProcessSimpleName(appContext);
        final boolean isMainProcess = "MAIN".equals(currentProcessSimpleName);
        // In the main process isLocal never changes the key, so local and shared requests share
        // one instance there. Elsewhere, a local request for "foo" is cached under
        // StringUtils.getAppendString("foo", "_", "local"), which getAllTags later strips at
        // "_local".
        if (!isMainProcess && isLocal) {
            tagLocal = StringUtils.getAppendString(tag, "_", "local");
        }
        // 预加载进程不使用RemoteSharedPreferencesProxy
        final boolean useLocalForEarly = "preload".equals(currentProcessSimpleName);
        final Map<String, SharedPreferences> map = sSharedPreferencesMap;
        // The fast path is lock-free, as in the two-argument lookup. A valid cached entry is
        // returned directly.
        SharedPreferences sharedPreferences = map.get(tagLocal);
        if (isInvalidPref(sharedPreferences, !useLocalForEarly)) {
            synchronized (map) {
                // The re-check under the lock keeps creation to one store per cache key when
                // threads race.
                sharedPreferences = map.get(tagLocal);
                if (isInvalidPref(sharedPreferences, !useLocalForEarly)) {
                    // 主进程，或仅本地生效配置项，或预加载进程，使用本地SharedPreferences，否则默认都使用进程间实现类
                    if (isMainProcess || isLocal || useLocalForEarly) {
                        // The file name is tag, not tagLocal, so the local and shared entries for
                        // one tag read and write the same underlying file.
                        sharedPreferences = new SharedPreferencesWrapper(tag, appContext.getSharedPreferences(tag, Context.MODE_PRIVATE));
                    } else {
                        sharedPreferences = new RemoteSharedPreferencesProxy(appContext, tag);
                    }

                    // The double-write layer is added the same way whether or not isLocal is set.
                    if (DoraemonSwitch.isEnableMMKVSpDoubleWrite()) {
                        // 初始化SP -> MMKV双写内联类实例
                        MMKVMigrateManager mmkvMigrateManager = getMMKVMigrateManager();
                        if (isMainProcess) { // 主进程
                            sharedPreferences = createMMKVMainSharedPreferences(tag, sharedPreferences, mmkvMigrateManager);
                        } else if (!useLocalForEarly) {
                            sharedPreferences = new MMKVSubSharedPreferences(mmkvMigrateManager, sharedPreferences, tag);
                        }
                    }

                    // The store is cached under the suffixed key when one applies. That is why a
                    // local and a shared store for one tag can coexist in a secondary process.
                    map.put(tagLocal, sharedPreferences);
                }
            }
        }

        // null is returned only on the early exit without a Context. Every other path returns
        // either a cached or a newly built store.
        return sharedPreferences;
    }

    /**
     * 获取tag为"PrefUtils"的SharedPreferences对象<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param appContext 应用Context
     * @param isLocal    是否是仅在本地生效的SharedPreferences
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(Context appContext, boolean isLocal) {
        // Default tag, with the Context and isLocal passed through to the three-argument lookup.
        return getSharedPreferences(appContext, null, isLocal);
    }

    /**
     * 通过tag，获取SharedPreferences对象<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param tag SharedPreferences的tag
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(String tag) {
        // Uses the global Context. Callers that need a store before Doraemon has a Context must
        // use the Context overloads.
        return getSharedPreferences(null, tag);
    }

    /**
     * 通过tag，获取SharedPreferences对象，以及是否是仅在本地生效的SharedPreferences<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param tag     SharedPreferences的tag
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(String tag, boolean isLocal) {
        // Global Context plus the caller's tag and locality. Most isLocal accessors above route
        // through this.
        return getSharedPreferences(null, tag, isLocal);
    }

    /**
     * 获取SharedPreferences对象，其tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences<br/>
     * 如果不存在此SharedPreferences，则会自动创建此SharedPreferences
     *
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return SharedPreferences对象
     */
    public static SharedPreferences getSharedPreferences(boolean isLocal) {
        // Default tag through the locality-aware lookup. In the main process this returns the same
        // object as getSharedPreferences().
        return getSharedPreferences(null, null, isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回""
     *
     * @param key 数据的key
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回""
     */
    public static String getString(String key) {
        // Default tag, with "" as the missing-key result instead of null.
        return getString(null, key, "");
    }

    /**
     * 查找tag为"PrefUtils"的SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static String getString(String key, String defaultValue) {
        // Reads the default "PrefUtils" store directly. This is equivalent to getString(null, key,
        // defaultValue).
        return getSharedPreferences().getString(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static String getString(String tag, String key, String defaultValue) {
        SharedPreferences sp = getSharedPreferences(tag);
        // defaultValue may be null. It is handed straight to the store, which returns it when the
        // key is absent.
        return sp.getString(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param tag          SharedPreferences的tag
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static String getString(String tag, String key, String defaultValue, boolean isLocal) {
        // isLocal selects the suffixed cache entry outside the main process. The file read is the
        // same as for the shared entry.
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        return sp.getString(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     *
     * @param key          数据的key
     * @param defaultValue 默认值
     * @param isLocal      是否是仅在本地生效的SharedPreferences
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValue</code>
     */
    public static String getString(String key, String defaultValue, boolean isLocal) {
        // Uses the default-tag overloads directly, so no tag parameter exists here. The result
        // matches getString(null, key, defaultValue, isLocal).
        SharedPreferences sp = isLocal ? getSharedPreferences(true) : getSharedPreferences();
        return sp.getString(key, defaultValue);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的String类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回""
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回""
     */
    public static String getString(String key, boolean isLocal) {
        // "" is the missing-key result. The four-argument overload picks the store.
        return getString(null, key, "", isLocal);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的StringSet类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValues</code>
     *
     * @param key           数据的key
     * @param defaultValues 默认值
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValues</code>
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValues) {
        // Only the default "PrefUtils" store is available for string sets. No tag overload exists
        // for them here.
        final SharedPreferences sharedPreferences = getSharedPreferences();
        // The returned set comes from the store or is the caller's own defaultValues object, so
        // modifying it may affect either one.
        return sharedPreferences.getStringSet(key, defaultValues);
    }

    /**
     * 查找SharedPreferences中名为<code>key</code>的StringSet类型的数据<br/>
     * 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValues</code>
     *
     * @param key           数据的key
     * @param defaultValues 默认值
     * @param isLocal       是否是仅在本地生效的SharedPreferences
     *
     * @return 如果不存在名为<code>key</code>的数据，则返回默认值<code>defaultValues</code>
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValues, boolean isLocal) {
        // Same default-tag routing as getString(key, defaultValue, isLocal).
        final SharedPreferences sharedPreferences = isLocal ? getSharedPreferences(true) : getSharedPreferences();
        return sharedPreferences.getStringSet(key, defaultValues);
    }

    /**
     * 是否是需要重新创建的SharedPreferences：
     * 需要校验且开启了MMKV双写时，不是MMKVSharedPreferences即为无效；否则为null时无效
     *
     * @param sharedPreferences 要检验的对象
     * @param enableCheckValid  是否按MMKV双写的要求校验
     *
     * @return 是否是无效的SharedPreferences
     */
    private static boolean isInvalidPref(final SharedPreferences sharedPreferences, final boolean enableCheckValid) {
        // The switch is re-read on every check. Turning it on makes every previously cached
        // non-MMKV entry stale on its next lookup, outside the preload process.
        if (enableCheckValid && DoraemonSwitch.isEnableMMKVSpDoubleWrite()) {
            // For example, with the switch on, a cached SharedPreferencesWrapper gives true
            // (rebuild), while an MMKVMainSharedPreferences2 gives false (keep).
            return !(sharedPreferences instanceof MMKVSharedPreferences);
        }
        // With the check disabled (preload) or the switch off, any cached object is kept. This
        // includes an MMKV wrapper cached while the switch was still on.
        return sharedPreferences == null;
    }

    /**
     * 移除数据tag为"PrefUtils"SharedPreferences中所有数据
     */
    public static void removeAll() {
        // Clears the whole default "PrefUtils" store.
        removeAll(null);
    }

    /**
     * 移除数据tag为<code>tag</code>的SharedPreferences中所有数据
     *
     * @param tag SharedPreferences的tag
     */
    public static void removeAll(String tag) {
        SharedPreferences sp = getSharedPreferences(tag);
        // clear() on one editor empties every key of the store, including keys written by other
        // code using the same tag. apply() reports no result.
        sp.edit().clear().apply();
    }

    /**
     * 移除数据tag为<code>tag</code>的SharedPreferences中所有数据，以及是否是仅在本地生效的SharedPreferences
     *
     * @param tag     SharedPreferences的tag
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void removeAll(String tag, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        // With isLocal true the clear goes through the local entry, but the file named by the tag
        // is the same one the shared entry uses.
        sp.edit().clear().apply();
    }

    /**
     * 移除数据tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences中所有数据
     *
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void removeAll(boolean isLocal) {
        // Default tag. Clears the local or shared view of it.
        removeAll(null, isLocal);
    }

    /**
     * 移除数据tag为"PrefUtils"SharedPreferences中所有数据
     */
    public static void removeData() {
        // Despite taking no key, this clears the entire default store. It is identical to
        // removeAll().
        removeAll(null);
    }

    /**
     * 移除数据tag为"PrefUtils"SharedPreferences中名为<code>key</code>的数据
     *
     * @param key 数据的key
     */
    public static void removeData(String key) {
        // Removes one key from the default store. Other keys stay.
        removeData(null, key);
    }

    /**
     * 移除数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>的数据
     *
     * @param tag SharedPreferences的tag
     * @param key 数据的key
     */
    public static void removeData(String tag, String key) {
        SharedPreferences sp = getSharedPreferences(tag);
        // Removing a key that does not exist leaves the store unchanged. apply() gives no result
        // to check.
        sp.edit().remove(key).apply();
    }

    /**
     * 移除数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void removeData(String tag, String key, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        // Picks the store the same way as the other isLocal methods, then removes only this key.
        sp.edit().remove(key).apply();
    }

    /**
     * 移除数据tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>的数据
     *
     * @param key     数据的key
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void removeData(String key, boolean isLocal) {
        // Default tag with the caller's locality.
        removeData(null, key, isLocal);
    }

    /**
     * 移除数据tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences中所有数据
     *
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void removeData(boolean isLocal) {
        // Like removeData(), this clears every key of the default store, not a single entry.
        removeAll(null, isLocal);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为boolean的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key   数据的key
     * @param value 数据
     */
    public static void setBoolean(String key, boolean value) {
        // Writes to the default "PrefUtils" store.
        setBoolean(null, key, value);
    }

    /**
     * 设置数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>类型为boolean的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag   SharedPreferences的tag
     * @param key   数据的key
     * @param value 数据
     */
    public static void setBoolean(String tag, String key, boolean value) {
        SharedPreferences sp = getSharedPreferences(tag);
        // Each setter opens its own editor, so two consecutive setter calls are two separate
        // apply() batches, not one atomic change.
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        // apply() returns nothing, so this method cannot tell the caller whether the value was
        // persisted.
        edit.apply();
    }

    /**
     * 设置数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为<code>boolean</code>的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setBoolean(String tag, String key, boolean value, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // The store is chosen by isLocal as in the getters. The put and apply are the same as in
        // the non-local setter.
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为boolean的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setBoolean(String key, boolean value, boolean isLocal) {
        // Null tag becomes "PrefUtils". isLocal is forwarded.
        setBoolean(null, key, value, isLocal);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为float的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key   数据的key
     * @param value 数据
     */
    public static void setFloat(String key, float value) {
        // Default-store float write.
        setFloat(null, key, value);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为float的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setFloat(String key, float value, boolean isLocal) {
        // Default tag with the caller's locality.
        setFloat(null, key, value, isLocal);
    }

    /**
     * 设置数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>类型为float的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag   SharedPreferences的tag
     * @param key   数据的key
     * @param value 数据
     */
    public static void setFloat(String tag, String key, float value) {
        SharedPreferences sp = getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // Overwrites any earlier value for the key, whatever its type, within this edit.
        edit.putFloat(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为<code>float</code>的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setFloat(String tag, String key, float value, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // Same store choice as setFloat's non-local form when isLocal is false.
        edit.putFloat(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为int的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key   数据的key
     * @param value 数据
     */
    public static void setInt(String key, int value) {
        // Default-store int write.
        setInt(null, key, value);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为int的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setInt(String key, int value, boolean isLocal) {
        // Default tag through the four-argument overload.
        setInt(null, key, value, isLocal);
    }

    /**
     * 设置数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>类型为int的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag   SharedPreferences的tag
     * @param key   数据的key
     * @param value 数据
     */
    public static void setInt(String tag, String key, int value) {
        SharedPreferences sp = getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // The value is stored as an int. Reading it back with getLong or getFloat is left to the
        // store implementation.
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为<code>int</code>的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setInt(String tag, String key, int value, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // isLocal changes only which cached object handles the write. The file named by the tag is
        // the same.
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为long的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key   数据的key
     * @param value 数据
     */
    public static void setLong(String key, long value) {
        // Default-store long write.
        setLong(null, key, value);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为long的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setLong(String key, long value, boolean isLocal) {
        // Default tag with the caller's locality.
        setLong(null, key, value, isLocal);
    }

    /**
     * 设置数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>类型为long的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag   SharedPreferences的tag
     * @param key   数据的key
     * @param value 数据
     */
    public static void setLong(String tag, String key, long value) {
        SharedPreferences sp = getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // A single key per edit, committed with apply() and no result.
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为<code>long</code>的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setLong(String tag, String key, long value, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // Same store routing as the other isLocal setters.
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为String的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key   数据的key
     * @param value 数据
     */
    public static void setString(String key, String value) {
        // Default-store string write.
        setString(null, key, value);
    }

    /**
     * 设置数据tag为<code>tag</code>的SharedPreferences中名为<code>key</code>类型为String的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag   SharedPreferences的tag
     * @param key   数据的key
     * @param value 数据
     */
    public static void setString(String tag, String key, String value) {
        SharedPreferences sp = getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // value may be null. How a null string is stored is up to the store's editor, since this
        // method passes it through as given.
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为<code>tag</code>以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为<code>String</code>的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param tag     SharedPreferences的tag
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setString(String tag, String key, String value, boolean isLocal) {
        SharedPreferences sp = isLocal ? getSharedPreferences(tag, true) : getSharedPreferences(tag);
        SharedPreferences.Editor edit = sp.edit();
        // Writes through the local or shared cached object for the tag.
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"以及是否是仅在本地生效的SharedPreferences中名为<code>key</code>类型为String的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key     数据的key
     * @param value   数据
     * @param isLocal 是否是仅在本地生效的SharedPreferences
     */
    public static void setString(String key, String value, boolean isLocal) {
        // Null tag becomes "PrefUtils". isLocal is forwarded unchanged.
        setString(null, key, value, isLocal);
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为StringSet的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key    数据的key
     * @param values 数据
     */
    public static void setStringSet(String key, Set<String> values) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The set object is handed to the editor as given. Callers should not keep changing it
        // after the call, because the store may hold on to it.
        editor.putStringSet(key, values);
        editor.apply();
    }

    /**
     * 设置数据tag为"PrefUtils"的SharedPreferences中名为<code>key</code>类型为StringSet的数据<br/>
     * 如果<code>key</code>对应的数据已经存在，则覆盖原来的数据
     *
     * @param key      数据的key
     * @param values   数据
     * @param isLocal  是否是仅在本地生效的SharedPreferences
     */
    public static void setStringSet(String key, Set<String> values, boolean isLocal) {
        // Default tag only. isLocal picks between the suffixed local entry and the plain one, as
        // in getStringSet.
        final SharedPreferences sharedPreferences = isLocal ? getSharedPreferences(true) : getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }
}
