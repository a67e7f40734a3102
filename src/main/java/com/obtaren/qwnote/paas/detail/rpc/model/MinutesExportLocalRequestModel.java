/*
 * Options for exporting one task's minutes to a local file: whether to include speakers and
 * timestamps, the file type, the target language, bilingual output and the content type. decode
 * writes one option per call, by index 1 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesExportLocalRequestModel implements Decodable {
    /**
     * 任务uuid
     */
    @FieldIndex(1)
    public String taskUuid;
    /**
     * 是否包含发言人
     */
    @FieldIndex(2)
    public Boolean speaker;
    /**
     * 是否包含时间戳
     */
    @FieldIndex(3)
    public Boolean timestamp;
    /**
     * 导出文件类型
     */
    @FieldIndex(4)
    public String exportFileType;
    /**
     * 目标语言
     */
    @FieldIndex(5)
    public String targetLang;
    /**
     * 是否支持双语
     */
    @FieldIndex(6)
    public Boolean supportBilingual;
    /**
     * 导出内容类型
     */
    @FieldIndex(7)
    public String exportContentType;

    @Override
    public void decode(int i, Object o) {
        // A null o clears the selected field, since casting null succeeds. An object of the wrong
        // type, such as a String for index 2, throws ClassCastException.
        switch (i) {
            case 1:
                taskUuid = (String) o;
                break;
            case 2:
                speaker = (Boolean) o;
                break;
            case 3:
                timestamp = (Boolean) o;
                break;
            case 4:
                exportFileType = (String) o;
                break;
            case 5:
                targetLang = (String) o;
                break;
            case 6:
                supportBilingual = (Boolean) o;
                break;
            case 7:
                exportContentType = (String) o;
                break;
            // Other indexes are ignored.
            default:
                break;
        }
    }
}
