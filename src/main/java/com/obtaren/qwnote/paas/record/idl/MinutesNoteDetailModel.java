/*
 * Describes a single note on a recording: timestamps at audio, note, paragraph and sentence level,
 * type and content type, content text, note id, index, length and a relative time in milliseconds.
 * It is the element type of noteList in MoziQueryNoteListRspModel and the note in
 * MoziCreateNoteRspModel. decode sets each field by its index.
 */
package com.obtaren.qwnote.paas.record.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesNoteDetailModel implements Decodable {

    /**
     * All fields are boxed types, so any field whose index is never decoded stays null rather than
     * zero.
     */
    @FieldIndex(1)
    public Long audioStartTime;

    @FieldIndex(2)
    public Long noteTime;

    @FieldIndex(3)
    public Integer type;

    @FieldIndex(4)
    public Integer contentType;

    @FieldIndex(5)
    public String content;

    @FieldIndex(6)
    public Long paragraphStartTime;

    @FieldIndex(7)
    public Long sentenceStartTime;

    @FieldIndex(8)
    public Long sentenceEndTime;

    @FieldIndex(9)
    public Long noteId;

    @FieldIndex(10)
    public Integer index;

    @FieldIndex(11)
    public Integer length;

    /**
     * relativeTimeMs is index 12 here but index 3 in MoziCreateNoteReqModel, so FieldIndex numbers
     * belong to each class and must not be copied across classes.
     */
    @FieldIndex(12)
    public Long relativeTimeMs;

    @Override
    public void decode(int i, Object obj) {
        // The switch has no default, so an index below 1 or above 12 leaves every field as it was.
        switch (i) {
            case 1:
                this.audioStartTime = (Long) obj;
                break;
            case 2:
                this.noteTime = (Long) obj;
                break;
            case 3:
                this.type = (Integer) obj;
                break;
            case 4:
                this.contentType = (Integer) obj;
                break;
            case 5:
                this.content = (String) obj;
                break;
            case 6:
                this.paragraphStartTime = (Long) obj;
                break;
            case 7:
                this.sentenceStartTime = (Long) obj;
                break;
            case 8:
                this.sentenceEndTime = (Long) obj;
                break;
            case 9:
                this.noteId = (Long) obj;
                break;
            case 10:
                this.index = (Integer) obj;
                break;
            case 11:
                this.length = (Integer) obj;
                break;
            case 12:
                this.relativeTimeMs = (Long) obj;
                break;
        }
    }
}
