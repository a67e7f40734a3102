package com.alibaba.doraemon.mmkv;

import android.content.SharedPreferences;

import com.alibaba.doraemon.sp.SharedPreferencesWrapper;
import com.dingtalk.nestwrap.mmkv.MMKVMigrateManager;

/** Preferences that the MMKV migration manager double-writes; reads and writes go to the store. */
public abstract class MMKVSharedPreferences extends SharedPreferencesWrapper {
    protected final MMKVMigrateManager mMigrateManager;

    protected MMKVSharedPreferences(MMKVMigrateManager migrateManager, SharedPreferences preferences, String tag) {
        super(tag, preferences);
        mMigrateManager = migrateManager;
    }
}
