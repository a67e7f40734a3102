// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): the callback of a lookup.
package com.dingtalk.aladdin.jni;

public abstract class GetBestUriCallbackOpen {
}
