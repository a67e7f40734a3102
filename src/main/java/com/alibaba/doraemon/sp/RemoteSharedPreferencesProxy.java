package com.alibaba.doraemon.sp;

import android.content.Context;

/** The preferences of a tag as seen from a process other than the main one. */
public class RemoteSharedPreferencesProxy extends SharedPreferencesWrapper {
    @SuppressWarnings("deprecation")
    public RemoteSharedPreferencesProxy(Context context, String tag) {
        super(tag, context.getSharedPreferences(tag, Context.MODE_MULTI_PROCESS));
    }
}
