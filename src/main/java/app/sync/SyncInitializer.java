/*
 * What SyncFacade builds when it is first asked for; no file says that it starts more than the
 * facade itself, so it holds nothing.
 */
package app.sync;

public final class SyncInitializer {
}
