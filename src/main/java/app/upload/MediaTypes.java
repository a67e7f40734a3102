package app.upload;

/**
 * Enum of upload file types
 */
public final class MediaTypes {
    public static final int UNKNOWN = 0;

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
        switch (type) {
            case 1:
                return "jpg";
            case 2:
                return "gif";
            case 3:
                return "png";
            case 4:
                return "bmp";

            case 5:
                return "";
            case 6:
                return "";
            case 8:
                return "wav";
            case 31:
                return "opus";
            case 32:
                return "ogg";

            case 7:
                return "";
            case 22:
                return "avi";
            case 24:
                return "";
            case 25:
                return "";
            case 26:
                return "";
            case 27:
                return "mkv";
            case 28:
                return "";

            case 10:
                return "doc";
            case 11:
                return "";
            case 12:
                return "";
            case 13:
                return "";
            case 14:
                return "";
            case 15:
                return "";

            case 9:
                return "file";
            case 16:
                return "zip";
            case 17:
                return "pdf";
            case 18:
                return "";
            case 19:
                return "";
            case 20:
                return "";
            case 21:
                return "txt";
            case 29:
                return "tfsprivate";

            case 23:
                return "";
            case 30:
                return "";
        }
        throw null;
    }

    /**
     * 根据文件格式获取文件类型名
     */
    public static String typeName(int type) {
        switch (type) {
            case 1:
                return "IMAGE_JPG";
            case 2:
                return "IMAGE_GIF";
            case 3:
                return "IMAGE_PNG";
            case 4:
                return "IMAGE_BMP";

            case 5:
                return "AUDIO_AMR";
            case 6:
                return "AUDIO_MP3";
            case 8:
                return "AUDIO_WAV";
            case 31:
                return "AUDIO_OPUS";
            case 32:
                return "AUDIO_OGG";

            case 7:
                return "VIDEO_MP4";
            case 22:
                return "VIDEO_AVI";
            case 24:
                return "VIDEO_RM";
            case 25:
                return "VIDEO_MPG";
            case 26:
                return "VIDEO_WMV";
            case 27:
                return "VIDEO_MKV";
            case 28:
                return "VIDEO_VOB";

            case 10:
                return "OFFICE_DOC";
            case 11:
                return "OFFICE_DOCX";
            case 12:
                return "OFFICE_XLS";
            case 13:
                return "OFFICE_XLSX";
            case 14:
                return "OFFICE_PPT";
            case 15:
                return "OFFICE_PPTX";

            case 9:
                return "NORMAL_FILE";
            case 16:
                return "NORMAL_ZIP";
            case 17:
                return "NORMAL_PDF";
            case 18:
                return "NORMAL_RAR";
            case 19:
                return "NORMAL_PSD";
            case 20:
                return "NORMAL_AI";
            case 21:
                return "NORMAL_TXT";
            case 29:
                return "NORMAL_TFSPRIVATE";

            case 23:
                return "";
            case 30:
                return "";
        }
        throw null;
    }
}
