/*
 * Process-wide holder for an optional IRequestHttpProxy set through setHttpProxy; startProxy and
 * beforeRequest forward to it when it is set. With none set, startProxy answers at once on the
 * caller's thread with a default result whose success is false, which sends HttpProxyDispatcher to
 * its fallback client.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

import com.alibaba.doraemon.request.Request;

public class RequestHttpProxy {

    private static volatile RequestHttpProxy sInstance;

    private RequestHttpProxy() {
    }

    public static RequestHttpProxy getInstance(){
        if (sInstance == null){
            synchronized (RequestHttpProxy.class) {
                if (sInstance == null) {
                    sInstance = new RequestHttpProxy();
                }
            }
        }
        return sInstance;
    }

    private IRequestHttpProxy mRequestHttpProxyImpl;


    public void setHttpProxy(IRequestHttpProxy imp) {
        mRequestHttpProxyImpl = imp;
    }

    public void startProxy(RequestHttpProxyInfo requestHttpProxyInfo,RequestHttpProxyStartCallback cb) {
        // Read once into a local so that a concurrent setHttpProxy cannot swap the implementation
        // between the null check and the call.
        IRequestHttpProxy impl = mRequestHttpProxyImpl;
        if(impl == null){
            if(null != cb){
                cb.onResult(new RequestHttpProxyStartResult()); // 默认传入空结果
            }
            return;
        }
        impl.startProxy(requestHttpProxyInfo,cb);
    }

    public void beforeRequest(Request request){
        IRequestHttpProxy impl = mRequestHttpProxyImpl;
        if (impl == null){
            return;
        }
        impl.beforeRequest(request);
    }

}
