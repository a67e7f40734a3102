package com.selrovel.protocol.core;

import app.net.Message2;
import app.net.SequenceId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Request extends Message2<String, Response>
  implements Cloneable
{
  public static final int VERSION = 0;
  public long lastActive = 0L;
  public long receivedTime = 0L;
  public long sentTime = 0L;
  public long timeout = 20000L;

  public Request(String paramString)
  {
    super(paramString);
  }

  public Request(String paramString, int paramInt)
  {
    super(paramString);
    this.timeout = paramInt;
  }

  public Request(String paramString, SequenceId paramSequenceId)
  {
    super(paramString, paramSequenceId);
  }

  public Request(String paramString, SequenceId paramSequenceId, int paramInt)
  {
    super(paramString, paramSequenceId);
    this.timeout = paramInt;
  }

  public static Request create(String paramString)
  {
    return new Request(paramString, SequenceId.create());
  }

  @Override
  public final String getMidString()
  {
    return super.getMidString();
  }

  public final String getTarget()
  {
    return this.payload;
  }

  public final long getTimeout()
  {
    return this.timeout;
  }

  public final Request copy()
  {
    Request request;
    try
    {
      request = (Request)clone();
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
      localCloneNotSupportedException.printStackTrace();
      request = null;
    }
    if (request != null)
    {
      request.payload = this.payload;
      request.mid = this.mid;
      request.transId = this.transId;
      Map headers = this.headers;
      if (headers != null)
      {
        HashMap map = new HashMap<>(this.headers.size());
        request.headers = map;
        for (Object entry : headers.entrySet())
        {
          Map.Entry e = (Map.Entry) entry;
          Object value = e.getValue();
          map.put(e.getKey(), value instanceof List ? new CopyOnWriteArrayList((List) value) : value);
        }
      }
      byte[] body = this.body;
      if ((body != null) && (body.length > 0))
        request.body = Arrays.copyOf(body, body.length);
    }
    return request;
  }

  public static final class Builder
  {
    public final Request request;

    public Builder(String paramString)
    {
      this.request = new Request(paramString);
    }
  }
}
