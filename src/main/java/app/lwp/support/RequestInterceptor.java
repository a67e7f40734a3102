/*
 * Marks an object that RequestDispatcher hands to the live connection's interceptor list.
 */
package app.lwp.support;

public interface RequestInterceptor {
}
