/*
 * Derives a media type code for a file path. The extension after the last dot is tried first, then
 * the first bytes of the file, and the resulting text is matched against MediaTypes.extensionOf.
 * isUploadableType then decides from that code whether the file counts as uploadable media.
 * UploadTask calls getFileExtension, getMediaType and isUploadableType once each in its
 * constructor.
 */
package app.upload;

import android.text.TextUtils;

import app.logging.LwpLog;
import util.IndexShuffler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class UploadTools {

    public static String getFileHeaderType(String path) {
        String type = null;
        if (path == null)
            return type;
        // Up to 12 bytes are read in one call, and the checks index at most b[11]. Bytes that a
        // short file doesn't fill stay zero, and an empty path skips the read so no check matches.
        byte[] b = new byte[12];
        FileInputStream is = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                is = new FileInputStream(path);
                is.read(b, 0, b.length);
            }
            // Each branch compares the leading bytes with a fixed signature and sets the type
            // string written there. If none matches, type stays null.
            if (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8) {
                type = "jpg";
            } else if(b[0] == (byte)0x52 && b[1] == (byte)0x49 &&
                    b[2] == (byte)0x46 && b[8] == (byte)0x57 &&
                    b[9] == (byte)0x45 && b[10] == (byte)0x42 &&
                    b[11] == (byte)0x50) {
                //webp
                type = "";
            } else if (b[0] == (byte) 0x47 && b[1] == (byte) 0x49
                    && b[2] == (byte) 0x46 && b[3] == (byte) 0x38
                    && (b[4] == (byte) 0x37 || b[4] == (byte) 0x39)
                    && b[5] == (byte) 0x61) {
                type = "gif";
            } else if (b[0] == (byte) 0x42 && b[1] == (byte) 0x4D) {
                type = "bmp";
            } else if (b[0] == (byte) 0x89 && b[1] == (byte) 0x50 && b[2] == (byte) 0x4E &&
                    b[3] == (byte) 0x47 && b[4] == (byte) 0x0D && b[5] == (byte) 0x0A &&
                    b[6] == (byte) 0x1A && b[7] == (byte) 0x0A) {
                type = "png";
            } else {
                //无法识别文件头
            }
        } catch (FileNotFoundException e) {
            // Open and read failures are logged and swallowed, so the method returns null.
            LwpLog.logErrorWithThrowable("FileUtils getFileHeader FileNotFoundException", e);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("FileUtils getFileHeader Exception", e);
        } finally {
            // The stream is closed whether or not reading succeeded, and a failure to close is
            // ignored.
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {}
        }
        return type;
    }

    public static int getMediaType(String filePath) {

        String fileType = null;

        try {
            fileType = UploadTools.getFileExtension(filePath);

            // TextUtils.isEmpty covers both null, from a path without a usable extension, and an
            // empty string.
            if (TextUtils.isEmpty(fileType)) {
                fileType = UploadTools.getFileHeaderType(filePath);
            }

            // Text longer than 10 characters skips matching, so an extension like "longextension1"
            // goes straight to NORMAL_TXT.
            if (fileType != null
                    && fileType.length() <= 10) {
                // The first code from IndexShuffler.values(32) whose extensionOf equals the text,
                // ignoring case, is returned. If a code with no case comes up first, the
                // NullPointerException from extensionOf lands in the catch and NORMAL_TXT is
                // returned.
                for (int i: IndexShuffler.values(32)) {
                    if (MediaTypes.extensionOf(i).equalsIgnoreCase(fileType)) {
                        return i;
                    }
                }

                // "jpeg" has no code of its own, so it maps to IMAGE_JPG after the loop.
                if("jpeg".equalsIgnoreCase(fileType)) {
                    return MediaTypes.IMAGE_JPG;
                }
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("UploadTools getMediaType Exception", e);
        }

        // Every unmatched or failed lookup ends here. extensionOf throws for UNKNOWN, so this
        // method never returns UNKNOWN.
        return MediaTypes.NORMAL_TXT;
    }

    public static String getFileExtension(String filePath) {
        if (filePath == null) {
            return null;
        }

        String extension = null;
        // The last dot anywhere in the path is used. "photos/a.JPG" gives "jpg", and "photos/a."
        // and "photos/a" give null. "v1.2/readme" gives "2/readme", because a dot in a directory
        // name counts.
        int lastDotPosition = filePath.lastIndexOf(".");
        if (lastDotPosition != -1 && lastDotPosition != filePath.length() - 1) {
            extension = filePath.substring(lastDotPosition + 1).toLowerCase(Locale.getDefault());
        }
        return extension;
    }

    public static boolean isUploadableType(int mediaType) {

        if(mediaType == MediaTypes.UNKNOWN) {
            return false;
        }

        // Image, audio and video codes pass, along with 23 and 30. Office and NORMAL_ codes,
        // NORMAL_TXT among them, return false.
        return mediaType == MediaTypes.IMAGE_JPG
                || mediaType == MediaTypes.IMAGE_GIF
                || mediaType == MediaTypes.IMAGE_PNG
                || mediaType == MediaTypes.IMAGE_BMP

                || mediaType == MediaTypes.AUDIO_AMR
                || mediaType == MediaTypes.AUDIO_MP3
                || mediaType == MediaTypes.AUDIO_WAV
                || mediaType == MediaTypes.AUDIO_OPUS
                || mediaType == MediaTypes.AUDIO_OGG
                || mediaType == 30

                || mediaType == MediaTypes.VIDEO_MP4
                || mediaType == MediaTypes.VIDEO_AVI
                || mediaType == 23
                || mediaType == MediaTypes.VIDEO_RM
                || mediaType == MediaTypes.VIDEO_MPG
                || mediaType == MediaTypes.VIDEO_WMV
                || mediaType == MediaTypes.VIDEO_MKV
                || mediaType == MediaTypes.VIDEO_VOB
                ;
    }
}
