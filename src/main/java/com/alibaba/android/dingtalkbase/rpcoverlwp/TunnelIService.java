/*
 * Declares a remote IDL service with one method that sends a string payload and returns a string.
 */
package com.alibaba.android.dingtalkbase.rpcoverlwp;

import com.selrovel.idl.client.RequestHandler;

import idl.IdlService;

import app.codec.TypeAlias;
import app.codec.IdlMethod;

@TypeAlias("DD")
public interface TunnelIService extends IdlService {
    @IdlMethod
    void mtop(String data, RequestHandler<String> handler);
}
