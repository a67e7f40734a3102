/*
 * Callback applied to a request handler at one stage of its call's filter chain.
 */
package com.selrovel.idl.client;

public interface RequestFilter {
  void apply(RequestHandler handler);
}
