// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): a connect result it is told of.
package com.dingtalk.aladdin.jni;

public class UriStatusOpen {
    public UriOpen uri;
    public ConnectStateOpen state;
    public long timestamp;
}
