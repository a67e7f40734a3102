/*
 * Declares asynchronous market purchase calls for Google Play product codes, upgrade parameters
 * and payment reporting. Results arrive through each RequestHandler.
 */
package com.obtaren.qwnote.rpc.market.idl;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import service.RpcService;

import app.codec.TypeAlias;

/**
 * The single-body marker sits on the interface, so it covers all three methods.
 */
@TypeAlias("DD")
@LiteRpcSingleRequestBody
public interface MarketPurchaseService extends RpcService {

    /**
     * Takes the same parameter type as the upgrade lookup but returns a product code and token.
     */
    void getGooglePlayProductCode(GetGooglePlayProductCodeParam req, RequestHandler<GetGooglePlayProductCodeResponse> handler);


    /**
     * 获取升级产品信息
     */
    void getGooglePlayUpgradeParam(GetGooglePlayProductCodeParam req, RequestHandler<GooglePlayProductCodeResponse> handler);


    /**
     * 通知服务端支付结果
     */
    void googlePlayPaid(PurchaseSubscribeRequest req, RequestHandler<GooglePlayOperateResponse> handler);
}
