/*
 * The per-channel sync strategy that SyncChannelBase.getStrategy returns; no channel has one yet.
 */
package app.sync.model;

public interface SyncStrategy {
}
