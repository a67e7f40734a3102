/*
 * A concrete MMKVSharedPreferences that hands the migration manager, store and tag to its parent
 * unchanged, adding no behavior.
 */
package com.alibaba.doraemon.mmkv;

import android.content.SharedPreferences;

import com.dingtalk.nestwrap.mmkv.MMKVMigrateManager;

public class MMKVMainSharedPreferences2 extends MMKVSharedPreferences {
    public MMKVMainSharedPreferences2(MMKVMigrateManager migrateManager, SharedPreferences preferences, String tag) {
        super(migrateManager, preferences, tag);
    }
}
