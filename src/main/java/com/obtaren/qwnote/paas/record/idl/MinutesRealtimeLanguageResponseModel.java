/*
 * Holds the answer to the realtime language query: a status code and message, four lists of
 * MinutesLanguageModel, the display strings text, buttonText, jumpUrl and toastText, and a default
 * source language key. decode fills each field from the value at its FieldIndex.
 */
package com.obtaren.qwnote.paas.record.idl;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesRealtimeLanguageResponseModel implements Decodable {

    @FieldIndex(1)
    public Integer statusCode;

    @FieldIndex(2)
    public String message;

    /**
     * sourceLanguages, targetLanguages, selfLookLanguages and otherLookLanguages share the element
     * type MinutesLanguageModel but sit at indices 3, 4, 10 and 11. The index numbers therefore do
     * not follow the order of the lists.
     */
    @FieldIndex(3)
    public List<MinutesLanguageModel> sourceLanguages;

    @FieldIndex(4)
    public List<MinutesLanguageModel> targetLanguages;

    @FieldIndex(5)
    public String text;

    @FieldIndex(6)
    public String buttonText;

    @FieldIndex(7)
    public String jumpUrl;

    @FieldIndex(8)
    public String toastText;

    @FieldIndex(9)
    public String defaultSourceLangKey;

    @FieldIndex(10)
    public List<MinutesLanguageModel> selfLookLanguages;

    @FieldIndex(11)
    public List<MinutesLanguageModel> otherLookLanguages;


    @Override
    public void decode(int i, Object obj) {
        // Indices 1 to 11 each have a case. Any other index matches nothing and is ignored,
        // because the switch has no default.
        switch (i) {
            case 1:
                this.statusCode = (Integer) obj;
                break;
            case 2:
                this.message = (String) obj;
                break;
            case 3:
                this.sourceLanguages = (List<MinutesLanguageModel>) obj;
                break;
            case 4:
                this.targetLanguages = (List<MinutesLanguageModel>) obj;
                break;
            case 5:
                this.text = (String) obj;
                break;
            case 6:
                this.buttonText = (String) obj;
                break;
            case 7:
                this.jumpUrl = (String) obj;
                break;
            case 8:
                this.toastText = (String) obj;
                break;
            case 9:
                this.defaultSourceLangKey = (String) obj;
                break;
            case 10:
                this.selfLookLanguages = (List<MinutesLanguageModel>) obj;
                break;
            case 11:
                this.otherLookLanguages = (List<MinutesLanguageModel>) obj;
                break;
        }
    }
}
