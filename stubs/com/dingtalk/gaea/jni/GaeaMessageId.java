// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): a message id.
package com.dingtalk.gaea.jni;

public class GaeaMessageId {
    public final String prefix;
    public final int sequence;

    public GaeaMessageId(String prefix, int sequence) {
        this.prefix = prefix;
        this.sequence = sequence;
    }
}
