/*
 * Carries one transcription result: sequence, record id, text type, content, event code and task
 * id. Each field is filled through decode by its index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * Unlike the other models here, this class is not final and can be subclassed. A subclass that
 * adds indexed fields must override decode, or their values will be ignored.
 */
public class TranscribeResult  implements Decodable {

    @FieldIndex(1)
    public Long sequence;

    @FieldIndex(2)
    public Long recordId;

    @FieldIndex(3)
    public String textType;

    @FieldIndex(4)
    public String content;

    @FieldIndex(5)
    public Integer eventEnum;

    @FieldIndex(6)
    public Long taskId;

    @Override
    public void decode(int i, Object obj) {
        // Indices 1 to 6 map to fields. Any other index falls through the switch, so the object
        // stays unchanged.
        switch (i) {
            case 1:
                this.sequence = (Long) obj;
                break;
            case 2:
                this.recordId = (Long) obj;
                break;
            case 3:
                this.textType = (String) obj;
                break;
            case 4:
                this.content = (String) obj;
                break;
            case 5:
                this.eventEnum = (Integer) obj;
                break;
            case 6:
                this.taskId = (Long) obj;
                break;
        }
    }

}
