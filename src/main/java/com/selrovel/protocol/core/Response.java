/*
 * Models a response whose payload is an integer status code, which getStatus maps to a StatusCode
 * by a linear search. HeaderCopier builds a response with a given status for a request and copies
 * that request's headers into it.
 */
package com.selrovel.protocol.core;

import app.net.Message2;
import app.net.SequenceId;
import app.net.StatusCode;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class Response extends Message2<Integer, Void>
{
  public static final int UNSET = 0;

  public Response(Integer statusCode)
  {
    super(statusCode);
  }

  public Response(Integer statusCode, SequenceId mid)
  {
    super(statusCode, mid);
  }

  @Override
  public final byte[] getBody()
  {
    return this.body;
  }

  public final StatusCode getStatus()
  {
    // A null payload throws NullPointerException here; a code that matches no StatusCode gives
    // UNKNOWN.
    int code = this.payload.intValue();
    for (StatusCode status : StatusCode.values())
    {
      if (status.code == code)
        return status;
    }
    return StatusCode.UNKNOWN;
  }

  @Override
  public final boolean hasHeader(String key)
  {
    return super.hasHeader(key);
  }

  public static final class HeaderCopier
  {
    public final Response response;

    // Copies the request headers to the response, leaving out "x-" headers and those found in "zip len via"
    public static void copyHeaders(Request request, Response response)
    {
      for (Map.Entry header : (Set<Map.Entry>)request.headers.entrySet())
      {
        // Headers {"zip", "x-len-after", "a"} yield just "a". Copied values are the same objects,
        // so a header list changed on one message changes on both.
        if ((!((String)header.getKey()).startsWith("x-")) && (!Arrays.asList("zip len via".split(" ")).contains(header.getKey())))
          response.headers.put(header.getKey(), header.getValue());
      }
    }

    public HeaderCopier(Request request, StatusCode status)
    {
      this.response = new Response(Integer.valueOf(status.code));
      copyHeaders(request, this.response);
    }
  }
}
