// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): the priority of a write.
package com.dingtalk.quic.longlink;

public enum RequestPriorityOpen {
    KPRIORITYNORMAL,
    KPRIORITYIMMEDIATE
}
