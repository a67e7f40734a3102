// Stand-in for the security guard SDK's flow-control verdict callback.
package com.alibaba.wireless.security.open.middletier.fc;

import java.util.HashMap;

public interface IFCActionCallback {
    void onAction(long sessionId, FCAction.FCMainAction mainAction, long subAction, HashMap map);

    void onPreAction(long sessionId, boolean hasUI);
}
