// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): one request attribute.
package com.dingtalk.gaea.jni;

public class AttributeValue {
    public AttributeValueType type;
    public boolean valueBool;
    public String valueString;
}
