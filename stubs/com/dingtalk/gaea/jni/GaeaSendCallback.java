// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the GaeaSendCallback it calls back.
package com.dingtalk.gaea.jni;

public interface GaeaSendCallback {
}
