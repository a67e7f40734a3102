// Stand-in for the vivo OAID helper (outside code, a phone maker's system provider). Called members only: support
// means the com.vivo.vms.IdProvider content provider exists; queryId reads the first column of the provider's
// OAID row into oaid. Off a vivo phone it reports not supported.
package vivo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class VivoIdManager {
    public static final String AUTHORITY = "com.vivo.vms.IdProvider";
    public static volatile VivoIdManager instance;
    public static Context context;
    public static volatile boolean supported;
    public static volatile String oaid;
    public static IdObserver observer;

    public static synchronized VivoIdManager getInstance(Context ctx) {
        if (instance == null) {
            context = ctx.getApplicationContext();
            supported = context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
            instance = new VivoIdManager();
        }
        return instance;
    }

    public static void queryId(int type, String packageName) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/IdentifierId/OAID");
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                oaid = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // the provider refused the query: the id stays unknown
        }
    }
}
