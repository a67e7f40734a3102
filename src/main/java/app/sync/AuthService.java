/*
 * Provides one lazily created AuthService through the holder idiom. ensureInit always throws a
 * NullPointerException whose message asks for init().
 */
package app.sync;

public final class AuthService {

    public AuthService() {
    }

    public static AuthService getInstance() {
        return Holder.instance;
    }

    /**
     * The sync stack keeps no signed-in user: like its openId, the uid it logs is 0.
     */
    public long getUid() {
        return 0L;
    }

    public static void ensureInit() {
        throw new NullPointerException("mIAuthService is null, please invoke init() method.");
    }

    public static final class Holder {
        public static final AuthService instance = new AuthService();
    }
}
