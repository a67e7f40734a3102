/*
 * Handed to the sync RPC converters (PushPackageConverter, SyncInfoConverter, VoidConverter);
 * they keep nothing from it.
 */
package app.sync.base;

public final class ModelRegistry {
}
