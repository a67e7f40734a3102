/*
 * Declares the asynchronous note operations create, update, list and delete. Each method takes a
 * request model and a RequestHandler typed to the matching result model, so the caller receives
 * the outcome through the callback instead of a return value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteResultModel;

import rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface DeviceNoteIService extends RpcService {

	/**
	 * The method returns nothing directly; the created note reaches the callback as the NoteDTO
	 * inside CreateNoteResultModel.
	 */
	void createNote(CreateNoteRequestModel request, RequestHandler<CreateNoteResultModel> callback);

	void updateNote(UpdateNoteRequestModel request, RequestHandler<UpdateNoteResultModel> callback);

	void queryNoteList(QueryNoteListRequestModel request, RequestHandler<QueryNoteListResultModel> callback);

	/**
	 * DeleteNoteResultModel decodes no fields, so the result passed to the callback carries no
	 * data.
	 */
	void deleteNote(DeleteNoteRequestModel request, RequestHandler<DeleteNoteResultModel> callback);
}
