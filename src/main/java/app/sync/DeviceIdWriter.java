/*
 * Writes a device id string into a file named "did" inside an "auth" directory next to the app's
 * files directory. It returns true only when the write and flush succeed.
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import app.logging.LwpLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class DeviceIdWriter {

    public static boolean saveDeviceId(final Context ctx, String deviceId) {
        BufferedWriter bufferedWriter;
        // The "did" literal is never empty, so only a null or empty id is rejected.
        if (TextUtils.isEmpty("did") || TextUtils.isEmpty(deviceId)) {
            return false;
        }
        String authDir;
        try {
            File file;
            // getFilesDir().getParent() is the app's data directory, so the target is
            // "<dataDir>/auth". If building the path throws, authDir becomes null and
            // new File(null, "did") names a relative "did" path.
            authDir = ctx.getFilesDir().getParent() + "/auth";
            file = new File(authDir);
            if (!file.exists()) {

                file.mkdirs();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            authDir = null;
        }
        bufferedWriter = null;
        try {
            File didFile = new File(authDir, "did");
            if (!didFile.exists()) {
                didFile.getParentFile().mkdirs();
            }
            // FileOutputStream truncates any existing file, so the previous id is replaced, not
            // appended to. The writer uses the platform default charset.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(didFile)));
            bufferedWriter.write(deviceId);
            bufferedWriter.flush();
        } catch (Throwable th) {
            try {
                LwpLog.logInfoFormatted("Write did exp %s", new Object[]{th.getMessage()});
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e2) {
                    }
                }
            }
            // The writer is closed in the finally block after the failure is logged, and false is
            // returned.
            return false;
        }
        try {
            // Content is already flushed at this point, so a failing close is ignored and success
            // is still reported.
            bufferedWriter.close();
        } catch (IOException e) {
        }
        return true;
    }
}
