// Stand-in for the security guard SDK's flow-control component: the interface its callers use.
package com.alibaba.wireless.security.open.middletier.fc;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;

import java.util.Map;

public interface IFCComponent {
    void setUp(Context context, Map<String, Object> params) throws SecException;

    boolean needFCProcessOrNotV2(int type, String moreInfo) throws SecException;

    void processFCContentV2(String moreInfo, IFCActionCallback callback) throws SecException;

    String getFCPluginVersion() throws SecException;
}
