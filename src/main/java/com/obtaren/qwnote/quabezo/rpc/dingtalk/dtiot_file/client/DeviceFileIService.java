/*
 * Declares the client calls for the device file service, covering file groups, files, download
 * info, history, news lists and the minutes configuration. Each call takes one request model and a
 * RequestHandler typed with the matching result model, so results reach the caller through the
 * handler rather than a return value. Only loadHistory and listNews also declare a return of their
 * result model. The interface extends RpcService, so an implementation must also provide that
 * type's members, and it carries the type alias DD.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.BatchUpdateFileToGroupRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.BatchUpdateFileToGroupResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileGroupRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileGroupResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFileGroupsRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFileGroupsResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFilesRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFilesResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.GenerateMinutesConfigQueryRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.GenerateMinutesConfigQueryResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.ListNewFileListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.ListNewFileListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.LoadHistoryFileListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.LoadHistoryFileListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileDownloadInfoRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileDownloadInfoResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileGroupListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileGroupListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.RecoverFilesRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.RecoverFilesResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileGroupRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileGroupResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileResultModel;

import rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface DeviceFileIService extends RpcService {
    /**
     * Like every void call here, this one gives no return value: the caller learns the outcome of
     * the group update through requestHandler, typed with UpdateFileGroupResultModel.
     */
    void updateFileGroup(UpdateFileGroupRequestModel updateFileGroupRequestModel, RequestHandler<UpdateFileGroupResultModel> requestHandler);

    /**
     * One of two calls that also declare a return value, and its type matches the handler's result
     * type, LoadHistoryFileListResultModel.
     */
    LoadHistoryFileListResultModel loadHistory(LoadHistoryFileListRequestModel loadHistoryFileListRequestModel, RequestHandler<LoadHistoryFileListResultModel> requestHandler);

    /**
     * Download details for a file are delivered to the handler as a
     * QueryFileDownloadInfoResultModel, with no return value.
     */
    void queryFileDownloadInfo(QueryFileDownloadInfoRequestModel queryFileDownloadInfoRequestModel, RequestHandler<QueryFileDownloadInfoResultModel> requestHandler);

    void queryFileGroupList(QueryFileGroupListRequestModel queryFileGroupListRequestModel, RequestHandler<QueryFileGroupListResultModel> requestHandler);

    /**
     * Group deletion takes a single DeleteFileGroupsRequestModel per call, and its result reaches
     * the caller through the handler as a DeleteFileGroupsResultModel.
     */
    void deleteFileGroups(DeleteFileGroupsRequestModel deleteFileGroupsRequestModel, RequestHandler<DeleteFileGroupsResultModel> requestHandler);

    void updateFile(UpdateFileRequestModel updateFileRequestModel, RequestHandler<UpdateFileResultModel> requestHandler);

    void queryFile(QueryFileRequestModel queryFileRequestModel, RequestHandler<QueryFileResultModel> requestHandler);

    /**
     * queryFileList and queryFile are separate calls with separate request and result models, so
     * the list query and the single-file query each have their own request and result shape.
     */
    void queryFileList(QueryFileListRequestModel queryFileListRequestModel, RequestHandler<QueryFileListResultModel> requestHandler);

    /**
     * Recovery, like deleteFiles, takes one request model and answers through a handler typed with
     * its own result model.
     */
    void recoverFiles(RecoverFilesRequestModel recoverFilesRequestModel, RequestHandler<RecoverFilesResultModel> requestHandler);

    /**
     * Queries the minutes generation configuration: the request type is
     * GenerateMinutesConfigQueryRequestModel, and the handler receives a
     * GenerateMinutesConfigQueryResultModel.
     */
    void queryGenerateMinutesConfig(GenerateMinutesConfigQueryRequestModel generateMinutesConfigQueryRequestModel, RequestHandler<GenerateMinutesConfigQueryResultModel> requestHandler);

    void createFileGroup(CreateFileGroupRequestModel createFileGroupRequestModel, RequestHandler<CreateFileGroupResultModel> requestHandler);

    void deleteFiles(DeleteFilesRequestModel deleteFilesRequestModel, RequestHandler<DeleteFilesResultModel> requestHandler);

    void createFile(CreateFileRequestModel createFileRequestModel, RequestHandler<CreateFileResultModel> requestHandler);

    /**
     * A single call carries the whole batch in one BatchUpdateFileToGroupRequestModel and is
     * answered through one handler.
     */
    void batchUpdateFileToGroup(BatchUpdateFileToGroupRequestModel batchUpdateFileToGroupRequestModel, RequestHandler<BatchUpdateFileToGroupResultModel> requestHandler);

    /**
     * Like loadHistory, declares a return of ListNewFileListResultModel and also delivers that
     * type to the handler.
     */
    ListNewFileListResultModel listNews(ListNewFileListRequestModel listNewFileListRequestModel, RequestHandler<ListNewFileListResultModel> requestHandler);
}
