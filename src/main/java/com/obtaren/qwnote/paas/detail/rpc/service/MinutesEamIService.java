/*
 * Declares remote calls that save and read a minutes share scope, under the message alias
 * "MinutesEamI", which differs from the interface name.
 */
package com.obtaren.qwnote.paas.detail.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesResourceRequest;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSaveShareScopeRequest;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesShareScopeV2VO;

import app.codec.MessageAlias;
import app.codec.TypeAlias;
import app.rpc.RpcService;

@TypeAlias("DD")
@MessageAlias("MinutesEamI")
public interface MinutesEamIService extends RpcService {

    /**
     * The handler is typed Void, so saving returns no response model.
     */
    void saveShareScope(MinutesSaveShareScopeRequest request, RequestHandler<Void> callback);

    void getShareScopeV2(MinutesResourceRequest request, RequestHandler<MinutesShareScopeV2VO> callback);
}
