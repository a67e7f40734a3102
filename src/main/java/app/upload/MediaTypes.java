/*
 * Maps integer file-type codes to a file extension and to a printable type name. The codes are
 * plain int constants, not a Java enum, so any int can be passed and nothing checks that it
 * belongs to the set. UploadTools.getMediaType finds a code by matching a file's extension or
 * header type against extensionOf, and UploadTask.reportProgress calls typeName. Both switches
 * cover the same codes, including the unnamed 23 and 30.
 */
package app.upload;

/**
 * Enum of upload file types
 */
public final class MediaTypes {
    /**
     * UNKNOWN has no case in either switch, so passing it to extensionOf or typeName reaches the
     * throw at the end.
     */
    public static final int UNKNOWN = 0;

    /**
     * Codes are grouped here by kind, but the numbers interleave. VIDEO_MP4 is 7, between
     * AUDIO_MP3 at 6 and AUDIO_WAV at 8, and NORMAL_FILE at 9 sits below the office codes, so the
     * kind can't be read off a numeric range.
     */
    public static final int IMAGE_JPG = 1;
    public static final int IMAGE_GIF = 2;
    public static final int IMAGE_PNG = 3;
    public static final int IMAGE_BMP = 4;

    public static final int AUDIO_AMR = 5;
    public static final int AUDIO_MP3 = 6;
    public static final int AUDIO_WAV = 8;
    public static final int AUDIO_OPUS = 31;
    public static final int AUDIO_OGG = 32;

    public static final int VIDEO_MP4 = 7;
    public static final int VIDEO_AVI = 22;
    public static final int VIDEO_RM = 24;
    public static final int VIDEO_MPG = 25;
    public static final int VIDEO_WMV = 26;
    public static final int VIDEO_MKV = 27;
    public static final int VIDEO_VOB = 28;

    public static final int OFFICE_DOC = 10;
    public static final int OFFICE_DOCX = 11;
    public static final int OFFICE_XLS = 12;
    public static final int OFFICE_XLSX = 13;
    public static final int OFFICE_PPT = 14;
    public static final int OFFICE_PPTX = 15;

    public static final int NORMAL_FILE = 9;
    public static final int NORMAL_ZIP = 16;
    public static final int NORMAL_PDF = 17;
    public static final int NORMAL_RAR = 18;
    public static final int NORMAL_PSD = 19;
    public static final int NORMAL_AI = 20;
    public static final int NORMAL_TXT = 21;
    public static final int NORMAL_TFSPRIVATE = 29;

    /**
     * 根据文件格式获取后缀名
     */
    public static String extensionOf(int type) {
        // Returns the lower-case text that getMediaType compares, ignoring case, with a file's own
        // extension or header type. The first code in that method's loop whose text matches is the
        // one returned, so two codes sharing a text resolve to whichever comes first.
        switch (type) {
            case IMAGE_JPG:
                return "jpg";
            case IMAGE_GIF:
                return "gif";
            case IMAGE_PNG:
                return "png";
            case IMAGE_BMP:
                return "bmp";

            case AUDIO_AMR:
                return "";
            case AUDIO_MP3:
                return "";
            case AUDIO_WAV:
                return "wav";
            case AUDIO_OPUS:
                return "opus";
            case AUDIO_OGG:
                return "ogg";

            case VIDEO_MP4:
                return "";
            case VIDEO_AVI:
                return "avi";
            case VIDEO_RM:
                return "";
            case VIDEO_MPG:
                return "";
            case VIDEO_WMV:
                return "";
            case VIDEO_MKV:
                return "mkv";
            case VIDEO_VOB:
                return "";

            case OFFICE_DOC:
                return "doc";
            case OFFICE_DOCX:
                return "";
            case OFFICE_XLS:
                return "";
            case OFFICE_XLSX:
                return "";
            case OFFICE_PPT:
                return "";
            case OFFICE_PPTX:
                return "";

            case NORMAL_FILE:
                return "file";
            case NORMAL_ZIP:
                return "zip";
            case NORMAL_PDF:
                return "pdf";
            case NORMAL_RAR:
                return "";
            case NORMAL_PSD:
                return "";
            case NORMAL_AI:
                return "";
            case NORMAL_TXT:
                return "txt";
            case NORMAL_TFSPRIVATE:
                return "tfsprivate";

            case 23:
                return "";
            case 30:
                return "";
        }
        // Any other code, UNKNOWN among them, ends here. throw null raises a NullPointerException,
        // which getMediaType's catch turns into its NORMAL_TXT fallback.
        throw null;
    }

    /**
     * 根据文件格式获取文件类型名
     */
    public static String typeName(int type) {
        // Returns each constant's own name as a string. This text is kept in step with the
        // constant names by hand, so a renamed or added constant needs its case here too.
        switch (type) {
            case IMAGE_JPG:
                return "IMAGE_JPG";
            case IMAGE_GIF:
                return "IMAGE_GIF";
            case IMAGE_PNG:
                return "IMAGE_PNG";
            case IMAGE_BMP:
                return "IMAGE_BMP";

            case AUDIO_AMR:
                return "AUDIO_AMR";
            case AUDIO_MP3:
                return "AUDIO_MP3";
            case AUDIO_WAV:
                return "AUDIO_WAV";
            case AUDIO_OPUS:
                return "AUDIO_OPUS";
            case AUDIO_OGG:
                return "AUDIO_OGG";

            case VIDEO_MP4:
                return "VIDEO_MP4";
            case VIDEO_AVI:
                return "VIDEO_AVI";
            case VIDEO_RM:
                return "VIDEO_RM";
            case VIDEO_MPG:
                return "VIDEO_MPG";
            case VIDEO_WMV:
                return "VIDEO_WMV";
            case VIDEO_MKV:
                return "VIDEO_MKV";
            case VIDEO_VOB:
                return "VIDEO_VOB";

            case OFFICE_DOC:
                return "OFFICE_DOC";
            case OFFICE_DOCX:
                return "OFFICE_DOCX";
            case OFFICE_XLS:
                return "OFFICE_XLS";
            case OFFICE_XLSX:
                return "OFFICE_XLSX";
            case OFFICE_PPT:
                return "OFFICE_PPT";
            case OFFICE_PPTX:
                return "OFFICE_PPTX";

            case NORMAL_FILE:
                return "NORMAL_FILE";
            case NORMAL_ZIP:
                return "NORMAL_ZIP";
            case NORMAL_PDF:
                return "NORMAL_PDF";
            case NORMAL_RAR:
                return "NORMAL_RAR";
            case NORMAL_PSD:
                return "NORMAL_PSD";
            case NORMAL_AI:
                return "NORMAL_AI";
            case NORMAL_TXT:
                return "NORMAL_TXT";
            case NORMAL_TFSPRIVATE:
                return "NORMAL_TFSPRIVATE";

            case 23:
                return "";
            case 30:
                return "";
        }
        // Unlisted codes raise a NullPointerException here as in extensionOf. reportProgress
        // avoids the call only for UNKNOWN.
        throw null;
    }
}
