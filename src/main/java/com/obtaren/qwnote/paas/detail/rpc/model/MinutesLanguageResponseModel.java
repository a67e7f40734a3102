/*
 * The response to a language list request: a status code and message, the available
 * MinutesLanguageModel entries, and texts and a link for a tip bubble, a button and a toast.
 * decode sets one field per index from 1 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesLanguageResponseModel implements Decodable {
    /**
     * 状态码
     */
    @FieldIndex(1)
    public Integer statusCode;
    /**
     * 错误信息
     */
    @FieldIndex(2)
    public String message;
    /**
     * 语言信息
     */
    @FieldIndex(3)
    public List<MinutesLanguageModel> languages;

    /**
     * 气泡提示展示文案
     */
    @FieldIndex(4)
    public String text;
    /**
     * 按钮展示文案
     */
    @FieldIndex(5)
    public String buttonText;

    /**
     * 按钮点击后跳转的链接
     */
    @FieldIndex(6)
    public String jumpUrl;

    /**
     * toast文案
     */
    @FieldIndex(7)
    public String toastText;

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
                // The passed List is stored directly, with no per-element checks. An absent index
                // 3 leaves languages null rather than empty, so readers must handle null.
                languages = (List<MinutesLanguageModel>) o;
                break;
            case 4:
                text = (String) o;
                break;
            case 5:
                buttonText = (String) o;
                break;
            case 6:
                jumpUrl = (String) o;
                break;
            case 7:
                toastText = (String) o;
                break;
            // Unmatched indexes are ignored.
            default:
                break;
        }
    }
}
