/*
 * The response for a page of paragraphs: a status code and message, the MinutesParagraphModel
 * list, a hasNext flag, a context string, the language, and two flags on separation. decode sets
 * the fields by index 1 to 8.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesParagraphResponseModel implements Decodable {

    /**
     * 返回码
     */
    @FieldIndex(1)
    public Integer statusCode;

    /**
     * 错误信息
     */
    @FieldIndex(2)
    public String message;

    /**
     * 段落信息
     */
    @FieldIndex(3)
    public List<MinutesParagraphModel> itemList;

    /**
     * 是否有更多
     */
    @FieldIndex(4)
    public Boolean hasNext;

    /**
     * 上下文
     */
    @FieldIndex(5)
    public String context;

    /**
     * 语言
     */
    @FieldIndex(6)
    public MinutesLanguageModel lang;

    /**
     * 是否已拆分
     */
    @FieldIndex(7)
    public Boolean isSeparated;

    /**
     * 是否支持拆分
     */
    @FieldIndex(8)
    public Boolean isSupportSeparate;

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                statusCode = (Integer) o;
                break;
            case 2:
                message = (String) o;
                break;
            case 3:
                itemList = (List<MinutesParagraphModel>) o;
                break;
            case 4:
                // hasNext is a boxed Boolean, so an absent index 4 leaves it null, and unboxing it
                // in a condition then throws NullPointerException.
                hasNext = (Boolean) o;
                break;
            case 5:
                // context is stored as an opaque String; this class neither builds nor reads it.
                context = (String) o;
                break;
            case 6:
                lang = (MinutesLanguageModel) o;
                break;
            case 7:
                isSeparated = (Boolean) o;
                break;
            case 8:
                isSupportSeparate = (Boolean) o;
                break;
            // Other indexes are ignored.
            default:
                break;
        }
    }
}
