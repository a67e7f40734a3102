/*
 * Collects the account, request, device and attribute fields for creating a translate task, with
 * decode assigning each one by its FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 创建同传任务请求模型
 */
public final class CreateTranslateTaskRequestModel implements Decodable {
    @FieldIndex(1)
    public Integer accountType;  // 账号类型
    @FieldIndex(2)
    public String accountId;     // 账号ID
    @FieldIndex(3)
    public String requestId;     // 请求用唯一标识
    @FieldIndex(4)
    public Long deviceId;
    @FieldIndex(5)
    public Map<String, String> attributes;
    @FieldIndex(6)
    public Long fid;

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: accountType = (Integer) value; break;
            case 2: accountId = (String) value; break;
            case 3: requestId = (String) value; break;
            case 4: deviceId = (Long) value; break;
            // This cast is unchecked, so the map's key and value types are not verified here; a
            // non-String entry only fails later, when it is read as a String.
            case 5: attributes = (Map<String, String>) value; break;
            case 6: fid = (Long) value; break;
        }
    }
}
