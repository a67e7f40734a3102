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

  public Response(Integer paramInteger)
  {
    super(paramInteger);
  }

  public Response(Integer paramInteger, SequenceId paramSequenceId)
  {
    super(paramInteger, paramSequenceId);
  }

  @Override
  public final byte[] getBody()
  {
    return this.body;
  }

  public final StatusCode getStatus()
  {
    int i = this.payload.intValue();
    StatusCode[] arrayOfStatusCode = StatusCode.values();
    int j = arrayOfStatusCode.length;
    for (int k = 0; k < j; k++)
    {
      StatusCode localStatusCode = arrayOfStatusCode[k];
      if (localStatusCode.code == i)
        return localStatusCode;
    }
    return StatusCode.UNKNOWN;
  }

  @Override
  public final boolean hasHeader(String paramString)
  {
    return super.hasHeader(paramString);
  }

  public static final class HeaderCopier
  {
    public final Response response;

    // Copies the request headers to the response, leaving out "x-" headers and those found in "zip len via"
    public static void copyHeaders(Request paramRequest, Response paramResponse)
    {
      for (Map.Entry localEntry : (Set<Map.Entry>)paramRequest.headers.entrySet())
      {
        if ((!((String)localEntry.getKey()).startsWith("x-")) && (!Arrays.asList("zip len via".split(" ")).contains(localEntry.getKey())))
          paramResponse.headers.put(localEntry.getKey(), localEntry.getValue());
      }
    }

    public HeaderCopier(Request paramRequest, StatusCode paramStatusCode)
    {
      this.response = new Response(Integer.valueOf(paramStatusCode.code));
      copyHeaders(paramRequest, this.response);
    }
  }
}
