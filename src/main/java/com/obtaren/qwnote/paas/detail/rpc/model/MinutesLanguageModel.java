/*
 * Describes one language option: its key, display texts, tip text, authorization status, native
 * language and a match id. decode fills these by index 1 to 7 and leaves absent ones null. It is
 * also nested in MinutesLanguageResponseModel and MinutesParagraphResponseModel.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesLanguageModel implements Decodable {
    /**
     * 语言key
     */
    @FieldIndex(1)
    public String langKey;
    /**
     * 语言描述
     */
    @FieldIndex(2)
    public String langText;
    /**
     * 气泡语言描述
     */
    @FieldIndex(3)
    public String tips;
    /**
     * 当前语言，授权状态
     */
    @FieldIndex(4)
    public Integer commerceStatus;
    /**
     * 原生语言
     */
    @FieldIndex(5)
    public String nativeLang;
    /**
     * 展示的语言类型文本
     */
    @FieldIndex(6)
    public String displayLangText;

    /**
     * 匹配id
     */
    @FieldIndex(7)
    public String matchId;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                langKey = (String) o;
                break;
            case 2:
                langText = (String) o;
                break;
            case 3:
                tips = (String) o;
                break;
            case 4:
                // Index 4 must carry an Integer and every other index a String. A mismatched type
                // throws ClassCastException.
                commerceStatus = (Integer) o;
                break;
            case 5:
                nativeLang = (String) o;
                break;
            case 6:
                displayLangText = (String) o;
                break;
            case 7:
                matchId = (String) o;
                break;
            // Indexes outside 1 to 7 leave the object unchanged.
            default:
                break;
        }
    }
}
