/*
 * Models a request whose payload is its target string and whose answer type is Response, with
 * timing fields and a timeout. Some constructors take a SequenceId and some do not, and create
 * makes a new one. copy gives a duplicate whose headers and non-empty body can be changed without
 * touching the original.
 */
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
  /**
   * Default timeout is 20000 unless a constructor with a timeout argument sets it.
   */
  public long timeout = 20000L;

  public Request(String target)
  {
    super(target);
  }

  public Request(String target, int timeout)
  {
    super(target);
    this.timeout = timeout;
  }

  public Request(String target, SequenceId mid)
  {
    super(target, mid);
  }

  public Request(String target, SequenceId mid, int timeout)
  {
    super(target, mid);
    this.timeout = timeout;
  }

  public static Request create(String target)
  {
    return new Request(target, SequenceId.create());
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

  /**
   * clone copies every field shallowly; headers and body are then replaced so the copy does not
   * share them.
   */
  public final Request copy()
  {
    Request request;
    try
    {
      request = (Request)clone();
    }
    catch (CloneNotSupportedException e)
    {
      // If cloning fails, the trace is printed and null is returned, so callers must allow for a
      // null result.
      e.printStackTrace();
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
        // Each List value is copied into a new CopyOnWriteArrayList, so adding a value to a copied
        // header leaves the source's list unchanged. Values that are not lists keep their
        // references.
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
      // A null or empty body stays as the reference that clone copied.
      if ((body != null) && (body.length > 0))
        request.body = Arrays.copyOf(body, body.length);
    }
    return request;
  }

  public static final class Builder
  {
    public final Request request;

    public Builder(String target)
    {
      this.request = new Request(target);
    }
  }
}
