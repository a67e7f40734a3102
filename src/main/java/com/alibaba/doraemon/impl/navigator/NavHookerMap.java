package com.alibaba.doraemon.impl.navigator;

import android.util.SparseArray;

import com.alibaba.doraemon.navigator.NavigatorHook;

/** Intent hooks by priority; the one at 4 runs alone when present. */
public class NavHookerMap {
    public static final SparseArray<NavigatorHook> mPriorHookers = new SparseArray<>();
}
