package com.alibaba.doraemon.utils;

import android.content.Context;

import com.alibaba.doraemon.Doraemon;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class StorageUtils {
    public enum FileType {
        IMAGES,
        MULTIMEDIA,
        OTHER
    }

    public static String getInternalCacheDir(Context context, String module, String child, FileType type) {
        return dir(context.getCacheDir(), module, child, type);
    }

    public static String getExternalCacheDir(Context context, String module, String child, FileType type) {
        File root = context.getExternalCacheDir();
        return dir(root != null ? root : context.getCacheDir(), module, child, type);
    }

    public static String getExternalFilesDir(Context context, String module, String child, FileType type) {
        File root = context.getExternalFilesDir(null);
        return dir(root != null ? root : context.getFilesDir(), module, child, type);
    }

    /** True for a path inside the app's own internal or external storage. */
    public static boolean isPrivateStoragePath(String path) {
        Context context = Doraemon.getContext();
        if (path == null || context == null) {
            return false;
        }
        File external = context.getExternalFilesDir(null);
        return isUnder(path, context.getFilesDir().getParentFile())
                || (external != null && isUnder(path, external.getParentFile()));
    }

    private static boolean isUnder(String path, File root) {
        try {
            String base = root.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String dir(File root, String module, String child, FileType type) {
        File dir = new File(new File(new File(root, type.name().toLowerCase(Locale.ROOT)), module), child == null ? "" : child);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
