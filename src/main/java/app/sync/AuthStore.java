/*
 * The auth store that AuthSingleton owns; ConfigManager locks on it while it reads or clears the
 * shared cache.
 */
package app.sync;

public final class AuthStore {
}
