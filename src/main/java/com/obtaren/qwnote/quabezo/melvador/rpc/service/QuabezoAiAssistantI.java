/*
 * Declares an asynchronous RPC surface for missions and audio memos. Each operation takes a
 * request model and a RequestHandler that later receives the matching response model, so every
 * method returns void and results arrive only through the handler. Because it extends
 * AlarmScheduler, an implementation must also provide that type's members.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.melvador.idl.GetMissionDetailReqModel;
import com.obtaren.qwnote.quabezo.melvador.idl.GetMissionDetailRspModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateMelvaDorReqModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateMelvaDorRspModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.DeleteMissionReqModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.DeleteMissionRspModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListReqModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListRspModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.UpdateMissionReqModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.UpdateMissionRspModel;

import scheduler.AlarmScheduler;

import app.codec.TypeAlias;

/**
 * The alias string is kept exactly as written, and the codec annotation binds this interface to
 * it.
 */
@TypeAlias("DD")
public interface QuabezoAiAssistantI extends AlarmScheduler {
    /**
     * Read-only lookup of one mission; its request and response models come from the idl package
     * rather than from rpc.model like the others.
     */
    void getMissionDetail(GetMissionDetailReqModel request, RequestHandler<GetMissionDetailRspModel> handler);

    void getMissionList(GetMissionListReqModel request, RequestHandler<GetMissionListRspModel> handler);

    void updateMission(UpdateMissionReqModel request, RequestHandler<UpdateMissionRspModel> handler);

    void createMelvaDor(CreateMelvaDorReqModel request, RequestHandler<CreateMelvaDorRspModel> handler);

    void deleteMission(DeleteMissionReqModel request, RequestHandler<DeleteMissionRspModel> handler);
}
