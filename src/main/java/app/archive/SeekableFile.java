/*
 * Wraps a RandomAccessFile, caching its length once at construction and keeping a position field
 * that callers must update in step with their own reads. seekTo checks the target against the
 * cached length before moving the file pointer. Failures are reported through a trace call and
 * become a zero length or a false return, not exceptions.
 */
package app.archive;

import android.util.Log;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class SeekableFile {

    public final RandomAccessFile file; // 持有的文件
    /**
     * Fixed at construction, so later growth of the file is not seen.
     */
    public final long length; // 长度
    public long position; // 已读偏移

    /**
     * 文件装饰
     * 可跳跃读取
     *
     * @param file > RandomAccessFile
     */
    public SeekableFile(RandomAccessFile file) {
        position = 0;
        this.file = file;
        long fileLength;
        try {
            fileLength = file.length();
        } catch (Exception e) {
            TraceUtils.trace("Holmes", "", "getLength, exception = " + e.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(e));
            // With a length of zero, every seek except one to 0 fails.
            fileLength = 0;
        }
        length = fileLength;
    }

    /**
     * 跳转到指定位置
     *
     * @param pos 目标位置
     * @return 是否成功
     */
    public final boolean seekTo(long pos) {
        // A position equal to length, the end of the file, is allowed.
        if (pos < 0 || pos > length) {
            return false;
        }
        try {
            file.seek(pos);
            // Updated only after the file pointer has actually moved, so a failed seek leaves it
            // unchanged.
            position = pos;
            return true;
        } catch (IOException e) {
            TraceUtils.trace("Holmes", "", "seekTo, exception = " + e.getLocalizedMessage() + ", stack = " + Log.getStackTraceString(e));
            return false;
        }
    }
}
