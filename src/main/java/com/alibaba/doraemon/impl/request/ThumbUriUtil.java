/*
 * Thumbnail cache validity: the image's last modify date travels with a cached thumbnail as the
 * "ld" entry of its JSON header text, and is looked up in MediaStore when it is not known.
 */
package com.alibaba.doraemon.impl.request;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbUriUtil {
    private static final String KEY_LAST_MODIFY_DATE = "ld";

    /** json (or an empty object) with "ld" set to lastModifyDate. */
    public static String addParametersToJson(String json, long lastModifyDate) {
        JSONObject object;
        try {
            object = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
            object.put(KEY_LAST_MODIFY_DATE, String.valueOf(lastModifyDate));
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object.toString();
    }

    /**
     * Looks up the image's modify date in MediaStore and keeps it in ThumbUrlCache, so that the
     * next thumbnail for the image can be checked against it.
     */
    public static void registerOrCommit(long localImageId) {
        if (localImageId <= 0 || Doraemon.getContext() == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = Doraemon.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATE_MODIFIED}, MediaStore.Images.Media._ID + "=?",
                    new String[]{String.valueOf(localImageId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                ThumbUrlCache.getInstance().putThumbUriDateInfo(localImageId, cursor.getLong(0));
            } else {
                DoraemonLog.outLogError("ThumbUri", localImageId + " has no modify date");
            }
        } catch (RuntimeException e) {
            DoraemonLog.outLogError("ThumbUri", localImageId + " modify date query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
