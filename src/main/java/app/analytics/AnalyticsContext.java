/*
 * The analytics state shared by the utdid, record store and upload code: the app context, the app
 * key the upload server knows the app by, the offset between the server's clock and this one, and
 * the record database. Without an app key the id is made on this device (local); with one it
 * comes from the server, and prepareRemote attaches the record store that the uploader sends.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import app.db.DatabaseProvider;
import app.store.LogDbStore;
import monitor.core.BuilderConnection;

public final class AnalyticsContext {
    public static final AnalyticsContext instance = new AnalyticsContext();

    public Context context;
    public String appKey;
    public long timeOffset;
    public DatabaseProvider dbMgr;
    public LogDbStore logStore;

    public static Context getContext() {
        return instance.context;
    }

    public synchronized void attach(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            dbMgr = new DatabaseProvider(this.context, "analytics.db");
            BuilderConnection.connection = dbMgr;
        }
    }

    public boolean isLocal() {
        return TextUtils.isEmpty(appKey);
    }

    public synchronized void prepareRemote() {
        logStore = LogDbStore.getInstance();
    }
}
