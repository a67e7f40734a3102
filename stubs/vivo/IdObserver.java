// Stand-in for the vivo OAID helper's provider observer (outside code): a change of the id row queries it again.
package vivo;

import android.database.ContentObserver;

public final class IdObserver extends ContentObserver {
    public final VivoIdManager manager;
    public final int type;
    public final String packageName;

    public IdObserver(VivoIdManager manager, int type, String packageName) {
        super(null);
        this.manager = manager;
        this.type = type;
        this.packageName = packageName;
    }

    @Override
    public void onChange(boolean selfChange) {
        VivoIdManager.queryId(type, packageName);
    }
}
