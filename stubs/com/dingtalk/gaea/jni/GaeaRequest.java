// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): a request handed to it.
package com.dingtalk.gaea.jni;

import java.util.ArrayList;
import java.util.HashMap;

public class GaeaRequest {
    public String startLine;
    public GaeaMessageId messageId;
    public long timeout;
    public boolean hasZip;
    public HashMap<String, ArrayList<String>> headers;
    public HashMap<AttributeKey, AttributeValue> attributes;
    public byte[] payload;
}
