/*
 * Chooses one ResolveInfo out of a list of candidate activities.
 */
package com.alibaba.doraemon.navigator;

import android.content.pm.ResolveInfo;

import java.util.List;

public interface ResolveInfoFilter {
    ResolveInfo onFilter(List<ResolveInfo> resolveInfos);
}
