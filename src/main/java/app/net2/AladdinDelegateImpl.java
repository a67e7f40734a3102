/*
 * Delegate that AladdinManager.init attaches to the native Aladdin instance before initialize.
 */
package app.net2;

import com.dingtalk.aladdin.jni.AladdinDelegateOpen;

public final class AladdinDelegateImpl implements AladdinDelegateOpen {

    
}
