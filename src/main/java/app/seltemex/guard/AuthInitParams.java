/*
 * An init map for the unified security component, holding an empty authCode entry.
 */
package app.seltemex.guard;

import java.util.HashMap;

/**
 * 授权初始参数
 */
public final class AuthInitParams extends HashMap<String, Object> {
    public AuthInitParams() {
        put("authCode", "");
    }
}
