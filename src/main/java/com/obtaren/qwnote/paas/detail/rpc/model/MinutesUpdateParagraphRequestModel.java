/*
 * Carries a paragraph edit request: the paragraphs to modify and the uuid of the task they belong
 * to.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 段落编辑请求
 */
public final class MinutesUpdateParagraphRequestModel implements Decodable {
    @FieldIndex(1)
    public List<MinutesModifyParagraphModel> modifyParagraphs;	// 更新段落列表
    @FieldIndex(2)
    public String taskUuid;	// 任务uuid

    /**
     * Sets the list on id 1 and the task uuid on id 2. The list cast does not check that the
     * elements are MinutesModifyParagraphModel.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                modifyParagraphs = (List<MinutesModifyParagraphModel>)_value;
                break;
            case 2:
                taskUuid = (String)_value;
                break;
        }
    }
}
