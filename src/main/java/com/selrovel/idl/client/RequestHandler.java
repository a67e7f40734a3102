/*
 * Per-call callback contract for proxied service methods: it can veto a call by path, decides
 * where request building runs, and receives results decoded as getType, or errors.
 */
package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public interface RequestHandler<T> extends RequestContext2 {
  void caught(ResultError error, Throwable t);

  StackTraceElement[] getCallStack();

  RequestFilterChain getRequestFilterChain();

  Type getType();

  boolean handleRequest(String path);

  void onCallStart(Object receiver, Method method, Object[] args, String path);

  void onInvoke(Runnable runnable);

  void onSuccess(T resp);

  void setCallStack(StackTraceElement[] callStack);
}
