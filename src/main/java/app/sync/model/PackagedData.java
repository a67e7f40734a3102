/*
 * A sync item handed to a packaged handler together with its object type, so a batch of mixed
 * types still tells them apart.
 */
package app.sync.model;

public final class PackagedData {
    public final int type;
    public final Object data;

    public PackagedData(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
