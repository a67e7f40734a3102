/*
 * A setup map for the flow-control component, holding key_login_module set to true.
 */
package app.seltemex.guard;

import java.util.HashMap;

/**
 * IFCComponent 初始化参数
 */
public final class LoginInitParams extends HashMap<String, Object> {
    public LoginInitParams() {
        put("key_login_module", Boolean.TRUE);
    }
}
