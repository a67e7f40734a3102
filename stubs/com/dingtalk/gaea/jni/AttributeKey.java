// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the request attributes it reads.
package com.dingtalk.gaea.jni;

public enum AttributeKey {
    ATTR_RETRY,
    ATTR_NO_AUTH,
    ATTR_BACKUP_REQ,
    ATTR_ABANDON_NET_FAIL,
    ATTR_ZIP,
    ATTR_SKIP_ZIP,
    ATTR_BIZ_NAME,
    ATTR_BG,
    ATTR_NO_ACK,
    ATTR_LONG_RT
}
