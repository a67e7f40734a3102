// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): the GaeaI18nInterface it calls back.
package com.dingtalk.gaea.jni;

public interface GaeaI18nInterface {
}
