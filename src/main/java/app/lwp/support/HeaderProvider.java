/*
 * Supplies the registration headers of an LWP connection (HeaderBuilder).
 */
package app.lwp.support;

public interface HeaderProvider {
}
