/*
 * Receives either a decoded result or a ResultError for one request.
 */
package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;

public interface RequestListener<T> {
  void onError(ResultError error);

  void onSuccess(Object resp);
}
