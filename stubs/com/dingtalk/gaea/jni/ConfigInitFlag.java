// Stand-in for the Gaea network engine's JNI layer (a native engine no registry serves): which connections it starts.
package com.dingtalk.gaea.jni;

public enum ConfigInitFlag {
    FLAG_INIT_ALL,
    FLAG_INIT_MAIN,
    FLAG_INIT_BACKUP
}
