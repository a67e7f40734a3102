/*
 * The service object that AuthSingleton creates before its store.
 */
package app.sync;

public final class ServiceInstance {
}
