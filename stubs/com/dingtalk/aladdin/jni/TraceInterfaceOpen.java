// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the TraceInterfaceOpen service it calls back.
package com.dingtalk.aladdin.jni;

public interface TraceInterfaceOpen {
}
