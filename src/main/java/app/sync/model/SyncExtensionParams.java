/*
 * The parts of a push's SyncExtensionModel that the down-sync tasks read.
 */
package app.sync.model;

import java.util.List;

import app.sync.IntHolder;

public final class SyncExtensionParams {
    public String unit;
    public boolean failOver;
    public List<Integer> tooLong2ObjectType;
    public IntHolder pushType;
    public boolean isPackaged;
    public List<Integer> streamIds;
}
