/*
 * Packs and unpacks files in three formats: tar archives of a folder, zip archives whose entry
 * bytes can be encrypted with a password-based cipher, and gzip streams of one file or a byte
 * array. tarFolder and zipFolder check their paths, then run a private stack-based walker up to
 * five times, one second apart; they return an empty string on success and an error message
 * otherwise. The walkers name each entry relative to the source folder's parent. An encrypted zip
 * entry is written by zip as an 8-byte salt followed by ciphertext, and unzip reads back that
 * exact layout. verifyTar checks an extraction by comparing SHA-256 digests of the tar entries
 * with the files on disk.
 */
package com.alibaba.doraemon.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.analytics.core.store.PathStrings;
import com.alibaba.android.dingtalk.common.device.bluetooth.beacon.SyncInitializer;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;

import app.file.FileUtils2;
import fileutil.FileOps;

import tar.TarEntry;
import tar.TarInputStream;
import tar.TarOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ZipUtil {

    public static final String TAG = "ZipUtil";
    /**
     * Both zip and unzip use this algorithm, together with a fixed iteration count of 100.
     * Changing it on one side makes archives written by the other side unreadable.
     */
    private static final String ALGORITHM = "PBEWithMD5AndDES"; // 加解密算法
    /**
     * Sizes the pooled buffers in compress and unzip. zipFile declares its own local 2048 instead.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * 解压缩tar文件
     */
    public static String unzipTar(File tarFile, String destDir) {
        // Failures come back as a message rather than an exception. Only the empty string at the
        // end means that every entry was extracted.
        if (!FileOps.mkdirs(destDir, true)) {
            final String msg = "create tar destDir failed";
            DoraemonLog.outLogError("unzipTar", msg);
            return msg;
        }
        
        try (FileInputStream inputStream = new FileInputStream(tarFile); TarInputStream tarInputStream = new TarInputStream(inputStream)) {
            final File destDirFile = new File(destDir);
            TarEntry entry;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                final File outputFile = new File(destDir, entry.getName());
                // Canonical paths resolve ".." and links. An entry such as "../x" therefore fails
                // the check, and the catch below aborts the loop. Files already written stay on
                // disk.
                if (!isInsideDir(destDirFile, outputFile)) {
                    throw new IOException("tar entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileOps.mkdirs(outputFile.getAbsolutePath(), false);
                } else {
                    final File parentDirFile = outputFile.getParentFile();
                    // Parent folders are created on demand, so a file entry still extracts when no
                    // directory entry came before it.
                    if (parentDirFile != null && !parentDirFile.exists()) {
                        FileOps.mkdirs(parentDirFile.getAbsolutePath(), false);
                    }

                    try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                        // Copies until the tar stream reports the end of the current entry. The
                        // next getNextEntry call then starts at the following header.
                        IOUtils.copy(tarInputStream, outputStream);
                        outputStream.flush();
                    }
                }
            }

            return "";
        } catch (Exception e) {
            // The stack trace text becomes the return value, so a failure can never look like the
            // empty success string.
            final String msg = Log.getStackTraceString(e);
            DoraemonLog.outLogError("tarFolder", msg);
            return msg;
        }
    }

    /**
     *
     * @param out 压缩文件输出流
     * @param file 待压缩的文件
     * @param dir  压缩文件中的当前路径
     * @throws Exception
     */
    public static void zip(ZipOutputStream out, File file, String dir, String password) throws Exception {

        // Recursive. The dir argument is the entry name for this file or folder within the
        // archive; the top-level call passes "".
        if (file.isDirectory()) {
            //若是目录, 则压缩整个目录
            File[] files = file.listFiles();
            out.putNextEntry(new ZipEntry(PathStrings.concat(dir, "/")));
            // Children get dir plus "/" as a prefix unless dir is empty. For example, dir "a" and
            // child "b.txt" give "a/b.txt". Under an empty dir a child is named just "b.txt".
            dir = dir.length() == 0 ? "" : dir + "/";
            for (int i = 0; i < files.length; i++) {
                //递归压缩目录中的文件
                zip(out, files[i], SyncInitializer.newBuilder(dir).append(files[i].getName()).toString(), password);
            }
        } else {
            //压缩文件压入压缩包
            out.putNextEntry(new ZipEntry(dir));
            // Closed in the finally block below, so the handle is released even when key setup or
            // encryption throws.
            FileInputStream in = new FileInputStream(file);
            try {

            //对于各个文件, 采用密码的方式进行加密操作
            if (password != null && !password.trim().equals("")) {
                // 设置密钥
                PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());

                // 固定以PBEWITHMD5andDES算法加密
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
                SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
                // A new random 8-byte salt is made for each entry. It is stored in the archive, so
                // unzip can rebuild the same cipher parameters from the password.
                byte[] salt = new byte[8];
                Random random = new Random();
                random.nextBytes(salt);

                // Iteration count
                int count = 100;

                // 创建PBE参数供Cipher对象使用
                AlgorithmParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

                // 通过以上两个对象初始化Cipher对象，将其设置为加密模式
                Cipher cipher = Cipher.getInstance(ALGORITHM);
                // The salt and the iteration count of 100 must match the ones unzip uses, or
                // decryption yields garbage or a padding error.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);

                // The salt is written unencrypted as the first 8 bytes of the entry. unzip reads
                // exactly these bytes before decrypting the rest.
                out.write(salt);

                byte[] buffer = new byte[64];
                int readCount;
                while ((readCount = in.read(buffer)) != -1) {
                    // With this DES-based PBE cipher, update holds back partial 8-byte blocks and
                    // can return null, which is why output is null-checked.
                    byte[] output = cipher.update(buffer, 0, readCount);
                    if (output != null) {
                        out.write(output);
                    }
                }

                // doFinal flushes the last block plus padding. A 100-byte file becomes 104 bytes
                // of ciphertext, so the entry holds 8 + 104 = 112 bytes. A 96-byte file gains a
                // full padding block and also becomes 104.
                byte[] output = cipher.doFinal();
                if (output != null) {
                    out.write(output);
                }

                out.flush();
            } else { // 不加密
                // Without a password, bytes are copied one at a time, and the entry holds the file
                // unchanged apart from zip's own compression.
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                out.flush();
            }
            } finally {
                in.close();
            }
        }
    }

    /**
     * 压缩文件
     *
     * @param srcFile 待压缩文件路径
     * @param compressFile 压缩后文件路径
     * @throws IOException
     */
    public static void compress(String srcFile, String compressFile) throws IOException {
        FileInputStream fin = new FileInputStream(srcFile);
        FileOutputStream fout = null;
        GZIPOutputStream gzip;
        try {
            fout = new FileOutputStream(compressFile);
            gzip = new GZIPOutputStream(fout);
        } catch (IOException e) {
            fin.close();
            if (fout != null) {
                fout.close();
            }
            throw e;
        }

        int rc;
        byte[] buf = null;
        try {
            // At most BUFFER_SIZE bytes are read per pass. Only that much of the pooled array is
            // used, whatever its length.
            buf = ByteArrayPool.getBuf(BUFFER_SIZE);
            while ((rc = fin.read(buf, 0, BUFFER_SIZE)) != -1) {
                gzip.write(buf, 0, rc);
            }
        } finally {
            // The buffer goes back to the pool even when a read fails. gzip is closed before fout,
            // so its trailer is written into the file before the file is closed.
            ByteArrayPool.returnBuf(buf);
            gzip.flush();
            gzip.close();
            fin.close();
            fout.flush();
            fout.close();
        }

    }

    /**
     * Returns "" on success or a message. tarFolder retries while the result is non-empty.
     */
    private static String doTarFolder(String sourceFile, String targetFile, final List<String> includeNameList) {
        final File tarFile = new File(targetFile);
        if (tarFile.exists()) {
            // Any existing target is removed first, so each attempt starts from an empty archive.
            FileUtils.deleteFile(tarFile);
        }
        
        try (TarOutputStream tarOutputStream = new TarOutputStream(tarFile)) {
            int fileCount = 0;
            // An explicit stack replaces recursion. Traversal is depth-first, and entries of a
            // folder are taken in reverse listing order.
            Stack<String> stack = new Stack<String>();
            stack.push(sourceFile);

            // Entry names keep the source folder's own name. With source /data/logs, the file
            // /data/logs/a/b.txt becomes entry "logs/a/b.txt".
            final String basePath = new File(sourceFile).getParent() + "/";
            while (!stack.isEmpty()) {
                final String curDirPath = stack.pop();
                final File curDir = new File(curDirPath);
                if (FileOps.isDirectory(curDirPath)) {
                    final File[] listFiles = curDir.listFiles();
                    // listFiles returns null for a folder that cannot be listed. Such folders are
                    // skipped silently instead of failing the whole archive.
                    if (listFiles == null) {
                        continue;
                    }
                    
                    for (File file : listFiles) {
                        // Any listed entry equal to the folder itself is not pushed again.
                        if (!curDir.equals(file)) {
                            stack.push(file.getAbsolutePath());
                        }
                    }
                } else {
                    // The filter applies to file names only. Folders are always walked, and
                    // folders themselves get no entries.
                    if (shouldExclude(includeNameList, curDir.getName())) {
                        continue;
                    }
                    
                    fileCount++;
                    // String.replace removes every occurrence of basePath from the path, leaving
                    // the relative entry name.
                    final String entryName = curDirPath.replace(basePath, "");
                    TarEntry tarEntry = new TarEntry(curDir, entryName);
                    tarOutputStream.putNextEntry(tarEntry);

                    FileInputStream inputStream = new FileInputStream(curDir);
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        byte[] data = new byte[2048];
                        int count;
                        while ((count = bufferedInputStream.read(data)) != -1) {
                            tarOutputStream.write(data, 0, count);
                        }
                        tarOutputStream.flush();
                    }
                }
            }
            
            // An archive with no matching files counts as a failure. The empty tar file stays on
            // disk, and tarFolder retries.
            if (fileCount == 0) {
                return "no match files, includeNameList=" + includeNameList;
            }
        } catch (Exception e) {
            // Stack traces are logged here and also returned, so tarFolder does not log them
            // again.
            final String msg = Log.getStackTraceString(e);
            DoraemonLog.outLogError("tarFolder", msg);
            return msg;
        }
        
        return "";
    }
    
    /**
     * Mirrors doTarFolder step for step, but writes zip entries. The same basePath naming, filter
     * and retry contract apply.
     */
    private static String doZipFolder(String sourceFile, String targetFile, final List<String> includeNameList) {
        final File zipFile = new File(targetFile);
        if (zipFile.exists()) {
            FileUtils.deleteFile(zipFile);
        }

        try (final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            Stack<String> stack = new Stack<String>();
            stack.push(sourceFile);
            int fileCount = 0;

            final String basePath = new File(sourceFile).getParent() + "/";
            while (!stack.isEmpty()) {
                final String curDirPath = stack.pop();
                final File curDir = new File(curDirPath);
                if (FileOps.isDirectory(curDirPath)) {
                    final File[] listFiles = curDir.listFiles();
                    if (listFiles == null) {
                        continue;
                    }

                    for (File file : listFiles) {
                        if (!curDir.equals(file)) {
                            stack.push(file.getAbsolutePath());
                        }
                    }
                } else {
                    if (shouldExclude(includeNameList, curDir.getName())) {
                        continue;
                    }

                    fileCount++;
                    final String entryName = curDirPath.replace(basePath, "");
                    // Only files get entries. Empty folders do not appear in the archive.
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    zipOutputStream.putNextEntry(zipEntry);

                    FileInputStream inputStream = new FileInputStream(curDir);
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        byte[] data = new byte[2048];
                        int count;
                        while ((count = bufferedInputStream.read(data)) != -1) {
                            zipOutputStream.write(data, 0, count);
                        }
                        zipOutputStream.flush();
                    }
                }
            }

            // Closing here writes the zip central directory before the count check. The later
            // automatic close of the resource then has nothing left to do.
            zipOutputStream.close();
            if (fileCount == 0) {
                return "no match files, includeNameList=" + includeNameList;
            }
        } catch (Exception e) {
            final String msg = Log.getStackTraceString(e);
            DoraemonLog.outLogError("zipFolder", msg);
            return msg;
        }

        return "";
    }

    /**
     * Maps each non-directory entry name to the SHA-256 of its bytes. Any error gives null rather
     * than a partial map, so verifyTar can tell a failure from an archive with no files.
     */
    private static Map<String, byte[]> getTarHashes(File tarFile) {
        Map<String, byte[]> hashes = new HashMap<>();
        try (TarInputStream tis = new TarInputStream(new FileInputStream(tarFile))) {
            TarEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // A fresh digest per entry keeps one file's bytes out of another's hash.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = tis.read(buffer)) != -1) {
                        md.update(buffer, 0, count);
                    }
                    hashes.put(entry.getName(), md.digest());
                }
            }
        } catch (Exception e) {
            return null;
        }
        
        return hashes;
    }

    /**
     * A path equal to the folder, or starting with the folder plus a separator, counts as inside.
     * The separator stops /data/out2 from passing as inside /data/out.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * An empty list keeps every file. Otherwise a file is kept when its name contains any listed
     * text. With ["log"], "app.log" and "logcat.txt" are kept and "a.txt" is dropped.
     */
    private static boolean shouldExclude(final List<String> includeNameList, final String fileName) {
        if (includeNameList.isEmpty()) {
            return false;
        }
        
        for (String name : includeNameList) {
            if (fileName.contains(name)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Preconditions are checked in order: the target can be made by FileOps.createFile, the source
     * is a directory, and FileOps.isUnder does not report the target under the source.
     */
    public static String tarFolder(String sourceFile, String targetFile, final List<String> includeNameList) {
        String ret = "";
        if (!FileOps.createFile(targetFile)) {
            ret = "create tar file failed";
        } else if(!FileOps.isDirectory(sourceFile)){
            ret = "tar folder not exists!";
        } else if (FileOps.isUnder(targetFile, sourceFile)) {
            ret = "can't create tar file under folder!";
        } else {
            // Up to five attempts. A one-second sleep follows every failed attempt, including the
            // last, so a failing call blocks the calling thread for at least five seconds.
            for (int i = 0; i < 5; i++) {
                ret = doTarFolder(sourceFile, targetFile, includeNameList);
                if (!TextUtils.isEmpty(ret)) {
                    SystemClock.sleep(1000);
                } else {
                    break;
                }
            }
            // Returns the last attempt's result directly. A "no match files" message therefore is
            // not logged anywhere.
            return ret;
        }

        // Only precondition failures reach this log line.
        if (!TextUtils.isEmpty(ret)) {
            DoraemonLog.outLogError("tarFolder", ret);
        }

        return ret;
    }

    /**
     * The three overloads open a stream and delegate. The four-argument unzip closes it.
     */
    public static void unzip(File file, String outputDirectory, String password) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(file));
        unzip(in, outputDirectory, password);
    }

    public static void unzip(String zipFile, String outputDirectory) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        unzip(in, outputDirectory, null);
    }

    public static void unzip(String zipFileName, String outputDirectory, String password) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(
                zipFileName));
        unzip(in, outputDirectory, password);

    }

    /**
     * Decrypts entries only when a non-blank password is given, so the password choice must match
     * how the archive was written by zip.
     */
    public static void unzip(ZipInputStream in, String outputDirectory, String password)
            throws Exception {
        FileOutputStream out = null;
        byte[] buf = null;

        try {
            buf = ByteArrayPool.getBuf(BUFFER_SIZE);
            ZipEntry ze;
            // 循环对压缩包里的每一个文件进行解压
            while ((ze = in.getNextEntry()) != null) {
                if (ze.isDirectory()) {

                    String name = ze.getName();
                    // Drops the trailing "/" that zip directory entry names end with.
                    name = name.substring(0, name.length() - 1); //去掉名称的最后一个"/"

                    // A name containing "../" is refused unless Doraemon.getRunningMode() returns
                    // 4. The RuntimeException is then reported through the generic catch below.
                    if(name.contains("../") && 4 != Doraemon.getRunningMode()){
                        throw new RuntimeException("zipEntry getName contain ../ file name =" + name + " outputDirectory=" + outputDirectory);
                    }

                    File f = new File(outputDirectory + File.separator + name);
                    // mkdir creates a single level and its result is ignored. A nested folder
                    // appears only if its parent already exists, for example from an earlier
                    // entry.
                    f.mkdir();

                } else {
                    // 把解压出来的文件写到指定路径
                    File f = null;
                    String name = ze.getName();

                    if(name.contains("../")  && 4 != Doraemon.getRunningMode()){
                        throw new RuntimeException("zipEntry getName contain ../ file name =" + name + " outputDirectory=" + outputDirectory);
                    }

                    f = new File(outputDirectory + File.separator + name);
                    // The parent folder must already exist here, because nothing in this branch
                    // creates it.
                    f.createNewFile();
                    // out is reassigned for each entry and closed below. The finally block only
                    // sees the last one opened.
                    out = new FileOutputStream(f);
                    int b;

                    //如果设置了压缩密码，则需要采用解密算法进行文件解密，否则按照正常方式进行解压操作即可。
                    if (password != null && !password.trim().equals("")) {
                        // 设置密钥
                        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());

                        // 固定以PBEWITHMD5andDES算法解密
                        SecretKeyFactory keyFactory = SecretKeyFactory
                            .getInstance(ALGORITHM);
                        SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);

                        byte[] salt = new byte[8];
                        // Reads the 8-byte salt that zip wrote at the start of the entry.
                        in.read(salt);

                        int count = 100;

                        // 创建PBE参数供Cipher对象使用
                        AlgorithmParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

                        // 通过以上两个对象初始化Cipher对象，将其设置为解密模式
                        Cipher cipher = Cipher.getInstance(ALGORITHM);
                        // A wrong password usually surfaces as a padding error from doFinal rather
                        // than here.
                        cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);

                        byte[] buffer = new byte[64];
                        int readCount;
                        while ((readCount = in.read(buffer)) != -1) {
                            byte[] output = cipher.update(buffer, 0, readCount);
                            if (output != null) {
                                out.write(output);
                            }
                        }
                        byte[] output = cipher.doFinal();
                        if (output != null) {
                            out.write(output);
                        }
                    } else {
                        // 开始解压
                        while ((b = in.read(buf)) > 0) {
                            out.write(buf, 0, b);
                        }
                    }
                    out.flush();
                    out.close();
                }
            }
            in.close();
        } catch (IOException e) {
            DoraemonLog.outLogError(TAG, "exception:" + e.getMessage());
            // Any IOException is rethrown as a generic "failed to read file while decompressing"
            // error, and the cause is only logged.
            throw new Exception("解压读取文件失败");
        } catch (Exception e) {
            DoraemonLog.outLogError(TAG, "exception:" + e.getMessage());
            // Every other exception, including a padding error or the "../" refusal, is rethrown
            // as "the decompression password is incorrect".
            throw new Exception("解压文件密码不正确");
        } finally {
            in.close();
            if (out != null) {
                out.flush();
                out.close();
            }

            // Returns the pooled buffer on every path.
            if (buf != null) {
                ByteArrayPool.returnBuf(buf);
            }
        }
    }

    /**
     * Hashes the file through memory maps. Each map covers at most Integer.MAX_VALUE bytes, so a 3
     * GiB file needs two maps: 2147483647 bytes, then 1073741825.
     */
    private static boolean verifyFileNIO(File file, byte[] expectedHash) {
        try (FileInputStream fis = new FileInputStream(file); FileChannel channel = fis.getChannel()) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long size = channel.size();
            long position = 0;
            while (position < size) {
                long readSize = Math.min(size - position, Integer.MAX_VALUE);
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, readSize);
                md.update(buffer);
                position += readSize;
                // Each mapping goes to FileUtils.cleanMappedByteBuffer once digested, before the
                // next one is made.
                FileUtils.cleanMappedByteBuffer(buffer);
            }
            // Returns false on any error, and when the digest does not match.
            return MessageDigest.isEqual(md.digest(), expectedHash);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only files listed in the tar are checked. Extra files in the folder are ignored, and a tar
     * with no file entries passes.
     */
    public static boolean verifyTar(File tarFile, File targetDirectory) {
        if (tarFile == null || targetDirectory == null || !tarFile.exists() || !targetDirectory.exists() || !targetDirectory.isDirectory()) {
            return false;
        }
        Map<String, byte[]> hashes = getTarHashes(tarFile);
        if (hashes == null) {
            return false;
        }

        for (Map.Entry<String, byte[]> entry : hashes.entrySet()) {
            // Resolves entry names against the folder the same way unzipTar does, so it matches a
            // directory that unzipTar extracted into.
            File targetFile = new File(targetDirectory, entry.getKey());
            if (!targetFile.exists() || !verifyFileNIO(targetFile, entry.getValue())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Passes "" as the starting entry name. Children of a top-level folder are therefore named
     * without the folder's own name.
     */
    public static void zip(String zipFileName, File inputFile, String password) throws Exception {
        //创建zip压缩包
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
        try {
            //调用zip方法对文件进行压缩
            zip(out, inputFile, "", password);
        } finally {
            // Closing writes the zip central directory, even when zip throws partway through.
            out.close();//关闭打开的资源，并刷新到磁盘
        }
    }

    public static void zip(String zipFileName, String inputFileName) throws Exception {
        zip(zipFileName, new File(inputFileName), null);
    }

    public static void zip(String zipFileName, String inputFileName, String password)
            throws Exception {
        zip(zipFileName, new File(inputFileName), password);
    }

    /**
     * Gzips in memory. On IOException, src is returned uncompressed, so the caller cannot tell
     * from the result alone whether compression happened.
     */
    @SuppressWarnings("resource")
    public static byte[] zip(byte[] src) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(src);
            gzip.flush();
            // close must come before toByteArray, because close writes the gzip trailer.
            gzip.close();

            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * 压缩文件
     */
    public static void zipBuffer(String inputFilePath, File zipName) {
        ZipOutputStream out = null;
        BufferedOutputStream bo = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(inputFilePath));
            // File bytes go through bo into out. The recursive helper flushes bo after each file.
            bo = new BufferedOutputStream(out);
            zipBuffer(out, bo, zipName, "");
            out.flush();
        } catch (Exception e) {
            DoraemonLog.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing
                }
            }
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Recursive, like zip, but it catches and logs its own errors. A failing child is skipped and
     * the rest are still written. At the top level, base "" gives the folder an entry named "/".
     */
    private static void zipBuffer(ZipOutputStream out, BufferedOutputStream bo, File f,
                                  String base) {
        if (f.isDirectory()) {
            try {
                File[] fl = f.listFiles();
                out.putNextEntry(new ZipEntry(base + "/"));
                if (base.length() == 0) {
                    base = "";
                } else {
                    base = base + "/";
                }
                for (int i = 0; i < fl.length; i++) {
                    zipBuffer(out, bo, fl[i], base + fl[i].getName());
                }
            } catch (Exception e) {
                DoraemonLog.e(TAG, e.getLocalizedMessage(), e);
            }
        } else {
            BufferedInputStream in = null;
            FileInputStream fis = null;
            try {
                out.putNextEntry(new ZipEntry(base));
                fis = new FileInputStream(f);
                in = new BufferedInputStream(fis);
                int b;
                while ((b = in.read()) != -1) {
                    bo.write(b);
                }
                // The flush pushes buffered bytes into the current entry. Without it, they would
                // land in the entry opened by the next putNextEntry.
                bo.flush();
            } catch (Exception e) {
                DoraemonLog.e(TAG, e.getLocalizedMessage(), e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    // nothing
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
        }
    }


    /**
     * Writes a one-entry zip archive to the file's path plus ".gz". On any failure it returns the
     * original file, so callers can compare the result with the input to see whether compression
     * happened.
     */
    public static File zipFile(File file) {
        final int BUFFER_SIZE = 2048;
        File zipFile;
        FileOutputStream fileout = null;
        ZipOutputStream zipout = null;
        BufferedInputStream bi = null;
        byte data[] = null;
        try {
            //创建zip文件流缓冲区
            zipFile = new File(file.getAbsolutePath() + ".gz");
            if (zipFile.exists()) {
                zipFile.delete(); //删除已存在的文件
            }

            // If the archive file cannot be created, the uncompressed file is returned.
            if (!zipFile.createNewFile()) { //创建文件
                return file;
            }

            fileout = new FileOutputStream(zipFile);
            zipout = new ZipOutputStream(new BufferedOutputStream(fileout));
            data = ByteArrayPool.getBuf(BUFFER_SIZE);
            FileInputStream fi = new FileInputStream(file);
            bi = new BufferedInputStream(fi, BUFFER_SIZE);
            ZipEntry entry = new ZipEntry(file.getName());

            // 以原文件名作为zipEntry的名字，解压后得到的文件名不带.gz后缀
            zipout.putNextEntry(entry);
            int count;
            while ((count = bi.read(data, 0, BUFFER_SIZE)) != -1) {
                zipout.write(data, 0, count);
            }

            // The streams are closed explicitly on success. The closeQuietly calls in finally
            // cover failures partway through.
            bi.close();
            zipout.flush();
            zipout.close();
            fileout.close();

        } catch (Exception e) {
            return file;
        } finally {
            FileUtils2.closeQuietly(bi);
            FileUtils2.closeQuietly(zipout);
            FileUtils2.closeQuietly(fileout);
            // The pooled buffer is returned whether compression succeeded or not.
            ByteArrayPool.returnBuf(data);
        }

        return zipFile;
    }

    /**
     * Zip counterpart of tarFolder, with the same checks, the same five attempts with one-second
     * sleeps, and the same "" success contract.
     */
    public static String zipFolder(String sourceFile, String targetFile, final List<String> includeNameList) {
        String ret = "";
        if (!FileOps.createFile(targetFile)) {
            ret = "create zip file failed";
        } else if(!FileOps.isDirectory(sourceFile)){
            ret = "zip folder not exists!";
        } else if (FileOps.isUnder(targetFile, sourceFile)) {
            ret = "can't create zip file under folder!";
        } else {
            for (int i = 0; i < 5; i++) {
                ret = doZipFolder(sourceFile, targetFile, includeNameList);
                if (!TextUtils.isEmpty(ret)) {
                    SystemClock.sleep(1000);
                } else {
                    break;
                }
            }
            return ret;
        }

        if (!TextUtils.isEmpty(ret)) {
            DoraemonLog.outLogError("zipFolder", ret);
        }

        return ret;
    }
}
