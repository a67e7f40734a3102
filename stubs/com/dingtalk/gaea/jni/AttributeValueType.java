// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the type of a request attribute.
package com.dingtalk.gaea.jni;

public enum AttributeValueType {
    BOOL_TYPE,
    STRING_TYPE
}
