/*
 * Holds the list of MinutesNoteDetailModel that queryNoteList returns, taken by decode from index
 * 1. The list stays null if that index never arrives.
 */
package com.obtaren.qwnote.paas.record.idl;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziQueryNoteListRspModel implements Decodable {

    @FieldIndex(1)
    public List<MinutesNoteDetailModel> noteList;

    @Override
    public void decode(int i, Object obj) {
        if (i == 1) {
            this.noteList = (List<MinutesNoteDetailModel>) obj;
        }
    }
}
