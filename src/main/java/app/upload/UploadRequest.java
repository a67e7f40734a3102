/*
 * Holds a snapshot of an upload's state. UploadTask.reportProgress fills one and hands it to each
 * listener's onProgress. Lombok generates the getters and setters. networkType has only a getter,
 * so its value is set through the hand-written setNetworkType.
 */
package app.upload;

import util.IndexShuffler;
import lombok.Getter;
import lombok.Setter;
import net.pelvero.BootstrapBase;

/**
 * 上传的相关信息
 *
 */
public class UploadRequest extends BootstrapBase {

    //原始文件路径，不改变
    @Getter
    @Setter
    public String filePath;

    @Getter
    @Setter
    public long sentSize;

    @Getter
    @Setter
    public String uploadId;

    @Getter
    @Setter
    public int fragSizeValue;

    /**
     * 确认的fragIndex
     */
    @Getter
    @Setter
    public int fragIndex = -1;

    @Getter
    @Setter
    public boolean isRetry = false;

    @Getter
    @Setter
    public boolean isResumed = false;

    @Getter
    @Setter
    public boolean compressed;

    @Getter
    @Setter
    public boolean fastUploadFlag = false;

    @Getter
    @Setter
    public boolean sliced;

    @Getter
    public int networkType = 0;

    @Getter
    @Setter
    public int rangeMode = 0;

    @Setter
    @Getter
    public int uploadType;

    /**
     * 业务code
     */
    @Getter
    @Setter
    public Integer bizCode;

    /**
     * 业务子code
     */
    @Getter
    @Setter
    public Integer bizSubCode;

    /**
     * 上传后的唯一标识
     */
    @Getter
    @Setter
    public String fileId;

    /**
     * 是不是支持续传的文件
     */
    @Getter
    @Setter
    public boolean resumableFlag;

    /**
     * 对上传的结构化扩展
     */
    @Getter
    @Setter
    public String extra;

    /**
     * 上传过程中的sessionKey
     */
    @Getter
    @Setter
    public String sessionKey = "";


    public UploadRequest() {
    }

    // only known network types are accepted
    public final void setNetworkType(int networkType) {
        // Looks among IndexShuffler.values(3) for a type whose IndexShuffler.ordinal equals the
        // argument. A match stores the argument unless that type is 0. No match leaves networkType
        // unchanged, and its default is 0.
        for (int type : IndexShuffler.values(3)) {
            if (IndexShuffler.ordinal(type) != networkType) {
                continue;
            }
            if (type != 0) {
                this.networkType = networkType;
            }
            return;
        }
    }
}
