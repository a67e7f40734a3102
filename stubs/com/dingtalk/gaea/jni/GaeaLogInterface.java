// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the GaeaLogInterface it calls back.
package com.dingtalk.gaea.jni;

public interface GaeaLogInterface {
}
