/*
 * Provides file helpers for recursive delete, parent-directory creation, quiet closing and
 * buffered copying, which the two date-filtered operations build on. copyFilesByDate mirrors a
 * folder tree and copies the files whose names start with a yyyyMMdd date. tarFolderByDate packs
 * the matching files into one tar archive, retries on failure and reports the outcome as a message
 * string. Both operations skip any file whose name contains ".mapping" and treat both ends of the
 * date range as inclusive.
 */
package app.file;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.dingtalk.holmes.utils.HolmesGrayUtils;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.StringUtils;

import fileutil.FileOps;
import tar.TarEntry;
import tar.TarOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

/**
 * 文件工具类
 */
public final class FileUtils2 {

    /**
     * 删除文件或目录
     */
    public static boolean deleteFile(File file) {
        // A missing path counts as already deleted, so true is returned.
        if (!file.exists()) {
            return true;
        }

        if (file.isFile()) {
            return file.delete();
        }

        if (!file.isDirectory()) {
            return false;
        }
        // Children go first because a directory can only be deleted once it is empty; per-child
        // results are ignored, so a child left behind shows up only as false from the final delete
        // of this directory.
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                String path = f.getAbsolutePath();
                if(StringUtils.isBlank(path))
                    continue;
                deleteFile(new File(path));
            }
        }
        return file.delete();
    }


    /**
     * 创建父目录
     */
    public static void createParentDirs(final String filePath) {
        // Keeps the text before the last separator, e.g. "logs/app/x.txt" becomes "logs/app"; a
        // path with no separator, or an empty one, creates nothing.
        String fileFolderPath = filePath;
        if (!TextUtils.isEmpty(fileFolderPath)) {
            int index = fileFolderPath.lastIndexOf(File.separator);
            if (index == -1) {
                fileFolderPath = "";
            } else {
                fileFolderPath = fileFolderPath.substring(0, index);
            }
        }
        if (TextUtils.isEmpty(fileFolderPath)) {
            return;
        }
        File destDir = new File(fileFolderPath);
        if (!destDir.exists() || !destDir.isDirectory()) {
            destDir.mkdirs();
        }
    }

    /**
     * 关闭可关闭资源
     */
    public static void closeQuietly(final Closeable c) {
        // Null is ignored and any IOException from close is swallowed, so cleanup code can call
        // this on every stream unconditionally.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     * 拷贝文件
     */
    public static void copyFile(final File srcFile, final File desFile) {
        InputStream in = null;
        BufferedInputStream bufIn = null;
        OutputStream out = null;
        BufferedOutputStream bufOut = null;
        // Any failure while opening, reading or writing is swallowed, so the caller gets no signal
        // and the destination may be left partial or empty.
        try {
            in = new FileInputStream(srcFile);
            bufIn = new BufferedInputStream(in);
            out = new FileOutputStream(desFile);
            bufOut = new BufferedOutputStream(out);
            int len;
            // Copies in 5 KB chunks and flushes after every fifth chunk (25 KB), plus once after
            // the loop.
            final int byteCount = 1024 * 5;
            byte[] buffer = new byte[byteCount];
            final int flushLimit = 5;
            int countLimit = 0;
            while ((len = bufIn.read(buffer)) != -1) {
                bufOut.write(buffer, 0, len);
                countLimit++;
                if (countLimit % flushLimit == 0) {
                    bufOut.flush();
                }
            }
            bufOut.flush();
        } catch (Exception e) {
        } finally {
            // The buffered wrappers are closed before the raw streams they wrap, so closing a
            // wrapper can still flush into an open stream.
            closeQuietly(bufIn);
            closeQuietly(bufOut);
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * file 档案复制
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param srcFolder 来源档案夹
     * @param toFolder 目标档
     */
    public static void copyFilesByDate(Date startTime, Date endTime, String srcFolder, String toFolder) {

        // A missing source folder, or a source that is not a directory, makes this a no-op.
        File srcFolderFile = new File(srcFolder);
        if (!srcFolderFile.exists() || !srcFolderFile.isDirectory()) {
            return;
        }

        File toFolderFile = new File(toFolder);
        if (!toFolderFile.exists()) {
            // mkdir creates only one level; deeper target levels are created when the recursive
            // call for each subdirectory reaches this step.
            toFolderFile.mkdir();
        }

        if (!toFolderFile.isDirectory()) {
            return;
        }

        File[] list = srcFolderFile.listFiles();
        if (list == null || list.length == 0) {

            return;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        for (File f : list) {

            String name = f.getName();
            String toFileName = toFolder + File.separator + name;
            if (f.isDirectory()) {
                copyFilesByDate(startTime, endTime, f.getAbsolutePath(), toFileName);
            } else {
                // Files whose names contain ".mapping" are never copied.
                if (!TextUtils.isEmpty(".mapping") && name.contains(".mapping")) {
                    continue;
                }

                // 由文件名解析日期
                Date fileDate = null;
                if (!TextUtils.isEmpty(name)) {
                    try {
                        // Only the text before the first dot is parsed, e.g. "app.1.log" gives
                        // "app", the parse fails, fileDate stays null and the file is skipped.
                        int extIndex = name.indexOf(".");
                        if (extIndex != -1) {
                            name = name.substring(0, extIndex);
                        }
                        fileDate = fmt.parse(name);
                    } catch (Exception e) {
                    }
                }

                // Both bounds are inclusive.
                if (fileDate != null && !fileDate.before(startTime) && !fileDate.after(endTime)) {
                    copyFile(f, new File(toFileName));
                }
            }

        }

    }

    /**
     * tar 档案夹根据日期
     */
    public static String tarFolderByDate(Date startTime, Date endTime, String fromFolderStr,
            String toTarFileStr) {
        // Allows up to five attempts, with a one-second pause between failed ones.
        int tryCount = 5;
        String exceptionMsg = "";
        // These precondition failures are checked once, logged at the end and returned without any
        // retry.
        if (!FileOps.createFile(toTarFileStr)) {
            exceptionMsg = "create tar file failed";
        } else if (!FileOps.isDirectory(fromFolderStr)) {
            exceptionMsg = "tar folder not exists!";
        } else {
            // A tar file inside the source folder would be walked and packed into itself.
            if (FileOps.isUnder(toTarFileStr, fromFolderStr)) {
                exceptionMsg = "can't create tar file under folder!";
            } else {
                final int BUFSIZ = 2048;
                for (int count = 0; count < tryCount; count++) {
                    File tarFile = new File(toTarFileStr);
                    boolean hasEntry = false;
                    boolean failed = false;
                    // ready to out file
                    try (TarOutputStream tarOutputStream = new TarOutputStream(tarFile)) {


                        int start = 0;
                        // 使用栈
                        Stack<String> stack = new Stack<String>();
                        stack.push(fromFolderStr);
                        // 得到父目录index
                        File fromFolderFile = new File(fromFolderStr);
                        // For example "/sdcard/logs" gives "/sdcard/", so entries are named like
                        // "logs/a/b.log" and keep the source folder's own name as their root.
                        String parentFolder = fromFolderFile.getParent() + "/";
                        // 时间
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        while (!stack.isEmpty()) {
                            String path = stack.pop();
                            File file = new File(path);
                            if (FileOps.isDirectory(path)) {
                                for (File child : file.listFiles()) {

                                    if (file.equals(child)) {
                                        continue;
                                    }

                                    stack.push(child.getAbsolutePath());
                                }
                                continue;
                            }

                            if (!TextUtils.isEmpty(".mapping") && path.contains(".mapping")) {

                                continue;
                            } else {

                                // If either bound is null, every file that does not contain
                                // ".mapping" is packed.
                                if (startTime != null && endTime != null) {

                                    // 由文件名解析日期
                                    String name = file.getName();

                                    Date fileDate = null;
                                    if (!TextUtils.isEmpty(name)) {
                                        try {
                                            int extIndex = name.indexOf(".");
                                            if (extIndex != -1) {
                                                name = name.substring(0, extIndex);
                                            }
                                            fileDate = fmt.parse(name);
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (fileDate == null || fileDate.before(startTime)
                                            || fileDate.after(endTime)) {
                                        continue;
                                    }

                                }
                            }
                            // remove parent path
                            String desTarPath = path.replace(parentFolder, "");
                            // The entry header is written before the file's bytes, which go into
                            // that entry.
                            TarEntry tarEntry = new TarEntry(file, desTarPath);
                            tarOutputStream.putNextEntry(tarEntry);

                            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                                int read;
                                byte data[] = new byte[BUFSIZ];

                                while ((read = bis.read(data)) != -1) {
                                    tarOutputStream.write(data, start, read);
                                }
                                tarOutputStream.flush();
                            }
                            // Set only after a file's content has been fully written into the
                            // archive.
                            hasEntry = true;
                        }
                    } catch (Exception e) {
                        // The stack trace becomes the return value and triggers another attempt.
                        exceptionMsg = Log.getStackTraceString(e);
                        DoraemonLog.outLogError("tarFolder", exceptionMsg);
                        failed = true;
                    }
                    if (!failed) {
                        // Finding no matching files is not an exception, but it still leaves a
                        // non-empty message, so that case is retried too.
                        if (hasEntry) {
                            exceptionMsg = "";
                        } else if (HolmesGrayUtils.Companion.getLocalTimeTipsOpen()) {
                            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            exceptionMsg = "找不到对应时间区间内的Holmes日志, 开始时间=" + (startTime != null ? fmt.format(startTime) : "null")
                                    + ", 结束时间=" + (endTime != null ? fmt.format(endTime) : "null") + ", 当前本地时间="
                                    + fmt.format(new Date()) + "。常见情况为用户修改了本地时间导致";
                        } else {
                            exceptionMsg = "找不到对应时间区间内的Holmes日志, 开始时间=" + (startTime) + ", 结束时间=" + (endTime)
                                    + "。常见情况为用户修改了本地时间导致";
                        }
                    }
                    // An empty message means the attempt succeeded.
                    if (TextUtils.isEmpty(exceptionMsg)) {
                        break;
                    }
                    SystemClock.sleep(1000);
                }
                // Returns "" on success, otherwise the last attempt's message.
                return exceptionMsg;
            }

        }
        DoraemonLog.outLogError("tarFolder", exceptionMsg);
        return exceptionMsg;
    }



}
