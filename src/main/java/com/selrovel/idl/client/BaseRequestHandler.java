/*
 * Holds per-call state and callbacks for proxied service calls. ServiceInvocationHandler stores
 * the request builder here, runs the three filter lists around body encoding and response arrival,
 * and routes results to onSuccess or caught. Both callbacks also notify one static interceptor
 * shared by every handler. Attributes put here, such as bizServer and mid, are read back through
 * get while the request is built.
 */
package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.RequestDispatcher;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;

public abstract class BaseRequestHandler<T> implements RequestHandler<T> {
  public static final String CODE_CANCEL = "CANCEL";

  public static interface IInterceptor {
    void onSuccess();

    void onError();
  }

  public static IInterceptor interceptor;
  public Request.Builder requestBuilder = null;
  public RequestParams requestParams = null;
  public Response response = null;
  protected Object[] args = null;

  /**
   * Resolved once per instance from the direct superclass's type argument, so a subclass declared
   * as BaseRequestHandler<User> has its responses decoded as User. A raw subclass fails this cast
   * at construction.
   */
  public final Type type = ((ParameterizedType) getClass().getGenericSuperclass())
      .getActualTypeArguments()[0];
  public final RequestFilterChain filterChain = new RequestFilterChain();
  public final HashMap attributes = new HashMap();
  public StackTraceElement[] callStack;

  public void addAfterFiler(RequestFilter filter) {
    synchronized (filterChain) {
      filterChain.afterFilters.add(filter);
    }
  }

  public void addBeforeFiler(RequestFilter filter){
    synchronized (filterChain) {
      filterChain.beforeFilters.add(filter);
    }
  }

  public void addRequestAfterFiler(RequestFilter filter) {
    synchronized (filterChain) {
      filterChain.requestAfterFilters.add(filter);
    }
  }

  /**
   * Acts only after the call's runnable has set a builder. It first reports a CANCEL error to
   * caught, then passes the rpc-msg key with value cancel to the builder's member and dispatches
   * again with no callback.
   */
  public void cancel() {
    Request.Builder builder = getRequestBuilder();
    if (builder != null && builder.request != null) {
      caught(new ResultError(CODE_CANCEL, "RPC cancel"), null);
      builder.request.setHeader("rpc-msg", "cancel");
      RequestDispatcher.dispatch(builder.request, null, false);
    }
  }

  public void removeAfterFiler(RequestFilter filter) {
    synchronized (filterChain) {
      filterChain.afterFilters.remove(filter);
    }
  }

  public void removeBeforeFiler(RequestFilter filter) {
    synchronized (filterChain) {
      filterChain.beforeFilters.remove(filter);
    }
  }

  public void removeRequestAfterFiler(RequestFilter filter) {
    synchronized (filterChain) {
      filterChain.requestAfterFilters.remove(filter);
    }
  }

  public static void setInterceptor(IInterceptor interceptor) {
    BaseRequestHandler.interceptor = interceptor;
  }

  /**
   * The static interceptor hears of failures only through this base body, so overrides that skip
   * super leave it uninformed.
   */
  @Override
  public void caught(ResultError error, Throwable e) {
    if (null != interceptor) {
      getRequestBuilder();
      interceptor.onError();
    }
  }

  @Override
  public Object get(String key) {
    return this.attributes.get(key);
  }

  @Override
  public StackTraceElement[] getCallStack() {
    return callStack;
  }

  @Override
  public Request.Builder getRequestBuilder() {
    return requestBuilder;
  }

  @Override
  public RequestFilterChain getRequestFilterChain() {
    return this.filterChain;
  }

  public RequestParams getRequestParams() {
    return requestParams;
  }

  public Response getResponse() {
    return response;
  }

  @Override
  public Type getType() {
    return this.type;
  }

  /**
   * Returning false here makes the proxy report caught(null, null) and send nothing.
   */
  @Override
  public boolean handleRequest(String path) {
    return true;
  }

  @Override
  public void onCallStart(Object receiver, Method method, Object[] args, String path) {
    this.args = args;
  }

  /**
   * Runs the request-building work synchronously on the caller's thread; overrides may run it
   * elsewhere.
   */
  @Override
  public void onInvoke(Runnable runnable) {
    if (runnable != null) {
      runnable.run();
    }
  }

  @Override
  public void onSuccess(T resp) {
    if (null != interceptor) {
      getRequestBuilder();
      interceptor.onSuccess();
    }
  }

  public void put(String key, Object value) {
    this.attributes.put(key, value);
  }

  /**
   * Drops the first four frames and keeps at most 46: a 60-frame trace keeps frames 4 to 49. A
   * trace of four frames or fewer leaves the previous value in place.
   */
  @Override
  public void setCallStack(StackTraceElement[] callStack) {
    if (null != callStack && callStack.length > 4) {
      this.callStack = Arrays.copyOfRange(callStack, 4, Math.min(callStack.length, 50));
    }
  }

  @Override
  public void setRequestBuilder(Request.Builder requestBuilder) {
    this.requestBuilder = requestBuilder;
  }

  public void setRequestParams(RequestParams requestParams) {
    this.requestParams = requestParams;
  }

  public void setResponse(Response response) {
    this.response = response;
  }
}
