/*
 * Bridges Android content Uris, MediaStore and app-private files. It copies shared media into
 * app-private cache paths, writes new images and videos into the shared DCIM/Camera collection,
 * and extracts scaled first frames from videos. It also answers small questions about a Uri, such
 * as its display name, size, data path, image type or whether it exists. Cache copies go through
 * copyUriToAlbumCache, which resolves a source file path, derives a stable cache path with
 * getCacheFile, then calls copyUriFile; that picks an NIO channel copy or a plain stream copy by
 * remote switch, and both write to a "_temp" sibling that is renamed onto the target. Inserts
 * build a clash-free name with constructFinalFileName, add a pending MediaStore row, stream the
 * bytes in with copyStream, then clear the pending flag. All members are static with no shared
 * mutable state, and every ContentResolver comes from Doraemon.getContext().
 */
package com.alibaba.doraemon.image.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.analytics.core.sync.TextUtil;
import com.alibaba.android.dingtalk.common.device.bluetooth.beacon.SyncInitializer;
import com.alibaba.bee.StringJoinUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.InputStreamAdapter;
import com.alibaba.doraemon.impl.request.UriInputStreamAdapter;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.MD5Util;
import com.alibaba.doraemon.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class MediaStoreUtils {

    public static final String TAG = "MediaStoreUtils";

    public static final String MIME_IMG_PREFIX     = "image/";
    public static final String MIME_VIDEO_PREFIX     = "video/";
    // jpg type
    public static final String JPG_TYPE = "jpeg";
    // png type
    public static final String PNG_TYPE = "png";
    // mp4 type
    public static final String MP4_TYPE = "mp4";
    // gif type
    public static final String JPG_GIF  = "gif";

    public static final String CONTENT_PATH = "content://";
    public static final String URI_VIDEO_MEDIA = "content://media/external/video/media";

    public static final int VIDEO_THUMB_DEFAULT_SIZE = 512;
    /**
     * Chunk size for copyStream, 8 KB; each read fills at most this many bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Prefix that getVideoThumbUri requires; its six characters are why that method starts its
     * substring at index 6.
     */
    private static final String VIDEO_URI_PREFIX = "video:";

    /**
     * Picks a display name that does not clash with a file already in the public DCIM/Camera
     * folder, which is also the RELATIVE_PATH the insert methods use, so the check runs against
     * the real folder on disk. Any extension on the suggestion is dropped and suggestExtName is
     * appended; the random name used when no suggestion is given is never checked for clashes.
     */
    private static String constructFinalFileName(String suggestName, String suggestExtName) {

        String finalFileName = null;

        File fileStoreFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + "Camera/");
        String folder = fileStoreFolder.getAbsolutePath();

        // 若suggestName为空，则随机生成文件名
        if (TextUtils.isEmpty(suggestName)) {
            // Hyphens are stripped from the whole joined string, extension included.
            finalFileName = (UUID.randomUUID().toString() + "." + suggestExtName).replaceAll("-", "");
        } else {
            // 若suggestName含扩展名，则去除扩展名
            int index = suggestName.lastIndexOf('.');
            if (index >= 0) {
                suggestName = suggestName.substring(0, index);
            }
            // A suggestion such as ".jpg" is empty once its extension is cut, so a UUID takes its
            // place; unlike the branch above, its hyphens are kept.
            if (TextUtils.isEmpty(suggestName)) {
                suggestName = UUID.randomUUID().toString();
            }
            //重名时使用压缩后的文件名加序号
            String shortName = generateFileName(suggestName);
            // Example: suggestion "photo.jpg" with extension "jpeg" checks photo.jpeg, then
            // photo(1).jpeg, photo(2).jpeg and so on until a free name is found. The first try
            // uses the full suggestion; the shortened shortName appears only once numbering
            // starts.
            int tempCount = 0;
            while (true) {
                // 检查同名文件
                File tempFile = new File(folder, StringJoinUtils.joinWithSeparator(suggestName, ".", suggestExtName));
                if (!tempFile.exists()) {
                    finalFileName = StringJoinUtils.joinWithSeparator(suggestName, ".", suggestExtName);
                    break;
                }
                tempCount++;
                suggestName = shortName + "(" + tempCount + ")";

            }
        }
        return finalFileName;
    }

    /**
     * Names of 50 or more characters become "dd" followed by the String.hashCode of each half;
     * shorter or empty names pass through unchanged. Example: a 60-character name is split at
     * index 30 and becomes dd plus two decimal hash values, which may carry a minus sign because
     * hashCode can be negative.
     */
    private static String generateFileName(String suggestName) {
        if (!TextUtils.isEmpty(suggestName) && suggestName.length() >= 50) {
            int middle = suggestName.length()/2;
            String first = suggestName.substring(0, middle).hashCode() + "";
            String second = suggestName.substring(middle).hashCode() + "";
            return SyncInitializer.startBuilder("dd" + first).append(second).toString();
        } else {
            return suggestName;
        }
    }

    /**
     * Returns the frame nearest time 0 (closest sync frame) of the video at localUri, scaled so
     * its longer side is at most maxOutSideSize. Any failure is logged and null is returned. Only
     * the width and height metadata drive scaling; the rotation value is read just for the log
     * line.
     */
    public static Bitmap getVideoWithUri(String localUri, int maxOutSideSize) {
        Bitmap resultBmp = null;
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(Doraemon.getContext(), Uri.parse(localUri));
            int width = 0, height = 0;
            String rotation;
            rotation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            String sWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String sHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            Log.e("VideoUri", "meta Info cache width:" + sWidth + " height:" + sHeight + " rotationValue:" + rotation);

            // Missing metadata leaves the size at 0, so videoOutSideSize is 0, no scaling is
            // requested and the frame comes back at full size.
            if (sWidth != null) {
                width = Integer.parseInt(sWidth);
            }
            if (sHeight != null) {
                height = Integer.parseInt(sHeight);
            }

            int videoOutSideSize = Math.max(width, height);

            boolean needScale = videoOutSideSize > maxOutSideSize;

            // From API 27 the retriever can decode straight into a maxOutSideSize square box,
            // keeping aspect ratio and avoiding a full-size bitmap first.
            if(needScale && Build.VERSION.SDK_INT >= 27) {
                if(videoOutSideSize > maxOutSideSize) {
                    resultBmp = media.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, maxOutSideSize, maxOutSideSize);
                } else {
                    resultBmp = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
            } else {
                // Older APIs decode the full frame and scale it with a matrix. Example: 1920x1080
                // with maxOutSideSize 512 gives scale 512/1920 ≈ 0.267 and a 512x288 bitmap; the
                // full-size frame is recycled once the scaled copy exists.
                resultBmp = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if(needScale && resultBmp != null) {
                    float scale = ((float)maxOutSideSize) * 1.0f / ((float)videoOutSideSize);
                    Matrix mtx = new Matrix();
                    mtx.setScale(scale, scale);
                    Bitmap dstbmp = Bitmap.createBitmap(resultBmp, 0, 0, resultBmp.getWidth(), resultBmp.getHeight(), mtx,
                            true);
                    resultBmp.recycle();
                    resultBmp = dstbmp;
                }
            }
        } catch (Exception ex) {
            // The log line also looks up the MediaStore data path, which runs a second query on
            // the same Uri.
            DoraemonLog.outLogError(TAG, localUri + " localUrl:" + (localUri == null ? null : getLocalUrlFromUri(Uri.parse(localUri))) + " getVideoWithUri failed:" + Log.getStackTraceString(ex));
        } finally {
            try {
                // release sits in finally so the native retriever is freed on success and failure
                // alike; its IOException is only logged and does not change the returned bitmap.
                media.release();
            } catch (IOException e) {
                DoraemonLog.outLogError(TAG, TextUtil.concatToBuilder(localUri, " retriever.release() failed:").append(Log.getStackTraceString(e)).toString());
            }
        }
        return resultBmp;
    }

    /**
     * Turns each byte into two uppercase hex digits, padding single digits with a leading 0.
     * Example: bytes 0x0A and 0xFF give "0AFF"; masking with 0xFF stops a negative byte from
     * becoming eight hex digits. Null or empty input returns null.
     */
    private static String bytesToHexString(byte[] src) {
        DDStringBuilder stringBuilder = DDStringBuilderProxy.getDDStringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            hv = hv.toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies until read returns -1, then flushes. Neither stream is closed, so the caller keeps
     * ownership of both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytes;
        while (true) {
            bytes = in.read(buffer, 0, BUFFER_SIZE);
            if (bytes == -1) {
                break;
            }

            out.write(buffer, 0, bytes);
        }
        out.flush();
    }



    /**
     * Copies uri's content to target through a temporary sibling file and returns target. Both the
     * NIO path and the stream path throw IOException for targets outside app-private storage, and
     * both return null when uri or target is null.
     */
    public static File copyUriFile(Uri uri, File target) throws IOException {

        // The switch is read with "running mode != 4" as its third argument; when it is on, the
        // NIO copy is tried first.
        boolean copyFileWithNio = DoraemonSwitch.isFeatureOpen("general", "copy_file_with_nio_v2_android", Doraemon.getRunningMode() != 4);
        if (copyFileWithNio) {
            try {
                return copyUriFileWithNio(uri, target);
            } catch (IOException e) {
                // On an NIO IOException a second switch decides between falling through to the
                // stream copy below and rethrowing. A null return from the NIO path is returned
                // directly and never reaches the fallback.
                if (DoraemonSwitch.isFeatureOpen("general", "retry_when_nio_failed_android", Doraemon.getRunningMode() != 4)) {
                    DoraemonLog.outLogError(TAG, "copyUriFile with nio failed,down to retry");
                } else {
                    throw e;
                }
            }
        }

        if (null == uri || null == target) {
            return null;
        }

        if (!StorageUtils.isPrivateStoragePath(target.getPath())) {
            throw new IOException("is not private storage,can't write ");
        }

        InputStreamAdapter inputStreamAdapter = null;
        FileOutputStream targetOutputStream = null;
        try {
            inputStreamAdapter = new UriInputStreamAdapter(uri);

            // Writing under a "_temp" name first means an interrupted copy leaves its partial
            // bytes there rather than at target. A stale temp file from an earlier attempt is
            // deleted, and missing parent folders are created.
            File tempFile = new File(target.getAbsolutePath() + "_temp");
            if (!tempFile.exists()) {
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
            } else {
                tempFile.delete();
            }
            tempFile.createNewFile();
            targetOutputStream = new FileOutputStream(tempFile);

            copyStream(inputStreamAdapter.open(), targetOutputStream);
            tempFile.renameTo(target);

        } catch (IOException e) {
            // The IOException is logged and rethrown unchanged; finally still closes both the
            // adapter and the output stream.
            DoraemonLog.outLogError(TAG, "compressImage with url : url: "+ uri.getPath() +", "+ e.getMessage());
            throw e;
        } finally {
            if(inputStreamAdapter != null) {
                inputStreamAdapter.close();
            }
            if(targetOutputStream != null) {
                try {
                    targetOutputStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return target;
    }


    private static File copyUriFileWithNio(Uri uri, File target) throws IOException {

        if (null == uri || null == target) {
            return null;
        }

        if (!StorageUtils.isPrivateStoragePath(target.getPath())) {
            throw new IOException("is not private storage,can't write ");
        }
        DoraemonLog.outLogError(TAG, "copyUriFileWithNio with url : url: "+ uri.getPath());
        ParcelFileDescriptor inputFD = null;
        ParcelFileDescriptor outputFD = null;
        try {
            inputFD = Doraemon.getContext().getContentResolver().openFileDescriptor(uri, "r");
            File tempFile = new File(target.getAbsolutePath() + "_temp");
            // The temp name is Uri-encoded so characters such as spaces, '#' or '?' in the file
            // name survive parsing as a file Uri.
            Uri tempUri = Uri.parse("file://" + tempFile.getParentFile().getAbsolutePath() + File.separator + Uri.encode(tempFile.getName()));
            if (!tempFile.exists()) {
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
            } else {
                tempFile.delete();
            }
            tempFile.createNewFile();
            outputFD = Doraemon.getContext().getContentResolver().openFileDescriptor(tempUri, "w");

            // If either descriptor is null no bytes are copied, the temp file stays empty and the
            // rename below is skipped.
            if (inputFD != null && outputFD != null) {

                FileChannel src = new FileInputStream(inputFD.getFileDescriptor()).getChannel();
                FileChannel dest = new FileOutputStream(outputFD.getFileDescriptor()).getChannel();
                // The whole source size is passed to transferTo in a single call.
                src.transferTo(0, src.size(), dest);
                try {
                    src.close();
                } catch (IOException e) {
                    DoraemonLog.outLogError(TAG, "copyUriFileWithNio inputChannel close error with url : url: "+ uri.getPath() + ", "+ Log.getStackTraceString(e));

                }
                try {
                    dest.close();
                } catch (IOException e) {
                    DoraemonLog.outLogError(TAG, "copyUriFileWithNio outputChannel close error with url : url: "+ uri.getPath() + ", "+ Log.getStackTraceString(e));

                }
            }
            // The descriptors are closed before the length check so the write is complete when the
            // temp file is measured; finally closes them again to cover the error path.
            try {
                inputFD.close();
            } catch (IOException e) {
                DoraemonLog.outLogError(TAG, "copyUriFileWithNio inputPFD close error with url : url: "+ uri.getPath() + ", "+ Log.getStackTraceString(e));

            }
            try {
                outputFD.close();
            } catch (IOException e) {
                DoraemonLog.outLogError(TAG, "copyUriFileWithNio outputPFD close error with url : url: "+ uri.getPath() + ", "+ Log.getStackTraceString(e));

            }

            // Only a non-empty temp file is renamed onto target; with an empty source, target is
            // not created, yet target is still returned.
            if (tempFile.length() > 0) {
                tempFile.renameTo(target);
            }

        } catch (Exception e) {
            DoraemonLog.outLogError(TAG, "copyUriFileWithNio with url : url: "+ uri.getPath() + ", "+ Log.getStackTraceString(e));
            // Catching Exception and rethrowing compiles with only IOException declared, because
            // the try body can throw nothing else that is checked.
            throw e;
        } finally {
            if (inputFD != null) {
                try {
                    inputFD.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            if (outputFD != null) {
                try {
                    outputFD.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return target;
    }


    /**
     * Same as the two-argument form, with the source path taken from the MediaStore data column.
     */
    public static File copyUriToAlbumCache(Uri uri) {
        return copyUriToAlbumCache(uri, null);
    }

    /**
     * Copies uri into the album cache and returns the cache file, or null when the Uri has no path
     * or the source file does not qualify. The source path is alterPath when given, otherwise
     * MediaStore's data column; it is used only to check existence and derive the cache key, while
     * the bytes are read from the Uri itself.
     */
    public static File copyUriToAlbumCache(Uri uri, String alterPath) {
        if (null == uri || TextUtils.isEmpty(uri.getPath())) {
            return null;
        } else {
            String name = uri.getLastPathSegment();
            String path;
            if (TextUtils.isEmpty(alterPath)) {
                path = getLocalUrlFromUri(uri);
            } else {
                path = alterPath;
            }
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            File controlTarget = new File(path);

            boolean check = DoraemonSwitch.isFeatureOpen("general", "copy_file_with_nio_v2_android", Doraemon.getRunningMode() != 4);

            // With the NIO switch on, an empty source file is rejected as well as a missing one;
            // with it off, any existing file passes.
            if (check ? controlTarget.exists() && controlTarget.length() > 0 : controlTarget.exists()) {
                File target = getCacheFile(name, controlTarget,StorageUtils.FileType.MULTIMEDIA);
                // An existing cache file is reused without copying, since its path already encodes
                // the source's size and modification time. Copy errors are only printed, so the
                // returned file may not exist.
                if (!target.exists()) {
                    try {
                        copyUriFile(uri, target);
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
                return target;
            }
            return null;
        }
    }

    /**
     * Album cache root under the app's external files folder for the given file type.
     */
    public static String getAlbumCacheFold(StorageUtils.FileType fileType) {
        return StorageUtils.getExternalFilesDir(Doraemon.getContext(),"album","cache",fileType);
    }

    /**
     * Gives the same path for the same source and a new one once the source's size or modification
     * time changes. The key is the MD5 of parent path, name, length and lastModified joined with
     * no separators. Example: parent /a/b, name 42, length 2048 and lastModified 1000 hash
     * "/a/b4220481000", and the file sits at <album cache>/<md5>/<source file name>. A missing
     * source counts as length 0 and lastModified 0.
     */
    private static File getCacheFile(String name, File source,StorageUtils.FileType fileType) {
        String filePath = source.getParentFile().getAbsolutePath() + name + source.length() + source.lastModified();
        String pathKey = MD5Util.md5(filePath);
        String cacheStr = getAlbumCacheFold(fileType);
        File cacheFold = new File(cacheStr, pathKey);
        return new File(cacheFold, source.getName());
    }

    /**
     * 将Uri的file映射为案例化的local path(相同图片有相同的path)
     */
    public static File getCacheFileFromUriPath(Uri uri, String alterLocalPath) throws IOException {
        if (null == uri || !isContentUri(uri.toString())) {
            throw new IOException("uri is not valid content Uri");
        }

        String name = uri.getLastPathSegment();
        String path;
        if (TextUtils.isEmpty(alterLocalPath)) {
            path = getLocalUrlFromUri(uri);
        } else {
            path = alterLocalPath;
        }
        if (TextUtils.isEmpty(path)) {
            throw new IOException("uri has no local path");
        }

        File controlTarget = new File(path);
        return getCacheFile(name, controlTarget,StorageUtils.FileType.MULTIMEDIA);
    }

    /**
     * Creates the image download cache folder if needed and returns it with a trailing separator,
     * so callers can append a file name directly.
     */
    public static String getDownLoadCacheDir(Context context) {
        String downLoadCacheDir = StorageUtils.getExternalCacheDir(Doraemon.getContext(),"img","down",StorageUtils.FileType.IMAGES);
        File file = new File(downLoadCacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    /**
     * Reads DISPLAY_NAME from the first row of a query on src. A null cursor, a missing column or
     * any other error is logged and yields null, as does an empty result.
     */
    public static String getFileName(Uri src) {
        String fileName = null;

        if (null == src) {
            return null;
        }

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = Doraemon.getContext().getContentResolver();

            cursor = contentResolver.query(src, null, null, null, null);

            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

            if (cursor.moveToFirst()) {
                fileName = cursor.getString(nameIndex);
            }
        } catch (Throwable error) {
            DoraemonLog.outLogError(TAG, "getFileName with uri : uri: "+ src.toString() + ", "+ error.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Same query pattern as getFileName but reads SIZE. A null src, an empty result and every
     * failure all give 0, so 0 cannot tell an empty file from a failed lookup.
     */
    public static long getFileSize(Uri src) {
        long fileSize = 0;

        if (null == src) {
            return 0;
        }

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = Doraemon.getContext().getContentResolver();

            cursor = contentResolver.query(src, null, null, null, null);

            int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

            if (cursor.moveToFirst()) {
                fileSize = cursor.getLong(sizeIndex);
            }
        } catch (Throwable error) {
            DoraemonLog.outLogError(TAG, "getFileSize with uri : uri: "+ src.toString() + ", "+ error.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return fileSize;
    }

    /**
     * Guesses the format from the first four bytes rather than from the Uri or MIME type. The
     * bytes become eight hex digits and are checked against fixed signatures in order, and the
     * first match wins. Unknown content or a read error ends at the default "jpg"; the JPEG match
     * also returns "jpg", not JPG_TYPE.
     */
    public static String getImageType(Uri imageUri) {
        if (imageUri == null || TextUtils.isEmpty(imageUri.getPath())) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = Doraemon.getContext().getContentResolver().openInputStream(imageUri);
            byte[] bytes = new byte[4];
            // A stream shorter than four bytes leaves the remaining bytes at 0.
            inputStream.read(bytes, 0, 4);
            String hex = bytesToHexString(bytes).toUpperCase();
            if(hex.contains("FFD8FF")){
                return "jpg";
            }else if(hex.contains("89504E47")){
                return PNG_TYPE;
            }else if(hex.contains("47494638")){
                return JPG_GIF;
            }else if(hex.contains("49492A00")){
                return "tif";
            }else if(hex.contains("424D")){
                return "bmp";
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        return "jpg";
    }

    /**
     * Returns the DATA column, a filesystem path, from the first row. It gives null when the query
     * fails, finds no row or lacks the column.
     */
    public static String getLocalUrlFromUri(Uri src) {
        String localUrl = null;

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = Doraemon.getContext().getContentResolver();

            cursor = contentResolver.query(src, null, null, null, null);

            int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            if (cursor.moveToFirst()) {
                localUrl = cursor.getString(dataIndex);
            }
        } catch (Throwable error) {
            DoraemonLog.outLogError(TAG, "getLocalUrlFromUri with uri : uri: "+ src.toString() + ", "+ error.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return localUrl;
    }


    public static Bitmap getVideoThumbId(int id, int maxOutSideSize) {
        String rawUri = URI_VIDEO_MEDIA + "/" + id;
        return getVideoWithUri(rawUri, maxOutSideSize);
    }

    /**
     * get video thumbnail bmp by uri
     * @param uri uri is returned by intent,formate is video:rawuri
     */
    public static Bitmap getVideoThumbUri(String uri, int maxOutSideSize) {
        if (null == uri) {
            return null;
        }

        if (!uri.startsWith(VIDEO_URI_PREFIX)) {
            // In running mode 1 a malformed value throws, so it fails loudly; other modes log it
            // and return null.
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                throw new RuntimeException("thumbUri is not start with video:");
            } else {
                DoraemonLog.outLogError(TAG,  uri + " is not start with video:");
                return null;
            }
        }

        String rawUri = null;

        int endIndex = uri.lastIndexOf(":");

        // endIndex > 5 means there is a colon after the prefix's own colon at index 5; otherwise
        // rawUri stays null and is passed on as null.
        if(endIndex > 5) {
            rawUri = uri.substring(6, endIndex);
        }

        return getVideoWithUri(rawUri, maxOutSideSize);
    }

    /**
     * Writes the stream as a new image in DCIM/Camera through MediaStore and returns its Uri. It
     * returns null below Android 10 or when the insert yields no row, and it must run off the main
     * thread. The input stream is read to the end but not closed.
     */
    public static Uri insertImageFileIntoMediaStore(String originFileName, String mimeType, InputStream inputStream) throws IOException {
        CommonUtils.throwExceptionIfInMainThread();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        if (inputStream == null || TextUtils.isEmpty(mimeType)) {
            throw new IOException("inputStream、mimeType can't be null ");
        }
        ContentResolver resolver = Doraemon.getContext().getContentResolver();
        ContentValues values = new ContentValues();

        // The extension comes from the MIME type: "image/png" becomes "png", while a bare "png" is
        // kept as is and gets the "image/" prefix for MIME_TYPE below.
        String extName = mimeType.replace(MIME_IMG_PREFIX, "");

        String fileName = constructFinalFileName(originFileName, extName);

        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, fileName);

        if (mimeType.startsWith(MIME_IMG_PREFIX)) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_IMG_PREFIX + mimeType);
        }

        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
        // IS_PENDING 1 hides the row from other apps while bytes are written. It is reset to 0
        // only after copyStream returns, so if the copy throws, the row is deleted and the
        // exception propagates.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (imageUri != null) {
            OutputStream outStream = null;
            boolean written = false;
            try {
                outStream = resolver.openOutputStream(imageUri);
                copyStream(inputStream, outStream);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(imageUri, values, null, null);
                written = true;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!written) {
                    resolver.delete(imageUri, null, null);
                }
            }
            return imageUri;
        }

        return null;

    }

    public static Uri insertVideoFileIntoMediaStore(String originFileName, String mimeType, InputStream inputStream, int width, int height, long duration) throws IOException {
        CommonUtils.throwExceptionIfInMainThread();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        if (inputStream == null || TextUtils.isEmpty(mimeType)) {
            throw new IOException("inputStream、mimeType can't be null ");
        }
        ContentResolver resolver = Doraemon.getContext().getContentResolver();
        ContentValues values = new ContentValues();

        // Same flow as the image insert, with "video/" stripped to get the extension.
        String extName = mimeType.replace(MIME_VIDEO_PREFIX, "");
        String fileName = constructFinalFileName(originFileName, extName);

        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.DESCRIPTION, fileName);

        if (mimeType.startsWith(MIME_VIDEO_PREFIX)) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_VIDEO_PREFIX + mimeType);
        }

        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        if (videoUri != null) {
            OutputStream outStream = null;
            boolean written = false;
            try {
                outStream = resolver.openOutputStream(videoUri);
                copyStream(inputStream, outStream);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Duration is written only when positive, and size only when width*height is
                // positive; otherwise those columns are not set by this update.
                if (duration > 0) {
                    values.put(MediaStore.Video.Media.DURATION, duration);
                }

                if (width * height > 0) {
                    values.put(MediaStore.Video.Media.WIDTH, width);
                    values.put(MediaStore.Video.Media.HEIGHT, height);
                }

                resolver.update(videoUri, values, null, null);
                written = true;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!written) {
                    resolver.delete(videoUri, null, null);
                }
            }
            return videoUri;
        }
        return null;
    }


    public  static boolean isContentUri(String rawUri) {
        if(TextUtils.isEmpty(rawUri)) {
            return false;
        } else {
            return rawUri.startsWith(CONTENT_PATH);
        }
    }

    /**
     * Counts a Uri as existing when it opens for reading through the ContentResolver and reports a
     * stat size; any Throwable gives false.
     */
    public  static boolean isExist(Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        boolean exist = false;
        try {
            parcelFileDescriptor = Doraemon.getContext().getContentResolver().openFileDescriptor(uri, "r");
            parcelFileDescriptor.getStatSize();
            exist = true;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
        return exist;
    }

    public static boolean isExist(File file) {
        if(file == null) {
            return false;
        }

        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public  static boolean isExist(String pathOrUri) {
        if(TextUtils.isEmpty(pathOrUri)) {
            return false;
        }

        if(isContentUri(pathOrUri)) {
            return isExist(Uri.parse(pathOrUri));
        } else {
            return isExist(new File(pathOrUri));
        }
    }


    /**
     * False below Android 11; from Android 11 on, the answer comes from
     * CommonUtils.isTarget30FeatureEnable for the app context.
     */
    public static boolean isNeedCompatTarget30() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        } else {
            return CommonUtils.isTarget30FeatureEnable(Doraemon.getContext());
        }
    }
}
