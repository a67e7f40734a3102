/*
 * A request for the language list of a task. It gives the task's source language and uuid, with
 * flags for returning the source language and for using the new list.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesLanguageRequestModel implements Decodable{

    /**
     * 指定任务的源语言
     */
    @FieldIndex(1)
    public String sourceLang;

    /**
     * 是否返回源语言
     */
    @FieldIndex(2)
    public Boolean needReturnSource;
    /**
     * 任务UUID
     */
    @FieldIndex(3)
    public String taskUuid;

    /**
     * 是否使用新的语言列表
     */
    @FieldIndex(4)
    public Boolean enableUseNewLanguageList;

    @Override
    public void decode(int i, Object o) {
        // The switch has no default, so any index other than 1 to 4 matches nothing and is
        // ignored.
        switch (i) {
            case 1:
                sourceLang = (String) o;
                break;
            case 2:
                needReturnSource = (Boolean) o;
                break;
            case 3:
                taskUuid = (String) o;
                break;
            case 4:
                enableUseNewLanguageList = (Boolean) o;
                break;
        }
    }
}
