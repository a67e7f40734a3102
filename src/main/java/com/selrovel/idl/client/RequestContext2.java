/*
 * Read access to a call's attributes and its request builder, shared by request handlers.
 */
package com.selrovel.idl.client;

import com.selrovel.protocol.core.Request;

public interface RequestContext2 {
  public Object get(String key);

  Request.Builder getRequestBuilder();

  void setRequestBuilder(Request.Builder requestBuilder);
}
