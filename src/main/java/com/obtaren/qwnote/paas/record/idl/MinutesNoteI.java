/*
 * Declares the two note calls for a task. queryNoteList takes a taskUuid and delivers the note
 * list. createNote sends a new note and delivers it back wrapped in MoziCreateNoteRspModel.
 */
package com.obtaren.qwnote.paas.record.idl;

import com.selrovel.idl.client.RequestHandler;

import service.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesNoteI extends AlarmScheduler{

    void queryNoteList(MoziQueryNoteListReqModel requestModel, RequestHandler<MoziQueryNoteListRspModel> requestHandler);

    void createNote(MoziCreateNoteReqModel requestModel, RequestHandler<MoziCreateNoteRspModel> requestHandler);
}
